package com.lannedor.newalbum;

/**
 * Fills the owner's track-info fields from the fetched tags and then shows dialog 2. Dialog 3 is
 * removed first.
 */
final class Audio548142$17 implements TrackInfoListener
{
  final Audio548142 owner;
  final AudioItem audioItem;

  @Override
  public final void onTrackInfo(TrackTags paramTrackTags)
  {
    owner.removeDialog(3);
    owner.trackInfoTitle = audioItem.title;
    // Null tags leave artist, album and year as empty strings, never null. Title and description
    // always come from the audio item.
    if (paramTrackTags != null)
    {
      owner.trackInfoArtist = paramTrackTags.artist;
      owner.trackInfoAlbum = paramTrackTags.album;
      owner.trackInfoYear = paramTrackTags.year;
    }
    else
    {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = audioItem.description;
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }

  Audio548142$17(Audio548142 paramAudio548142, AudioItem paramAudioItem)
  {
    owner = paramAudio548142;
    audioItem = paramAudioItem;
  }
}
