/*
 * Shows track info for an item with no fetched details: title and description come from the item,
 * and the other fields are blanked.
 */
package com.elravia.new_music_marwa_loud;

final class Audio587341NoTrackInfoTask implements Runnable
{
	final Audio587341 owner;
	final AudioItem item;
	
	Audio587341NoTrackInfoTask(Audio587341 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override public final void run()
	{
		owner.removeDialog(3);
		owner.stopTrackInfoLoading();	
		owner.refreshTrackInfoLayout();
		owner.trackInfoTitle			= item.title;
		owner.trackInfoArtist			= "";
		owner.trackInfoAlbum			= "";
		owner.trackInfoYear				= "";
		owner.trackInfoShoutcast		= "";
		owner.trackInfoDescription		= item.description;
		// Must follow the field assignments so the views show them.
		owner.updateTrackInfoViews();
		owner.showingTrackInfo			= true;
		owner.showDialog(2);
	}
}
