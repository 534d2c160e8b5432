/*
 * Drives the AudioPlayer activity under Robolectric through listing, playing, downloading,
 * track-info dialogs and deleting songs, and checks what the user would see. setUp calls
 * Services.setUp, clears the picture shadow's static fields and records every media player
 * created. Each test builds the activity through start, then moves work forward by hand.
 * Services.run runs started services, idling the main looper delivers posted results, and runTask
 * releases held AsyncTasks in a chosen order. Helpers stand in for a finished download (cache), a
 * laid-out row (row) and a long-press menu choice (pick); assertPlaying and assertTrackInfo read
 * the newest player and alert dialog.
 */
package com.dalrovia.bestsongs;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_GENRE;
import static android.os.Looper.getMainLooper;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioPlayerTest {
    /**
     * Url of the first bundled song, which is row 0 whenever start is given null.
     */
    private static final String SONG = "https://songs.example.com/morning-light.mp3";

    /** Robolectric's retriever has no embedded picture: this one returns the test's. */
    @Implements(MediaMetadataRetriever.class)
    public static class PictureRetriever extends ShadowMediaMetadataRetriever {
        /**
         * Static because Robolectric makes the shadow instance itself, so tests can reach it only
         * through these fields; setUp clears both, so one test's picture or failure cannot carry
         * into the next.
         */
        static byte[] picture;
        static boolean unreadable;

        @Implementation
        protected byte[] getEmbeddedPicture(int pictureType) {
            // The failure is checked first, so a test that sets unreadable gets the exception even
            // if a picture is also set.
            if (unreadable) {
                throw new IllegalStateException("unreadable picture");
            }
            // Null, as setUp leaves it, reports no embedded picture; pictureType is ignored, so
            // every type gets the same bytes.
            return picture;
        }
    }

    /**
     * Every MediaPlayer shadow made during the test, in creation order; assertPlaying reads the
     * last one, and an empty list means nothing was played.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    /** AsyncTasks held back, for tests that order them. */
    private final List<Runnable> tasks = new ArrayList<>();
    private AudioPlayer activity;
    /**
     * Set only by serve; tearDown stops it so its port is freed between tests.
     */
    private HttpServer server;

    @Before
    public void setUp() {
        PictureRetriever.picture = null;
        PictureRetriever.unreadable = false;
        Services.setUp();
        // Set before any activity is built, since a player is recorded only at the moment it is
        // created.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    @After
    public void tearDown() {
        if (server != null) {
            // stop(0) closes the server at once without waiting for open exchanges.
            server.stop(0);
        }
    }

    @Test
    public void startBindsCacheAndListsBundledSongs() throws IOException {
        // setup() takes the activity through create, start and resume; the cache service it starts
        // is only queued, as the peek below shows, until Services.run.
        activity = Robolectric.buildActivity(AudioPlayer.class).setup().get();
        assertEquals("com.dalrovia.bestsongs.AudioCache.action.START",
                shadowOf(activity.getApplication()).peekNextStartedService().getAction());
        // Running the queued service is what creates the audio_cache map checked next.
        Services.run();
        assertNotNull(AudioCacheService.getCache("audio_cache"));
        // row measures and lays out the list, so view holders and the adapter exist before they
        // are read.
        View first = row(0);
        RecyclerView songs = activity.findViewById(R.id.songs);
        // No playlist file was written beforehand, so the four bundled songs are listed.
        assertEquals(4, songs.getAdapter().getItemCount());
        assertTrue(songs.getLayoutManager() instanceof ColumnGridLayoutManager);
        assertEquals("Morning Light", text(first, android.R.id.text1));
        assertEquals("A slow acoustic opener", text(first, android.R.id.text2));
        // A fresh load of the playlist file shows that the bundled list was also saved there.
        Playlist.PlaylistFile saved = new Playlist.PlaylistFile();
        saved.load(activity, "playlist");
        assertEquals(4, saved.getPlaylist(activity).items.size());
    }

    @Test
    public void clickOnCachedSongPlaysItsFile() throws IOException {
        // start saves a one-song playlist first, so row 0 is Highway rather than a bundled song.
        start("https://songs.example.com/highway.mp3");
        // Called after start because cache needs the audio_cache map that start's Services.run
        // creates.
        String path = cache("https://songs.example.com/highway.mp3");
        View row = row(0);
        assertEquals("Highway", text(row, android.R.id.text1));
        assertEquals("Open road", text(row, android.R.id.text2));
        row.performClick();
        // The click only starts work; Services.run carries it out before the player is checked.
        Services.run();
        assertPlaying(path);
    }

    @Test
    public void clickOnSongNotCachedDownloadsThenPlaysIt() throws IOException {
        // Only the bytes matter: the player is a shadow, and the file is compared byte for byte
        // afterwards.
        byte[] song = "ID3 highway".getBytes(UTF_8);
        String url = serve("audio/mpeg", song);
        start(url);
        row(0).performClick();
        // The download's target path is known before it runs, so the player shadow can be given
        // media info for that path ahead of Services.run, which then downloads and plays.
        String path = AudioCacheService.getCache("audio_cache").getPath(url);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1000, 0));
        Services.run();
        assertArrayEquals(song, Files.readAllBytes(new File(path).toPath()));
        assertPlaying(path);
    }

    @Test
    public void failedDownloadShowsDownloaderMessage() throws IOException {
        // A text/html reply is refused; the downloader's message reaches a toast and no player is
        // ever created.
        start(serve("text/html", "<html>".getBytes(UTF_8)));
        row(0).performClick();
        Services.run();
        assertEquals("Unacceptable content type text/html", ShadowToast.getTextOfLatestToast());
        assertTrue(players.isEmpty());
    }

    @Test
    public void clickOnSongBeingDownloadedCancelsIt() throws IOException {
        start(null);
        // The second click on the same row, while its download is still queued, asks for a cancel;
        // both starts are read back in order below.
        row(0).performClick();
        row(0).performClick();
        ShadowApplication app = shadowOf(activity.getApplication());
        Intent download = app.getNextStartedService();
        Intent cancel = app.getNextStartedService();
        // One downloader gets both: the cancel at once, the queued download after it.
        IntentServiceController<FileDownloader> downloader =
                Robolectric.buildIntentService(FileDownloader.class, download).create();
        // The cancel is handed straight to onStartCommand, as the second start, while the download
        // is still pending.
        downloader.get().onStartCommand(cancel, 0, 2);
        // handleIntent then runs the queued download, which finds it was cancelled.
        downloader.handleIntent();
        // Idling delivers results posted to the main thread before the cache item's state is read.
        shadowOf(getMainLooper()).idle();
        assertEquals(CacheItem.CacheState.CANCELLED, Services.cache.getCacheItem(SONG).state);
    }

    @Test
    public void trackInfoOfTaggedCachedSongShowsItsTags() throws IOException {
        start(null);
        String path = cache(SONG);
        // Tags are keyed by the cached file's path, so they can only be added after cache returns
        // it.
        ShadowMediaMetadataRetriever.addMetadata(path, METADATA_KEY_ARTIST, "Ana Reis");
        ShadowMediaMetadataRetriever.addMetadata(path, METADATA_KEY_ALBUM, "Dawn");
        ShadowMediaMetadataRetriever.addMetadata(path, METADATA_KEY_GENRE, "Folk");
        // The song is cached, so its tags are read in the background and a progress dialog shows
        // first.
        pick(0, R.id.track_info);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        // Idling runs the lookup and posts its result, which takes the progress dialog away and
        // shows the info dialog.
        shadowOf(getMainLooper()).idle();
        // Robolectric's removeDialog forgets the dialog without closing it.
        assertNull(shadowOf(activity).getDialogById(3));
        // Message lines: artist, album, genre, description, a blank line, then the artwork line.
        assertTrackInfo("Morning Light", "Ana Reis\nDawn\nFolk\nA slow acoustic opener\n\nNo artwork");
    }

    @Test
    public void trackInfoWithoutTagsShowsTitleAndDescription() throws IOException {
        start(null);
        cache(SONG);
        pick(0, R.id.track_info);
        shadowOf(getMainLooper()).idle();
        // Without tags only the description stays above the artwork line.
        assertTrackInfo("Morning Light", "A slow acoustic opener\n\nNo artwork");
        // A song not cached is not looked up: its dialog shows at once.
        pick(1, R.id.track_info);
        // No artwork line is added for this song either, only its description.
        assertTrackInfo("River Road", "Guitar and harmonica");
    }

    @Test
    public void unreadableSongShowsToastInsteadOfTrackInfo() throws IOException {
        start(null);
        // The retriever fails for the cached file's path, as if the file could not be read.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(cache(SONG)),
                new IllegalArgumentException("unreadable"));
        pick(0, R.id.track_info);
        Dialog progress = ShadowDialog.getLatestDialog();
        shadowOf(getMainLooper()).idle();
        assertNull(shadowOf(activity).getDialogById(3));
        // No info dialog replaces the progress dialog; the failure shows only as a toast.
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancellingProgressDialogStopsTrackInfoLookup() throws IOException {
        start(null);
        cache(SONG);
        // The lookup's tasks are held back so that the cancel comes before their results.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        pick(0, R.id.track_info);
        Dialog progress = ShadowDialog.getLatestDialog();
        // Cancelled before any held task has run.
        progress.cancel();
        shadowOf(getMainLooper()).idle();
        runTask(0);
        runTask(0);
        // Neither task's result opens a dialog after the cancel.
        assertSame(progress, ShadowDialog.getLatestDialog());
    }

    @Test
    @Config(shadows = PictureRetriever.class)
    public void trackInfoShowsEmbeddedArtwork() throws IOException {
        // A 3 by 2 px PNG; a shown icon 3 px wide proves it came from this picture.
        PictureRetriever.picture = png(3, 2);
        start(null);
        cache(SONG);
        pick(0, R.id.track_info);
        shadowOf(getMainLooper()).idle();
        // With artwork found, no artwork line follows the description.
        assertEquals(3, icon(assertTrackInfo("Morning Light", "A slow acoustic opener")).getWidth());
    }

    @Test
    @Config(shadows = PictureRetriever.class)
    public void artworkReadErrorShowsItsMessageOtherCodesLeaveIt() throws IOException {
        // Reading the picture throws, so the artwork message takes the picture's place.
        PictureRetriever.unreadable = true;
        start(null);
        cache(SONG);
        pick(0, R.id.track_info);
        shadowOf(getMainLooper()).idle();
        assertTrackInfo("Morning Light", "A slow acoustic opener\n\nUnable to read the artwork");
        // ArtworkLoader sends only -1 and -3; any other code leaves the message alone.
        new AudioPlayer$16(activity, null).onStatus("Other", 0);
        assertEquals("Unable to read the artwork", activity.artworkMessage);
    }

    @Test
    @Config(shadows = PictureRetriever.class)
    public void lateArtworkRebuildsOnlyTheShownDialogOfItsSong() throws IOException {
        PictureRetriever.picture = png(3, 2);
        start(null);
        cache(SONG);
        // From here AsyncTasks are queued in tasks in the order the activity starts them, and do
        // not run until runTask.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        // Tasks: 0 reads the artwork, 1 the tags. The dialog closed before the artwork stays closed.
        pick(0, R.id.track_info);
        // Only the tags task runs, so the dialog shows without artwork.
        runTask(1);
        AlertDialog dialog = assertTrackInfo("Morning Light", "A slow acoustic opener");
        dialog.dismiss();
        shadowOf(getMainLooper()).idle();
        // The artwork arrives after the dismiss; the closed dialog is not shown again and no new
        // dialog is made.
        runTask(0);
        assertSame(dialog, ShadowDialog.getLatestDialog());
        assertFalse(dialog.isShowing());
        // The dialog shown before the artwork is rebuilt with it.
        pick(0, R.id.track_info);
        // The list was emptied above, so this pick's two tasks are again artwork at 0 and tags at
        // 1.
        runTask(1);
        assertNull(icon(assertTrackInfo("Morning Light", "A slow acoustic opener")));
        runTask(0);
        assertEquals(3, icon(assertTrackInfo("Morning Light", "A slow acoustic opener")).getWidth());
        // Artwork for a song no longer asked about is ignored.
        pick(0, R.id.track_info);
        // River Road is not cached and adds no tasks, so both runs below belong to the first song,
        // and neither its tags nor its artwork replaces the River Road dialog.
        pick(1, R.id.track_info);
        runTask(0);
        runTask(0);
        assertNull(icon(assertTrackInfo("River Road", "Guitar and harmonica")));
    }

    @Test
    public void deleteDownloadRemovesCachedFile() throws IOException {
        start(null);
        File file = new File(cache(SONG));
        // Idling runs whatever the deletion posted to the main thread before the checks.
        pick(0, R.id.delete_download);
        shadowOf(getMainLooper()).idle();
        assertFalse(file.exists());
        // Both the file and the cache's flag for the url are cleared.
        assertFalse(Services.cache.isCached(SONG));
    }

    /** Serves body as the song of type from a server on 127.0.0.1, and returns its url. */
    private String serve(String type, byte[] body) throws IOException {
        // Port 0 lets the system choose a free port, which is read back for the url.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only this path is served; any other path gets no handler.
        server.createContext("/highway.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", type);
            // The length is sent ahead, so the body is sent with a fixed length rather than
            // chunked.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/highway.mp3";
    }

    /** Starts the player, on a saved playlist "Road Trip" with one song at url unless it is null. */
    private void start(String url) throws IOException {
        if (url != null) {
            // Saved before the activity is built, so the activity lists this playlist instead of
            // the bundled songs.
            Playlist playlist = new Playlist("trip", "Road Trip");
            playlist.items.add(new AudioItem(url, "Highway", "Open road", "audio/mpeg"));
            new Playlist.PlaylistFile(playlist).save(RuntimeEnvironment.getApplication(), "playlist");
        }
        activity = Robolectric.buildActivity(AudioPlayer.class).setup().get();
        // Runs the services the activity started, which creates the cache map that cache needs.
        Services.run();
    }

    /** Marks url downloaded to a real file in the bound cache, as a finished download does. */
    private static String cache(String url) throws IOException {
        AudioCacheMap map = AudioCacheService.getCache("audio_cache");
        // createPath gives where a download of url would go; its parent folder may not exist yet.
        File file = new File(map.createPath(url));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), "ID3".getBytes(UTF_8));
        map.setPath(url, file.getPath());
        // Recorded in the map and flagged in the cache, as a finished download leaves it.
        Services.cache.setItemFlag(url, true);
        // Media info lets the shadow player open and play this path.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        return file.getPath();
    }

    private View row(int position) {
        RecyclerView songs = activity.findViewById(R.id.songs);
        // RecyclerView makes view holders only after measure and layout; without them
        // findViewHolderForAdapterPosition finds no holder.
        songs.measure(0, 0);
        songs.layout(0, 0, 1000, 2000);
        return songs.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Long-presses a row and picks itemId from its menu. */
    private void pick(int position, int itemId) {
        // performLongClick returns true only if a listener handled it, so the assert shows the row
        // has a menu.
        assertTrue(row(position).performLongClick());
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The menu's listener is called directly with the item, as a tap on that item would call
        // it.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(itemId));
    }

    private void runTask(int index) {
        // remove shifts later tasks down, so two runTask(0) calls run the first two tasks in
        // order; idling then delivers what the task posted.
        tasks.remove(index).run();
        shadowOf(getMainLooper()).idle();
    }

    private void assertPlaying(String path) {
        // The newest player is the one started by the last click.
        ShadowMediaPlayer player = players.get(players.size() - 1);
        assertEquals(DataSource.toDataSource(path), player.getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        // The playing notification carries the playlist name as its title and the song title as
        // its text.
        Notification notification = shadowOf((NotificationManager)
                activity.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        assertEquals("Road Trip", String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertEquals("Highway", String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)));
    }

    private static AlertDialog assertTrackInfo(String title, String message) {
        // Only the latest alert dialog is checked; its title and message are read through its
        // shadow as strings.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(title, String.valueOf(shadowOf(dialog).getTitle()));
        assertEquals(message, String.valueOf(shadowOf(dialog).getMessage()));
        return dialog;
    }

    private static Bitmap icon(Dialog dialog) {
        Drawable icon = ((ImageView) dialog.findViewById(android.R.id.icon)).getDrawable();
        // Null when there is no drawable or it is not a bitmap, which the tests read as no artwork
        // shown.
        return icon instanceof BitmapDrawable ? ((BitmapDrawable) icon).getBitmap() : null;
    }

    private static byte[] png(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so Bitmap.compress ignores the quality of 100.
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}
