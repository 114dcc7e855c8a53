/*
 * Listener that takes a track's fetched tags and fills the owner screen's track-info fields. It
 * then raises showingTrackInfo and opens dialog 2. The audio item given at construction supplies
 * the title and description, and the tags supply the rest.
 */
package com.lannedor.newalbum;

/**
 * Fills the owner's track-info fields from the fetched tags and then shows dialog 2. Dialog 3 is
 * removed first.
 */
final class TrackTagsShower implements TrackInfoListener
{
  final Audio548142 owner;
  final AudioItem audioItem;

  @Override
  public final void onTrackInfo(TrackTags tags)
  {
    owner.removeDialog(3);
    // The title is set before the null check, so it comes from the item in both cases.
    owner.trackInfoTitle = audioItem.title;
    // Null tags leave artist, album and year as empty strings, never null. Title and description
    // always come from the audio item.
    if (tags != null)
    {
      // Non-null tags are copied as they are, so a null artist, album or year inside them stays
      // null.
      owner.trackInfoArtist = tags.artist;
      owner.trackInfoAlbum = tags.album;
      owner.trackInfoYear = tags.year;
    }
    else
    {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    // The shoutcast field is always cleared, so nothing from an earlier stream lookup is left on
    // the dialog.
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = audioItem.description;
    // The flag and every field are set before showDialog(2) is called.
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }

  TrackTagsShower(Audio548142 owner, AudioItem audioItem)
  {
    this.owner = owner;
    this.audioItem = audioItem;
  }
}
