/*
 * Starts or stops a repeating wakeup alarm that sends a connecting broadcast to ConnectReceiver
 * every 10 seconds. A boot-completed or app connecting broadcast schedules the alarm and stores
 * its PendingIntent in DLSApplication. The logout broadcast reads that stored PendingIntent back
 * and cancels the alarm.
 */
package com.sybetia.dalusi.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.lidroid.xutils.util.LogUtils;
import com.sybetia.dalusi.base.DLSApplication;

public class BootReceiver extends BroadcastReceiver {

	private boolean isRunning;

	@Override
	public void onReceive(Context context, Intent intent) {

		String action = intent.getAction();

		if (Intent.ACTION_BOOT_COMPLETED.equals(action)
				|| "com.sybetia.dalusi.connecting".equals(action)) {
			Intent i = new Intent(context, ConnectReceiver.class);
			i.setAction("com.sybetia.dalusi.alarm.connecting");
			// Request code 0 and no flags give a matching PendingIntent on every call, so a repeat
			// broadcast replaces the alarm rather than adding a second one.
			PendingIntent sender = PendingIntent.getBroadcast(context, 0, i, 0);

			// Uses time since boot to match ELAPSED_REALTIME_WAKEUP, so the first alarm fires at
			// once.
			long startTime = SystemClock.elapsedRealtime();

			// Ask ConnectReceiver to check the connection every 10 seconds
			AlarmManager am = (AlarmManager) context
					.getSystemService(Context.ALARM_SERVICE);
			am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, startTime,
					10 * 1000, sender);

			DLSApplication.setSender(sender);

			LogUtils.d(action
					+ " {send repeat intent ELAPSED_REALTIME_WAKEUP} startTime = "
					+ startTime);

		} else if ("com.sybetia.dalusi.user.logout".equals(action)) {
			AlarmManager am = (AlarmManager) context
					.getSystemService(Context.ALARM_SERVICE);
			PendingIntent sender = DLSApplication.getSender();

			// Null if no start was stored, for example logout before any connecting broadcast;
			// nothing is cancelled then.
			if (null != sender) {
				am.cancel(sender);

				LogUtils.d(action
						+ " {set over send repeat intent ELAPSED_REALTIME_WAKEUP} endTime = "
						+ System.currentTimeMillis());
			}
		}
	}
}
