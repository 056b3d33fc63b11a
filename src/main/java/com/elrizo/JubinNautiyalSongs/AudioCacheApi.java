package com.elrizo.JubinNautiyalSongs;

import android.app.PendingIntent;

import com.elrizo.JubinNautiyalSongs.CacheItem.ItemStatus;

/**
 * What a client bound to AudioCacheService reaches through its ServiceBinder.
 */
public interface AudioCacheApi {
    String getCacheDirectory();

    boolean download(String fromUri);

    boolean deleteCachedFile(String key);

    boolean enqueueDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent intent);

    CacheItem getItem(String key);

    boolean hasItem(String key);

    boolean isItemSaved(String key);

    String getItemPath(String key);

    String getItemFileName(String key);

    void setItemStatus(String key, ItemStatus status);

    void setItemProgress(String key, int progress);

    void setItemProgressStatus(String key, int progress, ItemStatus status);

    void setItemSaved(String key, boolean isSaved);
}
