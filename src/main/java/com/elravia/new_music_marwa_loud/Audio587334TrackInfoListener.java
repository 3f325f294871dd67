/*
 * Metadata callback for one Audio587334 item. When the lookup ends, it closes wait dialog 3,
 * copies artist, album and year from the result into the activity's track fields, runs the
 * activity's access helpers and opens dialog 2. showingTrackInfo is set before access$5500 and
 * showDialog(2) run. The item shown always comes from val$audioItem, whatever the result holds.
 */
package com.elravia.new_music_marwa_loud;

final class Audio587334TrackInfoListener
    implements TrackInfoListener
{

    final Audio587334 this$0;
    final AudioItem val$audioItem;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        Audio587334.access$5300(this$0);
        this$0.trackTitle = val$audioItem.title;
        // Without track info, artist, album and year become empty strings, so nothing is left over
        // from a previous track. Title and description always come from the audio item.
        if(trackinfo != null)
        {
            this$0.trackArtist = trackinfo.artist;
            this$0.trackAlbum = trackinfo.album;
            this$0.trackYear = trackinfo.year;
        } else
        {
            this$0.trackArtist = "";
            this$0.trackAlbum = "";
            this$0.trackYear = "";
        }
        // Shoutcast is always cleared here.
        this$0.trackShoutcast = "";
        this$0.trackDescription = val$audioItem.description;
        Audio587334.access$5100(this$0);
        this$0.showingTrackInfo = true;
        Audio587334.access$5500(this$0);
        this$0.showDialog(2);
    }

    Audio587334TrackInfoListener(Audio587334 audio587334, AudioItem audioItem)
    {
        this$0 = audio587334;
        val$audioItem = audioItem;
    }
}
