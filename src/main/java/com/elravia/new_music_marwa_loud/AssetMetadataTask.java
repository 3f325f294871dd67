/*
 * Reads tags off the main thread. doInBackground reads only the part of the file that the
 * descriptor covers, and onPostExecute hands the result to the listener on the main thread.
 */
package com.elravia.new_music_marwa_loud;

import android.content.res.AssetFileDescriptor;

/**
 * Reads the tags of an asset, given by its AssetFileDescriptor, and hands them to the listener.
 */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor, TrackInfo> {
	private final TrackInfoListener listener;

	public AssetMetadataTask(final TrackInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(final AssetFileDescriptor... afd) {
		// Only the first descriptor is used; the offset and length confine reading to the asset's
		// own bytes.
		return TrackInfo.read(r -> r.setDataSource(afd[0].getFileDescriptor(), afd[0].getStartOffset(), afd[0].getLength()));
	}

	@Override
	protected void onPostExecute(final TrackInfo trackInfo) {
		listener.onTrackInfo(trackInfo);
	}
}
