/*
 * Registration form that checks the account as a phone number and requires a nickname. It then
 * sends account, password and nickname in RegisterTask while an animated overlay covers the form.
 * The reply's status decides the outcome: -1 shows the account-exists message; 1 stores the new
 * UserInfo in shared preferences and the application singleton and opens DrawActivity; anything
 * else, or a parse failure, shows the failure message. On success it also finishes the entry
 * screen saved in the singleton's sRActivity, so that screen does not remain behind the drawing
 * screen.
 */
package me.welvilix.newgirl.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import me.welvilix.mygirl.R;
import me.welvilix.newgirl.MyApp;
import me.welvilix.newgirl.ui.drawmodel.UserInfo;
import me.welvilix.newgirl.ui.widget.LoadingAniView;
import me.welvilix.newgirl.util.AndroidUtil;
import me.welvilix.newgirl.util.NetworkUtil;
import me.welvilix.newgirl.util.SharedPreferenceUtil;
import me.welvilix.newgirl.util.StringUtils;
import me.welvilix.newgirl.util.ToastUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class UserRegisterActivity extends Activity  implements View.OnClickListener{
	private EditText et_account,et_pwd,et_nickname;
	private String account,pwd,nick;
	private View loading_layout;
	private RelativeLayout lLayout;
	private Button btn_register;
	private Context mContext;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		mContext=this;
		et_account = (EditText) this.findViewById(R.id.et_account);
		et_pwd = (EditText) findViewById(R.id.et_pwd);
		et_nickname = (EditText) findViewById(R.id.et_nickname);
		
		loading_layout = findViewById(R.id.loading_layout);
		// The overlay handles clicks itself, so taps do not reach the form beneath while it is
		// visible.
		loading_layout.setOnClickListener(this);
		lLayout=(RelativeLayout) findViewById(R.id.loading_layout_in);
		
		
		btn_register = (Button) findViewById(R.id.btn_register);
		btn_register.setOnClickListener(this);
		findViewById(R.id.title_btn_back).setOnClickListener(this);
		// Opens the keyboard on the account field.
		AndroidUtil.showSoftInput(this, et_account);
	}

	public void onClickEvent(View view) {
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.btn_register){
			// Disabling the button blocks a second submission. Each failing check re-enables it,
			// and onPostExecute re-enables it after a request.
			btn_register.setClickable(false);
			account = et_account.getText().toString();
			if(TextUtils.isEmpty(account)){
				ToastUtil.showToast(this,R.string.txt_account_error_empty);
				btn_register.setClickable(true);
			}else if(!StringUtils.isPhone(account)){
				ToastUtil.showToast(this,R.string.txt_phone_error);
				btn_register.setClickable(true);
			}else{
				pwd = et_pwd.getText().toString();
				nick = et_nickname.getText().toString();
				if(TextUtils.isEmpty(nick)){
					ToastUtil.showToast(this,R.string.txt_nick_error_empty);
					btn_register.setClickable(true);
				}else{
					loading_layout.setVisibility(View.VISIBLE);
					// The animation is sized from the inner layout's current width and height and
					// replaces that layout's previous children, so each submission shows one fresh
					// view.
					final LoadingAniView aniview	=new LoadingAniView(mContext,lLayout.getWidth(),lLayout.getHeight(),Color.GRAY);
					lLayout.removeAllViews();
					lLayout.addView(aniview);
					aniview.startAni();
					new RegisterTask().execute();
				}
			}
		}else if(v.getId()==R.id.title_btn_back){
			// Going back clears the saved entry-screen reference but leaves that screen open.
			MyApp.getInstance().sRActivity=null;
			finish();
		}		
	}
	
	class RegisterTask extends AsyncTask<Void, Integer, String>{
		@Override
		protected String doInBackground(Void... params) {
			return NetworkUtil.userRegister(mContext, account, pwd, nick, null, 0);
		}
		@Override
		protected void onPostExecute(String result) {
			loading_layout.setVisibility(View.INVISIBLE);
			btn_register.setClickable(true);
			if(TextUtils.isEmpty(result)){
				ToastUtil.showToast(mContext,R.string.txt_account_fail);
			}else{
				try {
					JSONObject json = new JSONObject(result);
					int status = json.optInt("status");
					if(status == -1){
						ToastUtil.showToast(mContext,R.string.txt_account_exists);
					}else if(status == 1){
						JSONObject msg = json.optJSONObject("msg");
						// The userNum from the msg object, plus the account and nickname typed
						// here, form the stored user.
						UserInfo ui = new UserInfo(msg.optInt("userNum"), account, nick);
						SharedPreferenceUtil.editUserInfo(ui);
						MyApp.getInstance().setUserInfo(ui);
						startActivity(new Intent(mContext,DrawActivity.class));
						// The entry screen is finished here too, so pressing back from
						// DrawActivity does not return to it.
						if(MyApp.getInstance().sRActivity != null){
							MyApp.getInstance().sRActivity.finish();
							MyApp.getInstance().sRActivity = null;
						}
						finish();
					}else{
						ToastUtil.showToast(mContext,R.string.txt_account_fail);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					ToastUtil.showToast(mContext,R.string.txt_account_fail);
				}
			}
		}
		
	}
}
