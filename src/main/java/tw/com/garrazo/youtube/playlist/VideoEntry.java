package tw.com.garrazo.youtube.playlist;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One video from the feed, passed between activities as a Parcelable.
 */
public class VideoEntry implements Parcelable {

	public static String ELEMENT_ROOT = "entry";
	public static String ELEMENT_ID = "id";
	public static String ELEMENT_TITLE = "title";
	public static String ELEMENT_DESCRIPTION = "description";
	public static String ELEMENT_PLAYER = "player";

	public static String ELEMENT_VIDEO_ID = "videoid";
	public static String ELEMENT_THUMBNAIL = "thumbnail";
	public static String ELEMENT_T_ID = "t";
	public static String ELEMENT_NAME_ID = "name";

	/**
	 * Attribute values used to pick the feed's related-videos link and its category entry.
	 */
	public static String ATTRIBUTE_REL_ID = "http://gdata.youtube.com/schemas/2007#video.related";
	public static String ATTRIBUTE_CATEGORY_ID = "http://gdata.youtube.com/schemas/2007/categories.cat";

	String id;
	String title = "";
	String description = "";
	String thumbnailUrl;
	String contentUrl;
	String streamingUrl;
	String videoId;
	String t;
	String videoExtensionName;
	int viewCount;
	int duration;
	float rating;
	int position;
	String author ="";
	String published;
	String relatedUrl;
	String category;
	int format;
	Bitmap thumbnail;

	/**
	 * These download fields and videoExtensionName, position and format are not written to the
	 * parcel, so a copy comes back with their defaults.
	 */
	long downloadTimeMillis;
	long downloadedBytes = 0;
	long mediaLen = 0;
	int state = 0;
	String fileName = "";

	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		/**
		 * Create a new instance of the Parcelable class, instantiating it from
		 * the given Parcel whose data had previously been written by
		 * Parcelable.writeToParcel().
		 */
		public VideoEntry createFromParcel(Parcel in) {
			return new VideoEntry(in);
		}

		public VideoEntry[] newArray(int size) {
			return new VideoEntry[size];
		}
	};

	public VideoEntry() {
	}
	
	/**
	 * Reads fields in exactly the order writeToParcel writes them; both methods must change
	 * together.
	 */
	public VideoEntry(Parcel in) {

		id = in.readString();
		title = in.readString();
		description = in.readString();
		thumbnailUrl = in.readString();
		contentUrl = in.readString();
		streamingUrl = in.readString();
		videoId = in.readString();
		t = in.readString();
		viewCount = in.readInt();
		duration = in.readInt();
		rating = in.readFloat();	
		author = in.readString();
		published = in.readString();
		relatedUrl = in.readString();
		category = in.readString();
		// The bitmap travels in the parcel, so a large thumbnail adds to the size of the intent.
		thumbnail = (Bitmap) in.readValue(null);
		
		
	}

	/**
	 * Describe the kind of special objects contained in this Parcelable's
	 * marshaled representation
	 * 
	 * @return a bitmask indicating the set of special object types marshalled
	 *         by the Parcelable.
	 */
	public int describeContents() {
		return 0;
	}

	/**
	 * Flatten this object in to a Parcel
	 * 
	 * @param dest
	 *            The Parcel in which the object should be written.
	 * @param flags
	 *            Additional flags about how the object should be written. May
	 *            be 0 or PARCELABLE_WRITE_RETURN_VALUE.
	 */
	
	public void writeToParcel(Parcel dest, int flags) {
		
		dest.writeString(id);
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(thumbnailUrl);
		dest.writeString(contentUrl);
		dest.writeString(streamingUrl);
		dest.writeString(videoId);
		dest.writeString(t);
		dest.writeInt(viewCount);
		dest.writeInt(duration);
		dest.writeFloat(rating);
		dest.writeString(author);
		dest.writeString(published);
		dest.writeString(relatedUrl);
		dest.writeString(category);
		dest.writeValue(thumbnail);
		
		
	}
}
