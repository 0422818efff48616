/*
 * Runs a download in the background on behalf of MainActivity, driven by start intents and by
 * download manager callbacks. onStartCommand reads a command from the DOWNLOAD_STATUS extra: a new
 * command builds a DownloadManagerPro rooted at the "Path" preference and starts a task, while
 * pause and resume act on the stored task id and need a manager from an earlier new command. The
 * manager reports back through the listener methods, which turn events into broadcasts for the
 * activity and keep one notification, id notId, up to date. The notification builder and
 * currentTaskId are only set in OnDownloadStarted, so the work that uses them depends on that
 * callback having run.
 */
package com.calteren.simpledownloader_v2;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.lorlelia.majid.core.DownloadManagerPro;
import com.lorlelia.majid.report.ReportStructure;
import com.lorlelia.majid.report.listener.DownloadManagerListener;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

public class DownloadService extends Service implements DownloadManagerListener {

    DownloadManagerPro dm;
    NotificationManager mNotifyManager;
    NotificationCompat.Builder mBuilder;
    /**
     * Id of the running task, captured in OnDownloadStarted and used by pause, resume and the
     * finish report.
     */
    int currentTaskId;
    String currentLink = null;
    String currentPath = null;
    Intent myIntent;
    /**
     * One id for every notify call, so each update replaces the same notification instead of
     * adding one.
     */
    int notId = 1;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        String command = null;

        if (intent != null) {
            command = intent.getStringExtra(Constants.DOWNLOAD_STATUS);
        }

        if (command != null && command.equals(Constants.DOWNLOAD_NEW)) {

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            // The download folder comes from the "Path" preference and is handed to the manager as
            // its root.
            currentPath = prefs.getString("Path", "12"); // getting String

            currentLink = intent.getStringExtra("link");

            // A fresh manager is built for each new command, dropping the one from any earlier
            // command, and this service is registered as its listener.
            dm = new DownloadManagerPro(getApplicationContext());
            dm.init(currentPath, 1, this);

            // The task name is derived from the link by FileHelper; the returned id is used only
            // to start it, since currentTaskId is set later by the start callback.
            int task = dm.addTask(FileHelper.downloadFileName(currentLink), currentLink, false, false);

            try {
                dm.startDownload(task);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        else if (dm != null && command != null && command.equals(Constants.DOWNLOAD_PAUSE)) {
            // Pausing is only asked of the manager when the report says the task can resume;
            // otherwise the command has no effect.
            ReportStructure report = dm.singleDownloadStatus(currentTaskId);
            //TODO проверить последнее условие !!!!!!!!!!
            if (report.isResumable()) {
                dm.pauseDownload(currentTaskId);
            }
        }

        else if (dm != null && command.equals(Constants.DOWNLOAD_RESUME)) {

            try {
                // Resume starts the same task id again through startDownload.
                dm.startDownload(currentTaskId);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        else {
            // Any other or absent command is only logged.
            Log.d("myLogs", "command: " + command);
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();

    }

    @Override
    public void onDestroy() {
        // Reuses notId, so the ongoing progress notification is replaced by a dismissible one with
        // no bar. There is none before a download has started.
        if (mBuilder != null) {
            mBuilder.setProgress(0, 0, false);
            mBuilder.setOngoing(false);
            mNotifyManager.notify(notId, mBuilder.build());
        }
        super.onDestroy();

    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        if (mBuilder != null) {
            // After the app's task is removed the notification keeps its bar but becomes
            // dismissible.
            mBuilder.setOngoing(false);
            mNotifyManager.notify(notId, mBuilder.build());
        }
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void OnDownloadStarted(long taskId) {

        // Acts only once a link has come in with a new command.
        if (currentLink != null) {

            URL url = null;
            try {
                url = new URL(currentLink);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
            //определить размер файла
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) url.openConnection();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                // A HEAD request fetches the headers, and so the size, without the file body.
                conn.setRequestMethod("HEAD");
            } catch (ProtocolException e) {
                e.printStackTrace();
            }
            try {
                // Reading the stream sends the request, so the Content-Length header is available
                // below.
                conn.getInputStream();
            } catch (IOException e) {
                e.printStackTrace();
            }

            //посылаем в Activity размер файла в байтах
            Intent myIntent = new Intent(Constants.BROADCAST_DOWNLOADS_START);
            // getContentLength gives -1 when the server sends no length, and the activity passes
            // the value on as it is.
            myIntent.putExtra(Constants.TOTAL_SIZE, conn.getContentLength());
            conn.disconnect();
            myIntent.putExtra(Constants.BROADCAST_NAME, FileHelper.fullDownloadFileName(currentLink));
            sendBroadcast(myIntent);

            //переключить кнопку play/pause
            Intent myIntentSecond = new Intent(Constants.BROADCAST_RESUME);
            // Tells the activity the download is running so the menu shows the pause icon.
            sendBroadcast(myIntentSecond);

            //получить id текущей закачки
            currentTaskId = (int) taskId;

            dm.singleDownloadStatus(currentTaskId);

            Log.d("myLogs", "---------------ID---------: " + currentTaskId);

            //создаем уведомление
            mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // The builder is kept in a field; progress, finish, destroy, task removal and
            // connection loss all post through it under notId.
            mBuilder = new NotificationCompat.Builder(this);

            mBuilder.setContentTitle(FileHelper.longFileName(FileHelper.downloadFileName(currentLink)))
                    .setContentText("Download in progress")
                    .setSmallIcon(android.R.drawable.stat_sys_upload)
                    .setTicker("ticket");

            Notification note = mBuilder.build();

            // flag FLAG_NO_CLEAR
            note.flags |= Notification.FLAG_NO_CLEAR;
            // Ongoing on the builder makes each later post from onDownloadProcess non-dismissible
            // until finish, destroy, task removal or connection loss clears it.
            mBuilder.setOngoing(true);
        }
    }

    @Override
    public void OnDownloadPaused(long taskId) {
        ReportStructure report = dm.singleDownloadStatus(currentTaskId);

        Log.d("myLogs", "state----------------" + report.getState());

        final Intent myIntent = new Intent(Constants.BROADCAST_PAUSE);
        sendBroadcast(myIntent);
    }

    @Override
    public void onDownloadProcess(long taskId, double percent, long downloadedLength, long speed, long remainingTime) {

        // Progress is split over two broadcasts: size and percent under BROADCAST_GENERAL, speed
        // and remaining time under BROADCAST_SPEED.
        myIntent = new Intent(Constants.BROADCAST_GENERAL);
        myIntent.putExtra(Constants.CURRENT_SIZE, downloadedLength);
        myIntent.putExtra(Constants.CURRENT_PERCENT, percent);
        sendBroadcast(myIntent);

        myIntent = new Intent(Constants.BROADCAST_SPEED);
        myIntent.putExtra(Constants.CURRENT_SPEED, speed);
        myIntent.putExtra(Constants.CURRENT_TIME_REMAINING, remainingTime);
        sendBroadcast(myIntent);

        // Progress reported before OnDownloadStarted has built the notification posts nothing.
        if (mBuilder != null) {
            // The bar has a fixed maximum of 100 and the percent is truncated, so 42.7 shows as
            // 42.
            mBuilder.setProgress(100, (int) percent, false);
            mNotifyManager.notify(notId, mBuilder.build());
        }
    }

    @Override
    public void OnDownloadCompleted(long taskId) {
    }

    @Override
    public void OnDownloadFinished(long taskId) {
        // передать для активити об окончании загрузки
        final Intent myIntent = new Intent(Constants.BROADCAST_DOWNLOAD_FINISHED);
        sendBroadcast(myIntent);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // The report supplies the file name used for the path, the MIME type and the notification
        // title.
        ReportStructure report = dm.singleDownloadStatus(currentTaskId);// get download report

        //create notification on finish download
        File file = new File(Environment.getExternalStorageDirectory() + "/" + prefs.getString("Path", "12") + report.getName());
        Intent intent = new Intent();
        // The MIME type may be null when the name has no extension MimeTypeMap knows.
        intent.setDataAndType(Uri.fromFile(file), getMimeType(report.getName()));
        // Tapping the finished notification sends this intent to an activity that can show the
        // file.
        PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, 0);
        mBuilder.setOngoing(false);
        // A zero maximum removes the progress bar, and the icon and text switch to the completed
        // state.
        mBuilder.setProgress(0, 0, false)
                .setContentTitle(report.getName())
                .setContentText("Download completed")
                .setSmallIcon(android.R.drawable.stat_sys_upload_done)
                .setContentIntent(pIntent)
                .build();

        mNotifyManager.notify(notId, mBuilder.build());

        //смена кнопок паузы и плэй
        final Intent myIntentSecond = new Intent(Constants.BROADCAST_PAUSE);
        // BROADCAST_PAUSE switches the activity's button back to play now that nothing is running.
        sendBroadcast(myIntentSecond);
    }

    @Override
    public void OnDownloadRebuildStart(long taskId) {
    }

    @Override
    public void OnDownloadRebuildFinished(long taskId) {
    }

    @Override
    public void connectionLost(long taskId) {
        // A lost connection leaves the last progress on screen but lets the user dismiss it.
        mBuilder.setOngoing(false);
        mNotifyManager.notify(notId, mBuilder.build());

    }

    /**
     * Takes the text after the last dot of the name or URL and maps it, so "report.pdf" gives
     * "application/pdf"; an extension MimeTypeMap does not know gives null.
     */
    public static String getMimeType(String url) {
        String type = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        return type;
    }
}
