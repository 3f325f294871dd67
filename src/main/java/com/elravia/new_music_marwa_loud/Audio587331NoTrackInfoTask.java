/*
 * Runnable that opens dialog 2 for an Audio587331 item when no metadata could be read. It removes
 * and shows dialogs, so it needs the UI thread; the activity's access helpers run before and after
 * the field writes.
 */
package com.elravia.new_music_marwa_loud;

/**
 * Fallback when no track info is available: shows the dialog with the item's title and description
 * and blank fields.
 */
final class Audio587331NoTrackInfoTask implements Runnable {
	final Audio587331 audio; final AudioItem p;
	Audio587331NoTrackInfoTask(Audio587331 audio, AudioItem p) { 
		this.audio = audio; this.p = p; }
	@Override
	public final void run() {
        audio.removeDialog(3);
        Audio587331.access$5300(audio);
        Audio587331.access$5500(audio);
        audio.trackInfoTitle = p.title;
        // Empty strings replace artist, album, year and shoutcast, so dialog 2 keeps nothing from
        // an earlier track.
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = p.description;
        Audio587331.access$5100(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
	}
}
