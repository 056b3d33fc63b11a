package com.elrizo.JubinNautiyalSongs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1580335265_6c5ae68d9a_PlaylistManager extends IntentService {

    // Our actions
    static final String ACTION_PREFIX = "com.elrizo.JubinNautiyalSongs.Audioplayer_1580335265_6c5ae68d9a.PlaylistManager.";

    static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // Our broadcast actions
    static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    // Our extras
    static final String EXTRA_PREFIX = "com.elrizo.JubinNautiyalSongs.PlaylistManager.extra.";
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    // Used when loading:
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    // Used when expanding:
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * ACTION_PREFIX ends in a dot, and this cuts off only that trailing dot. For example,
     * "...PlaylistManager." becomes "...PlaylistManager". readStatus and saveStatus must both use
     * this name so they share one preferences file.
     */
    private final static String PREFS_FILE_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.lastIndexOf("."));
    private final static String PREF_STATUS = "STATUS";

    /**
     * These are volatile because onHandleIntent writes them on the worker thread, while
     * onStartCommand and onDestroy read them on the main thread to request cancellation.
     */
    private volatile Playlist.PlaylistStore playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * This is static, so the playlist stays reachable through getLastPlaylist after this service
     * instance stops, for as long as the process lives.
     */
    private static Playlist lastPlaylist;

    /**
     * This in-memory copy goes into the broadcasts. The copy persisted by saveStatus lets other
     * components check progress through the static is... methods without a reference to this
     * service.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Only an ACTION_CANCEL seen in onStartCommand sets this, and only to true. Once it is set,
     * later load and expand intents handled by this instance report cancellation.
     */
    private volatile boolean cancelled;

    /**
     * Creates the service and names its worker thread.
     */
    public Audioplayer_1580335265_6c5ae68d9a_PlaylistManager() {
        super("Audioplayer_1580335265_6c5ae68d9a_PlaylistManager");
    }

    /**
     * Reads the current status from the SharedPreferences
     *
     * @param context Our Application context, which remains around as
     *                long as the Application exists.
     * @return The PlaylistStatus read from the SharedPreferences if it
     * exists or PlaylistStatus.UNKNOWN if it does not.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs;
        prefs = context.getSharedPreferences(PREFS_FILE_NAME, MODE_PRIVATE);

        if (prefs != null) {
            if (prefs.contains(PREF_STATUS)) {
                // The stored string must be the name of a PlaylistStatus constant, because valueOf
                // throws for any other name.
                status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    /**
     * A max age of 0 accepts a stored playlist of any age. An ACTION_LOAD intent without this
     * extra is limited to one day by the default in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String loadFilename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1580335265_6c5ae68d9a_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, loadFilename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Loads the Playlist stored in 'baseFilename'.
     *
     * @param baseFilename The base filename of the PlaylistStore to be loaded.
     * @param maxAgeMillisecs The maximum age of the stored Playlist, 0 for any age.
     * @return The loaded Playlist, or null if it was not loaded.
     */
    private Playlist loadPlaylist(String baseFilename, long maxAgeMillisecs) {
        Playlist playlist = null;

        playlistStore = new Playlist.PlaylistStore();

        if (playlistStore != null) {
            PlaylistStatus status;
            try {
                // Read before loading, so the time spent in load does not count toward the
                // playlist's age.
                long now = System.currentTimeMillis();
                playlistStore.load(this, baseFilename);

                // If the load was cancelled or required preferences are missing, null is returned
                // and the status keeps whatever value the caller set (LOADING).
                if (!playlistStore.cancelled() &&
                        playlistStore.state != Playlist.PlaylistStore.State.MISSING_REQUIRED_PREFERENCES) {
                    // Take a max age of one day (86,400,000 ms) and a store stamped three hours
                    // earlier. The age is 10,800,000, so the playlist is FRESH. A time stamp later
                    // than now gives a negative age, which is STALE unless any age is allowed.
                    long age = now - playlistStore.timeStamp;
                    // Setting maxAgeMillisecs to 0 means the
                    // playlist can be any age.

                    if ((maxAgeMillisecs <= 0) ||
                            ((age >= 0) && (age <= maxAgeMillisecs))) {
                        playlist = new Playlist(playlistStore, this);
                        setStatus(PlaylistStatus.FRESH);

                        // Do any AudioMetadataItems already exist?
                        AudioService.loadMetadataToPlaylist(playlist);
                    } else {
                        // This playlist is too old to be used
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                // Returning here skips the setStatus below, which only records the outcome of an
                // exception.
                return playlist;
            } catch (FileNotFoundException e) {
                status = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
            }

            setStatus(status);
        }

        return playlist;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * @return The last playlist successfully loaded, expanded or set.
     */
    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    static void setLastPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }

    /**
     * Saves the Playlist stored in 'playlist' to 'baseFilename'.
     *
     * @param playlist     The Playlist to be saved.
     * @param baseFilename The base filename of the PlaylistStore used to
     *                     save the 'playlist'.
     */
    private void savePlaylist(Playlist playlist, String baseFilename) {
        boolean saved = false;

        // A null or empty filename skips saving entirely and ends in ERROR_SAVING below.
        if ((playlist != null) && (baseFilename != null) && !"".equals(baseFilename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistStore = new Playlist.PlaylistStore(playlist);
            if (playlistStore != null) {
                try {
                    playlistStore.save(this, baseFilename);
                    // saved becomes true only when save returns without an IOException. SAVED is
                    // set before the broadcast, so receivers that read the stored status see it.
                    saved = true;
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(baseFilename);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (!saved) {
            // Playlist was not saved
            setStatus(PlaylistStatus.ERROR_SAVING);
            // filename may be null here, and broadcastError then leaves out the filename extra.
            broadcastError(baseFilename, null);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Are we saving files? If so, don't interrupt that!
        if (status != PlaylistStatus.SAVING) {
            // A running save is left to finish. Only a store that is still loading or checking is
            // asked to stop.
            if (playlistStore != null) {
                if (playlistStore.state == Playlist.PlaylistStore.State.LOADING
                        || playlistStore.state == Playlist.PlaylistStore.State.CHECKING) {
                    playlistStore.state = Playlist.PlaylistStore.State.CANCEL_REQUESTED;
                }
            }
        }

        // The expander is cancelled whatever the status is, including during a save.
        if (playlistExpander != null) {
            if (playlistExpander.state == Playlist.PlaylistExpander.State.SCANNING
                    || playlistExpander.state == Playlist.PlaylistExpander.State.CHECKING) {
                playlistExpander.requestCancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService runs this on one worker thread, one intent at a time, so actions never
        // overlap. Cancellation arrives separately through onStartCommand on the main thread.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String loadFilename =
                        intent.getStringExtra(EXTRA_FILENAME);

                // A missing extra limits the playlist to one day of age.
                long maxAgeMillisecs =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                if ((loadFilename != null) && !"".equals(loadFilename)) {
                    // Load the file
                    Playlist playlist =
                            loadPlaylist(loadFilename, maxAgeMillisecs);
                    // playlistExpander may be left over from an earlier expand intent, so its
                    // cancelled state also turns this load into CANCELLED_LOADING.
                    if (cancelled ||
                            ((playlistStore != null) && playlistStore.cancelled()) ||
                            ((playlistExpander != null) && playlistExpander.cancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(loadFilename, null);
                    } else if (playlist != null) {
                        // We have a playlist
                        // Broadcast that this playlist has been loaded
                        broadcastPlaylistLoaded(loadFilename, playlist);
                    } else {
                        // Playlist was not loaded
                        broadcastPlaylistNotLoaded(loadFilename);
                    }
                } else {
                    // A null or empty filename is reported as a load error, without trying to
                    // load.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(loadFilename, null);
                }

                return;
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expand the last playlist
                Playlist playlist = null;
                // Expansion starts from whatever was last loaded, expanded or set. With none, the
                // error broadcast carries neither a filename nor an id.
                Playlist oldPlaylist = lastPlaylist;
                String oldPlaylistId = null;

                if (oldPlaylist != null) {
                    oldPlaylistId = oldPlaylist.playlistId;

                    // A missing extra yields 0. expandOldPlaylist passes that id straight to
                    // getStringArray, which throws Resources.NotFoundException for it.
                    int filesResId =
                            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);

                    int titlesResId =
                            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);

                    int descriptionsResId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);

                    int trackTypesResId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String saveFilename = intent.getStringExtra(EXTRA_FILENAME);

                    // Only an empty filename turns saving off. A null filename with the flag set
                    // still reaches savePlaylist, which reports ERROR_SAVING.
                    boolean savePlaylist =
                            !"".equals(saveFilename) &&
                                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                            false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.playlistId);
                    } else {
                        playlist = expandOldPlaylist(oldPlaylist,
                                filesResId,
                                titlesResId,
                                descriptionsResId,
                                trackTypesResId);
                    }

                    // This is checked after expansion returns, because requestCancel can stop the
                    // expander partway through.
                    if (playlistExpander != null && playlistExpander.cancelled()) {
                        // Expanding was cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    } else if (playlist != null) {
                        // Start collecting metadata for the playlist
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.collectMissingMetadata(playlist);

                        // We have a playlist
                        // Broadcast that this playlist has been expanded
                        broadcastPlaylistExpanded(playlist);

                        // The save runs after the expanded broadcast, so receivers hear EXPANDED
                        // before either SAVED or an error.
                        if (savePlaylist) {
                            savePlaylist(playlist, saveFilename);
                        }
                    } else {
                        // Playlist was not expanded
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

                return;
            } else if (ACTION_SAVE.equals(action)) {
                // This saves whatever getLastPlaylist holds. With none, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                // Save the last playlist
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(getLastPlaylist(), filename);

                return;
            } else if (ACTION_CANCEL.equals(action)) {
                // We've been cancelled (there is nothing to do
                // here because this case is handled in the
                // onStartCommand() call).

                return;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread as each intent arrives, so a cancel reaches work already
        // running on the worker thread. The cancel intent is still passed to super and queued, and
        // onHandleIntent ignores it.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            // We've been cancelled!
            cancelled = true;

            if (playlistStore != null) {
                playlistStore.state = Playlist.PlaylistStore.State.CANCEL_REQUESTED;
            }

            if (playlistExpander != null) {
                playlistExpander.requestCancel();
            }

            // Stop the service after a cancel
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The field and the persisted value always change together. The broadcast methods read the
     * field, so set the status before broadcasting.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        saveStatus(PREF_STATUS, status);
    }

    /**
     * Expands the Playlist stored in 'oldPlaylist'.
     *
     * @param oldPlaylist        The Playlist to be expanded.
     * @param filesResId         The resource id of the playlist files array on the device.
     * @param titlesResId        The resource id of the playlist titles array on the device.
     * @param descriptionsResId  The resource id of the playlist descriptions array on the device.
     * @param trackTypesResId    The resource of the playlist track types array on the device.
     * @return An expanded Playlist derived from old playlist if successful, null
     * otherwise.
     */
    private Playlist expandOldPlaylist(Playlist oldPlaylist,
                                       int filesResId,
                                       int titlesResId,
                                       int descriptionsResId,
                                       int trackTypesResId) {
        Resources r = getResources();
        Playlist playlist = null;

        if ((oldPlaylist != null) && (r != null)) {
            // This is kept in a field so that onStartCommand and onDestroy can cancel an expansion
            // in progress.
            playlistExpander = new Playlist.PlaylistExpander(oldPlaylist.playlistId,
                    oldPlaylist.permissions);
            if (playlistExpander != null) {
                String[] files = r.getStringArray(filesResId);
                String[] titles = r.getStringArray(titlesResId);
                String[] descriptions = r.getStringArray(descriptionsResId);
                String[] trackTypes = r.getStringArray(trackTypesResId);
                Playlist.PlaylistExpander expander = playlistExpander;
                // The expander starts from the old playlist's lists, and the resource arrays are
                // passed to expand.
                expander.files = oldPlaylist.files;
                expander.descriptions = oldPlaylist.descriptions;
                expander.titles = oldPlaylist.titles;
                expander.trackTypes = oldPlaylist.trackTypes;
                playlist = expander.expand(files,
                        titles,
                        descriptions,
                        trackTypes).getPlaylist();
            }
        }

        return playlist;
    }

    /**
     * Called when a Playlist has been expanded. Resends
     * the playlist using a local broadcast with an Intent
     * whose action is BROADCAST_PLAYLIST_EXPANDED. If the
     * playlist is null, then there is no action.
     *
     * @param playlist The Playlist that has been expanded.
     */
    private void broadcastPlaylistExpanded(Playlist playlist) {
        // Broadcast that this playlist has been expanded
        if (playlist != null) {
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // lastPlaylist is set before sending, so a receiver that calls getLastPlaylist gets
            // this playlist. Only its id travels in the intent.
            lastPlaylist = playlist;
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
            localBroadcastManager.sendBroadcast(broadcast);
        }
    }

    /**
     * Called when a Playlist has been loaded. Re-sends
     * the playlist using a local broadcast with an Intent
     * whose action is BROADCAST_PLAYLIST_LOADED. If the
     * playlist is null, then there is no action.
     *
     * @param playlist The Playlist that has been loaded.
     */
    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        // Broadcast that this playlist has been loaded
        if (playlist != null) {
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // As in broadcastPlaylistExpanded, receivers fetch the playlist itself through
            // getLastPlaylist.
            lastPlaylist = playlist;
            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
            localBroadcastManager.sendBroadcast(broadcast);
        }
    }

    /**
     * Broadcasts that 'playlistFilename' is not loaded as a
     * Playlist.
     *
     * @param playlistFilename The filename of the Playlist that is not
     *                         loaded.
     */
    private void broadcastPlaylistNotLoaded(String playlistFilename) {
        // Broadcast that this playlist has NOT been loaded
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is read at send time, so callers must set it first.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        broadcast.putExtra(EXTRA_FILENAME, playlistFilename);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Sends a local broadcast with an Intent whose action is
     * BROADCAST_PLAYLIST_SAVED. The broadcast includes
     * 'playlistFilename'.
     *
     * @param playlistFilename The filename of the Playlist that has been
     *                         saved.
     */
    private void broadcastPlaylistSaved(String playlistFilename) {
        // Broadcast that this playlist has been saved
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, playlistFilename);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Saves the new status.
     *
     * @param preferenceKey Tag for the preference (key).
     * @param status The new status.
     */
    private void saveStatus(String preferenceKey, PlaylistStatus status) {
        SharedPreferences prefs =
                getSharedPreferences(PREFS_FILE_NAME, MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();

            if (ed != null) {
                ed.putString(preferenceKey, status.name());
                // commit writes synchronously, so a readStatus call right after setStatus sees the
                // new value.
                ed.commit();
            }
        }
    }

    /**
     * Called when a Playlist has not been loaded, expanded or saved successfully.
     * Broadcasts an Intent whose action is BROADCAST_ERROR.
     */
    private void broadcastError(String filename, String playlistId) {
        // Broadcast the error and the current status
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        localBroadcastManager.sendBroadcast(broadcast);
    }
}
