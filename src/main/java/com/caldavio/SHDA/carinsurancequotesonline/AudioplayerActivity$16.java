package com.caldavio.SHDA.carinsurancequotesonline;

/**
 * Callback for a track result request; results are passed to handleTrackResult.
 */
final class AudioplayerActivity$16 implements ResultRequest.ResultCallback {
	final AudioplayerActivity owner;
	final AudioItem item;

	AudioplayerActivity$16(AudioplayerActivity owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(final ResultData resultData) {
		AudioplayerActivity.handleTrackResult(owner, item, resultData);
	}

	@Override
	public final void onError(String message, int code) {
		// Only codes -3 and -1 record the message; every other code is ignored.
		if (code == -3 || code == -1) {
			owner.errorMessage = message;
		}
	}
}
