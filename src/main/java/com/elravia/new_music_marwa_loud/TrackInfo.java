/*
 * Reads a track's title, artist, album and year once, through a MediaMetadataRetriever that the
 * caller points at the track via a Source. read creates the retriever and always releases it, so a
 * TrackInfo holds only strings. saveToItem copies the non-null tags other than title onto an
 * AudioItem.
 */
package com.elravia.new_music_marwa_loud;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * A track's tags, as MediaMetadataRetriever reads them; a tag the track lacks is null.
 */
public class TrackInfo {
	/**
	 * Points a retriever at the track to read.
	 */
	interface Source {
		void setDataSource(MediaMetadataRetriever retriever);
	}

	public final String title, artist, album, year;

	private TrackInfo(final MediaMetadataRetriever r) {
		title = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		artist = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		album = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		year = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
	}

	/**
	 * Writes the artist, album and year the track has into the item, so they show in its row and
	 * its share text too.
	 */
	public void saveToItem(final AudioItem item) {
		// A null tag keeps the item's value: with artist "X" and album null, only item.artist
		// changes, and the title is never copied.
		item.artist = artist != null ? artist : item.artist;
		item.album = album != null ? album : item.album;
		item.year = year != null ? year : item.year;
	}

	/**
	 * Reads the tags of the track the source names; null when it can't be read.
	 */
	static TrackInfo read(final Source source) {
		final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			source.setDataSource(retriever);
			return new TrackInfo(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			// release runs on success and failure alike, freeing the retriever's native resources.
			try {
				retriever.release();
			} catch (IOException e) {
				// Nothing is left to free.
			}
		}
	}
}
