/*
 * Reuses Umeng's WeChat callback activity as is, adding no members.
 */
package com.elderix.mb.android.wxapi;

import com.umeng.socialize.weixin.view.WXCallbackActivity;

public class WXEntryActivity extends WXCallbackActivity {
}
