/*
 * Drives YouTubeSearchActivity by typing a keyword and pressing the search button. It checks paged
 * results, a search replaced while its first page is pending, the empty-keyword dialog, the
 * playlist feed handler fed straight from XML, the keyword history kept by KeywordDbAdapter, and
 * the favorites and author context actions. Results appear only after a wait, since feed requests
 * are answered only while the network is open.
 */
package tw.com.garrazo.youtube.playlist;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class SearchActivityTest extends AppTestCase {

	static YouTubeSearchActivity search(String keyword) {
		YouTubeSearchActivity activity = launch(YouTubeSearchActivity.class, intent(YouTubeSearchActivity.class)).get();
		search(activity, keyword);
		return activity;
	}

	static void search(YouTubeSearchActivity activity, String keyword) {
		((AutoCompleteTextView) activity.findViewById(R.id.keyword)).setText(keyword);
		activity.findViewById(R.id.searchBtn).performClick();
	}

	/**
	 * Reads the keyword column of each remaining row in cursor order, then closes the cursor, so a
	 * cursor passed in cannot be read again.
	 */
	static List<String> keywords(Cursor cursor) {
		List<String> keywords = new ArrayList<String>();
		while (cursor.moveToNext())
			keywords.add(cursor.getString(cursor.getColumnIndex("keyword")));
		cursor.close();
		return keywords;
	}

	@Test
	public void searchShowsTheResultsAndPages() throws Exception {
		// The upper-case keyword still finds playlists, because the local feed server compares
		// lower-cased titles and summaries.
		YouTubeSearchActivity activity = search("MIX");
		ListView list = activity.findViewById(R.id.searchedPlayListEntryList);
		// Eleven rows with one footer are a first page of ten playlists plus the loading footer;
		// the heading's 11 is the feed's total, not the row count.
		waitFor(() -> list.getCount() == 11 && activity.updateThread == null);
		assertEquals("Search「MIX」: 11 results", text(activity, R.id.searchResults));
		assertEquals(1, list.getFooterViewsCount());
		assertEquals("Travel & tea", activity.playlistEntries.get(3).summary);

		scrollToEndBetweenFrames(list, () -> activity.updateThread);
		waitFor(() -> activity.playlistEntries.size() == 11);
		assertEquals("Morning mix", activity.playlistEntries.get(10).title);
		waitFor(() -> list.getFooterViewsCount() == 0);

		shadowOf(list).performItemClick(0);
		Intent videos = nextStarted(activity);
		assertEquals(YouTubeVideoListActivity.class.getName(), videos.getComponent().getClassName());
		// numOfVideos is the playlist's countHint, which the local server sets to the number of
		// its videos, 2 for the first result.
		assertEquals(2, videos.getIntExtra("numOfVideos", 0));
	}

	@Test
	public void aKeywordGivenWhileAPageLoadsGetsItsOwnResults() throws Exception {
		// No wait comes between the two searches, so the mix request is still held when cooking is
		// entered; the results must be cooking's two playlists and not a late mix page.
		YouTubeSearchActivity activity = search("mix");
		search(activity, "cooking");
		waitFor(() -> activity.playlistEntries.size() == 2 && activity.updateThread == null);
		assertEquals("Cooking basics", activity.playlistEntries.get(0).title);
		assertEquals("Search「cooking」: 2 results", text(activity, R.id.searchResults));
	}

	@Test
	public void emptyKeywordGivesTheErrorDialog() {
		YouTubeSearchActivity activity = search("");
		assertEquals("Please enter a keyword.", shadowOf(dialog()).getMessage().toString());
		assertEquals(0, activity.playlistEntries.size());
	}

	@Test
	public void repeatedPlaylistsAreDroppedAndAnIndentedFeedIsRead() throws Exception {
		YouTubeSearchActivity activity = launch(YouTubeSearchActivity.class, intent(YouTubeSearchActivity.class)).get();
		String entry = "<entry><title>Cooking basics</title><yt:countHint>12</yt:countHint><yt:playlistId>PLa01</yt:playlistId></entry>";
		String feed = "<feed xmlns='http://www.w3.org/2005/Atom' xmlns:openSearch='http://a9.com/-/spec/opensearch/1.1/' xmlns:yt='http://gdata.youtube.com/schemas/2007'>"
				+ "<openSearch:totalResults>2</openSearch:totalResults>" + entry + entry + "</feed>";
		// PlayListFeedHandler is an inner class and needs an activity instance, but the parse
		// reads only the string, with no network.
		YouTubeSearchActivity.PlayListFeedHandler handler = activity.new PlayListFeedHandler();
		XMLReader reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
		reader.setContentHandler(handler);
		reader.parse(new InputSource(new StringReader(feed)));
		// The total is read from the feed, so it stays 2 although the second entry, which has the
		// same playlistId, is dropped.
		assertEquals(2, handler.totalResults);
		assertEquals(1, handler.getPlayListEntries().size());
		assertEquals("12", handler.getPlayListEntries().get(0).countHint);

		handler = activity.new PlayListFeedHandler();
		parse(handler, INDENTED_PLAYLISTS);
		assertEquals(1, handler.totalResults);
		assertEquals("Trains & mountains", handler.getPlayListEntries().get(0).summary);
		assertEquals("PLa03", handler.getPlayListEntries().get(0).playlistId);
	}

	@Test
	public void keywordHistoryIsNewestFirstWithoutRepeatsAndSuggestsByPrefix() throws Exception {
		YouTubeSearchActivity activity = search("mix");
		search(activity, "cooking");
		search(activity, "mix");
		// Searching mix again moves it to the front instead of adding a second row.
		assertEquals(List.of("mix", "cooking"), keywords(new KeywordDbAdapter(activity).getAllKeywordEntries()));

		((AutoCompleteTextView) activity.findViewById(R.id.keyword)).setText("co");
		// Typing co filters the suggestion cursor by prefix, which leaves only cooking.
		assertEquals(1, activity.keywordCursor.getCount());
		assertEquals("cooking", activity.keywordAdapter.convertToString((Cursor) activity.keywordAdapter.getItem(0)));
	}

	@Test
	public void keywordHistoryKeepsAtMostOneHundred() {
		KeywordDbAdapter history = new KeywordDbAdapter(launch(YouTubeSearchActivity.class, intent(YouTubeSearchActivity.class)).get());
		// The loop fills the history with k0 to k99, newest first. Entering k5 again moves it to
		// the front without growing the list, so k0 stays last. Adding new then drops the oldest
		// entry, k0, which leaves k1 last.
		for (int i = 0; i < KeywordDbAdapter.MAX_LENGTH; i++)
			history.insertKeywordEntry("k" + i);
		history.insertKeywordEntry("k5");
		List<String> kept = keywords(history.getAllKeywordEntries());
		assertEquals(100, kept.size());
		assertEquals("k5", kept.get(0));
		assertEquals(1, kept.stream().filter("k5"::equals).count());
		assertEquals("k0", kept.get(99));

		history.insertKeywordEntry("new");
		kept = keywords(history.getAllKeywordEntries());
		assertEquals(100, kept.size());
		assertEquals("new", kept.get(0));
		assertEquals("k1", kept.get(99));
	}

	@Test
	public void addsAResultToFavoritesOnceAndOpensTheAuthorsPlaylists() throws Exception {
		YouTubeSearchActivity activity = search("cooking");
		waitFor(() -> activity.playlistEntries.size() == 2);
		activity.onContextItemSelected(contextItem(1, 1));
		assertEquals("The playlist is added to favorites", ShadowToast.getTextOfLatestToast());
		// Adding the same playlist a second time shows no toast and stores no second row.
		activity.onContextItemSelected(contextItem(1, 1));
		assertEquals(1, ShadowToast.shownToastCount());
		Cursor saved = new DbAdapter(activity).getPlayListEntry("PLb01");
		assertEquals(1, saved.getCount());
		saved.close();

		activity.onContextItemSelected(contextItem(2, 1));
		Intent author = nextStarted(activity);
		assertEquals(YouTubePlaylistActivity.class.getName(), author.getComponent().getClassName());
		assertEquals("bob", author.getStringExtra("playlistOwnerId"));
	}
}
