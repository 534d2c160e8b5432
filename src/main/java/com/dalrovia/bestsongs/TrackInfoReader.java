package com.dalrovia.bestsongs;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads the artist, album and genre of a song file off the main thread. The listener gets null
 * when the file has none of them; a failed read runs the error task instead.
 */
final class TrackInfoReader extends AsyncTask<String, Void, TrackInfo> {
    private final TrackInfoListener listener;
    private final Runnable errorTask;
    private boolean failed;

    TrackInfoReader(TrackInfoListener listener, Runnable errorTask) {
        this.listener = listener;
        this.errorTask = errorTask;
    }

    @Override
    protected TrackInfo doInBackground(String... paths) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(paths[0]);
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            if (artist == null && album == null && genre == null) {
                return null;
            }
            return new TrackInfo(artist, album, genre);
        } catch (RuntimeException e) {
            failed = true;
            return null;
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        if (failed) {
            errorTask.run();
        } else {
            listener.onTrackInfo(info);
        }
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            // nothing more to free
        }
    }
}
