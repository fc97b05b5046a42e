/*
 * Keeps an in-memory AudioCacheMap of audio downloads for one current cache file and drives
 * separate downloader, saver, loader and updater services, turning their local broadcasts into
 * item status changes and AudioCache broadcasts of its own. Requests arrive as start intents in
 * onStartCommand or as direct calls through the bound provider interface. Each download raises a
 * counter that keeps a foreground progress notification up; a finished, cancelled or failed
 * download lowers it, and at zero unsaved changes are saved and foreground ends. Saves and loads
 * each track one in-flight file name so the same name is not started twice, and a load can wait
 * for a save to end. A static registry maps cache file names to maps, and every status change
 * stamps a time that is compared with the last successful save to decide whether saving is needed.
 */
package com.talterio.com;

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

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheProvider {

	/**
	 * Gets each status change after statusListener has broadcast it; may be null, in which case
	 * only the broadcast is sent.
	 */
	private AudioCacheProvider.StatusListener listener;

    public AudioCacheService() {
		super();
    }

    /**
     * Each call counts one more active download and promotes the service to foreground under the
     * notification id that progress updates also use. The receivers undo one count per finished,
     * cancelled or failed download and leave foreground only when the count drops to zero.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloadCount += 1;
        startForeground(R.id.audio_download_notification, notification);
    }

	LocalBroadcastManager localBroadcastManager;
	private FileDownloaderReceiver downloaderReceiver;
	/**
	 * Downloads started and not yet finished; the receivers clamp it at zero after each decrement.
	 */
	private int activeDownloadCount;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * URIs with a download in flight. Created on first use and set back to null whenever it
	 * empties, so null means nothing is pending.
	 */
	private Set<String> pendingDownloads;
	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;
	/**
	 * Static, so it outlives any one service instance; keyed by cache file name and created lazily
	 * as a ConcurrentHashMap by registerCacheMap.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;
	/**
	 * Name of the load in flight, or "" when none; startLoader refuses to start the same name
	 * again until a result clears it.
	 */
	private String pendingLoadName;
	/**
	 * Name of the save in flight, or "" when none; only saver results for this exact name are
	 * acted on.
	 */
	private String pendingSaveName;
	/**
	 * Request time of the current save, copied into lastSavedTime on SAVED so changes made while
	 * the save runs still count as unsaved.
	 */
	private long pendingSaveTime;
	private long lastSavedTime;
	private long lastChangeTime;
	/**
	 * Cache file the current map belongs to. It is the default name for SAVE_CACHE and LOAD_CACHE
	 * and tags each download, so results can be matched to the current map after a switch.
	 */
	String currentFileName = "";
	/**
	 * A load waiting for the pending save to end; the saver receiver starts it after SAVED,
	 * CANCELLED or ERROR and then clears it.
	 */
	private String queuedLoadName = "";

	@Override
    public void onCreate() {
    	super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Channels exist only from API 26; the id "audio_cache" must match the one used in
        // getNotificationBuilder. Low importance, no lights, vibration or badge, and hidden on the
        // lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The field initializer has already built a map, so this only replaces it when it is null
        // or the shared EMPTY instance.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), deleteListener);
		}
        // The map built by the field initializer has no status listener yet, because
        // statusListener is declared after it; without this line status changes would not stamp
        // lastChangeTime or be broadcast.
        cacheMap.statusListener = statusListener;
        // Each receiver is registered once per instance and unregistered in onDestroy; the null
        // checks keep a receiver from being registered twice.
        if (downloaderReceiver == null) {
	        IntentFilter downloaderIntentFilter = new IntentFilter("com.example.app.FileDownloader.broadcast.DOWNLOADED");
	        downloaderIntentFilter.addAction("com.example.app.FileDownloader.broadcast.DOWNLOADING");
	        downloaderIntentFilter.addAction("com.example.app.FileDownloader.broadcast.PROGRESS");
	        downloaderIntentFilter.addAction("com.example.app.FileDownloader.broadcast.CANCELLED");
	        downloaderIntentFilter.addAction("com.example.app.FileDownloader.broadcast.ERROR");
	        downloaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        	downloaderReceiver = new FileDownloaderReceiver();
	        localBroadcastManager.registerReceiver(downloaderReceiver, downloaderIntentFilter);
        }
        if (saverReceiver == null) {
	        IntentFilter saverIntentFilter = new IntentFilter("com.example.app.AudioCacheSaver.broadcast.SAVED");
	        saverIntentFilter.addAction("com.example.app.AudioCacheSaver.broadcast.CANCELLED");
	        saverIntentFilter.addAction("com.example.app.AudioCacheSaver.broadcast.ERROR");
	        saverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        	saverReceiver = new AudioCacheSaverReceiver();
	        localBroadcastManager.registerReceiver(saverReceiver, saverIntentFilter);
	        // Starts with no save in flight, so the first save of any non-empty name passes the
	        // check in startSaver.
	        pendingSaveName = "";
        }
	    if (loaderReceiver == null) {
		    IntentFilter loaderIntentFilter = new IntentFilter("com.example.app.AudioCacheLoader.broadcast.LOADED");
		    loaderIntentFilter.addAction("com.example.app.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
		    loaderIntentFilter.addAction("com.example.app.AudioCacheLoader.broadcast.CANCELLED");
		    loaderIntentFilter.addAction("com.example.app.AudioCacheLoader.broadcast.ERROR");
		    loaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
		    loaderReceiver = new AudioCacheLoaderReceiver();
		    localBroadcastManager.registerReceiver(loaderReceiver, loaderIntentFilter);
		    pendingLoadName = "";
	    }
	    if (updaterReceiver == null) {
			IntentFilter updaterIntentFilter = new IntentFilter("com.example.app.AudioCacheUpdater.broadcast.SAVED");
			updaterIntentFilter.addAction("com.example.app.AudioCacheUpdater.broadcast.CANCELLED");
			updaterIntentFilter.addAction("com.example.app.AudioCacheUpdater.broadcast.ERROR");
			updaterIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			localBroadcastManager.registerReceiver(updaterReceiver, updaterIntentFilter);
		}

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
	    // Every start intent must carry an action; actions not matched below do nothing.
	    String action = intent.getAction();
	    // START and SET_ITEM need no work here
	    if (action.equals("com.example.app.AudioCache.action.SAVE_CACHE")) {
	        String fileName = intent.getStringExtra("com.example.app.extra.FILENAME");
	        // A missing or empty name falls back to the current file; if both are empty,
	        // startSaver ignores the request.
	        if (fileName == null || fileName.length() == 0) {
		        if (currentFileName != null && currentFileName.length() > 0) {
			        fileName = currentFileName;
		        }
	        }
	        // With ONLY_IF_CHANGED the save runs only when a status change happened after the last
	        // successful save's request time.
	        boolean onlyIfFileChanged = intent.getBooleanExtra("com.example.app.extra.ONLY_IF_CHANGED", false);
	        if (!onlyIfFileChanged || hasPendingChanges()) {
		        saveCache(fileName);
	        }
	    } else if (action.equals("com.example.app.AudioCache.action.LOAD_CACHE")) {
		    String fileName = intent.getStringExtra("com.example.app.extra.FILENAME");
		    if (fileName == null || fileName.length() == 0) {
			    if (currentFileName != null && currentFileName.length() > 0) {
				    fileName = currentFileName;
			    }
		    }
		    startLoader(fileName);
	    } else if (action.equals("com.example.app.AudioCache.action.DOWNLOAD")) {
		    String fromUri = intent.getStringExtra("com.example.app.extra.FROM_URI");
		    boolean overwrite = intent.getBooleanExtra("com.example.app.extra.OVERWRITE", false);
		    boolean autoplay = intent.getBooleanExtra("com.example.app.extra.AUTOPLAY", false);
		    PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.app.extra.AUTOPLAY_INTENT");
		    // The result of startDownload is dropped; failures reach clients only through the
		    // map's status and the broadcasts.
		    startDownload(fromUri, overwrite, autoplay, autoplayIntent);
	    } else if (action.equals("com.example.app.AudioCache.action.DELETE")) {
	        String uriToDelete = intent.getStringExtra("com.example.app.extra.FROM_URI");
	        deleteCachedFile(uriToDelete);
        }
        // The system does not recreate the service after killing it unless new start intents are
        // pending.
        return START_NOT_STICKY;
    }
	final void saveCache(final String fileName) {
		startSaver(fileName, cacheMap);
	}

	/**
	 * Registers the map under the name before starting AudioCacheSaver as a foreground service, so
	 * getCacheMap can find it by that name. Null or empty names, a null map, and the name already
	 * being saved are skipped. Example: while "a" is saving, saveCache("a") does nothing;
	 * saveCache("b") starts and overwrites pendingSaveName, so the later result for "a" is ignored
	 * by the saver receiver.
	 */
	private void startSaver(String fileName, AudioCacheMap map) {
		if (fileName != null && fileName.length() > 0 && map != null && !fileName.equals(pendingSaveName)) {
			Intent saverIntent = new Intent(this, AudioCacheSaver.class);
			registerCacheMap(fileName, map);
			saverIntent.putExtra("com.example.app.extra.FILENAME", fileName);
			pendingSaveName = fileName;
			// Taken at request time, not completion time, so a change stamped during the save
			// stays newer than lastSavedTime.
			pendingSaveTime = System.currentTimeMillis();
			ContextCompat.startForegroundService(this, saverIntent);
		}
	}

	/**
	 * Starts AudioCacheLoader as a plain service unless the same name is already loading. Clearing
	 * a matching queuedLoadName keeps the saver receiver from starting the same load a second
	 * time.
	 */
	final void startLoader(final String fileName) {
		if (fileName != null && fileName.length() > 0 && !fileName.equals(pendingLoadName)) {
			Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
			loaderIntent.putExtra("com.example.app.extra.FILENAME", fileName);
			pendingLoadName = fileName;
			startService(loaderIntent);
			if (fileName.equals(queuedLoadName)) {
				queuedLoadName = "";
			}
		}
	}

	/**
	 * A null map removes the entry for the name; null or empty names change nothing.
	 */
	public static void registerCacheMap(String fileName, AudioCacheMap map) {
		if (fileName != null && fileName.length() > 0) {
			if (cacheMaps == null) {
				cacheMaps = new ConcurrentHashMap<>();
			}
			if (map != null) {
				cacheMaps.put(fileName, map);
			}
			else
			{
				cacheMaps.remove(fileName);
			}
		}
	}

	/**
	 * Returns null for an empty name, before anything has been registered, or for an unknown name.
	 */
	public static AudioCacheMap getCacheMap(String fileName) {
		if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
			return cacheMaps.get(fileName);
		}
		return null;
	}

	/**
	 * An unregistered name gets a fresh map that is registered and then filled by a load; the
	 * LOADED result calls back here with restart true. A registered name reuses its map with this
	 * service's listeners reattached, and when restart is true and it is a different object, merge
	 * is called on it with the current map before it replaces the current map.
	 */
	final void switchCurrentFile(final String fileName, boolean restart) {
		AudioCacheMap newMap = getCacheMap(fileName);
		if (newMap == null) {
			cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
			cacheMap.statusListener = statusListener;
			registerCacheMap(fileName, cacheMap);
			// Load the stored cache for this file
			startLoader(fileName);
		} else {
			newMap.deleteListener = deleteListener;
			newMap.statusListener = statusListener;
			if (restart && cacheMap != null && newMap != cacheMap) {
				newMap.merge(cacheMap);
			}
			cacheMap = newMap;
		}
		currentFileName = fileName;
	}

	/**
	 * lastChangeTime is stamped by every status change and by loads, and lastSavedTime only by a
	 * SAVED result, with the time that save was requested. Both start at 0, so a new instance has
	 * nothing pending. Example: a change at 1000 ms and a save requested at 1500 ms give false;
	 * another change at 2000 ms, even before that save ends, gives true.
	 */
	private boolean hasPendingChanges() {
		return lastChangeTime > lastSavedTime;
	}

	/**
	 * Adding an existing key leaves the set unchanged.
	 */
	private void addPendingDownload(String key) {
		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<>();
		}
		pendingDownloads.add(key);
	}


	final boolean isPendingDownload(String key) {
		return pendingDownloads != null && key != null && pendingDownloads.contains(key);
	}

	/**
	 * Built once and reused, so each progress update changes the same notification;
	 * setOnlyAlertOnce keeps repeated updates from alerting again.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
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
	 * Plain download: no overwrite, no autoplay and no autoplay intent.
	 */
	public final boolean downloadFile(String fromUri) {
		return startDownload(fromUri, false, false, null);
	}

	/**
	 * Returns true when the URI is already pending, already cached with its file on disk, or a new
	 * download was started. Returns false for a null or empty URI, a null map, or storage that is
	 * not writable.
	 */
	public final boolean startDownload(final String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		if (isPendingDownload(fromUri)) {
			return true;
		}
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
			// A cached entry whose file no longer exists on disk falls through and is downloaded
			// again.
			if (!overwrite && cacheMap.isCached(fromUri)) {
				String path = cacheMap.getFilePath(fromUri);
				if (new File(path).exists()) {
					cacheMap.setStatus(fromUri, CacheItem.Status.READY);
					broadcastAlreadyInCache(fromUri, path);
					return true;
				}
			}
	        if (StorageState.isWritable()) {
		        Notification notification = getNotificationBuilder()
				        .setContentText("")
				        .build();
		        // The count rises before the download service starts, so a result arriving later
		        // always has a count to lower.
		        showForegroundNotification(notification);
		        cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);
		        // Make sure the cache directory exists
		        new File(cacheMap.getCacheDirectory()).mkdirs();
		        // The target path is created and stored before it is read back below as TO_PATH.
		        cacheMap.setFilePath(fromUri, cacheMap.createFilePath(fromUri));
		        Intent downloadIntent = new Intent(this, FileDownloader.class);
		        downloadIntent.putExtra("com.example.app.extra.FROM_URI", fromUri);
		        downloadIntent.putExtra("com.example.app.extra.TO_PATH", cacheMap.getFilePath(fromUri));
		        downloadIntent.putExtra("com.example.app.extra.ACCEPT_HEADER", "audio/*");
		        downloadIntent.putExtra("com.example.app.extra.AUTOPLAY", autoplay);
		        // Tags the download with the current cache file so FileDownloaderReceiver can tell
		        // whether a result belongs to the current map after a file switch.
		        downloadIntent.putExtra("com.example.app.extra.AUDIO_CACHE_FILENAME", currentFileName);
		        downloadIntent.putExtra("com.example.app.extra.TIMESTAMP", System.currentTimeMillis());

		        if (autoplayIntent != null) {
	                downloadIntent.putExtra("com.example.app.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
		        downloadIntent.putExtra("com.example.app.extra.OVERWRITE", false);
				ArrayList<String> unacceptableTypes = new ArrayList<>();
				unacceptableTypes.add("text/html");
		        downloadIntent.putStringArrayListExtra("com.example.app.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);


		        startService(downloadIntent);
		        // Marked pending only after the download service has been started; the DOWNLOADING
		        // broadcast marks it again.
		        addPendingDownload(fromUri);

		        return true;
	        }
        }
        return false;
	}


	/**
	 * Returns true whenever the URI is cached and storage is writable, even when the path is empty
	 * and nothing is done. Deletion runs in a FileDeleteTask, and the map is captured in a local
	 * so the callback updates the map that was current when deletion was requested, even if
	 * cacheMap has been switched since.
	 */
	public final boolean deleteCachedFile(final String fromUri) {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0 && StorageState.isWritable() && cacheMap.isCached(fromUri)) {
            final String path = cacheMap.getFilePath(fromUri);
            if (path != null && path.length() > 0) {
	            if (new File(path).exists()) {
                    final AudioCacheMap map = cacheMap;
                    new FileDeleteTask(new FileDeleteTask.Listener() {
                        @Override
				        public void onComplete(boolean success) {
                            if (success) {
                                map.setDownloaded(fromUri, false);
                                map.setStatus(fromUri, CacheItem.Status.READY);
                                broadcastDeleted(fromUri, path);
                            } else {
                                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    }).execute(path);
	            } else {
					cacheMap.setDownloaded(fromUri, false);
					cacheMap.setStatus(fromUri, CacheItem.Status.READY);
	            }
            }
            return true;
        }
        return false;
	}

	/**
	 * The fallbacks here and in the getters below apply after onDestroy has set cacheMap to null.
	 */
	public final String getCacheDirectory() {
		if (cacheMap != null) {
			return cacheMap.getCacheDirectory();
		}
		return "";
	}
	@Override
	public final CacheItem getCacheItem(String key) {
		if (cacheMap != null) {
			return cacheMap.getItem(key);
		}
		return CacheItem.empty();
	}

	@Override
	public final boolean isCacheItemTracked(String key) {
	    if (cacheMap != null) {
			return cacheMap.isTracked(key);
		}
		return false;
	}

	@Override
	public final boolean hasCacheItem(String key) {
	    if (cacheMap != null) {
			return cacheMap.isCached(key);
	    }
		return false;
	}

	@Override
	public final void setItemFlag(String key, boolean downloaded) {
		if (cacheMap != null) {
			cacheMap.setDownloaded(key, downloaded);
		}
	}

	@Override
	public final void setItemProgress(String key, int progress) {
		if (cacheMap != null) {
			cacheMap.setProgress(key, progress);
		}
	}

	@Override
	public final void setItemState(String key, CacheItem.Status state) {
		if (cacheMap != null) {
			cacheMap.setStatus(key, state);
		}
	}

	@Override
	public final void setItemProgressAndState(String key, int progress, CacheItem.Status state) {
		if (cacheMap != null) {
			cacheMap.setProgressAndStatus(key, progress, state);
		}
	}

	@Override
	public final String getCachedFilePath(String key) {
		if (cacheMap != null) {
            return cacheMap.getFilePath(key);
        }
        return "";
    }

	@Override
	public final String getItemTempPath(String key) {
    	if (cacheMap != null) {
			return cacheMap.getTempPath(key);
		}
		return "";
	}

    /**
     * Value passed to each AudioCacheMap constructor in this class.
     */
    static int getDefaultCacheSize()
    {
    	return 1024;
    }

    /**
     * Receivers are unregistered first so no result arrives during teardown. Clearing
     * pendingSaveName lets flushPendingSave start a save even for the name whose save was in
     * flight. Listeners are then detached, since the map can stay in the static registry after
     * this instance is gone.
     */
    @Override
    public void onDestroy() {
    	if (downloaderReceiver != null) {
		    localBroadcastManager.unregisterReceiver(downloaderReceiver);
		    downloaderReceiver = null;
	    }
	    if (saverReceiver != null) {
		    localBroadcastManager.unregisterReceiver(saverReceiver);
		    saverReceiver = null;
		    pendingSaveName = "";
	    }
	    if (loaderReceiver != null) {
		    localBroadcastManager.unregisterReceiver(loaderReceiver);
		    loaderReceiver = null;
		    pendingLoadName = "";
	    }
	    if (updaterReceiver != null) {
		    localBroadcastManager.unregisterReceiver(updaterReceiver);
		    updaterReceiver = null;
	    }
		flushPendingSave();
		if (cacheMap != null) {
    		cacheMap.statusListener = null;
    		cacheMap.deleteListener = null;
	    }
	    cacheMap = null;
        super.onDestroy();
    }

	/**
	 * Saves the current map under currentFileName only when a change is newer than the last
	 * successful save; an empty currentFileName makes startSaver ignore it.
	 */
	private void flushPendingSave() {
		if (hasPendingChanges()) {
			startSaver(currentFileName, cacheMap);
		}
	}

    /**
     * Declared before the cacheMap initializer, so it is already set when that initializer runs;
     * field initializers run in textual order.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
		@Override
		public void onDeleted(String fromUri, String path, boolean deleted) {
			if (deleted) {
				broadcastDeleted(fromUri, path);
			} else {
				broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
			}
		}
	};

	AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);

	/**
	 * Stamps lastChangeTime, which hasPendingChanges compares, then broadcasts the status name
	 * with the key and forwards the change to listener.
	 */
	private AudioCacheProvider.StatusListener statusListener = new AudioCacheProvider.StatusListener() {
		@Override
		public void onStatusChanged(String key, CacheItem.Status status) {
			lastChangeTime = System.currentTimeMillis();
			Intent intent = new Intent();
			intent.setAction("com.example.app.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.example.app.extra.STATUS", status.name());
			intent.putExtra("com.example.app.extra.FILE", key);
			localBroadcastManager.sendBroadcast(intent);
			if (listener != null) {
				listener.onStatusChanged(key, status);
			}
		}
	};

    @Override
    public IBinder onBind(Intent intent) {
		// Each bind gets a new binder wrapping this service.
		return new ServiceBinder<>(this);
    }

	@Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
	}

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind instead of onBind when clients bind
        // again.
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            String cacheFileName = intent.getStringExtra("com.example.app.extra.AUDIO_CACHE_FILENAME");
			// Results tagged with the current cache file are always applied; others only when the
			// current map already tracks the URI.
			boolean isCurrentFile = (cacheFileName != null && cacheFileName.equals(currentFileName));
            if ("com.example.app.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.app.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || cacheMap.isTracked(fromUri))) {
                    String path = intent.getStringExtra("com.example.app.extra.TO_PATH");
                    cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
					// Marks the URI pending even if this instance did not add it in startDownload.
					addPendingDownload(fromUri);
					broadcastDownloading(fromUri, path);
                }
            }
            if ("com.example.app.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.app.extra.FROM_URI");
	            if (fromUri != null && fromUri.length() > 0) {
		            if (isCurrentFile || cacheMap.isTracked(fromUri)) {
			            String path = intent.getStringExtra("com.example.app.extra.TO_PATH");
                        cacheMap.setDownloaded(fromUri, true);
			            cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
			            if (intent.getBooleanExtra("com.example.app.extra.AUTOPLAY", false)) {
				            PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.app.extra.AUTOPLAY_INTENT");
				            if (autoplayIntent != null) {
					            try {
						            autoplayIntent.send();
					            } catch (PendingIntent.CanceledException ignored) {

					            }
				            }
			            }
			            // Read before the URI is removed from pendingDownloads, because after
			            // removal isPendingDownload would return false.
			            boolean handleShutdown = (isCurrentFile || isPendingDownload(fromUri));
			            if (pendingDownloads != null) {
				            pendingDownloads.remove(fromUri);
				            if (pendingDownloads.isEmpty()) {
					            pendingDownloads = null;
				            }
			            }
			            broadcastDownloaded(fromUri, path);
			            // At zero active downloads, unsaved changes are saved and the foreground
			            // notification is removed.
			            if (handleShutdown) {
				            activeDownloadCount -= 1;
				            if (activeDownloadCount <= 0) {
					            activeDownloadCount = 0;
					            flushPendingSave();
					            stopForeground(true);
				            }
			            }
		            }
					// Downloads made for another cache file are recorded in that file by AudioCacheUpdater
					if (!isCurrentFile) {
						String path = intent.getStringExtra("com.example.app.extra.TO_PATH");
						// Needs both a cache file name and a target path. All of the downloader's
						// extras are copied to the updater, with the file name, key and path set
						// explicitly.
						if (cacheFileName != null && !cacheFileName.isEmpty()) {
							if (path != null && !path.isEmpty()) {
								Intent updateIntent = new Intent("com.example.app.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
								updateIntent.putExtras(intent.getExtras());
								updateIntent.putExtra("com.example.app.extra.AUDIO_CACHE_FILENAME", cacheFileName);
								updateIntent.putExtra("com.example.app.extra.KEY", fromUri);
								updateIntent.putExtra("com.example.app.extra.PATH", path);
								ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
							}
						}
					}
	            }
            }  else if ("com.example.app.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.app.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || cacheMap.isTracked(fromUri))) {
                    long progress = intent.getLongExtra("com.example.app.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.example.app.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("com.example.app.extra.TO_PATH");
	                String filename = "";
	                if (path != null) {
		                // Takes the text after the last '/' or, failing that, the last '\'.
		                // Example: "/data/cache/a.mp3" gives "a.mp3"; a path with no separator is
		                // used whole.
		                int start = path.lastIndexOf('/');
		                if (start < 0) {
			                start = path.lastIndexOf('\\');
		                }
		                if (start >= 0) {
			                start += 1;
			                filename = path.substring(start);
		                } else {
			                filename = path;
		                }
	                }
                    Notification notification = getNotificationBuilder()
                            .setContentText(filename)
                            .setProgress((int)total, (int)progress, false)
                            .build();
                    // Uses the foreground notification's id, so the progress replaces that
                    // notification in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.example.app.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.app.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || cacheMap.isTracked(fromUri))) {
                    // Cancelling only sets the status; no AudioCache broadcast is sent for it.
                    cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);

					if (isCurrentFile || isPendingDownload(fromUri)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						activeDownloadCount -= 1;
						if (activeDownloadCount <= 0) {
							activeDownloadCount = 0;
							flushPendingSave();
							stopForeground(true);
						}
					}
                }
            } else if ("com.example.app.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.app.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || cacheMap.isTracked(fromUri))) {
					cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);
                    // A message is passed on with the URI as FILE; without one, broadcastError
                    // sends an error with an empty FILE.
                    String message = intent.getStringExtra("com.example.app.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.example.app.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.example.app.extra.ERROR_MESSAGE", message);
                        errorIntent.putExtra("com.example.app.extra.FILE", fromUri);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    } else {
						broadcastError();
                    }
                    if (isCurrentFile || isPendingDownload(fromUri)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						activeDownloadCount -= 1;
						if (activeDownloadCount <= 0) {
							activeDownloadCount = 0;
							flushPendingSave();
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
		    if ("com.example.app.AudioCacheSaver.broadcast.SAVED".equals(action)) {
			    String fileName = intent.getStringExtra("com.example.app.extra.FILENAME");
			    // Results for a name that is no longer pending belong to a superseded save and are
			    // dropped.
			    if (fileName != null && fileName.equals(pendingSaveName)) {
				    // Uses the request time, not now, so changes made during this save still make
				    // hasPendingChanges true.
				    lastSavedTime = pendingSaveTime;
				    broadcastSaved(fileName);
				    pendingSaveName = "";
				    // A load queued behind the save starts only once the save has ended; the
				    // CANCELLED and ERROR branches below do the same.
				    if (queuedLoadName != null && queuedLoadName.length() > 0) {
					    startLoader(queuedLoadName);
					    queuedLoadName = "";
				    }
			    }
		    } else if ("com.example.app.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
			    String fileName = intent.getStringExtra("com.example.app.extra.FILENAME");
			    if (fileName != null && fileName.equals(pendingSaveName)) {
				    broadcastCancelled(fileName);
				    pendingSaveName = "";
				    if (queuedLoadName != null && queuedLoadName.length() > 0) {
					    startLoader(queuedLoadName);
					    queuedLoadName = "";
				    }
			    }
		    } else if ("com.example.app.AudioCacheSaver.broadcast.ERROR".equals(action)) {
			    String fileName = intent.getStringExtra("com.example.app.extra.FILENAME");
			    if (fileName != null && fileName.equals(pendingSaveName)) {
				    broadcastError();
				    pendingSaveName = "";
				    if (queuedLoadName != null && queuedLoadName.length() > 0) {
					    startLoader(queuedLoadName);
					    queuedLoadName = "";
				    }
			    }
		    }
	    }
    }

    // Handles AudioCacheUpdater results for downloads that belong to another cache file
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
	    @Override
	    public void onReceive(Context context, Intent intent) {
		    final String action = intent.getAction();
		    if ("com.example.app.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
			    String key = intent.getStringExtra("com.example.app.extra.KEY");
			    if (key != null && key.length() > 0) {
				    String path = intent.getStringExtra("com.example.app.extra.PATH");
					// Sends the autoplay intent when the result carries the AUTOPLAY flag and an
					// intent; a cancelled PendingIntent is ignored.
					if (intent.getBooleanExtra("com.example.app.extra.AUTOPLAY", false)) {
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.app.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException ignored) {

							}
						}
					}
				    // With FileDownloaderReceiver this lowers the count once per download. When
				    // the current map tracked the URI, the DOWNLOADED branch already removed it
				    // from pendingDownloads and lowered the count, so here it is not pending and
				    // only the broadcast goes out; when the map did not track it, the URI is still
				    // pending and the decrement happens here.
				    if (isPendingDownload(key)) {
				    	if (pendingDownloads != null) {
						    pendingDownloads.remove(key);
						    if (pendingDownloads.isEmpty()) {
							    pendingDownloads = null;
						    }
					    }
					    broadcastDownloaded(key, path);
					    activeDownloadCount -= 1;
					    if (activeDownloadCount <= 0) {
						    activeDownloadCount = 0;
						    flushPendingSave();
						    stopForeground(true);
					    }
				    } else {
					    broadcastDownloaded(key, path);
				    }
			    }
		    } else if ("com.example.app.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
			    final String key = intent.getStringExtra("com.example.app.extra.KEY");
			    if (key != null && key.length() > 0) {
				    // Cancelled or failed updates only clear pending state and lower the count; no
				    // AudioCache broadcast is sent.
				    if (isPendingDownload(key)) {
					    if (pendingDownloads != null) {
						    pendingDownloads.remove(key);
						    if (pendingDownloads.isEmpty()) {
							    pendingDownloads = null;
						    }
					    }
					    activeDownloadCount -= 1;
					    if (activeDownloadCount <= 0) {
						    activeDownloadCount = 0;
						    flushPendingSave();
						    stopForeground(true);
					    }
				    }
			    }
		    } else if ("com.example.app.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
			    final String key = intent.getStringExtra("com.example.app.extra.KEY");
			    if (key != null && key.length() > 0) {
				    if (isPendingDownload(key)) {
					    if (pendingDownloads != null) {
						    pendingDownloads.remove(key);
						    if (pendingDownloads.isEmpty()) {
							    pendingDownloads = null;
						    }
					    }
					    activeDownloadCount -= 1;
					    if (activeDownloadCount <= 0) {
						    activeDownloadCount = 0;
						    flushPendingSave();
						    stopForeground(true);
					    }
				    }
			    }
		    }
	    }
    }

	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.example.app.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.example.app.extra.FILENAME");
				if (fileName != null && fileName.length() > 0) {
					// A merge load reads another cache file into the registry and folds it into
					// the current one; it is ignored when the name is the current file or no map
					// is registered under it.
					if (intent.getBooleanExtra("com.example.app.extra.MERGE_AND_DELETE", false)) {
						if (!fileName.equals(currentFileName)) {
							AudioCacheMap map = getCacheMap(fileName);
							if (map != null) {
								map.deleteListener = deleteListener;
								map.statusListener = statusListener;
								if (map != cacheMap && cacheMap != null) {
									// Calls merge on the loaded map with the current map, after
									// which the loaded map becomes current and is registered under
									// currentFileName.
									map.merge(cacheMap);
								}
								cacheMap = map;
								registerCacheMap(currentFileName, cacheMap);
								// The merged file is deleted from the app's private files
								// directory, flagged as not found and removed from the registry so
								// it is not loaded again.
								final File file = getFileStreamPath(fileName);
								final String filePath = file.getAbsolutePath();
								if (file.exists()) {
									new FileDeleteTask(new FileDeleteTask.Listener() {
										@Override
										public void onComplete(boolean result) {
										}
									}).execute(filePath);
								}
								markFileNotFound(AudioCacheService.this, fileName);
								if (cacheMaps != null) {
									cacheMaps.remove(fileName);
								}
								// Counts the merge as an unsaved change, so the next
								// flushPendingSave writes it.
								lastChangeTime = System.currentTimeMillis();
								broadcastLoaded(fileName);
							}
						}
					} else {
						// A load result for a file that is no longer current is not applied, but
						// pendingLoadName is cleared either way.
						if (fileName.equals(currentFileName)) {
							switchCurrentFile(fileName, true);

							if (fileName.equals(queuedLoadName)) {
								queuedLoadName = "";
							}
							// Counts the loaded map as changed, so it is saved at the next flush
							// or ONLY_IF_CHANGED save.
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(fileName);
						}
						pendingLoadName = "";
					}
				}
			} else if ("com.example.app.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.example.app.extra.FILENAME");
				if (fileName != null && fileName.equals(pendingLoadName)) {
					broadcastCancelled(fileName);
					pendingLoadName = "";
				}
			} else if ("com.example.app.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String fileName = intent.getStringExtra("com.example.app.extra.FILENAME");
				// For a merge load a missing file is only flagged in preferences; no error is
				// broadcast.
				if (intent.getBooleanExtra("com.example.app.extra.MERGE_AND_DELETE", false)) {
					markFileNotFound(AudioCacheService.this, fileName);
				} else {
					if (fileName != null && fileName.equals(pendingLoadName)) {
						broadcastError();
						pendingLoadName = "";
					}
				}
			} else if ("com.example.app.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.example.app.extra.FILENAME");
				// Errors from merge loads are ignored; ordinary loads report an error only if they
				// are still the pending load.
				if (!intent.getBooleanExtra("com.example.app.extra.MERGE_AND_DELETE", false)) {
					if (fileName != null && fileName.equals(pendingLoadName)) {
						broadcastError();
						pendingLoadName = "";
					}
				}
			}
		}
	}

	/**
	 * Every helper below sends a local broadcast within this app's process with CATEGORY_DEFAULT,
	 * which the intent filters in onCreate also require for the incoming results.
	 */
	final void broadcastDownloaded(String key, String path) {
		Intent intent = new Intent();
		intent.setAction("com.example.app.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.app.extra.FROM_URI", key);
		intent.putExtra("com.example.app.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastAlreadyInCache(String key, String path) {
		Intent intent = new Intent();
		intent.setAction("com.example.app.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.app.extra.FROM_URI", key);
		intent.putExtra("com.example.app.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastLoaded(String fileName) {
		Intent intent = new Intent();
		intent.setAction("com.example.app.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.app.extra.FILENAME", fileName);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastSaved(String fileName) {
		Intent intent = new Intent();
		intent.setAction("com.example.app.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.app.extra.FILENAME", fileName);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String fileName) {
		Intent intent = new Intent();
		intent.setAction("com.example.app.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.app.extra.FILENAME", fileName);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastDownloading(String key, String path) {
		Intent intent = new Intent();
		intent.setAction("com.example.app.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.app.extra.FROM_URI", key);
		intent.putExtra("com.example.app.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(String key, String path) {
		Intent intent = new Intent();
		intent.setAction("com.example.app.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.app.extra.FROM_URI", key);
		intent.putExtra("com.example.app.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Carries no message and an empty FILE, so receivers cannot tell which item failed.
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.example.app.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.app.extra.FILE", "");
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastErrorMessage(String fileName, String message) {
		Intent intent = new Intent();
		intent.setAction("com.example.app.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.app.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.example.app.extra.FILE", fileName);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Writes a boolean "notfound_" plus the file name into this service's private preferences;
	 * apply writes to disk asynchronously, and null or empty names are ignored.
	 */
	private static void markFileNotFound(Context context, String fileName) {
		if (fileName != null && fileName.length() > 0) {
			final SharedPreferences settings = context.getSharedPreferences("AudioCacheService", Service.MODE_PRIVATE);
			if (settings != null) {
				final SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + fileName, true /* notfound */);
					editor.apply();
				}
			}
		}
	}
}
