/*
 * Declares the calls only; its StatusListener is what AudioCacheMap.setItemStatus and
 * updateItemStatus notify, and only when an item's status actually changes.
 */
package com.caldavio.SHDA.carinsurancequotesonline;

import android.app.PendingIntent;

/**
 * What a client bound to AudioCacheService calls to query and update the current cache.
 */
public interface CacheServiceApi {

    /**
     * AudioCacheMap keeps this listener in a transient field, so a map read back from its cache
     * file has none until one is set again.
     */
    interface StatusListener {

        void onStatusChanged(String key, CacheItem.CacheStatus status);
    }

    void switchCacheFile(String fileName);

    void requestLoad(String fileName);

    void setItemDownloaded(String key, boolean downloaded);

    void setItemStatus(String key, CacheItem.CacheStatus status);

    void updateItemStatus(String key, int step, CacheItem.CacheStatus status);

    void updateProgress(String key, int progress);

    CacheItem getCacheItem(String key);

    boolean hasCacheItem(String key);

    boolean isCached(String key);

    String getCachedFilePath(String key);

    String getItemFileName(String key);

    String getCacheDirectory();

    boolean startDownload(String fromUri);

    boolean queueDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean deleteCacheItem(String key);

    void cancelDownload(String fromUri);
}
