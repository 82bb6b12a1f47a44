/*
 * Shows a confirmation dialog whose message is chosen by a tag string, and passes that same tag
 * back to the listener when the user confirms. The close icon and the cancel button both dismiss
 * the dialog without calling the listener. Confirm calls doConfrim(tag) first and then dismisses.
 */
package me.welvilix.newgirl.dialog;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import me.welvilix.mygirl.R;

public class TipDialog extends BaseDialog {
    private ConfrimListener listener;
    private String tag;

    public TipDialog(Context context, String tag, ConfrimListener listener) {
        super(context);
        this.listener = listener;
        this.tag = tag;
    }

    @Override
    protected void initView() {
        super.initView();
        setContentView(R.layout.dialog_tip);
        findViewById(R.id.iv_close).setOnClickListener(this);
        findViewById(R.id.tv_cancel).setOnClickListener(this);
        findViewById(R.id.tv_confrim).setOnClickListener(this);
        TextView tv_tip = (TextView) findViewById(R.id.tv_tip);
        // Only "report", "del" and "try" set a message; any other tag, including null, leaves the
        // layout's own text in tv_tip.
        if ("report".equals(tag)) {
            tv_tip.setText(R.string.txt_report_tip);
        } else if ("del".equals(tag)) {
            tv_tip.setText(R.string.txt_del_tip);
        } else if ("try".equals(tag)) {
            tv_tip.setText(R.string.txt_retry_tip);
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == R.id.tv_cancel || v.getId() == R.id.iv_close) {
            cancel();
        } else if (v.getId() == R.id.tv_confrim) {
            listener.doConfrim(tag);
            cancel();
        }
    }

    public interface ConfrimListener {
        void doConfrim(String tag);
    }
}
