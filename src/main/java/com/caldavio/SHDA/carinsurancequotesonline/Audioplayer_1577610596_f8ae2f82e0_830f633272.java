package com.caldavio.SHDA.carinsurancequotesonline;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.net.Uri;
import android.os.Bundle;

/**
 * A player activity that, started with a track URL as its intent's data, shows that track's
 * info: dialog 3 while the tags are looked up, then dialog 2 with them.
 */
public class Audioplayer_1577610596_f8ae2f82e0_830f633272 extends Activity {

    String failedUri;
    String infoTitle = "";
    String infoArtist = "";
    String infoAlbum = "";
    String infoGenre = "";
    String infoComment = "";
    String infoDescription = "";
    boolean trackInfoShown;
    private String trackInfoText = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Uri track = getIntent().getData();
        if (track != null)
            lookUpTrackInfo(new AudioItem(track.toString(), track.getLastPathSegment(), "", ""));
    }

    void lookUpTrackInfo(AudioItem audioItem) {

        showDialog(3);
        new ResultRequest(audioItem.url, new TrackLookupListener(this, audioItem)).start();
    }

    void handleTrackResult(AudioItem audioItem, ResultData resultData) {

        resultData.deliver(this, new TrackInfoLoadedCallback(this, audioItem),
                new TrackInfoFallbackRunnable(this, audioItem), new ErrorToastRunnable(this));
    }

    // Clears what an earlier track left.
    void resetTrackState() {

        failedUri = null;
        infoTitle = infoArtist = infoAlbum = infoGenre = infoComment = infoDescription = trackInfoText = "";
        trackInfoShown = false;
    }

    // Dialog 2 is built anew from the fields the next time it is shown.
    void prepareInfoDialog() {

        removeDialog(2);
    }

    // Puts the track info together from the fields.
    void applyTrackInfo() {

        trackInfoText = getString(R.string.track_info_with_comment, infoTitle, infoArtist, infoAlbum, infoGenre,
                infoComment, infoDescription);
    }

    /**
     * 3: the track info is being fetched; 2: the track info.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        return new AlertDialog.Builder(this).setTitle(R.string.track_info)
                .setMessage((id == 3) ? getString(R.string.getting_track_info) : trackInfoText).create();
    }
}
