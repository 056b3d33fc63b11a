package com.elrizo.JubinNautiyalSongs;

/**
 * Told when a cache item's status changes.
 */
public interface StatusListener {
    void onStatusChanged(String key, CacheItem.ItemStatus status);
}
