/*
 * Decodes the embedded picture of the file named by the first argument on a background thread,
 * then reports on the main thread through Callback: onArtworkLoaded with the bitmap, or onStatus
 * with a localized message and the failure code.
 */
package com.dalrovia.bestsongs;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Reads the picture embedded in a song file off the main thread. A file that cannot be read
 * reports code -1 and a file without a picture code -3, each with a message.
 */
final class ArtworkLoader extends AsyncTask<String, Void, ArtworkInfo> {
    interface Callback {
        void onArtworkLoaded(ArtworkInfo info);

        void onStatus(String message, int code);
    }

    private final Resources resources;
    private final Callback callback;
    /**
     * Stays 0 on success; doInBackground sets it and onPostExecute, which AsyncTask runs on the
     * main thread afterwards, reads it.
     */
    private int code;

    ArtworkLoader(Resources resources, Callback callback) {
        this.resources = resources;
        this.callback = callback;
    }

    @Override
    protected ArtworkInfo doInBackground(String... paths) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only paths[0] is read; with no argument the index error is a RuntimeException and is
            // reported as -1.
            retriever.setDataSource(paths[0]);
            byte[] picture = retriever.getEmbeddedPicture();
            // A missing picture and bytes that fail to decode both end as code -3.
            Bitmap bitmap = picture == null ? null
                    : BitmapFactory.decodeByteArray(picture, 0, picture.length);
            if (bitmap == null) {
                code = -3;
                return null;
            }
            return new ArtworkInfo(bitmap);
        } catch (RuntimeException e) {
            code = -1;
            return null;
        } finally {
            TrackInfoReader.release(retriever);
        }
    }

    @Override
    protected void onPostExecute(ArtworkInfo info) {
        if (info != null) {
            callback.onArtworkLoaded(info);
        } else {
            callback.onStatus(resources.getString(code == -1
                    ? R.string.unable_to_read_artwork : R.string.no_artwork), code);
        }
    }
}
