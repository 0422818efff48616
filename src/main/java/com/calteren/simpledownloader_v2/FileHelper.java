package com.calteren.simpledownloader_v2;

import android.net.Uri;

/**
 * Name and size helpers for the screen and the notification.
 */
public final class FileHelper {

    private FileHelper() {}

    /** The file's name in the link with its extension, e.g. "movie.mp4". */
    public static String fullDownloadFileName(String link) {
        return Uri.parse(link).getLastPathSegment();
    }

    /** The file's name in the link without its extension, e.g. "movie". */
    public static String downloadFileName(String link) {
        String name = fullDownloadFileName(link);
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /** The name fit for a notification title: cut short with an ellipsis when long. */
    public static String longFileName(String name) {
        return name.length() > 30 ? name.substring(0, 29) + "…" : name;
    }

    /** For example 1572864 gives "1.50 MB". */
    public static String bytesToMegabytes(long bytes) {
        return String.format("%.2f MB", bytes / (1024.0 * 1024.0));
    }
}
