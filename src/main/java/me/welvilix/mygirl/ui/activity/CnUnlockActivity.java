/*
 * A dialog-style screen that offers to share a piece of content or an image tied to a record id.
 * It closes at once when neither is supplied. Tapping share hands the content to ShareHelper, and
 * the close button simply finishes. When the share flow returns through onActivityResult, the
 * result goes to the matching single sign-on handler, the record is marked as shared, and the
 * screen closes. Once the screen has been paused, returning to it also closes it.
 */
package me.welvilix.mygirl.ui.activity;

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
import me.welvilix.mygirl.util.ShareRecordStore;
import me.welvilix.mygirl.ui.helper.ShareHelper;

public class CnUnlockActivity extends Activity implements View.OnClickListener{

    /**
     * Set on the first pause and never cleared, so any later resume finishes the activity; leaving
     * for a share target and coming back therefore dismisses the dialog.
     */
    boolean paused = false;
    private String imgPath;
    private String content;
    private UMSocialService shareService;
    private String rid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        imgPath = getIntent().getStringExtra("imgPath");
        content = getIntent().getStringExtra("content");
        rid = getIntent().getStringExtra("rid");
        // With both imgPath and content empty the activity finishes before any layout or listener
        // is set, and shareService stays null; rid is not checked and may be null.
        if (TextUtils.isEmpty(imgPath) && TextUtils.isEmpty(content)) {
            finish();
        } else {
            setContentView(R.layout.dialog_myshare);
            findViewById(R.id.btn_share).setOnClickListener(this);
            findViewById(R.id.dialog_close).setOnClickListener(this);
            // Kept so onActivityResult can look up the sign-on handler for the returning request
            // code.
            shareService = UMServiceFactory.getUMSocialService(
                    "me.welvilix.mygirl", RequestType.SOCIAL);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.dialog_close:
                finish();
                break;
            case R.id.btn_share:
                ShareHelper.share(this, content, imgPath, rid);
                break;
        }
    }

    @Override
    protected void onResume() {
        // Checked before super.onResume, so the very first resume (paused still false) shows the
        // dialog and only later resumes close it.
        if (paused) {
            finish();
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        paused = true;
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any exception from the handler lookup, the callback or the store is printed, and the
        // activity still finishes below.
        try {
            UMSsoHandler ssoHandler =
                    shareService.getConfig().getSsoHandler(requestCode);
            if (ssoHandler != null) {
                ssoHandler.authorizeCallBack(
                        requestCode, resultCode, data);
            }
            // The rid is recorded as shared on every result reaching this method, whatever
            // resultCode holds.
            new ShareRecordStore().setShared(rid, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        finish();
    }
}
