/*
 * Turns a video feed document into a list of VideoEntry objects as a SAX parser calls it.
 * startDocument makes a fresh list. startElement opens a new entry at the entry root element and
 * fills the fields that come from attributes. characters fills the fields that come from text,
 * keyed by the element name remembered in localName. endElement keeps a finished entry only if its
 * duration is above zero. The caller reads getVideoEntries and totalResults after parse returns.
 */
package tw.com.garrazo.youtube.playlist;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

class VideoFeedHandler extends DefaultHandler {
	static final boolean DEBUG = false;
	/**
	 * Replaced on each startDocument, so a handler reused for a second parse starts with an empty
	 * list.
	 */
	List<VideoEntry> videoEntries;
	/**
	 * Taken from the text of a totalResults element at any depth; stays 0 if the feed has none.
	 */
	int totalResults;
	String localName = "";
	/**
	 * Text of the current element so far; SAX may deliver it in more than one chunk.
	 */
	String text = "";
	/**
	 * True from the entry root start tag to its end tag; only then are text fields and the
	 * streaming URL written.
	 */
	boolean isInEntry = false;

	/**
	 * Replaced at every entry root start tag, so attribute-based fields always go to the entry
	 * opened last.
	 */
	VideoEntry videoEntry;

	public List<VideoEntry> getVideoEntries() {
		return videoEntries;
	}

	@Override
	public void startDocument() {
		videoEntries = new ArrayList<VideoEntry>();
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) {

		// Kept so characters() knows which element its text belongs to. It is cleared on end tags,
		// so whitespace after a closing tag is matched against no element.
		this.localName = localName;
		// Resetting here means characters accumulates only this element's text, e.g. chunks
		// "Hello" and " world" give "Hello world".
		text = "";
		if (localName.equals(VideoEntry.ELEMENT_ROOT)) {
			videoEntry = new VideoEntry();
			isInEntry = true;
		} else {
			if (localName.equals(VideoEntry.ELEMENT_PLAYER)) {
				String player = attributes.getValue("url");
				videoEntry.contentUrl = player;
			} else if (localName.equals(VideoEntry.ELEMENT_THUMBNAIL)) {
				String thumbnail = attributes.getValue("url");
				try {
					URI uriPath = new URI(thumbnail);
					// The file name is the path after the last slash, e.g. a path ending
					// "/abc/0.jpg" gives "0.jpg"; both accepted names write thumbnailUrl, so when
					// both appear the later one in the feed wins.
					String fileName = uriPath.getPath().substring(
							uriPath.getPath().lastIndexOf("/") + 1);
					if (fileName.equals("default.jpg")) {
						videoEntry.thumbnailUrl = thumbnail;
					} else if (fileName.equals("0.jpg")) {
						videoEntry.thumbnailUrl = thumbnail;
					}
				} catch (URISyntaxException e) {
					// A malformed thumbnail URI is printed and skipped, leaving thumbnailUrl as it
					// was.
					e.printStackTrace();
				}
			} else if (localName.equals("content")) {
				int length = attributes.getLength();
				// Defaults to "1" so content without a format attribute never passes the check
				// below.
				String format = "1";
				String url = attributes.getValue("url");

				// The format attribute is found by local name and read with its own namespace URI,
				// because getValue(String) looks up the qualified name, which may carry a prefix.
				for (int i = 0; i < length; i++) {
					String lname = attributes.getLocalName(i);
					if (lname.equals("format")) {
						format = attributes.getValue(
								attributes.getURI(i), lname);
					}
				}

				if (isInEntry && format.equals("6")) {
					videoEntry.streamingUrl = url;
				}
				return;
			} else if (localName.equals("rating")) {
				String rating = null;

				// A rating element with no attributes or no average attribute leaves rating
				// unchanged.
				if (attributes.getLength() > 0) {
					rating = attributes.getValue("average");
					if (rating != null) {
						videoEntry.rating = Float.parseFloat(rating);
					} else {
						return;
					}
				} else {
					return;
				}
			} else if (localName.equals("duration")) {
				String duration = attributes.getValue("seconds");
				videoEntry.duration = Integer.parseInt(duration);
			} else if (localName.equals("link")) {
				String rel = attributes.getValue("rel");
				if (rel.equals(VideoEntry.ATTRIBUTE_REL_ID)) {
					videoEntry.relatedUrl = attributes.getValue("href");
				}
			} else if (localName.equals("category")) {
				String scheme = attributes.getValue("scheme");
				if (scheme.equals(VideoEntry.ATTRIBUTE_CATEGORY_ID)) {
					videoEntry.category = attributes.getValue("label");
				}
			} else if (localName.equals("statistics")) {
				String viewCount = attributes.getValue("viewCount");
				// A missing or empty viewCount leaves the field at its old value instead of
				// reaching parseInt.
				if (viewCount != null && viewCount.length() > 0) {
					videoEntry.viewCount = Integer.parseInt(viewCount);
				}
			} else if (localName.equals("published")) {
				// Text inside an uploaded or published element later overwrites this attribute
				// value in characters.
				videoEntry.published = attributes.getValue("published");
			}
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		this.localName = "";
		if (localName.equals(VideoEntry.ELEMENT_ROOT)) {
			// Entries whose duration stayed 0 (no duration element, or seconds of 0) are dropped.
			if (videoEntry.duration > 0) {
				videoEntries.add(videoEntry);
			}
			isInEntry = false;
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		// SAX may deliver the text in more than one chunk, so each field takes the text so far.
		text += new String(ch, start, length);
		// Reparsed on every chunk, so a number split across chunks ends with its full value after
		// the last one.
		if (localName.equals("totalResults")) {
			totalResults = Integer.parseInt(text);
		}

		// Feed-level elements such as a title outside any entry are ignored for entry fields.
		if (isInEntry) {
			if (localName.equals(VideoEntry.ELEMENT_ID)) {
				videoEntry.id = text;
			} else if (localName.equals(VideoEntry.ELEMENT_TITLE)) {
				videoEntry.title = text;
			} else if (localName.equals(VideoEntry.ELEMENT_DESCRIPTION)) {
				videoEntry.description = text;
			} else if (localName.equals(VideoEntry.ELEMENT_VIDEO_ID)) {
				videoEntry.videoId = text;
			} else if (localName.equals(VideoEntry.ELEMENT_NAME_ID)) {
				videoEntry.author = text;
			} else if (localName.equals("uploaded") || localName.equals("published")) {
				videoEntry.published = text;
			} else if (localName.equals("position")) {
				String position = text;

				// An empty position is skipped so parseInt never sees "".
				if (position != null && position.length() > 0) {
					videoEntry.position = Integer.parseInt(position);
				}
			}
		}
	}
}
