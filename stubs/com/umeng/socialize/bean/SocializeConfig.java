// Stand-in for the Umeng social SDK (com.umeng.socialize): no single sign-on handlers are set up.
package com.umeng.socialize.bean;

import com.umeng.socialize.sso.UMSsoHandler;

public class SocializeConfig {
	public UMSsoHandler getSsoHandler(int requestCode) {
		return null;
	}
}
