/*
 * Stand-in for the H5+ runtime's JS helpers: only the members that the plug-in calls. The values
 * are the JS text that the page receives.
 */
package io.dcloud.util;

import io.dcloud.DHInterface.IWebview;

import org.json.JSONObject;

public class JSUtil {
	public static final int OK = 1;

	public static String wrapJsVar(String value, boolean isString) {
		return isString ? JSONObject.quote(value) : value;
	}

	public static String wrapJsVar(JSONObject value) {
		return String.valueOf(value);
	}

	/** Answers the page's callback with status and value, keeping it for later answers or not. */
	public static void execCallback(IWebview webview, String callbackId, String value, int status,
			boolean keepCallback) {
		webview.loadUrl("javascript:plus.bridge.callbackFromNative(" + JSONObject.quote(callbackId)
				+ ",{\"status\":" + status + ",\"message\":" + JSONObject.quote(value)
				+ ",\"keepCallback\":" + keepCallback + "})");
	}
}
