/*
 * Handles JPush broadcasts but acts only on custom messages. Each message is first saved to the
 * push database. If the app is in the foreground, a push-handle broadcast is sent; otherwise a
 * system notification is shown when push is enabled. Registration, notification and unrecognised
 * intents are only logged. The notification opens HomeActivity if the app is in the foreground or
 * background and LauncherActivity otherwise, with the push bundle attached as extras.
 */
package com.sybetia.dalusi.receiver;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import cn.jpush.android.api.JPushInterface;

import com.lidroid.xutils.util.LogUtils;
import com.melvivia.utility.NotificationUtil;
import com.melvivia.utility.PkgUtil;
import com.sybetia.dalusi.R;
import com.sybetia.dalusi.activities.HomeActivity;
import com.sybetia.dalusi.activities.LauncherActivity;
import com.sybetia.dalusi.db.dao.IPushDao;
import com.sybetia.dalusi.db.model.IPush;
import com.sybetia.dalusi.entries.UserConstants;

import java.util.List;
import java.util.Vector;

public class JPushReceiver extends BroadcastReceiver {

	/**
	 * A synchronized Vector held statically and handed out by reference through its getter.
	 */
	private static List<Bundle> pendingPushEntities = new Vector<Bundle>();

	public static List<Bundle> getPendingPushEntities() {
		return pendingPushEntities;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// getExtras can be null when an intent carries no extras; only the custom-message branch
		// reads the bundle.
		Bundle bundle = intent.getExtras();
		LogUtils.d("onReceive - " + intent.getAction());

		if (JPushInterface.ACTION_REGISTRATION_ID.equals(intent.getAction())) {
		} else if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent
				.getAction())) {
			LogUtils.d("收到了自定义消息。消息内容是："
					+ bundle.getString(JPushInterface.EXTRA_MESSAGE) + "MSG ID = "
					+ bundle.getString(JPushInterface.EXTRA_MSG_ID));
			// 自定义消息不会展示在通知栏，完全要开发者写代码去处理
			handlePushEvent(context, bundle);

		} else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent
				.getAction())) {
			LogUtils.d("收到了通知");
		} else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent
				.getAction())) {
			LogUtils.d("用户点击打开了通知");
		} else {
			LogUtils.d("Unhandled intent - " + intent.getAction());
		}
	}

	private void handlePushEvent(Context context, Bundle bundle) {
		
		// The message is cached before the foreground check, so it is stored even when push is
		// disabled and no notification is shown.
		cachePushMessage(context, bundle);

		if (PkgUtil.isRunningForeground(context)) {
			context.sendBroadcast(new Intent(
					"com.sybetia.dalusi.push.handle"));
			LogUtils.d("isRunningForeground");
		} else {
			if(UserConstants.isPushEnable())
				createNotification(context, bundle);
		}
	}

	private void cachePushMessage(Context context, Bundle bundle) {

		IPushDao dao = IPushDao.getInstance(context);

		String content = bundle.getString(JPushInterface.EXTRA_MESSAGE);
		String title = bundle.getString(JPushInterface.EXTRA_TITLE);
		String extras = bundle.getString(JPushInterface.EXTRA_EXTRA);
		String msgId = bundle.getString(JPushInterface.EXTRA_MSG_ID);

		// A null or empty title falls back to the app name, the same fallback createNotification
		// uses.
		if (TextUtils.isEmpty(title)) {
			title = context.getResources().getString(R.string.app_name);
		}

		IPush ipush = new IPush(context, msgId, title, content, extras);
		dao.addPush(ipush);
	}

	private void onNotificationClick(Context context) {

		// Starts nothing when the app is in the foreground, HomeActivity when it is in the
		// background, and LauncherActivity when it is not running.
		PkgUtil.WhenApplicationRunningState(context,
				new PkgUtil.ActivityStateCallback() {

					@Override
					public void isForeground(Context context) {
					}

					@Override
					public void isBackground(Context context) {
						Intent intent = getIntent(context, HomeActivity.class);
						context.startActivity(intent);
					}

					@Override
					public void isNotRunning(Context context) {
						Intent intent = getIntent(context,
								LauncherActivity.class);
						context.startActivity(intent);
					}
				});
	}

	@SuppressWarnings("rawtypes")
	private void createNotification(Context context, Bundle bundle) {
		Class cls = null;
		// FOREGROUND and BACKGROUND both map to HomeActivity. NOT_RUNNING and any other state map
		// to LauncherActivity, so a cold start goes through the launcher.
		switch (PkgUtil.getApplicationRunningState(context)) {
		case FOREGROUND:
			cls = HomeActivity.class;
			break;
		case BACKGROUND:
			cls = HomeActivity.class;
			break;
		case NOT_RUNNING:
			cls = LauncherActivity.class;
			break;
		default:
			cls = LauncherActivity.class;

		}
		String content = bundle.getString(JPushInterface.EXTRA_MESSAGE);
		String title = bundle.getString(JPushInterface.EXTRA_TITLE);
	
		// A message with empty content gets no notification, although cachePushMessage has already
		// stored it.
		if (TextUtils.isEmpty(content)) {
			LogUtils.e("content is empty!");
			return;
		}
		title = TextUtils.isEmpty(title) ? context.getResources().getString(
				R.string.app_name) : title;

		final Intent it = new Intent(context, cls);
		it.putExtras(bundle);

		Notification notification = NotificationUtil.getNotification(context,
				title, content, it);
		// The fixed id 0xff02 means each new push notification replaces the previous one instead
		// of stacking.
		NotificationUtil.notify(context, 0xff02, notification);
	}

	/**
	 * Returns null for a null class. NEW_TASK lets startActivity run from a context that is not an
	 * Activity.
	 */
	private Intent getIntent(Context context, Class cls) {
		Intent intent = null;
		if (cls != null) {
			intent = new Intent(context, cls);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		return intent;
	}
}
