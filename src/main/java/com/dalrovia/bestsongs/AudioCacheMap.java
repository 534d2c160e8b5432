package com.dalrovia.bestsongs;

import android.content.Context;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The items of one audio cache file, keyed by url and kept least recently used first. When the map
 * grows past its maximum size the eldest item is dropped and its downloaded file is deleted. The
 * methods are synchronized, since the loader, saver and updater use maps on worker threads.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleteResult(String key, String path, boolean result);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * The download folder, handed in by AudioCacheService.onCreate.
     */
    private static File directory;

    StatusListener statusListener;
    DeleteListener deleteListener;

    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int maxSize, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // access order, so iteration runs from the least recently used item
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() > maxSize) {
                    deleteDownloadedFile(eldest.getValue());
                    return true;
                }
                return false;
            }
        };
    }

    public static void setDirectory(File dir) {
        directory = dir;
    }

    public String getDirectory() {
        return (directory != null) ? directory.getAbsolutePath() : "";
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /**
     * The stored item, or CacheItem.empty() when the key is absent.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getState(String key) {
        return getItem(key).state;
    }

    public synchronized String getKey(String key) {
        return getItem(key).key;
    }

    public synchronized String getPath(String key) {
        return getItem(key).path;
    }

    /**
     * True when the item is flagged as downloaded and has a path.
     */
    public synchronized boolean isDownloaded(String key) {
        return isDownloaded(items.get(key));
    }

    public void setState(String key, CacheItem.CacheState state) {
        synchronized (this) {
            obtain(key).state = state;
        }
        reportStatus(key, state);
    }

    public void setValueAndState(String key, int value, CacheItem.CacheState state) {
        synchronized (this) {
            CacheItem item = obtain(key);
            item.value = value;
            item.state = state;
        }
        reportStatus(key, state);
    }

    public synchronized void setFlag(String key, boolean flag) {
        obtain(key).flag = flag;
    }

    public synchronized void setValue(String key, int value) {
        obtain(key).value = value;
    }

    public synchronized void setPath(String key, String path) {
        obtain(key).path = path;
    }

    /**
     * The path of a file in the download folder, named after the url's last path segment.
     */
    public String createPath(String url) {
        String name = Uri.parse(url).getLastPathSegment();
        if ((name == null) || name.isEmpty()) {
            name = Integer.toHexString(url.hashCode());
        }
        return new File(getDirectory(), name).getAbsolutePath();
    }

    /**
     * Adds the other map's items that this one lacks, and takes the other's item where only that
     * one is downloaded.
     */
    public void mergeFrom(AudioCacheMap other) {
        List<CacheItem> others = other.copyItems();
        synchronized (this) {
            for (CacheItem item : others) {
                CacheItem mine = items.get(item.key);
                if ((mine == null) || (!isDownloaded(mine) && isDownloaded(item))) {
                    items.put(item.key, item);
                }
            }
        }
    }

    /**
     * Replaces the items with those of the cache file in the app's private files. A missing file
     * throws FileNotFoundException.
     */
    public synchronized void load(Context context, String fileName) throws IOException, JSONException {
        StringBuilder text = new StringBuilder();
        BufferedReader reader = new BufferedReader(
                new InputStreamReader(context.openFileInput(fileName), "UTF-8"));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                text.append(line);
            }
        } finally {
            reader.close();
        }

        JSONArray array = new JSONArray(text.toString());
        items.clear();
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            CacheItem item = new CacheItem(object.getString("key"),
                    object.optString("path", ""),
                    object.optInt("value", 0),
                    object.optBoolean("flag", false),
                    CacheItem.CacheState.valueOf(object.optString("state", "READY")));
            items.put(item.key, item);
        }
    }

    /**
     * Writes the items, least recently used first, to the cache file in the app's private files.
     */
    public synchronized void save(Context context, String fileName) throws IOException, JSONException {
        JSONArray array = new JSONArray();
        for (CacheItem item : items.values()) {
            JSONObject object = new JSONObject();
            object.put("key", item.key);
            object.put("path", item.path);
            object.put("value", item.value);
            object.put("flag", item.flag);
            object.put("state", item.state.name());
            array.put(object);
        }

        Writer writer = new OutputStreamWriter(
                context.openFileOutput(fileName, Context.MODE_PRIVATE), "UTF-8");
        try {
            writer.write(array.toString());
        } finally {
            writer.close();
        }
    }

    private synchronized List<CacheItem> copyItems() {
        List<CacheItem> copies = new ArrayList<>(items.size());
        for (CacheItem item : items.values()) {
            copies.add(new CacheItem(item.key, item.path, item.value, item.flag, item.state));
        }
        return copies;
    }

    /**
     * The item for the key, added as a new READY item when missing.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(key, "", 0, false, CacheItem.CacheState.READY);
            items.put(key, item);
        }
        return item;
    }

    private static boolean isDownloaded(CacheItem item) {
        return (item != null) && item.flag && (item.path != null) && !item.path.isEmpty();
    }

    private void deleteDownloadedFile(CacheItem item) {
        if (isDownloaded(item)) {
            File file = new File(item.path);
            boolean deleted = file.delete() || !file.exists();
            if (deleteListener != null) {
                deleteListener.onDeleteResult(item.key, item.path, deleted);
            }
        }
    }

    private void reportStatus(String key, CacheItem.CacheState state) {
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, state);
        }
    }
}
