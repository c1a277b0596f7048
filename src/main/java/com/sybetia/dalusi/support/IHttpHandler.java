/*
 * Holds the proxy-configured AsyncHttpClient that IMBaseManager keeps as one static instance.
 */
package com.sybetia.dalusi.support;

import com.loopj.android.http.AsyncHttpClient;

/**
 * IHttpHandler
 */
public class IHttpHandler {
	
	private IHttpHandler mInstance;
	private AsyncHttpClient client;
	
	private IHttpHandler() {
		// This is IMBaseManager's static client, so it shares that client's proxy setup.
		client = IMBaseManager.getClient();
	}
	
	public  IHttpHandler getInstance() {
		if (mInstance == null) {
			mInstance = new IHttpHandler();
		}
		return mInstance;
	}

}
