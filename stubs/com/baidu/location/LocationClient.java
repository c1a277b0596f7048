// Stand-in for Baidu location's LocationClient (com.baidu.location.LocationClient). There is no positioning here: the
// place is the one named by the system properties "baidu.location.province" and "baidu.location.city", read at each
// fix. When neither is set there is no fix and nothing is reported. Fixes reach the listeners on the main thread.
package com.baidu.location;

import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {

    static final String PROPERTY_PROVINCE = "baidu.location.province";
    static final String PROPERTY_CITY = "baidu.location.city";
    private static final int MIN_SCAN_SPAN = 1000;

    private final Handler mainHandler;
    private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
    private LocationClientOption option = new LocationClientOption();
    private boolean started;

    private final Runnable locate = new Runnable() {
        @Override
        public void run() {
            if (!started) {
                return;
            }
            String province = System.getProperty(PROPERTY_PROVINCE);
            String city = System.getProperty(PROPERTY_CITY);
            if (province != null || city != null) {
                BDLocation location = option.isNeedAddress ? new BDLocation(province, city) : new BDLocation(null, null);
                for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners)) {
                    listener.onReceiveLocation(location);
                }
            }
            if (started && option.scanSpan >= MIN_SCAN_SPAN) {
                mainHandler.postDelayed(this, option.scanSpan);
            }
        }
    };

    public LocationClient(Context context) {
        mainHandler = new Handler(context.getMainLooper());
    }

    public void registerLocationListener(BDLocationListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void start() {
        if (started) {
            return;
        }
        started = true;
        mainHandler.post(locate);
    }

    public void stop() {
        started = false;
        mainHandler.removeCallbacks(locate);
    }
}
