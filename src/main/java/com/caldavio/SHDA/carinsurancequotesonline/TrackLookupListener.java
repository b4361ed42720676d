/*
 * Sends each lookup result, paired with the AudioItem it was created for, to the owner's
 * handleTrackResult. When a status report has code -3 or -1, it stores the reported URI in the
 * owner's failedUri.
 */
package com.caldavio.SHDA.carinsurancequotesonline;

final class TrackLookupListener implements ResultRequest.ResultCallback {
	final Audioplayer_1577610596_f8ae2f82e0_830f633272 owner;
	final AudioItem audioItem;

	TrackLookupListener(Audioplayer_1577610596_f8ae2f82e0_830f633272 owner, AudioItem audioItem) {
		this.owner = owner;
		this.audioItem = audioItem;
	}

	@Override
	public final void onResult(ResultData resultData) {
		owner.handleTrackResult(audioItem, resultData);
	}
	
	@Override
	public final void onStatus(String uri, int result) {
		// remember the URI when the lookup reports code -3 or -1
		if (result == -3 || result == -1) {
			owner.failedUri = uri;
		}
	}
}
