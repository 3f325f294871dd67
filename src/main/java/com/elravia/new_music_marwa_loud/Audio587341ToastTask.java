/*
 * Runnable that removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.elravia.new_music_marwa_loud;

import android.widget.Toast;

final class Audio587341ToastTask implements Runnable
{
	final Audio587341 owner;
	
	Audio587341ToastTask(Audio587341 owner)
	{
		this.owner = owner;
	}

	@Override public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
