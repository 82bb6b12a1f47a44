/*
 * Offers a share whose completion unlocks the resource named by the "rid" extra. The share button
 * sends content and imgPath through ShareUtils.shareCircel together with rid. When a result comes
 * back, onActivityResult forwards any SSO sign-in, calls ResLockMgr.unLock for rid, and closes.
 * The onPause/onResume pair makes the dialog close itself when the user returns to it from
 * elsewhere.
 */
package me.welvilix.newgirl.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.umeng.socialize.bean.RequestType;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.sso.UMSsoHandler;

import me.welvilix.mygirl.R;
import me.welvilix.newgirl.ui.util.ShareUtils;
import me.welvilix.newgirl.util.ResLockMgr;

public class CnUnlockActivity extends Activity implements View.OnClickListener{
	
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        imgPath = getIntent().getStringExtra("imgPath");
        content = getIntent().getStringExtra("content");
        rid = getIntent().getStringExtra("rid");
        if (TextUtils.isEmpty(imgPath) && TextUtils.isEmpty(content))
            finish();
        else
        {
            setContentView(R.layout.dialog_myshare);
            View btn_share = findViewById(R.id.btn_share);
            btn_share.setOnClickListener(this);
            findViewById(R.id.dialog_close).setOnClickListener(this);
            mController = UMServiceFactory.getUMSocialService("me.welvilix.mygirl", RequestType.SOCIAL);
        }
    }

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btn_share:
			ShareUtils.shareCircel(this, content, imgPath, rid);
			break;
		case R.id.dialog_close:
			finish();
			break;
		}
	}

	/**
	 * Stays false through the first onResume, which follows onCreate before any pause; after any
	 * pause (leaving for the share target, or the screen turning off) the next resume finishes the
	 * activity.
	 */
	boolean quitFlag = false;
	@Override
	protected void onResume() {
		if(quitFlag)
			finish();
		super.onResume();
	}

	@Override
	protected void onPause() {
		quitFlag = true;
		super.onPause();
	}

	@Override
    protected void onActivityResult(int i, int j, Intent intent){
        super.onActivityResult(i, j, intent);
        try{
        UMSsoHandler ssoHandler = mController.getConfig().getSsoHandler(i);  
        if(ssoHandler != null){  
           ssoHandler.authorizeCallBack(i, j, intent);  
        }
        // The unlock runs inside the same try as the SSO callback, so an exception there skips it.
        // Otherwise it runs for any request and result code, cancelled ones included.
        new ResLockMgr().unLock(rid, true);
        }catch(Exception e){
        	e.printStackTrace();
        }
        // The activity closes after every result, unlocked or not.
        finish();
    }
    
    private UMSocialService mController;
    private String content;
    private String imgPath, rid;
}
