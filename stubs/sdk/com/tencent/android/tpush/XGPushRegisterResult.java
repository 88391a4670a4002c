// Stand-in for the Tencent XG push SDK (not served): the result of a registration.
package com.tencent.android.tpush;

public class XGPushRegisterResult {
}
