/*
 * Builds a fresh text-entry dialog on every showEditDialog call. The download dialog is built on
 * first use and its views are kept, so later calls only rewrite its message, progress bar and
 * buttons. Neither download button closes the dialog by itself; that is left to the listener or to
 * cancelDownDialog, which dismisses the dialog but keeps it for reuse.
 */
package me.welvilix.newgirl.util;

import android.app.Dialog;
import android.content.Context;
import android.text.InputFilter;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import me.welvilix.mygirl.R;
import me.welvilix.newgirl.task.BtnListener;

/**
 * The text-entry dialog and the download dialog; the download dialog is one dialog, updated by
 * each call until cancelDownDialog.
 */
public class DialogManager {

	public interface OnBtnListener {
		void onClick(String content);
	}

	private final Context mContext;
	private Dialog downDialog;
	private TextView tvMsg;
	private ProgressBar pbDown;
	private Button btn1, btn2;

	public DialogManager(Context context) {
		mContext = context;
	}

	public void showEditDialog(String text, OnBtnListener listener) {
		showEditDialog(text, listener, 0);
	}

	/* listener gets the entered text when it is not blank; maxLength 0 = no limit */
	public void showEditDialog(String text, final OnBtnListener listener, int maxLength) {
		final Dialog dialog = new Dialog(mContext, R.style.MyDialog);
		dialog.setContentView(R.layout.dialog_mgr_edit);
		final EditText et = (EditText) dialog.findViewById(R.id.et_dm_text);
		if (maxLength > 0) {
			et.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLength) });
		}
		et.setText(text);
		// Puts the cursor after the preset text, so typing appends to it.
		et.setSelection(et.length());
		dialog.findViewById(R.id.btn_dm_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.findViewById(R.id.btn_dm_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The text is trimmed, so input of only spaces counts as empty and the dialog just
				// closes.
				String content = et.getText().toString().trim();
				dialog.dismiss();
				if (content.length() > 0 && listener != null) {
					listener.onClick(content);
				}
			}
		});
		dialog.show();
		AndroidUtil.showSoftInput(mContext, et);
	}

	/* btn1Res/btn2Res -1 = no such button */
	public void showDownTipDialog(int msgRes, int btn1Res, int btn2Res, BtnListener listener) {
		showDownDialog(mContext.getString(msgRes), -1, btn1Res, btn2Res, listener);
	}

	public void showDownProgressDialog(int percent, int btn1Res, int btn2Res, BtnListener listener) {
		// The percent is both the message and the bar position: 42 shows "42%" with the bar at 42.
		showDownDialog(percent + "%", percent, btn1Res, btn2Res, listener);
	}

	public void cancelDownDialog() {
		if (downDialog != null && downDialog.isShowing()) {
			downDialog.dismiss();
		}
	}

	private void showDownDialog(String msg, int percent, int btn1Res, int btn2Res, final BtnListener listener) {
		if (downDialog == null) {
			downDialog = new Dialog(mContext, R.style.MyDialog);
			downDialog.setContentView(R.layout.dialog_mgr_down);
			tvMsg = (TextView) downDialog.findViewById(R.id.tv_dm_msg);
			pbDown = (ProgressBar) downDialog.findViewById(R.id.pb_dm_down);
			btn1 = (Button) downDialog.findViewById(R.id.btn_dm_1);
			btn2 = (Button) downDialog.findViewById(R.id.btn_dm_2);
		}
		tvMsg.setText(msg);
		// A tip passes -1, which hides the bar; any value from zero up shows it.
		pbDown.setVisibility(percent < 0 ? View.GONE : View.VISIBLE);
		pbDown.setProgress(percent);
		// Listeners are replaced on every call, so the buttons act on the latest listener. A null
		// listener leaves a visible button that does nothing when tapped.
		setButton(btn1, btn1Res, listener == null ? null : new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onBtn1Click();
			}
		});
		setButton(btn2, btn2Res, listener == null ? null : new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onBtn2Click();
			}
		});
		// Skips show() when the dialog is already on screen, so progress updates do not show it
		// again.
		if (!downDialog.isShowing()) {
			downDialog.show();
		}
	}

	private void setButton(Button btn, int res, View.OnClickListener l) {
		// A value of -1 hides the button; otherwise res is a string resource for its label.
		if (res == -1) {
			btn.setVisibility(View.GONE);
		} else {
			btn.setVisibility(View.VISIBLE);
			btn.setText(res);
			btn.setOnClickListener(l);
		}
	}
}
