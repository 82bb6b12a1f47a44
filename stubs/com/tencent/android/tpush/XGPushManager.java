// Stand-in for Tencent XG push (com.tencent.android.tpush): there is no push server to register with.
package com.tencent.android.tpush;

import android.content.Context;

public class XGPushManager {
	public static void registerPush(Context context) {
	}

	public static void unregisterPush(Context context) {
	}
}
