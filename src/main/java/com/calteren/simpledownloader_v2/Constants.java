/*
 * Holds the string keys shared by DownloadService and MainActivity: extra names for progress
 * values, the broadcast actions the service sends and the activity's receivers filter on, and the
 * command values the activity puts under DOWNLOAD_STATUS to ask the service for a new download, a
 * pause or a resume.
 */
package com.calteren.simpledownloader_v2;

public final class Constants {

    /**
     * Private so the class is only a holder for its constants and is never instantiated.
     */
    private Constants() {}

    //Downloads constants
    public static final String TOTAL_SIZE = "total";
    public static final String CURRENT_SIZE = "currentSize";
    public static final String CURRENT_PERCENT = "currentPercent";
    public static final String CURRENT_SPEED = "currentSpeed";
    public static final String CURRENT_TIME_REMAINING = "currentPercent";

    public static final String BROADCAST_DOWNLOADS_START = "com.calteren.simpledownloader_v2.action.DOWNLOAD_START";
    public static final String BROADCAST_DOWNLOAD_FINISHED = "com.calteren.simpledownloader_v2.action.DOWNLOAD_FINISHED";
    public static final String BROADCAST_GENERAL = "com.calteren.simpledownloader_v2.action.GENERAL";
    public static final String BROADCAST_SPEED = "com.calteren.simpledownloader_v2.action.SPEED";
    /**
     * Besides being an action string, this value is also used as the extra key that carries the
     * file name.
     */
    public static final String BROADCAST_NAME = "com.calteren.simpledownloader_v2.action.NAME";
    public static final String BROADCAST_PAUSE = "com.calteren.simpledownloader_v2.action.PAUSE";
    public static final String BROADCAST_PAUSE_RESUME = "com.calteren.simpledownloader_v2.action.PAUSE_RESUME";
    public static final String BROADCAST_RESUME = "com.calteren.simpledownloader_v2.action.RESUME";

    //DownloadService return constants
    public static final String DOWNLOAD_STATUS = "download_status";
    public static final String DOWNLOAD_NEW = "download_status_new";
    public static final String DOWNLOAD_PAUSE = "download_status_pause";
    public static final String DOWNLOAD_RESUME = "download_status_resume";


}
