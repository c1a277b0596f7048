package com.melvivia.utility;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Environment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageUtil {

    /**
     * Folder for the app's images and recordings: /sybetia/image on mounted external storage,
     * otherwise "image" in the app cache. It is created when missing.
     */
    public static String getImageDir(Context context) {
        File dir;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/sybetia/image");
        } else {
            dir = new File(context.getCacheDir(), "image");
        }
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }

    /**
     * Writes the image at srcPath, at full size, as a JPEG of the given quality (0-100) named
     * fileName in getImageDir, and returns the new file's path. A source that is missing or not
     * an image throws FileNotFoundException.
     */
    public static String compressImage(Context context, String srcPath, String fileName, int quality)
            throws FileNotFoundException {
        Bitmap bitmap = decode(srcPath, new BitmapFactory.Options());
        return save(context, bitmap, fileName, quality);
    }

    /**
     * Like the other compressImage, but the image is first scaled down by a power of two while
     * it stays at least minWidth x minHeight (the short side against minWidth, the long side
     * against minHeight), and, when rotate is set, turned upright as its camera EXIF orientation
     * says, since that tag is lost in the new file.
     */
    public static String compressImage(Activity activity, String srcPath, String fileName, int quality,
                                       int minWidth, int minHeight, boolean rotate) throws FileNotFoundException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(srcPath, options);
        int shortSide = Math.min(options.outWidth, options.outHeight);
        int longSide = Math.max(options.outWidth, options.outHeight);
        int sampleSize = 1;
        while (shortSide / (sampleSize * 2) >= minWidth && longSide / (sampleSize * 2) >= minHeight) {
            sampleSize *= 2;
        }
        options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        Bitmap bitmap = decode(srcPath, options);
        if (rotate) {
            int degrees = exifDegrees(srcPath);
            if (degrees != 0) {
                Matrix matrix = new Matrix();
                matrix.postRotate(degrees);
                Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                if (rotated != bitmap) {
                    bitmap.recycle();
                    bitmap = rotated;
                }
            }
        }
        return save(activity, bitmap, fileName, quality);
    }

    private static Bitmap decode(String srcPath, BitmapFactory.Options options) throws FileNotFoundException {
        Bitmap bitmap = srcPath == null ? null : BitmapFactory.decodeFile(srcPath, options);
        if (bitmap == null) {
            throw new FileNotFoundException("no image at " + srcPath);
        }
        return bitmap;
    }

    private static String save(Context context, Bitmap bitmap, String fileName, int quality)
            throws FileNotFoundException {
        File file = new File(getImageDir(context), fileName);
        FileOutputStream out = new FileOutputStream(file);
        try {
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        } finally {
            bitmap.recycle();
            try {
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return file.getAbsolutePath();
    }

    private static int exifDegrees(String srcPath) {
        try {
            int orientation = new ExifInterface(srcPath).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            return 0;
        }
    }
}
