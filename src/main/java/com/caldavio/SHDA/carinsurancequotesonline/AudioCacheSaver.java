package com.caldavio.SHDA.carinsurancequotesonline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Writes AudioCacheService.getCacheMap(FILENAME) to getFileStreamPath(FILENAME), then broadcasts
 * SAVED, or ERROR when there is no such map or it can't be written.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {

        super("AudioCacheSaver");
    }

    /**
     * Started with startForegroundService, so each start enters the foreground, on the channel
     * that AudioCacheService creates.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        startForeground(R.id.audio_cache_notification,
                new NotificationCompat.Builder(this, "audio_cache")
                        .setSmallIcon(android.R.drawable.stat_notify_sync)
                        .build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        String fileName = intent.getStringExtra("com.caldavio.SHDA.carinsurancequotesonline.extra.FILENAME");
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
        String result = "ERROR";
        if (cacheMap != null) {
            try {
                cacheMap.write(getFileStreamPath(fileName));
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        AppUtils.broadcast(this, "com.caldavio.SHDA.carinsurancequotesonline.AudioCacheSaver.broadcast." + result, intent);
    }
}
