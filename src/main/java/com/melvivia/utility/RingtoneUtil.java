/*
 * Plays the default notification sound at most once every five seconds, and looks up the system
 * default ringtone URI.
 */
package com.melvivia.utility;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;

import java.io.IOException;

public class RingtoneUtil {
	private static String prevVoIPAccountId = null;
	private static long prevHintTime = 0;
	private static MediaPlayer mMediaPlayer;
	private static MediaPlayer.OnPreparedListener mListener = new MediaPlayer.OnPreparedListener() {
		@Override
		public void onPrepared(MediaPlayer mp) {
			mMediaPlayer.start();
		}
	};

	public static void playTone(Context context) {
		try {

			// prevHintTime starts at zero, so the first call plays. Calls at 0 s, 3 s and 6 s play
			// at 0 s and 6 s. The time is recorded only after prepare succeeds.
			if ((System.currentTimeMillis() - prevHintTime) >= 5000) {
				mMediaPlayer = new MediaPlayer();
				mMediaPlayer.setDataSource(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
				mMediaPlayer.setOnPreparedListener(mListener);
				mMediaPlayer.prepare();
				prevHintTime = System.currentTimeMillis();
			}

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static void playTone(Context context, String VoIPAccountId) {
		// Skips a null id and an id equal to prevVoIPAccountId. Otherwise the five-second limit in
		// playTone(Context) still applies.
		if (VoIPAccountId != null && !VoIPAccountId.equals(prevVoIPAccountId))
			playTone(context);
	}

	public static Uri getSystemDefaultRingtoneUri(Context context) {
		return RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE);
	}

}
