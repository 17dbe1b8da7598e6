/*
 * Stand-in for the WeChat Open SDK, a sign-in service that is not rebuilt: only the members that
 * the app calls. It is a phone without WeChat, which never signs anybody in.
 */
package com.tencent.mm.opensdk.modelbase;

public abstract class BaseReq {
}
