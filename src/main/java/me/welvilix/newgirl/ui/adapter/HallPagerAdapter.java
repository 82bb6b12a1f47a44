package me.welvilix.newgirl.ui.adapter;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import me.welvilix.newgirl.data.WelvilixDBMgr;

/**
 * Three fixed tabs in this order: hall, hot, history. hFragment keeps the history tab the pager
 * shows so refreshMine can reach it.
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
	public Fragment getItem(int position) {
		// Returns the prebuilt instances and never creates new ones.
		return fList.get(position);
	}

	@Override
	public int getCount() {
		return fList.size();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// After re-creation the manager gives back the restored tab, not the one built here.
		Object f = super.instantiateItem(container, position);
		if (position == 2) hFragment = (MineFragment) f;
		return f;
	}
	
	public void refreshMine(){
		// A tab not yet shown has no views to refresh; it loads when it is shown.
		if(hFragment != null && hFragment.getView() != null) hFragment.refresh();
	}
}
