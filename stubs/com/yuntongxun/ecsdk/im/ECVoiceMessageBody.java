// Stand-in for the Yuntongxun IM SDK's ECVoiceMessageBody: a recorded AMR file and the duration the app gives it.
package com.yuntongxun.ecsdk.im;

import java.io.File;

public class ECVoiceMessageBody extends ECFileMessageBody {

    private int duration;

    public ECVoiceMessageBody(File file, int duration) {
        super(file);
        this.duration = duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    /** ECChatManager records voice as AMR, whatever the file is named. */
    @Override
    public String getFileExt() {
        return "amr";
    }
}
