/*
 * Moves images between local storage and a server through the /zngo folder on external storage.
 * commitImage re-encodes each local image as JPEG, writes it to /zngo through imageCache, attaches
 * that file to the request parameters and then hands everything to RequestHttpUtils. requestImage
 * posts for an image by name, saves the returned bytes in /zngo and reports the saved path. Both
 * write paths check names with isInsideDir, so a name cannot resolve outside /zngo.
 */
package com.melvivia.utility;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.sybetia.dalusi.support.IMBaseManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

import org.apache.http.Header;

public class ImageHttpUtils {

    /**
     * Each array holds a parameter name at index 0 and a local image path at index 1. The upload
     * name is the parameter name plus the path's extension from its last dot, so {"photo",
     * "/a/b.png"} gives "photo.png" even though the bytes are JPEG. A path with no dot makes
     * substring throw.
     */
    public static void commitImage(String url, RequestParams rp, ArrayList<String[]> list, RequestHttpUtils.ResponseSuccessImpl listener) {
        for(String[] array : list) {
            String imageName = array[1];
            String imageType = imageName.substring(imageName.lastIndexOf("."),imageName.length());
            String newImageName = array[0]+imageType;
            long size = new File(array[1]).length();
            int quality = 100;
            if(size > 1024 * 100) {
                // Files above 102400 bytes get quality (size - 200) * 100 / size in long
                // arithmetic. Example: 204800 bytes gives 20460000 / 204800 = 99. Smaller files
                // keep 100.
                quality = (int)((size-200)*100/size);
            }
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // decodeFile returns null for a file it cannot decode, and calling compress on that
            // null throws.
            BitmapFactory.decodeFile(array[1]).compress(Bitmap.CompressFormat.JPEG, quality, baos);
            imageCache(baos.toByteArray(),newImageName);
            try {
                // If imageCache skipped or failed the write, this file is missing, and nothing is sent.
                rp.put(array[0],new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/zngo/" + newImageName));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return;
            }
        }
        // Hands the URL, the filled params and the listener to RequestHttpUtils, but only after
        // every image has been added.
        new RequestHttpUtils(url,rp,true,listener);
    }

    /**
     * Posts to a fixed server address with url appended as the image path. On success it stores
     * the response bytes as /zngo/imageName, creating /zngo first if it is missing.
     */
    public static void requestImage(String url,final String imageName,final ImageResponseSuccessImpl listener) {
        AsyncHttpClient client = new AsyncHttpClient();
        IMBaseManager.withProxy(client.getHttpClient());
        // A name that resolves outside /zngo drops the image without calling the listener.
        // A write error is only printed, and so are request failures.
        client.post("http://203.0.113.10:8080/logistics/images/"+url, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                String cacheFileDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/zngo";
                String cacheFileName;
                if(!new File(cacheFileDir).exists()) {
                    new File(cacheFileDir).mkdirs();
                }
                cacheFileName = Environment.getExternalStorageDirectory().getAbsolutePath() + "/zngo/" + imageName;
                File temp = new File(cacheFileName);
                if (!isInsideDir(new File(cacheFileDir), temp)) {
                    return;
                }
                if (temp.exists()){
                    temp.delete();
                }
                try {
                    OutputStream outStream = new FileOutputStream(temp);
                    outStream.write(bytes);
                    outStream.close();
                    // The listener gets the absolute path only after the bytes are written and the
                    // stream is closed.
                    listener.success(cacheFileName);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                System.out.println(throwable);
            }
        });
    }

    /**
     * Writes the bytes to /zngo/<cacheFileName> and replaces any existing file; a name that
     * resolves outside /zngo is skipped without notice. /zngo is not created here. If it does not
     * exist yet, the FileNotFoundException is only printed.
     */
    public static void imageCache(byte[] byte_arr,String cacheFileName){
        try {
            cacheFileName = Environment.getExternalStorageDirectory().getAbsolutePath() + "/zngo/" + cacheFileName;
            File cacheFile = new File(cacheFileName);
            if (!isInsideDir(new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/zngo"), cacheFile)) {
                return;
            }
            OutputStream outStream = new FileOutputStream(cacheFile);
            outStream.write(byte_arr);
            outStream.flush();
            outStream.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    /**
     * Uses the same canonical-prefix test as FileUtil.checkInsideDir, but returns false instead of
     * throwing, also when a path cannot be resolved. The trailing separator rejects the directory
     * itself and sibling folders that share its prefix.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String base = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    public interface ImageResponseSuccessImpl {
        void success(String cacheFileName);
    }
}
