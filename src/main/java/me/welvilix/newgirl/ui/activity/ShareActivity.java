/*
 * Reads the picture path and text from the intent and closes at once when both are empty.
 * Otherwise it shows the share layout, with an optional half-size preview and the saved tip.
 * onClickEvent, bound from the layout, shares through the chosen target and then closes.
 */
package me.welvilix.newgirl.ui.activity;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import me.welvilix.mygirl.R;
import me.welvilix.newgirl.ui.util.ShareUtils;

/**
 * The share screen outside Chinese, counterpart of CnShareActivity with the same extras: "imgPath",
 * "content", "title_tx" (a picture, shown) and "title_save" (show the saved tip). It shares to
 * Instagram or through the system chooser.
 */
public class ShareActivity extends Activity {

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        imgPath = getIntent().getStringExtra("imgPath");
        content = getIntent().getStringExtra("content");
        // Either value alone is enough to share.
        if (TextUtils.isEmpty(imgPath) && TextUtils.isEmpty(content)) {
            finish();
            return;
        }
        setContentView(R.layout.dialog_share);
        ImageView iv_bm = (ImageView) findViewById(R.id.iv_bm);
        if (getIntent().getStringExtra("title_tx") != null) {
            ((TextView) findViewById(R.id.dialog_title)).setText(R.string.share_pic_title);
            if (!TextUtils.isEmpty(imgPath)) {
                BitmapFactory.Options opt = new BitmapFactory.Options();
                // Decodes at half the width and height, a quarter of the pixels: a 1080x1920 file
                // becomes 540x960.
                opt.inSampleSize = 2;
                iv_bm.setImageBitmap(BitmapFactory.decodeFile(imgPath, opt));
            }
        } else {
            // Without title_tx no preview is shown, even when imgPath is set.
            iv_bm.setVisibility(View.GONE);
        }
        if (getIntent().getStringExtra("title_save") != null) {
            findViewById(R.id.layout_tip).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Any other view also reaches finish, so every click closes the screen.
     */
    public void onClickEvent(View v) {
        switch (v.getId()) {
        case R.id.layout_instagram:
            ShareUtils.shareInstagram(this, content, imgPath);
            break;
        case R.id.layout_system:
            ShareUtils.shareSystem(this, content, imgPath);
            break;
        }
        finish();
    }

    private String content;
    private String imgPath;
}
