/*
 * A Playlist holds an id, a name, optional text fields and an ordered list of AudioItems.
 * PlaylistFile writes one as a single JSON object with a save timestamp into the app's private
 * files and reads it back. PlaylistExpander assembles one from parallel arrays. Both nested
 * classes keep their progress in a volatile LoaderState that another thread can set to CANCELLED;
 * their loops check it between steps and return early, leaving the previous result in place. A
 * PlaylistFile made with the empty constructor has no playlist until a load succeeds, so save must
 * not be called before then, because save reads the playlist's fields.
 */
package com.dalrovia.bestsongs;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A named list of songs. PlaylistFile keeps one in the app's private files, and PlaylistExpander
 * builds one from string arrays.
 */
public class Playlist {
    /**
     * Written and read as the required JSON key "id"; a file without it fails to load.
     */
    final String id;
    final String name;
    /**
     * These four are optional: a null value is left out of the saved JSON and comes back as null
     * on load.
     */
    String description;
    String artwork;
    String author;
    String category;
    /** Empty until the playlist is expanded. */
    final List<AudioItem> items = new ArrayList<>();

    /**
     * Items start empty; the loader and the expander append to them one by one.
     */
    Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * One playlist file in the app's private files, in JSON with the time it was saved.
     */
    static class PlaylistFile {
        /**
         * A job goes from PENDING to RUNNING and then to DONE or FAILED; only code outside these
         * methods sets CANCELLED.
         */
        enum LoaderState {PENDING, RUNNING, DONE, FAILED, CANCELLED}

        /** Set to CANCELLED from another thread to stop a load. */
        volatile LoaderState state = LoaderState.PENDING;
        /** Time the file was saved, in milliseconds. */
        long timestamp;
        /**
         * Set by the constructor for a save, or by a load that parsed the whole file; a failed or
         * cancelled load leaves the earlier value.
         */
        private Playlist playlist;

        /**
         * Used for loading; getPlaylist returns null until a load finishes.
         */
        PlaylistFile() {
        }

        PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Throws FileNotFoundException when the file is missing and an IOException when it
         * cannot be read as text. Content that holds no playlist ends FAILED.
         */
        void load(Context context, String fileName) throws IOException {
            // Setting RUNNING first overwrites a CANCELLED set before the call, so a cancel only
            // counts once the load is running.
            state = LoaderState.RUNNING;
            StringBuilder text = new StringBuilder();
            // The strict UTF-8 decoder reports malformed bytes as an IOException instead of
            // replacing them. A missing file throws from openFileInput inside the resource clause,
            // so the catch below marks it FAILED too.
            try (Reader reader = new InputStreamReader(context.openFileInput(fileName),
                    StandardCharsets.UTF_8.newDecoder())) {
                char[] buffer = new char[4096];
                int count;
                while ((count = reader.read(buffer)) != -1) {
                    // Checked once per chunk of up to 4096 chars; the early return leaves state
                    // CANCELLED, the playlist untouched, and the reader closed.
                    if (state == LoaderState.CANCELLED) {
                        return;
                    }
                    text.append(buffer, 0, count);
                }
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
            // The result is built in a local Playlist and published only at the end, so a parse
            // error halfway keeps the old playlist and timestamp.
            try {
                JSONObject json = new JSONObject(text.toString());
                // getString throws JSONException when "id" or "name" is missing; that lands in the
                // catch below as FAILED.
                Playlist loaded = new Playlist(json.getString("id"), json.getString("name"));
                // optString with a null fallback gives null for an absent key, which is how null
                // fields survive a save and reload.
                loaded.description = json.optString("description", null);
                loaded.artwork = json.optString("artwork", null);
                loaded.author = json.optString("author", null);
                loaded.category = json.optString("category", null);
                // "items" must be present and be an array; each element must be an object with a
                // "url".
                JSONArray items = json.getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    // Cancelling between items stops the parse with no partial playlist published.
                    if (state == LoaderState.CANCELLED) {
                        return;
                    }
                    JSONObject item = items.getJSONObject(i);
                    loaded.items.add(new AudioItem(item.getString("url"),
                            item.optString("title", null), item.optString("description", null),
                            item.optString("type", null)));
                }
                // "timestamp" is also required, so a file without it fails even after every item
                // parsed.
                timestamp = json.getLong("timestamp");
                playlist = loaded;
                state = LoaderState.DONE;
            } catch (JSONException e) {
                // Bad JSON is not thrown, unlike read errors: the caller learns of it only through
                // hasFailed.
                state = LoaderState.FAILED;
            }
        }

        /**
         * Returns whatever is held now and does not wait for a running load.
         */
        Playlist getPlaylist(Context context) {
            return playlist;
        }

        /**
         * Any earlier file with this name is replaced, because MODE_PRIVATE opens it for
         * overwriting.
         */
        void save(Context context, String fileName) throws IOException {
            state = LoaderState.RUNNING;
            try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                // The timestamp is taken at save time and stored inside the JSON, so a later load
                // restores this same value.
                timestamp = System.currentTimeMillis();
                JSONObject json = new JSONObject();
                json.put("timestamp", timestamp);
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                // JSONObject.put with a null value removes the key, so null fields are simply
                // absent from the file.
                json.put("description", playlist.description);
                json.put("artwork", playlist.artwork);
                json.put("author", playlist.author);
                json.put("category", playlist.category);
                JSONArray items = new JSONArray();
                for (AudioItem audioItem : playlist.items) {
                    JSONObject item = new JSONObject();
                    item.put("url", audioItem.url);
                    item.put("title", audioItem.title);
                    item.put("description", audioItem.description);
                    item.put("type", audioItem.type);
                    items.put(item);
                }
                json.put("items", items);
                // Encoded as UTF-8 to match the strict decoder in load.
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                state = LoaderState.DONE;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
        }

        boolean isPending() {
            return state == LoaderState.PENDING;
        }

        boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        boolean hasFailed() {
            return state == LoaderState.FAILED;
        }
    }

    /**
     * Builds a playlist with the given id, name and fields, one item per file.
     */
    static class PlaylistExpander {
        private final String id;
        private final String name;
        /**
         * Copied into the playlist during expand, so they must be set before expand is called.
         */
        String description;
        String artwork;
        String author;
        String category;
        /**
         * Private, so cancel is the only way from outside to change it.
         */
        private volatile PlaylistFile.LoaderState state = PlaylistFile.LoaderState.PENDING;
        /**
         * Assigned only when an expansion completes; build still hides it unless the state is
         * DONE.
         */
        private Playlist playlist;

        PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /** Arrays of unequal length fail the expansion. */
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                String[] trackTypes) {
            // Like load, this overwrites a CANCELLED set before the call.
            state = PlaylistFile.LoaderState.RUNNING;
            // For example, three files with two titles sets FAILED and builds nothing, since items
            // pair entries by index.
            if (files.length != titles.length || files.length != descriptions.length
                    || files.length != trackTypes.length) {
                state = PlaylistFile.LoaderState.FAILED;
                return this;
            }
            // Each call makes a new Playlist, so expanding twice gives two separate objects.
            Playlist expanded = new Playlist(id, name);
            expanded.description = description;
            expanded.artwork = artwork;
            expanded.author = author;
            expanded.category = category;
            for (int i = 0; i < files.length; i++) {
                // A cancel from another thread stops between items and leaves any earlier playlist
                // as it was.
                if (state == PlaylistFile.LoaderState.CANCELLED) {
                    return this;
                }
                expanded.items.add(new AudioItem(files[i], titles[i], descriptions[i],
                        trackTypes[i]));
            }
            playlist = expanded;
            state = PlaylistFile.LoaderState.DONE;
            // Returns itself so a caller can write expand(...).build().
            return this;
        }

        /** Null when the expansion failed or was cancelled. */
        Playlist build() {
            // A cancel after a finished expansion makes this return null even though playlist is
            // set.
            return state == PlaylistFile.LoaderState.DONE ? playlist : null;
        }

        void cancel() {
            state = PlaylistFile.LoaderState.CANCELLED;
        }

        boolean isPending() {
            return state == PlaylistFile.LoaderState.PENDING;
        }

        boolean isRunning() {
            return state == PlaylistFile.LoaderState.RUNNING;
        }

        boolean isCancelled() {
            return state == PlaylistFile.LoaderState.CANCELLED;
        }
    }
}
