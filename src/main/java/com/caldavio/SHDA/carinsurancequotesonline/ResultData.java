package com.caldavio.SHDA.carinsurancequotesonline;

import android.app.Activity;

/**
 * What a ResultRequest read from a track: its tags ("" when missing), or the error that stopped
 * it.
 */
public class ResultData {

    public final String url;
    public String title = "";
    public String artist = "";
    public String album = "";
    public String genre = "";
    // In milliseconds; 0 when unknown.
    public long duration;
    public String error;

    public ResultData(String url) {

        this.url = url;
    }

    /**
     * Ends a request on the activity's UI thread in one of three ways: on a failure the error
     * runnable; with no tags the fallback; else the listener with the tags.
     */
    void deliver(Activity activity, final TrackInfoListener listener, Runnable fallback, Runnable error) {

        final TrackInfo trackInfo = new TrackInfo(title, artist, album, genre);
        if (this.error != null)
            activity.runOnUiThread(error);
        else if ((title + artist + album + genre).isEmpty())
            activity.runOnUiThread(fallback);
        else
            activity.runOnUiThread(() -> listener.onTrackInfo(trackInfo));
    }
}
