package com.elrizo.JubinNautiyalSongs;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The two metadata calls the playlist manager makes of the app's playback service, which is not
 * in this project. The metadata is kept for the process, one AudioMetadataItem per track file.
 */
public class AudioService {

    /**
     * A track's title, artist and duration in ms, as MediaMetadataRetriever reports them.
     */
    static class AudioMetadataItem {
        final String title;
        final String artist;
        final long duration;

        AudioMetadataItem(String title, String artist, long duration) {
            this.title = title;
            this.artist = artist;
            this.duration = duration;
        }
    }

    private static final Map<String, AudioMetadataItem> metadataItems = new ConcurrentHashMap<>();

    /**
     * Reads the metadata of each track of the playlist that has none yet, keeps it and puts it
     * into the playlist.
     */
    static void collectMissingMetadata(Playlist playlist) {
        for (String file : playlist.files) {
            if (playlist.metadata.containsKey(file))
                continue;
            AudioMetadataItem item = metadataItems.get(file);
            if (item == null) {
                item = retrieveMetadata(file);
                if (item == null)
                    continue;
                metadataItems.put(file, item);
            }
            playlist.metadata.put(file, item);
        }
    }

    /**
     * Puts the AudioMetadataItems already kept into the playlist.
     */
    static void loadMetadataToPlaylist(Playlist playlist) {
        for (String file : playlist.files) {
            AudioMetadataItem item = metadataItems.get(file);
            if (item != null)
                playlist.metadata.put(file, item);
        }
    }

    private static AudioMetadataItem retrieveMetadata(String file) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file, new HashMap<String, String>());
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return new AudioMetadataItem(
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    duration != null ? Long.parseLong(duration) : 0);
        } catch (RuntimeException e) {
            // the track can't be read
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // nothing is left to free
            }
        }
    }
}
