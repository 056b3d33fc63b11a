package com.elrizo.JubinNautiyalSongs;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * A playlist: its id, its permissions and its tracks, one entry a track in each list.
 */
public class Playlist {
    String playlistId;
    String permissions;
    List<String> files;
    List<String> titles;
    List<String> descriptions;
    List<String> trackTypes;

    /**
     * The metadata AudioService found, keyed by track file.
     */
    final Map<String, AudioService.AudioMetadataItem> metadata = new HashMap<>();

    Playlist(String playlistId, String permissions, List<String> files, List<String> titles,
             List<String> descriptions, List<String> trackTypes) {
        this.playlistId = playlistId;
        this.permissions = permissions;
        this.files = new ArrayList<>(files);
        this.titles = new ArrayList<>(titles);
        this.descriptions = new ArrayList<>(descriptions);
        this.trackTypes = new ArrayList<>(trackTypes);
    }

    Playlist(PlaylistStore store, Context context) {
        this(store.playlistId, store.permissions, store.files, store.titles, store.descriptions, store.trackTypes);
    }

    /**
     * Keeps a playlist as key/value preferences in one of the app's private files.
     */
    static class PlaylistStore {
        enum State {
            IDLE, LOADING, CHECKING, CANCEL_REQUESTED, CANCELLED, MISSING_REQUIRED_PREFERENCES, DONE
        }

        private static final String KEY_ID = "id";
        private static final String KEY_PERMISSIONS = "permissions";
        private static final String KEY_TIME_STAMP = "timeStamp";
        private static final String KEY_COUNT = "count";

        /**
         * The manager sets CANCEL_REQUESTED from the main thread; load stops where it sees it.
         */
        volatile State state = State.IDLE;

        /**
         * When the playlist was saved, in ms.
         */
        long timeStamp;

        private String playlistId;
        private String permissions;
        private final List<String> files = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();
        private final List<String> descriptions = new ArrayList<>();
        private final List<String> trackTypes = new ArrayList<>();

        PlaylistStore() {
        }

        PlaylistStore(Playlist playlist) {
            playlistId = playlist.playlistId;
            permissions = playlist.permissions;
            files.addAll(playlist.files);
            titles.addAll(playlist.titles);
            descriptions.addAll(playlist.descriptions);
            trackTypes.addAll(playlist.trackTypes);
        }

        boolean cancelled() {
            return state == State.CANCEL_REQUESTED || state == State.CANCELLED;
        }

        /**
         * Moves to 'next' unless a cancel was requested, which it turns into CANCELLED.
         */
        private boolean advance(State next) {
            if (cancelled()) {
                state = State.CANCELLED;
                return false;
            }
            state = next;
            return true;
        }

        void load(Context context, String baseFilename) throws IOException {
            state = State.LOADING;
            Properties preferences = new Properties();
            try (InputStream in = context.openFileInput(baseFilename)) {
                preferences.load(in);
            }

            if (!advance(State.CHECKING))
                return;
            String id = preferences.getProperty(KEY_ID);
            String savedTime = preferences.getProperty(KEY_TIME_STAMP);
            if (id == null || savedTime == null) {
                state = State.MISSING_REQUIRED_PREFERENCES;
                return;
            }

            try {
                playlistId = id;
                permissions = preferences.getProperty(KEY_PERMISSIONS);
                timeStamp = Long.parseLong(savedTime);
                int count = Integer.parseInt(preferences.getProperty(KEY_COUNT, "0"));
                for (int i = 0; i < count; i++) {
                    if (!advance(State.CHECKING))
                        return;
                    files.add(preferences.getProperty("file." + i, ""));
                    titles.add(preferences.getProperty("title." + i, ""));
                    descriptions.add(preferences.getProperty("description." + i, ""));
                    trackTypes.add(preferences.getProperty("trackType." + i, ""));
                }
            } catch (NumberFormatException e) {
                throw new IOException("Corrupt playlist file " + baseFilename, e);
            }
            advance(State.DONE);
        }

        void save(Context context, String baseFilename) throws IOException {
            timeStamp = System.currentTimeMillis();
            Properties preferences = new Properties();
            preferences.setProperty(KEY_ID, playlistId);
            if (permissions != null)
                preferences.setProperty(KEY_PERMISSIONS, permissions);
            preferences.setProperty(KEY_TIME_STAMP, Long.toString(timeStamp));
            preferences.setProperty(KEY_COUNT, Integer.toString(files.size()));
            for (int i = 0; i < files.size(); i++) {
                preferences.setProperty("file." + i, files.get(i));
                preferences.setProperty("title." + i, titles.get(i));
                preferences.setProperty("description." + i, descriptions.get(i));
                preferences.setProperty("trackType." + i, trackTypes.get(i));
            }
            try (OutputStream out = context.openFileOutput(baseFilename, Context.MODE_PRIVATE)) {
                preferences.store(out, null);
            }
            state = State.DONE;
        }
    }

    /**
     * Adds the tracks of resource arrays to a playlist's lists, leaving out files already there.
     */
    static class PlaylistExpander {
        enum State {
            IDLE, SCANNING, CHECKING, CANCEL_REQUESTED, CANCELLED, DONE
        }

        volatile State state = State.IDLE;

        /**
         * Kept apart from state, so a request is not lost when the worker moves state on.
         */
        private volatile boolean cancelRequested;

        private final String playlistId;
        private final String permissions;
        List<String> files;
        List<String> titles;
        List<String> descriptions;
        List<String> trackTypes;

        PlaylistExpander(String playlistId, String permissions) {
            this.playlistId = playlistId;
            this.permissions = permissions;
        }

        void requestCancel() {
            cancelRequested = true;
            state = State.CANCEL_REQUESTED;
        }

        boolean cancelled() {
            return cancelRequested;
        }

        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // The lists may be the old playlist's own, so the tracks are added to copies.
            this.files = copy(this.files);
            this.titles = copy(this.titles);
            this.descriptions = copy(this.descriptions);
            this.trackTypes = copy(this.trackTypes);

            state = State.SCANNING;
            for (int i = 0; i < files.length; i++) {
                if (cancelled()) {
                    state = State.CANCELLED;
                    return this;
                }
                state = State.CHECKING;
                if (!this.files.contains(files[i])) {
                    this.files.add(files[i]);
                    this.titles.add(entry(titles, i));
                    this.descriptions.add(entry(descriptions, i));
                    this.trackTypes.add(entry(trackTypes, i));
                }
            }
            state = State.DONE;
            return this;
        }

        private static List<String> copy(List<String> list) {
            return list != null ? new ArrayList<>(list) : new ArrayList<String>();
        }

        private static String entry(String[] array, int index) {
            return index < array.length ? array[index] : "";
        }

        Playlist getPlaylist() {
            return new Playlist(playlistId, permissions, files, titles, descriptions, trackTypes);
        }
    }
}
