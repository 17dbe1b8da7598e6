/*
 * Stand-in for the WeChat Open SDK, a sign-in service that is not rebuilt: only the members that
 * the app calls. It is a phone without WeChat, which never signs anybody in.
 */
package com.tencent.mm.opensdk.openapi;

import android.content.Intent;

import com.tencent.mm.opensdk.modelbase.BaseReq;

public interface IWXAPI {
	boolean registerApp(String appId);

	boolean sendReq(BaseReq req);

	boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
