// Stand-in for Tencent XG push (com.tencent.android.tpush): result of a registration.
package com.tencent.android.tpush;

public class XGPushRegisterResult {
}
