// Stand-in for Tencent XG push (com.tencent.android.tpush): no push server gives a device token.
package com.tencent.android.tpush;

import android.content.Context;

public class XGPushConfig {
	public static String getToken(Context context) {
		return null;
	}
}
