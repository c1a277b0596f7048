package com.melvivia.utility;

import android.app.Activity;
import android.content.ContentUris;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

public class PathUtil {

    /**
     * Resolves a uri to a file path, including the document uris that pickers return since
     * Android 4.4: primary external storage, downloads and media documents. Other uris go
     * through Tools.getRealFilePath. A document that cannot be resolved gives null.
     */
    public static String getKitKatFilePath(Activity activity, Uri uri) {
        if (!DocumentsContract.isDocumentUri(activity, uri)) {
            return Tools.getRealFilePath(activity, uri);
        }
        String docId = DocumentsContract.getDocumentId(uri);
        String authority = uri.getAuthority();
        if ("com.android.externalstorage.documents".equals(authority)) {
            // "primary:Download/a.pdf"; other volumes have no public path
            String[] split = docId.split(":", 2);
            if ("primary".equalsIgnoreCase(split[0]) && split.length > 1) {
                return Environment.getExternalStorageDirectory() + "/" + split[1];
            }
        } else if ("com.android.providers.downloads.documents".equals(authority)) {
            // either "raw:/storage/..." or the row id of the download
            if (docId.startsWith("raw:")) {
                return docId.substring("raw:".length());
            }
            try {
                Uri contentUri = ContentUris.withAppendedId(
                        Uri.parse("content://downloads/public_downloads"), Long.parseLong(docId));
                return FileUtil.getPath(activity, contentUri);
            } catch (NumberFormatException e) {
                return null;
            }
        } else if ("com.android.providers.media.documents".equals(authority)) {
            // "image:42", "video:42" or "audio:42"
            String[] split = docId.split(":", 2);
            Uri contentUri = null;
            if ("image".equals(split[0])) {
                contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            } else if ("video".equals(split[0])) {
                contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            } else if ("audio".equals(split[0])) {
                contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            }
            if (contentUri != null && split.length > 1) {
                try {
                    return FileUtil.getPath(activity, ContentUris.withAppendedId(contentUri, Long.parseLong(split[1])));
                } catch (NumberFormatException e) {
                    return null;
                }
            }
        }
        return null;
    }
}
