package com.elrizo.JubinNautiyalSongs;

import android.app.IntentService;
import android.content.Intent;

import com.elrizo.JubinNautiyalSongs.CacheItem.ItemStatus;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stores a finished download into a cache other than the current one: in the cache
 * AUDIO_CACHE_FILENAME, KEY gets PATH's file name, saved and DOWNLOADED, and the cache is written
 * back to its file. Started with startForegroundService.
 */
public class AudioCacheUpdater extends IntentService {

    private static final int NOTIFICATION_ID = 2;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null ||
                !"com.elrizo.JubinNautiyalSongs.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
            return;

        AudioCacheSaver.showNotification(this, NOTIFICATION_ID);

        String filename = intent.getStringExtra("com.elrizo.JubinNautiyalSongs.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.elrizo.JubinNautiyalSongs.extra.KEY");
        String path = intent.getStringExtra("com.elrizo.JubinNautiyalSongs.extra.PATH");
        String event = "ERROR";
        try {
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null) {
                cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                try (InputStream in = openFileInput(filename)) {
                    cache.load(in);
                } catch (FileNotFoundException e) {
                    // a new cache
                }
            }

            cache.setFileName(key, new File(path).getName());
            cache.setSaved(key, true);
            cache.setStatus(key, ItemStatus.DOWNLOADED);

            try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                cache.save(out);
            }
            event = "SAVED";
        } catch (IOException e) {
            e.printStackTrace();
        }

        FileDownloader.broadcast(this, "com.elrizo.JubinNautiyalSongs.AudioCacheUpdater.broadcast." + event, intent, null);
    }
}
