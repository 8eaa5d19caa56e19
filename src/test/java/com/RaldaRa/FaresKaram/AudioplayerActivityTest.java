/*
 * Robolectric tests of AudioplayerActivity's track list: the rows and column count, tapping a row
 * to play, load errors, the Info dialog and downloading and deleting through the long-press menu.
 * setUp makes every source report a 1000 ms track and clears the registered cache for the
 * activity's cache file. It lets the activity bind AudioCacheService through the host, then waits
 * until each playlist row is shown and the service is bound. The helpers click or long-click rows
 * and then wait on the activity's fields playingTrack, loadErrorMessage and showingInfo.
 */
package com.RaldaRa.FaresKaram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The player screen's jobs, from the app's own start: the launcher activity with AndroidHost acting
 * as Android for its services. Robolectric's player and tag reader are told what each source holds.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioplayerActivityTest {
    private AndroidHost host;
    private ActivityController<AudioplayerActivity> controller;
    private AudioplayerActivity activity;
    private RecyclerView list;
    private String[] urls;

    @Before
    public void setUp() throws Exception {
        host = new AndroidHost();
        urls = host.app.getResources().getStringArray(R.array.playlist_files);
        // Every source reports a duration of 1000 ms and no preparation delay, so preparing a
        // track finishes at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // This clears any cache left registered under the activity's cache file, so a test starts
        // without cached tracks from an earlier one.
        AudioCacheService.registerCache(AudioplayerActivity.CACHE_FILE, null);
        host.bindable(AudioCacheService.class);
        controller = Robolectric.buildActivity(AudioplayerActivity.class).setup();
        activity = controller.get();
        list = activity.findViewById(R.id.track_list);
        // Both conditions are needed, because the rows and the service binding arrive separately.
        host.runUntil(() -> list.getChildCount() == urls.length && activity.cacheService != null);
    }

    @After
    public void tearDown() {
        controller.destroy();
        host.stop();
    }

    private void play(int row) throws InterruptedException {
        list.getChildAt(row).performClick();
        // The wait ends on either outcome, so the failing-load test can use this helper too.
        host.runUntil(() -> activity.playingTrack != null || activity.loadErrorMessage != null);
    }

    // * Long-presses the row and picks Info (0), Download (1) or Delete download (2)
    private void choose(int row, int action) {
        list.getChildAt(row).performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(action);
    }

    private String status() {
        return ((TextView) activity.findViewById(R.id.status)).getText().toString();
    }

    private AlertDialog awaitInfo() throws InterruptedException {
        host.runUntil(() -> activity.showingInfo);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void theScreenListsThePlaylistsTracks() {
        String[] titles = host.app.getResources().getStringArray(R.array.playlist_titles);
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) list.getChildAt(i).findViewById(R.id.track_title)).getText().toString());
        }
        // The default window gives a single column.
        assertEquals(1, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
    }

    @Test
    @Config(qualifiers = "w1024dp-h600dp-mdpi")
    public void aWideWindowTakesMoreColumns() {
        // 1024 pixels against a 360 pixel reference column: 3 columns of 341 come closest
        assertEquals(3, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());

        ViewGroup screen = (ViewGroup) list.getParent();
        screen.removeView(list);
        screen.addView(list);
        // Removing the list and adding it back must leave the column count at 3.
        assertEquals(3, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
    }

    @Test
    public void aTapPlaysTheTrackFromItsUrlOrItsCachedFile() throws Exception {
        play(0);
        assertEquals(urls[0], activity.playingTrack.source);
        assertTrue(activity.playingTrack.player.isPlaying());
        assertEquals("Playing: Morning Tone", status());

        // Row 1 is downloaded through the menu first, so playing it afterwards should use the
        // cached file.
        choose(1, 1);
        host.runUntil(() -> activity.cacheService.isCached(urls[1]));
        play(1);
        // playingTrack still refers to row 0 until the new track takes over, so the test waits for
        // the source to change before comparing it with the cached path.
        host.runUntil(() -> !activity.playingTrack.source.equals(urls[0]));
        assertEquals(activity.cacheService.getItemPath(urls[1]), activity.playingTrack.source);
        assertTrue(activity.playingTrack.player.isPlaying());
    }

    @Test
    public void aFailedLoadKeepsAndShowsItsMessage() throws Exception {
        // The player now throws when given row 0's URL. Its message must be kept in
        // loadErrorMessage and shown as the status text.
        ShadowMediaPlayer.addException(DataSource.toDataSource(urls[0]), new IOException("Connection refused"));
        play(0);

        assertEquals("Connection refused", activity.loadErrorMessage);
        assertEquals("Connection refused", status());
    }

    @Test
    public void infoShowsTheTracksTags() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(urls[0], MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
        ShadowMediaMetadataRetriever.addMetadata(urls[0], MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(urls[0], MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        choose(0, 0);

        AlertDialog info = awaitInfo();
        assertEquals("Morning Tone", shadowOf(info).getTitle().toString());
        // Each tag becomes one line, in the order artist, album, year, followed by the URL.
        assertEquals("Artist: Tone Maker\nAlbum: Tones\nYear: 2020\nURL: " + urls[0], shadowOf(info).getMessage().toString());
    }

    @Test
    public void aStreamsInfoIsItsTitleAndUrl() throws Exception {
        // Row 2 is the stream, and no tags are registered for it, so the message holds only the
        // URL.
        choose(2, 0);

        AlertDialog info = awaitInfo();
        assertEquals("Live Tone", shadowOf(info).getTitle().toString());
        assertEquals("URL: " + urls[2], shadowOf(info).getMessage().toString());
    }

    @Test
    public void infoThatCantBeReadShowsAToast() throws Exception {
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(urls[0]), new IllegalArgumentException());
        choose(0, 0);

        host.runUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Unable to get the track's info", ShadowToast.getTextOfLatestToast());
        // When the tags cannot be read, only the toast appears and no dialog with id 3 is created.
        assertNull(shadowOf(activity).getDialogById(3));
    }

    @Test
    public void downloadAndDeleteFromTheScreen() throws Exception {
        choose(0, 1);
        host.runUntil(() -> activity.cacheService.isCached(urls[0]));
        File file = new File(activity.cacheService.getItemPath(urls[0]));
        assertTrue(file.isFile());

        choose(0, 2);
        // Deleting moves the item back to READY and removes its file.
        host.runUntil(() -> activity.cacheService.getItem(urls[0]).state == CacheItem.ItemState.READY);
        assertFalse(file.exists());
    }
}
