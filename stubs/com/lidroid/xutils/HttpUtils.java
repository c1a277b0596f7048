// Stand-in for xUtils' HttpUtils (com.lidroid.xutils.HttpUtils): downloads a URL to a file over HttpURLConnection on a
// background thread, reporting to a RequestCallBack on the main thread. The http.proxyHost/http.proxyPort properties
// apply, as they do to every HttpURLConnection.
package com.lidroid.xutils;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUtils {

    private static final int TIMEOUT = 15 * 1000;
    /** Least time between two onLoading calls, in milliseconds. */
    private static final long PROGRESS_RATE = 1000;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * With autoResume, an existing target is continued with a Range request when the server
     * answers 206 (and overwritten when it answers 200). With autoRename, the finished file takes
     * the name from the response's Content-Disposition, in the target's folder; a name already
     * taken there gets the current time in front.
     */
    public void download(final String url, final String target, final boolean autoResume, final boolean autoRename,
                         final RequestCallBack<File> callBack) {
        // download returns nothing here, so a started download cannot be cancelled; xUtils returns
        // an HttpHandler that can stop it.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callBack.onStart();
            }
        });
        // Each call starts its own thread; xUtils runs requests on a shared thread pool, so many
        // downloads here all run at once instead of queueing.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final File result = fetch(url, new File(target), autoResume, autoRename, callBack);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callBack.onSuccess(new ResponseInfo<File>(result));
                        }
                    });
                } catch (final HttpException e) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callBack.onFailure(e, e.getMessage() != null ? e.getMessage() : e.toString());
                        }
                    });
                }
            }
        }, "HttpUtils-download").start();
    }

    private File fetch(String url, File targetFile, boolean autoResume, boolean autoRename,
                       final RequestCallBack<File> callBack) throws HttpException {
        File parent = targetFile.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        long existing = autoResume && targetFile.isFile() ? targetFile.length() : 0;
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            if (existing > 0) {
                conn.setRequestProperty("Range", "bytes=" + existing + "-");
            }
            int status = conn.getResponseCode();
            if (status >= 300) {
                throw new HttpException(status, "HTTP " + status + " " + conn.getResponseMessage());
            }
            boolean append = existing > 0 && status == HttpURLConnection.HTTP_PARTIAL;
            long current = append ? existing : 0;
            long length = contentLength(conn);
            long total = length < 0 ? -1 : current + length;
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(targetFile, append);
            try {
                byte[] buffer = new byte[8192];
                long lastReport = System.currentTimeMillis();
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    current += n;
                    long now = System.currentTimeMillis();
                    if (now - lastReport >= PROGRESS_RATE) {
                        lastReport = now;
                        postLoading(callBack, total, current);
                    }
                }
                out.flush();
            } finally {
                out.close();
                in.close();
            }
            postLoading(callBack, total < 0 ? current : total, current);
            return autoRename ? renameFromResponse(conn, targetFile) : targetFile;
        } catch (IOException e) {
            throw new HttpException(e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private void postLoading(final RequestCallBack<File> callBack, final long total, final long current) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callBack.onLoading(total, current, false);
            }
        });
    }

    private static long contentLength(HttpURLConnection conn) {
        String value = conn.getHeaderField("Content-Length");
        if (value == null) {
            return -1;
        }
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** Only the last path segment of the offered name is used, so it cannot leave the target's folder. */
    private static File renameFromResponse(HttpURLConnection conn, File targetFile) {
        String disposition = conn.getHeaderField("Content-Disposition");
        if (disposition == null) {
            return targetFile;
        }
        int start = disposition.toLowerCase().indexOf("filename=");
        if (start < 0) {
            return targetFile;
        }
        String name = disposition.substring(start + "filename=".length());
        int end = name.indexOf(';');
        if (end >= 0) {
            name = name.substring(0, end);
        }
        name = new File(name.trim().replace("\"", "").replace('\\', '/')).getName();
        if (name.length() == 0 || name.equals("..") || name.equals(".") || name.equals(targetFile.getName())) {
            return targetFile;
        }
        File renamed = new File(targetFile.getParentFile(), name);
        while (renamed.exists()) {
            renamed = new File(targetFile.getParentFile(), System.currentTimeMillis() + name);
        }
        return targetFile.renameTo(renamed) ? renamed : targetFile;
    }
}
