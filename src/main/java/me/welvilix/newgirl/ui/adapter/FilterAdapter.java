/*
 * Builds a pager of filter previews. Each filter in FilterMgr.FILTER_STYLES gets an item view
 * showing the thumbnail with that filter applied and the filter's name, and a tap reports its
 * style number through FilterClick. Items are grouped FILTER_COUNT_PAGE to a page, and each page
 * view is built once in the constructor. The pager then only attaches and detaches those prebuilt
 * views.
 */
package me.welvilix.newgirl.ui.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import me.welvilix.mygirl.R;
import me.welvilix.newgirl.mgr.FilterMgr;

public class FilterAdapter extends PagerAdapter{
	private List<View> mListViews;
	private List<List<View>> pageList;
	private List<View> itemList;
	private FilterClick fClick;
	/**
	 * Items per page. For example, 12 filters give pages of 5, 5 and 2, so getCount returns 3.
	 */
	public static final int FILTER_COUNT_PAGE = 5;

	@SuppressLint("InflateParams")
	public FilterAdapter(Context context, Bitmap bmThumb, int screenWidth, FilterClick click) {  
		fClick = click;
		mListViews = new ArrayList<View>();
		pageList = new ArrayList<List<View>>();
		itemList = new ArrayList<View>();
		LayoutInflater mInflater = LayoutInflater.from(context);
		View itemView;
		int index = 0;
		for(final FilterMgr.Filter filter : FilterMgr.FILTER_STYLES){
			itemView = mInflater.inflate(R.layout.item_filter, null);
			ImageView iv = (ImageView) itemView.findViewById(R.id.filter_item_iv);
			TextView tv = (TextView) itemView.findViewById(R.id.filter_item_tv);
			View layout = itemView.findViewById(R.id.filter_item_layout);
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) layout.getLayoutParams();
			// Each item's inner layout is sized to the screen width passed in.
			lp.width = screenWidth;
			layout.setLayoutParams(lp);
			// applyStyle runs once per filter on bmThumb while the adapter is built, so
			// construction cost grows with the number of filters.
			iv.setImageBitmap(FilterMgr.applyStyle(filter.getStyleNo(), bmThumb));
			tv.setText(context.getString(filter.getNameId()));

			itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					fClick.filterClick(filter.getStyleNo());  
				}
			});

			itemList.add(iv);
			// A page list is created exactly when index reaches a multiple of the page size, so
			// the get below is always in range. For example, index 7 gives 7 % 5 = 2, so no new
			// page is made, and 7 / 5 = 1 puts the item on the second page.
			if(index % FILTER_COUNT_PAGE == 0) { // new page
				pageList.add(new ArrayList<View>());
			}
			pageList.get(index / FILTER_COUNT_PAGE).add(itemView);
			index++;
		}

		// build each page view
		for(List<View> list : pageList) {
			mListViews.add(buildPagerView(mInflater, list));
		}

	}  

	@SuppressLint("InflateParams")
	private View buildPagerView(LayoutInflater mInflater, List<View> list) {
		// Inflated without a parent, because the pager attaches the view itself in
		// instantiateItem.
		View view = mInflater.inflate(R.layout.pager_filter, null, false);
		LinearLayout layout = (LinearLayout) view.findViewById(R.id.filter_layout);
		for(View v : list){
			layout.addView(v);
		}
		return view;
	}

	@Override  
	public void destroyItem(ViewGroup container, int position, Object object) {     
		// The same prebuilt view is removed here and added again later, so a page keeps its views
		// and click listeners when it scrolls out and back in.
		container.removeView(mListViews.get(position));//删除页卡 
	}    

	@Override  
	public Object instantiateItem(ViewGroup container, int position) {               
		container.addView(mListViews.get(position));//添加页卡
		// The page view itself serves as the key object that isViewFromObject compares by
		// identity.
		return mListViews.get(position);
	}  

	@Override  
	public int getCount() {           
		return mListViews.size();//返回页卡的数量 
	} 

	@Override  
	public boolean isViewFromObject(View view, Object object) {       
		return view==object;
	}
	
	public interface FilterClick{
		void filterClick(int styleNo);
	}
}
