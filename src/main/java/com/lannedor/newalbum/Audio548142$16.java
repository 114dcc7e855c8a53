package com.lannedor.newalbum;

/**
 * Forwards fetched track details to the owner. On error, it keeps the message only for codes -1
 * and -3.
 */
final class Audio548142$16 implements TrackDetailsFetcher.TrackDetailsListener {
  final Audio548142 owner;
  final AudioItem audioItem;

  Audio548142$16(Audio548142 paramAudio548142, AudioItem paramAudioItem)
  {
    owner = paramAudio548142;
    audioItem = paramAudioItem;
  }

  @Override
  public final void onDetails(TrackMetadata paramTrackMetadata)
  {
    owner.showTrackInfo(audioItem, paramTrackMetadata);
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Codes -1 and -3 fall through to store the message. Every other code returns without touching
    // the owner.
    switch (paramInt) {
    default:
      return;
    case -1:
    case -3:
    }
    owner.lastBadHtml = paramString;
  }
}
