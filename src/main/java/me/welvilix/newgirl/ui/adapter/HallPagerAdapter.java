package me.welvilix.newgirl.ui.adapter;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

import me.welvilix.newgirl.data.WelvilixDBMgr;

/**
 * Three fixed tabs in this order: hall, hot, history. hFragment keeps the history tab so
 * refreshMine can reach it.
 */
public class HallPagerAdapter extends FragmentPagerAdapter{
	private List<Fragment> fList;
	private MineFragment hFragment;
	
	public HallPagerAdapter(FragmentManager fm, Activity aty, WelvilixDBMgr dbMgr, boolean isAll) {
		super(fm);
		hFragment = new MineFragment("history", aty, dbMgr);
		fList = new ArrayList<Fragment>();
		fList.add(new HallFragment("hall", aty, dbMgr, isAll));
		fList.add(new HotFragment("hot", aty, dbMgr, isAll));
		fList.add(hFragment);
	}

	@Override
	public Fragment getItem(int arg0) {
		// Returns the prebuilt instances and never creates new ones.
		return fList.get(arg0);
	}

	@Override
	public int getCount() {
		return fList.size();
	}
	
	public void refreshMine(){
		if(hFragment != null) hFragment.refresh();
	}
}
