/*
 * Closes dialog 3 on the owning player and shows a long toast saying track info could not be
 * obtained.
 */
package com.caldavio.SHDA.carinsurancequotesonline;

import android.widget.Toast;

final class ErrorToastRunnable implements Runnable {
	final Audioplayer_1577610596_f8ae2f82e0_830f633272 owner;

	ErrorToastRunnable(Audioplayer_1577610596_f8ae2f82e0_830f633272 audioPlayer) {
		this.owner = audioPlayer;
	}

	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
