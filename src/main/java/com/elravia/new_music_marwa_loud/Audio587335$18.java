package com.elravia.new_music_marwa_loud;

final class Audio587335$18 implements Runnable {
    final AudioItem item;
    final Audio587335 audio;

    Audio587335$18(Audio587335 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Audio587335.access$5300(audio);
        // This path runs access$5500 before setting infoLoaded and leaves every info field empty.
        Audio587335.access$5500(audio);
        audio.trackId = item.id;
        audio.artist = "";
        audio.title = "";
        audio.album = "";
        audio.trackDescription = "";
        // The track type still comes from the item, even though no info was fetched.
        audio.trackType = item.type;
        Audio587335.access$5100(audio);
        audio.infoLoaded = true;

        audio.showDialog(2);
    }
}
