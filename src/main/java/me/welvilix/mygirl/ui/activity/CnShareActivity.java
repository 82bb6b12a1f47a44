/*
 * Shares an image path, text content, or both, passed in as intent extras, to social targets
 * through ShareHelper. onCreate closes at once when both are empty; otherwise it picks the picture
 * layout when a "title_tx" extra is present and the app layout when it is not. Each target view
 * calls onClickEvent, which forwards the same content and path to the matching ShareHelper method.
 * onActivityResult passes the returned result to the UMeng SSO handler for its request code and
 * then closes the screen.
 */
package me.welvilix.mygirl.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.umeng.socialize.bean.RequestType;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.sso.UMSsoHandler;

import me.welvilix.mygirl.R;
import me.welvilix.mygirl.ui.share.ShareHelper;

/**
 * 用来实现将绘图分享给程序外的好友的Activity.
 * 
 */
public class CnShareActivity extends Activity {

	/**
	 * Set only when onCreate doesn't finish early; if it is still null, onActivityResult's catch
	 * absorbs the failure.
	 */
	private UMSocialService socialService;
	private String imagePath;
	private String content;
	private String title;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		imagePath = getIntent().getStringExtra("imgPath");

		content = getIntent().getStringExtra("content");
		title = getIntent().getStringExtra("title_tx");
		// With nothing to share, the screen closes without ever setting a layout.
		if (TextUtils.isEmpty(imagePath) && TextUtils.isEmpty(content)) {
			finish();
		} else {
			// Only the presence of "title_tx" matters here, since the shown title is always the
			// share_pic_title resource.
			if (null != title) {
				setContentView(R.layout.dialog_sharecn);
				TextView textView = (TextView) this
						.findViewById(R.id.dialog_title);
				textView.setText(R.string.share_pic_title);
				ImageView imageView = (ImageView) this.findViewById(R.id.iv_bm);
				if (!TextUtils.isEmpty(imagePath)) {
					BitmapFactory.Options options = new BitmapFactory.Options();
					// A sample size of 2 decodes at half the width and height; for example, a
					// 1280×960 file becomes a 640×480 bitmap, a quarter of the pixels.
					options.inSampleSize = 2;
					imageView.setImageBitmap(BitmapFactory.decodeFile(
							imagePath, options));
				}
			} else {
				setContentView(R.layout.dialog_sharecn_app);
			}
			// Like "title_tx", "title_save" is tested only for presence; any value reveals the tip
			// layout.
			if (getIntent().getStringExtra("title_save") != null) {
				findViewById(R.id.layout_tip).setVisibility(View.VISIBLE);
			}
			socialService = UMServiceFactory.getUMSocialService(
					"me.welvilix.mygirl", RequestType.SOCIAL);
		}
	}

	private void setupShare() {
	}

	/**
	 * The dialog stays open after a share call; only the close view finishes it here.
	 */
	public void onClickEvent(View view) {
		switch (view.getId()) {
		case R.id.dialog_close:
			finish();
			break;
		case R.id.layout_circle:
			ShareHelper.shareToWxCircle(this, content, imagePath, null);
			break;
		case R.id.layout_qq:
			ShareHelper.shareToQQ(this, content, imagePath);
			break;
		case R.id.layout_weixin:
			ShareHelper.shareToWeixin(this, content, imagePath);
			break;
		case R.id.layout_qzone:
			ShareHelper.shareToQzone(this, content, imagePath);
			break;
		case R.id.layout_weibo:
			ShareHelper.shareToSinaWeibo(this, content, imagePath);
			break;
		case R.id.layout_tenweibo:
			ShareHelper.shareToTencentWeibo(this, content, imagePath);
			break;
		default:
			break;
		}
	}

	/**
	 * Repeats onCreate's empty test, so it is harmless to call even after that test.
	 */
	public void shareDefault() {
		if (TextUtils.isEmpty(imagePath) && TextUtils.isEmpty(content)) {
			finish();
		} else {
			ShareHelper.shareToDefault(this, content, imagePath);
		}
	}

	public void shareSystem() {
		if (TextUtils.isEmpty(imagePath) && TextUtils.isEmpty(content)) {
			finish();
		} else {
			ShareHelper.shareToSystem(this, content, imagePath);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		try {
			UMSsoHandler ssoHandler = socialService.getConfig().getSsoHandler(
					requestCode);
			if (ssoHandler != null) {
				ssoHandler.authorizeCallBack(requestCode, resultCode, data);
			}
		} catch (Exception e) {
			e.printStackTrace();

		}

		finish();
	}
}
