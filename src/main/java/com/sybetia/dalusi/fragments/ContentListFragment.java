/*
 * Base list fragment that inflates one layout per instance and reuses it, letting subclasses build
 * the view once and supply an adapter each time the view is created. onCreate resolves the layout
 * and loads the default SharedPreferences, which the string, token and login-check helpers all
 * read. A wait dialog can be shown and dismissed around requests. Server replies are parsed as
 * JSON with Status and Msg fields and routed to a RequestListener.
 */
package com.sybetia.dalusi.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ListFragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import com.loopj.android.http.AsyncHttpClient;
import com.melvivia.utility.ToastUtil;
import com.melvivia.utility.ViewUtils;
import com.sybetia.dalusi.R;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ContentListFragment extends ListFragment {
	private View rootView;
	private LayoutInflater inflater;
	private Context context;
	private SharedPreferences sharp;
	protected abstract void initView(View rootView);

	protected abstract ListAdapter initAdapter();

	/**
	 * -1 marks "not chosen"; setLayoutResource turns any value of zero or below into the general
	 * list layout.
	 */
	private int mDefaultLayout = -1;
	private AlertDialog alertDialog;
	private final String TAG = ContentListFragment.class.getSimpleName();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The current value is passed back in, so a positive layout set before this call is kept,
		// while the initial -1 becomes fragment_general_content_list.
		setLayoutResource(mDefaultLayout);
		sharp = PreferenceManager.getDefaultSharedPreferences(getActivity());

		Log.d(TAG, "onCreate");

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.d(TAG, "onActivityCreated");
		context = getActivity();
		inflater = LayoutInflater.from(context);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView");
		// A cached root is reused after the view is destroyed and recreated, so initView runs only
		// once per fragment instance and subclass setup must not expect a fresh view.
		if (rootView != null) {
			ViewUtils.reAttachView(rootView);
		} else {
			rootView = inflater.inflate(mDefaultLayout, container, false);
			initView(rootView);
		}
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The adapter is asked for on every view creation; returning null leaves whatever adapter
		// the list already has.
		ListAdapter mListAdapter = initAdapter();
		if (mListAdapter != null) {
			setListAdapter(mListAdapter);
		}
	}

	/**
	 * Example: res 0 or -1 gives R.layout.fragment_general_content_list, while a real layout id
	 * such as a positive resource value is stored unchanged.
	 */
	protected void setLayoutResource(int res) {
		// 设置默认展示页面
		this.mDefaultLayout = res;
		// 默认显示空白页面
		this.mDefaultLayout = this.mDefaultLayout <= 0 ? R.layout.fragment_general_content_list
				: this.mDefaultLayout;
	}

	/**
	 * 存放数据并持久化到内部
	 */
	public void putString(String key, String value) {
		SharedPreferences.Editor editor = sharp.edit();
		// commit() writes synchronously and returns only after the value is persisted.
		editor.putString(key, value).commit();
	}

	/**
	 * get Data by key
	 */
	public String getString(String key) {
		// Returns null when the key has never been stored.
		return sharp.getString(key, null);
	}
	
	/**
	 * 拿到Token字符串值.
	 */
	protected String getToken() {
		// The token is read under the key "key_user_token", so putString("key_user_token", ...) is
		// how it gets set through this class.
		return sharp.getString("key_user_token", null);
	}
	/**
     * 验证Token是否为空.
     */
    protected boolean verifyToken() {
        // Both a missing token (null) and an empty string count as not logged in.
        return !TextUtils.isEmpty(getToken());
    }
    /**
     * 为HttpClient设置TOKEN请求头.
     */
    protected boolean setToken(AsyncHttpClient client) {
        // With no token it shows a toast and returns false without touching the client, so callers
        // should skip the request on false.
        if (!verifyToken()) {
        	ToastUtil.showMessage("用户未登录");
            return false;
        } else {
            client.addHeader("Token", getToken());
            return true;
        }
    }

	/**
	 * 显示等待.
	 */
	protected void showWait() {
		// A new dialog is built only when none is showing and the fragment is attached, so
		// repeated calls do not stack dialogs.
		if ((alertDialog == null || !alertDialog.isShowing())
				&& getActivity() != null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			alertDialog = builder.create();
			alertDialog.show();
			// The content view is replaced after show(), because AlertDialog installs its own
			// layout when it is first shown and would otherwise overwrite this one.
			alertDialog.getWindow().setContentView(R.layout.dialog_rotate);
		}
	}

	/**
	 * 取消等待.
	 */
	protected void dismissWait() {
		// It does nothing when no dialog exists, when it is already hidden or when the fragment is
		// detached.
		if ((alertDialog != null && alertDialog.isShowing())
				&& getActivity() != null) {
			alertDialog.dismiss();
		}
	}

	/**
	 * 对请求结果进行统一的处理。
	 */
	protected Dialog handleRequestStat(String result,
			RequestListener mRequestListener) {
		// A null or empty result skips parsing and is only logged.
		if (!TextUtils.isEmpty(result)) {
			try {

				JSONObject mJSONObject = new JSONObject(result);
				// getInt and getString throw JSONException when Status or Msg is missing, and that
				// exception is caught below so no callback fires.
				int stat = mJSONObject.getInt("Status");
				String message = mJSONObject.getString("Msg");

				if (mJSONObject == null) {
					throw new IllegalArgumentException("返回结果为空!");
				}

				if (!TextUtils.isEmpty(message)) {
				}
				// Status 1 goes to onRequestSuccess and 2 to onRequestFailed; any other status is
				// ignored, and a null listener makes both cases no-ops.
				switch (stat) {
				case 1:
					if (mRequestListener != null) {
						mRequestListener.onRequestSuccess(mJSONObject, message);
					}
					break;
				case 2:
					if (mRequestListener != null) {
						mRequestListener.onRequestFailed(mJSONObject, message);
					}
					break;
				default:

					break;
				}

				Log.d(TAG, result);

			} catch (JSONException e) {

				e.printStackTrace();
			}
		}
		Log.d(TAG, "[handleRequestStat]:" + result);
		// Every path returns null.
		return null;
	}

	/**
	 * The TAG parameter hides the class field, so the log tag is the caller's.
	 */
	protected void handleNetFailed(String TAG, String string) {
		ToastUtil.showMessage("网络连接失败，请检查网络！");
		if (string != null) {
			Log.d(TAG, string);
		} else {
			Log.d(TAG, "result = null");
		}
	}

	/**
	 * Both callbacks receive the parsed object and its Msg text; a JSONException they throw is
	 * caught and printed by handleRequestStat.
	 */
	public interface RequestListener {
		public void onRequestSuccess(JSONObject mJSONObject, String message)
				throws JSONException;

		public void onRequestFailed(JSONObject mJSONObject, String message)
				throws JSONException;
	}
}
