/*
 * Checks two AudioCacheMap behaviours: how createFileName picks a name for a URI when names are
 * already taken on disk or by other entries, and how merge folds in another map so that saved
 * entries win over unsaved ones.
 */
package com.elrizo.JubinNautiyalSongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    /**
     * JUnit builds a new test instance for each test method, so every test starts with its own
     * empty map.
     */
    private final AudioCacheMap cache = new AudioCacheMap(8, null);

    @Test
    public void createFileNameAvoidsNamesInUse() throws Exception {
        File directory = new File(cache.getDirectory());
        directory.mkdirs();
        // A file already on disk as song_1.mp3 means a second claim on song.mp3 has to skip suffix
        // 1.
        new FileOutputStream(new File(directory, "song_1.mp3")).close();
        cache.setFileName("http://host/a/song.mp3", "song.mp3");

        // The URI that already owns song.mp3 gets the same name back rather than a suffixed one.
        assertEquals("song.mp3", cache.createFileName("http://host/a/song.mp3"));
        // Expected trace: song.mp3 is held by another key and song_1.mp3 exists on disk, so
        // song_2.mp3 is the first free name.
        assertEquals("song_2.mp3", cache.createFileName("http://host/b/song.mp3"));
        // A URI with nothing after its last slash falls back to the name "audio".
        assertEquals("audio", cache.createFileName("http://host/"));
    }

    @Test
    public void mergeKeepsSavedItemsOverUnsavedOnes() {
        cache.setSaved("kept", true);
        cache.setFileName("kept", "mine.mp3");
        cache.setFileName("replaced", "mine.mp3");
        AudioCacheMap other = new AudioCacheMap(8, null);
        other.setFileName("kept", "theirs.mp3");
        other.setFileName("replaced", "theirs.mp3");
        other.setSaved("added", true);

        // Expected outcome: "kept" is saved here, so it keeps mine.mp3; "replaced" is unsaved
        // here, so it takes theirs.mp3 and stays unsaved; "added" exists only in the other map and
        // arrives saved.
        cache.merge(other);

        assertEquals("mine.mp3", cache.getFileName("kept"));
        assertEquals("theirs.mp3", cache.getFileName("replaced"));
        assertTrue(cache.isSaved("added"));
        assertFalse(cache.isSaved("replaced"));
    }
}
