/*
 * Entry screen that routes the user by login state. When the application singleton already holds a
 * UserInfo, it jumps straight to DrawActivity and closes itself. Otherwise it shows sign-in,
 * register and skip buttons. Before each button leaves, it stores itself in the singleton's
 * sRActivity field so later screens can close it.
 */
package me.welvilix.newgirl.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import me.welvilix.mygirl.R;
import me.welvilix.newgirl.MyApp;
import me.welvilix.newgirl.ui.drawmodel.UserInfo;
import me.welvilix.newgirl.util.LangUtils;
import me.welvilix.newgirl.util.SharedPreferenceUtil;

public class SRActivity extends Activity implements View.OnClickListener{
	private static final String TAG = SRActivity.class.getSimpleName();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		UserInfo ui = MyApp.getInstance().getUserInfo();
		Log.i(TAG, "ui:"+ui);
		// A non-null UserInfo skips this screen entirely; finishing keeps it out of the back
		// stack.
		if(ui != null){//如果已经注册
			startActivity(new Intent(this, DrawActivity.class));
			finish();
		}else{
			setContentView(R.layout.activity_signregist);
			findViewById(R.id.btn_register).setOnClickListener(this);
			findViewById(R.id.btn_signin).setOnClickListener(this);	
			findViewById(R.id.btn_nosignin).setOnClickListener(this);
			// Only a Chinese locale swaps in the alternate splash image; other locales keep the
			// layout's default.
			if(LangUtils.isChinese()){
				ImageView iv_splash = (ImageView) findViewById(R.id.iv_splash);
				iv_splash.setImageResource(R.drawable.guide_tip_c);
			}
		}
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.btn_signin){
			MyApp.getInstance().sRActivity = this;
			startActivity(new Intent(this, UserSigninActivity.class));
		}else if(v.getId() == R.id.btn_register){
			MyApp.getInstance().sRActivity = this;
			startActivity(new Intent(this, UserRegisterActivity.class));
		}else if(v.getId() == R.id.btn_nosignin){
			MyApp.getInstance().sRActivity = this;
			// Skipping sign-in records that choice in shared preferences before opening the
			// drawing screen.
			SharedPreferenceUtil.editNoSignin(true);
			startActivity(new Intent(this, DrawActivity.class));
			finish();
		}
	}

}
