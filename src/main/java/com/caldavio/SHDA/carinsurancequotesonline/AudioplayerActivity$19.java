package com.caldavio.SHDA.carinsurancequotesonline;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports through a long toast that the track info could not be fetched.
 */
final class AudioplayerActivity$19 implements Runnable {
	final AudioplayerActivity owner;

	AudioplayerActivity$19(AudioplayerActivity owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
