/*
 * Drives AudioService through the real screen: each test opens the app with AppHost, takes the
 * running service, taps rows, buttons and menu options, then checks both the service's state and
 * what the screen shows. Assertions follow host.settle or host.advance, so they read the state
 * after the preceding action has been handled and, with advance, after that much play time. Tracks
 * come from the six-item playlist the app builds on start, with rows 0 and 1 named Morning Tone
 * and Evening Tone, and row 2 played over HTTP.
 */
package com.lannedor.newalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.List;

/**
 * Playback through AudioService, bound and started as the screen does it.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Action of the state broadcast that host.listen collects; its extra carries the state name,
     * which is "Preparing" first on a new play.
     */
    private static final String STATE_CHANGED = "com.lannedor.newalbum.broadcast.STATE_CHANGED";
    private AppHost host;
    private AudioService service;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        host.open();
        // Fetched after host.open, once per test; every assertion on the service reads this
        // instance.
        service = host.service(AudioService.class);
    }

    /**
     * findViewHolderForAdapterPosition returns null for a row that is not laid out, so index must
     * be a visible row or this throws a NullPointerException.
     */
    private View row(int index) {
        return ((RecyclerView) host.screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(index).itemView;
    }

    /**
     * Clicks the row like a user, then settles so the service has received the play request before
     * any assertion runs.
     */
    private void play(int index) {
        row(index).performClick();
        host.settle();
    }

    @Test
    public void tappingARowPlaysItsTrack() {
        // Listening starts before the play, so the first broadcast, "Preparing", is captured at
        // index 0.
        List<Intent> states = host.listen(STATE_CHANGED);
        play(1);
        assertEquals("Preparing", states.get(0).getStringExtra("com.lannedor.newalbum.extra.STATE"));
        assertTrue(service.isPlaying());
        assertEquals("Evening Tone", host.shown(R.id.track_title));
        // The total time is shown as minutes:seconds of the track's length.
        assertEquals("0:03", host.shown(R.id.time_total));
        assertEquals(View.VISIBLE, host.screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, host.screen.findViewById(R.id.play).getVisibility());
        assertEquals(Typeface.BOLD, ((TextView) row(1)).getTypeface().getStyle());
        // One second of play time moves the current time to "0:01".
        host.advance(1000);
        assertEquals("0:01", host.shown(R.id.time_current));
    }

    @Test
    public void pauseBlinksTheTimeAndPlayResumesWhereItPaused() {
        play(0);
        // Pausing after 1.5 s gives the resume check a position to compare against.
        host.advance(1500);
        host.tap(R.id.pause);
        assertTrue(service.isPaused());
        View time = host.screen.findViewById(R.id.time_current);
        // Samples visibility 500 ms and 1000 ms after pausing; a blinking paused time shows a
        // different visibility in the two samples.
        host.advance(500);
        int first = time.getVisibility();
        host.advance(500);
        assertTrue(first != time.getVisibility());
        host.tap(R.id.play);
        assertTrue(service.isPlaying());
        // Resume must continue from at least the 1500 ms reached before the pause, not from zero,
        // and the time stops blinking.
        assertTrue(service.getPosition() >= 1500);
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    @Test
    public void previousAndNextGoThroughTheService() {
        play(0);
        host.tap(R.id.next);
        assertEquals("Evening Tone", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
        host.tap(R.id.prev);
        assertEquals("Morning Tone", host.shown(R.id.track_title));
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        play(0);
        SeekBar seekBar = host.screen.findViewById(R.id.seekbar);
        // Calls the SeekBar listener as a user drag (fromUser true); progress is in milliseconds,
        // so 2000 gives position 2000 and "0:02".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        host.settle();
        assertEquals(2000, service.getPosition());
        assertEquals("0:02", host.shown(R.id.time_current));
    }

    @Test
    public void atATracksEndPlaybackFollowsTheRepeatMode() {
        // Row 5 is the last of six, so with the default repeat mode the end of its track stops
        // playback and clears the title.
        play(5);
        host.advance(AppHost.TRACK_MILLIS + 100);
        assertTrue(service.isStopped());
        assertEquals("", host.shown(R.id.track_title));

        // One tap on the repeat indicator selects ONE_TRACK, after which track 0 restarts at its
        // end instead of moving on.
        host.tap(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        play(0);
        host.advance(AppHost.TRACK_MILLIS + 100);
        assertTrue(service.isPlaying());
        assertEquals(0, service.getPlaylist().currentIndex());

        // A second tap changes the mode again; now the last track's end wraps to the first,
        // Morning Tone.
        host.tap(R.id.indicator_repeat);
        play(5);
        host.advance(AppHost.TRACK_MILLIS + 100);
        assertEquals("Morning Tone", service.getCurrentItem().title);
    }

    @Test
    public void shuffleChosenOnTheScreenReachesTheServicesPlaylist() {
        play(0);
        // Shuffle set on the screen reaches the service's playlist with an order covering all six
        // tracks, and is stored in the activity's shared preferences under PLAYLIST_MODE.
        host.tap(R.id.indicator_shuffle);
        assertEquals(Playlist.PlaylistMode.SHUFFLE, service.getPlaylistMode());
        assertEquals(6, service.getPlaylist().shuffleOrder.size());
        assertEquals("SHUFFLE", host.app.getSharedPreferences("com.lannedor.newalbum.AudioActivity", Context.MODE_PRIVATE).getString("PLAYLIST_MODE", ""));
    }

    @Test
    public void shareSendsTheNowPlayingTextAndStopStops() {
        play(0);
        host.chooseOption(R.id.share);
        Intent share = shadowOf(host.app).getNextStartedActivity();
        assertEquals("Listening to Morning Tone morning_tone.wav", share.getStringExtra(Intent.EXTRA_TEXT));
        // While row 0 plays, its track menu holds item 16 and lacks item 14.
        assertNotNull(host.trackMenuItem(0, 16));
        assertNull(host.trackMenuItem(0, 14));
        host.chooseOption(R.id.stop);
        assertTrue(service.isStopped());
        assertEquals("", host.shown(R.id.track_title));
    }

    @Test
    public void aPlayForAnotherPlaylistWaitsUntilItsLoadBringsIt() throws Exception {
        // Destroying the screen first leaves only the service to handle the play request.
        host.controller.pause().stop().destroy();
        host.settle();
        // Puts the service on a different, empty playlist, so the request's playlist id does not
        // match it.
        service.setPlaylist(new Playlist.PlaylistExpander("another", "Another").build());
        Intent play = new Intent(AudioService.ACTION_PLAY, null, host.app, AudioService.class)
                .putExtra(AudioService.EXTRA_TRACK_INDEX, 1)
                .putExtra(AudioService.EXTRA_PLAYLIST_ID, "Audio548142/playlist_990604_850642_548142")
                .putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(host.app, 1,
                        Audio548142_PlaylistManager.createLoadIntent(host.app, "Audio548142_playlist.json"), 0));
        // The service records index 1 as pending and stays stopped until the PendingIntent's load
        // delivers the saved playlist; after settling it plays index 1, Evening Tone.
        service.onStartCommand(play, 0, 99);
        assertEquals(1, service.pendingIndex);
        assertTrue(service.isStopped());
        host.settle();
        assertTrue(service.isPlaying());
        assertEquals("Evening Tone", service.getTitle());
    }

    @Test
    public void aPlayerErrorShowsItsMessage() {
        // Makes the shadow player throw for row 2's URL, so its play fails.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8765/media/harbour_walk.wav"), new IllegalStateException("no"));
        play(2);
        assertTrue(service.isStopped());
        // The failure stops the service, and the title bar shows the error text with the track's
        // title.
        assertEquals("Unable to play Harbour Walk", host.shown(R.id.track_title));
    }

    @Test
    public void fileTracksResumeWhereTheyStoppedAndStreamsComeFromTheirUrl() {
        // Row 2 plays over HTTP, while row 0 does not.
        play(2);
        assertTrue(service.isStreaming());
        host.advance(1500);
        host.chooseOption(R.id.stop);
        play(0);
        assertTrue(!service.isStreaming());
        play(2);
        // After stop and another track, returning to row 2 makes it current again and restarts
        // from at least the 1500 ms reached before stop.
        assertTrue(service.getPosition() >= 1500);
        assertEquals(2, service.getPlaylist().currentIndex());
    }
}
