/*
 * Robolectric tests for the playlist manager service. Each test starts an intent through
 * AndroidHost and checks the broadcast that answers it, the status given by readStatus, and the
 * playlist held as the manager's loaded playlist or by AudioService. setUp resets the loaded
 * playlist to null, because it is set and read through static calls. Playlists on disk are written
 * with Playlist.Serializer from a playlist built by Playlist.Expander.
 */
package com.RaldaRa.FaresKaram;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.SystemClock;

import java.io.FileOutputStream;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The playlist jobs, each started with the playlist manager's own intents.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Action and broadcast names come from the manager's own prefix, while extras use the fixed
     * EXTRA string.
     */
    private static final String PREFIX = Audioplayer_1603057394_84eca439aa_PlaylistManager.getPackagePrefix();
    private static final String EXTRA = "com.RaldaRa.FaresKaram.PlaylistManager.extra.";

    private AndroidHost host;
    private List<Intent> broadcasts;

    @Before
    public void setUp() throws Exception {
        host = new AndroidHost();
        broadcasts = host.listen(PREFIX + "broadcast.PLAYLIST_LOADED", PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
                PREFIX + "broadcast.PLAYLIST_SAVED", PREFIX + "broadcast.PLAYLIST_EXPANDED", PREFIX + "broadcast.ERROR");
        Audioplayer_1603057394_84eca439aa_PlaylistManager.setLoadedPlaylist(null);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    // * Sends the intent to the manager and returns the broadcast that answers it
    private Intent run(Intent intent) throws InterruptedException {
        // The list is cleared first, so the first broadcast after this intent is the one returned.
        // Any later broadcasts stay in the list.
        broadcasts.clear();
        host.app.startService(intent);
        host.runUntil(() -> !broadcasts.isEmpty());
        // Only the first answer is returned. Expand sends two, which its test reads from the list.
        return broadcasts.get(0);
    }

    private Intent load(String filename) {
        return Audioplayer_1603057394_84eca439aa_PlaylistManager.createLoadIntent(host.app, filename);
    }

    private Intent action(String name, String filename) {
        Intent intent = new Intent(PREFIX + "action." + name, null, host.app, Audioplayer_1603057394_84eca439aa_PlaylistManager.class);
        return intent.putExtra(EXTRA + "FILENAME", filename);
    }

    private Intent expand(String filename) {
        // Expand takes the four parallel playlist resource arrays and asks for a save afterwards.
        // The save adds a PLAYLIST_SAVED broadcast after PLAYLIST_EXPANDED.
        return action("EXPAND", filename)
            .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
            .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
            .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
            .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
            .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private PlaylistStatus status() {
        return Audioplayer_1603057394_84eca439aa_PlaylistManager.readStatus(host.app);
    }

    private static String[] titles(Playlist playlist) {
        String[] titles = new String[playlist.tracks.size()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = playlist.tracks.get(i).title;
        }
        return titles;
    }

    private void savePlaylist(String filename) throws Exception {
        new Playlist.Serializer(new Playlist.Expander("saved", "Saved").build()).save(host.app, filename);
    }

    @Test
    public void loadAnswersForAFreshStaleMissingUnreadableOrUnnamedFile() throws Exception {
        savePlaylist("saved");
        Intent loaded = run(load("saved"));
        assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", loaded.getAction());
        assertEquals("saved", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.FRESH, status());

        // After 10 ms, a max age of 5 ms makes the file that was just saved count as stale.
        SystemClock.sleep(10);
        assertEquals("STALE", run(load("saved").putExtra(EXTRA + "MAX_AGE_MILLISECS", 5L)).getStringExtra(EXTRA + "STATUS"));

        Intent missing = run(load("missing"));
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", missing.getAction());
        assertEquals("NOT_FOUND", missing.getStringExtra(EXTRA + "STATUS"));

        // These bytes are not a saved playlist, so the load answers NOT_LOADED with the status
        // LOADING instead of NOT_FOUND.
        try (FileOutputStream out = host.app.openFileOutput("unreadable", 0)) {
            out.write("not a playlist".getBytes("UTF-8"));
        }
        Intent unreadable = run(load("unreadable"));
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", unreadable.getAction());
        assertEquals("LOADING", unreadable.getStringExtra(EXTRA + "STATUS"));

        // An empty name is answered with ERROR rather than NOT_LOADED, and the status becomes
        // ERROR_LOADING.
        assertEquals(PREFIX + "broadcast.ERROR", run(load("")).getAction());
        assertEquals(PlaylistStatus.ERROR_LOADING, status());
    }

    @Test
    public void expandBuildsTheArraysTracksHandsThemToThePlayerAndSavesThem() throws Exception {
        Audioplayer_1603057394_84eca439aa_PlaylistManager.setLoadedPlaylist(new Playlist.Expander("tones", "Tones").build());
        run(expand("tones"));
        // run returns after the first broadcast, so this waits for the second one, PLAYLIST_SAVED.
        host.runUntil(() -> broadcasts.size() == 2);

        assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
        assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", broadcasts.get(1).getAction());
        String[] titles = host.app.getResources().getStringArray(R.array.playlist_titles);
        assertArrayEquals(titles, titles(AudioService.getPlaylist()));
        // The third track takes its type, stream, from playlist_track_types.
        assertEquals("stream", AudioService.getPlaylist().tracks.get(2).type);

        // The loaded playlist is cleared before loading, so the titles checked next can only come
        // from the saved file.
        Audioplayer_1603057394_84eca439aa_PlaylistManager.setLoadedPlaylist(null);
        run(load("tones"));
        assertArrayEquals(titles, titles(Audioplayer_1603057394_84eca439aa_PlaylistManager.getLoadedPlaylist()));
    }

    @Test
    public void expandWithoutAPlaylistIsAnError() throws Exception {
        // Expanding with no loaded playlist answers ERROR and sets the status ERROR_EXPANDING.
        assertEquals(PREFIX + "broadcast.ERROR", run(expand("tones")).getAction());
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
    }

    @Test
    public void saveWritesTheLoadedPlaylist() throws Exception {
        Audioplayer_1603057394_84eca439aa_PlaylistManager.setLoadedPlaylist(new Playlist.Expander("kept", "Kept").build());
        assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", run(action("SAVE", "kept")).getAction());

        assertEquals("kept", run(load("kept")).getStringExtra(EXTRA + "PLAYLIST_ID"));
    }

    @Test
    public void aCancelledLoadEndsCancelledLoading() throws Exception {
        savePlaylist("saved");
        // CANCEL is sent with no filename before the load, and the load that follows must end with
        // ERROR and CANCELLED_LOADING.
        host.app.startService(action("CANCEL", null));

        assertEquals(PREFIX + "broadcast.ERROR", run(load("saved")).getAction());
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
    }
}
