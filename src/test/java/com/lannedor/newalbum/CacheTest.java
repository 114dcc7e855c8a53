/*
 * Tests the download cache through the track context menu, direct AudioCacheService calls and the
 * service's start intents. Each test launches the app on a fresh AppHost and takes the same
 * AudioCacheService instance the screen is bound to. Results are checked through status
 * broadcasts, files on disk, the menu items a track row offers and the saved cache files.
 */
package com.lannedor.newalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The download cache, driven from the track menu and AudioCacheService's intents.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * The track at row 2 of the playlist, served by the media host.
     */
    private static final String TRACK = "http://localhost:8765/media/harbour_walk.wav";
    /**
     * Prefix of the cache service's broadcast actions.
     */
    private static final String CACHE = "com.lannedor.newalbum.AudioCache.";
    private AppHost host;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        host.open();
        // The same instance the screen is bound to, since AppHost binds its own service instances.
        cache = host.service(AudioCacheService.class);
    }

    /**
     * Keeps the order in which the broadcasts were heard.
     */
    private static List<String> statuses(List<Intent> heard) {
        List<String> statuses = new ArrayList<>();
        for (Intent intent : heard) {
            statuses.add(intent.getStringExtra(AudioCacheService.EXTRA_STATUS));
        }
        return statuses;
    }

    private static AudioCacheMap readCacheFile(File file) throws Exception {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            // Reads a cache file in the same format AudioCacheMap.write produces.
            return AudioCacheMap.read(in);
        }
    }

    @Test
    public void downloadKeepsTheFileAndTheMenuThenOffersDelete() throws Exception {
        List<Intent> changes = host.listen(CACHE + "broadcast.STATUS_CHANGE");
        // Group 12 on row 2 starts the download that the statuses below follow.
        host.chooseTrackItem(2, 12);
        // All three statuses are heard in this order within one settle.
        assertEquals("[QUEUED, DOWNLOADING, DOWNLOADED]", statuses(changes).toString());
        assertEquals(R.id.audio_download_notification, shadowOf(cache).getLastForegroundNotificationId());
        // The foreground notification is gone once the download ends.
        assertTrue(shadowOf(cache).isForegroundStopped());
        File file = new File(cache.getFilePath(TRACK));
        // The whole body, 16044 bytes, is on disk.
        assertEquals(16044, file.length());
        assertTrue(file.getPath().startsWith(android.os.Environment.getExternalStorageDirectory().getPath()));
        // Once the track is cached, row 2 no longer offers group 12 but does offer group 19.
        assertNull(host.trackMenuItem(2, 12));
        assertNotNull(host.trackMenuItem(2, 19));
        // The download is also saved to audio_cache.dat, not only kept in memory.
        assertTrue(readCacheFile(host.app.getFileStreamPath("audio_cache.dat")).isCached(TRACK));
        // Called with no settle afterwards, a download of a track already cached leaves the
        // service out of the foreground.
        cache.download(TRACK);
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void downloadAndPlayPlaysTheCachedFileWhenTheDownloadEnds() {
        // Group 11 downloads and then plays, so after settle the player is already on the cached
        // file and not on the stream.
        host.chooseTrackItem(2, 11);
        AudioService player = host.service(AudioService.class);
        assertTrue(player.isPlaying());
        assertEquals("Harbour Walk", player.getTitle());
        assertFalse(player.isStreaming());
    }

    @Test
    public void cancelEndsAQueuedDownload() {
        // Called without settle so the download is still QUEUED when the cancel arrives.
        host.screen.onContextItemSelected(host.trackMenuItem(2, 12));
        assertEquals(CacheItem.CacheStatus.QUEUED, cache.audioCacheMap.getStatus(TRACK));
        // Group 13 cancels; the settle after it lets the worker see the cancellation.
        host.screen.onContextItemSelected(host.trackMenuItem(2, 13));
        host.settle();
        assertEquals(CacheItem.CacheStatus.CANCELLED, cache.audioCacheMap.getStatus(TRACK));
        assertFalse(new File(cache.getFilePath(TRACK)).exists());
        // A cancelled download keeps its CANCELLED status but is no longer pending.
        assertFalse(cache.isPending(TRACK));
    }

    @Test
    public void deleteRemovesTheFileAndResetForgetsThePosition() {
        host.chooseTrackItem(2, 12);
        File file = new File(cache.getFilePath(TRACK));
        // Registered after the download, so only the delete broadcast is heard.
        List<Intent> deleted = host.listen(CACHE + "broadcast.DELETED");
        host.chooseTrackItem(2, 19);
        assertFalse(file.exists());
        // The deleted broadcast names the track by its url in FROM_URI.
        assertEquals(TRACK, deleted.get(0).getStringExtra("com.lannedor.newalbum.extra.FROM_URI"));
        // Once the file is deleted, the row offers group 12 again.
        assertNotNull(host.trackMenuItem(2, 12));

        host.chooseTrackItem(2, 14);
        // 1500 ms of playback from group 14 give a position for group 17 to record.
        host.advance(1500);
        host.chooseTrackItem(2, 17);
        // At least the 1500 ms played, since playback may have moved a little further.
        assertTrue(cache.getItem(TRACK).progress >= 1500);
        host.chooseTrackItem(2, 18);
        // After group 18 the recorded position is 0 again.
        assertEquals(0, cache.getItem(TRACK).progress);
    }

    @Test
    public void anOldScreenCacheIsMergedOnceAndTheCacheFileSavesAndLoadsOnRequest() throws Exception {
        // The screen is destroyed first, so the next open starts it afresh and reads the files
        // written below.
        host.controller.pause().stop().destroy();
        // The kept file is placed where the map would place a download of TRACK, and it only needs
        // to exist.
        File kept = new File(new AudioCacheMap(null).createFilePath(TRACK));
        kept.getParentFile().mkdirs();
        new FileOutputStream(kept).close();
        AudioCacheMap old = new AudioCacheMap(null);
        old.setCached(TRACK, true);
        old.setFilePath(TRACK, kept.getPath());
        // Clearing the service's preferences means the old cache file has not been merged yet.
        host.app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).edit().clear().commit();
        // The old file is written in the same AudioCacheMap format as audio_cache.dat.
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(host.app.getFileStreamPath("Audio548142_cache.dat")))) {
            old.write(out);
        }
        host.open();
        // The reopened app has merged the old entry into the current cache.
        assertTrue(cache.isCached(TRACK));
        // The merged old file is deleted, and the service records it as not found so it is not
        // looked for again.
        assertFalse(host.app.getFileStreamPath("Audio548142_cache.dat").exists());
        assertTrue(AudioCacheService.isNotFound(host.app, "Audio548142_cache.dat"));

        host.app.startService(new Intent(AudioCacheService.SAVE_CACHE, null, host.app, AudioCacheService.class));
        host.settle();
        // With the registered map and the in-memory map both emptied, only LOAD_CACHE can bring
        // the entry back, and that proves SAVE_CACHE wrote it to disk.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        cache.audioCacheMap = new AudioCacheMap(null);
        host.app.startService(new Intent(AudioCacheService.LOAD_CACHE, null, host.app, AudioCacheService.class));
        host.settle();
        assertTrue(cache.isCached(TRACK));
        // The loaded entry keeps the old file path rather than a newly made one.
        assertEquals(kept.getPath(), cache.getFilePath(TRACK));
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedThereAndThatFileLoadsOnRequest() throws Exception {
        // The second argument false is passed on both switches; the download is started while
        // other.dat is current.
        cache.switchCache("other.dat", false);
        cache.download(TRACK);
        // Switching back before settle means the download runs while audio_cache.dat is current
        // again.
        cache.switchCache("audio_cache.dat", false);
        host.settle();
        // The finished download is recorded in other.dat, the cache file that was current when it
        // was queued.
        AudioCacheMap other = readCacheFile(host.app.getFileStreamPath("other.dat"));
        assertTrue(other.isCached(TRACK));
        assertTrue(new File(other.getFilePath(TRACK)).exists());
        // The current cache keeps no pending entry for the track.
        assertFalse(cache.isPending(TRACK));
        // LOAD_CACHE with a file name extra makes that file the current cache.
        host.app.startService(new Intent(AudioCacheService.LOAD_CACHE, null, host.app, AudioCacheService.class)
                .putExtra(AudioCacheService.EXTRA_FILENAME, "other.dat"));
        host.settle();
        assertEquals("other.dat", cache.currentFileName);
        assertTrue(cache.isCached(TRACK));
    }

    @Test
    public void syncUncachesAMissingFileAndMarksThePlayingTrack() {
        // After downloading, the file is deleted behind the service's back.
        host.chooseTrackItem(2, 12);
        new File(cache.getFilePath(TRACK)).delete();
        // Group 14 on row 0 starts the local asset track.
        host.chooseTrackItem(0, 14);
        // A restart of the screen triggers the check against the files on disk.
        host.controller.pause().stop().restart().start().resume();
        host.settle();
        assertFalse(cache.isCached(TRACK));
        // Asset tracks are keyed by their bare file name, not by a url.
        assertEquals(CacheItem.CacheStatus.PLAYING, cache.getItem("morning_tone.wav").status);
    }

    @Test
    public void aRelaunchUncachesADeletedDownloadAndKeepsAKeptOne() throws Exception {
        String second = "http://localhost:8765/media/album_track_2.wav";
        host.chooseTrackItem(2, 12);
        // Row 5's track is the second url.
        host.chooseTrackItem(5, 12);
        new File(cache.getFilePath(second)).delete();
        host.controller.pause().stop().destroy();
        // The relaunch checks each cached entry against its file: the missing one is uncached and
        // offers group 12 again, and the kept one still offers group 19.
        host.open();
        assertFalse(cache.isCached(second));
        assertNotNull(host.trackMenuItem(5, 12));
        assertNotNull(host.trackMenuItem(2, 19));
    }

    @Test
    public void httpErrorsAndPagesEndAsErrorsAndNoNetworkRefuses() {
        List<Intent> errors = host.listen(CACHE + "broadcast.ERROR");
        // Both urls fail: the first does not lead to a track file, and the second is the server's
        // HTML status page.
        cache.download("http://localhost:8765/media/missing.wav");
        cache.download("http://localhost:8765/7.html");
        host.settle();
        assertEquals(CacheItem.CacheStatus.ERROR, cache.audioCacheMap.getStatus("http://localhost:8765/media/missing.wav"));
        assertEquals(CacheItem.CacheStatus.ERROR, cache.audioCacheMap.getStatus("http://localhost:8765/7.html"));
        // One ERROR broadcast per failed download, in the order the downloads were started.
        assertEquals(2, errors.size());
        // The error for the HTML page names its content type in the file extra.
        assertTrue(errors.get(1).getStringExtra(AudioCacheService.EXTRA_FILE).contains("text/html"));

        ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, a download is refused at once.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(cache.download(TRACK));
        assertTrue(shadowOf(cache).isForegroundStopped());
        // A refused download leaves no entry behind, and the foreground stays stopped.
        assertFalse(cache.hasItem(TRACK));
    }
}
