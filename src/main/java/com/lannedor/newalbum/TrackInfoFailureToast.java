/*
 * Runnable for a failed track-info lookup that closes the owner's dialog 3 and shows a long toast,
 * touching no other owner state.
 */
package com.lannedor.newalbum;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a failure toast.
 */
final class TrackInfoFailureToast implements Runnable
{
  final Audio548142 owner;

  @Override
  public final void run()
  {
    // removeDialog drops the dialog's saved instance, so a later showDialog(3) builds it anew.
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }

  TrackInfoFailureToast(Audio548142 owner)
  {
    this.owner = owner;
  }
}
