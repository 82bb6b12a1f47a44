/*
 * Shows a share dialog for an image path and/or text passed in the launching intent and hands the
 * chosen target to ShareUtils. onCreate reads the extras and closes at once when both image and
 * text are empty; otherwise it picks a picture layout with a preview (when "title_tx" is present)
 * or a plain layout. The social service fetched at the end of onCreate is later used by
 * onActivityResult to pass sign-in results back to the SDK, after which the dialog always closes.
 */
package me.welvilix.newgirl.ui.activity;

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
import me.welvilix.newgirl.ui.util.ShareUtils;

public class CnShareActivity extends Activity {
	
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // title_tx is only tested for null, so any value, even an empty string, selects the
        // picture layout.
        imgPath = getIntent().getStringExtra("imgPath");
        content = getIntent().getStringExtra("content");
        title_tx = getIntent().getStringExtra("title_tx");
        // With nothing to share the else branch is skipped entirely, so mController is never set
        // on this path.
        if (TextUtils.isEmpty(imgPath) && TextUtils.isEmpty(content))
            finish();
        else
        {
            if (title_tx != null){
                setContentView(R.layout.dialog_sharecn);
                TextView dialog_title = (TextView)findViewById(R.id.dialog_title);
                dialog_title.setText(R.string.share_pic_title);
                ImageView iv_bm = (ImageView)findViewById(R.id.iv_bm);
                if (!TextUtils.isEmpty(imgPath)){
                    BitmapFactory.Options opt = new BitmapFactory.Options();
                    // A sample size of 2 decodes at half width and half height, e.g. a 1000x800
                    // file becomes 500x400, a quarter of the pixels, which keeps the preview's
                    // memory small.
                    opt.inSampleSize = 2;
                    iv_bm.setImageBitmap(BitmapFactory.decodeFile(imgPath, opt));
                }
            }
            else
                setContentView(R.layout.dialog_sharecn_app);
            // If the chosen layout has no layout_tip view, findViewById returns null and
            // setVisibility throws; the catch prints it and the dialog still shows.
            try{
            // The tip row is visible only when the "title_save" extra is present.
            if (getIntent().getStringExtra("title_save") != null)
                findViewById(R.id.layout_tip).setVisibility(android.view.View.VISIBLE);
            else
            	findViewById(R.id.layout_tip).setVisibility(android.view.View.GONE);
            }catch(Exception e){
            	e.printStackTrace();
            }
            mController = UMServiceFactory.getUMSocialService("me.welvilix.mygirl", RequestType.SOCIAL);
        }
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent intent){
        super.onActivityResult(requestCode, resultCode, intent);
        try{
        // The request code selects the SSO handler; null means this result does not belong to an
        // SSO sign-in, and any exception here is printed and ignored.
        UMSsoHandler ssoHandler = mController.getConfig().getSsoHandler(requestCode);  
        if(ssoHandler != null){  
           ssoHandler.authorizeCallBack(requestCode, resultCode, intent);  
        }}catch(Exception e){
        	e.printStackTrace();
        }
        // The dialog finishes whatever the request or result code was, so it serves a single share
        // attempt.
        finish();
    }

	/**
	 * The public signature taking a View matches what Android expects for android:onClick
	 * handlers. Close finishes; every other id passes the same content and imgPath to a ShareUtils
	 * target, and ids not listed do nothing. Circle passes null as its last argument, where
	 * CnUnlockActivity passes a resource id.
	 */
	public void onClickEvent(View v) {
        switch (v.getId()) {
        case R.id.dialog_close:
        	finish();
        	break;
        case R.id.layout_circle:
            ShareUtils.shareCircel(this, content, imgPath, null);
            break;
        case R.id.layout_qq:
            ShareUtils.shareQq(this, content, imgPath);
            break;
        case R.id.layout_weixin:
            ShareUtils.shareWeixin(this, content, imgPath);
            break; 
        case R.id.layout_qzone:
        	ShareUtils.shareQzone(this, content, imgPath);
            break;
        case R.id.layout_weibo:
        	ShareUtils.shareWeibo(this, content, imgPath);
            break;
        case R.id.layout_tenweibo:
        	ShareUtils.shareTenWeibo(this, content, imgPath);
            break;
        }
	}

	/**
	 * This method and clickInstagram repeat the emptiness check from onCreate, finishing instead
	 * of sharing when both image and text are empty.
	 */
	public void clickSystem() {
        if (TextUtils.isEmpty(imgPath) && TextUtils.isEmpty(content)){
        	finish();
        	return ;
        }
        ShareUtils.shareSystem(this, content, imgPath);
	}

	public void clickInstagram() {
        if (TextUtils.isEmpty(imgPath) && TextUtils.isEmpty(content)){
        	finish();
        	return ;
        }
        ShareUtils.shareInstagram(this, content, imgPath);
	}
	
    private void updateUI(){
        
    }
    
    private UMSocialService mController;
    private String content;
    private String imgPath, title_tx;
}
