/*
 * Builds a developer reply for the feedback conversation from a fixed JSON template, putting the
 * feedback_welcome string in its content and a formatted welcome time in its datetime. The time
 * comes from MediaUtil; when that reads 0, the current time is taken and handed back to MediaUtil
 * first.
 */
package me.welvilix.mygirl.ui.activity;

import android.annotation.SuppressLint;
import android.content.Context;

import com.umeng.fb.model.DevReply;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import me.welvilix.mygirl.R;
import me.welvilix.mygirl.util.MediaUtil;

public class WelcomeReply extends DevReply {
    public static final String SAMPLE_REPLY_JSON = "{\"content\":\"ha\",\"user_name\":\"sample_user\",\"status\":\"not_sent\",\"reply_id\":\"RP14000614825196228\",\"appkey\":\"YOUR_UMENG_APPKEY\",\"user_id\":\"YOUR_UMENG_USER_ID\",\"feedback_id\":\"YOUR_FEEDBACK_ID\",\"datetime\":\"2014-05-14 17:58:02\",\"type\":\"dev_reply\"}";

    public static final String FIRST_FEEDBACK_KEY = "FIRST_FEEDBACK";

    /**
     * Private, so instances come only from create, which fills in the template first.
     */
    private WelcomeReply(JSONObject jsonObject) throws JSONException {
        super(jsonObject);
    }

    @SuppressLint("SimpleDateFormat")
    public static WelcomeReply create(Context context) throws JSONException {
        JSONObject sampleReplyJsonObject = new JSONObject(
                SAMPLE_REPLY_JSON);
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // 0 is read as no time recorded yet, so the current time is used and stored.
        long time = MediaUtil.getWelcomeTime();
        if(time==0){
            time=System.currentTimeMillis();
            MediaUtil.setWelcomeTime(time);
        }
        String datetime = format.format(new Date(time));
        sampleReplyJsonObject.put("content", context.getString(R.string.feedback_welcome));
        sampleReplyJsonObject.put("datetime", datetime);
        return new WelcomeReply(sampleReplyJsonObject);
    }
}
