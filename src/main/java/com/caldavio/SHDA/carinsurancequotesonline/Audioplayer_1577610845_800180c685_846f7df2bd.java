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
public class Audioplayer_1577610845_800180c685_846f7df2bd extends Activity {

    String errorMessage;
    String trackUrl = "";
    String trackTitle = "";
    String trackArtist = "";
    String trackAlbum = "";
    String trackDescription = "";
    String trackType = "";
    boolean externalTrack;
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
        new ResultRequest(item.url, new Audioplayer_1577610845_800180c685_846f7df2bd$16(this, item)).start();
    }

    static void handleTrackResult(Audioplayer_1577610845_800180c685_846f7df2bd player, AudioItem item, ResultData result) {

        result.deliver(player, new Audioplayer_1577610845_800180c685_846f7df2bd$17(player, item),
                new Audioplayer_1577610845_800180c685_846f7df2bd$18(player, item),
                new Audioplayer_1577610845_800180c685_846f7df2bd$19(player));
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

        player.trackInfoText = player.getString(R.string.track_info_with_type, player.trackUrl, player.trackTitle,
                player.trackArtist, player.trackAlbum, player.trackDescription, player.trackType);
    }

    // Dialog 2 is built anew from the fields the next time it is shown.
    static void prepareInfoDialog(Audioplayer_1577610845_800180c685_846f7df2bd player) {

        player.removeDialog(2);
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
