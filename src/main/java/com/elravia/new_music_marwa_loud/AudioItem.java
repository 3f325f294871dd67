/*
 * Tracks fall into three kinds: ASSET items are bundled, FILE and STREAM items are remote, and
 * only FILE items can be cached. Identity is the uri alone, compared null-safely, so two items
 * with different titles but one uri count as the same track.
 */
package com.elravia.new_music_marwa_loud;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * One track of a playlist. It travels as an intent extra and in saved state, so it is a
 * Parcelable. TagData writes the tags it reads into title, album, artist and year.
 */
public class AudioItem implements Parcelable {
	/**
	 * The kind of a track, written in a screen's *_track_types array as "asset" (a file under
	 * the playlist's asset folder), "file" (a remote file at an http(s) uri, which may be
	 * cached) or "stream" (a live stream at an http(s) uri).
	 */
	public enum TrackType {
		ASSET, FILE, STREAM;

		public boolean isLiveStream() {
			return this == STREAM;
		}

		/** The type for a *_track_types entry; case and surrounding blanks do not matter. */
		static TrackType of(final String name) {
			// Locale.US keeps the upper-casing the same on every device; in a Turkish locale
			// "file" would become "FİLE" and match no constant. " stream " gives STREAM, while an
			// unknown name throws IllegalArgumentException.
			return valueOf(name.trim().toUpperCase(Locale.US));
		}
	}

	private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

	/**
	 * album, artist and year start empty rather than null; uri, title and description are whatever
	 * the constructor was given.
	 */
	public String uri, title, description, album = "", artist = "", year = "";
	public TrackType type;

	AudioItem(final String uri, final String title, final String description, final TrackType type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	/** The shared placeholder item, which no track of a playlist is the same as. */
	public static AudioItem empty() {
		return EMPTY;
	}

	public boolean isAsset() {
		return type == TrackType.ASSET;
	}

	/** True for a remote file: one that may be downloaded to the cache. */
	public boolean isCacheable() {
		return type == TrackType.FILE;
	}

	/** True for an item reached by its uri (remote file or live stream), not a bundled asset. */
	public boolean isRemote() {
		return !isAsset();
	}

	/** Same track: the same uri. */
	public boolean isSameAs(final AudioItem item) {
		return item != null && TextUtils.equals(uri, item.uri);
	}

	/** Null-tolerant isSameAs; two nulls are the same. */
	public static boolean areSame(final AudioItem a, final AudioItem b) {
		// a == b covers two nulls and the same object. A non-null a gets false from isSameAs for a
		// null b, and a null a with a non-null b is false.
		return a == b || a != null && a.isSameAs(b);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel out, final int flags) {
		// The write order must match the read order in createFromParcel exactly: uri, title,
		// description, type name, album, artist, year.
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(type.name());
		out.writeString(album);
		out.writeString(artist);
		out.writeString(year);
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(final Parcel in) {
			final AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
					TrackType.valueOf(in.readString()));
			item.album = in.readString();
			item.artist = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(final int size) {
			return new AudioItem[size];
		}
	};
}
