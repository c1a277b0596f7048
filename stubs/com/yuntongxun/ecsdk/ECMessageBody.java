// Stand-in for the Yuntongxun IM SDK's ECMessageBody: the base of the text, file, image and voice bodies of a message.
package com.yuntongxun.ecsdk;

public abstract class ECMessageBody {
}
