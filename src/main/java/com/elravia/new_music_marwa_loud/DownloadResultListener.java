/*
 * Forwards a download's outcome to the activity: each result is added as a downloaded file for the
 * item, and an error's source is kept only for response codes -3 and -1.
 */
package com.elravia.new_music_marwa_loud;

final class DownloadResultListener implements Downloader.ResultListener {
    final Audio587330 activity;
    final AudioItem item;
    
    DownloadResultListener(Audio587330 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onResult(DownloadResult downloadResult) {  
            activity.addDownloadedFile(item, downloadResult);   
    }

    @Override
	public final void onError(String source,int responseCode) {
		if((responseCode != -3) && (responseCode != -1))
			return;

		activity.lastBadHtml = source;
	}
}
