/*
 * Takes the tag result for one Audio587327 item. Title and description come from the item, and
 * artist, album and year from the result. The list is refreshed before dialog 2 opens.
 */
package com.elravia.new_music_marwa_loud;

/**
 * Fills the outer track-info fields from one item and the lookup result, then shows dialog 2.
 */
final class Audio587327TrackInfoListener
    implements TrackInfoCallback
{

    Audio587327TrackInfoListener(Audio587327 audio587327, AudioItem audioitem)
    {
        outer = audio587327;
        item = audioitem;
    }

    @Override
	public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is closed before dialog 2 opens, so both never show together.
        outer.removeDialog(3);
        // Blinking stops before any field changes, once the request has finished.
        outer.stopBlinking();
        outer.trackInfoTitle = item.title;
        // A null result sets artist, album and year to empty text, so an earlier track's values
        // are not kept.
        if(trackinfo != null)
        {
        	outer.trackInfoArtist = trackinfo.artist;
        	outer.trackInfoAlbum = trackinfo.album;
        	outer.trackInfoYear = trackinfo.year;
        }
        else
        {
        	outer.trackInfoArtist = "";
        	outer.trackInfoAlbum = "";
        	outer.trackInfoYear = "";
        }
        // Tags hold no stream status, so the shoutcast section always stays blank on this path.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.refreshList();
        outer.showingTrackInfo = true;
        // The refresh animation starts after the fields are set and before dialog 2 opens.
        outer.startRefreshAnimation();
        outer.showDialog(2);
    }

    private final Audio587327 outer;
    private final AudioItem item;
}
