/*
 * Shows the tracks of the playlist held by AudioService, plays them and shows their info. onCreate
 * registers the playlist receiver and then starts a load of the saved playlist. If no playlist was
 * saved, the receiver installs an empty one and asks the playlist manager to expand it from
 * resource arrays and save it. The loaded and expanded results only refresh the adapter, which
 * reads AudioService's playlist on every call. A cached file replaces a track's URL only after the
 * cache service has connected. The info fields and dialogs 2 and 3 are shared state: they are
 * written only on the main thread, by the callbacks posted through handler.
 */
package com.RaldaRa.FaresKaram;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

// *
// * The player screen: lists the playlist's tracks in a column grid. A tap plays a track, from its
// * cached file when AudioCacheService has one; a long press offers the track's info, its download
// * and the deletion of that download.
// *
public class AudioplayerActivity extends Activity {

    // --------------- IDENTIFIERS ---------------

    static final String PLAYLIST_FILE = "playlist";
    /**
     * Id handed to Playlist.Expander when the empty playlist is built because no saved one exists.
     */
    static final String PLAYLIST_ID = "sample_tones";
    /**
     * Name passed to activateCache once the cache service connects.
     */
    static final String CACHE_FILE = "audio_cache";

    /**
     * Prefix of the extras that the EXPAND request carries.
     */
    private static final String EXTRA_PREFIX = "com.RaldaRa.FaresKaram.PlaylistManager.extra.";

    // --------------- VARIABLES ---------------

    // * Message of the last track load that failed, shown in the status line
    String loadErrorMessage;

    // * What dialog 2 shows of a track
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoUrl;
    boolean showingInfo;
    private String infoText;

    // * Reads the tags of the track whose info is asked for; released once they are shown
    private MediaMetadataRetriever infoRetriever;

    /**
     * Item whose track last started; showStatus uses its title for the now-playing line.
     */
    private AudioItem playingItem;
    /**
     * The activity owns this track's player and releases it when another track replaces it or when
     * the activity is destroyed.
     */
    LoadedTrack playingTrack;

    // * The bound cache service, null until it is connected
    AudioCacheService cacheService;

    /**
     * Bound to the main looper, so the background tag reader can post its result here and the
     * dialogs are only touched on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private TextView statusView;
    private TrackAdapter adapter;
    private final PlaylistReceiver playlistReceiver = new PlaylistReceiver();
    private final CacheConnection cacheConnection = new CacheConnection();

    /**
     * Passed to TrackLoader.load as a status callback. A stored error message takes priority over
     * the now-playing line, and when both are null the status text stays as it was.
     */
    private final Runnable showStatus = new Runnable() {
        @Override
        public void run() {
            if (loadErrorMessage != null) {
                statusView.setText(loadErrorMessage);
            }
            else if (playingItem != null) {
                statusView.setText(getString(R.string.now_playing, playingItem.title));
            }
        }
    };

    // -------------- LIFECYCLE ---------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audioplayer);
        statusView = findViewById(R.id.status);
        RecyclerView trackList = findViewById(R.id.track_list);
        // Span count 1, so the grid shows one column of tracks.
        trackList.setLayoutManager(new ColumnGridLayoutManager(this, 1));
        adapter = new TrackAdapter();
        trackList.setAdapter(adapter);

        // The cache keeps its files in the external storage
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The permission request is asynchronous and onCreate goes on without waiting for the
            // answer.
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        }

        // The receiver is registered before the load starts, so the result broadcast cannot arrive
        // before anything listens for it.
        String prefix = Audioplayer_1603057394_84eca439aa_PlaylistManager.getPackagePrefix();
        IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        // The playlist manager loads the file in its own service and replies with one of the three
        // broadcasts in the filter.
        startService(Audioplayer_1603057394_84eca439aa_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));

        // BIND_AUTO_CREATE creates the cache service if it is not running. Until
        // onServiceConnected runs, cacheService is null and getSource returns plain URLs.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        // Undoes the registration and the binding made in onCreate, then frees the player and the
        // tag reader.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        unbindService(cacheConnection);
        if (playingTrack != null) {
            playingTrack.player.release();
            playingTrack = null;
        }
        releaseInfoRetriever(this);
        super.onDestroy();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 reads infoTitle and infoText only when it is built, and showDialog reuses a
        // built dialog, so callers remove it before showing it with new text.
        if (id == 2) {
            return new AlertDialog.Builder(this)
                .setTitle(infoTitle)
                .setMessage(infoText)
                .setPositiveButton(android.R.string.ok, null)
                .create();
        }
        // Not cancelable, so it stays open until a callback or the error runnable removes it.
        if (id == 3) {
            return new AlertDialog.Builder(this)
                .setMessage(R.string.reading_track_info)
                .setCancelable(false)
                .create();
        }
        return super.onCreateDialog(id);
    }

    // -------------- TRACKS ---------------

    static List<AudioItem> getTracks() {
        // Read anew on every call, so the adapter follows the latest loaded or expanded playlist.
        // Before any playlist arrives the list is empty and the count is 0.
        Playlist playlist = AudioService.getPlaylist();
        return playlist != null ? playlist.tracks : Collections.<AudioItem>emptyList();
    }

    // *
    // * The cached file of the track when there is one, else its URL.
    // *
    String getSource(AudioItem item) {
        // isCached trusts only the item's flag, so the file is also checked on disk. A flagged
        // file that no longer exists falls back to the URL.
        if (cacheService != null && cacheService.isCached(item.url)) {
            String path = cacheService.getItemPath(item.url);
            if (new File(path).exists()) {
                return path;
            }
        }
        return item.url;
    }

    void playItem(AudioItem item) {
        // Cleared first so the error of an earlier track does not outlive a new attempt;
        // TrackLoadCallback sets it again only for some error codes.
        loadErrorMessage = null;
        TrackLoader.load(this, getSource(item), new TrackLoadCallback(this, item), showStatus);
    }

    // *
    // * Shows dialog 3 while the tags are read off the main thread, then dialog 2. A stream's tags
    // * are not read.
    // *
    void showTrackInfo(final AudioItem item) {
        // Each of the three outcomes (TrackInfoCallback, StreamInfoRunnable, InfoErrorRunnable)
        // removes dialog 3 again.
        showDialog(3);
        if ("stream".equals(item.type)) {
            // Posted rather than run directly, so it runs in a later pass of the main loop after
            // dialog 3 is shown.
            handler.post(new StreamInfoRunnable(this, item));
            return;
        }
        // Only the latest retriever is kept in infoRetriever, so any earlier one is released
        // before it is replaced.
        releaseInfoRetriever(this);
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        infoRetriever = retriever;
        final String source = getSource(item);
        final TrackInfoListener listener = new TrackInfoCallback(this, item);
        // Reading tags from a file or a URL may take time, so it runs on its own thread. Both the
        // result and a RuntimeException are handed back through handler.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final TrackInfo info = TrackInfo.read(retriever, source);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onTrackInfo(info);
                        }
                    });
                }
                catch (RuntimeException e) {
                    handler.post(new InfoErrorRunnable(AudioplayerActivity.this));
                }
            }
        }).start();
    }

    void sendToCache(String action, AudioItem item) {
        // The action is named from the menu choice, so "DOWNLOAD" gives
        // com.RaldaRa.FaresKaram.AudioCache.action.DOWNLOAD. The track URL goes in FROM_URI as the
        // cache key.
        Intent intent = new Intent("com.RaldaRa.FaresKaram.AudioCache.action." + action, null, this, AudioCacheService.class);
        intent.putExtra("com.RaldaRa.FaresKaram.extra.FROM_URI", item.url);
        startService(intent);
    }

    // -------------- CALLED BY THE TRACK AND INFO CALLBACKS ---------------

    // * Plays the loaded track in place of the one playing
    static void playLoadedTrack(AudioplayerActivity activity, AudioItem item, LoadedTrack track) {
        // The old player is released before the new track is stored. With nothing playing, the new
        // track just starts.
        if (activity.playingTrack != null) {
            activity.playingTrack.player.release();
        }
        activity.playingTrack = track;
        activity.playingItem = item;
        track.player.start();
    }

    // * Puts the info fields that have a value into the text of dialog 2
    static void updateInfoText(AudioplayerActivity activity) {
        StringBuilder text = new StringBuilder();
        // values and formats are parallel arrays, so index i pairs a field with its label. With
        // artist "A", an empty album, year "2000" and URL u, the text gets three lines (artist,
        // year, URL) and skips the album; infoComment is never included.
        String[] values = {activity.infoArtist, activity.infoAlbum, activity.infoYear, activity.infoUrl};
        int[] formats = {R.string.info_artist, R.string.info_album, R.string.info_year, R.string.info_url};
        for (int i = 0; i < values.length; i++) {
            if (values[i] != null && values[i].length() > 0) {
                text.append(text.length() > 0 ? "\n" : "").append(activity.getString(formats[i], values[i]));
            }
        }
        activity.infoText = text.toString();
    }

    // * Releases the retriever of the last info read
    static void releaseInfoRetriever(AudioplayerActivity activity) {
        if (activity.infoRetriever != null) {
            try {
                // release is called inside a try that catches IOException, and the field is set to
                // null even when that exception is thrown.
                activity.infoRetriever.release();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
            activity.infoRetriever = null;
        }
    }

    // * Drops dialog 2 of an earlier track, so that it is built again with the new fields
    static void removeInfoDialog(AudioplayerActivity activity) {
        activity.removeDialog(2);
    }

    // -------------- TRACK AND INFO CALLBACKS ---------------

    static final class TrackLoadCallback implements TrackLoader.Callback {
        final AudioplayerActivity audioplayer;
        final AudioItem item;

        TrackLoadCallback(AudioplayerActivity audioplayer, AudioItem item) {
            this.audioplayer = audioplayer;
            this.item = item;
        }

        @Override
        public final void onLoaded(LoadedTrack track) {
            // Replaces whatever is playing; any earlier error message was already cleared by
            // playItem.
            AudioplayerActivity.playLoadedTrack(this.audioplayer, this.item, track);
        }

        @Override
        public final void onError(String message, int code) {
            // Only ERROR_PREPARE and ERROR_SOURCE store the message. Other codes leave
            // loadErrorMessage unchanged.
            if(code == TrackLoader.ERROR_PREPARE || code == TrackLoader.ERROR_SOURCE) {
                this.audioplayer.loadErrorMessage = message;
            }

        }
    }

    static final class TrackInfoCallback implements TrackInfoListener {
        final AudioplayerActivity audioplayer;
        final AudioItem item;

        TrackInfoCallback(AudioplayerActivity audioplayer, AudioItem item) {
            this.audioplayer = audioplayer;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo info) {
            // The progress dialog goes first, and the retriever is released because its tags have
            // been read.
            this.audioplayer.removeDialog(3);
            AudioplayerActivity.releaseInfoRetriever(this.audioplayer);
            this.audioplayer.infoTitle = this.item.title;
            // A null info still opens dialog 2, with artist, album and year blanked so nothing stale
            // from an earlier track shows.
            if(info != null) {
                this.audioplayer.infoArtist = info.artist;
                this.audioplayer.infoAlbum = info.album;
                this.audioplayer.infoYear = info.year;
            } else {
                this.audioplayer.infoArtist = "";
                this.audioplayer.infoAlbum = "";
                this.audioplayer.infoYear = "";
            }

            // The comment is always cleared. Only title and URL come from the item.
            this.audioplayer.infoComment = "";
            this.audioplayer.infoUrl = this.item.url;
            AudioplayerActivity.updateInfoText(this.audioplayer);
            this.audioplayer.showingInfo = true;
            // Forces onCreateDialog to build dialog 2 again with the title and text just set.
            AudioplayerActivity.removeInfoDialog(this.audioplayer);
            this.audioplayer.showDialog(2);
        }
    }

    static final class StreamInfoRunnable implements Runnable {
        final AudioplayerActivity audioplayer;
        final AudioItem item;

        StreamInfoRunnable(AudioplayerActivity audioplayer, AudioItem item) {
            this.audioplayer = audioplayer;
            this.item = item;
        }

        @Override
        public final void run() {
            // Shows dialog 2 with only title and URL, and blanks every other field so nothing from a
            // previous track remains.
            this.audioplayer.removeDialog(3);
            AudioplayerActivity.releaseInfoRetriever(this.audioplayer);
            // Removes the old dialog 2 before the fields change, so showDialog below builds it
            // with the stream's title and URL.
            AudioplayerActivity.removeInfoDialog(this.audioplayer);
            this.audioplayer.infoTitle = this.item.title;
            this.audioplayer.infoArtist = "";
            this.audioplayer.infoAlbum = "";
            this.audioplayer.infoYear = "";
            this.audioplayer.infoComment = "";
            this.audioplayer.infoUrl = this.item.url;
            AudioplayerActivity.updateInfoText(this.audioplayer);
            this.audioplayer.showingInfo = true;
            this.audioplayer.showDialog(2);
        }
    }

    static final class InfoErrorRunnable implements Runnable {
        final AudioplayerActivity audioplayer;

        InfoErrorRunnable(AudioplayerActivity audioplayer) {
            this.audioplayer = audioplayer;
        }

        @Override
        public final void run() {
            // Removes dialog 3 first so it does not stay open behind the toast.
            this.audioplayer.removeDialog(3);
            // No dialog 2 is shown, and the info fields keep their earlier values.
            Toast.makeText(this.audioplayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }

    // -------------- RECEIVERS & CONNECTIONS ---------------

    // *
    // * Lists the playlist once it is loaded or expanded. Without a saved playlist, an empty one is
    // * expanded with the app's arrays and saved.
    // *
    private final class PlaylistReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String prefix = Audioplayer_1603057394_84eca439aa_PlaylistManager.getPackagePrefix();
            // The load found no saved playlist: an empty playlist with PLAYLIST_ID is installed
            // first, then EXPAND fills it from four parallel resource arrays.
            if ((prefix + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                Audioplayer_1603057394_84eca439aa_PlaylistManager.setLoadedPlaylist(
                        new Playlist.Expander(PLAYLIST_ID, getString(R.string.playlist_name)).build());
                Intent expand = new Intent(prefix + "action.EXPAND", null, AudioplayerActivity.this,
                        Audioplayer_1603057394_84eca439aa_PlaylistManager.class);
                expand.putExtra(EXTRA_PREFIX + "FILES_RES_ID", R.array.playlist_files);
                expand.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", R.array.playlist_titles);
                expand.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions);
                expand.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
                // FILENAME and SAVE_AFTER_EXPANDING make the manager save the expanded playlist
                // under PLAYLIST_FILE, so the next start's load finds it. Its reply is
                // PLAYLIST_EXPANDED, which goes to the else branch.
                expand.putExtra(EXTRA_PREFIX + "FILENAME", PLAYLIST_FILE);
                expand.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
                startService(expand);
            }
            else {
                // LOADED and EXPANDED both end here. The adapter rereads AudioService's playlist
                // through getTracks.
                adapter.notifyDataSetChanged();
            }
        }
    }

    private final class CacheConnection implements ServiceConnection {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cast assumes the binder is the ServiceBinder that AudioCacheService returns.
            cacheService = ((ServiceBinder<AudioCacheService>) binder).getService();
            cacheService.activateCache(CACHE_FILE, false);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Back to null, so getSource returns URLs until the service connects again.
            cacheService = null;
        }
    }

    private final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
        @Override
        public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TrackHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.track_item, parent, false));
        }

        @Override
        public void onBindViewHolder(TrackHolder holder, int position) {
            // position indexes the current playlist, the same list whose size getItemCount gives.
            AudioItem item = getTracks().get(position);
            holder.title.setText(item.title);
            holder.description.setText(item.description);
        }

        @Override
        public int getItemCount() {
            return getTracks().size();
        }
    }

    private final class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener, DialogInterface.OnClickListener {
        final TextView title;
        final TextView description;

        TrackHolder(View view) {
            super(view);
            title = view.findViewById(R.id.track_title);
            description = view.findViewById(R.id.track_description);
            view.setOnClickListener(this);
            view.setOnLongClickListener(this);
        }

        private AudioItem getItem() {
            // The item is looked up at click time from the holder's current position, not saved
            // when the view is bound.
            return getTracks().get(getAdapterPosition());
        }

        @Override
        public void onClick(View view) {
            playItem(getItem());
        }

        // * Offers Info, Download and Delete download
        @Override
        public boolean onLongClick(View view) {
            new AlertDialog.Builder(AudioplayerActivity.this)
                .setTitle(getItem().title)
                .setItems(R.array.track_actions, this)
                .show();
            return true;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // which indexes R.array.track_actions: 0 shows the info, 1 sends DOWNLOAD, and any
            // other index sends DELETE.
            if (which == 0) {
                showTrackInfo(getItem());
            }
            else {
                sendToCache(which == 1 ? "DOWNLOAD" : "DELETE", getItem());
            }
        }
    }
}
