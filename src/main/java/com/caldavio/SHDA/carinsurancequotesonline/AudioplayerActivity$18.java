package com.caldavio.SHDA.carinsurancequotesonline;

/**
 * Shows dialog 2 with only the item's URL and duration; artist, album, genre and lyrics are
 * cleared.
 */
final class AudioplayerActivity$18 implements Runnable {
	final AudioplayerActivity owner;
	final AudioItem item;

	AudioplayerActivity$18(AudioplayerActivity owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		AudioplayerActivity.resetTrackState(owner);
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
