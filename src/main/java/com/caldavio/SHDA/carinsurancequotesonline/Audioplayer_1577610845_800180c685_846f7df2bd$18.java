package com.caldavio.SHDA.carinsurancequotesonline;

final class Audioplayer_1577610845_800180c685_846f7df2bd$18 implements Runnable {
  final Audioplayer_1577610845_800180c685_846f7df2bd player;
  final AudioItem item;

  Audioplayer_1577610845_800180c685_846f7df2bd$18(Audioplayer_1577610845_800180c685_846f7df2bd player, AudioItem item) {
    this.player = player;
    this.item = item;
  }
  
  @Override
  public final void run() {
    // Same as the listener path but with no info, so title, artist and album are always empty.
    player.removeDialog(3);
    Audioplayer_1577610845_800180c685_846f7df2bd.resetTrackState(player);
    Audioplayer_1577610845_800180c685_846f7df2bd.prepareInfoDialog(player);
    player.trackUrl = item.url;
    player.trackTitle = "";
    player.trackArtist = "";
    player.trackAlbum = "";
    player.trackDescription = "";
    player.trackType = item.type;
    Audioplayer_1577610845_800180c685_846f7df2bd.applyTrackInfo(player);
    player.externalTrack = true;
    // Shown only after every track field is set.
    player.showDialog(2);
  }
}
