package com.lorlelia.majid.report.listener;

/**
 * a download listener interface
 * all events will caught by this interface
 *
 * @see com.lorlelia.majid.report.ReportStructure
 */
public interface DownloadManagerListener {
    /**
     * Callbacks from the download manager, keyed by the task id it assigned; DownloadService
     * forwards them as broadcasts and notification updates.
     */
    void OnDownloadStarted(long taskId);
    void OnDownloadPaused(long taskId);
    void OnDownloadCompleted(long taskId);

    /**
     * Progress callback; DownloadService treats percent as 0 to 100, both for its notification bar
     * and for the activity's circle.
     */
    void onDownloadProcess(long taskId, double percent, long downloadedLength, long speed, long remainingTime);
    void OnDownloadFinished(long taskId);
    void OnDownloadRebuildStart(long taskId);
    void OnDownloadRebuildFinished(long taskId);
    void connectionLost(long taskId);
}
