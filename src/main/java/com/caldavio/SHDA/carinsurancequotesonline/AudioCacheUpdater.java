package com.caldavio.SHDA.carinsurancequotesonline;

import android.content.Intent;

import java.io.File;
import java.io.IOException;

/**
 * On SET_DOWNLOADED, records KEY as downloaded at PATH in the map of the cache file
 * AUDIO_CACHE_FILENAME (the one in memory, else the one in its file) and saves that file. It
 * broadcasts SAVED, or ERROR, with the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends AudioCacheSaver {

    @Override
    protected void onHandleIntent(Intent intent) {

        if (!"com.caldavio.SHDA.carinsurancequotesonline.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
            return;

        String fileName = intent.getStringExtra("com.caldavio.SHDA.carinsurancequotesonline.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.caldavio.SHDA.carinsurancequotesonline.extra.KEY");
        String result = "SAVED";
        try {
            File file = getFileStreamPath(fileName);
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
            if (cacheMap == null)
                cacheMap = file.exists() ? AudioCacheMap.read(file)
                        : new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
            cacheMap.setCachedFilePath(key, intent.getStringExtra("com.caldavio.SHDA.carinsurancequotesonline.extra.PATH"));
            cacheMap.setItemDownloaded(key, true);
            cacheMap.setItemStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            cacheMap.write(file);
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        AppUtils.broadcast(this, "com.caldavio.SHDA.carinsurancequotesonline.AudioCacheUpdater.broadcast." + result, intent);
    }
}
