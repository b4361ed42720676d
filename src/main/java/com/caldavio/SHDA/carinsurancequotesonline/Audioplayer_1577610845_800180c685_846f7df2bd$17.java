package com.caldavio.SHDA.carinsurancequotesonline;

final class Audioplayer_1577610845_800180c685_846f7df2bd$17 implements TrackInfoListener {
  final Audioplayer_1577610845_800180c685_846f7df2bd player;
  final AudioItem item;

  Audioplayer_1577610845_800180c685_846f7df2bd$17(Audioplayer_1577610845_800180c685_846f7df2bd player, AudioItem item) {
    this.player = player;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo ti) {
    player.removeDialog(3);
    Audioplayer_1577610845_800180c685_846f7df2bd.resetTrackState(player);
    player.trackUrl = item.url;
    // Missing info becomes empty strings, so the fields are never null.
    if (ti != null) {
      player.trackTitle = ti.title;
      player.trackArtist = ti.artist;
      player.trackAlbum = ti.album;
    } else {
      player.trackTitle = "";
      player.trackArtist = "";
      player.trackAlbum = "";
    }
    player.trackDescription = "";
    player.trackType = item.type;
    Audioplayer_1577610845_800180c685_846f7df2bd.applyTrackInfo(player);
    player.externalTrack = true;
    Audioplayer_1577610845_800180c685_846f7df2bd.prepareInfoDialog(player);
    // Every field is set before dialog 2 is shown.
    player.showDialog(2);
  }
}
