/*
 * Runnable for when no tags can be read for an item. It unwinds the progress state (dialog 3,
 * blinking, refresh item), fills the outer fields from the item alone, refreshes the list and
 * opens dialog 2.
 */
package com.elravia.new_music_marwa_loud;

/**
 * Fallback path. It shows dialog 2 with only the item's title and description; every other field
 * is left empty.
 */
final class Audio587326NoTrackInfoTask
    implements Runnable
{

    Audio587326NoTrackInfoTask(Audio587326 audio587326, AudioItem audioitem)
    {
        outer = audio587326;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.stopBlink();
        outer.showRefreshItem();
        Audio587326 audio587326 = outer;
        String s = item.title;
        audio587326.trackInfoTitle = s;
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

    private final Audio587326 outer;
    private final AudioItem item;
	
}
