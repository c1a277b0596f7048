/*
 * Keeps a bound service that owns one MessageThread, whose repeating IM login runs for as long as
 * the service lives. onCreate starts the thread, builds the binder and registers a receiver for
 * the kicked-off broadcast that IMBaseManager sends. Bound clients start or stop the login loop
 * through the binder, and that broadcast also stops it. onDestroy unregisters the receiver and
 * quits the thread.
 */
package com.sybetia.dalusi.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;

import com.lidroid.xutils.util.LogUtils;

/**
 * 核心服务(用于维持后台长连接)
 */
public class DLSCoreService extends Service {

	private static final String TAG = DLSCoreService.class.getSimpleName();
	
	private MessageThread messageThread;
	private IDLSCoreService binder;
	private InnerReceiver innerReceiver;
	
	@Override
	public void onCreate() {
		LogUtils.d("service onCreate");
		
		// The null guards stop a second thread, binder or receiver being made on the same
		// instance. MessageThread.start blocks until its handler exists, so binder calls made
		// after onCreate find it ready.
		if (messageThread == null) {
			messageThread = new MessageThread();
			messageThread.start();
		}
		
		if (binder == null) {
			binder = new IDLSCoreService();
		}
		
		if (innerReceiver == null) {
			innerReceiver = new InnerReceiver();
			IntentFilter intentF = new IntentFilter();
			intentF.addAction("com.sybetia.dalusi.kicked.off");
			registerReceiver(innerReceiver, intentF);
		}
		
		super.onCreate();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The base implementation returns START_STICKY or its compatibility variant, so the system
		// recreates the service after killing it.
		return super.onStartCommand(intent, 1, startId);
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		// Every client gets the same binder built in onCreate.
		return binder;
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}
	
	@Override
	public void onDestroy() {
		LogUtils.d("onDestroy");
		super.onDestroy();
		
		if (innerReceiver != null) {
			unregisterReceiver(innerReceiver);
		}
		
		if (messageThread != null) {
			// Pairs with the start in onCreate: the login loop and its thread end with the service.
			messageThread.quit();
		}
	}
	
	public class IDLSCoreService extends Binder {
		
		public void startLoop() {
			// This cancels any pending login and schedules the next one two minutes out, so
			// repeated calls restart the countdown.
			messageThread.loop();
		}
		
		public void stopLoop() {
			messageThread.stopLoop();
		}
		
		public DLSCoreService getService() {
			return DLSCoreService.this;
		}
		
	}
	
	private class InnerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Stopping only cancels the pending login and leaves the thread alive, so a later
			// startLoop can resume it.
			if (intent.getAction().equals("com.sybetia.dalusi.kicked.off") && binder != null) {
				binder.stopLoop();
			}
		}
		
	}
	
}
