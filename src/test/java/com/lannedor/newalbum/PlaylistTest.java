/*
 * Exercises Playlist and Audio548142_PlaylistManager, both through the running app and directly.
 * App-level tests open the screen through AppHost, read the playlist from the RecyclerView's
 * PlaylistAdapter, and inspect the JSON file the manager saves in app storage; restarts destroy
 * the screen, edit that file, then reopen so the next load reads the edit. The direct tests build
 * three-track playlists with PlaylistExpander and check advance, previous, shuffle order, id
 * matching and the PlaylistFile round trip. setUp does not open the screen, so each test opens it
 * itself and can register listeners first.
 */
package com.lannedor.newalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The playlist and its manager: building, loading, expanding, saving and the playing order.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Prefix of the manager's broadcast and action names; tests append a suffix such as
     * "broadcast.ERROR" or "action.CANCEL".
     */
    private static final String MANAGER = "com.lannedor.newalbum.Audio548142.PlaylistManager.";
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
    }

    private Playlist shownPlaylist() {
        // Reads the adapter's playlist field, which is the list the screen shows, not the
        // service's.
        return ((PlaylistAdapter) ((RecyclerView) host.screen.findViewById(R.id.recycler)).getAdapter()).playlist;
    }

    private File playlistFile() {
        // The saved playlist file in the app's private files directory.
        return host.app.getFileStreamPath("Audio548142_playlist.json");
    }

    /**
     * Edits the saved JSON in place: sets one top-level key and renames the item at
     * itemTitleIndex, so a reload from the file can be recognised by that title.
     */
    private void rewriteFile(String key, Object value, int itemTitleIndex, String itemTitle) throws Exception {
        JSONObject json = new JSONObject(new String(Files.readAllBytes(playlistFile().toPath()), "UTF-8"));
        json.put(key, value);
        json.getJSONArray("items").getJSONObject(itemTitleIndex).put("title", itemTitle);
        Files.write(playlistFile().toPath(), json.toString().getBytes("UTF-8"));
    }

    /** Closes the screen, changes the saved file and opens the screen again. */
    private void restartWithFile(String key, Object value, String firstTitle) throws Exception {
        // Stopping the screen saves the playlist, as stopSavesThePlaylistWithItsModes shows, so
        // the edit is written only after destroy and settle, or that save would overwrite it.
        host.controller.pause().stop().destroy();
        host.settle();
        rewriteFile(key, value, 0, firstTitle);
        host.open();
    }

    @Test
    public void firstStartExpandsTheRemoteListAndSavesThePlaylist() throws Exception {
        // Listening before the first open catches the NOT_FOUND broadcast sent when no saved file
        // exists yet.
        List<Intent> notLoaded = host.listen(MANAGER + "broadcast.PLAYLIST_NOT_LOADED");
        host.open();
        assertEquals("NOT_FOUND", notLoaded.get(0).getStringExtra(Audio548142_PlaylistManager.EXTRA_STATUS));
        Playlist playlist = shownPlaylist();
        // The remote list expands into six items: row 3 is a live stream, row 0 an asset, and rows
        // 4 and 5 come from a fetched list.
        assertEquals(6, playlist.size());
        assertEquals("First Album Track", playlist.itemAt(4).title);
        assertEquals("http://localhost:8765/media/album_track_2.wav", playlist.getUrl(5));
        assertTrue(playlist.itemAt(3).streamType.isLiveStream());
        assertTrue(playlist.itemAt(0).isAsset());
        assertEquals("Audio548142/playlist_990604_850642_548142", playlist.folder);
        // After expanding, the manager saves the playlist, reports SAVED and leaves the file in
        // place.
        assertEquals(PlaylistManagerStatus.SAVED, Audio548142_PlaylistManager.getStatus(host.app));
        assertTrue(playlistFile().exists());
    }

    @Test
    public void laterStartLoadsTheSavedFileWithStoredModesUntilItIsStale() throws Exception {
        host.open();
        // Modes chosen in the menu are stored, then the file is edited to claim SEQUENTIAL.
        host.chooseOption(R.id.shuffle_mode_on);
        host.chooseOption(R.id.repeat_mode_all);
        restartWithFile("playlistMode", "SEQUENTIAL", "Renamed Tone");
        assertEquals("Renamed Tone", shownPlaylist().itemAt(0).title);
        // The shown modes stay SHUFFLE and ALL_TRACKS although the file says SEQUENTIAL, so the
        // stored modes win over the file's, while the renamed title proves the file itself was
        // loaded.
        assertEquals(Playlist.PlaylistMode.SHUFFLE, shownPlaylist().playlistMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, shownPlaylist().repeatMode);

        // A timestamp two days old (2 × 86,400,000 ms) makes the file stale: the list is expanded
        // again, losing the rename, yet the stored shuffle mode still applies.
        restartWithFile("timestamp", System.currentTimeMillis() - 2 * 86400000L, "Renamed Tone");
        assertEquals("Morning Tone", shownPlaylist().itemAt(0).title);
        assertEquals(Playlist.PlaylistMode.SHUFFLE, shownPlaylist().playlistMode);
    }

    @Test
    public void aReloadWhileTheServicePlaysKeepsItsCurrentTrack() throws Exception {
        host.open();
        AudioService service = host.service(AudioService.class);
        ((RecyclerView) host.screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(0).itemView.performClick();
        host.settle();
        // Destroys the screen after row 0 has started; the service keeps playing with no screen
        // open.
        host.controller.pause().stop().destroy();
        host.settle();
        // Advancing past one track's length lets the service move on to Evening Tone by itself.
        host.advance(AppHost.TRACK_MILLIS + 500);
        assertEquals("Evening Tone", service.getCurrentItem().title);
        host.open();
        // Reopening must adopt the service's current index 1 in both the service's and the shown
        // playlist.
        assertEquals(1, service.getPlaylist().currentIndex());
        assertEquals(1, shownPlaylist().currentIndex());

        // Stop without destroy; the service advances again to Harbour Walk, and restarting the
        // same screen picks up index 2.
        host.controller.pause().stop();
        host.settle();
        host.advance(AppHost.TRACK_MILLIS);
        assertEquals("Harbour Walk", service.getCurrentItem().title);
        host.controller.restart().start().resume();
        host.settle();
        assertEquals(2, service.getPlaylist().currentIndex());
    }

    @Test
    public void refreshExpandsAgainShowingProgressUntilDone() throws Exception {
        host.open();
        // refreshMenuItem is private and is read by reflection to watch its action view, which
        // stays expanded while the refresh runs.
        MenuItem refresh = ReflectionHelpers.getField(host.screen, "refreshMenuItem");
        shadowOf(host.screen).clickMenuItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        // Registered after the click but before settle, so the one PLAYLIST_EXPANDED broadcast of
        // this refresh is caught.
        List<Intent> expanded = host.listen(MANAGER + "broadcast.PLAYLIST_EXPANDED");
        host.settle();
        assertEquals(1, expanded.size());
        // When expansion is done the progress view collapses and the six items are shown.
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(6, shownPlaylist().size());
    }

    @Test
    public void stopSavesThePlaylistWithItsModes() throws Exception {
        host.open();
        host.chooseOption(R.id.repeat_mode_single);
        host.controller.pause().stop();
        host.settle();
        JSONObject json = new JSONObject(new String(Files.readAllBytes(playlistFile().toPath()), "UTF-8"));
        // The file records the repeat mode by its enum name.
        assertEquals("ONE_TRACK", json.getString("repeatMode"));
        assertEquals(PlaylistManagerStatus.SAVED, Audio548142_PlaylistManager.getStatus(host.app));
    }

    @Test
    public void cancelEndsALoadAndAnExpansion() throws Exception {
        // A manager built directly, with onStartCommand and onHandleIntent called by hand instead
        // of through the system.
        Audio548142_PlaylistManager manager = Robolectric.buildService(Audio548142_PlaylistManager.class).create().get();
        List<Intent> errors = host.listen(MANAGER + "broadcast.ERROR");
        // Cancel arrives first, so both following jobs see it: the load reports CANCELLED_LOADING
        // and the expansion CANCELLED_EXPANDING, in that order.
        manager.onStartCommand(new Intent(MANAGER + "action.CANCEL"), 0, 1);
        manager.onHandleIntent(Audio548142_PlaylistManager.createLoadIntent(host.app, "Audio548142_playlist.json"));
        // Sets a current playlist on the manager before the expand intent is handled.
        Audio548142_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("id", "name").build());
        manager.onHandleIntent(new Intent(MANAGER + "action.EXPAND"));
        host.settle();
        assertEquals("CANCELLED_LOADING", errors.get(0).getStringExtra(Audio548142_PlaylistManager.EXTRA_STATUS));
        assertEquals("CANCELLED_EXPANDING", errors.get(1).getStringExtra(Audio548142_PlaylistManager.EXTRA_STATUS));
    }

    @Test
    public void aListThatCannotBeFetchedIsLeftOut() {
        // Of three sources, the unfetchable list is dropped and album.m3u is replaced by its two
        // tracks: 1 + 0 + 2 = 3 items.
        Playlist playlist = new Playlist.PlaylistExpander("id", "name").expand(
                new String[]{"a.wav", "http://localhost:8765/media/missing.m3u", "http://localhost:8765/media/album.m3u"},
                new String[]{"A", "Missing", "Album"}, new String[]{"", "", ""}, new String[]{"file", "file", "file"}).build();
        assertEquals(Arrays.asList("A", "First Album Track", "Second Album Track"),
                Arrays.asList(playlist.itemAt(0).title, playlist.itemAt(1).title, playlist.itemAt(2).title));
        assertEquals(3, playlist.size());
    }

    @Test
    public void nextAndPreviousMoveTheScreensOwnPlaylistWhenTheServiceIsNotOnIt() throws Exception {
        host.open();
        AudioService service = host.service(AudioService.class);
        service.setPlaylist(new Playlist.PlaylistExpander("another", "Another").build());
        host.tap(R.id.next);
        assertEquals(1, shownPlaylist().currentIndex());
        RecyclerView recycler = host.screen.findViewById(R.id.recycler);
        TextView row = (TextView) recycler.findViewHolderForAdapterPosition(1).itemView;
        assertEquals(Typeface.BOLD, row.getTypeface().getStyle());
        host.tap(R.id.prev);
        assertEquals(0, shownPlaylist().currentIndex());
        assertTrue(service.isStopped());
    }

    /**
     * Builds A, B and C with the last two source arrays empty, and puts the current index on the
     * last track so each case starts at the end.
     */
    private static Playlist threeTracks(Playlist.RepeatMode repeatMode) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "name");
        expander.setTrackSources(new String[]{"a", "b", "c"}, new String[]{"A", "B", "C"}, new String[0], new String[0]);
        expander.repeatMode = repeatMode;
        Playlist playlist = expander.build();
        playlist.setCurrentIndex(2);
        return playlist;
    }

    @Test
    public void advanceAtTheEndFollowsTheRepeatMode() {
        Playlist off = threeTracks(Playlist.RepeatMode.OFF);
        // OFF: a track ending at the last item returns false and stays at 2; a manual advance
        // wraps to 0; previous at 0 stays at 0.
        assertFalse(off.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(2, off.currentIndex());
        assertTrue(off.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, off.currentIndex());
        off.previous();
        assertEquals(0, off.currentIndex());

        Playlist one = threeTracks(Playlist.RepeatMode.ONE_TRACK);
        // ONE_TRACK: the ended track repeats, so the index stays 2.
        assertTrue(one.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(2, one.currentIndex());

        Playlist all = threeTracks(Playlist.RepeatMode.ALL_TRACKS);
        // ALL_TRACKS: the end wraps to 0, and previous from 0 wraps back to 2.
        assertTrue(all.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(0, all.currentIndex());
        all.previous();
        assertEquals(2, all.currentIndex());
    }

    @Test
    public void shuffleOrderHoldsEachTrackOnceAndAdvanceFollowsIt() {
        Playlist playlist = threeTracks(Playlist.RepeatMode.ALL_TRACKS);
        playlist.playlistMode = Playlist.PlaylistMode.SHUFFLE;
        playlist.reshuffle();
        // Sorting a copy shows that shuffleOrder is a permutation, holding each index once with
        // none missing.
        List<Integer> sorted = new ArrayList<>(playlist.shuffleOrder);
        Collections.sort(sorted);
        assertEquals(Arrays.asList(0, 1, 2), sorted);
        // Starting at the first shuffled index, a manual advance lands on the second entry of
        // shuffleOrder, not on the next index.
        playlist.setCurrentIndex(playlist.shuffleOrder.get(0));
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(playlist.shuffleOrder.get(1).intValue(), playlist.currentIndex());
    }

    @Test
    public void playlistsMatchByIdAndTheFileKeepsEverything() throws Exception {
        Playlist playlist = threeTracks(Playlist.RepeatMode.ONE_TRACK);
        playlist.reshuffle();
        Playlist other = new Playlist.PlaylistExpander("id", "other").build();
        // Matching compares ids only: a different name still matches, while a different id or null
        // does not.
        assertTrue(playlist.matches(other));
        assertFalse(playlist.matches(new Playlist.PlaylistExpander("id2", "name").build()));
        assertFalse(playlist.matches(null));

        Playlist.PlaylistFile written = new Playlist.PlaylistFile(playlist);
        // Writes with PlaylistFile's own format; read.load must read it back with the same
        // timestamp.
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(host.app.getFileStreamPath("p.json")))) {
            written.write(out);
        }
        Playlist.PlaylistFile read = new Playlist.PlaylistFile();
        read.load(host.app, "p.json");
        assertEquals(written.timestamp, read.timestamp);
        // The Playlist rebuilt from the file keeps items, shuffle order, repeat mode and current
        // index 2; itemAt past the end returns null.
        Playlist loaded = new Playlist(read, host.app);
        assertEquals(playlist.items, loaded.items);
        assertEquals(playlist.shuffleOrder, loaded.shuffleOrder);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, loaded.repeatMode);
        assertEquals(2, loaded.currentIndex());
        assertNull(loaded.itemAt(3));
    }
}
