/*
 * Receives WeChat's answer. onCreate lets the SDK read the starting intent, which calls onResp and
 * passes the answer to wechatLogin's static callback; the activity then finishes at once without
 * showing anything.
 */
package com.example.H5PlusPlugin.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.Ryatek.ble.wechatLogin;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * WeChat starts this activity with its answer
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WXAPIFactory.createWXAPI(this, wechatLogin.APP_ID, true).handleIntent(getIntent(), this);
		finish();
	}

	public void onReq(BaseReq req) {
	}

	public void onResp(BaseResp resp) {
		wechatLogin.onResp(resp);
	}
}
