/*
 * Metadata callback for one Audio587331 item. When the lookup ends, it closes wait dialog 3,
 * copies artist, album and year from the result into the activity's fields and opens dialog 2. The
 * activity's helpers access$5300, access$5100 and access$5500 run between these steps in that
 * order.
 */
package com.elravia.new_music_marwa_loud;

/**
 * Null info yields empty strings rather than nulls. Title and description always come from the
 * item.
 */
final class Audio587331TrackInfoListener implements TrackInfoCallback {
	final Audio587331 audio; final AudioItem p;
	Audio587331TrackInfoListener(Audio587331 audio, AudioItem p) { 
		this.audio = audio; this.p = p; }
	@Override
	public final void onTrackInfo(TrackInfo info) {
        audio.removeDialog(3);
        Audio587331.access$5300(audio);
        audio.trackInfoTitle = p.title;
        if (info != null) {
	        audio.trackInfoArtist = info.artist;
	        audio.trackInfoAlbum = info.album;
	        audio.trackInfoYear = info.year;
        } else {
	        audio.trackInfoArtist = "";
	        audio.trackInfoAlbum = "";
	        audio.trackInfoYear = "";
        }
        // Shoutcast is emptied for every lookup, so stream figures from an earlier track never
        // reach dialog 2.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = p.description;
        Audio587331.access$5100(audio);
        // The flag is set before showDialog(2) is called.
        audio.showingTrackInfo = true;
        Audio587331.access$5500(audio);
        audio.showDialog(2);
	}
}
