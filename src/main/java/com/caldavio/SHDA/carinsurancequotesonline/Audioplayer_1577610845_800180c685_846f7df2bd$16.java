package com.caldavio.SHDA.carinsurancequotesonline;

final class Audioplayer_1577610845_800180c685_846f7df2bd$16 implements ResultRequest.ResultCallback {
  final Audioplayer_1577610845_800180c685_846f7df2bd player;
  final AudioItem item;

  Audioplayer_1577610845_800180c685_846f7df2bd$16(Audioplayer_1577610845_800180c685_846f7df2bd player, AudioItem item) {
    this.player = player;
    this.item = item;
  }
  
  @Override
  public final void onResult(ResultData result) {
    Audioplayer_1577610845_800180c685_846f7df2bd.handleTrackResult(player, item, result);
  }
  
  @Override
  public final void onError(String error, int errorCode) {
    // Only codes -3 and -1 store the message on the player. Any other error is dropped.
    if ((errorCode == -3) || (errorCode == -1)) {
      player.errorMessage = error;
    }
  }
}
