/*
 * Holds the outer Audio587327 and the item fixed at construction, so each download reports to the
 * activity and item it was started for.
 */
package com.elravia.new_music_marwa_loud;

/**
 * Download callback bound to one item. A result goes to showTrackInfo with that item; errors only
 * keep their text.
 */
final class Audio587327DownloadCallback
    implements DownloadManager.Callback
{

    Audio587327DownloadCallback(Audio587327 audio587327, AudioItem audioitem)
    {
        outer = audio587327;
        item = audioitem;
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only error codes -3 and -1 keep the returned text
        if (i != -3 && i != -1)
            return;
        // A later matching error overwrites the text kept from an earlier one.
        outer.lastBadHtml = s;
    }

    @Override
    public final void onResult(DownloadResult downloadresult)
    {
        // showTrackInfo receives the captured item, not whichever item the activity holds when the
        // result arrives.
        outer.showTrackInfo(item, downloadresult);
    }

    private final Audio587327 outer;
    private final AudioItem item;
}
