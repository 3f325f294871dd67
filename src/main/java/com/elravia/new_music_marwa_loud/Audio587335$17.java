package com.elravia.new_music_marwa_loud;

final class Audio587335$17 implements TrackInfoListener {
    final AudioItem item;
    final Audio587335 audio;

    Audio587335$17(Audio587335 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo infoResult) {
        this.audio.removeDialog(3);
        Audio587335.access$5300(audio);
        audio.trackId = item.id;
        // Fields are reset even when no info arrived, so no values from a previous track remain.
        if (infoResult != null) {
            audio.artist = infoResult.artist;
            audio.title = infoResult.title;
            audio.album = infoResult.album;
        } else {
            audio.artist = "";
            audio.title = "";
            audio.album = "";
        }
        audio.trackDescription = "";
        audio.trackType = item.type;
        // infoLoaded is set only after access$5100, and before access$5500 runs.
        Audio587335.access$5100(audio);
        audio.infoLoaded = true;
        Audio587335.access$5500(audio);

        audio.showDialog(2);
    }
}
