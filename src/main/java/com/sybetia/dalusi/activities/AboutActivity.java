/*
 * Shows an about page. On creation the activity requests the about endpoint, and when the
 * inherited status check reports success it loads the response's "Body" string into a WebView as
 * HTML. A wait indicator covers the request and is dismissed on both outcomes. A server-reported
 * failure shows a toast and closes the activity, while a network failure goes to the inherited
 * failure handler.
 */
package com.sybetia.dalusi.activities;

import android.os.Bundle;
import android.webkit.WebView;

import com.loopj.android.http.TextHttpResponseHandler;
import com.melvivia.utility.ToastUtil;
import com.sybetia.dalusi.R;
import com.sybetia.dalusi.support.IMBaseManager;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class AboutActivity extends GeneralActivity {

	private String aboutData;
	private WebView browser;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		setActionbarMode(Modes.NO_ACTION);
		setActionStates(R.string.title_about);
		
		initView();
		// initView must run first so that browser is assigned before the response callback reaches
		// loadAbout.
		requestAboutUrl();
	}

	private void initView() {
		browser = (WebView) findViewById(R.id.browser);
	}

	private void requestAboutUrl() {
		showWait();
		IMBaseManager.getClient().get(this, "https://203.0.113.10/Dlaws/api/about", null, new TextHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable throwable) {
				dismissWait();
				handleNetFailed(responseString);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					String responseString) {
				dismissWait();
				handleRequestStat(responseString, new RequestListener() {
					
					@Override
					public void onRequestSuccess(JSONObject result, String errMsg)
							throws JSONException {
						loadAbout(result);
					}
					
					@Override
					public void onRequestFailed(JSONObject result, String errMsg) {
						ToastUtil.showMessage("未获取到数据...");
						finish();
					}
				});
			}
		});
	}
	
	private void loadAbout(JSONObject result) {
		try {
			aboutData = result.getString("Body");
			// With a null base URL the HTML is loaded as standalone data, declared as UTF-8
			// text/html.
			browser.loadDataWithBaseURL(null, aboutData, "text/html", "UTF-8", null);
		} catch (JSONException e) {
			// A missing "Body" key leaves the WebView blank and only prints the stack trace; the
			// activity stays open.
			e.printStackTrace();
		}
	}
}
