package com.elrizo.JubinNautiyalSongs;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the AudioCacheMap registered under FILENAME to the app's private file of that name.
 * Its broadcasts carry the request's extras. Started with startForegroundService, so it runs in
 * foreground on the "audio_cache" channel.
 */
public class AudioCacheSaver extends IntentService {

    private static final int NOTIFICATION_ID = 1;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Puts a service started with startForegroundService into foreground, as Android requires.
     */
    static void showNotification(Service service, int id) {
        service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;

        showNotification(this, NOTIFICATION_ID);

        String filename = intent.getStringExtra("com.elrizo.JubinNautiyalSongs.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        String event = "ERROR";
        if (cache != null) {
            try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                cache.save(out);
                event = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        FileDownloader.broadcast(this, "com.elrizo.JubinNautiyalSongs.AudioCacheSaver.broadcast." + event, intent, null);
    }
}
