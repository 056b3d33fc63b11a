/*
 * Exercises the playlist manager service through TestHost. Each intent names an action and a file
 * name, and run starts it and hands back whatever broadcast arrived last. Tests put a playlist in
 * memory with setLastPlaylist, save it to an app file, load it back, or expand it from resource
 * arrays. They check both the broadcast and the status that readStatus returns. The static import
 * brings in the manager's constants and static helpers.
 */
package com.elrizo.JubinNautiyalSongs;

import static com.elrizo.JubinNautiyalSongs.Audioplayer_1580335265_6c5ae68d9a_PlaylistManager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.media.MediaMetadataRetriever;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Stands in for each of the four track lists of an empty playlist.
     */
    private static final List<String> NONE = Collections.emptyList();

    private TestHost host;

    @Before
    public void setUp() {
        host = new TestHost(BROADCAST_PLAYLIST_LOADED, BROADCAST_PLAYLIST_EXPANDED, BROADCAST_PLAYLIST_SAVED,
                BROADCAST_ERROR, BROADCAST_PLAYLIST_NOT_LOADED);
    }

    @After
    public void tearDown() {
        host.close();
    }

    private Intent intent(String action, String filename) {
        return new Intent(action, null, host.app, Audioplayer_1580335265_6c5ae68d9a_PlaylistManager.class)
                .putExtra(EXTRA_FILENAME, filename);
    }

    private Intent expandIntent() {
        return intent(ACTION_EXPAND, "expanded")
                .putExtra(EXTRA_FILES_RES_ID, R.array.playlist_files)
                .putExtra(EXTRA_TITLES_RES_ID, R.array.playlist_titles)
                .putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
                .putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types);
    }

    /**
     * Runs the intent and returns the broadcast that followed it.
     */
    private Intent run(Intent intent) {
        // Waits for the list to grow rather than for one action, so the caller checks which action
        // came; an intent that broadcasts nothing fails the test with a timeout.
        int before = host.broadcasts.size();
        host.start(intent);
        host.await(() -> host.broadcasts.size() > before);
        return host.broadcasts.get(host.broadcasts.size() - 1);
    }

    private void save(String filename, String... files) {
        List<String> tracks = Arrays.asList(files);
        // The one list fills all four track fields, giving "saved" as the id and "public" as the
        // permissions.
        setLastPlaylist(new Playlist("saved", "public", tracks, tracks, tracks, tracks));
        assertEquals(BROADCAST_PLAYLIST_SAVED, run(intent(ACTION_SAVE, filename)).getAction());
    }

    @Test
    public void expandAddsTheArrayTracks() {
        // Robolectric matches metadata by this path string, so expanding should pick up "Artist"
        // for the first track.
        ShadowMediaMetadataRetriever.addMetadata("placeholder_track_1.mp3", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        setLastPlaylist(new Playlist("first", "public", NONE, NONE, NONE, NONE));

        assertEquals(BROADCAST_PLAYLIST_EXPANDED, run(expandIntent()).getAction());
        Playlist playlist = getLastPlaylist();
        assertEquals(PlaylistStatus.EXPANDED, readStatus(host.app));
        // Expanding is expected to add the array tracks while keeping the existing playlist's id
        // "first".
        assertEquals(Arrays.asList("placeholder_track_1.mp3", "placeholder_track_2.mp3"), playlist.files);
        assertEquals("Placeholder track 2", playlist.titles.get(1));
        assertEquals("first", playlist.playlistId);
        assertEquals("Artist", playlist.metadata.get("placeholder_track_1.mp3").artist);

        // Expanding a second time and saving is expected to end with two tracks, not four, and to
        // leave the playlist object read earlier at two as well.
        run(expandIntent().putExtra(EXTRA_SAVE_AFTER_EXPANDING, true));
        host.awaitBroadcast(BROADCAST_PLAYLIST_SAVED);
        assertEquals(PlaylistStatus.SAVED, readStatus(host.app));
        assertEquals(2, getLastPlaylist().files.size());
        assertEquals(2, playlist.files.size());
    }

    @Test
    public void loadBroadcastsTheSavedPlaylist() {
        save("loaded", "a.mp3", "b.mp3");
        // Clearing the in-memory playlist forces the load to read the file.
        setLastPlaylist(null);

        Intent loaded = run(createLoadIntent(host.app, "loaded"));

        assertEquals(BROADCAST_PLAYLIST_LOADED, loaded.getAction());
        assertEquals("saved", loaded.getStringExtra(EXTRA_PLAYLIST_ID));
        assertEquals(PlaylistStatus.FRESH, readStatus(host.app));
        assertEquals(Arrays.asList("a.mp3", "b.mp3"), getLastPlaylist().files);
        assertEquals("public", getLastPlaylist().permissions);
    }

    @Test
    public void loadReportsStaleMissingAndBadFiles() throws Exception {
        save("old", "a.mp3");
        // After the pause, the file is older than the 1 ms maximum age, so the load should report
        // STALE.
        Thread.sleep(5);
        Intent stale = run(intent(ACTION_LOAD, "old").putExtra(EXTRA_MAX_AGE_MILLISECS, 1L));
        assertEquals(BROADCAST_PLAYLIST_NOT_LOADED, stale.getAction());
        assertEquals("STALE", stale.getStringExtra(EXTRA_STATUS));

        assertEquals("NOT_FOUND", run(intent(ACTION_LOAD, "missing")).getStringExtra(EXTRA_STATUS));

        // A file with a count but no playlist id is expected to report status LOADING.
        try (OutputStream out = host.app.openFileOutput("no-id", 0)) {
            out.write("count=0\n".getBytes());
        }
        assertEquals("LOADING", run(intent(ACTION_LOAD, "no-id")).getStringExtra(EXTRA_STATUS));

        // An empty file name is expected to give an error broadcast with ERROR_LOADING.
        Intent error = run(intent(ACTION_LOAD, ""));
        assertEquals(BROADCAST_ERROR, error.getAction());
        assertEquals("ERROR_LOADING", error.getStringExtra(EXTRA_STATUS));
    }

    @Test
    public void saveWritesTheLastPlaylist() {
        save("written", "a.mp3");
        assertTrue(host.app.getFileStreamPath("written").exists());

        // Saving with no file name is expected to fail and leave ERROR_SAVING as the stored
        // status.
        Intent error = run(intent(ACTION_SAVE, null));
        assertEquals(BROADCAST_ERROR, error.getAction());
        assertEquals(PlaylistStatus.ERROR_SAVING, readStatus(host.app));
    }

    @Test
    public void cancelTurnsTheNextLoadCancelled() {
        save("cancelled", "a.mp3");
        // Started without waiting, since cancel is not expected to broadcast; the load that
        // follows should come back cancelled.
        host.start(intent(ACTION_CANCEL, null));

        Intent cancelled = run(createLoadIntent(host.app, "cancelled"));

        assertEquals(BROADCAST_ERROR, cancelled.getAction());
        assertEquals(PlaylistStatus.CANCELLED_LOADING, readStatus(host.app));
    }
}
