package com.caldavio.SHDA.carinsurancequotesonline;

/**
 * Fills the owner's track fields from the received info and shows dialog 2.
 */
final class AudioplayerActivity$17 implements TrackInfoListener {
	final AudioplayerActivity owner;
	final AudioItem item;

	AudioplayerActivity$17(AudioplayerActivity owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		owner.removeDialog(3);
		AudioplayerActivity.resetTrackState(owner);
		owner.trackUrl = item.url;
		// A null trackInfo leaves artist, album and genre empty instead of null.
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
		// Set after applyTrackInfo so the flag is only true once the fields are in place.
		owner.trackInfoReady = true;
		AudioplayerActivity.prepareInfoDialog(owner);
		owner.showDialog(2);
	}
}
