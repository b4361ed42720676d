package com.caldavio.SHDA.carinsurancequotesonline;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads a track's tags (title, artist, album, genre, duration) on a worker thread with the platform's MediaMetadataRetriever. The
 * callback's onResult is called once at the end in every case; on a failure, onError and onStatus
 * come first, with code -1 when the source can't be opened and -3 when it can't be read.
 */
public class ResultRequest implements Runnable {

    public interface ResultCallback {

        void onResult(ResultData resultData);

        default void onError(String message, int code) {
        }

        default void onStatus(String uri, int code) {
        }
    }

    private final String url;
    private final ResultCallback callback;

    public ResultRequest(String url, ResultCallback callback) {

        this.url = url;
        this.callback = callback;
    }

    public void start() {

        new Thread(this, "ResultRequest").start();
    }

    @Override
    public void run() {

        ResultData resultData = new ResultData(url);
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        int code = -1;
        try {
            retriever.setDataSource(url, new HashMap<String, String>());
            code = -3;
            resultData.title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
            resultData.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
            resultData.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
            resultData.genre = tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE);
            String duration = tag(retriever, MediaMetadataRetriever.METADATA_KEY_DURATION);
            resultData.duration = duration.isEmpty() ? 0 : Long.parseLong(duration);
        } catch (RuntimeException e) {
            resultData.error = (e.getMessage() != null) ? e.getMessage() : e.toString();
            callback.onError(resultData.error, code);
            callback.onStatus(url, code);
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // Nothing is left to free.
            }
        }
        callback.onResult(resultData);
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {

        String value = retriever.extractMetadata(key);
        return (value != null) ? value : "";
    }
}
