/*
 * Forwards a finished download with its item to the owner's showTrackInfo, and stores the text of
 * errors with code -3 or -1 in lastBadHtml.
 */
package com.elravia.new_music_marwa_loud;

final class Audio587344DownloadCallback
	implements Downloader.ResultListener
{
	Audio587344DownloadCallback(Audio587344 audio587344, AudioItem audioitem)
	{
		super();
		owner = audio587344;
		item = audioitem;
	}

	@Override
	public final void onResult(DownloadResult downloadresult)
	{
		owner.showTrackInfo(item, downloadresult);
	}

	@Override
	public final void onError(String s, int i)
	{
		// Only the codes -3 and -1 keep the error text. Other codes are ignored.
		if (i == -3 || i == -1)
			owner.lastBadHtml = s;
	}

	final Audio587344 owner;
	final AudioItem item;
}
