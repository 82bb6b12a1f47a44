/*
 * Shares an image or text to Facebook and, when a post succeeds, unlocks the record named by the
 * rid extra through ResLockMgr. The share button picks a photo or status post by whether imgPath
 * is set. With no active session it queues a PendingAction and clicks the login button, and
 * onSessionStateChanged runs the queued action when the token updates. Posting uses a native share
 * dialog while the canUse flags allow it; otherwise it sends a Graph request that needs
 * publish_actions and shows the result in an alert. Lifecycle events are forwarded to
 * UiLifecycleHelper, and the queued action survives recreation through the saved state bundle.
 */
package me.welvilix.newgirl.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.facebook.AppEventsLogger;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookRequestError;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.LoginButton;
import com.umeng.socialize.bean.RequestType;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.sso.UMSsoHandler;

import java.util.Arrays;

import me.welvilix.mygirl.R;
import me.welvilix.newgirl.ui.util.ShareUtils;
import me.welvilix.newgirl.util.ResLockMgr;

public class UnlockActivity extends Activity implements View.OnClickListener {
    /**
     * Looked up in onCreate and used only in onActivityResult to find a UMeng single sign-on
     * handler for the returned request code.
     */
    private UMSocialService shareService;

    /**
     * Filled by UserInfoChangedCallback after login; the Graph status update runs only when it is
     * non-null.
     */
    GraphUser currentUser = null;
    private LoginButton loginButton;
    private UiLifecycleHelper lifecycleHelper;
    /**
     * While set, posting opens the native share dialog, which needs no publish permission; when
     * cleared, posting needs a Graph request and publish_actions.
     */
    private boolean canUseStatusDialog = true;
    private boolean canUsePhotoDialog = true;
    /**
     * Id from the rid extra, handed to ResLockMgr.unLock once a share succeeds.
     */
    String recordId;

    /**
     * False with no active session, or when publish_actions is not among its granted permissions.
     */
    private boolean hasPublishPermission() {
        Session session = Session.getActiveSession();
        return session != null && session.getPermissions()
                .contains(PUBLISH_ACTIONS_PERMISSION);
    }

    /**
     * Queues the action, then picks one path: run it now if publish_actions is held; on an open
     * session without it, request the permission and leave the action queued for the session
     * callback; otherwise run it only when the dialog may be used. With no session and no dialog
     * allowed, nothing happens and pendingAction is left as it was.
     */
    private void requestPublishPermission(final PendingAction pendingPostAction,
                                          boolean canUseDialog) {
        Session session = Session.getActiveSession();
        if (session != null) {
            pendingAction = pendingPostAction;
            if (hasPublishPermission()) {
                performPendingAction();
            } else if (session.isOpened()) {
                // The grant comes back through onActivityResult and the lifecycle helper, and
                // onSessionStateChanged runs the queued action on OPENED_TOKEN_UPDATED.
                session
                        .requestNewPublishPermissions(
                                new Session.NewPermissionsRequest(this,
                                        PUBLISH_ACTIONS_PERMISSION));
            }
            else if (canUseDialog) {
                // The share dialog needs no publish permission, so post right away.
                pendingAction = pendingPostAction;
                performPendingAction();
            }
        } else if (canUseDialog) {
            pendingAction = pendingPostAction;
            performPendingAction();
        }
    }

    /**
     * What to post once login or permission is settled; NONE means nothing is queued.
     */
    private enum PendingAction {
        NONE, POST_PHOTO, POST_STATUS_UPDATE
    }

    private PendingAction pendingAction = PendingAction.NONE;
    /**
     * Bundle key under which the queued action's name is saved and restored.
     */
    private final String PENDING_ACTION_KEY = "me.welvilix.mygirl:PendingAction";
    private static final String PUBLISH_ACTIONS_PERMISSION = "publish_actions";

    /**
     * Link share with the app name, the share_content text and the app link, used for status
     * updates when the dialog is allowed.
     */
    private FacebookDialog.ShareDialogBuilder buildShareDialog() {
        FacebookDialog.ShareDialogBuilder dialogBuilder = new FacebookDialog.ShareDialogBuilder(
                this).setName(getString(R.string.app_name))
                .setDescription(getString(R.string.share_content))
                .setLink(getString(R.string.welvilix_url));
        return dialogBuilder;
    }

    /**
     * Created with this instance and given to UiLifecycleHelper in onCreate, so session changes
     * reach onSessionStateChanged.
     */
    private Session.StatusCallback sessionCallback = new UnlockSessionCallback(this);


    private FacebookDialog.PhotoShareDialogBuilder buildPhotoDialog(Bitmap... photos) {
        return new FacebookDialog.PhotoShareDialogBuilder(this).addPhotos(Arrays.asList(photos));
    }

    /**
     * Passed to the lifecycle helper in onActivityResult so a finished share dialog reports to
     * UnlockDialogCallback.
     */
    private FacebookDialog.Callback dialogCallback = new UnlockDialogCallback(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Helper failures are printed and the screen carries on; every later helper call is
        // wrapped in its own try block.
        try {
            lifecycleHelper = new UiLifecycleHelper(this, sessionCallback);
            lifecycleHelper.onCreate(savedInstanceState);
        } catch (Exception e) {
            e.printStackTrace();
        }
        imagePath = getIntent().getStringExtra("imgPath");
        content = getIntent().getStringExtra("content");
        recordId = getIntent().getStringExtra("rid");
        // With neither an image path nor text there is nothing to share, so the screen closes
        // before any view is set.
        if (TextUtils.isEmpty(imagePath) && TextUtils.isEmpty(content)) {
            finish();
        } else {
            // Restores the action queued before recreation so a login started earlier can still
            // post.
            if (savedInstanceState != null) {
                String name = savedInstanceState.getString(PENDING_ACTION_KEY);
                pendingAction = PendingAction.valueOf(name);
            }
            setContentView(R.layout.dialog_myshare);
            loginButton = (LoginButton) findViewById(R.id.login_button);
            loginButton
                    .setUserInfoChangedCallback(new UserInfoChangedCallback(this));
            findViewById(R.id.btn_share).setOnClickListener(this);
            findViewById(R.id.dialog_close).setOnClickListener(this);

            shareService = UMServiceFactory
                    .getUMSocialService("me.welvilix.mygirl", RequestType.SOCIAL);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.dialog_close:
                finish();
                break;
            case R.id.btn_share:
                shareToFacebook();
                break;
            default:
                break;
        }

    }

    private String imagePath;
    private String content;

    /**
     * Hands the text and image path to the system share path in ShareUtils, or closes instead when
     * both are empty.
     */
    public void shareToDefaultChannel() {
        if (TextUtils.isEmpty(imagePath) && TextUtils.isEmpty(content)) {
            finish();
        } else
            ShareUtils.shareSystem(UnlockActivity.this, content, imagePath);
    }

    /**
     * Chooses a photo post when imgPath is set and a status update otherwise; for example, an
     * empty imgPath with content set gives POST_STATUS_UPDATE.
     */
    public void shareToFacebook() {
        // Without a session, remember what to post and start the login first
        if (Session.getActiveSession() == null) {
            if (TextUtils.isEmpty(imagePath))
                pendingAction = PendingAction.POST_STATUS_UPDATE;
            else
                pendingAction = PendingAction.POST_PHOTO;
            // Starts Facebook login; the queued action stays in pendingAction until
            // performPendingAction runs it.
            loginButton.performClick();
        } else {
            // With a session, posting goes through requestPublishPermission via shareStatusUpdate
            // or sharePhoto.
            if (TextUtils.isEmpty(imagePath))
                shareStatusUpdate();
            else
                sharePhoto();
        }
    }

    /**
     * Same empty check as shareToDefaultChannel, but shares through ShareUtils.shareInstagram.
     */
    public void shareToOtherChannel() {
        if (TextUtils.isEmpty(imagePath) && TextUtils.isEmpty(content)) {
            finish();
        } else
            ShareUtils.shareInstagram(UnlockActivity.this, content, imagePath);
    }

    /**
     * Typed view of a Graph response so showPostResult can read its message property.
     */
    private interface PostObject extends GraphObject {
        String getMessage();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            // Lets the helper finish a login, permission request or share dialog, which can fire
            // the session callback or dialogCallback.
            lifecycleHelper.onActivityResult(requestCode, resultCode, data, dialogCallback);
            UMSsoHandler ssoHandler = shareService.getConfig().getSsoHandler(
                    requestCode);
            if (ssoHandler != null) {
                ssoHandler.authorizeCallBack(requestCode, resultCode, data);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Runs after any result, so the screen closes once login, a permission request or a share
        // dialog returns.
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            lifecycleHelper.onResume();
            AppEventsLogger.activateApp(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        refreshSessionState();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        try {
            lifecycleHelper.onSaveInstanceState(outState);
            // Saved by name; onCreate turns it back into the enum with valueOf.
            outState.putString(PENDING_ACTION_KEY, pendingAction.name());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            lifecycleHelper.onPause();
            AppEventsLogger.deactivateApp(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            lifecycleHelper.onDestroy();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onSessionStateChanged(Session session, SessionState state,
                                       Exception exception) {
        // A queued action whose login or permission request was cancelled or refused is dropped
        // after telling the user, so it cannot run later.
        if (pendingAction != PendingAction.NONE && (exception instanceof FacebookOperationCanceledException || exception instanceof FacebookAuthorizationException)) {
            new AlertDialog.Builder(UnlockActivity.this)
                    .setTitle(R.string.cancelled)
                    .setMessage(R.string.permission_not_granted)
                    .setPositiveButton(R.string.ok, null).show();
            pendingAction = PendingAction.NONE;
        } else if (state == SessionState.OPENED_TOKEN_UPDATED) {
            performPendingAction();
        }
        refreshSessionState();
    }

    /**
     * Clears pendingAction before dispatch so a post that cannot go ahead may queue itself again
     * without being run twice; NONE matches no case and does nothing.
     */
    final void performPendingAction() {
        PendingAction action = pendingAction;
        pendingAction = PendingAction.NONE;

        switch (action) {
            case POST_PHOTO:
                postPhoto();
                break;
            case POST_STATUS_UPDATE:
                postStatusUpdate();
                break;
        }
    }

    final void refreshSessionState() {
    }

    private void shareStatusUpdate() {
        requestPublishPermission(PendingAction.POST_STATUS_UPDATE,
                canUseStatusDialog);
    }

    /**
     * Tries the share dialog first, then a Graph status update when a user is known and
     * publish_actions is held; otherwise it queues the update again for the next token update.
     */
    private void postStatusUpdate() {
        try {
            if (canUseStatusDialog) {
                FacebookDialog shareDialog = buildShareDialog().build();
                lifecycleHelper.trackPendingDialogCall(shareDialog
                        .present());
            } else if (currentUser != null && hasPublishPermission()) {
                // The same text goes to StatusUpdateCallback so the result dialog can quote it.
                final String message = getString(R.string.share_msg);
                Request request = Request.newStatusUpdateRequest(
                        Session.getActiveSession(), message,
                        new StatusUpdateCallback(this, message));
                request.executeAsync();
            } else {
                pendingAction = PendingAction.POST_STATUS_UPDATE;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void sharePhoto() {
        requestPublishPermission(PendingAction.POST_PHOTO, canUsePhotoDialog);
    }

    private void postPhoto() {
        try {
            // decodeFile returns null when the file at imagePath cannot be decoded.
            Bitmap image = BitmapFactory.decodeFile(imagePath);
            if (canUsePhotoDialog) {
                FacebookDialog shareDialog = buildPhotoDialog(image)
                        .build();
                lifecycleHelper.trackPendingDialogCall(shareDialog
                        .present());
            } else if (hasPublishPermission()) {
                Request request = Request.newUploadPhotoRequest(
                        Session.getActiveSession(), image,
                        new PhotoUploadCallback(this));
                request.executeAsync();
            } else {
                pendingAction = PendingAction.POST_PHOTO;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the outcome of a Graph post. On success it unlocks recordId and fills
     * successfully_posted_post with the posted text and the response's message property; on
     * failure it shows the error message Facebook returned.
     */
    private void showPostResult(String message, GraphObject result,
                                FacebookRequestError error) {
        String title = null;
        String alertMessage = null;
        if (error == null) {
            new ResLockMgr().unLock(recordId, true);
            title = getString(R.string.success);
            String id = result.cast(PostObject.class).getMessage();
            alertMessage = getString(R.string.successfully_posted_post,
                    message, id);
        } else {
            title = getString(R.string.error);
            alertMessage = error.getErrorMessage();
        }

        new AlertDialog.Builder(this).setTitle(title)
                .setMessage(alertMessage).setPositiveButton(R.string.ok, null)
                .show();
    }

    /**
     * Forwards every session state change to the activity's onSessionStateChanged.
     */
    static class UnlockSessionCallback implements Session.StatusCallback {
        private final UnlockActivity activity;

        UnlockSessionCallback(UnlockActivity activity) {
            this.activity = activity;
        }

        @Override
        public void call(Session session, SessionState state, Exception exception) {
            activity.onSessionStateChanged(session, state, exception);
        }
    }

    /** A share dialog that completed unlocks the item. */
    static class UnlockDialogCallback implements FacebookDialog.Callback {
        private final UnlockActivity activity;

        UnlockDialogCallback(UnlockActivity activity) {
            this.activity = activity;
        }

        /**
         * Unlocks recordId without reading the returned data bundle.
         */
        @Override
        public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
            new ResLockMgr().unLock(activity.recordId, true);
        }

        /**
         * Errors are only printed, so nothing is unlocked.
         */
        @Override
        public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) {
            error.printStackTrace();
        }
    }

    /**
     * Stores the fetched user on the activity, which gates the Graph status update.
     */
    static class UserInfoChangedCallback implements LoginButton.UserInfoChangedCallback {
        private final UnlockActivity activity;

        UserInfoChangedCallback(UnlockActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onUserInfoFetched(GraphUser user) {
            activity.currentUser = user;
            activity.refreshSessionState();
        }
    }

    /**
     * Keeps the posted text so the result dialog can show it beside the response.
     */
    static class StatusUpdateCallback implements Request.Callback {
        private final UnlockActivity activity;
        private final String message;

        StatusUpdateCallback(UnlockActivity activity, String message) {
            this.activity = activity;
            this.message = message;
        }

        @Override
        public void onCompleted(Response response) {
            activity.showPostResult(message, response.getGraphObject(), response.getError());
        }
    }

    /**
     * Uses the share_pic_title string as the posted text shown in the result dialog.
     */
    static class PhotoUploadCallback implements Request.Callback {
        private final UnlockActivity activity;

        PhotoUploadCallback(UnlockActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onCompleted(Response response) {
            activity.showPostResult(activity.getString(R.string.share_pic_title),
                    response.getGraphObject(), response.getError());
        }
    }
}
