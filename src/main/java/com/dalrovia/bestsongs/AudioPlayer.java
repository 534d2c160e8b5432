/*
 * Binds AudioCacheService, selects the "audio_cache" file once connected, and shows the current
 * playlist, loading it from the "playlist" file or, when none exists, asking PlaylistManager to
 * build it from string-array resources. A tap plays a cached song through AudioService, cancels a
 * queued or downloading one, and otherwise starts a download with autoplay on and a pending play
 * intent. For a cached song, ArtworkLoader and TrackInfoReader run while dialog 3 shows progress,
 * and dialog 2, rebuilt through prepareTrackInfoDialog, shows the result. Every cache call is
 * skipped while cacheControl is null.
 */
package com.dalrovia.bestsongs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * The player screen: lists the songs of the current playlist, downloads a song into the audio
 * cache and plays it, and shows a song's track info and artwork.
 */
public class AudioPlayer extends AppCompatActivity {
    /**
     * Used both when selecting the file on connect and in every play intent, so both refer to one
     * cache file.
     */
    private static final String AUDIO_CACHE_FILENAME = "audio_cache";
    private static final String PLAYLIST_FILENAME = "playlist";
    /**
     * PlaylistManager's extra keys are built from this prefix, both in the EXPAND intent and when
     * reading STATUS.
     */
    private static final String EXTRA_PREFIX = "com.dalrovia.bestsongs.PlaylistManager.extra.";

    /**
     * Read by applyTrackInfo, which joins all but trackTitle into trackInfoMessage; trackTitle
     * becomes dialog 2's title.
     */
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String trackComment;
    String trackDescription;
    /**
     * Cleared when dialog 2 is dismissed; while it is true, showArtwork rebuilds and reshows
     * dialog 2 so late artwork appears.
     */
    boolean trackInfoShown;
    /**
     * Appended to dialog 2's message, after a blank line, only when no artwork bitmap is held.
     */
    String artworkMessage;

    private String trackInfoMessage;
    /**
     * The song whose track info was last asked for; showArtwork ignores results for any other
     * item.
     */
    private AudioItem trackInfoItem;
    private Bitmap artwork;
    /**
     * The dialog 2 instance last built, kept so its dismiss listener can be detached before it is
     * replaced.
     */
    private Dialog trackInfoDialog;
    private TrackInfoReader trackInfoReader;

    /**
     * Null until onServiceConnected and again after onServiceDisconnected.
     */
    private AudioCacheControl cacheControl;
    private LocalBroadcastManager broadcastManager;
    private RecyclerView songsView;
    private final List<AudioItem> songs = new ArrayList<>();

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Only the raw ServiceBinder type is checked at runtime; the type argument is
            // unchecked.
            cacheControl = ((ServiceBinder<AudioCacheControl>) binder).getService();
            // Done at once, so later queries and downloads work on the file named in the play
            // intents.
            cacheControl.selectFile(AUDIO_CACHE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheControl = null;
        }
    };

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String prefix = PlaylistManager.getPrefix() + "broadcast.";
            // No playlist file: a new playlist is made current, and PlaylistManager is asked to
            // expand the song resource arrays into it and save under the same file name the load
            // used.
            if ((prefix + "PLAYLIST_NOT_LOADED").equals(action)) {
                PlaylistManager.setCurrentPlaylist(new Playlist("songs", getString(R.string.app_name)));
                Intent expand = new Intent(PlaylistManager.getPrefix() + "action.EXPAND", null,
                        AudioPlayer.this, PlaylistManager.class);
                expand.putExtra(EXTRA_PREFIX + "FILES_RES_ID", R.array.song_files);
                expand.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", R.array.song_titles);
                expand.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.song_descriptions);
                expand.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.song_types);
                expand.putExtra(EXTRA_PREFIX + "FILENAME", PLAYLIST_FILENAME);
                expand.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
                startService(expand);
            } else if ((prefix + "PLAYLIST_LOADED").equals(action)
                    || (prefix + "PLAYLIST_EXPANDED").equals(action)) {
                // Both cases read the songs from PlaylistManager.getCurrentPlaylist, not from the
                // intent.
                showPlaylist();
            } else if ((prefix + "ERROR").equals(action)) {
                // A missing STATUS extra is formatted into the message as the text null.
                Toast.makeText(AudioPlayer.this, getString(R.string.playlist_error,
                        intent.getStringExtra(EXTRA_PREFIX + "STATUS")), Toast.LENGTH_LONG).show();
            }
        }
    };

    private final BroadcastReceiver cacheErrorReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String message = intent.getStringExtra("com.dalrovia.bestsongs.extra.ERROR_MESSAGE");
            // An empty or missing message is dropped instead of showing a blank toast.
            if (!TextUtils.isEmpty(message)) {
                Toast.makeText(AudioPlayer.this, message, Toast.LENGTH_LONG).show();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_player);
        songsView = findViewById(R.id.songs);
        songsView.setAdapter(new SongsAdapter());

        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Receivers are registered before this method starts any service, so early broadcasts
        // reach them.
        String prefix = PlaylistManager.getPrefix() + "broadcast.";
        IntentFilter filter = new IntentFilter(prefix + "PLAYLIST_LOADED");
        filter.addAction(prefix + "PLAYLIST_NOT_LOADED");
        filter.addAction(prefix + "PLAYLIST_EXPANDED");
        filter.addAction(prefix + "ERROR");
        // An intent matches only if each of its categories is in the filter, so broadcasts
        // carrying CATEGORY_DEFAULT need this line.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(playlistReceiver, filter);
        IntentFilter cacheFilter = new IntentFilter("com.dalrovia.bestsongs.AudioCache.broadcast.ERROR");
        cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(cacheErrorReceiver, cacheFilter);

        Intent cacheIntent = new Intent("com.dalrovia.bestsongs.AudioCache.action.START", null,
                this, AudioCacheService.class);
        // The started service keeps running after onDestroy unbinds; binding is what supplies
        // cacheControl.
        startService(cacheIntent);
        bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);

        // A playlist held from an earlier instance shows at once; otherwise the load's answer
        // arrives through playlistReceiver.
        if (PlaylistManager.getCurrentPlaylist() != null) {
            showPlaylist();
        } else {
            startService(PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new layout manager computes its columns again, so a changed setting is used.
        songsView.setLayoutManager(new ColumnGridLayoutManager(this, 2));
    }

    @Override
    protected void onDestroy() {
        // Undoes what onCreate registered and bound; the started cache service is not stopped
        // here.
        broadcastManager.unregisterReceiver(playlistReceiver);
        broadcastManager.unregisterReceiver(cacheErrorReceiver);
        unbindService(cacheConnection);
        super.onDestroy();
    }

    private void showPlaylist() {
        // getCurrentPlaylist must be non-null here. The items are copied, so the adapter reads
        // this activity's own list.
        songs.clear();
        songs.addAll(PlaylistManager.getCurrentPlaylist().items);
        songsView.getAdapter().notifyDataSetChanged();
    }

    private Intent createPlayIntent(AudioItem item) {
        Intent intent = new Intent("com.dalrovia.bestsongs.AudioService.action.PLAY", null, this,
                AudioService.class);
        // The url is also the song's cache key; the title and cache file name travel with it.
        intent.putExtra("com.dalrovia.bestsongs.extra.FROM_URI", item.url);
        intent.putExtra("com.dalrovia.bestsongs.extra.AUDIO_CACHE_FILENAME", AUDIO_CACHE_FILENAME);
        intent.putExtra("com.dalrovia.bestsongs.extra.TITLE", item.title);
        return intent;
    }

    private void onSongClick(AudioItem item) {
        if (cacheControl == null) {
            return;
        }
        // Example: a cached song plays; QUEUED or DOWNLOADING is cancelled, so a second tap stops
        // a download; any other state, such as READY, starts a download with overwrite off and
        // autoplay on.
        CacheItem.CacheState state = cacheControl.getCacheItem(item.url).state;
        if (cacheControl.isCached(item.url)) {
            startService(createPlayIntent(item));
        } else if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
            cacheControl.cancelDownload(item.url);
        } else {
            // The request code keeps one autoplay intent per song.
            cacheControl.startDownload(item.url, false, true, PendingIntent.getService(this,
                    item.url.hashCode(), createPlayIntent(item), PendingIntent.FLAG_UPDATE_CURRENT));
        }
    }

    private void onSongLongClick(View view, final AudioItem item) {
        PopupMenu menu = new PopupMenu(this, view);
        menu.inflate(R.menu.song);
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                if (menuItem.getItemId() == R.id.track_info) {
                    showTrackInfo(item);
                } else if (cacheControl != null) {
                    cacheControl.deleteItem(item.url);
                }
                return true;
            }
        });
        menu.show();
    }

    /**
     * A cached song shows dialog 3 while its tags and artwork are read; one not cached shows its
     * title and description at once.
     */
    private void showTrackInfo(AudioItem item) {
        // Clearing artwork and its message first keeps a previous song's picture and text out of
        // the new dialog.
        trackInfoItem = item;
        artwork = null;
        artworkMessage = null;
        if (cacheControl != null && cacheControl.isCached(item.url)) {
            String path = cacheControl.getItemPath(item.url);
            showDialog(3);
            // Both run on the same serial executor, so the artwork comes first.
            new ArtworkLoader(getResources(), new AudioPlayer$16(this, item)).execute(path);
            // Only the reader is kept, so cancelTrackInfoLookup can stop it; the artwork loader is
            // never cancelled here.
            trackInfoReader = new TrackInfoReader(new AudioPlayer$17(this, item), new AudioPlayer$19(this));
            trackInfoReader.execute(path);
        } else {
            // Runs directly on the main thread, with no background work.
            new AudioPlayer$18(this, item).run();
        }
    }

    /** Keeps artwork only for the song whose track info was asked for. */
    void showArtwork(AudioItem item, ArtworkInfo info) {
        // Compared by reference, so a late result for an earlier request is dropped.
        if (item == trackInfoItem) {
            artwork = info.bitmap;
            // If dialog 2 is open it is removed and rebuilt with the icon; otherwise the artwork
            // waits for the dialog's next build.
            if (trackInfoShown) {
                prepareTrackInfoDialog();
                showDialog(2);
            }
        }
    }

    void cancelTrackInfoLookup() {
        if (trackInfoReader != null) {
            // With cancel(false) a running read may finish, but AsyncTask then calls onCancelled
            // instead of onPostExecute.
            trackInfoReader.cancel(false);
            // Clearing the field makes a second cancel do nothing.
            trackInfoReader = null;
        }
    }

    /** The dialog's message: the non-empty fields other than the title, one a line. */
    void applyTrackInfo() {
        StringBuilder message = new StringBuilder();
        // Example: artist "A", an empty album and genre "G" give "A\nG", with no leading or
        // trailing newline.
        for (String field : new String[] {trackArtist, trackAlbum, trackGenre, trackComment, trackDescription}) {
            if (!TextUtils.isEmpty(field)) {
                message.append(message.length() > 0 ? "\n" : "").append(field);
            }
        }
        trackInfoMessage = message.toString();
    }

    /** Removes dialog 2 so that the next showDialog builds it anew. */
    void prepareTrackInfoDialog() {
        if (trackInfoDialog != null) {
            // The old dialog's dismissal must not clear the flag of the one that replaces it.
            trackInfoDialog.setOnDismissListener(null);
            trackInfoDialog = null;
        }
        // Drops the managed instance, so the next showDialog(2) calls onCreateDialog again with
        // the current message and artwork.
        removeDialog(2);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are built once per id and reused until removed, which is why dialog 2
        // goes through prepareTrackInfoDialog before each reshow.
        if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.reading_track_info));
            // Backing out of the progress dialog stops the tag read; the artwork load still runs.
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    cancelTrackInfoLookup();
                }
            });
            return progress;
        } else if (id == 2) {
            String message = trackInfoMessage;
            // Example: message "A" and artworkMessage "M" give "A\n\nM"; an empty message gives
            // just "M".
            if (artwork == null && !TextUtils.isEmpty(artworkMessage)) {
                message = TextUtils.isEmpty(message) ? artworkMessage : message + "\n\n" + artworkMessage;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setTitle(trackTitle)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, null);
            if (artwork != null) {
                builder.setIcon(new BitmapDrawable(getResources(), artwork));
            }
            // Stored so prepareTrackInfoDialog can detach this listener before the replacement is
            // built.
            trackInfoDialog = builder.create();
            trackInfoDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    trackInfoShown = false;
                }
            });
            return trackInfoDialog;
        }
        // Other ids fall to Activity, which returns null.
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.settings) {
            // A changed column setting is applied when onResume runs on return.
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private final class SongsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // simple_list_item_2 provides text1 for the title and text2 for the description.
            View row = LayoutInflater.from(parent.getContext())
                    .inflate(android.R.layout.simple_list_item_2, parent, false);
            // An empty anonymous subclass, since RecyclerView.ViewHolder is abstract.
            return new RecyclerView.ViewHolder(row) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final AudioItem item = songs.get(position);
            ((TextView) holder.itemView.findViewById(android.R.id.text1)).setText(item.title);
            ((TextView) holder.itemView.findViewById(android.R.id.text2)).setText(item.description);
            // Listeners are set on every bind, so a recycled row acts on the item now bound to it.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onSongClick(item);
                }
            });
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    onSongLongClick(view, item);
                    return true;
                }
            });
        }

        @Override
        public int getItemCount() {
            // Counts the copied list, which showPlaylist fills before calling
            // notifyDataSetChanged.
            return songs.size();
        }
    }
}
