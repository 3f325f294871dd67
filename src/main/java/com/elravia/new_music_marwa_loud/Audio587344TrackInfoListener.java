/*
 * Handles a track-info result for an item: it clears the owner's infoTask, fills the trackInfo
 * fields from the item and the result, resets the scroll, clears trackInfoItem and opens dialog 2.
 */
package com.elravia.new_music_marwa_loud;

final class Audio587344TrackInfoListener
	implements TrackInfoListener
{
	Audio587344TrackInfoListener(Audio587344 audio587344, AudioItem audioitem)
	{
		super();
		owner = audio587344;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		// The track fields are filled before showDialog(2), so the dialog opens with this item's
		// values.
		owner.removeDialog(3);
		owner.infoTask = null;
		owner.trackInfoTitle = item.title;
		// A null result leaves artist, album and year empty, while the title and description
		// always come from the item.
		if (trackinfo != null)
		{
			owner.trackInfoArtist = trackinfo.artist;
			owner.trackInfoAlbum = trackinfo.album;
			owner.trackInfoYear = trackinfo.year;
		} else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// Shoutcast is emptied whatever the result holds.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.trackInfoItem = null;
		owner.showDialog(2);
	}

	final Audio587344 owner;
	final AudioItem item;
}
