/*
 * Robolectric tests for AudioCacheService, driven through started intents and direct calls on
 * Services.cache, with a local HTTP server that serves song bytes, an HTML page, a 404, and a
 * stream that pauses partway through. A LocalBroadcastManager receiver turns each broadcast into a
 * string in events, so tests compare exact sequences; PROGRESS broadcasts instead snapshot the
 * download notification. Tests call Services.run after requests before asserting. The service
 * counts as in the foreground while the download notification is still posted. Cache files are
 * read and written with AudioCacheMap save and load to check what the service persisted.
 */
package com.dalrovia.bestsongs;

import static android.os.Looper.getMainLooper;
import static com.dalrovia.bestsongs.CacheItem.CacheState.CANCELLED;
import static com.dalrovia.bestsongs.CacheItem.CacheState.ERROR;
import static com.dalrovia.bestsongs.CacheItem.CacheState.QUEUED;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix for every intent extra key, such as X + "FROM_URI".
     */
    private static final String X = "com.dalrovia.bestsongs.extra.";
    /**
     * The one body the server sends; its length is also the Content-Length, and the test expects
     * it as the progress maximum.
     */
    private static final byte[] SONG = "ID3 song bytes".getBytes();

    private final Application app = RuntimeEnvironment.getApplication();
    /** AudioCache broadcasts: a STATUS_CHANGE as its state in lower case, others by name. */
    private final List<String> events = new ArrayList<>();
    /** The download notification as the downloader's PROGRESS left it. */
    private Notification progressShown;
    /**
     * Because it is a field, setUp can register it and tearDown unregister it.
     */
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Keeps only the text after the last dot, so "...AudioCache.broadcast.DOWNLOADED"
            // becomes "DOWNLOADED".
            String event = intent.getAction().replaceAll(".*\\.", "");
            if (event.equals("PROGRESS")) {
                progressShown = notifications().getNotification(R.id.audio_download_notification);
            } else if (event.equals("STATUS_CHANGE")) {
                // Lower case keeps a state change such as "downloaded" apart from the broadcast
                // "DOWNLOADED" in the same list.
                events.add(intent.getStringExtra(X + "STATUS").toLowerCase(Locale.ROOT));
            } else if (event.equals("ERROR")) { // the message AudioPlayer shows
                events.add("ERROR " + intent.getStringExtra(X + "ERROR_MESSAGE"));
            } else {
                events.add(event);
            }
        }
    };
    private HttpServer server;
    private String url;
    /** Run by the server in the middle of /slow.mp3. */
    private volatile Runnable midStream;

    @Before
    public void setUp() throws IOException {
        Services.setUp();
        // PROGRESS comes from the downloader's action prefix; all the other actions use the
        // AudioCache prefix added below.
        IntentFilter filter = new IntentFilter("com.dalrovia.bestsongs.FileDownloader.broadcast.PROGRESS");
        for (String event : asList("STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE",
                "DELETED", "ERROR", "SAVED", "LOADED")) {
            filter.addAction("com.dalrovia.bestsongs.AudioCache.broadcast." + event);
        }
        // Broadcasts that carry the default category match only if the filter lists it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);

        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        server.start();
        // Other test paths come from replace("song", ...), for example /page.mp3 and /missing.mp3.
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/song.mp3";
    }

    /**
     * onDestroy on the cache service keeps one test's service state from reaching the next.
     */
    @After
    public void tearDown() {
        server.stop(0);
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        Services.cache.onDestroy();
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        OutputStream body = exchange.getResponseBody();
        // A length of -1 sends the 404 with no body.
        if (path.equals("/missing.mp3")) {
            exchange.sendResponseHeaders(404, -1);
        } else if (path.equals("/page.mp3")) {
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            // A length of 0 means chunked with no declared size; the text/html type is what the
            // downloader is expected to reject.
            exchange.sendResponseHeaders(200, 0);
            body.write("<html></html>".getBytes());
        } else if (path.equals("/slow.mp3")) {
            // No declared size, and the first chunk is flushed before midStream runs, so the
            // client is mid-download when the cancel arrives.
            exchange.sendResponseHeaders(200, 0);
            body.write(SONG);
            body.flush();
            midStream.run();
            body.write(SONG);
        } else {
            // The exact length lets the test check the progress maximum against SONG.length.
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, SONG.length);
            body.write(SONG);
        }
        exchange.close();
    }

    @Test
    public void downloadIntentStoresSongSavesCacheFileAndAutoplays() throws Exception {
        // select clears events first, so the list below starts at the download.
        select("a");
        app.startService(cacheIntent("DOWNLOAD").putExtra(X + "FROM_URI", url)
                .putExtra(X + "AUTOPLAY", true).putExtra(X + "AUTOPLAY_INTENT", play()));
        Services.run();

        // State changes (lower case) and broadcasts interleave in this order, ending with the
        // cache file save.
        assertEquals(asList("queued", "downloading", "DOWNLOADING", "downloaded", "DOWNLOADED", "SAVED"),
                events);
        assertEquals("song.mp3", progressShown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(SONG.length, progressShown.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertTrue(progressShown.extras.getInt(Notification.EXTRA_PROGRESS) > 0);
        // The notification is gone after the last download, although progressShown caught it while
        // it was shown.
        assertFalse(foreground());
        File song = new File(Services.cache.getItemPath(url));
        // Stored in the external music directory under the URL's file name.
        assertEquals(new File(musicDir(), "song.mp3"), song);
        assertArrayEquals(SONG, Files.readAllBytes(song.toPath()));
        assertTrue(Services.cache.isCached(url));
        assertTrue(read("a").isDownloaded(url));
        assertTrue(played());
    }

    @Test
    public void cachedSongOrNoNetworkStartsNoDownload() throws Exception {
        // The key is flagged with an existing file, so the service treats it as cached.
        selectWith("a", url, songFile());
        assertTrue(Services.cache.startDownload(url, false, false, null));
        Services.run();
        assertEquals(asList("ready", "ALREADY_IN_CACHE"), events);
        assertFalse(foreground());
        // so the next download still ends the foreground and saves the cache file
        Services.cache.startDownload(url.replace("song", "other"), false, false, null);
        Services.run();
        assertTrue(events.contains("SAVED"));
        assertFalse(foreground());

        events.clear();
        // A disconnected Wi-Fi network makes startDownload return false without starting any
        // service.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        assertFalse(Services.cache.startDownload(url.replace("song", "third"), false, false, null));
        assertNull(shadowOf(app).peekNextStartedService());
        Services.run();
        assertEquals(asList(), events);
        assertFalse(foreground());
    }

    @Test
    public void htmlPageOrHttpErrorEndsInErrorWithDownloadersMessage() {
        select("a");
        String page = url.replace("song", "page");
        String missing = url.replace("song", "missing");
        Services.cache.startDownload(page, false, false, null);
        Services.cache.startDownload(missing, false, false, null);
        Services.run();

        assertTrue(events.contains("ERROR Unacceptable content type text/html"));
        assertTrue(events.contains("ERROR HTTP 404 Not Found"));
        assertEquals(ERROR, Services.cache.getCacheItem(page).state);
        assertEquals(ERROR, Services.cache.getCacheItem(missing).state);
        assertFalse(new File(Services.cache.getItemPath(page)).exists());
        assertFalse(foreground());
    }

    @Test
    public void cancelStopsQueuedOrRunningDownloadWithoutPartialFile() {
        select("a");
        // queued: the cancel reaches the downloader before it takes up the request
        Services.cache.startDownload(url, false, false, null);
        Services.cache.cancelDownload(url);
        // Builds the downloader from the next started intent, which is the download request.
        IntentServiceController<FileDownloader> queued = downloader();
        // Delivers the cancel intent to that same downloader instance with startId 2, before the
        // download is handled.
        queued.get().onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        queued.handleIntent();
        Services.run();
        assertEquals(asList("queued", "cancelled"), events.subList(0, 2));
        assertEquals(CANCELLED, Services.cache.getCacheItem(url).state);

        // running: the cancel arrives while the song streams in
        String slow = url.replace("song", "slow");
        Services.cache.startDownload(slow, false, false, null);
        Services.cache.cancelDownload(slow);
        IntentServiceController<FileDownloader> running = downloader();
        Intent cancel = shadowOf(app).getNextStartedService();
        // The server calls this after the first chunk, so the cancel lands while bytes are
        // streaming in.
        midStream = () -> running.get().onStartCommand(cancel, 0, 2);
        running.handleIntent();
        Services.run();
        assertEquals(CANCELLED, Services.cache.getCacheItem(slow).state);
        // A download cancelled partway leaves no file at the item's path.
        assertFalse(new File(Services.cache.getItemPath(slow)).exists());
        assertFalse(foreground());
    }

    @Test
    public void deleteRemovesSongFileOrReportsWhyNot() throws Exception {
        File song = songFile();
        AudioCacheMap map = selectWith("a", url, song);
        app.startService(cacheIntent("DELETE").putExtra(X + "FROM_URI", url));
        Services.run();
        assertEquals(asList("ready", "DELETED"), events);
        assertFalse(song.exists());
        assertFalse(Services.cache.isCached(url));

        events.clear();
        File album = nonEmptyDir();
        // Pointing the key at a non-empty directory makes File.delete fail, so the item stays
        // cached and an error is broadcast.
        map.setPath(url, album.getPath());
        map.setFlag(url, true);
        assertTrue(Services.cache.deleteItem(url));
        Services.run();
        assertEquals(asList("ERROR Unable to delete " + album.getPath()), events);
        assertTrue(Services.cache.isCached(url));
    }

    @Test
    public void saveAndLoadCacheIntents() throws Exception {
        select("a");
        // ONLY_IF_CHANGED with no change writes no file and broadcasts nothing.
        app.startService(cacheIntent("SAVE_CACHE").putExtra(X + "ONLY_IF_CHANGED", true));
        Services.run();
        assertFalse(app.getFileStreamPath("a").exists()); // nothing changed yet

        Services.cache.setItemState(url, QUEUED);
        app.startService(cacheIntent("SAVE_CACHE").putExtra(X + "ONLY_IF_CHANGED", true));
        Services.run();
        assertTrue(read("a").contains(url));
        // Nothing changed since the last save, so this adds no SAVED event; the next save has no
        // such flag and does.
        app.startService(cacheIntent("SAVE_CACHE").putExtra(X + "ONLY_IF_CHANGED", true)); // saved
        Services.run();
        app.startService(cacheIntent("SAVE_CACHE").putExtra(X + "FILENAME", "b"));
        Services.run();
        assertTrue(read("b").contains(url));
        assertEquals(asList("queued", "SAVED", "SAVED"), events);

        write("a", "loaded");
        app.startService(cacheIntent("LOAD_CACHE"));
        Services.run();
        // Index 3 follows queued, SAVED, SAVED.
        assertEquals("LOADED", events.get(3));
        assertTrue(Services.cache.isCached("loaded"));
        // Loading keeps the item already in memory alongside the loaded one.
        assertTrue(Services.cache.containsItem(url));
    }

    @Test
    public void selectFileTakesInGatheredItemsThenSavesOldAndLoadsNew() throws Exception {
        // registerCache makes this map the one selectFile picks up for "a".
        AudioCacheMap left = new AudioCacheMap(10, null); // left registered by an earlier service
        left.setValue("kept", 1);
        AudioCacheService.registerCache("a", left);
        Services.cache.setItemState(url, QUEUED);
        // Items set before any file was selected are merged into the registered map.
        Services.cache.selectFile("a");
        assertTrue(Services.cache.containsItem("kept"));
        assertTrue(Services.cache.containsItem(url));

        write("b", "other");
        Services.cache.selectFile("b");
        Services.run();
        // Switching to "b" saves "a" first and then loads "b".
        assertEquals(asList("queued", "SAVED", "LOADED"), events);
        assertTrue(read("a").contains(url));
        assertTrue(Services.cache.isCached("other"));
        assertFalse(Services.cache.containsItem(url));
    }

    @Test
    public void firstSelectOfAFileNotRegisteredKeepsGatheredItemsAndLoadsTheFile() throws Exception {
        write("a", "loaded");
        Services.cache.setItemState(url, QUEUED);
        // With no registered map, the file on disk is loaded and the items set earlier are kept.
        Services.cache.selectFile("a");
        Services.run();
        assertTrue(Services.cache.isCached("loaded"));
        assertTrue(Services.cache.containsItem(url));
    }

    @Test
    public void requestLoadMergesOtherFileIntoCurrentAndDeletesIt() throws Exception {
        AudioCacheMap old = new AudioCacheMap(10, null);
        // Example: k1 is downloaded only in "old" and k2 only in "a", so after the merge each key
        // takes the path of its downloaded copy, and k3 stays.
        old.setPath("k1", "/old/k1.mp3"); // downloaded only in the old file
        old.setFlag("k1", true);
        old.setValue("k2", 1);
        old.save(app, "old");
        AudioCacheMap current = selectWith("a", "k2", new File("/a/k2.mp3")); // downloaded only here
        current.setValue("k1", 1);
        current.setValue("k3", 1);

        Services.cache.requestLoad("old");
        // "gone" has no file, so only one LOADED event is expected.
        Services.cache.requestLoad("gone");
        Services.run();
        assertEquals(asList("LOADED"), events);
        assertEquals("/old/k1.mp3", Services.cache.getItemPath("k1"));
        assertTrue(Services.cache.isCached("k1"));
        assertEquals("/a/k2.mp3", Services.cache.getItemPath("k2"));
        assertTrue(Services.cache.isCached("k2"));
        assertTrue(Services.cache.containsItem("k3"));
        // A merged file is deleted and unregistered.
        assertFalse(app.getFileStreamPath("old").exists());
        assertNull(AudioCacheService.getCache("old"));

        // a merged or missing file is not asked for again
        Services.cache.requestLoad("old");
        Services.cache.requestLoad("gone");
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void mergeFromKeepsOwnItemUnlessOnlyTheOtherIsDownloaded() {
        AudioCacheMap mine = new AudioCacheMap(10, null);
        AudioCacheMap other = new AudioCacheMap(10, null);
        mine.setValue("neither", 1);
        other.setValue("neither", 2);
        mine.setPath("both", "/mine.mp3");
        mine.setFlag("both", true);
        other.setPath("both", "/other.mp3");
        other.setFlag("both", true);
        mine.mergeFrom(other);
        assertEquals(1, mine.getItem("neither").value);
        assertEquals("/mine.mp3", mine.getPath("both"));
    }

    @Test
    public void downloadEndingAfterItsFileWasSwitchedAwayIsWrittenIntoThatFile() throws Exception {
        select("a");
        Services.cache.startDownload(url, false, true, play());
        // The file is switched before the download runs, yet the result must go into "a", not the
        // current "b".
        Services.cache.selectFile("b");
        Services.run();
        assertTrue(read("a").isDownloaded(url));
        assertFalse(Services.cache.containsItem(url));
        assertTrue(events.contains("DOWNLOADED"));
        assertTrue(played());
        assertFalse(foreground());
    }

    @Test
    public void duplicateRequestIsOneDownloadAndForegroundLastsUntilTheLastEnds() {
        select("a");
        String other = url.replace("song", "other");
        assertTrue(Services.cache.startDownload(url, false, false, null));
        assertTrue(Services.cache.startDownload(url, false, false, null));
        assertTrue(Services.cache.startDownload(other, false, false, null));
        // Only the first intent is run, so the second download is still pending and the
        // notification stays up.
        Services.start(shadowOf(app).getNextStartedService());
        shadowOf(getMainLooper()).idle();
        assertTrue(foreground());

        // The duplicate url produced no second intent, and no save was queued between the two
        // downloads.
        Intent next = shadowOf(app).getNextStartedService(); // neither a second url nor a save
        assertEquals(other, next.getStringExtra(X + "FROM_URI"));
        Services.start(next);
        Services.run();
        assertFalse(foreground());
        // The cache file is saved once, after the last download ends.
        assertEquals(1, Collections.frequency(events, "SAVED"));
    }

    @Test
    public void boundCallsChangeTheCurrentItems() {
        // Only the two state changes broadcast; value and flag changes are silent.
        Services.cache.setItemValueAndState(url, 7, QUEUED);
        Services.cache.setItemValue(url, 8);
        Services.cache.setItemFlag(url, true);
        Services.cache.setItemState(url, ERROR);
        Services.run();
        assertEquals(asList("queued", "error"), events);
        CacheItem item = Services.cache.getCacheItem(url);
        assertEquals(8, item.value);
        assertEquals(ERROR, item.state);
        assertTrue(item.flag);
        // The flag alone does not make the item cached; it also needs a path.
        assertFalse(Services.cache.isCached(url)); // flagged, but no path
        assertEquals(url, Services.cache.getItemKey(url));
        assertFalse(Services.cache.containsItem("other"));
        // The cache is named after the external music directory.
        assertEquals(musicDir().getPath(), Services.cache.getCacheName());
    }

    @Test
    public void mapPastItsSizeDropsLeastRecentlyUsedAndDeletesItsFile() throws Exception {
        File song = songFile();
        File album = nonEmptyDir();
        // Holds at most two items, so the third and fourth keys each evict one.
        AudioCacheMap map = new AudioCacheMap(2, null);
        map.setPath("k1", song.getPath());
        map.setFlag("k1", true);
        map.setPath("k2", album.getPath());
        map.setFlag("k2", true);
        AudioCacheService.registerCache("a", map);
        Services.cache.selectFile("a"); // the map reports to the service now
        // Reading k1 touches it, so k3 evicts k2 and k4 evicts k1.
        Services.cache.isCached("k1"); // k2 is the least recently used
        Services.cache.setItemValue("k3", 1);
        Services.cache.setItemValue("k4", 1);
        Services.run();
        // Evicting k2 fails to delete the non-empty directory and broadcasts an error, while
        // evicting k1 deletes its file; both keys leave the map anyway.
        assertEquals(asList("ERROR Unable to delete " + album.getPath(), "DELETED"), events);
        assertFalse(song.exists());
        assertFalse(Services.cache.containsItem("k1"));
        assertFalse(Services.cache.containsItem("k2"));
    }

    /**
     * An explicit intent to AudioCacheService with the given action suffix.
     */
    private Intent cacheIntent(String action) {
        return new Intent("com.dalrovia.bestsongs.AudioCache.action." + action, null, app,
                AudioCacheService.class);
    }

    /**
     * Takes the next started intent, so the call order in a test decides which request it wraps.
     */
    private IntentServiceController<FileDownloader> downloader() {
        return Robolectric.buildIntentService(FileDownloader.class,
                shadowOf(app).getNextStartedService()).create();
    }

    /** Selects a file not saved yet, and forgets the load's FILE_NOT_FOUND error. */
    private void select(String name) {
        Services.cache.selectFile(name);
        Services.run();
        events.clear();
    }

    /** Selects a registered map holding the key downloaded to the file. */
    private AudioCacheMap selectWith(String name, String key, File file) {
        // Capacity 10 is more than any test here uses.
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setPath(key, file.getPath());
        map.setFlag(key, true);
        AudioCacheService.registerCache(name, map);
        Services.cache.selectFile(name);
        return map;
    }

    /**
     * The stored path need not exist; the test only checks that the key loads as cached.
     */
    private void write(String name, String downloadedKey) throws Exception {
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setPath(downloadedKey, "/music/" + downloadedKey + ".mp3");
        map.setFlag(downloadedKey, true);
        map.save(app, name);
    }

    private AudioCacheMap read(String name) throws Exception {
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.load(app, name);
        return map;
    }

    private File musicDir() {
        return app.getExternalFilesDir(Environment.DIRECTORY_MUSIC);
    }

    private File songFile() throws IOException {
        File song = new File(musicDir(), "song.mp3");
        Files.write(song.toPath(), SONG);
        return song;
    }

    /**
     * The "track" subdirectory keeps "album" non-empty, so deleting it fails.
     */
    private File nonEmptyDir() {
        File album = new File(musicDir(), "album");
        new File(album, "track").mkdirs();
        return album;
    }

    /**
     * played checks for this broadcast among those the app sent.
     */
    private PendingIntent play() {
        return PendingIntent.getBroadcast(app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
    }

    private boolean played() {
        return shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "play".equals(i.getAction()));
    }

    private org.robolectric.shadows.ShadowNotificationManager notifications() {
        return shadowOf(app.getSystemService(NotificationManager.class));
    }

    private boolean foreground() {
        return notifications().getNotification(R.id.audio_download_notification) != null;
    }
}
