/*
 * Reacts to app broadcasts about the server session. A kicked-off broadcast logs the user out and
 * shows a blocking dialog that offers to log in again or quit. A connected broadcast dismisses any
 * open dialog. The dialogs are kept in static fields, so every receiver instance sees the same
 * ones and repeated broadcasts do not stack dialogs. Logout stops the core service loop if a
 * binder is held and clears both the DLSApplication.getSharp() preferences and the default
 * preferences. It then logs out of IMBaseManager, stops JPush and sends the logout broadcast that
 * BootReceiver uses to cancel its connect alarm.
 */
package com.sybetia.dalusi.receiver;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.WindowManager;

import cn.jpush.android.api.JPushInterface;

import com.melvivia.utility.PkgUtil;
import com.sybetia.dalusi.base.DLSApplication;
import com.sybetia.dalusi.service.DLSCoreService;
import com.sybetia.dalusi.support.IMBaseManager;

public class DLSReceiver extends BroadcastReceiver {

	private static final int WHAT_SHOW_DISCONNECT = 1;

	private static AlertDialog loginDialog;
	private static AlertDialog disconnectDialog;

	private DLSCoreService.IDLSCoreService binder;

	private long timestamp = System.currentTimeMillis();

	@Override
	public void onReceive(Context context, Intent intent) {

		String action = intent.getAction();

		// The current activity must be non-null for the kicked-off action, because
		// composeLoginDialog uses it as the dialog context and calls getClass on it.
		Activity a = (Activity) DLSApplication.getActivity();

		if ("com.sybetia.dalusi.disconnect".equals(action)) {
		} else if ("com.sybetia.dalusi.kicked.off".equals(action)) {
			composeLoginDialog(a);
		} else if ("com.sybetia.dalusi.connected".equals(action)) {
			dismissAllDialog();
		} else if ("android.net.conn.CONNECTIVITY_CHANGE".equals(action)) {
		}
	}

	/**
	 * Dismisses whichever shared dialog is showing. An IllegalArgumentException, which dismiss can
	 * raise once a dialog's window has detached, is printed instead of crashing the receiver.
	 */
	private void dismissAllDialog() {
		try {
			if (null != loginDialog && loginDialog.isShowing())
				loginDialog.dismiss();

			if (null != disconnectDialog && disconnectDialog.isShowing())
				disconnectDialog.dismiss();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
	}

	private void composeLoginDialog(Activity a) {

		// A new dialog is built only when none is showing and the activity is still running.
		// Repeated kicked-off broadcasts therefore run logout once and show a single dialog.
		if ((null == loginDialog
				|| !loginDialog.isShowing())
				&& PkgUtil.isActivityRunning(a, a.getClass().getName())) {

			// Logout runs before the dialog appears, so the session is ended even if the user
			// never answers.
			onLogout(a);

			DLSApplication.getSharp().edit().clear().commit();

			loginDialog = new AlertDialog.Builder(a)
					.setTitle("账号异地登录")
					.setMessage("账号异地登录，请重新登录")
					.setPositiveButton("登录",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// 处理重新登录的代码
									Intent intent = new Intent(
											"com.sybetia.dalusi.action.login");
									// The login screen is resolved by its action string, and
									// NEW_TASK starts it in a new task.
									intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									DLSApplication.getActivity().startActivity(
											intent);

								}
							})
					.setNegativeButton("退出",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									DLSApplication.performQuitForeground();
								}
							}).create();

			loginDialog.setCanceledOnTouchOutside(false);
			loginDialog.setCancelable(false);
			// TYPE_SYSTEM_ALERT puts the dialog above other windows; Android requires the
			// SYSTEM_ALERT_WINDOW permission for this window type.
			loginDialog.getWindow().setType(
					WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
			loginDialog.show();
		}
	}

	/**
	 * Every step shares one try block, so an exception in any step skips the steps after it,
	 * including the logout broadcast.
	 */
	private void onLogout(Context context) {
		try {

			if (null != binder)
				binder.stopLoop();

			PreferenceManager.getDefaultSharedPreferences(context).edit()
					.clear().commit();
			IMBaseManager.getInstance().logout();

			JPushInterface.stopPush(context);
			// BootReceiver handles this action by cancelling the repeating connect alarm.
			context.sendBroadcast(new Intent("com.sybetia.dalusi.user.logout"));

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Follows the same show-once checks as composeLoginDialog but does not log out. Its re-login
	 * button un-initialises IMBaseManager before it opens the login screen.
	 */
	private void composeDisconnectDialog(Activity a) {

		if ((null == disconnectDialog
				|| !disconnectDialog.isShowing())
				&& PkgUtil.isActivityRunning(a, a.getClass().getName())) {

			disconnectDialog = new AlertDialog.Builder(a)
					.setTitle("请检查网络")
					.setMessage("失去与服务器的连接...")
					.setPositiveButton("重新登录",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// 处理重新登录的代码
									IMBaseManager.getInstance().unInitial();
									Intent intent = new Intent(
											"com.sybetia.dalusi.action.login");
									intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									DLSApplication.getActivity().startActivity(
											intent);

								}
							})
					.setNegativeButton("退出",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									DLSApplication.performQuitForeground();
								}
							}).create();

			disconnectDialog.setCanceledOnTouchOutside(false);
			disconnectDialog.setCancelable(false);
			disconnectDialog.getWindow().setType(
					WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
			disconnectDialog.show();
		}
	}

	/**
	 * On connect it keeps the core service binder and starts its loop. On disconnect it drops the
	 * binder, so onLogout then skips stopLoop.
	 */
	private ServiceConnection conn = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder service) {
			binder = (DLSCoreService.IDLSCoreService) service;
			binder.startLoop();
		}

		public void onServiceDisconnected(ComponentName name) {
			binder = null;
		}
	};
}
