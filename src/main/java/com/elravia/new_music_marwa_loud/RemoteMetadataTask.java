/*
 * Runs TrackInfo.read in the background with the retriever pointed at a uri, then passes the
 * TrackInfo, or null when reading failed, to the listener.
 */
package com.elravia.new_music_marwa_loud;

import java.util.HashMap;

/**
 * Reads the tags of a track given by its uri (a remote file, or a local path) and hands them to
 * the listener.
 */
public class RemoteMetadataTask extends MetadataTask<String, TrackInfo> {
	private final TrackInfoListener listener;

	public RemoteMetadataTask(final TrackInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(final String... uri) {
		// Only the first argument is used, and the empty map adds no request headers.
		return TrackInfo.read(r -> r.setDataSource(uri[0], new HashMap<String, String>()));
	}

	@Override
	protected void onPostExecute(final TrackInfo trackInfo) {
		listener.onTrackInfo(trackInfo);
	}
}
