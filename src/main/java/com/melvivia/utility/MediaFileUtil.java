/*
 * Finds the media type of a file from its extension, using a table of extension-to-MIME entries
 * that the static block fills once when the class loads. getFileType looks up the lower-cased text
 * after the last dot of the file name. isImageFileType builds on that lookup and tests only the
 * MIME prefix.
 */
package com.melvivia.utility;

import java.util.HashMap;
import java.util.Locale;

/**
 * Media type of a file, told from its extension.
 */
public class MediaFileUtil {

    /**
     * Keys are lower-case extensions without the dot. Several keys share one MIME type, as "mid"
     * and "midi" do.
     */
    private static final HashMap<String, MediaFileType> sFileTypeMap = new HashMap<String, MediaFileType>();

    static {
        addFileType("mp3", "audio/mpeg");
        addFileType("m4a", "audio/mp4");
        addFileType("aac", "audio/aac");
        addFileType("wav", "audio/x-wav");
        addFileType("amr", "audio/amr");
        addFileType("awb", "audio/amr-wb");
        addFileType("wma", "audio/x-ms-wma");
        addFileType("ogg", "audio/ogg");
        addFileType("flac", "audio/flac");
        addFileType("mid", "audio/midi");
        addFileType("midi", "audio/midi");

        addFileType("mp4", "video/mp4");
        addFileType("m4v", "video/mp4");
        addFileType("3gp", "video/3gpp");
        addFileType("3gpp", "video/3gpp");
        addFileType("3g2", "video/3gpp2");
        addFileType("mkv", "video/x-matroska");
        addFileType("webm", "video/webm");
        addFileType("ts", "video/mp2ts");
        addFileType("avi", "video/avi");
        addFileType("wmv", "video/x-ms-wmv");
        addFileType("asf", "video/x-ms-asf");
        addFileType("flv", "video/x-flv");
        addFileType("mov", "video/quicktime");

        addFileType("jpg", "image/jpeg");
        addFileType("jpeg", "image/jpeg");
        addFileType("gif", "image/gif");
        addFileType("png", "image/png");
        addFileType("bmp", "image/x-ms-bmp");
        addFileType("wbmp", "image/vnd.wap.wbmp");
        addFileType("webp", "image/webp");
    }

    /**
     * Adding an extension a second time would replace its earlier entry, because the map keeps one
     * value per key.
     */
    private static void addFileType(String extension, String mimeType) {
        sFileTypeMap.put(extension, new MediaFileType(mimeType));
    }

    /**
     * The extension is the text after the last dot, in any case. A path without one, or with an
     * extension not listed above, gives null.
     */
    public static MediaFileType getFileType(String path) {
        if (path == null) {
            return null;
        }
        int lastDot = path.lastIndexOf('.');
        // A dot before the last slash belongs to a folder name, so "/a.b/file" gives null instead
        // of looking up "b/file".
        if (lastDot < 0 || lastDot < path.lastIndexOf('/')) {
            return null;
        }
        // Locale.ROOT keeps the lower-casing the same in every device language, so "PHOTO.JPG"
        // finds the "jpg" entry.
        return sFileTypeMap.get(path.substring(lastDot + 1).toLowerCase(Locale.ROOT));
    }

    public static boolean isImageFileType(String path) {
        MediaFileType type = getFileType(path);
        // The "image/" prefix matches all seven image entries: "a.webp" gives true, while "a.mp4",
        // an unlisted extension or a null path gives false.
        return type != null && type.mimeType.startsWith("image/");
    }

    public static class MediaFileType {
        public final String mimeType;

        /**
         * The constructor is package-private, so code outside this package cannot create new
         * types.
         */
        MediaFileType(String mimeType) {
            this.mimeType = mimeType;
        }
    }
}
