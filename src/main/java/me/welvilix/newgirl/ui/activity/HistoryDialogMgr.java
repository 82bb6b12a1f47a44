/*
 * Builds the history screen's copy and import dialogs on first use and reuses the same instance on
 * every later show. Importing takes two steps. The first press of the import button, or a long
 * press on the text, pastes the clipboard text and switches the button label. The next press
 * passes that text to the WelvilixImport callback supplied in the constructor, resets the dialog
 * and dismisses it. Both buttons of the copy dialog only dismiss it.
 */
package me.welvilix.newgirl.ui.activity;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import me.welvilix.mygirl.R;
import me.welvilix.newgirl.MyApp;

/*
 * 历史记录页面弹出的Dialog的管理器class
 */
public class HistoryDialogMgr {
	private Context context;
	private WelvilixImport importer;
	private Dialog dialogImport;
	private Dialog dialogCopy;

	public HistoryDialogMgr(Context context, WelvilixImport importer) {
		this.context = context;
		this.importer = importer;
	}

	/**
	 * Created lazily and cached, so the same dialog instance is shown again on later calls.
	 */
	public void showCopy() {
		if (dialogCopy == null) {
			dialogCopy = new CopyDialog(context);
		}
		dialogCopy.show();
	}

	public void showImport() {
		if (dialogImport == null) {
			dialogImport = new ImportDialog(context);
		}
		dialogImport.show();
	}

	public interface WelvilixImport {
		public void importGirl(String rawData);
	}

	public class CopyDialog extends Dialog implements android.view.View.OnClickListener {

		public CopyDialog(Context context) {
			super(context, R.style.MyDialog);
		}

		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.dialog_copy);
			findViewById(R.id.btn_share).setOnClickListener(this);
			findViewById(R.id.dialog_close).setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.dialog_close:
				dismiss();
				break;
			case R.id.btn_share:
				dismiss();
				break;
			default:
				break;
			}
		}
	}

	public class ImportDialog extends Dialog implements android.view.View.OnClickListener {
		private boolean pasteFlag = false;
		private Button btn_import;
		private TextView tv_text;

		public ImportDialog(Context context) {
			super(context, R.style.MyDialog);
		}

		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.dialog_import);

			findViewById(R.id.dialog_close).setOnClickListener(this);
			btn_import = (Button) findViewById(R.id.btn_import);
			tv_text = (TextView) findViewById(R.id.tv_text);
			btn_import.setOnClickListener(this);
			tv_text.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					paste();
					return false;
				}
			});
		}

		private void paste() {
			// Reads the clipboard through the application context; an empty clipboard yields ""
			// instead of null. Setting pasteFlag makes the next import press perform the import.
			final ClipboardManager clip = (ClipboardManager) MyApp.app().getSystemService(Context.CLIPBOARD_SERVICE);
			// 剪贴板为空时按空文本处理
			final CharSequence text = clip.getText();
			final String js = text == null ? "" : text.toString();
			tv_text.setText(js);
			btn_import.setText(R.string.import_ok);
			pasteFlag = true;
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.dialog_close:
				dismiss();
				break;
			case R.id.btn_import:
				// A long-press paste also sets the flag, so after one the first button press
				// imports directly.
				if (pasteFlag) {
					// 说明是第二次了，直接执行导入即可
					importer.importGirl(tv_text.getText().toString());
					// The state is reset before dismissing because the cached dialog is reused,
					// and the next showing must start at the paste step again.
					tv_text.setText("");
					btn_import.setText(R.string.import_btn);
					pasteFlag = false;
					dismiss();
				} else {
					// 第一次
					paste();
				}
				break;
			default:
				break;
			}

		}

	}
}
