package com.lorlelia.majid.core;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import com.lorlelia.majid.report.ReportStructure;
import com.lorlelia.majid.report.listener.DownloadManagerListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Downloads files over HTTP into a folder under external storage. Each running task has one
 * connection and one worker thread, which also calls the listener; tasks are kept in memory.
 */
public class DownloadManagerPro {

    private static final long REPORT_INTERVAL_NANOS = 250000000L;

    private final List<ReportStructure> tasks = new ArrayList<>();
    private String folder;
    private DownloadManagerListener listener;

    /** The context is not kept: files go to external storage. */
    public DownloadManagerPro(Context context) {
    }

    /** maxChunks is taken for the call's form: each task runs over a single connection. */
    public void init(String folder, int maxChunks, DownloadManagerListener listener) {
        this.folder = folder;
        this.listener = listener;
    }

    /**
     * Adds a task that saves to external storage + "/" + folder + saveName + the link's extension.
     * Without overwrite an existing file is kept and the task takes a free name such as
     * "movie(1).mp4". Tasks start only through startDownload, so priority changes nothing.
     */
    public int addTask(String saveName, String url, boolean overwrite, boolean priority) {
        String last = Uri.parse(url).getLastPathSegment();
        int dot = last == null ? -1 : last.lastIndexOf('.');
        String extension = dot > 0 ? last.substring(dot) : "";

        ReportStructure task = new ReportStructure();
        task.id = tasks.size();
        task.url = url;
        task.name = saveName + extension;
        if (overwrite) {
            file(task).delete();
        }
        for (int i = 1; file(task).exists(); i++) {
            task.name = saveName + "(" + i + ")" + extension;
        }
        tasks.add(task);
        return task.id;
    }

    /** Starts the task, or resumes it where it stopped; a running or completed task is left as it is. */
    public void startDownload(int taskId) throws IOException {
        final ReportStructure task = tasks.get(taskId);
        if (task.state == ReportStructure.DOWNLOADING || task.state == ReportStructure.COMPLETED) {
            return;
        }
        final URL url = new URL(task.url);
        final File file = file(task);
        File dir = file.getParentFile();
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        task.state = ReportStructure.DOWNLOADING;
        new Thread(new Runnable() {
            @Override
            public void run() {
                transfer(task, url, file);
            }
        }).start();
    }

    /** Stops the transfer and keeps what was written; OnDownloadPaused follows from the worker. */
    public void pauseDownload(int taskId) {
        ReportStructure task = tasks.get(taskId);
        if (task.state == ReportStructure.DOWNLOADING) {
            task.state = ReportStructure.PAUSED;
        }
    }

    public ReportStructure singleDownloadStatus(int taskId) {
        return tasks.get(taskId);
    }

    private File file(ReportStructure task) {
        return new File(Environment.getExternalStorageDirectory() + "/" + folder + task.name);
    }

    private void transfer(ReportStructure task, URL url, File file) {
        listener.OnDownloadStarted(task.id);
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) url.openConnection();
            long done = task.downloaded;
            if (done > 0) {
                conn.setRequestProperty("Range", "bytes=" + done + "-");
            }
            int code = conn.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK) {
                done = 0; // the whole file comes again
            } else if (code != HttpURLConnection.HTTP_PARTIAL) {
                throw new IOException("HTTP " + code);
            }
            task.resumable = code == HttpURLConnection.HTTP_PARTIAL
                    || "bytes".equals(conn.getHeaderField("Accept-Ranges"));
            long length = conn.getContentLengthLong();
            long total = length < 0 ? -1 : done + length;
            long first = done, startTime = System.nanoTime(), lastReport = startTime;

            InputStream in = conn.getInputStream();
            byte[] buffer = new byte[8192];
            try (OutputStream out = new FileOutputStream(file, done > 0)) {
                for (int n; task.state == ReportStructure.DOWNLOADING && (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    task.downloaded = done += n;
                    long now = System.nanoTime();
                    if (now - lastReport >= REPORT_INTERVAL_NANOS && done != total) {
                        report(task, done, total, done - first, now - startTime);
                        lastReport = now;
                    }
                }
            }
            if (task.state == ReportStructure.PAUSED) {
                listener.OnDownloadPaused(task.id);
                return;
            }
            if (done < total) {
                throw new IOException("Connection closed at " + done + " of " + total + " bytes");
            }
            report(task, done, done, done - first, System.nanoTime() - startTime);
            task.state = ReportStructure.COMPLETED;
            listener.OnDownloadCompleted(task.id);
            listener.OnDownloadFinished(task.id);
        } catch (IOException e) {
            task.state = ReportStructure.FAILED;
            listener.connectionLost(task.id);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /** Percent 0 to 100 (0 while the size is unknown), speed in bytes/s, remaining in seconds. */
    private void report(ReportStructure task, long done, long total, long bytes, long nanos) {
        long speed = nanos > 0 ? bytes * 1000000000L / nanos : 0;
        double percent = total > 0 ? done * 100.0 / total : 0;
        long remaining = total > 0 && speed > 0 ? (total - done) / speed : 0;
        listener.onDownloadProcess(task.id, percent, done, speed, remaining);
    }
}
