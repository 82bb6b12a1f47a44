package me.welvilix.newgirl.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import me.welvilix.mygirl.R;
import me.welvilix.newgirl.util.LangUtils;
import me.welvilix.newgirl.util.SharedPreferenceUtil;

/**
 * Face emoji help, shown before the face camera until read (DrawCanvasActivity.getFace): the face
 * help pages; a tap goes to the next one, after the last (or on close) the help counts as read and
 * FaceCameraActivity opens with this screen's extras (facePath, hairPath, resStyle).
 */
public class FaceHelpActivity extends Activity implements View.OnClickListener {
	private int[] steps_c = { R.drawable.face_help_1c, R.drawable.face_help_2c, R.drawable.face_help_3c };
	private int[] steps_e = { R.drawable.face_help_1e, R.drawable.face_help_2e, R.drawable.face_help_3e };

	private ViewPager viewPager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_help_face);
		boolean isCn = LangUtils.isChinese();
		final List<View> pages = new ArrayList<View>();
		for (int i = 0; i < steps_c.length; i++) {
			View page = getLayoutInflater().inflate(R.layout.item_face_help, null);
			ImageView fhBg = (ImageView) page.findViewById(R.id.fh_bg);
			fhBg.setImageResource(isCn ? steps_c[i] : steps_e[i]);
			fhBg.setOnClickListener(this);
			pages.add(page);
		}
		viewPager = (ViewPager) findViewById(R.id.vp_face_help);
		viewPager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return pages.size();
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				container.addView(pages.get(position));
				return pages.get(position);
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
		findViewById(R.id.dialog_close).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		int next = viewPager.getCurrentItem() + 1;
		if (v.getId() != R.id.dialog_close && next < steps_c.length) {
			viewPager.setCurrentItem(next);
			return;
		}
		SharedPreferenceUtil.editFaceHelp(true);
		Intent intent = new Intent(this, FaceCameraActivity.class);
		intent.putExtras(getIntent());
		startActivity(intent);
		finish();
	}

	@Override
	public void onBackPressed() {
		// the canvas finished itself when it opened this screen, so it is opened again (as
		// FaceCameraActivity does on back)
		Intent intent = new Intent(this, DrawCanvasActivity.class);
		intent.putExtra("bundle_key_style", getIntent().getStringExtra("resStyle"));
		startActivity(intent);
		super.onBackPressed();
	}
}
