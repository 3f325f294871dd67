/*
 * Opens dialog 2 for an item without looked-up details. Dialog 3 closes, infoTask and
 * trackInfoItem are cleared, and the trackInfo fields get the item's title and description, with
 * artist, album, year and shoutcast empty.
 */
package com.elravia.new_music_marwa_loud;

final class Audio587344NoTrackInfoTask
	implements Runnable
{
	Audio587344NoTrackInfoTask(Audio587344 audio587344, AudioItem audioitem)
	{
		super();
		owner = audio587344;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		// This shows the same dialog as the info listener, but without any looked-up data.
		owner.removeDialog(3);
		owner.infoTask = null;
		owner.trackInfoItem = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

	final Audio587344 owner;
	final AudioItem item;
}
