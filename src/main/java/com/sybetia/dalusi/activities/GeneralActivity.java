package com.sybetia.dalusi.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.lidroid.xutils.util.LogUtils;
import com.loopj.android.http.AsyncHttpClient;
import com.melvivia.utility.IMEUtils;
import com.melvivia.utility.ToastUtil;
import com.sybetia.dalusi.R;
import com.sybetia.dalusi.base.DLSApplication;
import com.sybetia.dalusi.support.IMBaseManager;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class GeneralActivity extends Activity {
	private static final String TAG = GeneralActivity.class.getSimpleName();
	private static final int MSG_SHOWWAIT_PENDING = 1;
	// The resolver's pending prompt message life.
	private static final long MAX_WAIT_TIME = 7 * 1000;
	private int currentMode = Modes.NO_ACTION;
    /**
     * The action on actionbar that can do something.
     * <p>TextView</p>
     */
	private TextView moreBtn;
    /**
     * The action on actionbar that can only back.
     * <p>TextView</p>
     */
	private View backBtn;
    /**
     * The action on actionbar that can only search.
     * <p>View</p>
     */
	private View searBtn;
    /**
     * The text shown over actionbar.
     * <p>TextView</p>
     */
	private TextView titleBtn;
    /**
     * The divider of two actions.
     * <p>View</p>
     */
	private View divBtn;
	private SharedPreferences sharp;
	private ProgressDialog pd;
	private AlertDialog alertDialog;
	private Resources res;
	
	private OnOneActionClickedListener mOnOneActionClickedListener = null;

	public OnOneActionClickedListener getOnOneActionClickedListener() {
		return mOnOneActionClickedListener;
	}
	
	public void setOnOneActionClickedListener(OnOneActionClickedListener l) {
		this.mOnOneActionClickedListener = l;
	}

	// handing actionbar activity.
	private View.OnClickListener mClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.action_back:
				onBackPressed();
				break;
			case R.id.action_more:
				if (mOnOneActionClickedListener != null) {
					mOnOneActionClickedListener.OnOneActionClicked(moreBtn);
				}
				break;
			}
		}
	};
	/**
	 * Overrides dispatchMessage rather than handleMessage. super still runs the default
	 * handleMessage first, then the switch acts on the message.
	 */
	private Handler mResolver = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			switch (msg.what) {
			case MSG_SHOWWAIT_PENDING:
				// not receiving the server, then dismiss the rotate dialog.
				dismissWait();
				break;
			default:
				break;
			}
		}
	};

	protected class Modes {
		public static final int NORMAL = 1;
		public static final int NO_ACTION = 2;
		public static final int ONE_ACTION = 3;
		public static final int NO_ACTIONBAR = -1;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		res = this.getResources();
		DLSApplication.setActivity(this);
		sharp = PreferenceManager
				.getDefaultSharedPreferences(DLSApplication.getActivity());
		// Set the orientation of current screen is protrail mode.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		AnimatedIn();
		pd = new ProgressDialog(this, 0);
		pd.setTitle("正在加载中...");
	}

	/**
	 * Every layout set through here gets NO_ACTION mode. Subclasses wanting another mode call
	 * initMenuOption() again after setContentView().
	 */
	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		initMenuOption(Modes.NO_ACTION);
	}

	protected void AnimatedIn() {
		this.overridePendingTransition(R.anim.slide_in_right,
				R.anim.slide_out_left);
	}

	protected void AnimatedOut() {
		this.overridePendingTransition(R.anim.slide_in_left,
				R.anim.slide_out_right);
	}

	/**
	 * overridePendingTransition only takes effect when called right after finish(), so this order
	 * must stay.
	 */
	@Override
	public void finish() {
		super.finish();
		AnimatedOut();
	}

	/**
	 * Initiate and tidy options and mode up for action bar tool.
	 * <p>Init for the default button listeners for current actionbar if existed.</p>
	 *
	 * @see #Modes
	 */
	protected void initMenuOption(int mode) {
		// NO_ACTIONBAR skips the view lookup, so the action bar fields keep their previous values.
		if (mode == Modes.NO_ACTIONBAR) {
			return;
		}
		backBtn = findViewById(R.id.action_back);
		divBtn = findViewById(R.id.action_divider);
		titleBtn = (TextView) findViewById(R.id.action_title);
		searBtn = findViewById(R.id.action_search);
		moreBtn = (TextView) findViewById(R.id.action_more);
		if (backBtn != null && divBtn != null && titleBtn != null
				&& searBtn != null && moreBtn != null) {
			backBtn.setOnClickListener(mClickListener);
			moreBtn.setOnClickListener(mClickListener);
			setActionbarMode(mode);
		}
	}

	/**
	 * Set the action bar`s mode.
	 *
	 * @param mode
	 *            The Modes define on {@link Modes}
	 * @see #Modes
	 */
	protected void setActionbarMode(int mode) {
		switch (mode) {
		case Modes.NORMAL:
			titleBtn.setVisibility(View.GONE);
			backBtn.setVisibility(View.VISIBLE);
			divBtn.setVisibility(View.VISIBLE);
			moreBtn.setVisibility(View.VISIBLE);
			searBtn.setVisibility(View.VISIBLE);
			break;
		case Modes.NO_ACTION:
			backBtn.setVisibility(View.VISIBLE);
			divBtn.setVisibility(View.VISIBLE);
			titleBtn.setVisibility(View.VISIBLE);
			moreBtn.setVisibility(View.GONE);
			searBtn.setVisibility(View.GONE);
			break;
		case Modes.ONE_ACTION:
			backBtn.setVisibility(View.VISIBLE);
			divBtn.setVisibility(View.VISIBLE);
			titleBtn.setVisibility(View.VISIBLE);
			moreBtn.setVisibility(View.VISIBLE);
			searBtn.setVisibility(View.GONE);
			break;
		}
	}

	/**
	 * Hook for subclasses to set up the moreBtn action of the actionbar.
	 * Does nothing by default.
	 */
	protected void initOneAction() {
	}

	/**
	 * @param context
	 *            the currently activity to show the dialog.
	 * @param destView
	 *            the dest view to store the final result from edit text(with
	 *            origin string),this could be null.
	 * @param title
	 *            the message shown on the dialog.
	 * @param editView
	 *            the custom edit text,this couldn`t be null,if one editView was
	 *            undefined,be attentive that should define it.
	 * @return the input dialog, not yet shown
	 */
	protected Dialog createInputBoxDialog(final Context context,
			final TextView destView, String title, final EditText editView) {
		CharSequence src = destView != null ? destView.getText() : null;
		if (!TextUtils.isEmpty(src)) {
			editView.setText(src);
		}
		AlertDialog mDialog = new AlertDialog.Builder(context)
				.setTitle(title)
				.setView(editView)
				.setPositiveButton("确定",
						new Dialog.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								if (destView != null) {
									Editable edit = editView.getText();
									if (!TextUtils.isEmpty(edit)) {
										destView.setText(edit);
									}
								}
							}
						}).setNegativeButton("取消", null)
				.create();
		// Once shown, opens the soft keyboard and moves the cursor to the end of any prefilled
		// text.
		mDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialogInterface) {
				IMEUtils.popupSoftInputMethod(context, editView);
				if (editView.getText().length() > 0) {
					editView.setSelection(editView.getText().length());
				}
			}
		});
		return mDialog;
	}

	/**
	 * isShown() is false when moreBtn or an ancestor is hidden, so this is a no-op in NO_ACTION
	 * mode. A value of 0 or less leaves that attribute unchanged.
	 */
	protected void updateMoreBtn(int moreDesRes, int colorRes) {
		if (moreBtn == null || !moreBtn.isShown()) {
			return;
		}
		if (moreDesRes > 0) {
			moreBtn.setText(moreDesRes);
		}
		if (colorRes > 0) {
			moreBtn.setTextColor(res.getColor(colorRes));
		}
	}

	protected void setTitle(String title) {
		if (titleBtn != null) {
			if (!TextUtils.isEmpty(title)) {
				titleBtn.setText(title);
			}
		}
	}

	protected void setActionStates(int titleBtnRes, int moreBtnRes,
			int moreBtnColorRes) {
		if (moreBtn == null || titleBtn == null) {
			return;
		}
		if (titleBtnRes > 0) {
			titleBtn.setText(res.getString(titleBtnRes));
		}
		// Any positive string id switches to ONE_ACTION, making the more button visible.
		if (moreBtnRes > 0) {
			setActionbarMode(Modes.ONE_ACTION);
			moreBtn.setText(res.getString(moreBtnRes));
		}
		if (moreBtnColorRes > 0) {
			moreBtn.setTextColor(res.getColor(moreBtnColorRes));
		}
	}

	protected void setActionStates(String titleBtnRes, String moreBtnRes,
			int moreBtnColorRes) {
		if (moreBtn == null || titleBtn == null) {
			return;
		}
		if (!TextUtils.isEmpty(titleBtnRes)) {
			titleBtn.setText(titleBtnRes);
		}
		// Only null leaves the more button alone. Any other text, even empty, switches to
		// ONE_ACTION.
		if (moreBtnRes != null) {
			setActionbarMode(Modes.ONE_ACTION);
			moreBtn.setText(moreBtnRes);
		}
		if (moreBtnColorRes > 0) {
			moreBtn.setTextColor(res.getColor(moreBtnColorRes));
		}
	}

	protected void setActionStates(int titleBtnRes) {
		// -1 means no change for the more button's text and color.
		setActionStates(titleBtnRes, -1, -1);
	}

	protected TextView getActionBtn() {
		return moreBtn;
	}

	protected AlertDialog createAlert(String msg) {
		return new AlertDialog.Builder(this).setMessage(msg).create();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registered on resume as well as on create, so the most recently resumed activity is the
		// one set. Kept paired with the JPush call in onPause.
		JPushInterface.onResume(this);
		DLSApplication.setActivity(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		JPushInterface.onPause(this);
	}

	/**
	 * Shows a confirmation dialog with the given message.
	 *
	 * @param alertMessage
	 * @return the dialog being shown
	 */
	protected AlertDialog showAlert(String alertMessage,
			DialogInterface.OnClickListener onConfirmListener) {
		AlertDialog dialog = new AlertDialog.Builder(this)
				.setTitle("确认操作")
				.setPositiveButton("确定", onConfirmListener)
				.setNegativeButton("返回", null)
				.setMessage(alertMessage).create();
		dialog.show();
		return dialog;
	}

	/**
	 * Handing the result from IM backgroud in baseWidget<br>
	 * <br>
	 * Then do something to show to the currently UI.
	 * 
	 * @param js
	 *            the server reply
	 * @return always null
	 */

	protected Dialog handleRequestStat(String js,
			RequestListener mRequestListener) {
		if (!TextUtils.isEmpty(js)) {
			try {
				JSONObject result = new JSONObject(js);
				int err = result.getInt("Status");
				String msg = result.getString("Msg");
				if (result != null) {
					if (!TextUtils.isEmpty(msg)) {
					}
					switch (err) {
					case 1:
						if (null != mRequestListener) {
							mRequestListener.onRequestSuccess(result, msg);
						}
						break;
					case 2:
						if (null != mRequestListener) {
							mRequestListener.onRequestFailed(result, msg);
						}
						break;
					default:
						break;
					}
					LogUtils.d(js);
				} else {
					throw new IllegalArgumentException("返回结果为空!");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		LogUtils.d("[handleRequestStat]:" + js);
		return null;
	}

	protected void handleNetFailed(String TAG, String result) {
		ToastUtil.showMessage("服务器连接超时...");
		if (result != null) {
			LogUtils.d(result);
		} else {
			LogUtils.d("result = null");
		}
	}

	protected void handleNetFailed(String result) {
		ToastUtil.showMessage("服务器连接超时...");
		if (result != null) {
			LogUtils.d(result);
		} else {
			LogUtils.d("result = null");
		}
	}

	/**
	 * The isShowing() checks make repeated show or hide calls harmless.
	 */
	protected void showLoading(boolean show) {
		if (pd != null) {
			if (show) {
				if (!pd.isShowing()) {
					pd.show();
				}
			} else {
				if (pd.isShowing()) {
					pd.dismiss();
				}
			}
		}
	}

	protected void putString(String key, String value) {
		SharedPreferences.Editor edit = sharp.edit();
		edit.putString(key, value);
		// commit() writes synchronously on the calling thread, and its result is ignored here.
		edit.commit();
	}

	protected void putBoolean(String key, boolean value) {
		SharedPreferences.Editor edit = sharp.edit();
		edit.putBoolean(key, value);
		edit.commit();
	}

	/**
	 * Returns null when the key was never stored.
	 */
	protected String getString(String key) {
		return sharp.getString(key, null);
	}

	/**
	 * Shows a non-cancelable spinner dialog, only if none is already showing. Back key and outside
	 * touches cannot close it, so only dismissWait() or the timeout queued below closes it.
	 */
	protected void showWait() {
		// show rotation dialog.
		if (alertDialog == null || !alertDialog.isShowing()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			alertDialog = builder.create();
			alertDialog.setCanceledOnTouchOutside(false);
			alertDialog.setCancelable(false);
			alertDialog.show();
			if (mResolver != null) {
				mResolver.sendEmptyMessageDelayed(MSG_SHOWWAIT_PENDING,
						MAX_WAIT_TIME);
			}
			// Set the layout only after show(): AlertDialog builds its default content during the
			// first show() and would replace anything set before it.
			alertDialog.getWindow().setContentView(R.layout.dialog_rotate);
		}
	}

	/**
	 * No-op if the wait dialog was never created or is already closed.
	 */
	protected void dismissWait() {
		if (alertDialog == null || alertDialog.isShowing() == false) {
			return;
		}
		alertDialog.dismiss();
	}

	protected String getToken() {
		return sharp.getString("key_user_token", null);
	}

	/**
	 * Verfiy the token stored in the sp if existing.
	 *
	 * @return true means token exists,and false with no token
	 */
	protected boolean verifyToken() {
		return !TextUtils.isEmpty(getToken());
	}

	protected boolean setToken() {
		return setToken(IMBaseManager.getClient());
	}

	/**
	 * With no token stored, shows a toast and adds no header. Otherwise sends the stored token as
	 * the "Token" header on every request made by this client.
	 */
	protected boolean setToken(AsyncHttpClient client) {
		if (!verifyToken()) {
			ToastUtil.showMessage("用户未登录");
			return false;
		} else {
			client.addHeader("Token", getToken());
			return true;
		}
	}

	public interface RequestListener {
		void onRequestSuccess(JSONObject result, String msg)
				throws JSONException;
		void onRequestFailed(JSONObject result, String msg);
	}
	
	/**
	 * The event for action bar`s more btn query from activity,fragment or other widget.<br><br>
	 * <P>
	 * <b>This would be used while querying this listener is nonnull from the other.</b>
	 * </P>
	 * 
	 */
	public interface OnOneActionClickedListener {
		/**
		 * Receives moreBtn itself, so the listener can change its text or state.
		 */
		void OnOneActionClicked(View moreBtn);
	}

}
