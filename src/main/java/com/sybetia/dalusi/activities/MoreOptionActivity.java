/*
 * Settings screen for a signed-in user. onCreate finishes at once when setToken() fails; otherwise
 * it injects views, wires a click handler on each row and binds DLSCoreService so logout can stop
 * its loop. The rows cover logout, a push toggle synced to the server and then kept in
 * preferences, the about screen, an update check, sharing, clearing the chat log, calling the desk
 * phone, and the invoice and refund lists. An update download is checked against the installed
 * app's signatures before the installer opens. requestAboutUrl, loadAbout and initWebView show
 * server HTML in a full-screen popup that back dismisses.
 */
package com.sybetia.dalusi.activities;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.PopupWindow;

import cn.jpush.android.api.JPushInterface;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.google.gson.Gson;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.melvivia.utility.FileUtil;
import com.melvivia.utility.ToastUtil;
import com.zcw.togglebutton.ToggleButton;
import com.zcw.togglebutton.ToggleButton.OnToggleChanged;
import com.sybetia.dalusi.R;
import com.sybetia.dalusi.db.dao.IUserDao;
import com.sybetia.dalusi.entries.UserConstants;
import com.sybetia.dalusi.gson.bean.UpdateStatus;
import com.sybetia.dalusi.service.DLSCoreService;
import com.sybetia.dalusi.support.IMBaseManager;
import com.sybetia.dalusi.ui.user.invoice.InvoiceListActivity;
import com.sybetia.dalusi.ui.user.refund.RefundListActivity;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设置界面
 *
 *
 */

public class MoreOptionActivity extends GeneralActivity {

	@ViewInject(R.id.more_option_loginout)
	private View loginoutView;
	
	private PopupWindow aboutPopWindow;
	
	private WebView mWebView;
	
	private String aboutData;
	
	private AsyncHttpClient client;
	
	private SharedPreferences sharp;
	
	@ViewInject(R.id.push_button)
	private ToggleButton pushView;
	
	@ViewInject(R.id.more_option_about)
	private View aboutView;
	
	@ViewInject(R.id.more_option_contact)
	private View contactView;
	
	@ViewInject(R.id.more_option_check_update)
	private View updateView;
	
	@ViewInject(R.id.more_option_share)
	private View shareView;
	
	@ViewInject(R.id.more_option_invoice)
	private View invoiceView;
	
	@ViewInject(R.id.more_option_refund)
	private View refundView;
	
	@ViewInject(R.id.clear_data)
	private View clearView;
	
	/**
	 * Built on the first download and reused with the same style and format afterwards.
	 */
	private ProgressDialog progressDialog;
	
	/**
	 * Divisor for showing download progress in kilobytes.
	 */
	private static final long SIZE_KB = 1024L;
	
	/**
	 * Handle of the current APK download, so that cancelling the dialog can abort it.
	 */
	private RequestHandle request;
	
	/**
	 * Set only while the service is connected; onLogout checks it for null.
	 */
	private DLSCoreService.IDLSCoreService binder;
	private ServiceConnection conn;
	
	private final static String TAG = MoreOptionActivity.class.getSimpleName();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When finish() is called inside onCreate, the platform skips onStart and goes to
		// onDestroy, so injected views and conn are never touched.
		if (!setToken()) {
			finish();
		} else {
			setContentView(R.layout.activity_more_option);
			setActionStates(R.string.title_more);
			sharp = PreferenceManager.getDefaultSharedPreferences(this);
			client = IMBaseManager.getClient();
			initView();
			
			initService();
		}
	}
	
	private void initService() {
		// conn is assigned inside the call so onDestroy can unbind this same object;
		// BIND_AUTO_CREATE starts the service if it is not running.
		bindService(new Intent(this, DLSCoreService.class), conn = new ServiceConnection() {
			
			@Override
			public void onServiceDisconnected(ComponentName name) {
				binder = null;
			}
			
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				binder = (DLSCoreService.IDLSCoreService) service;
			}
		}, BIND_AUTO_CREATE);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Re-checked each time the screen becomes visible, so logout is disabled whenever no token
		// is present.
		if(getToken() == null) {
			loginoutView.setEnabled(false);
		} else {
			loginoutView.setEnabled(true);
		}
	}
	
	@SuppressWarnings("deprecation")
	private void initView() {
		// Must run before any injected field is used below.
		ViewUtils.inject(this);
		loginoutView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onLogout();
			}
		});
		// Starts from the last value the server accepted; defaults to off when the key was never
		// written.
		boolean isPush = sharp.getBoolean("key_user_is_push", false);
		if (isPush) {
			pushView.setToggleOn();
		} else {
			pushView.setToggleOff();
		}

		pushView.setOnToggleChanged(new OnToggleChanged() {
			@Override
			public void onToggle(boolean on) {
				// The preference changes only after the server accepts, in requestEnablePush; the
				// toggle itself moves at once.
				requestEnablePush(on);
			}
		});

		aboutView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MoreOptionActivity.this, AboutActivity.class));
			}
		});
		updateView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				requestCheckUpdate();
			}
		});
		shareView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showShare();
			}
		});
		clearView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showAlert("确定删除聊天记录吗?", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The broadcast follows the delete so receivers of the friend update
						// action reload an empty log.
						IUserDao.getInstance(MoreOptionActivity.this).clearUserChatLog();
						sendBroadcast(new Intent("com.sybetia.dalusi.friend.update"));
					}
				});
			}
		});
		
		contactView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// An empty or missing number makes the tap do nothing.
				String phoneNo = getString("key_desk_phone_number");
				if(!TextUtils.isEmpty(phoneNo)) {
					callImmediate(phoneNo);
				}
			}
		});
		
		invoiceView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MoreOptionActivity.this, InvoiceListActivity.class));
			}
		});
		
		refundView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MoreOptionActivity.this, RefundListActivity.class));
			}
		});
	}

	private void onLogout() {
        // Stops the service loop only if bound. It then clears all default preferences, including
        // the push flag, logs out of IMBaseManager, stops push delivery, broadcasts the logout
        // action and closes the screen.
        if(binder != null) {
            binder.stopLoop();
        }
		// commit writes synchronously, so the preferences are already empty when the logout
		// broadcast goes out.
		sharp.edit().clear().commit();
        IMBaseManager.getInstance().logout();
        JPushInterface.stopPush(this);
        sendBroadcast(new Intent("com.sybetia.dalusi.user.logout"));
		finish();
	}

    private void callImmediate(String phoneNo) {
        // ACTION_CALL places the call directly without the dialer step, which requires the
        // CALL_PHONE permission.
        startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNo)));
    }

    private void showShare() {
        // Sharing is offered only with a valid token, because the text carries the user's invite
        // code.
        if(setToken()) {
            ShareSDK.initSDK(this);
            OnekeyShare oks = new OnekeyShare();
            //关闭sso授权
            oks.disableSSOWhenAuthorize();
            oks.setTitle(getString(R.string.share_title));
            oks.setTitleUrl("http://www.app-share.example/");
            // text是分享文本
            oks.setText(getString(R.string.share, UserConstants.getKeyUserInviteCode()));
            // The share library takes an image by file path, so the app logo is first copied to
            // storage.
            String logoPath = FileUtil.copyLogoToSdCard(this);
            oks.setImagePath(logoPath);//确保SDcard下面存在此张图片
            oks.setUrl("http://www.app-share.example/");
            oks.setComment("赞一个");
            oks.setSite(getString(R.string.app_name));
            oks.setSiteUrl("http://www.baidu.com");
            oks.show(this);
        }
    }
	
	/**
	 * 检查版本更新
	 */
	private void requestCheckUpdate() {
		if(setToken(client)){
			RequestParams params = new RequestParams();
			// Version code as a decimal string; getVersion returns null if the lookup failed.
			params.add("currentVersionCode", getVersion());
			params.add("type", "U"); //type：用户端(U)
			showWait();
			client.get(this, "https://203.0.113.10/Svc/api/CheckVersion?", params, new TextHttpResponseHandler() {
				@Override
				public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
					dismissWait();
					handleNetFailed(TAG, responseString);
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers, String responseString) {
					dismissWait();
					handleRequestStat(responseString, new RequestListener() {
						
						@Override
						public void onRequestSuccess(JSONObject result, String msg)
								throws JSONException {
							// The whole result object is mapped onto UpdateStatus, which carries
							// the new-version flag, message and download URL.
							UpdateStatus status = new Gson().fromJson(result.toString(), UpdateStatus.class);
							handleUpdateEvent(status);
						}
						
						@Override
						public void onRequestFailed(JSONObject result, String msg) {
							ToastUtil.showMessage(msg);
						}
					});
				}
			});
		}
	}

	private void handleUpdateEvent(final UpdateStatus status) {
		if(status == null) {
			ToastUtil.showMessage("更新失败");
			LogUtils.e("invalid resp parameter");
			return;
		} else {
			if(!status.isHasNewVersion()) {
				ToastUtil.showMessage(status.getMsg());
			} else {
				showAlert("检查到新版本，确定下载吗？", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The download starts only after the user confirms the dialog.
						initUpdateProgressDialog(status.getNewVersionUrl());
					}
				});
			}
		}
	}
	
	private void initUpdateProgressDialog(String newVersionUrl) {
		if(TextUtils.isEmpty(newVersionUrl)) {
			ToastUtil.showMessage("更新失败");
			LogUtils.e("invalid download url");
		} else {
			if(progressDialog == null) {
				progressDialog = new ProgressDialog(this);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				progressDialog.setCanceledOnTouchOutside(true);
				progressDialog.setProgressNumberFormat("%1d kb/%2d kb");
			}
			// Cancelling the dialog, by touch outside or back, aborts the download unless it
			// already finished or was cancelled.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if(request != null && !request.isCancelled() && !request.isFinished()) {
						request.cancel(true);
					}
				}
			});
			progressDialog.show();
			// Streams the APK into a cache file from FileUtil and keeps the handle in request for
			// cancellation.
			request = IMBaseManager.getClient().get(this, newVersionUrl, null, new FileAsyncHttpResponseHandler(FileUtil.getCacheFile(this, "apk")) {
			    @Override
			    public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
			    	progressDialog.cancel();
			    	// Removes the partial file so a failed download leaves nothing behind.
			    	if(file.exists()) file.delete();
					ToastUtil.showMessage("下载失败");
					LogUtils.e("invalid download url");
			    }

			    @Override
			    public void onSuccess(int statusCode, Header[] headers, File file) {
			    	progressDialog.cancel();
			    	// Installs only when the archive passes hasSameSignature; otherwise the file
			    	// is deleted.
			    	if(hasSameSignature(file)) {
			    		installImmediately(file);
			    	} else {
			    		if(file.exists()) file.delete();
			    		ToastUtil.showMessage("下载失败");
			    		LogUtils.e("package signature mismatch");
			    	}
			    }
			    
			    @Override
			    public void onProgress(long bytesWritten, long totalSize) {
			    	// Above 1024 bytes both values become whole kilobytes, e.g. 5,300,000 of
			    	// 10,485,760 bytes shows 5175 of 10240; smaller totals are shown in raw bytes.
			    	if(totalSize > SIZE_KB) {
			    		int max = (int) (totalSize/SIZE_KB);
			    		int load = (int) (bytesWritten/SIZE_KB);
			    		progressDialog.setMax(max);
			    		progressDialog.setProgress(load);
			    	} else {
			    		progressDialog.setMax((int)totalSize);
			    		progressDialog.setProgress((int)bytesWritten);
			    	}
			    }
			});
		}
	}
	
	/**
	 * Returns true only when the archive parses, has signatures and declares this app's package
	 * name, and its signature set equals the installed one; HashSet makes order irrelevant, and
	 * any exception gives false.
	 */
	private boolean hasSameSignature(File file) {
		try {
			PackageManager manager = getPackageManager();
			PackageInfo archive = manager.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
			if(archive == null || archive.signatures == null || archive.signatures.length == 0
					|| !getPackageName().equals(archive.packageName)) {
				return false;
			}
			PackageInfo installed = manager.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			return new HashSet<Signature>(Arrays.asList(installed.signatures))
					.equals(new HashSet<Signature>(Arrays.asList(archive.signatures)));
		} catch (Exception e) {
			return false;
		}
	}
	
	private void installImmediately(File file) {
		Intent installIntent = new Intent();
		installIntent.setAction(Intent.ACTION_VIEW);
		// Opens the package installer through a VIEW intent with the APK MIME type; if no activity
		// handles it, this is only logged.
		installIntent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
		try{
			startActivity(installIntent);
		}catch(Exception e){
			LogUtils.d("open failed");
		}
	}
	
    /**
     * Returns the installed versionCode as a string, or null if the package lookup throws.
     */
    private String getVersion() {
    	String versionString = null;
        try {  
            PackageManager manager = this.getPackageManager();  
            PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);  
            int version = info.versionCode;
            versionString = String.valueOf(version);
        } catch (Exception e) {  
            e.printStackTrace();  
        }  
        return versionString;
    }

	/**
	 * 开启关闭推送
	 * @param isPush true：开启，false：关闭
	 */
	private void requestEnablePush(final boolean isPush) {
		if(setToken(client)){
			RequestParams params = new RequestParams();
			// Sent as the text "true" or "false".
			params.add("push", String.valueOf(isPush));
			showWait();
			client.get(this, "https://203.0.113.10/Svc/api/PushMsgSetting?", params, new TextHttpResponseHandler() {
				@Override
				public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
					dismissWait();
					handleNetFailed(TAG, responseString);
				}
				
				@Override
				public void onSuccess(int statusCode, Header[] headers, String responseString) {
					dismissWait();
					handleRequestStat(responseString, new RequestListener() {
						
						@Override
						public void onRequestSuccess(JSONObject result, String msg)
								throws JSONException {
							// Stored only after the server accepts, so initView later restores the
							// confirmed state.
							sharp.edit().putBoolean("key_user_is_push", isPush).commit();
						}
						
						@Override
						public void onRequestFailed(JSONObject result, String msg) {
							ToastUtil.showMessage(msg);
						}
					});
				}
			});
		}
	}
	
	private void requestAboutUrl() {
		showWait();
		client.get(this, "https://203.0.113.10/Svc/api/about", null, new TextHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				dismissWait();
				handleNetFailed(TAG, responseString);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseString) {
				dismissWait();
				try {
					JSONObject result = new JSONObject(responseString);
					// Only Status 1 with a non-empty Msg loads the body; other statuses are
					// ignored, and malformed JSON is printed and dropped.
					int err = result.getInt("Status");
					String msg = result.getString("Msg");
                    switch(err) {
                        case 1:
                            if(!TextUtils.isEmpty(msg)){
                                loadAbout(result);
                            }
                            break;
                    }
					Log.d(TAG, responseString);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	private void loadAbout(JSONObject result) throws JSONException {
		String body = result.getString("Body");
		aboutData = body;
		// initWebView builds whichever of the two is missing and shows the popup.
		if(aboutPopWindow == null || mWebView == null)
			initWebView();
		// The HTML string is loaded directly with no base URL, so relative links have nothing to
		// resolve against.
		mWebView.loadDataWithBaseURL(null, body, "text/html", "UTF-8", null);
	}

	private void initWebView() {
		View decor = getWindow().getDecorView();
		// Decor size is zero before the first layout pass, so this needs the window already laid
		// out.
		int w = decor.getWidth();
		int h = decor.getHeight();
		if(mWebView == null) {
			mWebView = new WebView(this);
			WebViewClient mWebViewClient = new WebViewClient();
			mWebView.setLayoutParams(new ViewGroup.LayoutParams(w, h));
			mWebView.setWebViewClient(mWebViewClient);
		}
		if(aboutPopWindow == null) {
			aboutPopWindow = new PopupWindow();
			aboutPopWindow.setAnimationStyle(R.style.style_popupwindow_anim);
			aboutPopWindow.setContentView(mWebView);
			aboutPopWindow.setWidth(w);
			aboutPopWindow.setHeight(h);
			aboutPopWindow.setOutsideTouchable(true);
			aboutPopWindow.setFocusable(false);
			aboutPopWindow.setTouchable(true);
			// An empty bitmap drawable gives the popup a background, which PopupWindow needs on
			// older platforms for outside touches to dismiss it.
			aboutPopWindow.setBackgroundDrawable(new BitmapDrawable(getResources(), (Bitmap)null));
		}
		aboutPopWindow.showAtLocation(decor, Gravity.CENTER, 0, 0);
	}

	@Override
	public void onBackPressed() {
		// Back closes the about popup first and leaves the screen only when no popup is showing.
		if(aboutPopWindow != null && aboutPopWindow.isShowing()) {
			aboutPopWindow.dismiss();
		} else {
			super.onBackPressed();
		}
	}
	
	@Override
	protected void onDestroy() {
		// conn is null when onCreate finished early, so unbinding is skipped then.
		if(conn != null) unbindService(conn);
		super.onDestroy();
	}
}
