/*
 * Sends GET and POST requests to REQUEST_HOST plus a relative path through one shared
 * AsyncHttpClient, and shows a non-cancelable wait dialog in the current activity while each
 * request runs. The listener variants and the four-argument constructor store the callback and the
 * dialog in fields, then build a MyTextHttpResponseHandler that copies both. Each response
 * therefore closes its own dialog and reaches its own listener, even after later calls overwrite
 * the fields. The Context variants pass the caller's handler through, and closing the dialog is
 * left to dismissPopupWindow.
 */
package com.melvivia.utility;

import android.app.AlertDialog;
import android.content.Context;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.sybetia.dalusi.R;
import com.sybetia.dalusi.base.DLSApplication;
import com.sybetia.dalusi.support.IMBaseManager;

import org.apache.http.Header;
import org.json.JSONException;

/**
 * 封装后的统一网络请求接口
 */
public class RequestHttpUtils {
    private static RequestHttpUtils mInstance;
    public final static String REQUEST_HOST = "https://203.0.113.10/service/";

    public final static String URL = "http://203.0.113.20:8080/logistics/";
    /**
     * This field is static, so every instance uses the same client, including instances made with
     * the request-sending constructor.
     */
    private static AsyncHttpClient client;
    private AlertDialog alertDialog;
    private ResponseSuccessImpl listener;

    public static RequestHttpUtils getInstance() {
        if (mInstance == null) {
            mInstance = new RequestHttpUtils();
        }

        return mInstance;
    }

    public RequestHttpUtils() {
        if (client == null)
            client = IMBaseManager.getClient();
    }

    public static AsyncHttpClient getClient() {
        if (client == null) {
            client = IMBaseManager.getClient();
        }
        return client;
    }

    /**
     * Connects the async client's callbacks to ResponseSuccessImpl. It must be constructed after
     * listener and show_wait_progress have set the fields that its initializers copy.
     */
    private class MyTextHttpResponseHandler extends TextHttpResponseHandler {
        // Each request keeps the listener and dialog it was sent with.
        private final ResponseSuccessImpl listener = RequestHttpUtils.this.listener;
        private final AlertDialog alertDialog = RequestHttpUtils.this.alertDialog;

        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            if (alertDialog != null) alertDialog.dismiss(); // 取消插菊花
            // A failure only closes the dialog and writes a log entry. The listener is not called,
            // so callers learn of errors only through the log.
            Log.e("网络请求失败", throwable.toString());
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, String responseString) {
            if (alertDialog != null) alertDialog.dismiss(); // 取消插菊花
            Log.d("网络请求参数", "http success : " + responseString);
            if (listener != null) {
                // A JSONException thrown while the listener parses the body is printed and
                // swallowed, so it does not escape the client's callback.
                try {
                    listener.onSuccess(responseString);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onProgress(long bytesWritten, long totalSize) {
            super.onProgress(bytesWritten, totalSize);
        }

        @Override
        public void onCancel() {
            super.onCancel();
        }

        @Override
        public void onRetry(int retryNo) {
            super.onRetry(retryNo);
        }
    }

    public interface ResponseSuccessImpl {
        void onSuccess(String result) throws JSONException;
    }

    /**
     * post方式
     *
     * @param url    请求url
     * @param params 参数
     */
    public void post(String url, RequestParams params, ResponseSuccessImpl listener) {
        // The listener is stored before the handler is created because the handler's field
        // initializer reads it. Setting it afterwards would attach the previous request's
        // listener.
        this.listener = listener;
        show_wait_progress(); // 插菊花
        client.post(REQUEST_HOST + url, params, new MyTextHttpResponseHandler());
    }

    /**
     * get方式
     *
     * @param url    请求url
     * @param params 参数
     */
    public void get(String url, RequestParams params, ResponseSuccessImpl listener) {
        this.listener = listener;
        show_wait_progress(); // 插菊花
        client.get(REQUEST_HOST + url, params, new MyTextHttpResponseHandler());
    }

    /**
     * post方式
     *
     * @param context
     * @param url             请求url
     * @param params          参数
     * @param responseHandler 返回结果
     */
    public void post(Context context, String url, RequestParams params, TextHttpResponseHandler responseHandler) {
        // The responseHandler does not dismiss the dialog shown here. Call dismissPopupWindow from
        // its callbacks.
        show_wait_progress(); // 插菊花
        client.post(context, REQUEST_HOST + url, params, responseHandler);
    }

    /**
     * get方式
     *
     * @param context
     * @param url             请求url
     * @param params          参数
     * @param responseHandler 返回结果
     */
    public void get(Context context, String url, RequestParams params, TextHttpResponseHandler responseHandler) {
        show_wait_progress(); // 插菊花
        client.get(context, REQUEST_HOST + url, params, responseHandler);
    }

    /**
     * Sends the request as soon as the object is constructed, with post choosing POST over GET.
     * The result arrives through listener, so the object need not be kept.
     */
    public RequestHttpUtils(String url, RequestParams params, boolean post, ResponseSuccessImpl listener) {
        this.listener = listener;
        if (client == null)
            client = IMBaseManager.getClient();
        show_wait_progress();
        if (post)
            client.post(REQUEST_HOST + url, params, new MyTextHttpResponseHandler());
        else
            client.get(REQUEST_HOST + url, params, new MyTextHttpResponseHandler());
    }

    /**
     * 插菊花菊花
     */
    public void show_wait_progress() {
        // When there is no current activity, no dialog is shown. alertDialog then keeps whatever
        // dialog it held before, and dismissPopupWindow and new handlers will refer to that
        // dialog.
        if (DLSApplication.getActivity() != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(DLSApplication.getActivity());
            alertDialog = builder.create();
            alertDialog.setCanceledOnTouchOutside(false);
            alertDialog.setCancelable(false);
            alertDialog.show();
            alertDialog.getWindow().setContentView(R.layout.dialog_rotate);
        }
    }

    /**
     * 取消插菊花
     */
    public void dismissPopupWindow() {
        if (alertDialog != null)
            alertDialog.dismiss();
    }

}
