package me.welvilix.newgirl.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import me.welvilix.mygirl.R;

public class CopyRightActivity extends Activity{

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_copyright);
        tv_mail = (TextView) findViewById(R.id.tv_mail);
		// setFlags replaces the paint's whole flag set, leaving underline as its only flag.
		tv_mail.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
    }

	public void onClickEvent(View v) {
        switch (v.getId()){
        case R.id.title_btn_back:
        	finish();
        	break;
        case R.id.tv_mail:
        	mail();
        	break;
        }
	}

    public void mail(){ 
    	Intent theIntent = new Intent(Intent.ACTION_SEND); 
    	String theSubject=getString(R.string.feedback_title); 
    	String theBody=""; 
    	theIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.txt_cr_mail)}); 
    	theIntent.putExtra(Intent.EXTRA_TEXT, theBody); 
    	theIntent.putExtra(Intent.EXTRA_SUBJECT, theSubject); 
    	// The message/rfc822 type limits the matching activities to mail-capable apps.
    	theIntent.setType("message/rfc822"); 
    	// Checking for a handler first matters because startActivity throws
    	// ActivityNotFoundException when no activity matches the intent.
    	Boolean hasSendRecipients = getPackageManager() 
    	.queryIntentActivities(theIntent, 0) 
    	.size() > 0; 
    	if(hasSendRecipients){ 
    	startActivity(theIntent); 
    	} else { 
    		// The fallback opens the URL string resource in whatever app handles ACTION_VIEW for
    		// it.
    		Uri uri = Uri.parse(getString(R.string.welvilix_url));
        	Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        	startActivity(intent);
    	}   
    }
    
    private TextView tv_mail;
}
