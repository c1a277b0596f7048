// Stand-in for the Yuntongxun IM SDK's ECGroupNoticeMessage: a notice about a group (invite, join, quit) that the stub
// cloud addresses to members and ECDevice hands to OnChatReceiveListener.
package com.yuntongxun.ecsdk.im.group;

public class ECGroupNoticeMessage {

    public enum ECGroupMessageType {
        PROPOSE, INVITE, JOIN, QUIT
    }

    private ECGroupMessageType type;
    private String groupId;
    private String dateCreated;

    public ECGroupMessageType getType() {
        return type;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getDateCreated() {
        return dateCreated;
    }
}
