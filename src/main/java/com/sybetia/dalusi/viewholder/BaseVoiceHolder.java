/*
 * Lets voice message holders expose their audio image view to shared code.
 */
package com.sybetia.dalusi.viewholder;

import android.widget.ImageView;

/**
 * 语音消息
 */
public interface BaseVoiceHolder {
    public ImageView getAudioView();
}
