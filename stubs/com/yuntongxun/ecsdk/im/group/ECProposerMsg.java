// Stand-in for the Yuntongxun IM SDK's ECProposerMsg: the PROPOSE notice about an application to join a group.
package com.yuntongxun.ecsdk.im.group;

public class ECProposerMsg extends ECGroupNoticeMessage {
}
