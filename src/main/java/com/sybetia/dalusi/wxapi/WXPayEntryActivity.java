package com.sybetia.dalusi.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.melvivia.utility.ToastUtil;
import com.sybetia.dalusi.base.BroadcastHandler;
import com.tencent.mm.sdk.constants.ConstantsAPI;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelpay.PayResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import gallarel.Constants;
import paydemo.wxapi.WxPayGenerator;

/**
 * Where WeChat hands back the answer to a pay request. A paid answer is broadcast to the open
 * payment screen (PayEventResolver): "on_wx_recharge_success" for a recharge (told by the
 * extData WxPayGenerator set), "on_wx_pay_success" otherwise.
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(this, Constants.APP_ID);
        if (!api.handleIntent(getIntent(), this)) {
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
        // WeChat sends no requests to a pay entry.
    }

    @Override
    public void onResp(BaseResp resp) {
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            boolean recharge = WxPayGenerator.EXT_DATA_RECHARGE.equals(((PayResp) resp).extData);
            if (resp.errCode == 0) {
                ToastUtil.showMessage("支付成功");
                sendBroadcast(new Intent(recharge ? BroadcastHandler.ACTION_ON_WX_RECHARGE_SUCCESS
                        : BroadcastHandler.ACTION_ON_WX_PAY_SUCCESS));
            } else {
                ToastUtil.showMessage("支付失败");
            }
        }
        finish();
    }
}
