package com.sybetia.dalusi.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lidroid.xutils.util.LogUtils;
import com.sybetia.dalusi.support.IMBaseManager;
import com.yuntongxun.ecsdk.ECDevice;

/**
 * Fired every 10 seconds by the alarm BootReceiver sets ("com.sybetia.dalusi.alarm.connecting");
 * logs in to the chat service again unless it is connected or connecting.
 */
public class ConnectReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("com.sybetia.dalusi.alarm.connecting".equals(intent.getAction())) {
            IMBaseManager manager = IMBaseManager.getInstance();
            ECDevice.ECConnectState state = manager.getState();
            if (state != ECDevice.ECConnectState.CONNECT_SUCCESS
                    && state != ECDevice.ECConnectState.CONNECTING) {
                LogUtils.d("[ConnectReceiver] state = " + state + ", login again");
                manager.initECDevice();
            }
        }
    }
}
