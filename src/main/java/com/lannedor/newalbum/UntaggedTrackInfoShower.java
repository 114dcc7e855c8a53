/*
 * Runnable that fills the owner screen's track-info fields when no tags were fetched and opens
 * dialog 2. It follows the same steps as TrackTagsShower given null tags: dialog 3 is removed, the
 * fields are set, showingTrackInfo is raised, and only then is dialog 2 shown.
 */
package com.lannedor.newalbum;

/**
 * Shows dialog 2 without fetched tags. Title and description come from the item, and every other
 * field is set to an empty string.
 */
final class UntaggedTrackInfoShower implements Runnable
{
  final Audio548142 owner;
  final AudioItem audioItem;

  @Override
  public final void run()
  {
    owner.removeDialog(3);
    // Only the title and description depend on the audio item given at construction.
    owner.trackInfoTitle = audioItem.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = audioItem.description;
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }

  UntaggedTrackInfoShower(Audio548142 owner, AudioItem audioItem)
  {
    this.owner = owner;
    this.audioItem = audioItem;
  }
}
