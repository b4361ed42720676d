/*
 * Shows tag info for the track whose URL arrives as the intent's data, with title and type where
 * AudioplayerActivity has genre, lyrics and duration. lookUpTrackInfo shows dialog 3 and starts a
 * ResultRequest. Its TrackLookupListener passes a result to handleTrackResult, which gives
 * ResultData.deliver a tag handler, a blank fallback and an error toast. Both non-error handlers
 * reset the shared fields through resetTrackState, fill them and build trackInfoText. Only after
 * that do they show dialog 2, which onCreateDialog builds from that text. The static nested
 * classes reach the activity only through their player field.
 */
package com.caldavio.SHDA.carinsurancequotesonline;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

/**
 * A player activity that, started with a track URL as its intent's data, shows that track's
 * info: dialog 3 while the tags are looked up, then dialog 2 with them.
 */
public class Audioplayer_1577610845_800180c685_846f7df2bd extends Activity {

    /**
     * Kept from TrackLookupListener.onError for codes -3 and -1 only; resetTrackState sets it back
     * to null.
     */
    String errorMessage;
    String trackUrl = "";
    String trackTitle = "";
    String trackArtist = "";
    String trackAlbum = "";
    String trackDescription = "";
    /**
     * Copied from the item's type, which is an empty string for an item built in onCreate.
     */
    String trackType = "";
    /**
     * Cleared by resetTrackState and set by either handler once dialog 2's text is built.
     */
    boolean externalTrack;
    private String trackInfoText = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Uri track = getIntent().getData();
        // Without a data URI no lookup starts and no dialog appears.
        if (track != null)
            lookUpTrackInfo(new AudioItem(track.toString(), track.getLastPathSegment(), "", ""));
    }

    void lookUpTrackInfo(AudioItem item) {

        showDialog(3);
        new ResultRequest(item.url, new TrackLookupListener(this, item)).start();
    }

    static void handleTrackResult(Audioplayer_1577610845_800180c685_846f7df2bd player, AudioItem item, ResultData result) {

        // No field of the result is read here, not even a duration; which of the three handlers
        // runs is left to deliver.
        result.deliver(player, new TrackInfoLoadedCallback(player, item),
                new TrackInfoFallbackRunnable(player, item),
                new ErrorToastRunnable(player));
    }

    // Clears what an earlier track left.
    static void resetTrackState(Audioplayer_1577610845_800180c685_846f7df2bd player) {

        player.errorMessage = null;
        player.trackUrl = player.trackTitle = player.trackArtist = player.trackAlbum = "";
        player.trackDescription = player.trackType = player.trackInfoText = "";
        player.externalTrack = false;
    }

    // Puts the track info together from the fields.
    static void applyTrackInfo(Audioplayer_1577610845_800180c685_846f7df2bd player) {

        // Six values go into the format in this order. With a null TrackInfo or the fallback, all
        // but the URL are empty for an item from onCreate.
        player.trackInfoText = player.getString(R.string.track_info_with_type, player.trackUrl, player.trackTitle,
                player.trackArtist, player.trackAlbum, player.trackDescription, player.trackType);
    }

    // Dialog 2 is built anew from the fields the next time it is shown.
    static void prepareInfoDialog(Audioplayer_1577610845_800180c685_846f7df2bd player) {

        // showDialog reuses a dialog it built earlier, so dropping it makes the next showDialog(2)
        // call onCreateDialog with the current trackInfoText.
        player.removeDialog(2);
    }

    /**
     * 3: the track info is being fetched; 2: the track info.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        // trackInfoText is read only at build time, so dialog 2 must be removed and rebuilt for
        // each track.
        return new AlertDialog.Builder(this).setTitle(R.string.track_info)
                .setMessage((id == 3) ? getString(R.string.getting_track_info) : trackInfoText).create();
    }

    static final class TrackLookupListener implements ResultRequest.ResultCallback {
        final Audioplayer_1577610845_800180c685_846f7df2bd player;
        final AudioItem item;

        TrackLookupListener(Audioplayer_1577610845_800180c685_846f7df2bd player, AudioItem item) {
            this.player = player;
            this.item = item;
        }

        @Override
        public final void onResult(ResultData result) {
            Audioplayer_1577610845_800180c685_846f7df2bd.handleTrackResult(player, item, result);
        }

        @Override
        public final void onError(String error, int errorCode) {
            // Any other code is ignored and leaves errorMessage unchanged.
            if ((errorCode == -3) || (errorCode == -1)) {
                player.errorMessage = error;
            }
        }
    }

    static final class TrackInfoLoadedCallback implements TrackInfoListener {
        final Audioplayer_1577610845_800180c685_846f7df2bd player;
        final AudioItem item;

        TrackInfoLoadedCallback(Audioplayer_1577610845_800180c685_846f7df2bd player, AudioItem item) {
            this.player = player;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo ti) {
            // Closes the dialog that says the info is being fetched, before any field changes.
            player.removeDialog(3);
            Audioplayer_1577610845_800180c685_846f7df2bd.resetTrackState(player);
            player.trackUrl = item.url;
            // A null TrackInfo leaves title, artist and album empty, as the fallback does.
            if (ti != null) {
                player.trackTitle = ti.title;
                player.trackArtist = ti.artist;
                player.trackAlbum = ti.album;
            } else {
                player.trackTitle = "";
                player.trackArtist = "";
                player.trackAlbum = "";
            }
            // The description is always empty here; only the type comes from the item.
            player.trackDescription = "";
            player.trackType = item.type;
            Audioplayer_1577610845_800180c685_846f7df2bd.applyTrackInfo(player);
            player.externalTrack = true;
            Audioplayer_1577610845_800180c685_846f7df2bd.prepareInfoDialog(player);
            player.showDialog(2);
        }
    }

    static final class TrackInfoFallbackRunnable implements Runnable {
        final Audioplayer_1577610845_800180c685_846f7df2bd player;
        final AudioItem item;

        TrackInfoFallbackRunnable(Audioplayer_1577610845_800180c685_846f7df2bd player, AudioItem item) {
            this.player = player;
            this.item = item;
        }

        @Override
        public final void run() {
            player.removeDialog(3);
            Audioplayer_1577610845_800180c685_846f7df2bd.resetTrackState(player);
            // Dialog 2 is dropped before the fields are filled; this order works because the
            // dialog reads trackInfoText only when showDialog(2) below rebuilds it.
            Audioplayer_1577610845_800180c685_846f7df2bd.prepareInfoDialog(player);
            player.trackUrl = item.url;
            player.trackTitle = "";
            player.trackArtist = "";
            player.trackAlbum = "";
            player.trackDescription = "";
            player.trackType = item.type;
            Audioplayer_1577610845_800180c685_846f7df2bd.applyTrackInfo(player);
            player.externalTrack = true;
            player.showDialog(2);
        }
    }

    static final class ErrorToastRunnable implements Runnable {
        final Audioplayer_1577610845_800180c685_846f7df2bd player;

        ErrorToastRunnable(Audioplayer_1577610845_800180c685_846f7df2bd player) {
            this.player = player;
        }

        @Override
        public final void run() {
            // Only dialog 3 is closed; the fields keep whatever the previous track left.
            player.removeDialog(3);
            Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
