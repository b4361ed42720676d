package com.caldavio.SHDA.carinsurancequotesonline;

import android.widget.Toast;

final class Audioplayer_1577610845_800180c685_846f7df2bd$19 implements Runnable {
  final Audioplayer_1577610845_800180c685_846f7df2bd player;

  Audioplayer_1577610845_800180c685_846f7df2bd$19(Audioplayer_1577610845_800180c685_846f7df2bd player) {
    this.player = player;
  }
  
  @Override
  public final void run() {
    // Dialog 3 is dismissed before the failure toast.
    player.removeDialog(3);
    Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
