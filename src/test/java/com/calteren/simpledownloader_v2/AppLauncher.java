/*
 * Runs one real download from start to finish and prints its progress. A loop pumps AndroidHost,
 * prints the six text fields only when their joined text changes, and sleeps 50 ms until task 0
 * leaves DOWNLOADING. The activity is closed before the notification is read, so what prints is
 * what remains once the screen is gone.
 */
package com.calteren.simpledownloader_v2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;

import com.lorlelia.majid.report.ReportStructure;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;

/**
 * The start command, with Robolectric as the host: mvn -q test -Dtest=AppLauncher -Dlink=URL
 * opens MainActivity on the link as Android would (no -Dlink: from the launcher), prints the screen
 * as it changes until the download ends, closes the screen, then prints the notification and the
 * file written.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void run() throws Exception {
        AndroidHost host = new AndroidHost();
        ActivityController<MainActivity> controller = host.open(System.getProperty("link"));
        MainActivity a = controller.get();
        String shown = "";
        while (true) {
            host.pump();
            String screen = "name: " + a.tvFileNameValue.getText() + " | size: " + a.tvFileSizeValue.getText()
                    + " | downloaded: " + a.tvDownloadedValue.getText() + " | progress: " + a.tvProgressValue.getText()
                    + " | speed: " + a.tvSpeedValue.getText() + " | remaining: " + a.tvRemainingValue.getText();
            if (!screen.equals(shown)) {
                System.out.println(shown = screen);
            }
            // Without a service the state is -1, which matches no ReportStructure constant, so the
            // loop also ends when nothing was started; only the first task added, id 0, is
            // followed.
            int state = host.service == null ? -1 : host.service.get().dm.singleDownloadStatus(0).getState();
            if (state != ReportStructure.DOWNLOADING) {
                break;
            }
            Thread.sleep(50);
        }
        controller.pause().stop().destroy();
        // This pump hands on any stop-service intent and looper work that closing the activity
        // queued.
        host.pump();
        Notification n = host.notification();
        if (n == null) {
            System.out.println("no download started");
            return;
        }
        System.out.println("notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " - "
                + host.notificationText() + ((n.flags & Notification.FLAG_ONGOING_EVENT) != 0 ? " (ongoing)" : ""));
        // The saved intent holds the file Uri and the MIME type, as the tests check; without a
        // content intent only the notification line prints.
        if (n.contentIntent != null) {
            Intent open = shadowOf(n.contentIntent).getSavedIntent();
            File file = new File(open.getData().getPath());
            byte[] sha = MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file.toPath()));
            // %064x zero-pads the unsigned digest to 64 hex digits, so leading zero bytes still
            // show.
            System.out.println("opens " + open.getType() + " " + file + ": " + file.length() + " bytes, sha-256 "
                    + String.format("%064x", new BigInteger(1, sha)));
        }
    }
}
