/*
 * Runs PlaylistManager, an IntentService, through load, expand, save and cancel jobs, and checks
 * the local broadcasts it sends, the status it stores in shared preferences and the current
 * playlist it holds statically. setUp registers one receiver for five broadcast actions, and run
 * starts an intent, runs it through Services.run and returns the last broadcast. runCancelled
 * hands the service a cancel through onStartCommand before the job is handled. Playlist files are
 * written straight into the app's private files, with a timestamp the load compares against its
 * maximum age. One test repeats a failed load and a cancelled expansion over seven service
 * classes, each with its own action prefix.
 */
package com.dalrovia.bestsongs;

import static android.os.Looper.getMainLooper;
import static com.dalrovia.bestsongs.PlaylistStatus.*;
import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Action prefix ending with a dot; actions and broadcast names are built on it.
     */
    private static final String PREFIX = PlaylistManager.getPrefix();
    private static final String BROADCAST = PREFIX + "broadcast.";
    /**
     * Extras use a fixed name, not PREFIX, and the variant services read the same names.
     */
    private static final String EXTRA = "com.dalrovia.bestsongs.PlaylistManager.extra.";
    /**
     * One day in milliseconds, 86,400,000; the L on the last factor makes the product a long.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;
    private static final String URL = "https://songs.example.com/a.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every broadcast caught since the last clear, in delivery order; run and runCancelled return
     * its last entry.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * One receiver instance, so registrations made in the variants test feed the same list.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    @Before
    public void setUp() {
        Services.setUp();
        IntentFilter filter = new IntentFilter();
        // Only these five actions are caught, so the returned last broadcast is one of them.
        for (String name : asList("PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR")) {
            filter.addAction(BROADCAST + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered with LocalBroadcastManager, so only broadcasts sent through it are seen.
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @Test
    public void loadMakesFilePlaylistCurrent() throws IOException {
        // A timestamp of now is within the default one-day limit, so the load succeeds and the
        // status is FRESH.
        writePlaylist("playlist", System.currentTimeMillis());
        Intent loaded = run(PlaylistManager.createLoadIntent(app, "playlist"));
        assertEquals(BROADCAST + "PLAYLIST_LOADED", loaded.getAction());
        assertEquals("playlist", loaded.getStringExtra(EXTRA + "FILENAME"));
        assertEquals("road", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(FRESH, PlaylistManager.readStatus(app));
        Playlist current = PlaylistManager.getCurrentPlaylist();
        // Fields the file does not hold come back null, as do the item's description and type.
        assertEquals(asList("road", "Road Songs", null, null, "Ann", null), fields(current));
        assertEquals(asList(URL, "A", null, null), item(current.items.get(0)));
        // AudioService names the playing notification after the playlist it was handed.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The url was given media info above so the shadow player can open it; startCommand(0, 1)
        // delivers this play as start id 1.
        Intent play = new Intent("com.dalrovia.bestsongs.AudioService.action.PLAY", null, app,
                AudioService.class).putExtra("com.dalrovia.bestsongs.extra.FROM_URI", URL);
        AudioService service = Robolectric.buildService(AudioService.class, play).create()
                .startCommand(0, 1).get();
        Notification playing = shadowOf(service).getLastForegroundNotification();
        assertEquals("Road Songs", playing.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    @Test
    public void loadWithoutPlaylistReportsWhy() throws IOException {
        // No file of that name gives NOT_FOUND rather than ERROR_LOADING.
        assertNotLoaded(NOT_FOUND, PlaylistManager.createLoadIntent(app, "missing"));
        // A byte that is not valid UTF-8 also fails, as ERROR_LOADING.
        write("latin1", new byte[] {'{', (byte) 0xE9, '}'});
        assertNotLoaded(ERROR_LOADING, PlaylistManager.createLoadIntent(app, "latin1"));
        // Text that holds no playlist fails the file's own load.
        write("text", "no playlist here".getBytes(UTF_8));
        assertNotLoaded(ERROR_LOADING, PlaylistManager.createLoadIntent(app, "text"));

        // A null file name gives a generic ERROR broadcast instead of PLAYLIST_NOT_LOADED, though
        // the stored status is still ERROR_LOADING.
        Intent error = run(PlaylistManager.createLoadIntent(app, null));
        assertEquals(BROADCAST + "ERROR", error.getAction());
        assertEquals("ERROR_LOADING", error.getStringExtra(EXTRA + "STATUS"));
        assertEquals(ERROR_LOADING, PlaylistManager.readStatus(app));
    }

    @Test
    public void maxAgeRejectsOldAndFutureFilesUnlessZero() throws IOException {
        // Ages: old is 2 days, future is -1 day, recent is half a day; with a one-day limit only
        // recent loads, so a future timestamp is stale too.
        long now = System.currentTimeMillis();
        writePlaylist("old", now - 2 * DAY);
        writePlaylist("future", now + DAY);
        writePlaylist("recent", now - DAY / 2);
        assertNotLoaded(STALE, load("old").putExtra(EXTRA + "MAX_AGE_MILLISECS", DAY));
        assertNotLoaded(STALE, load("old")); // without the extra the limit is one day
        assertNotLoaded(STALE, load("future").putExtra(EXTRA + "MAX_AGE_MILLISECS", DAY));

        Intent recent = run(load("recent").putExtra(EXTRA + "MAX_AGE_MILLISECS", DAY));
        assertEquals(BROADCAST + "PLAYLIST_LOADED", recent.getAction());
        // A limit of 0 turns the age check off, so even the 2-day-old file loads.
        Intent old = run(load("old").putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L));
        assertEquals(BROADCAST + "PLAYLIST_LOADED", old.getAction());
    }

    @Test
    public void expandBuildsPlaylistFromArraysAndSavesIt() {
        // Expansion starts from the current playlist and keeps its fields.
        PlaylistManager.setCurrentPlaylist(source());
        // run returns the last broadcast, the save; the expansion's own broadcast is first in the
        // list.
        Intent saved = run(expand(R.array.song_files));
        assertEquals(BROADCAST + "PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
        assertEquals("songs", broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(BROADCAST + "PLAYLIST_SAVED", saved.getAction());
        assertEquals("playlist", saved.getStringExtra(EXTRA + "FILENAME"));
        assertEquals(SAVED, PlaylistManager.readStatus(app));

        Playlist expanded = PlaylistManager.getCurrentPlaylist();
        // The playlist's own fields are copied unchanged; only its items come from the arrays.
        assertEquals(fields(source()), fields(expanded));
        assertEquals(asList("https://songs.example.com/morning-light.mp3", "Morning Light",
                "A slow acoustic opener", "audio/mpeg"), item(expanded.items.get(0)));
        List<String> titles = new ArrayList<>();
        for (AudioItem item : expanded.items) {
            titles.add(item.title);
        }
        // Titles follow the order of the song_titles array.
        assertEquals(asList(app.getResources().getStringArray(R.array.song_titles)), titles);

        // Cleared, then loaded from the saved file, so the four items prove the expansion wrote
        // them.
        PlaylistManager.setCurrentPlaylist(null);
        run(PlaylistManager.createLoadIntent(app, "playlist"));
        assertEquals(4, PlaylistManager.getCurrentPlaylist().items.size());
    }

    @Test
    public void expandFailsWithoutPlaylistOrWithUnequalArrays() {
        // Without a current playlist the expansion fails.
        Intent error = run(expand(R.array.song_files));
        assertEquals(BROADCAST + "ERROR", error.getAction());
        assertEquals("ERROR_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));

        Playlist source = source();
        PlaylistManager.setCurrentPlaylist(source);
        // A framework array whose length differs from the song arrays', so the expansion fails.
        error = run(expand(android.R.array.phoneTypes));
        assertEquals(BROADCAST + "ERROR", error.getAction());
        assertEquals("ERROR_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));
        assertEquals("songs", error.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(ERROR_EXPANDING, PlaylistManager.readStatus(app));
        // The failed expansion leaves the same playlist object current.
        assertSame(source, PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void saveWritesPlaylistThatLoadsBack() {
        Playlist playlist = source();
        // An item with all four fields set, so every item field's round trip is checked.
        playlist.items.add(new AudioItem(URL, "A", "first", "audio/mpeg"));
        PlaylistManager.setCurrentPlaylist(playlist);
        Intent saved = run(save("mine"));
        assertEquals(BROADCAST + "PLAYLIST_SAVED", saved.getAction());
        assertEquals("mine", saved.getStringExtra(EXTRA + "FILENAME"));
        assertEquals(SAVED, PlaylistManager.readStatus(app));

        // Cleared so the next playlist can only come from the file.
        PlaylistManager.setCurrentPlaylist(null);
        run(PlaylistManager.createLoadIntent(app, "mine"));
        Playlist loaded = PlaylistManager.getCurrentPlaylist();
        assertEquals(fields(playlist), fields(loaded));
        assertEquals(1, loaded.items.size());
        assertEquals(asList(URL, "A", "first", "audio/mpeg"), item(loaded.items.get(0)));
    }

    @Test
    public void saveFailsWithoutPlaylistOrFileName() {
        // Without a current playlist a save fails as ERROR_SAVING.
        assertEquals("ERROR_SAVING", run(save("mine")).getStringExtra(EXTRA + "STATUS"));
        PlaylistManager.setCurrentPlaylist(source());
        // A null file name also fails, even with a playlist present.
        Intent error = run(save(null));
        assertEquals(BROADCAST + "ERROR", error.getAction());
        assertEquals("ERROR_SAVING", error.getStringExtra(EXTRA + "STATUS"));
        assertEquals(ERROR_SAVING, PlaylistManager.readStatus(app));
    }

    @Test
    public void cancelEndsLoadAndExpansionAndKeepsPlaylist() throws IOException {
        Playlist kept = source();
        PlaylistManager.setCurrentPlaylist(kept);
        writePlaylist("playlist", System.currentTimeMillis());
        // The file loads completely, yet the cancel wins over the loaded playlist.
        Intent error = runCancelled(PlaylistManager.createLoadIntent(app, "playlist"));
        assertEquals(BROADCAST + "ERROR", error.getAction());
        assertEquals("CANCELLED_LOADING", error.getStringExtra(EXTRA + "STATUS"));
        // The cancelled load leaves the earlier playlist in place.
        assertSame(kept, PlaylistManager.getCurrentPlaylist());

        // An expansion's cancel is reported the same way and replaces nothing.
        error = runCancelled(expand(R.array.song_files));
        assertEquals("CANCELLED_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));
        assertEquals(CANCELLED_EXPANDING, PlaylistManager.readStatus(app));
        assertSame(kept, PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void statusIsPersistedAtEachStep() throws IOException {
        // Before any job the stored status is UNKNOWN.
        assertEquals(UNKNOWN, PlaylistManager.readStatus(app));
        List<String> seen = new ArrayList<>();
        // Status, then isExpanding, isLoadingOrExpanding, isSavingOrExpanding as E, L, S.
        SharedPreferences.OnSharedPreferenceChangeListener listener = (prefs, key) ->
                seen.add(PlaylistManager.readStatus(app) + " "
                        + (PlaylistManager.isExpanding(app) ? "E" : "-")
                        + (PlaylistManager.isLoadingOrExpanding(app) ? "L" : "-")
                        + (PlaylistManager.isSavingOrExpanding(app) ? "S" : "-"));
        // The preferences file is named as the action prefix without its final dot.
        app.getSharedPreferences(PREFIX.substring(0, PREFIX.length() - 1), 0)
                .registerOnSharedPreferenceChangeListener(listener);
        // The listener above fires on each preferences write, so seen records the state after
        // every step of both jobs.
        writePlaylist("playlist", System.currentTimeMillis());
        run(PlaylistManager.createLoadIntent(app, "playlist"));
        run(expand(R.array.song_files));
        // Each job writes a running status, then its result: loading sets only L, expanding sets
        // E, L and S, the save inside the expansion sets S, and each finished status clears all
        // three.
        assertEquals(asList("LOADING -L-", "FRESH ---", "EXPANDING ELS", "EXPANDED ---",
                "SAVING --S", "SAVED ---"), seen);
    }

    /** Every variant of the service reports a failed read and a cancelled expansion once each. */
    @Test
    public void variantsReportFailedLoadAndCancelOnce() throws Exception {
        // Each variant reads this file and fails, as the main service does on text holding no
        // playlist.
        write("text", "no playlist here".getBytes(UTF_8));
        // Each value is the middle of that variant's action prefix; LinkedHashMap keeps the
        // variants in insertion order.
        Map<Class<? extends IntentService>, String> variants = new LinkedHashMap<>();
        variants.put(AudioplayerPlaylistManager.class, "1588477824_901610bb3d");
        variants.put(Audioplayer_1588474209_0325e00fbd_PlaylistManager.class, "1588474209_0325e00fbd");
        variants.put(Audioplayer_1588475006_afba05c78d_PlaylistManager.class, "1588475006_afba05c78d");
        variants.put(Audioplayer_1588475759_5595d2ecb4_PlaylistManager.class, "1588475759_5595d2ecb4");
        variants.put(Audioplayer_1588476484_a093d9aa81_PlaylistManager.class, "1588476484_a093d9aa81");
        variants.put(Audioplayer_1588477087_97451af3bb_PlaylistManager.class, "1588477087_97451af3bb");
        variants.put(Audioplayer_1588478675_2ff701ef98_PlaylistManager.class, "1588478675_2ff701ef98");
        for (Map.Entry<Class<? extends IntentService>, String> variant : variants.entrySet()) {
            Class<? extends IntentService> type = variant.getKey();
            String prefix = "com.dalrovia.bestsongs.Audioplayer_" + variant.getValue()
                    + ".PlaylistManager.";
            IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(prefix + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // Another registration of the same receiver for this prefix, so broadcasts is cleared
            // before each variant.
            LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
            broadcasts.clear();
            // A load run to the end with handleIntent, then destroyed.
            Robolectric.buildIntentService(type, new Intent(prefix + "action.LOAD", null, app, type)
                    .putExtra(EXTRA + "FILENAME", "text")).create().handleIntent().destroy();
            // Each variant has its own static setCurrentPlaylist, reached by reflection through
            // its class.
            type.getDeclaredMethod("setCurrentPlaylist", Playlist.class).invoke(null, source());
            IntentServiceController<? extends IntentService> service = Robolectric
                    .buildIntentService(type, new Intent(prefix + "action.EXPAND", null, app, type));
            // As in runCancelled, the cancel goes straight to onStartCommand before the queued
            // expansion is handled.
            service.create().get().onStartCommand(
                    new Intent(prefix + "action.CANCEL", null, app, type), 0, 1);
            service.handleIntent().destroy();
            // Idling delivers the local broadcasts still posted to the main thread.
            shadowOf(getMainLooper()).idle();
            List<String> seen = new ArrayList<>();
            for (Intent broadcast : broadcasts) {
                // The variant prefix is cut off, so every variant is compared against the same two
                // lines.
                seen.add(broadcast.getAction().substring(prefix.length()) + " "
                        + broadcast.getStringExtra(EXTRA + "STATUS"));
            }
            // The class name labels any failure.
            assertEquals(type.getSimpleName(), asList("broadcast.PLAYLIST_NOT_LOADED ERROR_LOADING",
                    "broadcast.ERROR CANCELLED_EXPANDING"), seen);
        }
    }

    /** Starts the intent as the app does, runs it and returns the last broadcast. */
    private Intent run(Intent intent) {
        // Cleared so a broadcast from an earlier job is never returned.
        broadcasts.clear();
        // Under Robolectric startService only records the intent; Services.run then carries out
        // the job.
        app.startService(intent);
        Services.run();
        // Throws if the job sent none of the five caught actions.
        return broadcasts.get(broadcasts.size() - 1);
    }

    /** A cancel reaches the running service's onStartCommand before the job ends. */
    private Intent runCancelled(Intent job) {
        broadcasts.clear();
        IntentServiceController<PlaylistManager> service =
                Robolectric.buildIntentService(PlaylistManager.class, job).create();
        // The cancel reaches onStartCommand first, as it would while the service is busy;
        // handleIntent then runs the job, which sees the cancel.
        service.get().onStartCommand(action("CANCEL"), 0, 1);
        service.handleIntent().destroy();
        // Idling delivers the local broadcasts the job posted.
        shadowOf(getMainLooper()).idle();
        return broadcasts.get(broadcasts.size() - 1);
    }

    private void assertNotLoaded(PlaylistStatus status, Intent load) {
        Intent result = run(load);
        assertEquals(BROADCAST + "PLAYLIST_NOT_LOADED", result.getAction());
        assertEquals(status.name(), result.getStringExtra(EXTRA + "STATUS"));
        // The broadcast echoes the requested file name; below, the status must be stored and no
        // playlist current.
        assertEquals(load.getStringExtra(EXTRA + "FILENAME"),
                result.getStringExtra(EXTRA + "FILENAME"));
        assertEquals(status, PlaylistManager.readStatus(app));
        assertNull(PlaylistManager.getCurrentPlaylist());
    }

    private Intent action(String name) {
        // Explicit intent to PlaylistManager, with an action built from PREFIX.
        return new Intent(PREFIX + "action." + name, null, app, PlaylistManager.class);
    }

    private Intent load(String fileName) {
        return action("LOAD").putExtra(EXTRA + "FILENAME", fileName);
    }

    private Intent save(String fileName) {
        return action("SAVE").putExtra(EXTRA + "FILENAME", fileName);
    }

    /** The expansion AudioPlayer starts, with the given files array. */
    private Intent expand(int filesResId) {
        // SAVE_AFTER_EXPANDING makes the job also save to playlist, which is why PLAYLIST_SAVED
        // follows the expansion.
        return action("EXPAND").putExtra(EXTRA + "FILES_RES_ID", filesResId)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.song_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.song_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.song_types)
                .putExtra(EXTRA + "FILENAME", "playlist")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private static Playlist source() {
        // A new playlist with every field set and no items is made on each call, so assertSame
        // holds only for the instance a test keeps.
        Playlist playlist = new Playlist("songs", "Best Songs");
        playlist.description = "Bundled songs";
        playlist.artwork = "https://songs.example.com/cover.png";
        playlist.author = "Dalrovia";
        playlist.category = "Folk";
        return playlist;
    }

    private static List<String> fields(Playlist p) {
        return asList(p.id, p.name, p.description, p.artwork, p.author, p.category);
    }

    private static List<String> item(AudioItem i) {
        return asList(i.url, i.title, i.description, i.type);
    }

    private void writePlaylist(String fileName, long timestamp) throws IOException {
        // Only timestamp, id, name, author and one item with url and title are written, so other
        // fields load as null.
        write(fileName, ("{\"timestamp\":" + timestamp + ",\"id\":\"road\",\"name\":\"Road Songs\","
                + "\"author\":\"Ann\",\"items\":[{\"url\":\"" + URL + "\",\"title\":\"A\"}]}")
                .getBytes(UTF_8));
    }

    private void write(String fileName, byte[] bytes) throws IOException {
        // MODE_PRIVATE replaces any earlier file of the same name in the app's files folder.
        try (OutputStream out = app.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            out.write(bytes);
        }
    }
}
