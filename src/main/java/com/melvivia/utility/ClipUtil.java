/*
 * Wraps the system clipboard: copy stores plain text under the label "text", and paste writes the
 * first clip item's text into a TextView. Both go through getClipMgr.
 */
package com.melvivia.utility;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.TextUtils;
import android.widget.TextView;

public class ClipUtil {

	public static void copy(Context context, String content) {
		ClipData myClip = ClipData.newPlainText("text", content);
		getClipMgr(context).setPrimaryClip(myClip);
	}

	/**
	 * An instance method, unlike the static ones, so callers need a ClipUtil object. Empty text
	 * leaves the view unchanged.
	 */
	public void paste(Context context, TextView tv) {
		ClipData clip = getClipMgr(context).getPrimaryClip();
		// clipboard may be empty or hold no text
		if (clip == null || clip.getItemCount() == 0) {
			return;
		}
		ClipData.Item item = clip.getItemAt(0);
		if (item.getText() == null) {
			return;
		}
		String pasteData = item.getText().toString();
		if (!TextUtils.isEmpty(pasteData)) {
			tv.setText(pasteData);
		}
	}

	public static ClipboardManager getClipMgr(Context context) {
		return (ClipboardManager) context
				.getSystemService(Context.CLIPBOARD_SERVICE);
	}
}
