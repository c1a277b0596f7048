/*
 * Keeps process-wide static state for the app: the two SharedPreferences, the latest activity and
 * a list of running activities, the located province and city, and a region flag. onCreate stores
 * the instance, loads both preference files, starts a location request and turns logging off. The
 * location callback saves city and province, reads the region list from an asset and sets
 * isRegionEnable to whether the pair is listed. Static getters return null until onCreate has run,
 * and getActivity until setActivity has been called, which VersionUpdateHelper relies on for its
 * dialogs.
 */
package com.sybetia.dalusi.base;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.lidroid.xutils.util.LogUtils;
import com.sybetia.dalusi.entries.Constants;
import com.sybetia.dalusi.support.IMBaseManager;

import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DLSApplication extends Application {

	private static Context mContext;
	private static String mCurrentProvince;
	private static String mCurrentCity;

	private static DLSApplication mInstance;

	private static Context activity;
	private static SharedPreferences sharp;
	private static SharedPreferences globalSharp;

	private static JSONArray regionArray;

	private LocationClient mLocationClient;
	/**
	 * Activities that performQuitForeground finishes in one pass; addActivity prunes finishing
	 * entries on each insert, so the list does not keep closed screens.
	 */
	private static List<Activity> runningActivities = new ArrayList<Activity>();

	private static PendingIntent sender;
	private static boolean isRecharge;
    private static boolean hasNewPushMessage;

	private ArrayList<String> provinceList;
	private HashSet cityList;
	private JSONArray arrayCity;
	private int cityItem;

	/**
	 * Stays false until one location fix with both a non-empty city and a non-empty province
	 * matches an entry of the region data.
	 */
	private static boolean isRegionEnable = false;
	private long startTime;

	public static PendingIntent getSender() {
		return sender;
	}

	public static void setSender(PendingIntent sender) {
		DLSApplication.sender = sender;
	}

	public static boolean isRecharge() {
		return DLSApplication.isRecharge;
	}

	public static void setIsRecharge(boolean isRecharge) {
		DLSApplication.isRecharge = isRecharge;
	}

	public static Context getContext() {
		return mContext;
	}

	public static SharedPreferences getGlobalSharp() {
		return globalSharp;
	}

	/**
	 * Pending orders are a counter in the default preferences, not a list: each call adds one, so
	 * two successful payments give a count of 2.
	 */
	public static void persistPendingOrderCount(Context context) {
		SharedPreferences sharp = PreferenceManager.getDefaultSharedPreferences(context);
		int count = sharp.getInt("pendingOrderCount", 0);
		SharedPreferences.Editor editor = sharp.edit();
		editor.putInt("pendingOrderCount", ++count);
		editor.commit();
	}

	public static boolean hasPendingOrder(Context context) {
		int count = PreferenceManager.getDefaultSharedPreferences(context).getInt("pendingOrderCount", 0);
		if (count > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Decrements by one but clamps at zero, so calling it on a count of 0 writes 0 instead of -1
	 * and hasPendingOrder stays false.
	 */
	public static void completePendingOrder(Context context) {
		SharedPreferences sharp = PreferenceManager.getDefaultSharedPreferences(context);
		int count = sharp.getInt("pendingOrderCount", 0);
		SharedPreferences.Editor editor = sharp.edit();
		int newCount = count-1;
		if (newCount < 0) {
			newCount = 0;
		}
		editor.putInt("pendingOrderCount", newCount);
		editor.commit();
	}

    public static boolean isHasNewPushMessage() {
        return hasNewPushMessage;
    }

    public static void setHasNewPushMessage(boolean hasNewPushMessage) {
        DLSApplication.hasNewPushMessage = hasNewPushMessage;
    }

    public static void handledNewPushMessage() {
        DLSApplication.hasNewPushMessage = false;
    }

    public static boolean isRegionEnable() {
		return DLSApplication.isRegionEnable;
	}

	public static void setIsRegionEnable(boolean isRegionEnable) {
		DLSApplication.isRegionEnable = isRegionEnable;
	}

	public static void setInstance(DLSApplication instance) {
		mInstance = instance;
	}

	/**
	 * Also records the activity in runningActivities so performQuitForeground can finish it later;
	 * an activity already in the list is not added twice, and finished ones are dropped from it.
	 */
	public static void setActivity(Activity activity) {
		DLSApplication.activity = activity;
		addActivity(activity);
	}

	public static void addActivity(Activity activity) {
		// Removes activities that are already finishing before the new one is added, through the
		// iterator so removal does not break the loop.
		for (Iterator<Activity> it = runningActivities.iterator(); it.hasNext();) {
			if (it.next().isFinishing()) {
				it.remove();
			}
		}
		if (!runningActivities.contains(activity)) {
			runningActivities.add(activity);
		}
	}

	public static Context getActivity() {
		return activity;
	}

	public static DLSApplication getInstance() {
		return mInstance == null ? new DLSApplication() : mInstance;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		Constants.setApplicationContext(getApplicationContext());

		setInstance(this);
		sharp = PreferenceManager.getDefaultSharedPreferences(this);
		// A named private file, separate from the default preferences in sharp;
		// VersionUpdateHelper keeps its update URL, version name and flag here.
		globalSharp = getSharedPreferences("default_sharp", Context.MODE_PRIVATE);

		initLocation();
		unableLog();
	}

	/**
	 * Switches off debug, verbose, warning and error output of LogUtils for the whole process.
	 */
	public void unableLog() {
		LogUtils.allowD = false;
		LogUtils.allowV = false;
		LogUtils.allowW = false;
		LogUtils.allowE = false;
		LogUtils.d(LogUtils.allowD + "enable");
	}

	/**
	 * Rereads the asset on every call and replaces regionArray, which becomes null when initArea
	 * fails.
	 */
	private synchronized void initRegionData() {
		regionArray = initArea(getAssets());
	}

	private void initLocation() {
		mLocationClient = new LocationClient(getApplicationContext());
		mLocationClient.registerLocationListener(myListener);
		LocationClientOption option = new LocationClientOption();
		option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
		option.setCoorType("bd09ll");
		// Asks for a fix every 1000 ms, but the listener stops the client on its first callback,
		// so in practice one fix is taken per start.
		int span = 1000;
		option.setScanSpan(span);
		option.setIsNeedAddress(true);
		option.setOpenGps(true);
		option.setLocationNotify(true);
		option.setIsNeedLocationDescribe(true);
		option.setIsNeedLocationPoiList(true);
		option.setIgnoreKillProcess(false);
		option.SetIgnoreCacheException(false);
		option.setEnableSimulateGps(false);
		mLocationClient.setLocOption(option);
		mLocationClient.start();
	}

	public static SharedPreferences getSharp() {
		return sharp;
	}
	
	public static String getCurrentProvince() {
		return mCurrentProvince;
	}

	public static void setCurrentProvince(String currentProvince) {
		mCurrentProvince = currentProvince;
	}

	public static String getCurrentCity() {
		return mCurrentCity;
	}

	public static void setCurrentCity(String currentCity) {
		mCurrentCity = currentCity;
	}

	/**
	 * Reads the whole asset into a buffer sized by available(), parses it as a JSON object and
	 * then parses the string under "all" as a second JSON array; each element holds a "province"
	 * and a "citys" array of objects with a "city". Any read or parse error is printed and null is
	 * returned.
	 */
	public JSONArray initArea(AssetManager assets) {
		String allJson;
		JSONArray array = null;
		try {
			InputStream is = assets.open("area.jsons");
			int length = is.available();
			byte[] buffer = new byte[length];
			is.read(buffer);
			String js = new String(buffer, "UTF-8");
			JSONObject jsonObj;
			jsonObj = new JSONObject(js);
			allJson = jsonObj.getString("all");
			array = new JSONArray(allJson);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return array;
	}

	private BDLocationListener myListener = new BDLocationListener() {

		@Override
		public void onReceiveLocation(BDLocation location) {
			String city = location.getCity();
			String pro = location.getProvince();
			LogUtils.d("onReceiveLocation city = " + city + ",pro = " + pro);

			// The flag is cumulative: an empty city leaves both city and province unchanged, an
			// empty province keeps the new city but skips the province, and the region check runs
			// only when both were non-empty, so its equals calls never see null.
			boolean isNeedCheck = true;
			isNeedCheck &= !TextUtils.isEmpty(city);
			if (isNeedCheck) {
				setCurrentCity(city);
			}
			isNeedCheck &= !TextUtils.isEmpty(pro);
			if (isNeedCheck) {
				setCurrentProvince(pro);
			}
			// Stopped after the first callback whatever the result, so a fix without a city or
			// province does not lead to a later region check.
			mLocationClient.stop();
			if (isNeedCheck) {
				setIsRegionEnable(checkoutProvince(mCurrentProvince, mCurrentCity));
			}
		}
	};

	/**
	 * Scans provinces in order and hands the index of the first name equal to currentProvince to
	 * checkoutCity; an entry that fails to parse is skipped, and no match returns false.
	 */
	private boolean checkoutProvince(String currentProvince, String currentCity) {
		initRegionData();
		provinceList = new ArrayList<String>();

		String provinceName = null;

		JSONObject perObj = null;
		for (int provinceIndex = 0; provinceIndex < regionArray.length(); provinceIndex++) {
			try {
				perObj = regionArray.getJSONObject(provinceIndex);
				provinceName = perObj.getString("province");

				if (currentProvince.equals(provinceName)) {
					LogUtils.d("Indicated province has be found , search for city now");
					return checkoutCity(provinceIndex, currentCity);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		LogUtils.e("Indicated province not be found !");
		return false;
	}

	/**
	 * Matches currentCity against each "city" of the chosen province's "citys" array and returns
	 * true on the first equal name; a missing array or parse error ends in false.
	 */
	private boolean checkoutCity(int position, String currentCity) {
		if (position > -1) {
			if (cityList == null) {
				cityList = new LinkedHashSet();
			}
			cityList.clear();
			try {
				arrayCity = regionArray.getJSONObject(position).getJSONArray("citys");
				for (int i = 0; i < arrayCity.length(); i++) {
					JSONObject perCityObj = arrayCity.getJSONObject(i);
					String city = perCityObj.getString("city");
					if (currentCity.equals(city)) {
						LogUtils.d("Indicated city has be found");
						return true;
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		LogUtils.e("Indicated city not be found!");
		return false;
	}

	public static JSONArray getRegionArray() {
		return regionArray;
	}

	public static void setRegionArray(JSONArray regionArray) {
		DLSApplication.regionArray = regionArray;
	}

	@SuppressLint("SimpleDateFormat")
	private boolean checkTimeLimitExceed() {
		boolean flag = false;
		try {
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
			Date testDate = simpleDateFormat.parse("2015-10-18 00:00:00");
			Date now = new Date();
			long isGet = now.getTime() - testDate.getTime();
			System.out.println("isGet>>>" + isGet);
			if (isGet > 0) {
				flag = true;
			} else {
				flag = false;
			}
			if (flag) {
				Toast.makeText(this, "测试版本已过期，即将退出程序", Toast.LENGTH_LONG).show();
				betaExit();
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}

		return flag;
	}

	private void betaExit() {
		performQuit();
	}

	private void performQuit() {
		ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		am.killBackgroundProcesses(getPackageName());
		System.exit(0);
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	/**
	 * Finishes every tracked activity that is not already finishing, then shuts down
	 * IMBaseManager, so the app's screens close without killing the process.
	 */
	public static void performQuitForeground() {
		for (Activity ac : runningActivities) {
			if (ac != null && !ac.isFinishing()) {
				ac.finish();
			}
		}
		// Cleared after the loop, not inside it, because removing while iterating the for-each
		// would throw.
		runningActivities.clear();
		IMBaseManager.getInstance().unInitial();
	}
}
