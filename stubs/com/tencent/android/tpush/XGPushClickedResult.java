// Stand-in for Tencent XG push (com.tencent.android.tpush): a click on a push notification.
package com.tencent.android.tpush;

public class XGPushClickedResult {
}
