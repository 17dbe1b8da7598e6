/*
 * Stand-in for the WeChat Open SDK, a sign-in service that is not rebuilt: only the members that
 * the app calls. It is a phone without WeChat, which never signs anybody in.
 */
package com.tencent.mm.opensdk.modelbase;

public abstract class BaseResp {
	public int errCode;
	public String errStr;

	public interface ErrCode {
		int ERR_SENT_FAILED = -3;
	}
}
