// Stand-in for the Yuntongxun IM SDK's OnChatReceiveListener: what ECDevice hands incoming messages and group notices to.
package com.yuntongxun.ecsdk;

import com.yuntongxun.ecsdk.im.group.ECGroupNoticeMessage;

import java.util.List;

public interface OnChatReceiveListener {

    void OnReceivedMessage(ECMessage msg);

    void OnReceiveGroupNoticeMessage(ECGroupNoticeMessage notice);

    void onOfflineMessageCount(int count);

    /** How many of the waiting offline messages to take, -1 for all of them. */
    int onGetOfflineMessage();

    void onReceiveOfflineMessage(List<ECMessage> msgs);

    void onReceiveOfflineMessageCompletion();

    void onServicePersonVersion(int version);

    void onReceiveDeskMessage(ECMessage msg);

    void onSoftVersion(String version, int mode);
}
