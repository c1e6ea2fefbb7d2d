/*
 * Plain holder for one playlist's fields, with summary defaulting empty.
 */
package tw.com.garrazo.youtube.playlist;

public class PlayList {
	String title;
	String summary = "";
	String updated;
	String published;
	String playlistId;
	String id;
	String author;
	String content;
	String countHint;
}
