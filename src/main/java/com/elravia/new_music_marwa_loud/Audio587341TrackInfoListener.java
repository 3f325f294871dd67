/*
 * Receives fetched track info for one item and shows it in the owner's track info dialog, with
 * title and description always taken from the item.
 */
package com.elravia.new_music_marwa_loud;

final class Audio587341TrackInfoListener implements TrackInfoListener
{
	final Audio587341 owner;
	final AudioItem item;
	
	Audio587341TrackInfoListener(Audio587341 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override public final void onTrackInfoLoaded(TrackInfo result)
	{
		owner.removeDialog(3);
		owner.stopTrackInfoLoading();
		owner.trackInfoTitle = item.title;
		// A null result leaves artist, album and year as empty strings rather than null.
		if (result != null)
		{
			owner.trackInfoArtist		= result.artist;
			owner.trackInfoAlbum		= result.album;
			owner.trackInfoYear			= result.year;
		}
		else
		{
			owner.trackInfoArtist		= "";
			owner.trackInfoAlbum		= "";
			owner.trackInfoYear			= "";
		}
		owner.trackInfoShoutcast		= "";
		owner.trackInfoDescription		= item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo			= true;
		owner.refreshTrackInfoLayout();
		owner.showDialog(2);
	}
}
