// Stand-in for the WeChat SDK's internal IWXAPI implementation. registerApp tells WeChat the app's id by a broadcast.
// WeChat here is a WeChat whose user never pays: a PayReq is answered with ERR_USER_CANCEL, delivered as WeChat
// delivers answers, by starting the app's <package>.wxapi.WXPayEntryActivity with the answer in the Intent's extras;
// that activity passes the Intent to handleIntent, which hands a PayResp to its handler's onResp.
package com.tencent.mm.sdk.openapi;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.tencent.mm.sdk.constants.ConstantsAPI;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.modelpay.PayResp;

final class WXApiImplementation implements IWXAPI {

    private static final String TAG = "WXApi";
    private static final String KEY_COMMAND_TYPE = "_wxapi_command_type";
    private static final String WECHAT_PACKAGE = "com.tencent.mm";
    private static final String ACTION_APP_REGISTER = "com.tencent.mm.plugin.openapi.Intent.ACTION_HANDLE_APP_REGISTER";

    private final Context context;
    private String appId;

    WXApiImplementation(Context context, String appId) {
        this.context = context;
        this.appId = appId;
    }

    /** Tells WeChat (package com.tencent.mm) the app's id by a broadcast, as the SDK does. */
    @Override
    public boolean registerApp(String appId) {
        if (TextUtils.isEmpty(appId)) {
            return false;
        }
        this.appId = appId;
        Intent register = new Intent(ACTION_APP_REGISTER);
        register.setPackage(WECHAT_PACKAGE);
        register.putExtra("_mmessage_appPackage", context.getPackageName());
        register.putExtra("_mmessage_content", "weixin://registerapp?appid=" + appId);
        context.sendBroadcast(register);
        return true;
    }

    @Override
    public boolean isWXAppInstalled() {
        return true;
    }

    /** Only pay requests are known; a request whose checkArgs fails is refused, as by the SDK. */
    @Override
    public boolean sendReq(BaseReq req) {
        if (req == null || !req.checkArgs()) {
            Log.e(TAG, "sendReq: invalid request");
            return false;
        }
        if (req.getType() != ConstantsAPI.COMMAND_PAY_BY_WX) {
            Log.e(TAG, "sendReq: unsupported type " + req.getType());
            return false;
        }
        PayReq payReq = (PayReq) req;
        PayResp resp = new PayResp();
        resp.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        resp.transaction = payReq.transaction;
        resp.prepayId = payReq.prepayId;
        resp.extData = payReq.extData;
        Bundle extras = new Bundle();
        resp.toBundle(extras);
        String packageName = context.getPackageName();
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(packageName, packageName + ".wxapi.WXPayEntryActivity"));
        intent.putExtras(extras);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "sendReq: no " + packageName + ".wxapi.WXPayEntryActivity to answer", e);
        }
        return true;
    }

    @Override
    public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
        if (intent == null || handler == null || !intent.hasExtra(KEY_COMMAND_TYPE)) {
            return false;
        }
        Bundle extras = intent.getExtras();
        if (extras.getInt(KEY_COMMAND_TYPE) != ConstantsAPI.COMMAND_PAY_BY_WX) {
            return false;
        }
        PayResp resp = new PayResp();
        resp.fromBundle(extras);
        handler.onResp(resp);
        return true;
    }
}
