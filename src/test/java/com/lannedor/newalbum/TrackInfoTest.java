/*
 * Covers what the per-track context menu leads to: the track info dialog, setting ringtone,
 * notification and alarm sounds, and sharing, plus the status-page parser behind the info dialog.
 * Each test opens the screen in setUp, picks items through host.chooseTrackItem or
 * host.trackMenuItem, and reads the newest dialog, toast, started activity or broadcast. Setting a
 * ringtone passes the write-settings check, then the storage permission, before the sound is
 * stored and a RINGTONE_SET broadcast is sent, so tests change Robolectric's app-ops mode,
 * permissions and storage state between steps.
 */
package com.lannedor.newalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;

/**
 * Track info, ringtones and sharing from the track menu.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        host.open();
    }

    private Playlist shownPlaylist() {
        // The playlist shown by the adapter; tests change item URLs on it before opening info.
        return ((PlaylistAdapter) ((RecyclerView) host.screen.findViewById(R.id.recycler)).getAdapter()).playlist;
    }

    private String dialogText(int viewId) {
        // Reads text from the most recent dialog, so an earlier dialog is dismissed first whenever
        // a test opens a second one.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(viewId)).getText().toString();
    }

    @Test
    public void anAssetsInfoIsReadFromTheFile() {
        host.chooseTrackItem(0, 6);
        // For an asset, the title text joins the title and the file name with a blank line, and
        // the bitrate and description are read from the file.
        assertEquals("Morning Tone\n\nmorning_tone", dialogText(R.id.title_text));
        assertTrue(dialogText(R.id.shoutcast_text).endsWith("Bitrate: 64 kbps"));
        assertEquals("A short tone in A.", dialogText(R.id.description_text));
    }

    @Test
    public void aRemoteFilesAndALiveStreamsInfoComeFromTheServersStatusPage() {
        host.chooseTrackItem(2, 6);
        // Row 2's info starts with the server's status lines; row 3, a live stream, adds max
        // listeners and bitrate.
        assertTrue(dialogText(R.id.shoutcast_text).startsWith("Status: online\nListeners: "));
        ShadowDialog.getLatestDialog().dismiss();
        host.chooseTrackItem(3, 6);
        String status = dialogText(R.id.shoutcast_text);
        assertTrue(status.contains("Max listeners: 32"));
        assertTrue(status.endsWith("Bitrate: 64 kbps"));
    }

    @Test
    public void aLiveStreamWhoseLookupFailedIsShownAtOnceNextTime() {
        // Points the live stream at an address whose lookup fails.
        shownPlaylist().itemAt(3).url = "http://localhost:1/live";
        host.chooseTrackItem(3, 6);
        // The failed address is kept in lastBadHtml, and the dialog shows only the title.
        assertEquals("http://localhost:1/live", host.screen.lastBadHtml);
        assertEquals("Album Radio (live)", dialogText(R.id.title_text));
        ShadowDialog.getLatestDialog().dismiss();
        host.screen.onContextItemSelected(host.trackMenuItem(3, 6));
        // Chosen again, the known-bad address opens the dialog without starting a lookup task.
        assertNull(host.screen.trackInfoTask);
        host.settle();
        assertEquals("Album Radio (live)", dialogText(R.id.title_text));
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheLookup() throws Exception {
        // A listening socket that never accepts, so the HTTP request waits and the lookup is still
        // running when the progress dialog is cancelled.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            shownPlaylist().itemAt(2).url = "http://localhost:" + silent.getLocalPort() + "/slow.wav";
            host.screen.onContextItemSelected(host.trackMenuItem(2, 6));
            ActiveTask task = host.screen.trackInfoTask;
            ShadowDialog.getLatestDialog().cancel();
            // Running the main looper delivers the dialog's cancel to the task.
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(task.isCancelled());
        }
        // After the socket closes and work settles, the screen clears both its showing flag and
        // its task.
        host.settle();
        assertFalse(host.screen.showingTrackInfo);
        assertNull(host.screen.trackInfoTask);
    }

    @Test
    public void aTrackBecomesTheRingtoneAfterTheSettingsAndStoragePermissions() throws Exception {
        List<Intent> set = host.listen("com.lannedor.newalbum.SetRingtoneService.RINGTONE_SET");
        android.app.AppOpsManager appOps = (android.app.AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
        // MODE_ERRORED makes the app lack permission to write system settings, so the first step
        // opens the settings screen.
        shadowOf(appOps).setMode(android.app.AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(), host.app.getPackageName(),
                android.app.AppOpsManager.MODE_ERRORED);
        // Chooses item 1 on row 0 and confirms the dialog it opens.
        host.chooseTrackItem(0, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", shadowOf(host.screen).peekNextStartedActivityForResult().intent.getAction());
        shadowOf(appOps).setMode(android.app.AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(), host.app.getPackageName(),
                android.app.AppOpsManager.MODE_ALLOWED);
        // The settings result is delivered after the permission was allowed, which moves on to
        // requesting storage access.
        shadowOf(host.screen).receiveResult(shadowOf(host.screen).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(host.screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The result is passed with request code 1; once it is granted, the ringtone is stored and
        // announced.
        host.screen.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        host.settle();
        assertEquals(1, set.size());
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE);
        // The broadcast's URI equals the default ringtone URI now set, and that sound holds 8044
        // bytes.
        assertEquals(set.get(0).getStringExtra("com.lannedor.newalbum.SetRingtoneService.URI"), String.valueOf(ringtone));
        assertEquals(8044, storedLength(ringtone));
    }

    private int storedLength(Uri uri) throws Exception {
        // Reads the stored sound back through the content resolver to compare its length.
        try (InputStream in = host.app.getContentResolver().openInputStream(uri)) {
            return Playlist.readAll(in).length;
        }
    }

    @Test
    public void notificationAndAlarmSoundsAreSetToo() throws Exception {
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        host.chooseTrackItem(2, 2);
        host.chooseTrackItem(1, 3);
        // Row 2 becomes the notification sound (16044 bytes) and row 1 the alarm (8044 bytes).
        assertEquals(16044, storedLength(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION)));
        assertEquals(8044, storedLength(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM)));
    }

    @Test
    public void soundsThatCannotBeSetAreRefusedWithAToast() {
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Row 3, a live stream, is refused as the notification sound with a toast.
        host.chooseTrackItem(3, 2);
        assertEquals("A live stream can't be set as the notification sound", ShadowToast.getTextOfLatestToast());
        // Without mounted storage the alarm sound cannot be saved.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        host.chooseTrackItem(0, 3);
        assertEquals("No external storage to save the alarm sound", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Storage permission is denied, and with phone type NONE the ringtone item disappears from
        // the menu.
        shadowOf(host.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        host.chooseTrackItem(0, 1);
        shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertNull(host.trackMenuItem(0, 1));
        // A permission result with an empty permission array is still handled; with no phone
        // service it shows this toast and starts no service.
        host.screen.onRequestPermissionsResult(1, new String[0], new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("This device has no phone service for a ringtone", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(host.app).getNextStartedService() == null);
    }

    @Test
    public void shareSendsTheTracksText() {
        host.chooseTrackItem(4, 4);
        Intent share = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The share text is "Listening to" plus the title and the track's URL.
        assertEquals("Listening to First Album Track http://localhost:8765/media/album_track_1.wav", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void theStatusPageParseRefusesShortAndBadLines() {
        // Fields are taken in order by comma; the song title keeps everything after the sixth
        // comma, commas included.
        TrackMetadata metadata = ShoutcastTask.parse("<html><body>3,1,7,32,5,128,Song, with comma</body></html>");
        assertEquals(3, metadata.currentListeners);
        assertEquals(1, metadata.streamStatus);
        assertEquals(7, metadata.peakListeners);
        assertEquals(5, metadata.uniqueListeners);
        assertEquals(128, metadata.bitrate);
        assertEquals("Song, with comma", metadata.getSongTitle());
        // Too few fields or a non-numeric field make parse return null, as does fetch for an
        // address that cannot be reached.
        assertNull(ShoutcastTask.parse("<html><body>3,1,7</body></html>"));
        assertNull(ShoutcastTask.parse("<html><body>x,1,7,32,5,128,Song</body></html>"));
        assertNull(ShoutcastTask.fetch("http://localhost:1/live"));
    }
}
