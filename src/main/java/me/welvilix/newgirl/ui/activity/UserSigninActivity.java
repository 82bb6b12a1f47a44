/*
 * Runs the sign-in screen. A tap on the sign-in button checks that the account is a phone number,
 * shows a loading animation and starts SigninTask, which sends the account and password through
 * NetworkUtil.userSignin off the UI thread. Back on the UI thread, the task reads the JSON status.
 * On success it saves the returned user to preferences and to MyApp, opens DrawActivity, and
 * finishes both this screen and the activity held in MyApp's sRActivity. The account and pwd
 * fields carry the input from the click handler to the task, and the button stays unclickable
 * while a request is pending.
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

public class UserSigninActivity extends Activity implements View.OnClickListener {
	private Context mContext;
	private EditText et_account;
	private View loading_layout;
	private RelativeLayout lLayout;
	private EditText et_pwd;
	private Button btn_signin;
	/**
	 * Set on the UI thread in onClick before the task starts, then read by doInBackground and
	 * onPostExecute, so the task uses these copies rather than reading the edit texts.
	 */
	private String account;
	private String pwd;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_signin);

		mContext = this;

		findViewById(R.id.title_btn_back).setOnClickListener(this);

		et_account = (EditText)findViewById(R.id.et_account);
		
		loading_layout = findViewById(R.id.loading_layout);
		// onClick matches neither of its ids for this overlay, so a tap on it does nothing.
		loading_layout.setOnClickListener(this);
		// The animation is added to this inner container and takes its size from the container's
		// current width and height.
		lLayout = (RelativeLayout) findViewById(R.id.loading_layout_in);

		et_pwd = (EditText)findViewById(R.id.et_pwd);
		btn_signin = (Button)findViewById(R.id.btn_signin);
		btn_signin.setOnClickListener(this);

		AndroidUtil.showSoftInput(this, et_account);

	}

	public void onClickEvent(View v){}

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.title_btn_back) {
			// Back drops the app-wide reference without finishing that activity, so it stays on
			// the stack when this screen closes.
			MyApp.getInstance().sRActivity = null;
			finish(); 
		} else if(v.getId() == R.id.btn_signin){
			// Disabled first so a second tap cannot start another task; each early return below
			// re-enables it, and onPostExecute re-enables it once the request ends.
			btn_signin.setClickable(false);
			account = et_account.getText().toString();
			pwd = et_pwd.getText().toString();
			if(TextUtils.isEmpty(account)){
				ToastUtil.showToast(this, R.string.txt_account_error_empty);
				btn_signin.setClickable(true);
				return ;
			}

			// Only the account is validated here; the password goes to the server as typed.
			if(!StringUtils.isPhone(account)) {
				ToastUtil.showToast(this, R.string.txt_phone_error);
				btn_signin.setClickable(true);
				return;
			}
			
			loading_layout.setVisibility(View.VISIBLE);
			LoadingAniView aniview = new LoadingAniView(mContext, 
					lLayout.getWidth(), lLayout.getHeight(), Color.GRAY);
			// Removing old children first means repeated sign-ins replace the animation instead of
			// stacking one per attempt.
			lLayout.removeAllViews();
			lLayout.addView(aniview);
			aniview.startAni();
			new SigninTask().execute();
		} 
	}

	class SigninTask extends AsyncTask<Void, Integer, String> {

		@Override
		protected String doInBackground(Void... params) {
			return NetworkUtil.userSignin(mContext, account, pwd, 0);
		}

		@Override
		protected void onPostExecute(String result) {
			loading_layout.setVisibility(View.INVISIBLE);
			btn_signin.setClickable(true);
			// An empty or null response is treated as a failed request and gets the generic error
			// toast.
			if(TextUtils.isEmpty(result)) {
				ToastUtil.showToast(mContext, R.string.txt_account_signin_error);
			} else {
				try {
					JSONObject json = new JSONObject(result);
					// optInt gives 0 when status is missing, and 0 falls through to the final
					// else. The mapping is -1 wrong credentials, 1 success, -2 unknown account,
					// and any other value a generic error.
					int status = json.optInt("status");
					if(status == -1) {
						ToastUtil.showToast(mContext, R.string.txt_account_signin_fail);
					} else if(status == 1){
						JSONObject msg = json.optJSONObject("msg");
						// The user number and nickname come from the response's msg object, but
						// the account is the one typed in.
						UserInfo ui = new UserInfo(msg.optInt("userNum"), 
								account, msg.optString("nickname"));
						SharedPreferenceUtil.editUserInfo(ui);
						MyApp.getInstance().setUserInfo(ui);
						startActivity(new Intent(mContext, DrawActivity.class));
						// That activity is finished here too, so going back from DrawActivity
						// returns to neither it nor this screen.
						if(MyApp.getInstance().sRActivity != null) {
							MyApp.getInstance().sRActivity.finish();
							MyApp.getInstance().sRActivity = null;
						}
						finish(); 
					} else if(status == -2) {
						ToastUtil.showToast(mContext, R.string.txt_account_signin_noexists);
					} else {
						ToastUtil.showToast(mContext, R.string.txt_account_signin_error);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					// Malformed JSON ends the same way as an empty response.
					ToastUtil.showToast(mContext, R.string.txt_account_signin_error);
				}
			}
		}
	}

}
