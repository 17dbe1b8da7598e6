/*
 * Stand-in for the WeChat Open SDK, a sign-in service that is not rebuilt: only the members that
 * the app calls. It is a phone without WeChat, which never signs anybody in.
 */
package com.tencent.mm.opensdk.openapi;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;

public interface IWXAPIEventHandler {
	void onReq(BaseReq req);

	void onResp(BaseResp resp);
}
