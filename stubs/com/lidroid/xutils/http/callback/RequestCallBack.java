// Stand-in for xUtils' RequestCallBack (com.lidroid.xutils.http.callback.RequestCallBack): progress and outcome of a request, on the main thread.
package com.lidroid.xutils.http.callback;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;

public abstract class RequestCallBack<T> {

    /** Called before the request is sent; nothing to do unless a subclass wants it. */
    public void onStart() {
    }

    /** Called at most once a second while bytes arrive, and once at the end; a hook for subclasses. */
    public void onLoading(long total, long current, boolean isUploading) {
    }

    public abstract void onSuccess(ResponseInfo<T> responseInfo);

    public abstract void onFailure(HttpException error, String msg);
}
