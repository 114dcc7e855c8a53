/*
 * Test harness that drives the app under Robolectric in place of the Android system. The
 * constructor clears static state, starts MediaHost and teaches the media shadows the asset tracks
 * and the live url. It also binds the app's two services to instances it creates itself. settle
 * runs a loop that delivers main-looper messages, started-service intents, IntentService work and
 * AsyncTasks until a round finds nothing to do. launch or open must run before the screen helpers
 * (tap, chooseOption, the track menu calls and shown), since they all use the screen that open
 * keeps.
 */
package com.lannedor.newalbum;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Plays the system's part for the app under Robolectric, as Android does it: a service the app
 * starts or binds is created once and gets its intents and binds, an IntentService runs its work
 * on its own thread and is destroyed when it stops itself, AsyncTasks run on a worker thread, and
 * the media framework's shadows answer for the tracks the app plays. It also starts the media host
 * stand-in.
 */
final class AppHost {
    /** How long the shadow MediaPlayer takes a file track to play. */
    static final int TRACK_MILLIS = 3000;
    /**
     * The one url the shadow MediaPlayer treats as a live stream with an almost endless duration.
     */
    static final String LIVE_URL = "http://localhost:8765/live";

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Services are keyed by class name, so each service class has at most one live instance at a
     * time.
     */
    final Map<String, Service> services = new HashMap<>();
    /**
     * Holds the start id last handed to each service, so settle can tell when a stopSelf covers
     * every start.
     */
    private final Map<Service, Integer> lastStartIds = new HashMap<>();
    /**
     * One worker thread with an unbounded queue, so AsyncTasks run one after another in the order
     * they were started.
     */
    private final ThreadPoolExecutor asyncTasks = new ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
    /**
     * Counts across all services, like the system's start ids, and only grows.
     */
    private int startId;

    AppHost() throws IOException {
        // Each test is a fresh process: no static state is left from the one before.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Clears the static fields the app keeps between runs, a current playlist and cache maps,
        // so each test sees the state of a first launch.
        ReflectionHelpers.setStaticField(Audio548142_PlaylistManager.class, "currentPlaylist", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        // The media host has to be running before any track url is played or downloaded.
        MediaHost.start();
        // A mounted state lets the app write downloads and ringtones to external storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // AsyncTasks are sent to the harness's own executor, so settle can wait until they are
        // done.
        ShadowPausedAsyncTask.overrideExecutor(asyncTasks);
        // The live url gets Integer.MAX_VALUE / 2 ms (1073741823 ms, about 12 days) and any other
        // source gets TRACK_MILLIS, both with no preparation delay. Advancing time therefore ends
        // file tracks but not the live stream.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(
                source.equals(DataSource.toDataSource(LIVE_URL)) ? Integer.MAX_VALUE / 2 : TRACK_MILLIS, 0));
        // An asset's data source is named by its place in the resource file, so the retriever's
        // shadow can tell the tracks apart; it reads their title and bitrate from the file name and
        // the WAV header.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Only the assets of this one playlist folder get metadata; other assets are unknown to
        // the retriever shadow.
        String folder = "Audio548142/playlist_990604_850642_548142";
        for (String name : app.getAssets().list(folder)) {
            // 32 bytes cover the part of the WAV header that MediaHost.byteRate reads.
            byte[] header = new byte[32];
            DataSource source;
            try (InputStream in = app.getAssets().open(folder + "/" + name);
                 AssetFileDescriptor file = app.getAssets().openFd(folder + "/" + name)) {
                in.read(header);
                // Built from the same descriptor, offset and length the app uses, so with the
                // offset transform above the key equals the app's own data source.
                source = DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            }
            // The title is the file name less a final .wav, e.g. harbour_walk.wav gives
            // harbour_walk.
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, name.replaceFirst("\\.wav$", ""));
            // The byte rate times 8 gives bits per second, e.g. a byte rate of 16000 gives a
            // bitrate of 128000.
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_BITRATE, String.valueOf(MediaHost.byteRate(header) * 8));
        }
        // The services the app binds are created up front; every bind then reaches them.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service(AudioService.class).onBind(null));
        // AudioCacheService is bound through an intent with ACTION_START. A bind with any other
        // intent gets no binder from this setup.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(AudioCacheService.ACTION_START, null, app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), service(AudioCacheService.class).onBind(null));
    }

    /** Launches the app from the manifest's launcher intent. */
    @SuppressWarnings("unchecked")
    ActivityController<Audio548142> launch() throws ClassNotFoundException {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The activity class is read from the manifest's launcher intent, so the test follows
        // whatever the manifest names.
        Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        // setup runs the activity through create, start, post-create, resume and visible. settle
        // then runs the work those steps began.
        ActivityController<Audio548142> controller = (ActivityController<Audio548142>) Robolectric.buildActivity(screen, launch).setup();
        settle();
        return controller;
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> serviceClass) {
        Service service = services.get(serviceClass.getName());
        if (service == null) {
            service = Robolectric.buildService(serviceClass).create().get();
            services.put(serviceClass.getName(), service);
        }
        return (T) service;
    }

    /** Runs everything the app set going until nothing is left to do. */
    void settle() {
        // Gives up after 500 rounds, so an app that keeps posting work fails the test instead of
        // hanging it.
        for (int round = 0; round < 500; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean busy = false;
            // Each intent handled marks the round busy through the loop's update clause, so a
            // round that starts services always runs again.
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; busy = true) {
                // Robolectric records each bind as a start too; the app binds with START only.
                if (intent.getAction() != null && intent.getAction().endsWith(".action.START")) {
                    continue;
                }
                try {
                    // The service class comes from the intent's component, so only explicit
                    // intents are handled here.
                    Service service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
                    // Each start gets the next id, and that id is what stopSelf(int) inside the
                    // service is compared with below.
                    lastStartIds.put(service, ++startId);
                    service.onStartCommand(intent, 0, startId);
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
            // Iterates over a copy, since destroying a service removes it from the map.
            for (Service service : new ArrayList<>(services.values())) {
                if (service instanceof IntentService) {
                    // An IntentService does its work on its own looper, so idling that looper runs
                    // the queued onHandleIntent calls.
                    Looper looper = ReflectionHelpers.getField(service, "mServiceLooper");
                    shadowOf(looper).idle();
                    Integer lastStartId = lastStartIds.get(service);
                    // A service is destroyed only when it stopped itself with its latest start id.
                    // A stop with an older id means later starts are still queued, and the system
                    // would keep the service alive too.
                    if (lastStartId != null && shadowOf(service).isStoppedBySelf() && shadowOf(service).getStopSelfId() == lastStartId) {
                        services.remove(service.getClass().getName());
                        lastStartIds.remove(service);
                        service.onDestroy();
                        busy = true;
                    }
                }
            }
            // Polls every 5 ms until the worker is free and the queue is empty. The tasks' results
            // are posted to the main looper and handled in the next round.
            while (asyncTasks.getActiveCount() > 0 || !asyncTasks.getQueue().isEmpty()) {
                busy = true;
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            // Returns only after a full round found no started intent, no destroyed service and no
            // AsyncTask, and the main looper has nothing due.
            if (!busy && shadowOf(Looper.getMainLooper()).isIdle()) {
                return;
            }
        }
        throw new IllegalStateException("The app did not settle");
    }

    /** Lets time pass on the main thread (playback moves on), then settles. */
    void advance(long millis) {
        // Moves the main looper's clock forward and runs the messages that fall due, which is how
        // playback progress and track ends happen in tests.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        settle();
    }

    /**
     * Set by open; the screen helpers below all work on this screen.
     */
    ActivityController<Audio548142> controller;
    Audio548142 screen;

    /** Launches the app and keeps its screen. */
    Audio548142 open() throws ClassNotFoundException {
        controller = launch();
        screen = controller.get();
        return screen;
    }

    void tap(int viewId) {
        screen.findViewById(viewId).performClick();
        settle();
    }

    void chooseOption(int itemId) {
        // Picks an options-menu item by id, as the shadow activity hands it to the screen.
        shadowOf(screen).clickMenuItem(itemId);
        settle();
    }

    /** The context menu a long press on a track row opens, built as the window builds it. */
    ContextMenuBuilder trackMenu(int index) {
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // Builds the menu from the row's own view, so the items match what the app adds for that
        // track at that moment.
        recycler.findViewHolderForAdapterPosition(index).itemView.createContextMenu(menu);
        return menu;
    }

    /** The item of a track's context menu in a group, or null when the menu lacks it. */
    MenuItem trackMenuItem(int index, int group) {
        ContextMenuBuilder menu = trackMenu(index);
        for (int i = 0; i < menu.size(); i++) {
            // Returns the first item in the group; a track menu is expected to have at most one
            // item per group.
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    /** Chooses a track's context menu item, as the window hands it to the screen. */
    void chooseTrackItem(int index, int group) {
        // A missing group gives null here, and the screen receives that null as it is.
        screen.onContextItemSelected(trackMenuItem(index, group));
        settle();
    }

    String shown(int viewId) {
        return ((TextView) screen.findViewById(viewId)).getText().toString();
    }

    /** Records the local broadcasts with these actions. */
    List<Intent> listen(String... actions) {
        final List<Intent> heard = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // The app adds CATEGORY_DEFAULT to its broadcasts, and a filter without that category
        // would match none of them.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is never unregistered, so the list keeps growing for the rest of the test.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Local broadcasts arrive through the main looper, so the list only fills once
                // settle or another looper idle has run.
                heard.add(intent);
            }
        }, filter);
        // The returned list is live; a test reads it after the actions it wants to observe.
        return heard;
    }

    /** The texts shown in a view tree, in drawing order, visible views only. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // An invisible or gone view hides its whole subtree, so none of its children are visited.
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        // Empty texts are skipped, so a blank label adds nothing to the list.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Children are visited in index order, depth first, which is the order they are
                // drawn in.
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
