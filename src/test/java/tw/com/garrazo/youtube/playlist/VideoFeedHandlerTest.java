/*
 * Runs hand-written video feeds through VideoFeedHandler with a SAX reader. The tests check which
 * entries it drops, which thumbnail, stream and position it keeps, and that text split by entities
 * and whitespace is joined.
 */
package tw.com.garrazo.youtube.playlist;

import static org.junit.Assert.assertEquals;

import java.io.StringReader;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class VideoFeedHandlerTest extends AppTestCase {

	@Test
	public void dropsRemovedVideosAndKeepsTheDefaultThumbnailAndTheFormat6Stream() throws Exception {
		String feed = "<feed xmlns='http://www.w3.org/2005/Atom' xmlns:openSearch='http://a9.com/-/spec/opensearch/1.1/'"
				+ " xmlns:yt='http://gdata.youtube.com/schemas/2007' xmlns:media='http://search.yahoo.com/mrss/'>"
				+ "<openSearch:totalResults>2</openSearch:totalResults>"
				+ "<entry><title>Removed</title><media:group><yt:duration seconds='0'/></media:group></entry>"
				+ "<entry><title>Kept</title><media:group>"
				+ "<media:content url='rtsp://a/1.3gp' yt:format='1'/><media:content url='rtsp://a/6.3gp' yt:format='6'/>"
				+ "<media:thumbnail url='http://i/vi/x/hqdefault.jpg'/><media:thumbnail url='http://i/vi/x/default.jpg'/>"
				+ "<media:thumbnail url='http://i/vi/x/1.jpg'/><yt:duration seconds='61'/></media:group>"
				+ "<yt:position>7</yt:position></entry></feed>";
		VideoFeedHandler handler = new VideoFeedHandler();
		XMLReader reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
		reader.setContentHandler(handler);
		reader.parse(new InputSource(new StringReader(feed)));
		// totalResults stays 2, as the feed says, although the entry with zero seconds is dropped.
		// Of three thumbnails only the default.jpg one is kept, and of two streams the one with
		// yt:format 6.
		assertEquals(2, handler.totalResults);
		assertEquals(1, handler.getVideoEntries().size());
		VideoEntry kept = handler.getVideoEntries().get(0);
		assertEquals("Kept", kept.title);
		assertEquals("http://i/vi/x/default.jpg", kept.thumbnailUrl);
		assertEquals("rtsp://a/6.3gp", kept.streamingUrl);
		assertEquals(7, kept.position);
	}

	@Test
	public void readsAnIndentedFeedWhoseTextComesInPieces() throws Exception {
		String feed = "<feed xmlns='http://www.w3.org/2005/Atom' xmlns:openSearch='http://a9.com/-/spec/opensearch/1.1/'"
				+ " xmlns:yt='http://gdata.youtube.com/schemas/2007' xmlns:media='http://search.yahoo.com/mrss/'>\n"
				+ "  <openSearch:totalResults>1</openSearch:totalResults>\n  <entry>\n    <title>Rice &amp; eggs</title>\n"
				+ "    <media:group>\n      <yt:duration seconds='412'/>\n    </media:group>\n    <yt:position>2</yt:position>\n  </entry>\n</feed>\n";
		VideoFeedHandler handler = new VideoFeedHandler();
		// A SAX reader may hand Rice &amp; eggs over in several characters calls around the
		// entity, and also passes the newlines between elements; the handler must join the title's
		// pieces and keep the whitespace out.
		parse(handler, feed);
		assertEquals(1, handler.totalResults);
		assertEquals("Rice & eggs", handler.getVideoEntries().get(0).title);
		assertEquals(2, handler.getVideoEntries().get(0).position);
	}
}
