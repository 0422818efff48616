/*
 * Runs the app under Robolectric against a local FileServer and checks, for each user path, the
 * saved bytes, the screen's text fields, the notification and the requests the server saw. Each
 * test opens MainActivity through AndroidHost and then polls with waitFor, because the transfer
 * runs on its own thread. Expected files are read from external storage with the folder setting
 * joined directly to the name, as DownloadManagerPro.file builds the path.
 */
package com.calteren.simpledownloader_v2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.preference.EditTextPreference;
import android.support.v4.app.DialogFragment;
import android.support.v7.view.menu.ActionMenuItemView;
import android.view.View;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DownloadJobsTest {

    private final AndroidHost host = new AndroidHost();
    private FileServer server;

    /**
     * Each test starts its own server on a free port; stopping it here keeps its threads out of
     * the next test.
     */
    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    private static File saved(String path) {
        return new File(Environment.getExternalStorageDirectory() + "/" + path);
    }

    private static byte[] bytes(File file) throws Exception {
        return Files.readAllBytes(file.toPath());
    }

    private static boolean ongoing(Notification n) {
        return (n.flags & Notification.FLAG_ONGOING_EVENT) != 0;
    }

    /**
     * Completion is detected from the notification text only; a failed download never shows it, so
     * the test then ends with waitFor's 20-second timeout.
     */
    private void waitForCompletion() throws InterruptedException {
        host.waitFor(() -> "Download completed".equals(host.notificationText()));
    }

    /**
     * True once the menu button's icon shares the play drawable's constant state, that is, when
     * the screen offers resume rather than pause.
     */
    private static boolean showsPlay(MainActivity activity, View button) {
        return ((ActionMenuItemView) button).getItemData().getIcon().getConstantState()
                .equals(activity.getResources().getDrawable(R.drawable.play).getConstantState());
    }

    @Test
    public void linkOpenedWithTheAppIsDownloadedShownAndOpenedFromTheNotification() throws Exception {
        server = new FileServer(300000);
        // At 5 ms per 8192-byte chunk, 300000 bytes take about 37 writes, roughly 185 ms, which
        // leaves time to rotate before the end.
        server.delayMs = 5;
        ActivityController<MainActivity> controller = host.open(server.link("movie.mp4"));
        host.waitFor(() -> host.notification() != null);
        RuntimeEnvironment.setQualifiers("+land");
        MainActivity activity = controller.configurationChange().get(); // rotating keeps the download
        waitForCompletion();

        File file = saved("12movie.mp4");
        assertArrayEquals(server.data, bytes(file));
        // No renamed copy means rotation did not add a second task, which addTask would have given
        // the free name 12movie(1).mp4.
        assertFalse(saved("12movie(1).mp4").exists());
        assertEquals("movie.mp4", activity.tvFileNameValue.getText().toString());
        // 300000 / 1048576 = 0.286, which bytesToMegabytes prints as 0.29 MB.
        assertEquals("0.29 MB", activity.tvFileSizeValue.getText().toString());
        assertEquals("0.29 MB", activity.tvDownloadedValue.getText().toString());
        assertEquals("100%", activity.tvProgressValue.getText().toString());
        Notification n = host.notification();
        assertFalse(ongoing(n));
        Intent opens = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(Uri.fromFile(file), opens.getData());
        assertEquals("video/mp4", opens.getType());
    }

    @Test
    public void pauseAndResumeGoOnWithARangeAndTheFileEndsWhole() throws Exception {
        server = new FileServer(600000);
        // 600000 bytes at 20 ms per chunk is about 74 chunks, near 1.5 s, so the pause lands
        // mid-transfer.
        server.delayMs = 20;
        MainActivity activity = host.open(server.link("movie.mp4")).get();
        View button = activity.findViewById(R.id.playAndPause);
        // Progress text first appears with a report, which DownloadManagerPro sends at most once
        // every 250 ms, so by then the transfer is running.
        host.waitFor(() -> activity.tvProgressValue.length() > 0);
        assertFalse(showsPlay(activity, button));

        button.performClick();
        host.waitFor(() -> showsPlay(activity, button));
        long kept = saved("12movie.mp4").length();
        // A partial size shows that the pause kept the bytes written so far rather than deleting
        // them or finishing.
        assertTrue(kept > 0 && kept < server.data.length);

        button.performClick();
        waitForCompletion();
        assertArrayEquals(server.data, bytes(saved("12movie.mp4")));
        // The first GET carried no Range, recorded as "null", and the resume asked from exactly
        // the kept length, so the rest was appended instead of starting over.
        assertEquals(Arrays.asList("null", "bytes=" + kept + "-"), server.ranges);
    }

    @Test
    public void openedFromTheLauncherStartsNothingAndAddDownloadsTheTypedLink() throws Exception {
        server = new FileServer(100000);
        MainActivity activity = host.open(null).get();
        assertNull(host.service);
        assertNotNull(activity.findViewById(R.id.playAndPause));

        shadowOf(activity).clickMenuItem(R.id.add);
        host.pump();
        // The dialog is looked up by the tag "path", so the activity must show it under that tag.
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("path");
        ((EditText) dialog.getDialog().findViewById(R.id.etLink)).setText(server.link("song.mp3"));
        dialog.getDialog().findViewById(R.id.btnDownload).performClick();
        waitForCompletion();

        assertArrayEquals(server.data, bytes(saved("12song.mp3")));
        assertEquals("song.mp3", activity.tvFileNameValue.getText().toString());
    }

    @Test
    public void pathSetInPreferencesIsWhereTheNextDownloadLands() throws Exception {
        server = new FileServer(100000);
        MainActivity activity = host.open(null).get();
        shadowOf(activity).clickMenuItem(R.id.preferences);
        Intent prefs = shadowOf(activity).getNextStartedActivity();
        assertEquals(PrefActivity.class.getName(), prefs.getComponent().getClassName());
        // The trailing slash matters: the folder is joined to the name with no separator, so
        // "Download/" gives Download/movie.mp4.
        PrefActivity settings = Robolectric.buildActivity(PrefActivity.class, prefs).setup().get();
        ((EditTextPreference) settings.findPreference("Path")).setText("Download/");

        // startDownload is called directly, so the new path must be read when the download starts,
        // not when the screen opened.
        activity.startDownload(server.link("movie.mp4"));
        waitForCompletion();
        File file = saved("Download/movie.mp4");
        assertArrayEquals(server.data, bytes(file));
        assertEquals(Uri.fromFile(file), shadowOf(host.notification().contentIntent).getSavedIntent().getData());
    }

    @Test
    public void lostConnectionLeavesTheNotificationDismissible() throws Exception {
        server = new FileServer(600000);
        server.delayMs = 20;
        // The server sends half the bytes and closes while having announced the full length, so
        // the transfer fails and DownloadManagerPro reports connectionLost.
        server.breakOff = true;
        host.open(server.link("movie.mp4"));
        host.waitFor(() -> host.notification() != null);
        assertTrue(ongoing(host.notification()));

        host.waitFor(() -> !ongoing(host.notification()));
        // The failed download keeps its last text; only the ongoing flag is cleared.
        assertEquals("Download in progress", host.notificationText());
        assertTrue(saved("12movie.mp4").length() < server.data.length);
    }

    @Test
    public void closingTheScreenStopsTheServiceAndLeavesTheNotificationDismissible() throws Exception {
        server = new FileServer(600000);
        server.delayMs = 20;
        ActivityController<MainActivity> controller = host.open(server.link("movie.mp4"));
        host.waitFor(() -> host.notification() != null);
        assertTrue(ongoing(host.notification()));

        // Destroying this second screen stops the service, which must clear the ongoing flag even
        // though the first transfer is still running.
        host.open(null).pause().stop().destroy(); // a second screen, closed
        host.pump();
        assertNull(host.service);
        assertFalse(ongoing(host.notification()));

        // The first screen's pause and its closing reach a new service that holds no download.
        controller.get().findViewById(R.id.playAndPause).performClick();
        host.pump();
        controller.pause().stop().destroy();
        host.pump();
        assertNull(host.service);
        // The final wait expects the first transfer's worker thread to keep running after its
        // service is destroyed and still post "Download completed".
        waitForCompletion();
    }

    @Test
    public void anExistingFileIsKeptAndTheDownloadTakesAFreeName() throws Exception {
        server = new FileServer(50000);
        File existing = saved("12movie.mp4");
        // A file already at the target name must survive; the download moves to the first free
        // name, with (1) before the extension.
        Files.write(existing.toPath(), "old".getBytes());
        host.open(server.link("movie.mp4"));
        waitForCompletion();

        assertArrayEquals("old".getBytes(), bytes(existing));
        assertArrayEquals(server.data, bytes(saved("12movie(1).mp4")));
        assertEquals("movie(1).mp4", host.notification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    @Test
    public void fileNamesAndSizes() {
        // The query is not part of the last path segment, and only the last dot is cut, so .tar
        // stays.
        String link = "http://127.0.0.1:8000/dir/archive.tar.gz?session=1";
        assertEquals("archive.tar.gz", FileHelper.fullDownloadFileName(link));
        assertEquals("archive.tar", FileHelper.downloadFileName(link));
        assertEquals("readme", FileHelper.downloadFileName("http://127.0.0.1:8000/readme"));
        assertEquals("movie", FileHelper.longFileName("movie"));
        // The name has 43 characters, over 30, so the first 29 plus an ellipsis give 30.
        String cut = FileHelper.longFileName("a rather long file name that goes on and on");
        assertTrue(cut.length() <= 30 && cut.endsWith("…"));
        assertEquals("1.50 MB", FileHelper.bytesToMegabytes(1572864));
        // 3221225472 is 3 × 1024³ bytes, or 3072 MB, and needs a long literal because it is past
        // the int range.
        assertEquals("3072.00 MB", FileHelper.bytesToMegabytes(3221225472L));
    }
}
