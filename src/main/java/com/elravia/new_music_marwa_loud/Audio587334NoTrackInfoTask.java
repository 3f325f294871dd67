/*
 * Runnable that opens dialog 2 for an Audio587334 item when no metadata could be read. It fills
 * only trackTitle and trackDescription from the item and empties the other track fields. It
 * removes and shows dialogs, so it needs the UI thread.
 */
package com.elravia.new_music_marwa_loud;

final class Audio587334NoTrackInfoTask
    implements Runnable
{

    final Audio587334 this$0;
    final AudioItem val$audioItem;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Audio587334.access$5300(this$0);
        Audio587334.access$5500(this$0);
        this$0.trackTitle = val$audioItem.title;
        // Empty strings rather than leftovers clear values from an earlier track.
        this$0.trackArtist = "";
        this$0.trackAlbum = "";
        this$0.trackYear = "";
        this$0.trackShoutcast = "";
        this$0.trackDescription = val$audioItem.description;
        Audio587334.access$5100(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    Audio587334NoTrackInfoTask(Audio587334 audio587334, AudioItem audioItem)
    {
        this$0 = audio587334;
        val$audioItem = audioItem;
    }
}
