package com.elrizo.JubinNautiyalSongs;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app's private file FILENAME into a new AudioCacheMap and registers it with
 * AudioCacheService under that name. Its broadcasts carry the request's
 * extras, FILENAME and MERGE_AND_DELETE among them.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;

        String filename = intent.getStringExtra("com.elrizo.JubinNautiyalSongs.extra.FILENAME");
        String event;
        try (InputStream in = openFileInput(filename)) {
            AudioCacheMap cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            cache.load(in);
            AudioCacheService.registerCache(filename, cache);
            event = "LOADED";
        } catch (FileNotFoundException e) {
            event = "FILE_NOT_FOUND";
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
            event = "ERROR";
        }

        FileDownloader.broadcast(this, "com.elrizo.JubinNautiyalSongs.AudioCacheLoader.broadcast." + event, intent, null);
    }
}
