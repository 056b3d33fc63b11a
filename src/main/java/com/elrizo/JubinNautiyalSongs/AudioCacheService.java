/*
 * Runs as an Android service that keeps a map of audio cache entries keyed by source URI, starts
 * downloads into it, and saves and reloads that map by file name. Work is handed to helper
 * services (FileDownloader, AudioCacheSaver, AudioCacheLoader, AudioCacheUpdater) through intents.
 * Their results come back as local broadcasts to four inner receivers, which update the map and
 * re-broadcast AudioCache events to the app. currentKey, loadingFilename, savingFilename and
 * pendingFilename record which cache is active and which load or save is in flight, so replies for
 * any other name are ignored. Each download started raises activeDownloads and keeps the service
 * in the foreground. Tracked completions, cancels and errors lower it, and at zero the map is
 * saved if it changed and the foreground state ends.
 */
package com.elrizo.JubinNautiyalSongs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.elrizo.JubinNautiyalSongs.AudioCacheMap.DeleteListener;
import com.elrizo.JubinNautiyalSongs.CacheItem.ItemStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheApi for bound clients. onStartCommand offers several of the same operations
 * to callers that start the service with an action intent.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

	/**
	 * One receiver per helper service. Each is created and registered in onCreate only while null,
	 * and unregistered and nulled in onDestroy, so it is never registered twice.
	 */
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * Static, so registered maps outlive any single service instance. registerCache creates it
	 * lazily, and it is keyed by cache file name.
	 */
	private static Map<String, AudioCacheMap> caches;

	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;

	/**
	 * Counts downloads started through enqueueDownload that have not yet ended; every decrement
	 * clamps at zero. Example: two enqueues give 2. The first DOWNLOADED gives 1 and the
	 * notification stays. The second gives 0, which saves the map if it changed and leaves the
	 * foreground.
	 */
	private int activeDownloads;

	/**
	 * Size argument passed to every AudioCacheMap this service constructs: in the field
	 * initialiser, in onCreate and in switchCache.
	 */
	static int defaultCacheSize() {
		return 1024;
	}
	
	/*
	 * OVERRIDES FOR Service
	 */
	
	@Override
	public IBinder onBind(Intent intent) {
		// Hands this instance to clients through ServiceBinder, so they call the AudioCacheApi
		// methods directly.
		return new ServiceBinder<AudioCacheService>(this);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();

		// initialize the localBroadcastManager
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		// set the notification manager
		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

		// create the notification channel on devices running
		// android 8.0 (Oreo, API 26) or higher
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// The channel id must equal the one given to NotificationCompat.Builder in
			// getNotificationBuilder; otherwise the download notification is not shown on API 26
			// and later. The channel uses low importance, no badge, no lights or vibration, and
			// stays hidden on the lock screen.
			NotificationChannel channel = new NotificationChannel(
					"audio_cache", 
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// set up the cache
		if (cache == null || cache == AudioCacheMap.EMPTY_CACHE)
			cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
		// The field initialiser builds the map without a status listener, so it is attached here.
		// Every status change then passes through broadcastListener.
		cache.statusListener = broadcastListener;

		// FileDownloaderReceiver
		if (downloaderReceiver == null) {
			// Registered through LocalBroadcastManager, so only broadcasts sent in this process
			// through the same manager reach these receivers.
			IntentFilter intentFilter = 
					new IntentFilter("com.elrizo.JubinNautiyalSongs.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.elrizo.JubinNautiyalSongs.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("com.elrizo.JubinNautiyalSongs.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.elrizo.JubinNautiyalSongs.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.elrizo.JubinNautiyalSongs.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
				localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
		}

		// AudioCacheSaverReceiver
		if (saverReceiver == null) {
			IntentFilter intentFilter =
					new IntentFilter("com.elrizo.JubinNautiyalSongs.AudioCacheSaver.broadcast.SAVED");
			intentFilter.addAction("com.elrizo.JubinNautiyalSongs.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("com.elrizo.JubinNautiyalSongs.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
				// An empty string means no save is in flight; startSaving compares new names
				// against it.
				savingFilename = "";
			}
		}

		// AudioCacheLoaderReceiver
		if (loaderReceiver == null) {
			IntentFilter intentFilter =
					new IntentFilter("com.elrizo.JubinNautiyalSongs.AudioCacheLoader.broadcast.LOADED");
			intentFilter.addAction("com.elrizo.JubinNautiyalSongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			intentFilter.addAction("com.elrizo.JubinNautiyalSongs.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("com.elrizo.JubinNautiyalSongs.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
				// An empty string means no load is in flight; loadCache compares new names against
				// it.
				loadingFilename = "";
			}
		}     

		// AudioCacheUpdaterReceiver
		if (updaterReceiver == null) {
			IntentFilter intentFilter =
					new IntentFilter("com.elrizo.JubinNautiyalSongs.AudioCacheUpdater.broadcast.SAVED");
			intentFilter.addAction("com.elrizo.JubinNautiyalSongs.AudioCacheUpdater.broadcast.CANCELLED");
			intentFilter.addAction("com.elrizo.JubinNautiyalSongs.AudioCacheUpdater.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null)
				localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
		}
	}
	
	@Override
	public void onDestroy() {
		// Receivers are removed first, so no helper result can reach the service while it tears
		// down its state.
		if (downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}

		if (loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}   

		if (updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// Must run before cache is nulled, because saveIfChanged passes the current map and
		// currentKey to startSaving.
		saveIfChanged();

		// The map may still sit in the static registry after this service is gone. Its listeners
		// are cleared so it stops calling back into this instance.
		if (cache != null) {
			cache.statusListener = null;
			cache.deleteListener = null;
		}
		cache = null;

		super.onDestroy();
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Dispatches on the action string. An unknown action matches no branch, and only the
		// return value applies.
		String action = intent.getAction();
		if (action.equals("com.elrizo.JubinNautiyalSongs.AudioCache.action.START"))
			; // do nothing other than start
		else if (action.equals("com.elrizo.JubinNautiyalSongs.AudioCache.action.SAVE_CACHE")){
			String filename = intent.getStringExtra("com.elrizo.JubinNautiyalSongs.extra.FILENAME");
			// A missing or empty FILENAME falls back to currentKey. If both are empty, saveCache
			// receives the empty name and startSaving does nothing.
			if ((filename == null || filename.length() == 0) && 
					currentKey != null && currentKey.length() > 0)
				filename = currentKey;

			// Without ONLY_IF_CHANGED the save is always requested. With it, the save is requested
			// only when hasUnsavedChanges reports a change since the last completed save.
			if (!intent.getBooleanExtra("com.elrizo.JubinNautiyalSongs.extra.ONLY_IF_CHANGED", false) ||
					hasUnsavedChanges()) {
				saveCache(filename);
			}
		}
		else if (action.equals("com.elrizo.JubinNautiyalSongs.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.elrizo.JubinNautiyalSongs.extra.FILENAME");
			if ((filename == null || filename.length() == 0) && 
					currentKey != null && currentKey.length() > 0)
				filename = currentKey;

			// loadCache drops the request if the same name is already loading.
			loadCache(filename);
		}
		else if (action.equals("com.elrizo.JubinNautiyalSongs.AudioCache.action.SET_ITEM")) {
			; // nothing to do
		}
		else if (action.equals("com.elrizo.JubinNautiyalSongs.AudioCache.action.DOWNLOAD")) {
			// AUTOPLAY_INTENT is optional; enqueueDownload forwards it only when it is present.
			String fromUri = intent.getStringExtra("com.elrizo.JubinNautiyalSongs.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.elrizo.JubinNautiyalSongs.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.elrizo.JubinNautiyalSongs.extra.AUTOPLAY", false);

			PendingIntent autoplayIntent = intent.getParcelableExtra("com.elrizo.JubinNautiyalSongs.extra.AUTOPLAY_INTENT");

			enqueueDownload(fromUri, overwrite, autoplay, autoplayIntent);
		}
		else if (action.equals("com.elrizo.JubinNautiyalSongs.AudioCache.action.DELETE")) {
			// The key to delete comes from the FROM_URI extra, the same source URI that items are
			// keyed by.
			String key = intent.getStringExtra("com.elrizo.JubinNautiyalSongs.extra.FROM_URI");

			this.deleteCachedFile(key);
		}

		// the service is not restarted automatically if it gets killed
		return START_NOT_STICKY;
	}
	
	@Override
	public void onTaskRemoved(Intent intent) {
		super.onTaskRemoved(intent);
	}

	@Override
	public boolean onUnbind(Intent intent) {		
		// Returning true makes the system call onRebind, not onBind, when clients bind again
		// later.
		return true;
	}
	
	/*
	 * VARIABLES
	 */
	String currentKey = "";

	// used for local broadcasts
	LocalBroadcastManager localBroadcastManager; 

	/**
	 * Field initialisers run in textual order, so this listener is already set when the cache
	 * initialiser below passes it to AudioCacheMap. It turns the map's delete result into either a
	 * DELETED broadcast or an ERROR broadcast that names the path.
	 */
	private DeleteListener deleteListener = new DeleteListener() {
		@Override
		public final void onDelete(String fromUri, String toPath,
				boolean status) {
			if (status)
				broadcastDeleted(fromUri, toPath);
			else
				broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
		}
	};

	// current cache
	AudioCacheMap cache = new AudioCacheMap(defaultCacheSize(), deleteListener);

	/**
	 * Every status change stamps lastChangedTime, so hasUnsavedChanges stays true until a save
	 * started after it sends SAVED. It then sends a STATUS_CHANGE broadcast and forwards to
	 * statusListener if one is set.
	 */
	private StatusListener broadcastListener = new StatusListener() {
		@Override
		public void onStatusChanged(String key, ItemStatus status) {
			lastChangedTime = System.currentTimeMillis();

			Intent intent = new Intent();
			intent.setAction("com.elrizo.JubinNautiyalSongs.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.elrizo.JubinNautiyalSongs.extra.STATUS", status.name());
			intent.putExtra("com.elrizo.JubinNautiyalSongs.extra.FILE", key);
			localBroadcastManager.sendBroadcast(intent);

			if (statusListener != null)
				statusListener.onStatusChanged(key, status);
		}
	};

	private StatusListener statusListener;

	/**
	 * Holds URIs whose download was enqueued or reported as started. It is null when empty, so
	 * isPendingDownload checks for null first. enqueueDownload consults it to skip duplicates.
	 */
	private Set<String> pendingDownloads;

	private String loadingFilename;
	private String savingFilename;
	/**
	 * Holds the name of a cache waiting to be loaded once the current save ends. The saver
	 * receiver starts that load, and loadCache clears the field when it starts that name.
	 */
	private String pendingFilename = "";

	/**
	 * Millisecond wall-clock stamps compared by hasUnsavedChanges. lastSavedTime takes
	 * savingStartedTime, not the time the SAVED reply arrived.
	 */
	private long lastChangedTime;
	private long lastSavedTime;
	private long savingStartedTime;



	/*
	 * METHODS FOR AudioCacheApi
	 */

	@Override
	public final String getCacheDirectory() {
		// cache is null only after onDestroy, so this accessor and the ones below return neutral
		// values in that state.
		if (cache != null)
			return cache.getDirectory();

		return "";
	}

	@Override
	public final boolean download(String fromUri) {
		// A plain download: no overwrite, no autoplay and no callback intent.
		return enqueueDownload(fromUri, false, false, null);
	}

	@Override
	public final boolean deleteCachedFile(final String key) {
		// Acts only on a saved item, and only when NetworkUtils reports a network. True means the
		// request was accepted, even when the path is empty and nothing is done. The deletion
		// result arrives later as a DELETED or ERROR broadcast.
		if (cache != null && key != null && key.length() > 0 && NetworkUtils.isAvailable() &&
				cache.isSaved(key)) {
			final String filePath = cache.getPath(key);
			if (filePath != null && filePath.length() > 0) {
				File file = new File(filePath);
				if (file.exists()) {
					// Deletion runs in FileDeleteTask. The callback resets the item to unsaved and
					// READY only when the file was removed, so after a failed delete the item
					// stays marked saved.
					new FileDeleteTask(new FileDeleteTask.FileDeleteCallback(){
						@Override
						public void onFinished(boolean deleteStatus) {
							if (deleteStatus) {
								cache.setSaved(key, false);
								cache.setStatus(key, ItemStatus.READY);
								broadcastDeleted(key, filePath);
							}
							else
								broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filePath));
						}            
					}).execute(new String[] { filePath });
				}
				else {
					// The file is already gone, so only the item's state is reset, and no DELETED
					// broadcast is sent.
					cache.setSaved(key, false);
					cache.setStatus(key, ItemStatus.READY);
				}
			}

			return true;
		}

		return false;
	}

	@Override
	public final boolean enqueueDownload(String fromUri,  
			boolean overwrite, boolean autoplay, 
			PendingIntent intent) {

		// if this is already pending, don't add it again
		if (isPendingDownload(fromUri))
			return true;

		// Returns false when cache is null or the URI is empty. It also returns false when the
		// item cannot be served from cache and no network is available.
		if (cache != null && fromUri != null && fromUri.length() > 0) {
			// A saved item whose file still exists is served from cache unless overwrite is set. A
			// saved item whose file has vanished falls through to a fresh download.
			if (!overwrite && cache.isSaved(fromUri)) {
				String filePath = cache.getPath(fromUri);
				File file = new File(filePath);
				if (file.exists()) {
					cache.setStatus(fromUri, ItemStatus.READY);

					broadcastAlreadyInCache(fromUri, filePath);

					return true;
				}
			}

			// Without a network nothing is queued, and the item's status is left as it was.
			if (NetworkUtils.isAvailable()) {
				// move the service into "foreground" mode; only a started download counts as active
				showForegroundNotification(getNotificationBuilder()
						.setContentText("")
						.build());

				// The downloader's DOWNLOADING broadcast later moves this item from QUEUED to
				// DOWNLOADING.
				cache.setStatus(fromUri, ItemStatus.QUEUED);

				// mkdirs creates the whole directory chain, and its result is ignored, so an
				// existing directory causes no problem.
				File file = new File(cache.getDirectory());
				file.mkdirs();

				// The new file name is stored before getPath is read for TO_PATH, so the path sent
				// to the downloader already reflects it.
				String toPath = cache.createFileName(fromUri);
				cache.setFileName(fromUri, toPath);

				Intent downloadIntent = new Intent(this, FileDownloader.class);
				downloadIntent.putExtra("com.elrizo.JubinNautiyalSongs.extra.FROM_URI", fromUri);
				downloadIntent.putExtra("com.elrizo.JubinNautiyalSongs.extra.TO_PATH", cache.getPath(fromUri));
				downloadIntent.putExtra("com.elrizo.JubinNautiyalSongs.extra.ACCEPT_HEADER", "audio/*");
				downloadIntent.putExtra("com.elrizo.JubinNautiyalSongs.extra.AUTOPLAY", autoplay);
				// Tags the download with the active cache name. FileDownloaderReceiver compares
				// this tag with currentKey to tell downloads of this cache from downloads of
				// others.
				downloadIntent.putExtra("com.elrizo.JubinNautiyalSongs.extra.AUDIO_CACHE_FILENAME", currentKey);
				downloadIntent.putExtra("com.elrizo.JubinNautiyalSongs.extra.TIMESTAMP", System.currentTimeMillis());
				if (intent != null)
					downloadIntent.putExtra("com.elrizo.JubinNautiyalSongs.extra.AUTOPLAY_INTENT", intent);
				downloadIntent.putExtra("com.elrizo.JubinNautiyalSongs.extra.OVERWRITE", false);

				ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
				unacceptableMimeTypes.add("text/html");
				downloadIntent.putStringArrayListExtra("com.elrizo.JubinNautiyalSongs.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

				startService(downloadIntent);

				// add to pending downloads
				addPendingDownload(fromUri);

				return true;
			}
		}

		return false;
	}

	@Override
	public final CacheItem getItem(String key){
		if (cache != null)
			return cache.getItem(key);

		return CacheItem.empty();
	}

	@Override
	public final boolean hasItem(String key) {
		if (cache != null)
			return cache.hasItem(key);

		return false;		
	}

	@Override
	public final boolean isItemSaved(String key) {
		if (cache != null)
			return cache.isSaved(key);

		return false;
	}

	@Override
	public final String getItemPath(String key) {
		if (cache != null)
			return cache.getPath(key);

		return "";
	}

	@Override
	public final String getItemFileName(String key) {
		if (cache != null)
			return cache.getFileName(key);

		return "";
	}

	@Override
	public final void setItemStatus(String key, ItemStatus status) {
		if (cache != null)
			cache.setStatus(key, status);
	}

	@Override
	public final void setItemProgress(String key, int progress) {
		if (cache != null)
			cache.setProgress(key, progress);
	}

	@Override
	public final void setItemProgressStatus(String key, int progress,	ItemStatus status) {
		if (cache != null)
			cache.setProgressStatus(key, progress, status);
	}

	@Override
	public final void setItemSaved(String key, boolean isSaved) {
		if (cache != null)
			cache.setSaved(key, isSaved);
	}



	/*
	 * HELPER METHODS
	 */

	public static void registerCache(String key, AudioCacheMap cacheMap) {
		// Null or empty keys are ignored. A null map removes the key instead of storing it,
		// because ConcurrentHashMap does not accept null values.
		if (key != null && key.length() > 0) {
			if (caches == null)
				caches = new ConcurrentHashMap<>();

			if (caches != null) {
				if (cacheMap != null)
					caches.put(key, cacheMap);
				else
					caches.remove(key);
			}
		}
	}

	/**
	 * Sets a per-file flag notfound_<filename> to true in the private AudioCacheService
	 * preferences. apply writes it asynchronously.
	 */
	private static void markFileNotFound(Context context, String filename) {
		if (filename != null && filename.length() > 0) {
			SharedPreferences preferences = context.getSharedPreferences("AudioCacheService",
					Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * Returns null for an empty key, before anything has been registered, or for a name that is
	 * not registered.
	 */
	public static AudioCacheMap getCache(String key) {
		if (key != null && key.length() > 0 && caches != null)
			return caches.get(key);

		return null;
	}

	/**
	 * Saves the active map under the given name; startSaving applies the guards.
	 */
	final void saveCache(String filename) {
		startSaving(filename, cache);
	}

	/**
	 * Makes the map registered under filename the active one. If none is registered, it creates a
	 * fresh map, registers it and requests a load for it. Otherwise the found map gets this
	 * service's listeners, and when keepCache is set, merge is called on it with the previously
	 * active map. currentKey moves to filename in both cases.
	 */
	final void switchCache(String filename, boolean keepCache) {
		AudioCacheMap saveMap = cache;

		cache = getCache(filename);
		if (cache == null) {
			cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
			cache.statusListener = broadcastListener;
			registerCache(filename, cache);
			// If this name is the one currently loading, loadingFilename still matches it, and
			// loadCache drops this call.
			loadCache(filename);
		}
		else {
			cache.deleteListener = deleteListener;
			cache.statusListener = broadcastListener;
			if (keepCache && saveMap != null && cache != saveMap)
				cache.merge(saveMap);
		}

		currentKey = filename;
	}

	final void loadCache(String filename) {
		// A repeated request for the name already loading is dropped. The loader receiver clears
		// loadingFilename when that load ends.
		if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
			Intent loadIntent = new Intent(this, AudioCacheLoader.class);
			loadIntent.putExtra("com.elrizo.JubinNautiyalSongs.extra.FILENAME", filename);

			loadingFilename = filename;
			startService(loadIntent);

			if (filename.equals(pendingFilename))
				pendingFilename = "";
		}
	}

	private void startSaving(String filename, AudioCacheMap saveCache) {
		// Skips an empty name, a null map, or a name already being saved. The map is registered
		// under the name first, so getCache(filename) returns it while the save runs.
		if (filename != null && filename.length() > 0 && saveCache != null && 
				!filename.equals(savingFilename)) {
			Intent intent = new Intent(this, AudioCacheSaver.class);

			registerCache(filename, saveCache);
			intent.putExtra("com.elrizo.JubinNautiyalSongs.extra.FILENAME", filename);

			savingFilename = filename;
			// Stamped when the save starts, so changes made during the write still count as
			// unsaved after SAVED copies this value into lastSavedTime.
			savingStartedTime = System.currentTimeMillis();

			// ContextCompat calls startForegroundService on API 26 and later, and plain
			// startService before that.
			ContextCompat.startForegroundService(this, intent);
		}
	}

	private void saveIfChanged() {
		if (hasUnsavedChanges()) {
			startSaving(currentKey, cache);
		}
	}

	private boolean hasUnsavedChanges() {
		// Millisecond timestamps. A change made after the last saved write started gives true.
		return lastChangedTime > lastSavedTime;
	}

	/**
	 * Each call counts one more active download. startForeground with the same id replaces the
	 * notification instead of adding another.
	 */
	private void showForegroundNotification(Notification notification) {
		activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * Built once and reused, so enqueueDownload and the progress updates change the same builder.
	 * Settings from an earlier progress update stay on it unless they are overwritten.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			Context context = getApplicationContext();
			notificationBuilder =
					new NotificationCompat.Builder(context, "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}

		return notificationBuilder;
	}

	/**
	 * ArraySet ignores duplicates, so a URI added both by enqueueDownload and on DOWNLOADING is
	 * held once.
	 */
	private void addPendingDownload(String fromUri) {          
		if (pendingDownloads == null)
			pendingDownloads = new ArraySet<String>();

		pendingDownloads.add(fromUri);
	}

	final void broadcastDownloaded(String fromUri, String toPath) {        
		final Intent intent = new Intent();
		intent.setAction("com.elrizo.JubinNautiyalSongs.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.elrizo.JubinNautiyalSongs.extra.FROM_URI", fromUri);
		intent.putExtra("com.elrizo.JubinNautiyalSongs.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastAlreadyInCache(String fromUri,
			String filePath) {
		Intent intent = new Intent();
		intent.setAction("com.elrizo.JubinNautiyalSongs.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.elrizo.JubinNautiyalSongs.extra.FROM_URI", fromUri);
		intent.putExtra("com.elrizo.JubinNautiyalSongs.extra.TO_PATH", filePath);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(String key, String filePath) {    
		Intent intent = new Intent();
		intent.setAction("com.elrizo.JubinNautiyalSongs.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.elrizo.JubinNautiyalSongs.extra.FROM_URI", key);
		intent.putExtra("com.elrizo.JubinNautiyalSongs.extra.TO_PATH", filePath);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Carries an empty FILE extra and no message; it is used when no detail is available.
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.elrizo.JubinNautiyalSongs.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.elrizo.JubinNautiyalSongs.extra.FILE", "");
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastErrorMessage(String key, String errorMessage) {
		Intent intent = new Intent();
		intent.setAction("com.elrizo.JubinNautiyalSongs.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.elrizo.JubinNautiyalSongs.extra.ERROR_MESSAGE", errorMessage);
		intent.putExtra("com.elrizo.JubinNautiyalSongs.extra.FILE", key);
		localBroadcastManager.sendBroadcast(intent);
	}

	final boolean isPendingDownload(String fromUri) {
		return this.pendingDownloads != null &&
				fromUri != null &&
				pendingDownloads.contains(fromUri);
	}

	final void broadcastCancelled(String filename) {          
		Intent intent = new Intent();
		intent.setAction("com.elrizo.JubinNautiyalSongs.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.elrizo.JubinNautiyalSongs.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastLoaded(String filename) {     
		Intent intent = new Intent();
		intent.setAction("com.elrizo.JubinNautiyalSongs.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.elrizo.JubinNautiyalSongs.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}



	/*
	 * BROADCAST RECEIVERS
	 */

	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {            
			String action = intent.getAction();

			// The cache name attached by enqueueDownload. A download belongs to the active map
			// when this equals currentKey, but downloads of other caches are still handled below
			// when the active map holds the same URI.
			String fileName = intent.getStringExtra("com.elrizo.JubinNautiyalSongs.extra.AUDIO_CACHE_FILENAME");
			boolean isCurrentCache = fileName != null && fileName.equals(currentKey);

			// DOWNLOADING is tested with its own if, outside the else-if chain below. The action
			// strings all differ, so at most one branch runs per broadcast.
			if ("com.elrizo.JubinNautiyalSongs.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.elrizo.JubinNautiyalSongs.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && 
						(isCurrentCache || cache.hasItem(fromUri))) {
					String toPath = intent.getStringExtra("com.elrizo.JubinNautiyalSongs.extra.TO_PATH");

					cache.setStatus(fromUri, ItemStatus.DOWNLOADING);

					// Marks the URI pending even if enqueueDownload did not add it, so a later
					// enqueue of it is skipped as a duplicate.
					addPendingDownload(fromUri);

					Intent localIntent = new Intent();
					localIntent.setAction("com.elrizo.JubinNautiyalSongs.AudioCache.broadcast.DOWNLOADING");
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					localIntent.putExtra("com.elrizo.JubinNautiyalSongs.extra.FROM_URI", fromUri);
					localIntent.putExtra("com.elrizo.JubinNautiyalSongs.extra.TO_PATH", toPath);
					localBroadcastManager.sendBroadcast(localIntent);
				}
			}

			if ("com.elrizo.JubinNautiyalSongs.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent.getStringExtra("com.elrizo.JubinNautiyalSongs.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (isCurrentCache || cache.hasItem(fromUri)) {
						String toPath = intent.getStringExtra("com.elrizo.JubinNautiyalSongs.extra.TO_PATH");

						// The item is marked saved before its status changes to DOWNLOADED.
						cache.setSaved(fromUri, true);
						cache.setStatus(fromUri, ItemStatus.DOWNLOADED);

						// Autoplay fires only when the broadcast carries both the AUTOPLAY flag
						// and a PendingIntent. A cancelled PendingIntent is skipped silently.
						if (intent.getBooleanExtra("com.elrizo.JubinNautiyalSongs.extra.AUTOPLAY", false)) {
							PendingIntent pendingIntent = intent.getParcelableExtra("com.elrizo.JubinNautiyalSongs.extra.AUTOPLAY_INTENT");
							if (pendingIntent != null) {
								try {
									pendingIntent.send();
								} catch (PendingIntent.CanceledException e) {
									// ignored
								}
							}
						}

						// Computed before the URI is removed from pendingDownloads, because after
						// removal isPendingDownload returns false and the counter would not drop.
						boolean handledDownload = isCurrentCache || isPendingDownload(fromUri);

						// remove from pendingDownloads
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}

						// notify
						broadcastDownloaded(fromUri, toPath);

						// bring the service out of "foreground" mode?
						if (handledDownload) {
							// Example: with activeDownloads at 1, this drops it to 0, which saves
							// the map if it changed and removes the notification. The clamp keeps
							// the counter at zero when completions outnumber enqueues.
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}

					// a download for another cache is handed to
					// AudioCacheUpdater to be stored into that cache
					if (!isCurrentCache) {
						String filePath = intent.getStringExtra("com.elrizo.JubinNautiyalSongs.extra.TO_PATH");
						// This block runs even when the block above also ran. The cache name, URI
						// and path must all be non-empty before the updater is started.
						if (fileName != null && fileName.isEmpty() == false && 
								fromUri != null && fromUri.isEmpty() == false && 
								filePath != null && filePath.isEmpty() == false) {
							// The original extras are copied first, so AUTOPLAY and
							// AUTOPLAY_INTENT are passed on. The three explicit extras are set
							// afterwards, so they override any copied values with the same key.
							Intent updateIntent = new Intent("com.elrizo.JubinNautiyalSongs.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null)
								updateIntent.putExtras(intent.getExtras());
							updateIntent.putExtra("com.elrizo.JubinNautiyalSongs.extra.AUDIO_CACHE_FILENAME", fileName);
							updateIntent.putExtra("com.elrizo.JubinNautiyalSongs.extra.KEY", fromUri);
							updateIntent.putExtra("com.elrizo.JubinNautiyalSongs.extra.PATH", filePath);
							ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);                            
						}
					}
				}
			}
			else if ("com.elrizo.JubinNautiyalSongs.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.elrizo.JubinNautiyalSongs.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && 
						(isCurrentCache || cache.hasItem(fromUri))) {
					// update the notification's progress
					long progressBytes = intent.getLongExtra("com.elrizo.JubinNautiyalSongs.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("com.elrizo.JubinNautiyalSongs.extra.TOTAL_BYTES", 0);

					String filePath = intent.getStringExtra("com.elrizo.JubinNautiyalSongs.extra.TO_PATH");
					if (filePath != null) {
						// Cuts the path to its last segment for the notification text:
						// a/b/song.mp3 gives song.mp3. A backslash is tried only when no slash is
						// found, and a name with neither stays whole.
						int index = filePath.lastIndexOf('/');
						if (index < 0) {
							index = filePath.lastIndexOf('\\');
						}
						if (index >= 0) {
							filePath = filePath.substring(index + 1);
						}
					}
					else {
						filePath = "";
					}

					// Uses the same id as startForeground, so this updates the foreground
					// notification in place. The long byte counts are cast to int for setProgress.
					Notification notification = getNotificationBuilder()
							.setContentText(filePath)
							.setProgress((int)totalBytes, (int)progressBytes, false)
							.build();
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			}
			else if ("com.elrizo.JubinNautiyalSongs.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.elrizo.JubinNautiyalSongs.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && 
						(isCurrentCache || cache.hasItem(fromUri))) {
					cache.setStatus(fromUri, ItemStatus.CANCELLED);

					// Only downloads tied to the active cache or still pending lower
					// activeDownloads, so a cancel for an untracked download leaves the counter
					// alone.
					if (isCurrentCache || isPendingDownload(fromUri)) {
						// remove from pendingDownloads
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}

						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
			else if ("com.elrizo.JubinNautiyalSongs.FileDownloader.broadcast.ERROR".equals(action)) {              
				String fromUri = intent.getStringExtra("com.elrizo.JubinNautiyalSongs.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && 
						(isCurrentCache || cache.hasItem(fromUri))) {
					cache.setStatus(fromUri, ItemStatus.ERROR);

					// A non-empty message from the downloader is forwarded with the URI. Otherwise
					// a generic ERROR with an empty FILE extra is sent.
					String errorMsg = intent.getStringExtra("com.elrizo.JubinNautiyalSongs.extra.ERROR_MESSAGE");
					if (errorMsg != null && errorMsg.length() > 0) {
						broadcastErrorMessage(fromUri, errorMsg);
					}
					else {
						broadcastError();
					}

					if (isCurrentCache || isPendingDownload(fromUri)) {
						// remove from pendingDownloads
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}

						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}

		}
	}

	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {            
			String action = intent.getAction();

			if ("com.elrizo.JubinNautiyalSongs.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String fileName = intent.getStringExtra("com.elrizo.JubinNautiyalSongs.extra.FILENAME");
				// Replies for any name other than the save in flight are ignored, so a stale
				// result cannot mark a newer save as complete.
				if (fileName != null && fileName.equals(savingFilename)) {
					// Example: a change is stamped at 1000, a save starts at 1500, and another
					// change comes at 1600. After SAVED, lastSavedTime is 1500, and 1600 > 1500
					// still reports unsaved.
					lastSavedTime = savingStartedTime;

					Intent localIntent = new Intent();
					localIntent.setAction("com.elrizo.JubinNautiyalSongs.AudioCache.broadcast.SAVED");
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					localIntent.putExtra("com.elrizo.JubinNautiyalSongs.extra.FILENAME", fileName);
					localBroadcastManager.sendBroadcast(localIntent);

					// Cleared so that a later save of the same name passes the guard in
					// startSaving.
					savingFilename = "";

					// A load waiting in pendingFilename starts only after the save ends, whether
					// it succeeded, was cancelled or failed.
					if (pendingFilename != null && pendingFilename.length() > 0) {
						loadCache(pendingFilename);
						pendingFilename = "";
					}
				}
			}
			else if ("com.elrizo.JubinNautiyalSongs.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.elrizo.JubinNautiyalSongs.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFilename)) {
					broadcastCancelled(fileName);

					savingFilename = "";

					if (pendingFilename != null && pendingFilename.length() > 0) {
						loadCache(pendingFilename);
						pendingFilename = "";
					}
				}
			}
			else if ("com.elrizo.JubinNautiyalSongs.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.elrizo.JubinNautiyalSongs.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFilename)) {
					broadcastError();

					savingFilename = "";

					if (pendingFilename != null && pendingFilename.length() > 0) {
						loadCache(pendingFilename);
						pendingFilename = "";
					}
				}
			}
		}
	}

	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.elrizo.JubinNautiyalSongs.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.elrizo.JubinNautiyalSongs.extra.FILENAME");
				if (fileName != null && fileName.length() > 0) {
					// MERGE_AND_DELETE marks a load that imports another cache file into the
					// active one instead of replacing it.
					if (intent.getBooleanExtra("com.elrizo.JubinNautiyalSongs.extra.MERGE_AND_DELETE", false)) {
						boolean markNotFound = false;
						// Only a file other than the active one is imported, and only if a map is
						// registered under its name.
						if (fileName != null && fileName.length() > 0 && !fileName.equals(currentKey)) {
							AudioCacheMap importCache = getCache(fileName);
							if (importCache != null) {
								importCache.deleteListener = deleteListener;
								importCache.statusListener = broadcastListener;
								// merge is called on the imported map with the active map as
								// argument. The imported map then becomes active and is registered
								// under currentKey.
								if (importCache != cache && cache != null)
									importCache.merge(cache);
								cache = importCache;
								registerCache(currentKey, cache);

								// getFileStreamPath resolves the name inside the app's private
								// files directory. The imported file is deleted there in the
								// background, and the delete result is not used.
								File file = getFileStreamPath(fileName);
								final String absolutePath = file.getAbsolutePath();
								if (file.exists()) {
									new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
										@Override
										public void onFinished(boolean deleteStatus) {
										}
									}).execute(new String[] { absolutePath });
								}

								// The imported name is flagged in preferences and removed from the
								// registry, so getCache no longer resolves it.
								markFileNotFound(AudioCacheService.this, fileName);
								if (fileName != null && fileName.length() > 0 && caches != null)
									caches.remove(fileName);

								markNotFound = true;
							}
						}
						if (markNotFound) {
							// Stamping a change makes hasUnsavedChanges true, so the next
							// saveIfChanged saves the merged map under currentKey.
							lastChangedTime = System.currentTimeMillis();
							broadcastLoaded(fileName);
						}
					}
					else if (fileName.equals(currentKey)) {
						// A plain load applies only to the active name. switchCache picks up the
						// map registered under that name and merges the previously active map into
						// it.
						switchCache(fileName, true);

						if (fileName.equals(pendingFilename))
							pendingFilename = "";
						lastChangedTime = System.currentTimeMillis();
						broadcastLoaded(fileName);
						loadingFilename = "";
					}
				}
			}
			else if ("com.elrizo.JubinNautiyalSongs.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.elrizo.JubinNautiyalSongs.extra.FILENAME");
				// Cancellation and failure count only for the load in flight. Clearing
				// loadingFilename lets the same name be requested again.
				if (fileName != null && fileName.equals(loadingFilename)) {
					broadcastCancelled(fileName);
					loadingFilename = "";
				}
			}
			else if ("com.elrizo.JubinNautiyalSongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String fileName = intent.getStringExtra("com.elrizo.JubinNautiyalSongs.extra.FILENAME");
				// For an import whose file was not found, the name is only flagged in preferences,
				// and loadingFilename is left unchanged.
				if (intent.getBooleanExtra("com.elrizo.JubinNautiyalSongs.extra.MERGE_AND_DELETE", false)) {
					markFileNotFound(AudioCacheService.this, fileName);
				}
				else if (fileName != null && fileName.equals(loadingFilename)) {
					broadcastError();
					loadingFilename = "";
				}
			}
			else if ("com.elrizo.JubinNautiyalSongs.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.elrizo.JubinNautiyalSongs.extra.FILENAME");
				// Errors from imports are ignored; only the load in flight reports an error.
				if (!intent.getBooleanExtra("com.elrizo.JubinNautiyalSongs.extra.MERGE_AND_DELETE", false)) {
					if (fileName != null && fileName.equals(loadingFilename)) {
						broadcastError();
						loadingFilename = "";
					}
				}
			}
		}
	}

	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.elrizo.JubinNautiyalSongs.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String fromUri = intent.getStringExtra("com.elrizo.JubinNautiyalSongs.extra.KEY");
				if (fromUri != null && fromUri.length() > 0) {
					String filePath = intent.getStringExtra("com.elrizo.JubinNautiyalSongs.extra.PATH");

					if (intent.getBooleanExtra("com.elrizo.JubinNautiyalSongs.extra.AUTOPLAY", false)) {
						PendingIntent pendingIntent = intent.getParcelableExtra("com.elrizo.JubinNautiyalSongs.extra.AUTOPLAY_INTENT");
						if (pendingIntent != null) {
							try {
								pendingIntent.send();
							} catch (PendingIntent.CanceledException e) {
								// ignored
							}
						}
					}

					// Unlike the downloader path there is no current-cache check: only a URI still
					// pending lowers activeDownloads. It is read before the removal below.
					boolean handledDownload = isPendingDownload(fromUri);

					// remove from pendingDownloads
					if (pendingDownloads != null) {
						pendingDownloads.remove(fromUri);
						if (pendingDownloads.isEmpty())
							pendingDownloads = null;
					}

					// notify
					broadcastDownloaded(fromUri, filePath);

					// bring the service out of "foreground" mode?
					if (handledDownload) {
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
			else if ("com.elrizo.JubinNautiyalSongs.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.elrizo.JubinNautiyalSongs.extra.KEY");
				// Cancel and error replies act only on a pending URI. Each removes it and lowers
				// the counter, with the same zero handling as a completed download.
				if (fromUri != null && fromUri.length() > 0 && isPendingDownload(fromUri)) {
					// remove from pendingDownloads
					if (pendingDownloads != null) {
						pendingDownloads.remove(fromUri);
						if (pendingDownloads.isEmpty())
							pendingDownloads = null;
					}

					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
			else if ("com.elrizo.JubinNautiyalSongs.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.elrizo.JubinNautiyalSongs.extra.KEY");
				if (fromUri != null && fromUri.length() > 0 && isPendingDownload(fromUri)) {
					// remove from pendingDownloads
					if (pendingDownloads != null) {
						pendingDownloads.remove(fromUri);
						if (pendingDownloads.isEmpty())
							pendingDownloads = null;
					}

					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
		}
	}
}
