/*
 * Feeds the resource pager with one ResFragment per subgroup, each built once in the constructor.
 * Two lists are kept: allList holds every fragment, and emojiList holds those whose type is not a
 * standard face. setGroupList picks one of them, and setFragments removes the fragments now shown
 * from the manager and swaps in the new list. Because getItemPosition returns POSITION_NONE, each
 * notifyDataSetChanged makes the pager rebuild every page. The grid methods forward to the
 * fragment at a position in the list now shown.
 */
package me.welvilix.newgirl.ui.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.List;

import me.welvilix.newgirl.ui.drawmodel.DrawItemType;
import me.welvilix.newgirl.ui.drawmodel.GroupModel;

public class ResPagerAdapter extends FragmentPagerAdapter {
	private FragmentManager fm;
	private List<ResFragment> fraList;
	private List<ResFragment> allList;
	private List<ResFragment> emojiList;

	public ResPagerAdapter(FragmentManager fm, List<GroupModel> subGroups, ResFragment.OnResClickListener listener) {
		super(fm);
		this.fm = fm;
		fraList = new ArrayList<ResFragment>();
		allList = new ArrayList<ResFragment>();
		emojiList = new ArrayList<ResFragment>();

		for (GroupModel subGroup : subGroups) {
			ResFragment rf = new ResFragment(subGroup, listener);
			allList.add(rf);
			// A fragment can sit in both lists, so switching lists reuses the same fragment
			// instances.
			if (!DrawItemType.isStandardFace(subGroup.getType())) {
				emojiList.add(rf);
			}
		}
	}

	public void setGroupList(boolean isEmoji) {
		// setFragments removes every fragment of the current list from the manager, then shows the
		// new list, so the pager adds its fragments and reuses none under a position tag.
		List<ResFragment> group = new ArrayList<ResFragment>();
		if (isEmoji) {
			group.addAll(emojiList);
		} else {
			group.addAll(allList);
		}
		setFragments(group);
	}

	public void gridNotify(int groupId) {
		// groupId is a position in the list now shown, not in allList.
		fraList.get(groupId).gridNotify();
	}

	public void gridCheck(int group, int checked) {
		// A position outside the list now shown is ignored.
		if (fraList == null || group < 0 || group >= fraList.size())
			return;
		fraList.get(group).gridCheck(checked);
	}
	
	public void gridCheckAll() {
		try {
			for(ResFragment rf : fraList) {
				rf.gridCheck();
			}
		} catch (Exception e) {}
	}

	@Override
	public Fragment getItem(int position) {
		return fraList.get(position);
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return "";
	}

	@Override
	public int getCount() {
		return fraList.size();
	}

	@Override
	public int getItemPosition(Object object) {
		// POSITION_NONE tells the pager that every page has changed, so after setFragments it
		// drops all its pages and asks getItem again.
		return POSITION_NONE;
	}

	public void setFragments(List<ResFragment> group) {
		try {
			if (fraList != null) {
				FragmentTransaction ft = fm.beginTransaction();
				for (Fragment f : fraList) {
					ft.remove(f);
				}
				ft.commit();
				// Runs the removal at once, before the list is swapped, so the pager does not find
				// the old fragments still attached when it rebuilds.
				fm.executePendingTransactions();
			}
			fraList.clear();
			fraList.addAll(group);
			notifyDataSetChanged();
		} catch (Exception e) {
		}
	}

	/**
	 * Removes the fragments from the manager but leaves fraList as it is.
	 */
	public void clear() {
		FragmentTransaction ft = fm.beginTransaction();
		for (Fragment f : fraList) {
			if (f != null) {
				ft.remove(f);
			}
		}
		try {
			ft.commit();
		} catch (Exception e) {
		}
		fm.executePendingTransactions();
	}
}
