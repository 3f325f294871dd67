/*
 * Runnable for when no tags can be read for an item. It unwinds the progress state (dialog 3,
 * blinking, refresh animation), fills the outer fields from the item alone, refreshes the list and
 * opens dialog 2.
 */
package com.elravia.new_music_marwa_loud;

/**
 * Fallback path. It shows dialog 2 with only the item's title and description; every other field
 * is left empty.
 */
final class Audio587327NoTrackInfoTask
    implements Runnable
{

    Audio587327NoTrackInfoTask(Audio587327 audio587327, AudioItem audioitem)
    {
        outer = audio587327;
        item = audioitem;
    }

    @Override
	public final void run()
    {
        outer.removeDialog(3);
        outer.stopBlinking();
        outer.startRefreshAnimation();
        outer.trackInfoTitle = item.title;
        // These fields are set to empty text, so nothing from an earlier track remains.
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // The list is refreshed after all fields are assigned and before dialog 2 opens.
        outer.refreshList();
        outer.showingTrackInfo = true;
        // Every track-info field is assigned before showDialog(2) runs.
        outer.showDialog(2);
    }

    private final Audio587327 outer;
    private final AudioItem item;
}
