package me.welvilix.newgirl.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import me.welvilix.mygirl.R;

/**
 * The app's dialogs: subclasses set their content and listeners in initView, which runs in
 * onCreate, and handle clicks in onClick.
 */
public class BaseDialog extends Dialog implements View.OnClickListener {

    public BaseDialog(Context context) {
        super(context, R.style.MyDialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
    }

    protected void initView() {
    }

    @Override
    public void onClick(View v) {
    }
}
