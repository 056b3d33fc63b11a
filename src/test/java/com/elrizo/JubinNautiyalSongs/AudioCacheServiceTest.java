/*
 * Drives AudioCacheService end to end through TestHost. Intents built from the action prefix start
 * the service, and each test waits on the service's local broadcasts or item status. Audio comes
 * from TestHost's HTTP server on 127.0.0.1. setUp starts the service once with START, and TestHost
 * reuses that same instance for every later intent, so all of a test's requests act on one cache.
 * The tests cover downloading, deleting, saving and loading cache files, merge-loading through
 * AudioCacheLoader, downloads that finish after a cache switch, the bound API, least-recently-used
 * eviction, and the downloader's refusals.
 */
package com.elrizo.JubinNautiyalSongs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;

import com.elrizo.JubinNautiyalSongs.CacheItem.ItemStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Actions, broadcasts and extras are these prefixes plus a suffix such as DOWNLOAD or
     * FROM_URI; if they drift from the service's strings, the recorder sees nothing and the waits
     * time out.
     */
    private static final String ACTION = "com.elrizo.JubinNautiyalSongs.AudioCache.action.";
    private static final String BROADCAST = "com.elrizo.JubinNautiyalSongs.AudioCache.broadcast.";
    private static final String EXTRA = "com.elrizo.JubinNautiyalSongs.extra.";
    /**
     * Served with an audio/mpeg type; the downloaded files are compared against exactly these
     * bytes.
     */
    private static final byte[] AUDIO = "not really audio, but bytes".getBytes();

    private TestHost host;
    private AudioCacheService service;

    @Before
    public void setUp() {
        // The FileDownloader ERROR and AudioCacheUpdater SAVED actions are recorded as well,
        // because the last tests wait on them rather than on the service's own broadcasts.
        host = new TestHost(BROADCAST + "DOWNLOADED", BROADCAST + "ALREADY_IN_CACHE", BROADCAST + "DELETED",
                BROADCAST + "ERROR", BROADCAST + "SAVED", BROADCAST + "LOADED", BROADCAST + "STATUS_CHANGE",
                "com.elrizo.JubinNautiyalSongs.FileDownloader.broadcast.ERROR",
                "com.elrizo.JubinNautiyalSongs.AudioCacheUpdater.broadcast.SAVED");
        // Every test reads its results from this instance, because each later start of the same
        // class returns it again.
        service = host.start(action("START"));
    }

    @After
    public void tearDown() {
        host.close();
    }

    private Intent action(String name) {
        return new Intent(ACTION + name, null, host.app, AudioCacheService.class);
    }

    /**
     * Waits on the item's status rather than a broadcast, then returns the served URI so callers
     * can look the item up.
     */
    private String downloaded(String path) throws Exception {
        String uri = host.serve(path, "audio/mpeg", AUDIO);
        host.start(action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri));
        host.await(() -> service.getItem(uri).status == ItemStatus.DOWNLOADED);
        return uri;
    }

    @Test
    public void downloadStoresTheServedFile() throws Exception {
        String uri = host.serve("/song.mp3", "audio/mpeg", AUDIO);
        // The service is expected to send this after the download; it shows up below as the
        // application's first broadcast intent.
        PendingIntent autoplay = PendingIntent.getBroadcast(host.app, 0, new Intent("test.AUTOPLAY"),
                PendingIntent.FLAG_IMMUTABLE);
        host.start(action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri)
                .putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay));

        assertEquals(uri, host.awaitBroadcast(BROADCAST + "DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        assertTrue(service.isItemSaved(uri));
        assertEquals(ItemStatus.DOWNLOADED, service.getItem(uri).status);
        // The stored name is the last segment of the URI, placed in the cache directory.
        assertEquals(new File(service.getCacheDirectory(), "song.mp3").getPath(), service.getItemPath(uri));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(service.getItemPath(uri)).toPath()));
        assertEquals("test.AUTOPLAY", shadowOf(host.app).getBroadcastIntents().get(0).getAction());

        // A second request for a URI already downloaded is expected to answer ALREADY_IN_CACHE and
        // leave the foreground state.
        host.start(action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri));
        host.awaitBroadcast(BROADCAST + "ALREADY_IN_CACHE");
        assertTrue(shadowOf(service).isForegroundStopped());

        // The path ends in .mp3, but the text/html type should make the download fail, give the
        // item status ERROR and leave no file at its path.
        String page = host.serve("/page.mp3", "text/html; charset=utf-8", "<html></html>".getBytes());
        // The call itself reports true, so the failure only shows up later in the broadcast and
        // the status.
        assertTrue(service.download(page));
        host.awaitBroadcast(BROADCAST + "ERROR");
        assertEquals(ItemStatus.ERROR, service.getItem(page).status);
        assertFalse(new File(service.getItemPath(page)).exists());
    }

    @Test
    public void deleteRemovesTheSavedFile() throws Exception {
        String uri = downloaded("/deleted.mp3");
        File file = new File(service.getItemPath(uri));

        // Deleting is expected to remove the file and clear the saved flag while keeping the item,
        // with its status set back to READY.
        host.start(action("DELETE").putExtra(EXTRA + "FROM_URI", uri));

        assertEquals(uri, host.awaitBroadcast(BROADCAST + "DELETED").getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(file.exists());
        assertFalse(service.isItemSaved(uri));
        assertEquals(ItemStatus.READY, service.getItem(uri).status);
    }

    @Test
    public void savedCacheLoadsBack() throws Exception {
        service.switchCache("saved-cache", false);
        host.awaitBroadcast(BROADCAST + "ERROR"); // no file to load yet
        service.setItemSaved("song", true);
        service.setItemStatus("song", ItemStatus.DOWNLOADED);

        // The first save with ONLY_IF_CHANGED is expected to write and to broadcast SAVED with the
        // file name.
        host.start(action("SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        assertEquals("saved-cache", host.awaitBroadcast(BROADCAST + "SAVED").getStringExtra(EXTRA + "FILENAME"));
        // The pause puts the second request at a later clock reading; a count of one afterwards
        // shows the unchanged cache was not written again.
        Thread.sleep(5);
        host.start(action("SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        // A condition that is always true still pumps the looper and the started services once, so
        // a second SAVED would already be recorded before the count.
        host.await(() -> true);
        assertEquals(1, host.count(BROADCAST + "SAVED"));

        // Clearing the flag in memory and then loading proves that the flag came back from the
        // saved file.
        service.setItemSaved("song", false);
        host.start(action("LOAD_CACHE"));
        host.awaitBroadcast(BROADCAST + "LOADED");
        assertTrue(service.isItemSaved("song"));
    }

    @Test
    public void mergeLoadFoldsAnotherCacheFileIn() throws Exception {
        // Writes a cache file directly, so the loader's merge is tested apart from the service's
        // own save path.
        AudioCacheMap other = new AudioCacheMap(8, null);
        other.setFileName("other", "other.mp3");
        other.setSaved("other", true);
        try (OutputStream out = host.app.openFileOutput("merged-cache", 0)) {
            other.save(out);
        }

        host.start(new Intent(host.app, AudioCacheLoader.class)
                .putExtra(EXTRA + "FILENAME", "merged-cache").putExtra(EXTRA + "MERGE_AND_DELETE", true));

        // Deletion of the file is the signal that the merge finished; afterwards the name must not
        // be registered as a cache of its own.
        host.await(() -> !host.app.getFileStreamPath("merged-cache").exists());
        assertEquals(1, host.count(BROADCAST + "LOADED"));
        assertTrue(service.isItemSaved("other"));
        assertEquals("other.mp3", service.getItemFileName("other"));
        assertNull(AudioCacheService.getCache("merged-cache"));
    }

    @Test
    public void downloadForAnotherCacheIsStoredInItsFile() throws Exception {
        // The switch comes right after the download request and before the host pumps the looper,
        // so the download finishes while another cache is current.
        service.switchCache("first-cache", false);
        String uri = host.serve("/other.mp3", "audio/mpeg", AUDIO);
        host.start(action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri));
        service.switchCache("second-cache", false);

        Intent saved = host.awaitBroadcast("com.elrizo.JubinNautiyalSongs.AudioCacheUpdater.broadcast.SAVED");
        AudioCacheMap stored = new AudioCacheMap(8, null);
        try (InputStream in = host.app.openFileInput("first-cache")) {
            stored.load(in);
        }
        assertTrue(stored.isSaved(uri));
        // The file name recorded in first-cache must match the last segment of the path that the
        // updater reports having saved to.
        assertEquals(new File(saved.getStringExtra(EXTRA + "PATH")).getName(), stored.getFileName(uri));
        host.awaitBroadcast(BROADCAST + "DOWNLOADED");
        // The finished download lands in first-cache's file only, not in the cache that is current
        // now.
        assertFalse(service.hasItem(uri));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void boundApiReadsBackItsItems() {
        // onBind is expected to return a ServiceBinder around the service itself; the generic cast
        // is why the unchecked warning is suppressed.
        AudioCacheApi api = ((ServiceBinder<AudioCacheService>) service.onBind(action("START"))).getService();

        api.setItemProgressStatus("song", 40, ItemStatus.DOWNLOADING);
        api.setItemSaved("song", true);

        assertTrue(api.hasItem("song"));
        assertTrue(api.isItemSaved("song"));
        assertEquals(ItemStatus.DOWNLOADING, api.getItem("song").status);
        assertEquals(40, api.getItem("song").progress);
        // With no file name set, the path and the file name come back as empty strings, not null.
        assertEquals("", api.getItemPath("song"));
        assertEquals("", api.getItemFileName("song"));
        // A progress update is expected to broadcast STATUS_CHANGE carrying the status's enum
        // name.
        assertEquals("DOWNLOADING", host.awaitBroadcast(BROADCAST + "STATUS_CHANGE").getStringExtra(EXTRA + "STATUS"));
        assertFalse(api.hasItem("unknown"));
        // An unknown key still yields an item, with status READY.
        assertEquals(ItemStatus.READY, api.getItem("unknown").status);
    }

    @Test
    public void leastRecentlyUsedItemPastCapacityIsDropped() throws Exception {
        // Capacity 2 keeps the service's own delete listener, so an eviction still deletes the
        // file and broadcasts DELETED.
        service.cache = new AudioCacheMap(2, service.cache.deleteListener);
        File directory = new File(service.getCacheDirectory());
        directory.mkdirs();
        for (String key : new String[] {"a", "b"}) {
            new FileOutputStream(new File(directory, key + ".mp3")).close();
            service.cache.setFileName(key, key + ".mp3");
            service.cache.setSaved(key, true);
        }

        // Reading "a" makes "b" the least recently used; adding "c" then goes past the capacity of
        // 2, so "b" is the one evicted.
        service.getItem("a");
        service.setItemStatus("c", ItemStatus.QUEUED);

        assertEquals("b", host.awaitBroadcast(BROADCAST + "DELETED").getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(new File(directory, "b.mp3").exists());
        assertTrue(new File(directory, "a.mp3").exists());
        assertFalse(service.hasItem("b"));
    }

    @Test
    public void downloaderRefusesAnErrorStatusAndAnExistingFile() throws Exception {
        File existing = new File(service.getCacheDirectory(), "existing.mp3");
        existing.getParentFile().mkdirs();
        Files.write(existing.toPath(), AUDIO);
        String served = host.serve("/existing.mp3", "audio/mpeg", "other bytes".getBytes());
        // No handler is registered for this path, so the server answers 404.
        String missing = served.replace("existing", "missing");

        // The first request targets an existing file and is expected to be refused, leaving its
        // bytes untouched; the second gets a 404 and must not create its target file.
        for (String[] request : new String[][] {{served, existing.getPath()}, {missing, existing.getPath() + "2"}}) {
            host.start(new Intent(host.app, FileDownloader.class)
                    .putExtra(EXTRA + "FROM_URI", request[0]).putExtra(EXTRA + "TO_PATH", request[1]));
        }

        host.await(() -> host.count("com.elrizo.JubinNautiyalSongs.FileDownloader.broadcast.ERROR") == 2);
        assertArrayEquals(AUDIO, Files.readAllBytes(existing.toPath()));
        // The second recorded broadcast is expected to be the 404 error.
        assertTrue(host.broadcasts.get(1).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("404"));
        assertFalse(new File(existing.getPath() + "2").exists());
    }
}
