/*
 * Shows tag info for the track whose URL arrives as the intent's data. onCreate builds an
 * AudioItem, and lookUpTrackInfo shows dialog 3 and starts a ResultRequest whose
 * TrackLookupListener passes the result to handleTrackResult. handleTrackResult hands
 * ResultData.deliver three handlers: TrackInfoLoadedCallback fills the fields from the tags,
 * TrackInfoFallbackRunnable fills them with blanks, and ErrorToastRunnable shows a toast. The
 * first two both reset the shared fields, build trackInfoText and then show dialog 2. The nested
 * classes are static and reach the activity only through their owner field, so the activity's
 * helpers take it as an argument.
 */
package com.caldavio.SHDA.carinsurancequotesonline;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.widget.Toast;

/**
 * The launcher activity. Started with a track URL as its intent's data, it shows that track's info:
 * dialog 3 while the tags are looked up, then dialog 2 with them.
 */
public class AudioplayerActivity extends Activity {

    /**
     * Set only by TrackLookupListener.onError, for codes -3 and -1, and cleared to null by
     * resetTrackState.
     */
    String errorMessage;
    String trackUrl = "";
    String artist = "";
    String album = "";
    String genre = "";
    String lyrics = "";
    /**
     * Milliseconds copied from the item; applyTrackInfo divides by 1000 before formatting.
     */
    long trackDuration;
    /**
     * Cleared by resetTrackState and set again once dialog 2's text has been built.
     */
    boolean trackInfoReady;
    private String trackInfoText = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Uri track = getIntent().getData();
        // With no data URI nothing is looked up and no dialog is shown; the item's title is the
        // URL's last path segment.
        if (track != null)
            lookUpTrackInfo(new AudioItem(track.toString(), track.getLastPathSegment(), "", ""));
    }

    void lookUpTrackInfo(AudioItem item) {

        showDialog(3);
        new ResultRequest(item.url, new TrackLookupListener(this, item)).start();
    }

    static void handleTrackResult(AudioplayerActivity owner, AudioItem item, ResultData resultData) {

        // Only a positive duration replaces the item's, so otherwise the item keeps its current
        // value, which is 0 for an item built in onCreate.
        if (resultData.duration > 0)
            item.duration = resultData.duration;
        resultData.deliver(owner, new TrackInfoLoadedCallback(owner, item),
                new TrackInfoFallbackRunnable(owner, item), new ErrorToastRunnable(owner));
    }

    // Clears what an earlier track left.
    static void resetTrackState(AudioplayerActivity owner) {

        owner.errorMessage = null;
        owner.trackUrl = owner.artist = owner.album = owner.genre = owner.lyrics = owner.trackInfoText = "";
        owner.trackDuration = 0;
        owner.trackInfoReady = false;
    }

    static void applyTrackInfo(AudioplayerActivity owner) {

        // formatElapsedTime takes seconds: 185000 ms becomes 185 s, shown as 03:05.
        owner.trackInfoText = owner.getString(R.string.audioplayer_track_info, owner.trackUrl, owner.artist,
                owner.album, owner.genre, owner.lyrics, DateUtils.formatElapsedTime(owner.trackDuration / 1000));
    }

    // Dialog 2 is built anew from the fields the next time it is shown.
    static void prepareInfoDialog(AudioplayerActivity owner) {

        // showDialog reuses a dialog it built earlier, so without this dialog 2 would keep the
        // previous track's text.
        owner.removeDialog(2);
    }

    /**
     * 3: the track info is being fetched; 2: the track info.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        // The message is read only when the dialog is built, which is why trackInfoText must be
        // set before showDialog(2).
        return new AlertDialog.Builder(this).setTitle(R.string.track_info)
                .setMessage((id == 3) ? getString(R.string.getting_track_info) : trackInfoText).create();
    }

    static final class TrackLookupListener implements ResultRequest.ResultCallback {
        final AudioplayerActivity owner;
        final AudioItem item;

        TrackLookupListener(AudioplayerActivity owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onResult(final ResultData resultData) {
            AudioplayerActivity.handleTrackResult(owner, item, resultData);
        }

        @Override
        public final void onError(String message, int code) {
            // Any other code leaves errorMessage as it was.
            if (code == -3 || code == -1) {
                owner.errorMessage = message;
            }
        }
    }

    static final class TrackInfoLoadedCallback implements TrackInfoListener {
        final AudioplayerActivity owner;
        final AudioItem item;

        TrackInfoLoadedCallback(AudioplayerActivity owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(final TrackInfo trackInfo) {
            // Dismisses and drops the dialog that says the info is being fetched.
            owner.removeDialog(3);
            AudioplayerActivity.resetTrackState(owner);
            owner.trackUrl = item.url;
            // A null TrackInfo gives empty tags, the same as the fallback.
            if (trackInfo != null) {
                owner.artist = trackInfo.artist;
                owner.album = trackInfo.album;
                owner.genre = trackInfo.genre;
            } else {
                owner.artist = "";
                owner.album = "";
                owner.genre = "";
            }
            owner.lyrics = "";
            owner.trackDuration = item.duration;
            AudioplayerActivity.applyTrackInfo(owner);
            owner.trackInfoReady = true;
            AudioplayerActivity.prepareInfoDialog(owner);
            owner.showDialog(2);
        }
    }

    static final class TrackInfoFallbackRunnable implements Runnable {
        final AudioplayerActivity owner;
        final AudioItem item;

        TrackInfoFallbackRunnable(AudioplayerActivity owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void run() {
            owner.removeDialog(3);
            AudioplayerActivity.resetTrackState(owner);
            // Dropping dialog 2 before the fields are filled works because the dialog reads
            // trackInfoText only when showDialog(2) below rebuilds it.
            AudioplayerActivity.prepareInfoDialog(owner);
            owner.trackUrl = item.url;
            owner.artist = "";
            owner.album = "";
            owner.genre = "";
            owner.lyrics = "";
            owner.trackDuration = item.duration;
            AudioplayerActivity.applyTrackInfo(owner);
            owner.trackInfoReady = true;
            owner.showDialog(2);
        }
    }

    static final class ErrorToastRunnable implements Runnable {
        final AudioplayerActivity owner;

        ErrorToastRunnable(AudioplayerActivity owner) {
            this.owner = owner;
        }

        @Override
        public final void run() {
            owner.removeDialog(3);
            Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
