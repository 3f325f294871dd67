/*
 * RemoteMetadataTask calls this from onPostExecute with the result of TrackInfo.read, passed
 * through unchanged.
 */
package com.elravia.new_music_marwa_loud;

/**
 * Gets the tags that AssetMetadataTask or RemoteMetadataTask read, on the main thread; null when
 * they could not be read.
 */
public interface TrackInfoListener {
	void onTrackInfo(TrackInfo trackInfo);
}
