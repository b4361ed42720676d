package com.caldavio.SHDA.carinsurancequotesonline;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateUtils;

/**
 * The launcher activity. Started with a track URL as its intent's data, it shows that track's info:
 * dialog 3 while the tags are looked up, then dialog 2 with them.
 */
public class AudioplayerActivity extends Activity {

    String errorMessage;
    String trackUrl = "";
    String artist = "";
    String album = "";
    String genre = "";
    String lyrics = "";
    long trackDuration;
    boolean trackInfoReady;
    private String trackInfoText = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Uri track = getIntent().getData();
        if (track != null)
            lookUpTrackInfo(new AudioItem(track.toString(), track.getLastPathSegment(), "", ""));
    }

    void lookUpTrackInfo(AudioItem item) {

        showDialog(3);
        new ResultRequest(item.url, new AudioplayerActivity$16(this, item)).start();
    }

    static void handleTrackResult(AudioplayerActivity owner, AudioItem item, ResultData resultData) {

        if (resultData.duration > 0)
            item.duration = resultData.duration;
        resultData.deliver(owner, new AudioplayerActivity$17(owner, item),
                new AudioplayerActivity$18(owner, item), new AudioplayerActivity$19(owner));
    }

    // Clears what an earlier track left.
    static void resetTrackState(AudioplayerActivity owner) {

        owner.errorMessage = null;
        owner.trackUrl = owner.artist = owner.album = owner.genre = owner.lyrics = owner.trackInfoText = "";
        owner.trackDuration = 0;
        owner.trackInfoReady = false;
    }

    static void applyTrackInfo(AudioplayerActivity owner) {

        owner.trackInfoText = owner.getString(R.string.audioplayer_track_info, owner.trackUrl, owner.artist,
                owner.album, owner.genre, owner.lyrics, DateUtils.formatElapsedTime(owner.trackDuration / 1000));
    }

    // Dialog 2 is built anew from the fields the next time it is shown.
    static void prepareInfoDialog(AudioplayerActivity owner) {

        owner.removeDialog(2);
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
