/*
 * Drives the IM SDK's lifecycle: it initializes ECDevice, logs in the current user by password,
 * reacts to connection states and logs out. MessageThread calls initECDevice every two minutes. If
 * the SDK is not initialized, initial is called and onInitialized then logs in; otherwise login
 * runs directly. onConnectState resets the retry count on success and retries login on failure
 * until a limit, after which it broadcasts a disconnect. On error code 175004 it broadcasts
 * kicked-off instead, which DLSCoreService uses to stop its loop. The class also holds one static
 * HTTP client set up with the system proxy.
 */
package com.sybetia.dalusi.support;

import android.content.Context;
import android.content.Intent;

import com.lidroid.xutils.util.LogUtils;
import com.loopj.android.http.AsyncHttpClient;
import com.melvivia.utility.ToastUtil;
import com.yuntongxun.ecsdk.ECChatManager;
import com.yuntongxun.ecsdk.ECDevice;
import com.yuntongxun.ecsdk.ECError;
import com.yuntongxun.ecsdk.ECInitParams;
import com.sybetia.dalusi.db.dao.IUserDao;
import com.sybetia.dalusi.db.model.IUser;
import com.sybetia.dalusi.entries.Constants;

import org.apache.http.HttpHost;
import org.apache.http.client.HttpClient;
import org.apache.http.client.protocol.RequestProxyAuthentication;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.AbstractHttpClient;

/**
 * IMSDK管理类，主要是完成初始化和登陆注销操作
 */
public class IMBaseManager implements 
	ECDevice.InitListener,
	ECDevice.OnECDeviceConnectListener,
	ECDevice.OnLogoutListener,
	Runnable {
	
	private static IMBaseManager mInstance;
	private boolean isInitialized;
	/**
	 * Built at class load and registered as the chat receive listener on every login.
	 */
	private static IMChatManager chatManager = IMChatManager.getInstance();
	private ECDevice.ECConnectState state;
	private static String TAG = IMBaseManager.class.getSimpleName();
	private int disconnectCount;
	/**
	 * This counter is static, so it is shared across all instances. handleConnected resets it to
	 * zero.
	 */
	private static int retryCount;
	private static final int DEFAULT_RETRY_NUM = 5;
	private static AsyncHttpClient client = new AsyncHttpClient();
	static {
		// Runs once at class load, so the client is already routed by the time getClient returns
		// it.
		withProxy(client.getHttpClient());
	}
	
	public boolean isInitialized() {
		return isInitialized;
	}
	
	public void setIsInitialized(boolean isInitialized) {
		this.isInitialized = isInitialized;
	}
	
	public static AsyncHttpClient getClient() {
		return client;
	}
	
	/**
	 * Sends the client's requests through the device's proxy (http.proxyHost / http.proxyPort) when one is set.
	 * That proxy asks for no credentials, so the client drops its proxy authentication step, which reads the
	 * connection from the context that AsyncHttpClient shares between concurrent requests.
	 */
	public static <T extends HttpClient> T withProxy(T httpClient) {
		String proxyHost = System.getProperty("http.proxyHost");
		if (proxyHost != null) {
			// The port comes from http.proxyPort and defaults to 80 when that property is missing
			// or not an integer. For example, with only http.proxyHost set, requests go to that
			// host on port 80.
			httpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, new HttpHost(proxyHost, Integer.getInteger("http.proxyPort", 80)));
			((AbstractHttpClient) httpClient).removeRequestInterceptorByClass(RequestProxyAuthentication.class);
		}
		return httpClient;
	}
	
	private IMBaseManager() {
		
	}
	
	public ECDevice.ECConnectState getState() {
		return state;
	}
	
	public Context getContext() {
		return Constants.getApplicationContext();
	}
	
	public static IMBaseManager getInstance() {
		if (mInstance == null) {
			mInstance = new IMBaseManager();
		}
		return mInstance;
	}

	/** 初始化IM联接设备 */
	public void initECDevice() {
		LogUtils.d("[initECDevice]");
		// Both paths end in login: either directly, or from onInitialized once the SDK's init
		// finishes.
		if (!ECDevice.isInitialized()) {
			//调用SDK初始化注入全局上下文对象和初始化的监听对象
			ECDevice.initial(getContext(), this);
		} else {
			login();
		}
	}
	
	@Override
	public void onInitialized() {
		LogUtils.d("[onInitialized](SUCCESS)");
		
		disconnectCount = 0;
		login();
	}
	
	@Override
	public void onError(Exception exception) {
		LogUtils.d("[onInitialized](FAILED)");
		LogUtils.d("exception :" + exception.getMessage());
	}

	/** 登录 */
	public void login() {
		ECInitParams params = ECInitParams.createParams();
		
		params.setAppKey("YOUR_APP_KEY");
		params.setToken("YOUR_AUTH_TOKEN");
		
		// Without a current user it returns before any SDK call, and no retry is counted.
		IUser user = IUserDao.getInstance(getContext()).getCurrentUser();
		if (user == null) {
			LogUtils.e("[login] cant find current user!");
			return;
		}
		LogUtils.d("[login]" + user.toString());
		
		params.setUserid(user.getUserVoIPAccount());
		params.setPwd(user.getUserVoIPPwd());
		
		params.setAuthType(ECInitParams.LoginAuthType.PASSWORD_AUTH);
		params.setMode(ECInitParams.LoginMode.FORCE_LOGIN);

		params.setOnDeviceConnectListener(this);
		params.setOnChatReceiveListener(chatManager);
		// Invalid params are only logged, and no login is attempted.
		if (params.validate()) {
			ECDevice.login(params);
		} else {
			LogUtils.e("param invalidate !");
		}
	}

	@Override
	public void onConnect() {
		LogUtils.d("[onConnect]");
	}

	@Override
	public void onDisconnect(final ECError error) {
	}

	@Override
	public void onConnectState(ECDevice.ECConnectState state, ECError error) {
		LogUtils.d("[onConnectState] errorcode == " + error.errorCode);
		this.state = state;
		if (state == ECDevice.ECConnectState.CONNECT_FAILED) {
			// Error 175004 gets the kicked-off broadcast and no retry. Every other failure goes to
			// the retry path.
			if(error.errorCode == 175004){
				LogUtils.d("异地登录");
				handleKickOff();
			}else{
				LogUtils.d("SDK_DISCONNECT");
				handleDisconnected();
			}
			return;
		} else if (state == ECDevice.ECConnectState.CONNECT_SUCCESS) {
			handleConnected();
		} else if (state == ECDevice.ECConnectState.CONNECTING) {
			LogUtils.d("CONNECT_CONNECTING");
		}
	}

	/** 初始化IM连接成功 */
	private void handleConnected() {
		retryCount = 0;
		LogUtils.d("CONNECT_SUCCESS");
		LogUtils.d("成功连接到服务器");
		getContext().sendBroadcast(new Intent("com.sybetia.dalusi.connected"));
	}

	private void handleKickOff() {
		getContext().sendBroadcast(new Intent("com.sybetia.dalusi.kicked.off"));
	}

	private void handleDisconnected() {
		// Trace: from 0, failures one through five each call login again. The sixth pushes the
		// count to 6, which is above 5, so the count resets to 0 and the disconnect broadcast goes
		// out without another login.
		retryCount++;
		if (retryCount > DEFAULT_RETRY_NUM) {
			retryCount = 0;
			getContext().sendBroadcast(new Intent("com.sybetia.dalusi.disconnect"));
		} else {
			login();
		}
	}
	
	public void logout() {
		ECDevice.logout(this);
	}
	
	public void unInitial() {
		ECDevice.unInitial();
	}

	@Override
	public void onLogout() {
		// After logout the SDK is uninitialized, so the next initECDevice goes through initial and
		// onInitialized again.
		unInitial();
		ToastUtil.showMessage("断开与服务器的连接");
	}
	
	@Override
	public void run() {
	}
	
	public void checkConnectionState(ECChatManager chatMgr) {
		// Only a null chat manager triggers init; a non-null one returns without doing anything.
		if (chatMgr == null) {
			getInstance().initECDevice();
			return;
		}
	}
	
}
