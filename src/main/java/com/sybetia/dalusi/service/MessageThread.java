/*
 * Runs its own looper thread that calls IMBaseManager's device init at once and then every two
 * minutes. A single self-rescheduling handler message does this. start blocks until run has built
 * the handler. loop, stopLoop and quit post to or clear that handler from any thread, and
 * handleMessage runs on this thread.
 */
package com.sybetia.dalusi.service;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.lidroid.xutils.util.LogUtils;
import com.sybetia.dalusi.support.IMBaseManager;

/**
 * MessageThread
 */
public class MessageThread extends Thread {
	
	/** 循环登录 */
	private static final int MSG_LOOP_CONNECT = 1;
	/** 每隔2分钟循环一次登录 */
	private static final int LOOP_DELAY = 2 * 60 * 1000;
	
	/**
	 * Created inside run() on this thread's looper. loop() and stopLoop() use it, so start()
	 * returns only once run() has created it.
	 */
	private volatile Handler handler;
	/** 是否正在循环登录 */
	private boolean isLooping;
	
	/**
	 * isLooping only records state. The scheduled message fires whether or not it is true.
	 */
	public boolean isLooping() {
		return isLooping;
	}
	
	public void setIsLooping(boolean isLooping) {
		this.isLooping = isLooping;
	}
	
	@Override
	public void run() {
		super.run();
		setIsLooping(true);
		
		// prepare must come before the Handler is built so that the handler binds to this thread's
		// looper.
		Looper.prepare();
		handler = new Handler(new Handler.Callback() {
			
			@Override
			public boolean handleMessage(Message msg) {
				switch (msg.what) {
				case MSG_LOOP_CONNECT:
					initDevice();
					loop();
					break;
					
				default:
					break;
				}
				// Returning false hands the message on to Handler.handleMessage, which does
				// nothing for a plain Handler.
				return false;
			}
		});
		// start holds this monitor until its wait releases it, so this notify cannot run before
		// start is waiting.
		synchronized (this) {
			notifyAll();
		}
		
		loop();
		// Trace: loop() queues a login two minutes out, and this queues one now. The immediate one
		// runs initDevice, then loop() removes the delayed message and queues a fresh one two
		// minutes out.
		handler.sendEmptyMessage(MSG_LOOP_CONNECT);
		Looper.loop();
	}

	/** 初始化IM设备 */
	private void initDevice() {
		try {
			LogUtils.d("initDevice");
			IMBaseManager.getInstance().initECDevice();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/** 每隔2分钟循环一次登录 */
	public void loop() {
		LogUtils.d("loop");
		setIsLooping(true);
		handler.removeMessages(MSG_LOOP_CONNECT);
		handler.sendEmptyMessageDelayed(MSG_LOOP_CONNECT, LOOP_DELAY);
	}
	
	/** 停止循环 */
	public void stopLoop() {
		LogUtils.d("stopLoop");
		handler.removeMessages(MSG_LOOP_CONNECT);
		setIsLooping(false);
	}
	
	/** 结束线程 */
	public void quit() {
		stopLoop();
		// Quitting the looper lets Looper.loop in run return, which ends the thread. Messages sent
		// after that are dropped.
		handler.getLooper().quit();
	}
	
	@Override
	public synchronized void start() {
		super.start();
		// An interrupt is printed and the wait resumes, so start returns only once handler is set.
		while (handler == null) {
			try {
				wait();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

}
