package paydemo.wxapi;

import android.app.Activity;

import com.melvivia.utility.ToastUtil;
import com.sybetia.dalusi.base.DLSApplication;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

import gallarel.Constants;

/**
 * Builds the WeChat pay request for a prepay id from the server (U_GetWxPrepayId), signs it and
 * hands it to WeChat. WeChat answers through com.sybetia.dalusi.wxapi.WXPayEntryActivity, and
 * hands the request's extData back with the answer.
 */
public class WxPayGenerator {

    /**
     * extData of a recharge (RechargeMainActivity marks it with DLSApplication.setIsRecharge just
     * before sendPayReq); a pay carries none.
     */
    public static final String EXT_DATA_RECHARGE = "recharge";

    private final String prepayId;
    private final IWXAPI api;

    public WxPayGenerator(String prepayId, Activity activity) {
        this.prepayId = prepayId;
        this.api = WXAPIFactory.createWXAPI(activity, Constants.APP_ID);
        api.registerApp(Constants.APP_ID);
    }

    public void sendPayReq() {
        PayReq req = new PayReq();
        req.appId = Constants.APP_ID;
        req.partnerId = Constants.MCH_ID;
        req.prepayId = prepayId;
        req.packageValue = "Sign=WXPay";
        req.nonceStr = UUID.randomUUID().toString().replace("-", "");
        req.timeStamp = String.valueOf(System.currentTimeMillis() / 1000);
        req.sign = sign(req);
        req.extData = DLSApplication.isRecharge() ? EXT_DATA_RECHARGE : null;
        // The mark now travels with the request, so it must not linger into a later pay.
        DLSApplication.setIsRecharge(false);
        if (!api.sendReq(req)) {
            ToastUtil.showMessage("无法启动微信支付");
        }
    }

    /**
     * MD5 of the request fields in key order plus the API key, upper-case hex.
     */
    private String sign(PayReq req) {
        String content = "appid=" + req.appId
                + "&noncestr=" + req.nonceStr
                + "&package=" + req.packageValue
                + "&partnerid=" + req.partnerId
                + "&prepayid=" + req.prepayId
                + "&timestamp=" + req.timeStamp
                + "&key=" + Constants.API_KEY;
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(content.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02X", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
