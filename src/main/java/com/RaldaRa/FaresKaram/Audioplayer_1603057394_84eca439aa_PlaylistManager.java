/*
 * Runs playlist loading, expanding and saving as queued work on the IntentService worker thread,
 * choosing the branch by intent action. Each step records a PlaylistStatus in a volatile field and
 * in private shared preferences, so other components can check progress through readStatus and the
 * is... helpers. Each outcome is reported through local broadcasts carrying the filename, playlist
 * id or status name. A loaded or expanded playlist is kept in a static field, and later expand and
 * save requests work on that field. A cancel request is handled in onStartCommand on the main
 * thread, which flags the running serializer or expander so the worker's checks after each step
 * report a cancelled status.
 */
package com.RaldaRa.FaresKaram;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1603057394_84eca439aa_PlaylistManager extends IntentService {
    /**
     * Name of the private preferences file that holds the status; readStatus reads it from any
     * ContextWrapper and saveStatusPref writes it.
     */
    private static final String STATUS_PREFS_NAME =
            "com.RaldaRa.FaresKaram.Audioplayer_1603057394_84eca439aa.PlaylistManager";

    private static final String STATUS_PREF_STATUS = "STATUS";

    /**
     * Action strings choose the branch taken in onHandleIntent, except CANCEL, which takes effect
     * in onStartCommand.
     */
    private static final String ACTION_LOAD =
            "com.RaldaRa.FaresKaram.Audioplayer_1603057394_84eca439aa.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE =
            "com.RaldaRa.FaresKaram.Audioplayer_1603057394_84eca439aa.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND =
            "com.RaldaRa.FaresKaram.Audioplayer_1603057394_84eca439aa.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL =
            "com.RaldaRa.FaresKaram.Audioplayer_1603057394_84eca439aa.PlaylistManager.action.CANCEL";

    /**
     * Broadcast actions are sent through LocalBroadcastManager, so only receivers registered in
     * this app's process get them.
     */
    private static final String BCAST_PLAYLIST_LOADED =
            "com.RaldaRa.FaresKaram.Audioplayer_1603057394_84eca439aa.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BCAST_PLAYLIST_NOT_LOADED =
            "com.RaldaRa.FaresKaram.Audioplayer_1603057394_84eca439aa.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BCAST_PLAYLIST_SAVED =
            "com.RaldaRa.FaresKaram.Audioplayer_1603057394_84eca439aa.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BCAST_PLAYLIST_EXPANDED =
            "com.RaldaRa.FaresKaram.Audioplayer_1603057394_84eca439aa.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BCAST_ERROR =
            "com.RaldaRa.FaresKaram.Audioplayer_1603057394_84eca439aa.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys use a shorter prefix than the action and broadcast strings and do not start with
     * the value getPackagePrefix returns, so receivers must use these exact constants.
     */
    private static final String EXTRA_FILENAME =
            "com.RaldaRa.FaresKaram.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID =
            "com.RaldaRa.FaresKaram.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.RaldaRa.FaresKaram.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID =
            "com.RaldaRa.FaresKaram.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.RaldaRa.FaresKaram.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.RaldaRa.FaresKaram.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.RaldaRa.FaresKaram.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.RaldaRa.FaresKaram.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS =
            "com.RaldaRa.FaresKaram.PlaylistManager.extra.STATUS";

    /**
     * Last status set on this instance, copied to preferences by setStatus. broadcastError reads
     * it to say why a request failed, so setStatus must run before broadcastError.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Written on the main thread by a cancel request and read on the worker thread, hence
     * volatile. Nothing resets it, so once set it stays set for this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Replaced at the start of each load, save or expand, so onStartCommand and onDestroy can
     * cancel whichever one is current.
     */
    private volatile Playlist.Serializer playlistSerializer;
    private volatile Playlist.Expander playlistExpander;

    /**
     * Set in onCreate; every broadcast helper depends on it.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Static, so it outlives a service instance between requests. It holds the last loaded or
     * expanded playlist and is the input to EXPAND and SAVE.
     */
    private static Playlist loadedPlaylist = null;

    public Audioplayer_1603057394_84eca439aa_PlaylistManager() {
        super("Audioplayer_1603057394_84eca439aa_PlaylistManager");
    }

    /**
     * Builds a LOAD request aimed at this service. A max age of 0 turns off the staleness check in
     * loadPlaylist, so a saved playlist of any age is accepted. A LOAD intent without this extra
     * uses the one-day default instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1603057394_84eca439aa_PlaylistManager.class);
        intent.putExtra(Audioplayer_1603057394_84eca439aa_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the playlist only if it was read without cancellation or failure and is young
     * enough. Otherwise it returns null and leaves the reason in status.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        playlistSerializer = new Playlist.Serializer();
        if (playlistSerializer != null) {
            try {
                // The time is taken before the read, so the age is measured from the start of the
                // load.
                final long loadTimestampMs = System.currentTimeMillis();
                playlistSerializer.load(this, filename);

                // On cancellation or FAILED no status is set here. onHandleIntent then reports the
                // cancellation, or, for FAILED, sends NOT_LOADED carrying the LOADING status it
                // set earlier.
                if (!playlistSerializer.isCancelled() &&
                        playlistSerializer.state != Playlist.Serializer.State.FAILED) {
                    final long ageMs = loadTimestampMs - playlistSerializer.savedAtMillis;
                    // Example: maxAge 86400000 (24 h) and a file saved 25 h ago gives ageMs
                    // 90000000, which is above maxAge, so the status is STALE. A negative age,
                    // where the save time is later than now, is also stale. maxAge 0 skips both
                    // tests.
                    if ((maxAge > 0L) && (ageMs < 0L || ageMs > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = new Playlist(playlistSerializer, this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the new playlist before onHandleIntent sends the
                        // LOADED broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException ex) {
                // A missing file is reported as NOT_FOUND rather than a load error. This catch
                // must come before the IOException one, because FileNotFoundException is its
                // subclass.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status last written by any instance, so code outside the service can check
     * progress. It returns UNKNOWN if nothing is stored. A stored string that is not a
     * PlaylistStatus name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(Audioplayer_1603057394_84eca439aa_PlaylistManager.STATUS_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(STATUS_PREF_STATUS)) {
                String statusString = prefs.getString(STATUS_PREF_STATUS, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusString);
            }
        }
        return status;
    }

    /**
     * Returns the shared prefix of the action and broadcast strings above, including the trailing
     * dot.
     */
    public static String getPackagePrefix() {
        return "com.RaldaRa.FaresKaram.Audioplayer_1603057394_84eca439aa.PlaylistManager.";
    }

    /**
     * Lets other code replace the playlist that EXPAND and SAVE will use.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        Audioplayer_1603057394_84eca439aa_PlaylistManager.loadedPlaylist = playlist;
    }

    /**
     * Writes the playlist to filename, then broadcasts SAVED, or ERROR with the filename. A null
     * playlist or a null or empty filename fails at once with ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null ||
                filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        playlistSerializer = new Playlist.Serializer(playlist);
        if (playlistSerializer != null) {
            try {
                playlistSerializer.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Updates both the field and the preferences, so in-process broadcasts and readers outside
     * this instance see the same value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatusPref(STATUS_PREF_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(Audioplayer_1603057394_84eca439aa_PlaylistManager.EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    private void saveStatusPref(String prefName, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(Audioplayer_1603057394_84eca439aa_PlaylistManager.STATUS_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(prefName, status.name());
                // commit writes synchronously on the worker thread, so a readStatus after this
                // returns sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Sends ERROR with the current status name, so callers set the failure status first. Filename
     * and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(Audioplayer_1603057394_84eca439aa_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(Audioplayer_1603057394_84eca439aa_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(Audioplayer_1603057394_84eca439aa_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * These checks read preferences rather than the field, so they work without a service
     * instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // LocalBroadcastManager is one instance per process. Fetching it here makes it ready
        // before any intent is handled.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A load in progress is marked cancelled when the service is destroyed. A save is left
        // running so a file write is not interrupted partway.
        if (status != PlaylistStatus.SAVING &&
                playlistSerializer != null) {
            if (playlistSerializer.state == Playlist.Serializer.State.IDLE ||
                    playlistSerializer.state == Playlist.Serializer.State.RUNNING) {
                playlistSerializer.state = Playlist.Serializer.State.CANCELLED;
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.state == Playlist.Expander.State.IDLE ||
                    playlistExpander.state == Playlist.Expander.State.RUNNING) {
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * Runs on the single worker thread, one intent at a time in arrival order, so requests never
     * overlap.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(Audioplayer_1603057394_84eca439aa_PlaylistManager.EXTRA_FILENAME);
                // Without the extra, the max age is 86400000 ms, one day.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist loadedPlaylist = loadPlaylist(filename, maxAge);

                // Checked after the load returns. A cancel that arrived during the read wins: any
                // playlist loadPlaylist built is dropped, and CANCELLED_LOADING is reported.
                if (cancelled ||
                        playlistSerializer != null && playlistSerializer.isCancelled() ||
                        playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (loadedPlaylist != null) {

                    if (loadedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static field is set only on success, so a failed load keeps the
                        // previous playlist.
                        Audioplayer_1603057394_84eca439aa_PlaylistManager.loadedPlaylist = loadedPlaylist;
                        broadcastIntent.putExtra(Audioplayer_1603057394_84eca439aa_PlaylistManager.EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(Audioplayer_1603057394_84eca439aa_PlaylistManager.EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // NOT_LOADED carries the status name, so receivers can tell STALE, NOT_FOUND
                    // and ERROR_LOADING apart.
                    broadcastIntent.putExtra(Audioplayer_1603057394_84eca439aa_PlaylistManager.EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(Audioplayer_1603057394_84eca439aa_PlaylistManager.EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Builds a new playlist from the static one. Its tracks come from four
                // string-array resources given by id, and it copies the description, author,
                // artwork and extras.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist loadedPlaylist = Audioplayer_1603057394_84eca439aa_PlaylistManager.loadedPlaylist;

                if (loadedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                final String playlistId = loadedPlaylist.id;
                // Each resource id defaults to 0. getStringArray with id 0 throws
                // Resources.NotFoundException, so all four extras must be supplied.
                final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(Audioplayer_1603057394_84eca439aa_PlaylistManager.EXTRA_FILENAME);
                // Saving needs a non-empty filename as well as the flag. A null filename passes
                // this test, and savePlaylist then rejects it with ERROR_SAVING.
                final boolean saveAfterExpanding = ((!"".equals(filename)) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                Playlist expandedPlaylist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else {
                    if (loadedPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            playlistExpander = new Playlist.Expander(loadedPlaylist.id, loadedPlaylist.name);
                            if (playlistExpander != null) {
                                String[] playlistEntryFiles = resources.getStringArray(filesResourceId);
                                String[] playlistEntryTitles = resources.getStringArray(titlesResourceId);
                                String[] playlistEntryDescriptions = resources.getStringArray(descriptionsResourceId);
                                String[] playlistEntryTrackTypes = resources.getStringArray(trackTypesResourceId);
                                playlistExpander.description = loadedPlaylist.description;
                                playlistExpander.author = loadedPlaylist.author;
                                playlistExpander.artwork = loadedPlaylist.artwork;
                                playlistExpander.extras = loadedPlaylist.extras;
                                // The four arrays go to addTracks together; Playlist.Expander
                                // decides how their entries are matched up.
                                expandedPlaylist = playlistExpander.addTracks(playlistEntryFiles, playlistEntryTitles, playlistEntryDescriptions, playlistEntryTrackTypes).build();
                            }
                        }
                    }
                }

                // A cancel during addTracks or build overrides a playlist that was already built.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (expandedPlaylist != null) {
                    // Order: status, then AudioService, then the static field and the EXPANDED
                    // broadcast, then the optional save, whose own status replaces EXPANDED.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        Audioplayer_1603057394_84eca439aa_PlaylistManager.loadedPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(Audioplayer_1603057394_84eca439aa_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }

                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is in the static field. If none has been loaded,
                // savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(Audioplayer_1603057394_84eca439aa_PlaylistManager.EXTRA_FILENAME);
                savePlaylist(Audioplayer_1603057394_84eca439aa_PlaylistManager.loadedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before queued work, which is why cancel is
     * handled here. It flags the current serializer and expander so the worker's checks see it,
     * then stops the service. The intent still goes to super and is queued like any other.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistSerializer != null) {
                    playlistSerializer.state = Playlist.Serializer.State.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
