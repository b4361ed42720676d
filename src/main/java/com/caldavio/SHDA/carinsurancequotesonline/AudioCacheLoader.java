package com.caldavio.SHDA.carinsurancequotesonline;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file named by FILENAME and puts its map with AudioCacheService.putCacheMap,
 * then broadcasts LOADED, FILE_NOT_FOUND or ERROR with the request's extras (MERGE_AND_DELETE
 * among them).
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {

        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        String fileName = intent.getStringExtra("com.caldavio.SHDA.carinsurancequotesonline.extra.FILENAME");
        String result = "LOADED";
        try {
            AudioCacheService.putCacheMap(fileName, AudioCacheMap.read(getFileStreamPath(fileName)));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        AppUtils.broadcast(this, "com.caldavio.SHDA.carinsurancequotesonline.AudioCacheLoader.broadcast." + result, intent);
    }
}
