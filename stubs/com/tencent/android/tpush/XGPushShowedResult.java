// Stand-in for Tencent XG push (com.tencent.android.tpush): a push notification that was shown.
package com.tencent.android.tpush;

public class XGPushShowedResult {
}
