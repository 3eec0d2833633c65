package syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/** One track of a playlist: an asset file, a remote file or a live stream. */
public class AudioItem implements Parcelable {
	/** Where a track comes from; the names are the values of the track type arrays. */
	enum SourceType {
		ASSET, REMOTE, STREAM;

		/**
		 * Case-insensitive, e.g. "stream" gives STREAM. Null or an unknown name such as "video"
		 * gives REMOTE.
		 */
		static SourceType of(String trackType) {
			for (SourceType type : values()) {
				if (type.name().equalsIgnoreCase(trackType)) {
					return type;
				}
			}
			return REMOTE;
		}

		boolean isLiveStream() {
			return this == STREAM;
		}
	}

	public String title;
	public String description;
	public String uri;
	public String artist;
	public String album;
	public String year;
	SourceType source = SourceType.REMOTE;

	AudioItem() {
	}

	AudioItem(String uri, String title, String description, SourceType source) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.source = source;
	}

	/** An item with no uri, which is the same as no other item. */
	static AudioItem empty() {
		return new AudioItem();
	}

	boolean isAsset() {
		return source == SourceType.ASSET;
	}

	/** True when the track is fetched over the network, so a copy can be downloaded. */
	boolean isRemote() {
		// Decided by the uri, not by source, so a STREAM with an http uri counts as remote.
		return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
	}

	/** True when the uri means something outside the app, so it is shown with the title. */
	boolean isUrlShown() {
		// REMOTE and STREAM items both show the uri.
		return !isAsset();
	}

	boolean isSameAs(AudioItem other) {
		// Needs the same uri and title. A null title matches only a null title, and an item with
		// no uri matches nothing, itself included.
		return other != null && uri != null && uri.equals(other.uri) && TextUtils.equals(title, other.title);
	}

	static boolean areSame(AudioItem a, AudioItem b) {
		// Identity is checked first, so two nulls, or the same object even with no uri, count as
		// the same.
		return a == b || (a != null && a.isSameAs(b));
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(title);
		out.writeString(description);
		out.writeString(uri);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
		// Written by name, so source must not be null. createFromParcel reads the fields in
		// exactly this order.
		out.writeString(source.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			AudioItem item = new AudioItem();
			item.title = in.readString();
			item.description = in.readString();
			item.uri = in.readString();
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			// valueOf needs the exact name written above; any other string throws
			// IllegalArgumentException.
			item.source = SourceType.valueOf(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
