/*
 * Holds one playlist entry's text fields, uri and type, and sorts the uri into remote, file path
 * or asset. Entries are compared either field by field (equals and hashCode) or by uri alone
 * (isSame). The item passes between components as a Parcelable whose write and read orders match
 * field by field.
 */
package com.mivorio.dev137436.app246761;

import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.URLUtil;

/**
 * One entry of a playlist: a live stream, a remote file, a file path or an asset under the
 * playlist's folder.
 */
public class AudioItem implements Parcelable {
	public enum Type {
		FILE, STREAM;

		public boolean isStream() {
			return this == STREAM;
		}
	}

	/**
	 * Shared by every empty() call, so callers must not change its fields.
	 */
	private static final AudioItem EMPTY = new AudioItem();

	public String title;
	public String album;
	public String artist;
	public String year;
	public String description;
	public String uri;
	public Type type = Type.FILE;

	public AudioItem() {
	}

	/**
	 * Reads in the exact order writeToParcel writes, so adding a field means changing both.
	 */
	private AudioItem(Parcel in) {
		title = in.readString();
		album = in.readString();
		artist = in.readString();
		year = in.readString();
		description = in.readString();
		uri = in.readString();
		type = Type.valueOf(in.readString());
	}

	public static AudioItem empty() {
		return EMPTY;
	}

	public boolean isRemote() {
		return uri != null && URLUtil.isNetworkUrl(uri);
	}

	/**
	 * Neither remote nor a file path: the uri names an asset under the playlist's folder.
	 */
	public boolean isAsset() {
		// For example, "song.mp3" is an asset, while "/music/a.mp3" and "file:a.mp3" are not;
		// network urls are excluded first by isRemote.
		return uri != null && !isRemote() && !uri.startsWith("/") && !uri.startsWith("file:");
	}

	public boolean isDownloadable() {
		return isRemote();
	}

	public static String normalizeUri(String uri) {
		// Null becomes "" and trailing slashes are dropped, so " a/b// " gives "a/b".
		String s = (uri == null) ? "" : uri.trim();
		while (s.endsWith("/")) {
			s = s.substring(0, s.length() - 1);
		}
		return s;
	}

	/**
	 * Case and trailing slashes are ignored, so "A/b/" and "a/B" match; a null item or uri never
	 * matches, not even another null.
	 */
	public static boolean isSame(AudioItem a, AudioItem b) {
		return a != null && b != null && a.uri != null && b.uri != null
				&& normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof AudioItem)) {
			return false;
		}
		AudioItem other = (AudioItem) o;
		return ObjectUtils.areEqual(title, other.title) && ObjectUtils.areEqual(album, other.album)
				&& ObjectUtils.areEqual(artist, other.artist) && ObjectUtils.areEqual(year, other.year)
				&& ObjectUtils.areEqual(description, other.description) && ObjectUtils.areEqual(uri, other.uri)
				&& type == other.type;
	}

	@Override
	public int hashCode() {
		// Hashes the same seven fields that equals compares, so equal items get equal hashes.
		return java.util.Arrays.hashCode(new Object[] { title, album, artist, year, description, uri, type });
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(title);
		out.writeString(album);
		out.writeString(artist);
		out.writeString(year);
		out.writeString(description);
		out.writeString(uri);
		out.writeString(type.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			return new AudioItem(in);
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
