package com.elrizo.JubinNautiyalSongs;

import android.net.Uri;
import android.os.Environment;

import com.elrizo.JubinNautiyalSongs.CacheItem.ItemStatus;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

/**
 * The audio cache, keyed by the audio's URI. Past its capacity the least recently used item is
 * dropped and its saved file deleted. It is used from the main thread and from worker threads,
 * so its methods are synchronized.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDelete(String fromUri, String toPath, boolean status);
    }

    static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap(0, null);

    public StatusListener statusListener;
    public DeleteListener deleteListener;

    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int capacity, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= capacity)
                    return false;
                drop(eldest.getKey(), eldest.getValue());
                return true;
            }
        };
    }

    private void drop(String key, CacheItem item) {
        if (item.saved && item.fileName.length() > 0) {
            File file = new File(getDirectory(), item.fileName);
            boolean deleted = !file.exists() || file.delete();
            if (deleteListener != null)
                deleteListener.onDelete(key, file.getPath(), deleted);
        }
    }

    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = CacheItem.empty();
            items.put(key, item);
        }
        return item;
    }

    public void setStatus(String key, ItemStatus status) {
        boolean changed;
        synchronized (this) {
            CacheItem item = obtain(key);
            changed = item.status != status;
            item.status = status;
        }
        if (changed && statusListener != null)
            statusListener.onStatusChanged(key, status);
    }

    public synchronized void setProgress(String key, int progress) {
        obtain(key).progress = progress;
    }

    public void setProgressStatus(String key, int progress, ItemStatus status) {
        setProgress(key, progress);
        setStatus(key, status);
    }

    public synchronized void setSaved(String key, boolean saved) {
        obtain(key).saved = saved;
    }

    public synchronized void setFileName(String key, String fileName) {
        obtain(key).fileName = fileName;
    }

    /**
     * @return The item, or CacheItem.empty() for an unknown key.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    public boolean isSaved(String key) {
        return getItem(key).saved;
    }

    public String getFileName(String key) {
        return getItem(key).fileName;
    }

    /**
     * @return The directory plus the item's file name, or "" without a file name.
     */
    public String getPath(String key) {
        String fileName = getFileName(key);
        return fileName.length() > 0 ? new File(getDirectory(), fileName).getPath() : "";
    }

    /**
     * No Context reaches the map, so the folder is fixed: one named after the app under the
     * public Music directory.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC),
                "JubinNautiyalSongs").getPath();
    }

    /**
     * @return A name from the URI's last path segment that no other item and no file in the
     * directory uses yet.
     */
    public synchronized String createFileName(String uri) {
        String segment = Uri.parse(uri).getLastPathSegment();
        if (segment == null || segment.length() == 0)
            segment = "audio";
        int dot = segment.lastIndexOf('.');
        String base = dot > 0 ? segment.substring(0, dot) : segment;
        String extension = dot > 0 ? segment.substring(dot) : "";

        String name = segment;
        for (int i = 1; isFileNameUsed(uri, name); i++)
            name = base + "_" + i + extension;
        return name;
    }

    private boolean isFileNameUsed(String uri, String name) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (!entry.getKey().equals(uri) && name.equals(entry.getValue().fileName))
                return true;
        }
        return new File(getDirectory(), name).exists();
    }

    /**
     * Adds the other map's items. Where both hold a key, a saved item is kept over an unsaved
     * one; otherwise the other's item wins.
     */
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> others;
        synchronized (other) {
            others = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : others.entrySet()) {
                CacheItem mine = items.get(entry.getKey());
                CacheItem theirs = entry.getValue();
                if (mine == null || !mine.saved || theirs.saved)
                    items.put(entry.getKey(), new CacheItem(theirs.fileName, theirs.saved, theirs.status, theirs.progress));
            }
        }
    }

    /**
     * Writes each saved item's URI and file name.
     */
    public synchronized void save(OutputStream out) throws IOException {
        Properties properties = new Properties();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (entry.getValue().saved)
                properties.setProperty(entry.getKey(), entry.getValue().fileName);
        }
        properties.store(out, null);
    }

    /**
     * Reads what save wrote; the loaded items are saved and READY.
     */
    public synchronized void load(InputStream in) throws IOException {
        Properties properties = new Properties();
        properties.load(in);
        for (String key : properties.stringPropertyNames())
            items.put(key, new CacheItem(properties.getProperty(key), true, ItemStatus.READY, 0));
    }
}
