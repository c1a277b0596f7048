// Stand-in for the WeChat SDK's BaseReq (com.tencent.mm.sdk.modelbase.BaseReq): a request sent to WeChat.
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {

    public String transaction;

    public abstract int getType();

    /** Whether the request holds what WeChat needs; sendReq refuses it otherwise. */
    public abstract boolean checkArgs();
}
