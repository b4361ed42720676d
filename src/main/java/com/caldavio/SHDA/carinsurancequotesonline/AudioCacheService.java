/*
 * Runs an Android service that keeps a map of audio items keyed by source URL. It hands
 * downloading, saving and loading of cache files, and updates for other cache files, to separate
 * services, then turns their local broadcasts back into its own AudioCache broadcasts. Callers
 * reach it by binding or by start intents. Each request starts another service, whose results
 * arrive at four inner receivers; these update the current map and the tracking fields, then
 * re-broadcast. A static registry maps file names to maps, and the service stays in the foreground
 * while counted downloads run, saving a changed cache when the count returns to zero.
 */
package com.caldavio.SHDA.carinsurancequotesonline;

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

/**
 * Implements CacheServiceApi so a bound client gets the same operations that start intents reach
 * through onStartCommand. The current map is held in cache and the name of the file it belongs to
 * in cacheFileName.
 */
public class AudioCacheService extends Service implements CacheServiceApi {

    // Maximum cache size.
    static int getMaxCacheSize() {
        // Size limit handed to every AudioCacheMap this service creates: the field initializer,
        // onCreate and setCurrentFile all call this.
        return 1024;
    }

    /**
     * Name of the private SharedPreferences file. The only keys written here are NOTFOUND_PREFIX
     * plus a cache file name, set by markNotFound and read by requestLoad.
     */
    private static final String PREFS = "AudioCacheService";
    /**
     * Prefix for the flag that marks a cache file as already merged or missing; for example, file
     * "a.cache" gives the key "notfound_a.cache".
     */
    private static final String NOTFOUND_PREFIX = "notfound_";

    /**
     * Registry from cache file name to map, shared by every instance because it is static.
     * putCacheMap creates it lazily, so getCacheMap returns null before the first put.
     * ConcurrentHashMap rejects null values, which is why putCacheMap removes an entry instead of
     * storing null.
     */
    private static Map<String, AudioCacheMap> cacheMaps = null;

    /**
     * Count of downloads started by queueDownload and not yet ended. Each terminal DOWNLOADED,
     * CANCELLED or ERROR event takes one off and the count is pinned at zero. At zero a changed
     * cache is saved and foreground is dropped.
     */
    private int activeDownloads;

    /**
     * Set in onCreate. Every broadcast and every receiver registration in this class goes through
     * it, so the traffic stays inside the app process.
     */
    LocalBroadcastManager localBroadcastManager;

    private NotificationManager notificationManager;
    /**
     * Built once by getNotificationBuilder and reused, so progress updates change the same
     * notification that startForeground shows.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * File the current map belongs to. Empty means no file is chosen yet; switchCacheFile then
     * merges the current entries into the first file it is given.
     */
    private String cacheFileName = "";
    /**
     * File a normal load was requested for. loadCacheFile refuses a second request for this same
     * name, and the loader receiver clears it on LOADED, CANCELLED, or a non-merge FILE_NOT_FOUND
     * or ERROR.
     */
    private String loadingFileName;
    /**
     * File a save is running for. startSaving skips a request for this same name, and the saver
     * receiver ignores results for any other name before clearing it.
     */
    private String savingFileName;
    /**
     * When non-empty, this file is loaded as soon as the running save finishes, is cancelled or
     * fails. A load of the same name clears it.
     */
    private String queuedFileName = "";

    /**
     * Time of the latest change to the current map, taken from status changes and loads.
     * isCacheDirty compares it with lastSaveTime.
     */
    private long lastChangeTime;

    /**
     * Start time of the latest save that reported SAVED, not its finish time. Changes made while
     * that save ran therefore still count as unsaved.
     */
    private long lastSaveTime;

    // When the save in progress started: a change after it is not in the saved file.
    private long saveStartTime;

    /**
     * URLs with a download under way for this service. The set is null rather than empty: every
     * removal drops it once it empties, and addPendingUrl recreates it.
     */
    private Set<String> pendingUrls;

    /**
     * Attached to each map that becomes current. A failed deletion becomes an ERROR broadcast with
     * a formatted message instead of DELETED.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {

        @Override
        public final void onFileDeleted(String key, String path, boolean ok) {
            if (ok)
                broadcastDeleted(key, path);
            else
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * Made when the instance is constructed, before onCreate runs. onCreate replaces it only when
     * it is null or the shared empty map.
     */
    private AudioCacheMap cache = new AudioCacheMap(getMaxCacheSize(), deleteListener);

    /**
     * Optional second listener, told of each status change after the STATUS_CHANGE broadcast has
     * gone out.
     */
    private CacheServiceApi.StatusListener statusListener;

    /**
     * Attached as statusListener to whichever map becomes current. Any item status change
     * therefore marks the cache dirty, goes out as a STATUS_CHANGE broadcast and then reaches
     * statusListener.
     */
    private CacheServiceApi.StatusListener cacheStatusListener = new CacheServiceApi.StatusListener() {

        @Override
        public final void onStatusChanged(String itemKey, CacheItem.CacheStatus cacheStatus) {

            // Setting this makes isCacheDirty true until a save that started later reports SAVED.
            lastChangeTime = System.currentTimeMillis();

            broadcastStatusChange(itemKey, cacheStatus);

            if (statusListener != null)
                statusListener.onStatusChanged(itemKey, cacheStatus);
        }
    };

    /**
     * Handles results from AudioCacheSaver. Each action acts only when its file name matches
     * savingFileName, so a result for an older or replaced save is dropped.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.caldavio.SHDA.carinsurancequotesonline.AudioCacheSaver.broadcast.SAVED".equals(action)) {

                String fileName = intent.getStringExtra("com.caldavio.SHDA.carinsurancequotesonline.extra.FILENAME");

                if ((fileName != null) && fileName.equals(savingFileName)) {

                    // Set only when the file being saved is saved successfully, to the time the save
                    // started. After CANCELLED or ERROR, isCacheDirty stays true and the next
                    // saveCurrentCache tries again.
                    lastSaveTime = saveStartTime;

                    // Broadcast to receiver.
                    broadcastSaved(fileName);

                    // Cleared before the queued load runs, so startSaving will accept a new save
                    // of the same file afterwards.
                    savingFileName = "";

                    // A queued load starts only once no save is running; the CANCELLED and ERROR
                    // branches below do the same after clearing savingFileName.
                    if ((queuedFileName != null) && (queuedFileName.length() > 0)) {

                        loadCacheFile(queuedFileName);

                        queuedFileName = "";
                    }
                }
            }
            else if ("com.caldavio.SHDA.carinsurancequotesonline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {

                String fileName = intent.getStringExtra("com.caldavio.SHDA.carinsurancequotesonline.extra.FILENAME");

                if ((fileName != null) && fileName.equals(savingFileName)) {

                    broadcastCancelled(fileName);

                    savingFileName = "";

                    if ((queuedFileName != null) && (queuedFileName.length() > 0)) {

                        loadCacheFile(queuedFileName);

                        queuedFileName = "";
                    }
                }
            }
            else if ("com.caldavio.SHDA.carinsurancequotesonline.AudioCacheSaver.broadcast.ERROR".equals(action)) {

                String fileName = intent.getStringExtra("com.caldavio.SHDA.carinsurancequotesonline.extra.FILENAME");

                if ((fileName != null) && fileName.equals(savingFileName)) {

                    // broadcastError sends the generic AudioCache ERROR with an empty FILE extra
                    // and no message.
                    broadcastError();

                    savingFileName = "";

                    if ((queuedFileName != null) && (queuedFileName.length() > 0)) {

                        loadCacheFile(queuedFileName);

                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheLoader. A result flagged MERGE_AND_DELETE comes from
     * requestLoad, which folds another file into the current map. Any other result belongs to a
     * normal load started by loadCacheFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.caldavio.SHDA.carinsurancequotesonline.AudioCacheLoader.broadcast.LOADED".equals(action)) {

                String fileName = intent.getStringExtra("com.caldavio.SHDA.carinsurancequotesonline.extra.FILENAME");
                // A LOADED result with a null or empty file name is ignored.
                if ((fileName != null) && (fileName.length() > 0)) {
                    if (intent.getBooleanExtra("com.caldavio.SHDA.carinsurancequotesonline.extra.MERGE_AND_DELETE", false)) {
                        // Merge path. The loaded file cannot be the current one, because
                        // requestLoad never asks for the current name.
                        if ((fileName != null) && (fileName.length() > 0) && !fileName.equals(cacheFileName)) {
                            // The loaded file's map is looked up in the static registry. If none
                            // is registered, nothing below happens and no LOADED is broadcast.
                            AudioCacheMap cacheMap = getCacheMap(fileName);
                            if (cacheMap != null) {
                                // Put in the map in case it wasn't already.
                                if (cacheMap != null) {
                                    cacheMap.deleteListener = deleteListener;
                                    cacheMap.statusListener = cacheStatusListener;
                                    // The current entries are merged into the loaded map. That map
                                    // then replaces the current one but is registered under the
                                    // current file name, so the loaded file's entries now belong
                                    // to cacheFileName.
                                    if ((cacheMap != cache) && (cache != null))
                                        cacheMap.mergeFrom(cache);
                                    cache = cacheMap;
                                    putCacheMap(cacheFileName, cache);
                                }
                                // Delete the file and add an entry to prefs.
                                File file = getFileStreamPath(fileName);
                                String path = file.getAbsolutePath();
                                // The merged file is deleted in the background and the delete's
                                // completion callback does nothing.
                                if (file.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                        @Override
                                        public void onComplete(boolean ok) {
                                            // OK.
                                        }
                                    }).execute(path);
                                }
                                // Flagging the name stops requestLoad from asking for this file
                                // again, whether or not the delete succeeds.
                                markNotFound(AudioCacheService.this, fileName);
                                // Remove the map.
                                if ((fileName != null) && (fileName.length() > 0) && (cacheMaps != null)) {
                                    // With the entry under the merged name dropped, the map stays
                                    // reachable only under cacheFileName.
                                    cacheMaps.remove(fileName);
                                }
                                // Change the timestamp.
                                lastChangeTime = System.currentTimeMillis();
                                // Broadcast to receiver.
                                broadcastLoaded(fileName);
                            }
                        }
                    }
                    else {
                        // A LOADED broadcast for a file that is no longer current only ends its load.
                        if (fileName.equals(cacheFileName)) {
                            // Loaded file name matches the current file name.
                            setCurrentFile(fileName, true);

                            // setCurrentFile has just made the map registered for this name
                            // current and merged in the entries held before the load. A queued
                            // request for the same file is now satisfied.
                            if (fileName.equals(queuedFileName))
                                queuedFileName = "";

                            // Change the timestamp.
                            lastChangeTime = System.currentTimeMillis();

                            // Broadcast to receiver.
                            broadcastLoaded(fileName);

                            // Cleared only after the map is in place and LOADED has been sent.
                            loadingFileName = "";
                        }
                        else if (fileName.equals(loadingFileName))
                            loadingFileName = "";
                    }
                }
            }
            else if ("com.caldavio.SHDA.carinsurancequotesonline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.caldavio.SHDA.carinsurancequotesonline.extra.FILENAME");
                if (fileName != null) {
                    // A cancel for any file other than the one loading is ignored.
                    if (fileName.equals(loadingFileName)) {
                        broadcastCancelled(fileName);
                        loadingFileName = "";
                    }
                }
            }
            else if ("com.caldavio.SHDA.carinsurancequotesonline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.caldavio.SHDA.carinsurancequotesonline.extra.FILENAME");
                // In merge mode a missing file is only flagged so requestLoad stops asking for it.
                // No error is broadcast, and loadingFileName is untouched because merge loads
                // never set it.
                if (intent.getBooleanExtra("com.caldavio.SHDA.carinsurancequotesonline.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, fileName);
                }
                else {
                    if (fileName != null) {
                        if (fileName.equals(loadingFileName)) {
                            broadcastError();
                            loadingFileName = "";
                        }
                    }
                }
            }
            else if ("com.caldavio.SHDA.carinsurancequotesonline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.caldavio.SHDA.carinsurancequotesonline.extra.FILENAME");
                // Errors from merge loads are dropped without flagging the file, so a later
                // requestLoad may try it again.
                if (!intent.getBooleanExtra("com.caldavio.SHDA.carinsurancequotesonline.extra.MERGE_AND_DELETE", false)) {
                    if (fileName != null) {
                        if (fileName.equals(loadingFileName)) {
                            broadcastError();
                            loadingFileName = "";
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheUpdater, which this class starts for downloads that belong to
     * another cache file. Only a key still in pendingUrls changes the pending set or the download
     * count.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.caldavio.SHDA.carinsurancequotesonline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {

                String key = intent.getStringExtra("com.caldavio.SHDA.carinsurancequotesonline.extra.KEY");

                if (key != null && key.length() > 0) {

                    String path = intent.getStringExtra("com.caldavio.SHDA.carinsurancequotesonline.extra.PATH");

                    // Start the autoplay intent if set.
                    boolean autoplay = intent.getBooleanExtra("com.caldavio.SHDA.carinsurancequotesonline.extra.AUTOPLAY", false);
                    // The autoplay PendingIntent comes back in the updater's extras and is fired
                    // here. If it has been cancelled, nothing else happens.
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.caldavio.SHDA.carinsurancequotesonline.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // No-op.
                            }
                        }
                    }

                    // Only a download this service is still tracking is counted down. Any other
                    // SAVED result is just re-broadcast as DOWNLOADED.
                    if (isPendingDownload(key)) {

                        if (pendingUrls != null) {
                            // Remove the url from the pending list.
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }

                        // Broadcast to the UI.
                        broadcastDownloaded(key, path);

                        activeDownloads--;
                        // Once the count reaches zero it is pinned there, the cache is saved if it
                        // changed, and the foreground notification is removed. The same sequence
                        // ends each terminal handler below.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                    else {
                        // Broadcast to receiver.
                        broadcastDownloaded(key, path);
                    }
                }
            }
            else if ("com.caldavio.SHDA.carinsurancequotesonline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {

                String key = intent.getStringExtra("com.caldavio.SHDA.carinsurancequotesonline.extra.KEY");

                // Unlike SAVED, a cancel or error for a key that is not pending is ignored
                // completely, with no broadcast.
                if (key != null && key.length() > 0 && isPendingDownload(key)) {

                    if (pendingUrls != null) {
                        // Remove the url from the pending list.
                        pendingUrls.remove(key);
                        if (pendingUrls.isEmpty())
                            pendingUrls = null;
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                }
            }
            else if ("com.caldavio.SHDA.carinsurancequotesonline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {

                String key = intent.getStringExtra("com.caldavio.SHDA.carinsurancequotesonline.extra.KEY");

                if (key != null && key.length() > 0 && isPendingDownload(key)) {

                    if (pendingUrls != null) {
                        // Remove the url from the pending list.
                        pendingUrls.remove(key);
                        if (pendingUrls.isEmpty())
                            pendingUrls = null;
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    // FileDownloader broadcast receiver...
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Handles FileDownloader broadcasts. Each action acts when the download belongs to the current
     * cache file, or when the current map already holds the URL.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            String activeCacheFile = intent.getStringExtra("com.caldavio.SHDA.carinsurancequotesonline.extra.AUDIO_CACHE_FILENAME");

            // queueDownload stamps each download with the cache file name current at that time. A
            // download started before switchCacheFile is therefore not active after the switch.
            boolean isActive = ((activeCacheFile != null) && activeCacheFile.equals(cacheFileName));

            if ("com.caldavio.SHDA.carinsurancequotesonline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                // Download started.
                String url = intent.getStringExtra("com.caldavio.SHDA.carinsurancequotesonline.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    // Marking the URL pending lets the download's later end event count it down.
                    if (isActive || cache.hasCacheItem(url)) {

                        String path = intent.getStringExtra("com.caldavio.SHDA.carinsurancequotesonline.extra.TO_PATH");

                        cache.setItemStatus(url, CacheItem.CacheStatus.DOWNLOADING);

                        // Add the url to the pending list.
                        addPendingUrl(url);

                        broadcastDownloading(url, path);
                    }
                }
            }

            if ("com.caldavio.SHDA.carinsurancequotesonline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                // Download ended successfully.
                String url = intent.getStringExtra("com.caldavio.SHDA.carinsurancequotesonline.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (isActive || cache.hasCacheItem(url)) {

                        String path = intent.getStringExtra("com.caldavio.SHDA.carinsurancequotesonline.extra.TO_PATH");

                        // Sets both the downloaded flag and the DOWNLOADED status on the current
                        // map.
                        cache.setItemDownloaded(url, true);
                        cache.setItemStatus(url, CacheItem.CacheStatus.DOWNLOADED);

                        // Start the autoplay intent if set.
                        boolean autoplay = intent.getBooleanExtra("com.caldavio.SHDA.carinsurancequotesonline.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.caldavio.SHDA.carinsurancequotesonline.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // No-op.
                                }
                            }
                        }

                        // Computed before the URL leaves pendingUrls. Checked afterwards, it would
                        // be false for every non-active download and the count would never come
                        // down.
                        boolean decrement = isActive || isPendingDownload(url);

                        if (pendingUrls != null) {
                            // Remove the url from the pending list.
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }

                        // Broadcast to the UI.
                        broadcastDownloaded(url, path);

                        if (decrement) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                    // Runs whether or not the current map holds the URL, so a download for another
                    // cache file still reaches that file through the updater.
                    if (!isActive) {
                        // The download was for a media item in another cache file.
                        // Broadcast to receiver.
                        String path = intent.getStringExtra("com.caldavio.SHDA.carinsurancequotesonline.extra.TO_PATH");
                        if ((activeCacheFile != null) && !activeCacheFile.isEmpty() &&
                                    (url != null) && !url.isEmpty() &&
                                    (path != null) && !path.isEmpty()) {
                            // The original extras, including the autoplay ones, are copied, then
                            // the file name, key and path are set on top. AudioCacheUpdater
                            // answers with the SAVED, CANCELLED or ERROR handled above.
                            // ContextCompat picks startForegroundService on API 26 and later, and
                            // startService before that.
                            Intent downloaded = new Intent("com.caldavio.SHDA.carinsurancequotesonline.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null)
                                downloaded.putExtras(intent.getExtras());
                            downloaded.putExtra("com.caldavio.SHDA.carinsurancequotesonline.extra.AUDIO_CACHE_FILENAME", activeCacheFile);
                            downloaded.putExtra("com.caldavio.SHDA.carinsurancequotesonline.extra.KEY", url);
                            downloaded.putExtra("com.caldavio.SHDA.carinsurancequotesonline.extra.PATH", path);
                            // Start the updater as a foreground service.
                            ContextCompat.startForegroundService(AudioCacheService.this, downloaded);
                        }
                    }
                }
            }

            // Progress only refreshes the notification. It changes no item status, pending entry
            // or count.
            if ("com.caldavio.SHDA.carinsurancequotesonline.FileDownloader.broadcast.PROGRESS".equals(action)) {

                String url = intent.getStringExtra("com.caldavio.SHDA.carinsurancequotesonline.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (isActive || cache.hasCacheItem(url)) {

                        long current = intent.getLongExtra("com.caldavio.SHDA.carinsurancequotesonline.extra.PROGRESS_BYTES", 0);
                        long max = intent.getLongExtra("com.caldavio.SHDA.carinsurancequotesonline.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra("com.caldavio.SHDA.carinsurancequotesonline.extra.TO_PATH");

                        String name = "";
                        // Only the last path segment is shown. In "/data/cache/a.mp3" the last '/'
                        // is at index 11, so substring(12) gives "a.mp3". With no '/', the last
                        // backslash is tried, and with neither the whole path is kept.
                        if (path != null) {
                            name = path;
                            int ptr = name.lastIndexOf('/');
                            if (ptr < 0)
                                ptr = name.lastIndexOf('\\');
                            if (ptr >= 0)
                                name = name.substring(++ptr);
                        }

                        // The long byte counts are narrowed to int for setProgress, and missing
                        // extras default to 0.
                        Notification notification = getNotificationBuilder()
                                .setContentText(name)
                                .setProgress((int) max, (int) current, false)
                                .build();

                        // Posting under the same id that startForeground used replaces that
                        // notification's content instead of adding a second notification.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            if ("com.caldavio.SHDA.carinsurancequotesonline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.caldavio.SHDA.carinsurancequotesonline.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (isActive || cache.hasCacheItem(url)) {

                        // A cancelled item keeps its entry with status CANCELLED. The count drops
                        // only for an active or pending download.
                        cache.setItemStatus(url, CacheItem.CacheStatus.CANCELLED);

                        if (isActive || isPendingDownload(url)) {

                            if (pendingUrls != null) {
                                // Remove the url from the pending list.
                                pendingUrls.remove(url);
                                if (pendingUrls.isEmpty())
                                    pendingUrls = null;
                            }

                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

            if ("com.caldavio.SHDA.carinsurancequotesonline.FileDownloader.broadcast.ERROR".equals(action)) {
                // Download ended in error.
                String url = intent.getStringExtra("com.caldavio.SHDA.carinsurancequotesonline.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (isActive || cache.hasCacheItem(url)) {

                        cache.setItemStatus(url, CacheItem.CacheStatus.ERROR);

                        // A downloader message is sent in the FILE extra of the AudioCache ERROR
                        // action. Without a message, the generic empty error goes out instead.
                        String errorMessage = intent.getStringExtra("com.caldavio.SHDA.carinsurancequotesonline.extra.ERROR_MESSAGE");
                        if ((errorMessage != null) && (errorMessage.length() > 0)) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.caldavio.SHDA.carinsurancequotesonline.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.caldavio.SHDA.carinsurancequotesonline.extra.FILE", errorMessage);
                            localBroadcastManager.sendBroadcast(errorIntent);
                        }
                        else
                            broadcastError();

                        if (isActive || isPendingDownload(url)) {

                            if (pendingUrls != null) {
                                // Remove the url from the pending list.
                                pendingUrls.remove(url);
                                if (pendingUrls.isEmpty())
                                    pendingUrls = null;
                            }

                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Counting up here, and down once per terminal event in the receivers, keeps the service in
     * the foreground while any counted download runs.
     */
    private void startForegroundNotification(Notification notification) {

        activeDownloads++;

        // Attach the service to a notification to make sure it stays alive.
        // Once this is started with startForeground() it doesn't need to be started
        // again, you can simply update the notification.
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Wraps this instance in a ServiceBinder for bound clients.
     */
    @Override
    public IBinder onBind(Intent intent) {

        return new ServiceBinder<>(this);
    }

    /**
     * Returning true asks the framework to call onRebind rather than onBind when clients bind
     * again. This class does not override onRebind.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // All clients have unbound with unbindService().
        return true;
    }

    /**
     * Registers the receivers, each once per instance and each with its tracking name reset;
     * onDestroy unregisters them in the same way.
     */
    @Override
    public void onCreate() {

        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            CharSequence name = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            // The channel id "audio_cache" must match the one in getNotificationBuilder. Low
            // importance, no badge, and no lights or vibration keep progress updates quiet.
            NotificationChannel channel = new NotificationChannel("audio_cache", name, importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            // Register the channel with the system.
            notificationManager.createNotificationChannel(channel);
        }

        // The map from the field initializer normally survives. A null or shared empty map is
        // replaced so the listener below is never set on the shared instance.
        if ((cache == null) || (cache == AudioCacheMap.emptyMap))
            cache = new AudioCacheMap(getMaxCacheSize(), deleteListener);

        cache.statusListener = cacheStatusListener;

        if (downloaderReceiver == null) {

            // FileDownloader broadcasts.
            IntentFilter downloadFilter = new IntentFilter("com.caldavio.SHDA.carinsurancequotesonline.FileDownloader.broadcast.DOWNLOADED");
            downloadFilter.addAction("com.caldavio.SHDA.carinsurancequotesonline.FileDownloader.broadcast.DOWNLOADING");
            downloadFilter.addAction("com.caldavio.SHDA.carinsurancequotesonline.FileDownloader.broadcast.PROGRESS");
            downloadFilter.addAction("com.caldavio.SHDA.carinsurancequotesonline.FileDownloader.broadcast.CANCELLED");
            downloadFilter.addAction("com.caldavio.SHDA.carinsurancequotesonline.FileDownloader.broadcast.ERROR");
            // The intent-filter rule needs every category an intent carries to be in the filter.
            // Adding CATEGORY_DEFAULT here lets these filters match broadcasts that carry it.
            downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, downloadFilter);
            }
        }

        if (saverReceiver == null) {

            // AudioCacheSaver broadcasts.
            IntentFilter saverFilter = new IntentFilter("com.caldavio.SHDA.carinsurancequotesonline.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.caldavio.SHDA.carinsurancequotesonline.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.caldavio.SHDA.carinsurancequotesonline.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {

            // AudioCacheLoader broadcasts.
            IntentFilter loaderFilter = new IntentFilter("com.caldavio.SHDA.carinsurancequotesonline.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.caldavio.SHDA.carinsurancequotesonline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.caldavio.SHDA.carinsurancequotesonline.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.caldavio.SHDA.carinsurancequotesonline.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {

            // AudioCacheUpdater broadcasts.
            IntentFilter updaterFilter = new IntentFilter("com.caldavio.SHDA.carinsurancequotesonline.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.caldavio.SHDA.carinsurancequotesonline.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.caldavio.SHDA.carinsurancequotesonline.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
        }
    }

    /**
     * Dispatches start intents by action; an unknown action does nothing. Results reach the
     * starter only through broadcasts.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        String action = intent.getAction();

        if (action.equals("com.caldavio.SHDA.carinsurancequotesonline.AudioCache.action.START")) {
            // Nothing to do.
        }
        else if (action.equals("com.caldavio.SHDA.carinsurancequotesonline.AudioCache.action.SAVE_CACHE")) {

            // File name to save to.
            String fileName = intent.getStringExtra("com.caldavio.SHDA.carinsurancequotesonline.extra.FILENAME");

            // If the file name is not specified then use the current cache file.
            if ((fileName == null || fileName.length() == 0)
                        && (cacheFileName != null) && (cacheFileName.length() > 0))
                fileName = cacheFileName;

            // If only saving if there has been a change since the last save...
            boolean onlyIfChanged = intent.getBooleanExtra("com.caldavio.SHDA.carinsurancequotesonline.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED, the save is skipped unless isCacheDirty. Without it, the file
            // is saved even if nothing changed. An empty name with no current file makes
            // startSaving return without saving.
            if (!onlyIfChanged || isCacheDirty()) {
                // Save the cache file.
                saveCacheFile(fileName);
            }
        }
        else if (action.equals("com.caldavio.SHDA.carinsurancequotesonline.AudioCache.action.LOAD_CACHE")) {
            // File name to load from.
            String fileName = intent.getStringExtra("com.caldavio.SHDA.carinsurancequotesonline.extra.FILENAME");
            // If the file name is not specified then use the current cache file.
            if ((fileName == null || fileName.length() == 0)
                        && (cacheFileName != null) && (cacheFileName.length() > 0))
                fileName = cacheFileName;
            // Load the cache file.
            loadCacheFile(fileName);
        }
        else if (action.equals("com.caldavio.SHDA.carinsurancequotesonline.AudioCache.action.SET_ITEM")) {
            // Nothing to do.
        }
        else if (action.equals("com.caldavio.SHDA.carinsurancequotesonline.AudioCache.action.DOWNLOAD")) {
            // Queues the download with the given overwrite and autoplay settings; the boolean
            // result is dropped here.
            queueDownload(intent.getStringExtra("com.caldavio.SHDA.carinsurancequotesonline.extra.FROM_URI"),
                    intent.getBooleanExtra("com.caldavio.SHDA.carinsurancequotesonline.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.caldavio.SHDA.carinsurancequotesonline.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.caldavio.SHDA.carinsurancequotesonline.extra.AUTOPLAY_INTENT"));
        }
        else if (action.equals("com.caldavio.SHDA.carinsurancequotesonline.AudioCache.action.DELETE")) {
            deleteCacheItem(intent.getStringExtra("com.caldavio.SHDA.carinsurancequotesonline.extra.FROM_URI"));
        }

        // START_NOT_STICKY: if the process is killed, the system does not recreate the service to
        // redeliver these intents.
        return START_NOT_STICKY;
    }

    @Override
    public void onLowMemory() {

        super.onLowMemory();
    }

    @Override
    public void onDestroy() {

        // Receivers are removed first, so no result can arrive while the map is being detached.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Runs while cache still points at the map, because startSaving registers that map under
        // the file name before starting the saver.
        saveCurrentCache();

        // Detaching the listeners means a map left in the static registry no longer calls into
        // this destroyed instance.
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }

        // From here on, every accessor below returns its default (an empty item, false or an empty
        // string), and queueDownload returns false.
        cache = null;

        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {

        super.onTaskRemoved(rootIntent);
    }

    /**
     * Stores the map under the name, or removes the entry for a null map. A null or empty name is
     * ignored.
     */
    public static void putCacheMap(String fileName, AudioCacheMap cache) {

        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<>();
            if (cacheMaps != null) {
                if (cache != null)
                    cacheMaps.put(fileName, cache);
                else
                    cacheMaps.remove(fileName);
            }
        }
    }

    /**
     * Returns null for a null or empty name, before the first put, or when nothing is registered
     * under the name.
     */
    public static AudioCacheMap getCacheMap(String fileName) {

        if (fileName != null && fileName.length() > 0 && cacheMaps != null)
            return cacheMaps.get(fileName);
        else
            return null;
    }

    /**
     * Records that a file no longer needs a merge load. apply() writes the flag asynchronously,
     * and nothing in this class clears it.
     */
    private static void markNotFound(Context context, String fileName) {

        if (fileName != null && fileName.length() > 0) {

            SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            if (prefs != null) {

                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {

                    editor.putBoolean(NOTFOUND_PREFIX + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * If no map exists for the name, a new map, holding the outgoing entries when doMerge is set,
     * becomes current at once and a load is requested for the file. If a map exists, the listeners
     * are reattached and, when doMerge is set, the outgoing cache is merged into it.
     */
    private void setCurrentFile(String cacheFileName, boolean doMerge) {

        // Retrieve the cache for the file name.
        AudioCacheMap cacheMap = getCacheMap(cacheFileName);

        // Example: switching to file B with no map registered for B makes a new empty map M
        // current under B and requests a load. On LOADED, this method runs again for B with
        // doMerge set, finds whatever map is then registered, reattaches the listeners, and merges
        // M into it only if it is a different instance.
        if (cacheMap == null) {
            cacheMap = new AudioCacheMap(getMaxCacheSize(), deleteListener);
            // When merging, the outgoing entries join the new map, and with it the loaded one.
            if (doMerge && (this.cache != null))
                cacheMap.mergeFrom(this.cache);
            // The new map is current and registered before the load is requested, so the LOADED
            // handling finds a map under this name.
            this.cache = cacheMap;
            this.cache.statusListener = cacheStatusListener;
            putCacheMap(cacheFileName, this.cache);
            loadCacheFile(cacheFileName);
        }
        else {
            cacheMap.deleteListener = deleteListener;
            cacheMap.statusListener = cacheStatusListener;
            // If merging and it's a different cache instance from the current one
            // then merge the current cache into it.
            if (doMerge && (this.cache != null) && (cacheMap != this.cache))
                cacheMap.mergeFrom(this.cache);
            this.cache = cacheMap;
        }

        // Assigned last. loadCacheFile above only starts a service, so its LOADED broadcast
        // arrives later and is compared against this name.
        this.cacheFileName = cacheFileName;
    }

    // New cache file name.
    public final void switchCacheFile(String fileName) {

        // No cache file name is given?
        if (fileName.length() <= 0)
            return;

        // Switch the cache file only if necessary.
        if (this.cache != null) {

            // If no change then ignore.
            if (fileName.equals(cacheFileName))
                return;

            // No current cache file: merge into the new one.
            if (cacheFileName == null || cacheFileName.length() <= 0) {

                // Entries gathered before any file was chosen are kept by merging them into the
                // new file's map.
                setCurrentFile(fileName, true);
                return;
            }

            // Put it in the map in case it wasn't in there before.
            putCacheMap(cacheFileName, this.cache);

            // The outgoing file is saved even when unchanged, and its map stays registered under
            // the old name.
            saveCacheFile(cacheFileName);
        }

        // No merge here: the new file starts from its own registered map, or from an empty one
        // while its load runs.
        setCurrentFile(fileName, false);
    }

    public final void requestLoad(String fileName) {

        // fileName must not be null. A name flagged by markNotFound, or equal to the current file,
        // starts no load.
        if (fileName.length() > 0) {
            boolean notFound = false;
            if (fileName.length() > 0) {
                SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
                if (prefs != null)
                    notFound = prefs.getBoolean(NOTFOUND_PREFIX + fileName, false);
            }
            if (!notFound && !fileName.equals(cacheFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.caldavio.SHDA.carinsurancequotesonline.extra.FILENAME", fileName);
                // MERGE_AND_DELETE sends the LOADED result down the merge path, which deletes the
                // file and flags its name.
                intent.putExtra("com.caldavio.SHDA.carinsurancequotesonline.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * This and the accessors below forward to the current map. They do nothing, or return a
     * default, when cache is null after onDestroy.
     */
    public final void setItemDownloaded(String key, boolean downloaded) {

        if (this.cache != null)
            this.cache.setItemDownloaded(key, downloaded);
    }

    public final void setItemStatus(String key, CacheItem.CacheStatus status) {

        if (this.cache != null)
            this.cache.setItemStatus(key, status);
    }

    public final void updateItemStatus(String key, int step, CacheItem.CacheStatus status) {

        if (this.cache != null)
            this.cache.updateItemStatus(key, step, status);
    }

    public final void updateProgress(String key, int progress) {

        if (this.cache != null)
            this.cache.setProgress(key, progress);
    }

    /**
     * Returns CacheItem.empty() rather than null when no map is current.
     */
    public final CacheItem getCacheItem(String key) {

        if (this.cache != null)
            return this.cache.getCacheItem(key);
        else
            return CacheItem.empty();
    }

    public final boolean hasCacheItem(String key) {

        if (this.cache != null)
            return this.cache.hasCacheItem(key);
        else
            return false;
    }

    public final boolean isCached(String key) {

        if (this.cache != null)
            return this.cache.isCached(key);
        else
            return false;
    }

    public final String getCachedFilePath(String key) {

        if (this.cache != null)
            return this.cache.getCachedFilePath(key);
        else
            return "";
    }

    public final String getItemFileName(String key) {

        if (this.cache != null)
            return this.cache.getItemFileName(key);
        else
            return "";
    }

    public final String getCacheDirectory() {

        if (this.cache != null)
            return this.cache.getCacheDirectory();
        else
            return "";
    }


    final boolean isPendingDownload(String url) {

        // False for a null URL, or when nothing is pending because the set is null.
        return ((this.pendingUrls != null) && (url != null) && this.pendingUrls.contains(url));
    }

    public final boolean startDownload(String fromUri) {

        // Shorthand for queueDownload with no overwrite, no autoplay and no autoplay intent.
        return queueDownload(fromUri, false, false, null);
    }

    /**
     * Returns true when the URL is already pending, its file is already on disk, or a download was
     * started. Returns false when no map is current, the URI is null or empty, or the device is
     * offline.
     */
    public final boolean queueDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {

        // Is this media item already queued or downloading in the background service?
        if (isPendingDownload(fromUri))
            return true;

        if (this.cache != null) {

            if ((fromUri != null) && (fromUri.length() > 0)) {

                // overwrite only skips this check; the downloader itself is always told not to
                // overwrite, further down.
                if (!overwrite && this.cache.isCached(fromUri)) {

                    // Get the cache file name.
                    String path = this.cache.getCachedFilePath(fromUri);

                    // An entry marked cached whose file has gone falls through to a fresh
                    // download.
                    if (new File(path).exists()) {

                        // Set the file as downloaded and ready.
                        this.cache.setItemStatus(fromUri, CacheItem.CacheStatus.READY);

                        // Broadcast to receiver.
                        broadcastAlreadyInCache(fromUri, path);

                        return true;
                    }
                }

                // Offline, the item status is left alone, nothing is counted, and false is
                // returned.
                if (AppUtils.isOnline()) {

                    // Build a notification object to display the progress of the download.
                    Notification notification = getNotificationBuilder().setContentText("").build();

                    // Attach the service to a notification to make sure it stays alive, only for a
                    // download that is started: its terminal event takes the count back down.
                    // Once this is started with startForeground() it doesn't need
                    // to be started again, you can simply update the notification.
                    startForegroundNotification(notification);

                    // Mark the item as queued.
                    this.cache.setItemStatus(fromUri, CacheItem.CacheStatus.QUEUED);

                    // The directory and cache path are settled and stored before the downloader
                    // starts, so the map and the download agree on where the file goes.
                    String dir = this.cache.getCacheDirectory();

                    // Make sure the directory exists.
                    File directory = new File(dir);
                    directory.mkdirs();

                    // Generate the file name (with path).
                    String path = this.cache.createCachePath(fromUri);

                    // Store the path.
                    this.cache.setCachedFilePath(fromUri, path);

                    // AUDIO_CACHE_FILENAME lets the receiver tell whether the download still
                    // belongs to the current file. After a switch, its result is routed through
                    // AudioCacheUpdater.
                    Intent intent = new Intent(this, FileDownloader.class);

                    // Use the FileDownloader service to do the download.
                    intent.putExtra("com.caldavio.SHDA.carinsurancequotesonline.extra.FROM_URI", fromUri);
                    intent.putExtra("com.caldavio.SHDA.carinsurancequotesonline.extra.TO_PATH", this.cache.getCachedFilePath(fromUri));

                    // Download should only be successful if it has this mime type.
                    intent.putExtra("com.caldavio.SHDA.carinsurancequotesonline.extra.ACCEPT_HEADER", "audio/*");

                    // Set the autoplay flag.
                    intent.putExtra("com.caldavio.SHDA.carinsurancequotesonline.extra.AUTOPLAY", autoplay);
                    // Current cache file name.
                    intent.putExtra("com.caldavio.SHDA.carinsurancequotesonline.extra.AUDIO_CACHE_FILENAME", this.cacheFileName);

                    // Request timestamp.
                    intent.putExtra("com.caldavio.SHDA.carinsurancequotesonline.extra.TIMESTAMP", System.currentTimeMillis());

                    if (autoplayIntent != null)
                        intent.putExtra("com.caldavio.SHDA.carinsurancequotesonline.extra.AUTOPLAY_INTENT", autoplayIntent);

                    // Don't overwrite if we already have the file.
                    intent.putExtra("com.caldavio.SHDA.carinsurancequotesonline.extra.OVERWRITE", false);

                    // Reject HTML responses.
                    ArrayList<String> badMimeTypes = new ArrayList<>();

                    // text/html responses are refused in addition to asking for audio in the
                    // Accept header.
                    badMimeTypes.add("text/html");

                    intent.putStringArrayListExtra("com.caldavio.SHDA.carinsurancequotesonline.extra.UNACCEPTABLE_MIME_TYPES", badMimeTypes);

                    // startService returns before the downloader runs, so the URL is already
                    // pending by the time any of its broadcasts is handled.
                    startService(intent);

                    // Add the url to the pending list.
                    addPendingUrl(fromUri);

                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Returns true whenever the item is cached, even when the path is empty or the delete later
     * fails. Returns false with no map, no key, no connection, or an uncached item. Success and
     * failure are reported by broadcast.
     */
    public final boolean deleteCacheItem(String key) {

        if (this.cache != null) {

            if ((key != null) && (key.length() > 0)) {

                if (AppUtils.isOnline()) {

                    if (this.cache.isCached(key)) {

                        final String path = this.cache.getCachedFilePath(key);

                        if ((path != null) && (path.length() > 0)) {

                            File file = new File(path);
                            if (file.exists()) {

                                // The delete runs as a FileDeleteTask. Only on success does the
                                // callback reset the item to not downloaded and READY and send
                                // DELETED.
                                new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                    @Override
                                    public void onComplete(boolean ok) {
                                        if (ok) {
                                            AudioCacheService.this.cache.setItemDownloaded(key, false);

                                            AudioCacheService.this.cache.setItemStatus(key, CacheItem.CacheStatus.READY);

                                            // Broadcast to receiver.
                                            broadcastDeleted(key, path);
                                        }
                                        else
                                            // Broadcast to receiver.
                                            broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                    }
                                }).execute(path);
                            }
                            else {
                                // A file that is already gone is reset at once, with no DELETED
                                // broadcast.
                                this.cache.setItemDownloaded(key, false);

                                this.cache.setItemStatus(key, CacheItem.CacheStatus.READY);
                            }
                        }

                        return true;
                    }
                }
            }
        }

        return false;
    }

    private void addPendingUrl(String url) {

        if (this.pendingUrls == null)
            this.pendingUrls = new ArraySet<>();
        // Adding a URL that is already pending leaves the set unchanged.
        this.pendingUrls.add(url);
    }

    public final void cancelDownload(String fromUri) {

        if (this.cache != null) {

            if ((fromUri != null) && (fromUri.length() > 0)) {

                CacheItem.CacheStatus status = cache.getItemStatus(fromUri);

                // Only a QUEUED or DOWNLOADING item is cancelled. The count and the pending set
                // change later, when FileDownloader broadcasts CANCELLED.
                if (status == CacheItem.CacheStatus.QUEUED ||
                        status == CacheItem.CacheStatus.DOWNLOADING) {

                    Intent downloadIntent = new Intent("com.caldavio.SHDA.carinsurancequotesonline.FileDownloader.action.CANCEL", null,
                            getApplicationContext(), FileDownloader.class);

                    downloadIntent.putExtra("com.caldavio.SHDA.carinsurancequotesonline.extra.FROM_URI", fromUri);

                    downloadIntent.putExtra("com.caldavio.SHDA.carinsurancequotesonline.extra.TIMESTAMP", System.currentTimeMillis());

                    // Set the current cache file name so the broadcast receivers will know which cache is being used.
                    downloadIntent.putExtra("com.caldavio.SHDA.carinsurancequotesonline.extra.AUDIO_CACHE_FILENAME", cacheFileName);

                    startService(downloadIntent);
                }
            }
        }
    }

    private boolean isCacheDirty() {

        // Example: a change at 1000 and a save started at 1200 leave it clean once SAVED sets
        // lastSaveTime to 1200. A further change at 1300 during that save keeps it dirty, since
        // 1300 is greater than 1200.
        return (this.lastChangeTime > this.lastSaveTime);
    }

    private void saveCurrentCache() {

        // Saves the current file only when dirty. Called when the download count reaches zero and
        // in onDestroy.
        if (isCacheDirty()) {

            // Save the cache file.
            startSaving(this.cacheFileName, this.cache);
        }
    }

    private void saveCacheFile(String fileName) {

        // Saves under the given name with the current map, whether or not anything changed.
        startSaving(fileName, this.cache);
    }

    private void startSaving(String fileName, AudioCacheMap cache) {

        // File name must be set.
        if ((fileName == null || fileName.length() == 0))
            return;

        // Valid map?
        if (cache == null)
            return;

        // Already saving this file?
        if (!fileName.equals(this.savingFileName)) {

            Intent intent = new Intent(this, AudioCacheSaver.class);

            // The saver intent carries only the file name, so the map is registered under that
            // name first.
            putCacheMap(fileName, cache);

            intent.putExtra("com.caldavio.SHDA.carinsurancequotesonline.extra.FILENAME", fileName);

            this.savingFileName = fileName;
            // Changes made after this moment keep the cache dirty even if the saver happens to
            // write them, which at most causes one extra save.
            this.saveStartTime = System.currentTimeMillis();

            // Start the file saver as a foreground service.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Starts a normal load. Its LOADED result makes the file current only if the name still
     * matches cacheFileName.
     */
    final void loadCacheFile(String fileName) {

        // File name must be set.
        if ((fileName == null || fileName.length() == 0))
            return;

        // Is this cache already loading?
        if (fileName.equals(this.loadingFileName))
            return;

        Intent intent = new Intent(this, AudioCacheLoader.class);

        intent.putExtra("com.caldavio.SHDA.carinsurancequotesonline.extra.FILENAME", fileName);

        this.loadingFileName = fileName;

        startService(intent);

        if (fileName.equals(queuedFileName))
            queuedFileName = "";
    }

    /**
     * Generic failure: FILE is empty and no message is attached.
     */
    final void broadcastError() {

        // Broadcast to receiver.
        Intent intent = new Intent();
        intent.setAction("com.caldavio.SHDA.carinsurancequotesonline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.caldavio.SHDA.carinsurancequotesonline.extra.FILE", "");

        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * localFile here is the item key, sent as FILE alongside the formatted message.
     */
    final void broadcastErrorMessage(String localFile, String message) {

        // Broadcast to receiver.
        Intent intent = new Intent();
        intent.setAction("com.caldavio.SHDA.carinsurancequotesonline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.caldavio.SHDA.carinsurancequotesonline.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.caldavio.SHDA.carinsurancequotesonline.extra.FILE", localFile);

        this.localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName) {

        // Broadcast to receiver.
        Intent intent = new Intent();
        intent.setAction("com.caldavio.SHDA.carinsurancequotesonline.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.caldavio.SHDA.carinsurancequotesonline.extra.FILENAME", fileName);

        this.localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastSaved(String fileName) {

        // Broadcast to receiver.
        Intent intent = new Intent();
        intent.setAction("com.caldavio.SHDA.carinsurancequotesonline.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.caldavio.SHDA.carinsurancequotesonline.extra.FILENAME", fileName);

        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for both loader and saver cancellations; FILENAME holds the cache file name.
     */
    final void broadcastCancelled(String localPath) {

        // Broadcast to receiver.
        Intent intent = new Intent();
        intent.setAction("com.caldavio.SHDA.carinsurancequotesonline.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.caldavio.SHDA.carinsurancequotesonline.extra.FILENAME", localPath);

        this.localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloading(String fromUri, String toPath) {

        // Broadcast to receiver.
        Intent intent = new Intent();
        intent.setAction("com.caldavio.SHDA.carinsurancequotesonline.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.caldavio.SHDA.carinsurancequotesonline.extra.FROM_URI", fromUri);
        intent.putExtra("com.caldavio.SHDA.carinsurancequotesonline.extra.TO_PATH", toPath);

        this.localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {

        // Broadcast to receiver.
        Intent intent = new Intent();
        intent.setAction("com.caldavio.SHDA.carinsurancequotesonline.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.caldavio.SHDA.carinsurancequotesonline.extra.FROM_URI", fromUri);
        intent.putExtra("com.caldavio.SHDA.carinsurancequotesonline.extra.TO_PATH", toPath);

        this.localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {

        // Broadcast to receiver.
        Intent intent = new Intent();
        intent.setAction("com.caldavio.SHDA.carinsurancequotesonline.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.caldavio.SHDA.carinsurancequotesonline.extra.FROM_URI", fromUri);
        intent.putExtra("com.caldavio.SHDA.carinsurancequotesonline.extra.TO_PATH", toPath);

        this.localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath) {

        // Broadcast to receiver.
        Intent intent = new Intent();
        intent.setAction("com.caldavio.SHDA.carinsurancequotesonline.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.caldavio.SHDA.carinsurancequotesonline.extra.FROM_URI", fromUri);
        intent.putExtra("com.caldavio.SHDA.carinsurancequotesonline.extra.TO_PATH", toPath);

        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * STATUS carries the enum constant's name(), for example "DOWNLOADED", so a receiver can turn
     * it back with CacheStatus.valueOf. The item key goes in FILE.
     */
    private void broadcastStatusChange(String fromUri, CacheItem.CacheStatus cacheStatus) {

        Intent intent = new Intent();
        intent.setAction("com.caldavio.SHDA.carinsurancequotesonline.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.caldavio.SHDA.carinsurancequotesonline.extra.STATUS", cacheStatus.name());
        intent.putExtra("com.caldavio.SHDA.carinsurancequotesonline.extra.FILE", fromUri);

        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Shared by the foreground notification and the progress updates. setOnlyAlertOnce stops each
     * progress update from alerting again, and the channel id matches the channel created in
     * onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder() {

        if (notificationBuilder == null) {

            notificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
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

}
