package com.elravia.new_music_marwa_loud;

import android.os.AsyncTask;

/**
 * A track-info lookup, kept by a screen so that it can cancel it: Downloader for a live stream,
 * AssetMetadataTask and RemoteMetadataTask for a track's tags.
 */
public abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
