package com.caldavio.SHDA.carinsurancequotesonline;

/**
 * Receives the tags found for a track.
 */
public interface TrackInfoListener {

    void onTrackInfo(TrackInfo trackInfo);
}
