package com.elrizo.JubinNautiyalSongs;

/**
 * One cached audio entry.
 */
public class CacheItem {

    public enum ItemStatus {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public String fileName;
    public boolean saved;
    public ItemStatus status;
    public int progress;

    public CacheItem(String fileName, boolean saved, ItemStatus status, int progress) {
        this.fileName = fileName;
        this.saved = saved;
        this.status = status;
        this.progress = progress;
    }

    /**
     * @return An item with no file, not saved and READY.
     */
    public static CacheItem empty() {
        return new CacheItem("", false, ItemStatus.READY, 0);
    }
}
