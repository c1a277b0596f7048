/*
 * Static helpers for local files: turning a Uri into a filesystem path, estimating AMR clip
 * length, choosing cache locations, opening files in a viewer, downloading into files and
 * formatting sizes. Every cache path starts from the /sybetia folder on external storage when it
 * is mounted, and falls back to the app cache directory otherwise. The variants that take a
 * caller's file name pass the result through checkInsideDir, so the name cannot resolve outside
 * that folder. Three of the download methods report through OnFileCachedListener and accept a null
 * listener.
 */
package com.melvivia.utility;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.util.LogUtils;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.sybetia.dalusi.R;
import com.sybetia.dalusi.support.IMBaseManager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * 文件工具类
 */
public class FileUtil {

    /**
     * Content Uris are resolved by querying the "_data" column and reading its first row. File
     * Uris return their path part. Every other scheme, an empty result, a missing column or any
     * exception gives null. A null cursor from the query makes getColumnIndexOrThrow throw, and
     * that exception is swallowed by the catch, so the result is null.
     */
    public static String getPath(final Context context, final Uri uri) {
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            String[] projection = {"_data"};
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(uri, projection, null, null, null);
                int column_index = cursor.getColumnIndexOrThrow("_data");
                if (cursor.moveToFirst()) {
                    return cursor.getString(column_index);
                }
            } catch (Exception e) {
                // Eat it
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        else if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        return null;
    }

    /**
     * Walks the file one frame header at a time, starting at byte 6, and counts the frames. The
     * result is the frame count times 20, added to whatever duration holds when the loop ends.
     */
    public static long getAmrDuration(File file) throws IOException {
        long duration = -1;
        int[] packedSize = {12, 13, 15, 17, 19, 20, 26, 31, 5, 0, 0, 0, 0, 0, 0, 0};
        RandomAccessFile randomAccessFile = null;
        try {
            randomAccessFile = new RandomAccessFile(file, "rw");
            long   length = file.length();//文件的长度
            int    pos = 6;                 //设置初始位置
            int    frameCount = 0;         //初始帧数
            int    packedPos = -1;

            byte[] datas = new byte[1];     //初始数据值
            while (pos <= length) {
                randomAccessFile.seek(pos);
                if (randomAccessFile.read(datas, 0, 1) != 1) {
                    // A read at pos returns nothing once pos equals the length exactly. In that
                    // case duration is replaced by (length - 6) / 650 before the frame term is
                    // added. If the last step jumps past the length instead, the loop ends with
                    // duration still at -1.
                    duration = length > 0 ? ((length - 6) / 650) : 0;
                    break;
                }
                // Bits 3 to 6 of the header byte give an index from 0 to 15, and the mask keeps it
                // in range even though the byte is signed. Example: 0x3C gives 7, so pos advances
                // by packedSize[7] + 1 = 32. Indexes 9 to 15 map to 0, so pos advances one byte.
                packedPos = (datas[0] >> 3) & 0x0F;
                pos += packedSize[packedPos] + 1;
                frameCount++;
            }

            duration += frameCount * 20;//帧数*20
        } finally {
            if (randomAccessFile != null) {
                randomAccessFile.close();
            }
        }
        return duration;
    }

    /**
     * 获取缓存文件路径
     */
    public static File getCacheFile(Context context, String mark) {
        File cacheFile;
        // When external storage is mounted, the /sybetia folder there is used and created if absent.
        // Otherwise the app cache directory is used.
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {    // 优先保存到SD卡中
            String cacheFileDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/sybetia";
            File file = new File(cacheFileDir);
            if (!file.exists()) {
                file.mkdirs();
            }
            // mark serves as both the prefix and the extension, so "amr" gives a name like
            // amr_<millis>.amr. The timestamp gives each call a new file, unless two calls fall in
            // the same millisecond.
            cacheFile = new File(cacheFileDir + "/" + mark + "_" + System.currentTimeMillis() + "." + mark);
        } else {                                            // 如果SD卡不存在就保存到手机内存中
            cacheFile = new File(context.getCacheDir().getAbsolutePath() + "/" + mark + "_" + System.currentTimeMillis() + "." + mark);
        }
        return cacheFile;
    }
    /**
     * 获取缓存文件路径
     */
    public static File getCacheFile(String fileName, Context context) {
        // Unlike the mark overload, the caller's name is used as it is, so the same name maps to
        // the same file on every call. A name such as "../x" that resolves outside the chosen
        // directory makes checkInsideDir throw IllegalArgumentException.
        File cacheFile;
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {    // 优先保存到SD卡中
            String cacheFileDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/sybetia";
            File file = new File(cacheFileDir);
            if (!file.exists()) {
                file.mkdirs();
            }
            cacheFile = new File(cacheFileDir + "/" + fileName);
            checkInsideDir(file, cacheFile, fileName);
        } else {                                            // 如果SD卡不存在就保存到手机内存中
            cacheFile = new File(context.getCacheDir().getAbsolutePath() + "/" + fileName);
            checkInsideDir(context.getCacheDir(), cacheFile, fileName);
        }
        return cacheFile;
    }

    /**
     * Canonical paths resolve ".." and symbolic links before the comparison. The trailing
     * separator keeps a sibling such as "/sybetia2/a" from matching "/sybetia". It also rejects a name
     * that resolves to the directory itself, such as ".". A path that cannot be resolved is
     * rejected the same way.
     */
    private static void checkInsideDir(File dir, File file, String fileName) {
        try {
            String base = dir.getCanonicalPath() + File.separator;
            if (!file.getCanonicalPath().startsWith(base)) {
                throw new IllegalArgumentException("Invalid file name: " + fileName);
            }
        } catch (IOException e) {
            throw new IllegalArgumentException("Invalid file name: " + fileName, e);
        }
    }

    /**
     * 获取缓存文件路径
     */
    public static File getCacheFileWithFileName(Context context, String fileName){
        // Gives the same result as getCacheFile(fileName, context); only the order of the
        // arguments differs.
        File cacheFile;
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {    // 优先保存到SD卡中
            String cacheFileDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/sybetia";
            File file = new File(cacheFileDir);
            if (!file.exists()) {
                file.mkdirs();
            }
            cacheFile = new File(cacheFileDir + "/" + fileName);
            checkInsideDir(file, cacheFile, fileName);
        }else{
            cacheFile = new File(context.getCacheDir().getAbsolutePath() + "/" + fileName);
            checkInsideDir(context.getCacheDir(), cacheFile, fileName);
        }
        return cacheFile;
    }

    /**
     * 拷贝logo图片到sd卡
     */
    public static String copyLogoToSdCard(Context context) {
        // Renders the launcher icon as a PNG at quality 100 into logo.png, in the same location
        // getCacheFile picks, and overwrites that file on each call. The path is returned even
        // when writing failed, because the IOException is only printed.
        File logo;
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {    // 优先保存到SD卡中
            String cacheFileDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/sybetia";
            File file = new File(cacheFileDir);
            if (!file.exists()) {
                file.mkdirs();
            }
            logo = new File(cacheFileDir + "/logo.png");
        } else {                                            // 如果SD卡不存在就保存到手机内存中
            logo = new File(context.getCacheDir().getAbsolutePath() + "/logo.png");
        }

        try{
            Bitmap bitmap = ((BitmapDrawable)context.getResources().getDrawable(R.drawable.ic_launcher)).getBitmap();
            OutputStream outStream = new FileOutputStream(logo);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, outStream);
            outStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return logo.getAbsolutePath();
    }

    /**
     * Returns false only for a null file. Otherwise it returns true, whether a viewer was launched
     * or the cannot-open dialog was shown. The type comes from MediaFileUtil.getFileType on the
     * absolute path, and a null type shows the dialog.
     */
    public static boolean viewFile(Context context, File file) {
        if (file == null) {
            LogUtils.d("[viewFile] failed!");
            return false;
        }
        MediaFileUtil.MediaFileType type = MediaFileUtil.getFileType(file.getAbsolutePath());
        if (type == null) {
            showFileUnableOpenAlert(context, file);
        } else {
            viewContentFileByType(context, file, type);
        }
        return true;
    }

    private static void viewContentFileByType(Context context, File file) {
        viewContentFileByType(context, file, null);
    }

    private static void viewContentFileByType(Context context, File file, MediaFileUtil.MediaFileType type) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), type == null ? "*/*" : type.mimeType);
        context.startActivity(intent);
    }

    /**
     * The single button has no listener, so pressing it only closes the dialog, which shows the
     * file's saved path.
     */
    private static void showFileUnableOpenAlert(Context context, File file) {
        new AlertDialog.Builder(context)
                .setTitle("无法打开此文件")
                .setMessage("文件保存在" + file.getAbsolutePath())
                .setNegativeButton("确定", null).create().show();
    }

    /**
     * A null filePath makes the File constructor throw NullPointerException.
     */
    public static boolean viewFile(Context context, String filePath) {
        File file = new File(filePath);
        return viewFile(context, file);
    }

    /**
     * Sends a POST through the client from IMBaseManager.getClient() and streams the response into
     * a new timestamped cache file from getCacheFile(context, ext). The handler's target file is
     * passed to the listener on both success and failure.
     */
    public static void downloadFile(Context context, String url, String ext, final OnFileCachedListener listener) {
        IMBaseManager.getClient().post(url, new FileAsyncHttpResponseHandler(getCacheFile(context, ext)) {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
               LogUtils.d("[downloadFile] failed ");
                if (listener != null) {
                    listener.onFailure(file);
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, File file) {
                LogUtils.d("[downloadFile] success path = " + file.getAbsolutePath() + " size = " + file.length());
                if (listener != null) {
                    listener.onSuccess(file);
                }
            }

            @Override
            public void onProgress(long bytesWritten, long totalSize) {
                // Calling super keeps the handler's own progress handling before the byte counts
                // are forwarded unchanged.
                super.onProgress(bytesWritten, totalSize);
                if (listener != null) {
                    listener.onProgress(bytesWritten, totalSize);
                }
            }
        });
    }

    public static String composeFileName(Context context, String fileName) {
        return composeFileName(context, fileName, null);
    }

    /**
     * An empty or null fileName becomes the current time, formatted with FORMAT_SHOW_TIME. ext is
     * appended after a dot only when it is non-empty. Example: ("report", "pdf") gives
     * "report.pdf", and ("report", null) gives "report".
     */
    public static String composeFileName(Context context, String fileName, String ext) {
        if (TextUtils.isEmpty(fileName)) {
            fileName = DateUtils.formatDateTime(context, System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME);
        }
        if (!TextUtils.isEmpty(ext)) {
            fileName = fileName + "." + ext;
        }
        return fileName;
    }

    /**
     * Downloads url into getCacheFile(fileName, context). An escaping name therefore throws before
     * any request starts. On success the library's result file goes to the listener.
     */
    public static void downloadFileWithFileName(Context context, String url, String fileName, final OnFileCachedListener listener) {
        HttpUtils httpUtils = new HttpUtils();
        httpUtils.download(url, getCacheFile(fileName, context).getAbsolutePath(), true, true, new RequestCallBack<File>() {
            @Override
            public void onSuccess(ResponseInfo<File> responseInfo) {
                LogUtils.d("[downloadFile] success path = " + responseInfo.result.getAbsolutePath() + " size = " + responseInfo.result.length());
                if (listener != null) {
                    listener.onSuccess(responseInfo.result);
                }
            }

            @Override
            public void onFailure(HttpException e, String s) {
                LogUtils.d("[downloadFile] failed ");
                if (listener != null) {
                    listener.onFailure(new File(s));
                }
            }

            @Override
            public void onLoading(long total, long current, boolean isUploading) {
                super.onLoading(total, current, isUploading);
                if (listener != null) {
                    // The library reports (total, current), while the listener takes
                    // (bytesWritten, totalSize), so the two arguments are swapped here.
                    listener.onProgress(current, total);
                }
            }
        });
    }

    /**
     * 获取get方式请求对象
     *
     * @param encode
     *            编码方式
     */
    private static HttpGet getHttpGet(String url, Map<String, String> param,
                                      String encode) {
        StringBuffer paramStr = new StringBuffer(url);
        if (param != null) {
            String paramPrefix = "&";
            if (url.indexOf('?') == -1) {
                paramPrefix = "?";
            }
            for (String key : param.keySet()) {
                paramStr.append(paramPrefix);
                paramStr.append(key).append("=");
                try {
                    paramStr.append(URLEncoder.encode(param.get(key) == null ? ""
                            : param.get(key), encode));
                } catch (UnsupportedEncodingException e) {
                    // If encode is not a supported charset, the error is logged and the value is
                    // left out, which leaves "key=" in the URL.
                    LogUtils.e("URLEncoder Error," + "encode=" + encode + "," + "param="
                            + param.get(key), e);
                }
                paramPrefix = "&";
            }
        }

        return new HttpGet(paramStr.toString());
    }

    /**
     * Blocks the calling thread. It runs a GET through the client from IMBaseManager.withProxy
     * and, on status 200, reads the whole body into memory and writes it to path. Any other status
     * only logs the status line and headers, and onFailure is called in neither case. Protocol and
     * I/O errors from the request are logged and rethrown, while errors during saving are logged
     * and swallowed.
     */
    public static void downloadFile(String path, String url, OnFileCachedListener listener) throws IOException {
        BufferedOutputStream bufferedOutputStream = null;
        HttpClient httpClient = null;
        try {
            httpClient = IMBaseManager.withProxy(new DefaultHttpClient());
            HttpGet httpGet = getHttpGet(url, null, "utf-8");
            HttpResponse rsp = httpClient.execute(httpGet);
            if (rsp.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                byte[] b = EntityUtils.toByteArray(rsp.getEntity());
                try {
                    File file = new File(path);
                    // A path with no parent directory makes getParentFile() return null. The
                    // resulting exception lands in the catch below and is only logged.
                    if (!file.getParentFile().exists()) {
                        file.getParentFile().mkdirs();
                    }
                    bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(path));
                    bufferedOutputStream.write(b);
                    bufferedOutputStream.flush();
                    // onSuccess fires after the flush but before the stream is closed in finally.
                    if (listener != null) {
                        listener.onSuccess(file);
                    }
                } catch (Exception e) {
                    LogUtils.e("保存文件错误,path=" + path + ",url=" + url, e);
                } finally {
                    if (bufferedOutputStream != null) {
                        try {
                            bufferedOutputStream.close();
                        } catch (Exception e) {
                            LogUtils.e("finally BufferedOutputStream shutdown close", e);
                        }
                    }
                }
            } else {
                StringBuffer sb = new StringBuffer();
                sb.append("httpStatus:");
                sb.append(rsp.getStatusLine().getStatusCode());
                sb.append(rsp.getStatusLine().getReasonPhrase());
                sb.append(", Header: ");
                Header[] headers = rsp.getAllHeaders();
                for (Header h : headers) {
                    sb.append(h.getName());
                    sb.append(":");
                    sb.append(h.getValue());
                }
                LogUtils.e("HttpResonse Error:" + sb);
            }
        } catch (ClientProtocolException e) {
            LogUtils.e("下载文件保存到本地,http连接异常,path=" + path + ",url=" + url, e);
            throw e;
        } catch (IOException e) {
            LogUtils.e("下载文件保存到本地,文件操作异常,path=" + path + ",url=" + url, e);
            throw e;
        } finally {
            if (httpClient != null) {
                try {
                    // The connection manager is shut down on every outcome, including errors that
                    // are rethrown.
                    httpClient.getConnectionManager().shutdown();
                } catch (Exception e) {
                    LogUtils.e("finally HttpClient shutdown error", e);
                }
            }
        }
    }

    /**
     * Fetches into getCacheFile(fileName, context) only when that file does not exist yet, so an
     * existing file is never fetched again. I/O errors are only printed, and a partly written file
     * is deleted. An escaping fileName throws IllegalArgumentException out of this method.
     */
    public static void downLoadFile(Context context, String filePath, String fileName) {
        URL url;
        File cacheFile = null;
        try {
            // 下载函数
            url = new URL(filePath);
            cacheFile = getCacheFile(fileName, context);
            if (!cacheFile.exists()) {
                // 打开连接
                HttpURLConnection con = (HttpURLConnection) url.openConnection();
                con.setDoInput(true);           //设置是否允许使用输入流
                con.connect();                  //连接到服务器
                InputStream inStream = con.getInputStream();
                // Copies the response in 1024-byte chunks until read returns -1 at the end of the
                // stream.
                byte[] bt = new byte[1024];
                OutputStream os = new FileOutputStream(cacheFile);
                int len;
                while ((len = inStream.read(bt)) != -1) {
                    os.write(bt, 0, len);
                }
                os.close();
                inStream.close();
                con.disconnect();
            } else {
                return;
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            if (cacheFile != null) {
                cacheFile.delete();
            }
        }
    }

    //格式化文件大小
    public static String lengthFormat(long lengthLong) {
        // Divides by 1048576 to two decimals, rounding up, and uses MB only when the result is
        // above 1; otherwise it computes KB the same way. Examples: 1572864 gives "1.5MB". Exactly
        // 1048576 gives 1.00, which is not above 1, so it becomes "1024.0KB". 500 gives 0.488...,
        // rounded up to "0.49KB". floatValue drops trailing zeros.
        String Length = "";
        float mbValue = -1;
        BigDecimal lengthDecimal = new BigDecimal(lengthLong);
        BigDecimal fileSize = new BigDecimal(1024 * 1024);
        mbValue = lengthDecimal.divide(fileSize, 2, BigDecimal.ROUND_UP).floatValue();
        Length = mbValue > 1 ? mbValue + "MB" : (lengthDecimal.divide(new BigDecimal(1024), 2, BigDecimal.ROUND_UP).floatValue() + "KB");
        return Length;
    }

    /**
     * Callbacks for the download methods. onFailure gets the handler's target file in
     * downloadFile, and a File built from the library's failure message in
     * downloadFileWithFileName.
     */
    public interface OnFileCachedListener {
        void onSuccess(File file);

        void onFailure(File file);

        void onProgress(long bytesWritten, long totalSize);
    }

    /**
     * Gives onProgress an empty body, so subclasses implement only onSuccess and onFailure. As a
     * non-static inner class, it can only be created with an enclosing FileUtil instance.
     */
    public abstract class absOnFileCachedListener implements OnFileCachedListener {
        @Override
        public void onProgress(long bytesWritten, long totalSize) {
        }
    }

}
