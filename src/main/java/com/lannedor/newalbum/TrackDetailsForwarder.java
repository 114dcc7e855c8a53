/*
 * Bridges the details callback to the screen. Success calls owner.showTrackInfo with the audio
 * item kept at construction, and an error may store its message in owner.lastBadHtml. The
 * forwarder holds both references for its whole life.
 */
package com.lannedor.newalbum;

/**
 * Forwards fetched track details to the owner. On error, it keeps the message only for codes -1
 * and -3.
 */
final class TrackDetailsForwarder implements TrackDetailsFetcher.TrackDetailsListener {
  final Audio548142 owner;
  final AudioItem audioItem;

  TrackDetailsForwarder(Audio548142 owner, AudioItem audioItem)
  {
    this.owner = owner;
    this.audioItem = audioItem;
  }

  @Override
  public final void onDetails(TrackMetadata metadata)
  {
    owner.showTrackInfo(audioItem, metadata);
  }

  @Override
  public final void onError(String message, int code)
  {
    // Codes -1 and -3 fall through to store the message. Every other code returns without touching
    // the owner.
    switch (code) {
    default:
      return;
    case -1:
    case -3:
    }
    // Overwrites any earlier stored message; a null message is stored as null.
    owner.lastBadHtml = message;
  }
}
