/*
 * Shows a pop-up dialog: its close icon just dismisses it, and its save button calls the
 * listener's doSave and then dismisses it.
 */
package me.welvilix.newgirl.dialog;

import android.content.Context;
import android.view.View;

import me.welvilix.mygirl.R;

public class PopDialog extends BaseDialog {
	private PopListener listener;

	public PopDialog(Context context, PopListener listener) {
		super(context);
		this.listener = listener;
	}

	@Override
	protected void initView() {
		super.initView();
		setContentView(R.layout.dialog_pop);
		findViewById(R.id.iv_close).setOnClickListener(this);
		findViewById(R.id.tv_save).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		if (v.getId() == R.id.iv_close) {
			cancel();
		} else if (v.getId() == R.id.tv_save) {
			// The listener must be non-null, and doSave runs before cancel, so it sees the dialog
			// still open.
			listener.doSave();
			cancel();
		}
	}

	public interface PopListener {
		void doSave();
	}
}
