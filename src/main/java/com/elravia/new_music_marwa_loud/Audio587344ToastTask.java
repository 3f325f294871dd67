/*
 * Closes dialog 3 and tells the user, through a long toast with the owner as context, that track
 * info could not be fetched.
 */
package com.elravia.new_music_marwa_loud;

import android.widget.Toast;

final class Audio587344ToastTask
	implements Runnable
{
	Audio587344ToastTask(Audio587344 audio587344)
	{
		super();
		owner = audio587344;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		// Toast duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio587344 owner;
}
