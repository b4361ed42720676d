/*
 * Fallback path for track info. It closes dialog 3, resets track state, and fills the owner's info
 * fields from the AudioItem's title and description, leaving the other fields blank. It then
 * applies the fields, marks the info as shown and opens dialog 2.
 */
package com.caldavio.SHDA.carinsurancequotesonline;

final class TrackInfoFallbackRunnable implements Runnable {
	final Audioplayer_1577610596_f8ae2f82e0_830f633272 owner;
	final AudioItem audioItem;

	TrackInfoFallbackRunnable(
			Audioplayer_1577610596_f8ae2f82e0_830f633272 audioPlayer,
			AudioItem audioItem) {
		this.owner = audioPlayer;
		this.audioItem = audioItem;
	}

	public final void run() {
		owner.removeDialog(3);
		owner.resetTrackState();
		// Here prepareInfoDialog runs before the fields are set, whereas TrackInfoLoadedCallback
		// calls it after applyTrackInfo.
		owner.prepareInfoDialog();
		owner.infoTitle = audioItem.title;
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoGenre = "";
		owner.infoComment = "";
		owner.infoDescription = audioItem.description;
		owner.applyTrackInfo();
		owner.trackInfoShown = true;
		owner.showDialog(2);
	}
}
