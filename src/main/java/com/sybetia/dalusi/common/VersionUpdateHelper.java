/*
 * Checks the server for a newer build, remembers the answer, and later offers, downloads and
 * installs it. requestCheckUpdate sends the installed version code and stores the reply's URL,
 * name and flag in DLSApplication's global preferences. performUpdateEventIfNeed reads those
 * values and shows a dialog whose update button starts a file download with a progress dialog, and
 * whose exit button closes all screens. A finished download is installed only when its package
 * name and signatures match the installed app; otherwise the file is deleted. Dialogs, version
 * lookup and install all use DLSApplication.getActivity(), so setActivity must have been called
 * first.
 */
package com.sybetia.dalusi.common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.text.TextUtils;
import android.view.WindowManager;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.lidroid.xutils.util.LogUtils;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.melvivia.utility.FileUtil;
import com.melvivia.utility.ToastUtil;
import com.sybetia.dalusi.base.DLSApplication;
import com.sybetia.dalusi.gson.bean.UpdateStatus;
import com.sybetia.dalusi.support.IMBaseManager;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

import org.apache.http.Header;

public class VersionUpdateHelper {

	/**
	 * Created lazily by getInstance and kept for the process, so the dialog and request fields
	 * survive between calls.
	 */
	private static VersionUpdateHelper mInstance;
	/**
	 * Byte-to-kilobyte divisor used by the download progress display.
	 */
	private static final long SIZE_KB = 1024;

	private ProgressDialog progressDialog;
	/**
	 * The running download, kept so the progress dialog's cancel listener can stop it.
	 */
	private RequestHandle request;
	private Dialog updateDialog;

	private VersionUpdateHelper() {

	}

	public static VersionUpdateHelper getInstance() {
		if (mInstance == null) {
			mInstance = new VersionUpdateHelper();
		}
		return mInstance;
	}

	/**
	 * Sends the installed version code (0 if it cannot be read) and type "U" as query parameters;
	 * a network failure only logs, leaving stored update data unchanged.
	 */
	public void requestCheckUpdate() {
		RequestParams params = new RequestParams();
		params.add("currentVersionCode", String.valueOf(getVersion()));
		params.add("type", "U");
		IMBaseManager.getClient().get("https://203.0.113.10/Dlaws/api/CheckVersion?", params, new TextHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, String result) {
				LogUtils.d("request data success");

				UpdateStatus update = null;
				try {
					update = new Gson().fromJson(result, UpdateStatus.class);
				} catch (JsonSyntaxException e) {
					LogUtils.d("invalid update data");
				}
				// Gson yields null for an empty body, and this is null for a body that is not JSON
				// (a portal's or proxy's page); persistenceVersionData ignores both.
				persistenceVersionData(update);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String result, Throwable throwable) {
				LogUtils.d("failed");
			}
		});
	}

	/**
	 * Writes only when the reply has status 1; the flag is overwritten with the reply's value, so
	 * a later reply with no new version clears it, while other replies keep the old values.
	 */
	private void persistenceVersionData(UpdateStatus update) {
		if (update != null) {
			if (update.getStatus() == 1) {
				SharedPreferences sharedPreferences = DLSApplication.getGlobalSharp();
				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.putString("key_new_version_url", update.getNewVersionUrl());
				editor.putString("key_new_version_name", update.getNewVersionName());
				editor.putBoolean("key_has_new_version", update.isHasNewVersion());
				editor.commit();
			}
		}
	}

	/**
	 * Shows the dialog only when the stored flag is true and a URL is stored; any earlier dialog
	 * still showing is dismissed first so only one is on screen, and any exception while building
	 * or showing it is printed and swallowed.
	 */
	public void performUpdateEventIfNeed() {
		SharedPreferences sharedPreferences = DLSApplication.getGlobalSharp();
		final String newVersionUrl = sharedPreferences.getString("key_new_version_url", null);
		String newVersionName = sharedPreferences.getString("key_new_version_name", null);
		if (checkIfHasNewVersion() && newVersionUrl != null) {
			try {
				if (updateDialog != null && updateDialog.isShowing()) {
					updateDialog.dismiss();
				}
				updateDialog = composeEnsureUpdateDialog(newVersionUrl, newVersionName);
				updateDialog.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private boolean ensureHasNewVersion(int code) {
		return code > getVersion();
	}

	public boolean checkIfHasNewVersion() {
		return DLSApplication.getGlobalSharp().getBoolean("key_has_new_version", false);
	}

	private Dialog composeEnsureUpdateDialog(final String newVersionUrl, String versionName) {
		// Built on the activity last given to DLSApplication.setActivity, not on an application
		// context.
		AlertDialog updateDialog = new AlertDialog.Builder(DLSApplication.getActivity()).setTitle("发现新版本").setPositiveButton("更新", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				initUpdateProgressDialog(newVersionUrl);
			}
		}).setNegativeButton("退出", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				DLSApplication.performQuitForeground();
			}
		}).create();
		// Cannot be dismissed by back or an outside touch, so the user must pick update or exit.
		updateDialog.setCancelable(false);
		updateDialog.setCanceledOnTouchOutside(false);
		// The window is given the system-alert type so it is drawn above other windows.
		updateDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		if (!TextUtils.isEmpty(versionName)) {
			updateDialog.setMessage("版本号:" + versionName);
		}
		return updateDialog;
	}

	/**
	 * An empty or null URL shows a failure toast and starts no download.
	 */
	private void initUpdateProgressDialog(final String url) {
		if (!TextUtils.isEmpty(url)) {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			progressDialog = new ProgressDialog(DLSApplication.getActivity());
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setCanceledOnTouchOutside(true);
			progressDialog.setProgressNumberFormat("%1d kb" + "/" + "%2d kb");
			// The progress dialog closes on an outside touch, and this listener then cancels the
			// download if it is still running.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					if (request != null && !request.isCancelled() && !request.isFinished()) {
						request.cancel(true);
					}
				}
			});
			progressDialog.show();
			// The response is written into the cache file that FileUtil.getCacheFile gives for
			// "apk" in the activity's context.
			request = IMBaseManager.getClient().get(url, null, new FileAsyncHttpResponseHandler(FileUtil.getCacheFile(DLSApplication.getActivity(), "apk")) {

				@Override
				public void onSuccess(int statusCode, Header[] headers, File file) {
					progressDialog.cancel();
					// A downloaded file is opened for install only if its signatures pass the
					// check; otherwise it is deleted and a failure toast is shown.
					if (isSignedLikeInstalledApp(file)) {
						installImmediately(file);
					} else {
						if (file.exists()) {
							file.delete();
						}
						ToastUtil.showMessage("更新失败");
						LogUtils.e("invalid update package");
					}
				}

				@Override
				public void onProgress(long bytesWritten, long totalSize) {
					// Above 1 KB both values are shown in whole kilobytes: a 5,242,880-byte file
					// with 1,048,576 bytes written gives max 5120 and progress 1024; smaller files
					// show raw byte counts.
					if (totalSize > SIZE_KB) {
						int max = (int) (totalSize / SIZE_KB);
						int load = (int) (bytesWritten / SIZE_KB);

						progressDialog.setMax(max);
						progressDialog.setProgress(load);
					} else {
						progressDialog.setMax((int) totalSize);
						progressDialog.setProgress((int) bytesWritten);
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
					progressDialog.cancel();
					if (file.exists()) {
						file.delete();
					}
					ToastUtil.showMessage("下载失败");
					LogUtils.e("invalid download url");
				}

			});
		} else {
			ToastUtil.showMessage("更新失败");
			LogUtils.e("invalid download url");
		}
	}

	/**
	 * Returns false when the archive cannot be parsed, has another package name, or either side
	 * has no signatures; otherwise compares the two signature sets ignoring order, and any
	 * exception also yields false.
	 */
	private boolean isSignedLikeInstalledApp(File file) {
		try {
			PackageManager manager = DLSApplication.getActivity().getPackageManager();
			String packageName = DLSApplication.getActivity().getPackageName();
			PackageInfo archive = manager.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
			if (archive == null || !packageName.equals(archive.packageName) || archive.signatures == null || archive.signatures.length == 0) {
				return false;
			}
			PackageInfo installed = manager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
			if (installed.signatures == null || installed.signatures.length == 0) {
				return false;
			}
			return new HashSet<Signature>(Arrays.asList(archive.signatures)).equals(new HashSet<Signature>(Arrays.asList(installed.signatures)));
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	private void installImmediately(File file) {
		Intent intent = new Intent();
		intent.setAction("android.intent.action.VIEW");
		Uri data = Uri.fromFile(file);
		intent.setDataAndType(data, "application/vnd.android.package-archive");
		try {
			DLSApplication.getActivity().startActivity(intent);
		} catch (Exception e) {
			LogUtils.d("open failed");
		}
	}

	/**
	 * Returns 0 when the version code cannot be read, for example when no activity has been set
	 * yet, so the server is then sent "0".
	 */
	private int getVersion() {
		int versionCode = 0;
		try {
			PackageManager manager = DLSApplication.getActivity().getPackageManager();
			PackageInfo info = manager.getPackageInfo(DLSApplication.getActivity().getPackageName(), 0);
			versionCode = info.versionCode;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return versionCode;
	}
}
