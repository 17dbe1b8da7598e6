package com.Ryatek.ble;

import android.content.Context;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * WeChat sign-in. WeChat answers through wxapi.WXEntryActivity, which hands the answer to
 * onResp.
 */
public class wechatLogin {

	// the app's AppID on the WeChat open platform
	public static final String APP_ID = "wx0000000000000000";
	// the callback that the page set last, null once the login is cancelled
	private static ICallBack mCallBack;
	private IWXAPI api;

	public interface ICallBack {
		void execute(String json);
	}

	public wechatLogin(Context context) {
		api = WXAPIFactory.createWXAPI(context, APP_ID, true);
	}

	public void setCallBack(ICallBack callBack) {
		mCallBack = callBack;
	}

	public void start() {
		api.registerApp(APP_ID);
	}

	public void startLogin() {
		SendAuth.Req req = new SendAuth.Req();
		req.scope = "snsapi_userinfo";
		if (!api.sendReq(req)) {
			SendAuth.Resp resp = new SendAuth.Resp();
			resp.errCode = BaseResp.ErrCode.ERR_SENT_FAILED;
			onResp(resp);
		}
	}

	public void cancelLogin() {
		mCallBack = null;
	}

	public static void onResp(BaseResp resp) {
		if (mCallBack == null) {
			return;
		}
		JSONObject json = new JSONObject();
		try {
			json.put("errCode", resp.errCode).putOpt("errStr", resp.errStr);
			if (resp instanceof SendAuth.Resp) {
				json.putOpt("code", ((SendAuth.Resp) resp).code);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		mCallBack.execute(json.toString());
	}
}
