package com.elrizo.JubinNautiyalSongs;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

/**
 * Downloads FROM_URI (http, https or file) into TO_PATH and reports its progress through local
 * broadcasts, each carrying all the request's extras. Stopping the service cancels the download
 * in progress. No partial file is left behind.
 */
public class FileDownloader extends IntentService {

    private static final String BROADCAST_PREFIX = "com.elrizo.JubinNautiyalSongs.FileDownloader.broadcast.";

    /**
     * Set on the main thread when the service is stopped; the worker checks it between buffers.
     */
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;

        String fromUri = intent.getStringExtra("com.elrizo.JubinNautiyalSongs.extra.FROM_URI");
        File file = new File(intent.getStringExtra("com.elrizo.JubinNautiyalSongs.extra.TO_PATH"));
        File partFile = new File(file.getPath() + ".part");

        broadcast("DOWNLOADING", intent, null);
        try {
            if (!intent.getBooleanExtra("com.elrizo.JubinNautiyalSongs.extra.OVERWRITE", false) && file.exists())
                throw new IOException("File already exists: " + file.getPath());

            URLConnection connection = new URL(fromUri).openConnection();
            String accept = intent.getStringExtra("com.elrizo.JubinNautiyalSongs.extra.ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);

            if (connection instanceof HttpURLConnection) {
                int code = ((HttpURLConnection) connection).getResponseCode();
                if (code >= 400)
                    throw new IOException("HTTP status " + code + " for " + fromUri);
            }

            String contentType = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.elrizo.JubinNautiyalSongs.extra.UNACCEPTABLE_MIME_TYPES");
            if (contentType != null && unacceptable != null) {
                for (String mimeType : unacceptable) {
                    if (contentType.toLowerCase().startsWith(mimeType.toLowerCase()))
                        throw new IOException("Unacceptable content type " + contentType + " for " + fromUri);
                }
            }

            long totalBytes = connection.getContentLength();
            long progressBytes = 0;
            long lastProgressTime = SystemClock.elapsedRealtime();
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(partFile)) {
                byte[] buffer = new byte[8192];
                int count;
                while (!cancelled && (count = in.read(buffer)) >= 0) {
                    out.write(buffer, 0, count);
                    progressBytes += count;

                    long now = SystemClock.elapsedRealtime();
                    if (now - lastProgressTime >= 250) {
                        lastProgressTime = now;
                        Intent progress = new Intent();
                        progress.putExtra("com.elrizo.JubinNautiyalSongs.extra.PROGRESS_BYTES", progressBytes);
                        progress.putExtra("com.elrizo.JubinNautiyalSongs.extra.TOTAL_BYTES", totalBytes);
                        broadcast("PROGRESS", intent, progress);
                    }
                }
            }

            if (cancelled) {
                partFile.delete();
                broadcast("CANCELLED", intent, null);
            }
            else if (partFile.renameTo(file))
                broadcast("DOWNLOADED", intent, null);
            else
                throw new IOException("Unable to write " + file.getPath());
        } catch (IOException e) {
            partFile.delete();
            Intent error = new Intent();
            error.putExtra("com.elrizo.JubinNautiyalSongs.extra.ERROR_MESSAGE", e.getMessage());
            broadcast("ERROR", intent, error);
        }
    }

    private void broadcast(String event, Intent request, Intent extras) {
        broadcast(this, BROADCAST_PREFIX + event, request, extras);
    }

    /**
     * Sends a local broadcast, category DEFAULT, with the request's extras and any others given.
     * The other helper services send theirs through it too.
     */
    static void broadcast(Context context, String action, Intent request, Intent extras) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        if (extras != null)
            intent.putExtras(extras);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
