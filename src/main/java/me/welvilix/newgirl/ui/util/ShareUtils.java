package me.welvilix.newgirl.ui.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;

import me.welvilix.mygirl.R;
import me.welvilix.newgirl.ui.activity.CnShareActivity;
import me.welvilix.newgirl.ui.activity.ShareActivity;
import me.welvilix.newgirl.util.LangUtils;

/**
 * Sharing: shareImage/shareText open the app's share screen (CnShareActivity in Chinese,
 * ShareActivity otherwise); the channel methods, called from those screens, hand the text and
 * picture to the channel's app with a send intent, or to the system chooser when that app is
 * not installed.
 */
public class ShareUtils {
    private static final int REQUEST_SHARE = 0x5a;

    /**
     * Share a picture.
     */
    public static void shareImage(Context context, String path) {
        Intent intent = shareScreen(context, context.getString(R.string.share_txt_title));
        intent.putExtra("imgPath", path);
        intent.putExtra("title_tx", "title_tx");
        context.startActivity(intent);
    }

    /**
     * Share a picture just saved; uploaded (it went to the hall) shows the screen's tip.
     */
    public static void shareImage(Context context, String path, boolean uploaded) {
        Intent intent = shareScreen(context, context.getString(R.string.share_txt_title));
        intent.putExtra("imgPath", path);
        intent.putExtra("title_tx", "title_tx");
        if (uploaded) {
            intent.putExtra("title_save", "title_save");
        }
        context.startActivity(intent);
    }

    /**
     * Share the app.
     */
    public static void shareText(Context context) {
        context.startActivity(shareScreen(context, context.getString(R.string.share_content)));
    }

    private static Intent shareScreen(Context context, String content) {
        Class<?> screen = LangUtils.isChinese(LangUtils.getSysLang()) ? CnShareActivity.class : ShareActivity.class;
        Intent intent = new Intent(context, screen);
        intent.putExtra("content", content);
        if (!(context instanceof Activity)) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    /**
     * WeChat moments. With a rid (an item to unlock) the share is started for a result, so the
     * calling screen learns in onActivityResult that the user came back from it.
     */
    public static void shareCircel(Activity activity, String content, String imgPath, String rid) {
        Intent intent = send("com.tencent.mm", activity, content, imgPath);
        if (rid != null) {
            activity.startActivityForResult(intent, REQUEST_SHARE);
        } else {
            activity.startActivity(intent);
        }
    }

    public static void shareWeixin(Activity activity, String content, String imgPath) {
        activity.startActivity(send("com.tencent.mm", activity, content, imgPath));
    }

    public static void shareQq(Activity activity, String content, String imgPath) {
        activity.startActivity(send("com.tencent.mobileqq", activity, content, imgPath));
    }

    public static void shareQzone(Activity activity, String content, String imgPath) {
        activity.startActivity(send("com.qzone", activity, content, imgPath));
    }

    public static void shareWeibo(Activity activity, String content, String imgPath) {
        activity.startActivity(send("com.sina.weibo", activity, content, imgPath));
    }

    public static void shareTenWeibo(Activity activity, String content, String imgPath) {
        activity.startActivity(send("com.tencent.WBlog", activity, content, imgPath));
    }

    public static void shareInstagram(Activity activity, String content, String imgPath) {
        activity.startActivity(send("com.instagram.android", activity, content, imgPath));
    }

    public static void shareSystem(Activity activity, String content, String imgPath) {
        activity.startActivity(send(null, activity, content, imgPath));
    }

    /**
     * A send intent for pkg, or a chooser when pkg is null or not installed.
     */
    private static Intent send(String pkg, Context context, String content, String imgPath) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        if (!TextUtils.isEmpty(imgPath)) {
            intent.setType("image/*");
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imgPath)));
        } else {
            intent.setType("text/plain");
        }
        if (!TextUtils.isEmpty(content)) {
            intent.putExtra(Intent.EXTRA_TEXT, content);
        }
        if (pkg != null) {
            intent.setPackage(pkg);
            if (intent.resolveActivity(context.getPackageManager()) != null) {
                return intent;
            }
            intent.setPackage(null);
        }
        return Intent.createChooser(intent, context.getString(R.string.share_pic_title));
    }
}
