/*
 * Handles arriving track info: it closes dialog 3, resets track state and fills the owner's info
 * fields before opening dialog 2. Title and description come from the AudioItem; artist, album and
 * genre come from the TrackInfo.
 */
package com.caldavio.SHDA.carinsurancequotesonline;

final class TrackInfoLoadedCallback implements TrackInfoListener {
	final Audioplayer_1577610596_f8ae2f82e0_830f633272 owner;
	final AudioItem audioItem;
	
	TrackInfoLoadedCallback(
			Audioplayer_1577610596_f8ae2f82e0_830f633272 audioPlayer,
			AudioItem audioItem) {
		this.owner = audioPlayer;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
	
		owner.resetTrackState();
		
		owner.infoTitle = audioItem.title;
		// A null TrackInfo still opens the dialog, with artist, album and genre left empty instead
		// of failing.
		if (trackInfo != null) {
			owner.infoArtist = trackInfo.artist;
			owner.infoAlbum = trackInfo.album;
			owner.infoGenre = trackInfo.genre;
		} else {
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoGenre = "";
		}
		
		owner.infoComment = "";
		owner.infoDescription = audioItem.description;
		
		owner.applyTrackInfo();
		
		owner.trackInfoShown = true;
		owner.prepareInfoDialog();
		owner.showDialog(2);
	}
}
