// Stand-in for the Yuntongxun IM SDK's ECInitParams: the account, password and listeners of an ECDevice.login.
package com.yuntongxun.ecsdk;

public class ECInitParams {

    public enum LoginAuthType {
        PASSWORD_AUTH
    }

    public enum LoginMode {
        FORCE_LOGIN
    }

    /**
     * In this stub ECDevice.login sends only userid and pwd; appKey, token, authType and mode
     * serve validate alone, whereas the SDK logs in with the app's key and token.
     */
    String appKey;
    String token;
    String userid;
    String pwd;
    LoginAuthType authType;
    LoginMode mode;
    ECDevice.OnECDeviceConnectListener connectListener;
    OnChatReceiveListener chatReceiveListener;

    public static ECInitParams createParams() {
        return new ECInitParams();
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public void setPwd(String pwd) {
        this.pwd = pwd;
    }

    public void setAuthType(LoginAuthType authType) {
        this.authType = authType;
    }

    public void setMode(LoginMode mode) {
        this.mode = mode;
    }

    public void setOnDeviceConnectListener(ECDevice.OnECDeviceConnectListener connectListener) {
        this.connectListener = connectListener;
    }

    public void setOnChatReceiveListener(OnChatReceiveListener chatReceiveListener) {
        this.chatReceiveListener = chatReceiveListener;
    }

    /** A login needs the app's key and token, an account, and its password under PASSWORD_AUTH. */
    public boolean validate() {
        if (isEmpty(appKey) || isEmpty(token) || isEmpty(userid) || mode == null || authType == null) {
            return false;
        }
        return authType != LoginAuthType.PASSWORD_AUTH || !isEmpty(pwd);
    }

    private static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }
}
