// Stand-in for the Yuntongxun IM SDK's ECInviterMsg: the INVITE notice an account gets when invited into a group.
package com.yuntongxun.ecsdk.im.group;

public class ECInviterMsg extends ECGroupNoticeMessage {

    private String groupName;

    public String getGroupName() {
        return groupName;
    }
}
