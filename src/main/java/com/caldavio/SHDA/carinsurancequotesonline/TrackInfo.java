/*
 * Holds the four tags read from a track as final strings; ResultData.deliver builds one and hands
 * it to a TrackInfoListener.
 */
package com.caldavio.SHDA.carinsurancequotesonline;

/**
 * The tags read from a track.
 */
public class TrackInfo {

    public final String title;
    public final String artist;
    public final String album;
    public final String genre;

    public TrackInfo(String title, String artist, String album, String genre) {

        this.title = title;
        this.artist = artist;
        this.album = album;
        this.genre = genre;
    }
}
