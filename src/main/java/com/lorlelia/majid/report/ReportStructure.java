package com.lorlelia.majid.report;

/**
 * One download task as DownloadManagerPro keeps and reports it.
 */
public class ReportStructure {

    public static final int READY = 0;
    public static final int DOWNLOADING = 1;
    public static final int PAUSED = 2;
    public static final int COMPLETED = 3;
    public static final int FAILED = 4;

    public int id;
    public String name;
    public String url;
    public volatile int state = READY;
    public volatile boolean resumable;
    public long downloaded;

    /** The saved file's name with its extension. */
    public String getName() {
        return name;
    }

    public int getState() {
        return state;
    }

    /** Whether the server takes HTTP ranges, so a paused download can go on where it stopped. */
    public boolean isResumable() {
        return resumable;
    }
}
