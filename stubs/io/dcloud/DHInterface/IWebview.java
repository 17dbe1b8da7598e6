/*
 * Stand-in for the H5+ runtime's page, which the host hands to each plug-in call: only the
 * members that the plug-in calls.
 */
package io.dcloud.DHInterface;

import android.app.Activity;
import android.content.Context;
import android.webkit.WebView;

public interface IWebview {
	Context getContext();

	Activity getActivity();

	WebView obtainWebview();

	void loadUrl(String url);
}
