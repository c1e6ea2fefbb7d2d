/*
 * Serves Atom feeds, HTML watch pages and JPEG thumbnails over HTTP on the loopback address. Each
 * answer is computed from videos and playlists read once from the data file into an ordered map
 * and a list. handle splits the request path and chooses the answer by segment count and names: a
 * user's playlists, playlist search on title or summary ignoring case, a playlist's videos
 * numbered by position, related videos of the same category, a watch page or a thumbnail. Any
 * other path, and a user with no playlists, gets 404. Both feeds go through page, which writes the
 * feed head with the total and cuts the list by start-index and max-results, 1 and 25 by default.
 */
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Stand-in for the video feed service that the app names, which is gone: an in-process HTTP server
 * on 127.0.0.1 and a free port that computes every answer from a data file (stubs/feed-data.txt,
 * or the file that the feed.data system property names). It answers a user's playlists, playlist
 * search, a playlist's videos, related videos, watch pages and thumbnails, in the form that the
 * app's SAX handlers and PlayerActivity.getVideoPath read. Feeds are written with no whitespace
 * between elements, as the service wrote them.
 */
public class FeedServer {
	static final String NAMESPACES = " xmlns='http://www.w3.org/2005/Atom' xmlns:openSearch='http://a9.com/-/spec/opensearch/1.1/'"
			+ " xmlns:yt='http://gdata.youtube.com/schemas/2007' xmlns:media='http://search.yahoo.com/mrss/' xmlns:gd='http://schemas.google.com/g/2005'";

	static class Video {
		String id, title, description, author, uploaded, category;
		int seconds, views;
		String rating;
		String[] itags;
	}

	static class Playlist {
		String id, owner, title, summary, published;
		List<Video> videos = new ArrayList<Video>();
	}

	final Map<String, Video> videos = new LinkedHashMap<String, Video>();
	final List<Playlist> playlists = new ArrayList<Playlist>();
	HttpServer server;

	/**
	 * Reads the data file: lines "video|id|title|description|author|seconds|uploaded|rating|views|
	 * category|itags" and "playlist|id|owner|title|summary|published|video ids"; # starts a comment.
	 */
	public FeedServer(File data) throws IOException {
		for (String line : Files.readAllLines(data.toPath(), StandardCharsets.UTF_8)) {
			String[] f = line.split("\\|");
			if (f[0].equals("video")) {
				Video v = new Video();
				v.id = f[1];
				v.title = f[2];
				v.description = f[3];
				v.author = f[4];
				v.seconds = Integer.parseInt(f[5]);
				v.uploaded = f[6];
				v.rating = f[7];
				v.views = Integer.parseInt(f[8]);
				v.category = f[9];
				v.itags = f[10].split(" ");
				videos.put(v.id, v);
			} else if (f[0].equals("playlist")) {
				Playlist p = new Playlist();
				p.id = f[1];
				p.owner = f[2];
				p.title = f[3];
				p.summary = f[4];
				p.published = f[5];
				for (String id : f[6].split(" "))
					p.videos.add(videos.get(id));
				playlists.add(p);
			}
		}
	}

	/**
	 * Starts serving and returns the port.
	 */
	public int start() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::handle);
		server.start();
		return server.getAddress().getPort();
	}

	void handle(HttpExchange exchange) throws IOException {
		String[] path = exchange.getRequestURI().getPath().split("/");
		Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
		byte[] body = null;
		String type = "application/atom+xml; charset=UTF-8";
		if (path.length == 6 && path[3].equals("users") && path[5].equals("playlists")) {
			List<Playlist> found = new ArrayList<Playlist>();
			for (Playlist p : playlists)
				if (p.owner.equals(path[4]))
					found.add(p);
			if (!found.isEmpty())
				body = playlistFeed(found, query);
		} else if (path.length == 5 && path[3].equals("playlists") && path[4].equals("snippets")) {
			String keyword = query.getOrDefault("q", "").toLowerCase(Locale.ROOT);
			List<Playlist> found = new ArrayList<Playlist>();
			for (Playlist p : playlists)
				if (p.title.toLowerCase(Locale.ROOT).contains(keyword) || p.summary.toLowerCase(Locale.ROOT).contains(keyword))
					found.add(p);
			body = playlistFeed(found, query);
		} else if (path.length == 5 && path[3].equals("playlists")) {
			for (Playlist p : playlists)
				if (p.id.equals(path[4]) && body == null)
					body = videoFeed(p.videos, query, true);
		} else if (path.length == 6 && path[3].equals("videos") && path[5].equals("related") && videos.containsKey(path[4])) {
			Video video = videos.get(path[4]);
			List<Video> related = new ArrayList<Video>();
			for (Video v : videos.values())
				if (v != video && v.category.equals(video.category))
					related.add(v);
			body = videoFeed(related, query, false);
		} else if (path.length == 2 && path[1].equals("watch") && videos.containsKey(query.get("v"))) {
			type = "text/html; charset=UTF-8";
			body = watchPage(videos.get(query.get("v")));
		} else if (path.length == 4 && path[1].equals("vi") && videos.containsKey(path[2])) {
			type = "application/octet-stream";
			body = thumbnail(path[2]);
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		if (body == null) {
			exchange.sendResponseHeaders(404, -1);
		} else {
			exchange.sendResponseHeaders(200, body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		}
		exchange.close();
	}

	static Map<String, String> query(String raw) {
		Map<String, String> query = new HashMap<String, String>();
		if (raw != null)
			for (String pair : raw.split("&")) {
				int i = pair.indexOf('=');
				if (i > 0)
					query.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
			}
		return query;
	}

	/**
	 * The page of items that start-index (from 1) and max-results cut, with the feed's head.
	 */
	static <T> List<T> page(List<T> items, Map<String, String> query, StringBuilder feed) {
		int start = Integer.parseInt(query.getOrDefault("start-index", "1"));
		int max = Integer.parseInt(query.getOrDefault("max-results", "25"));
		feed.append("<?xml version='1.0' encoding='UTF-8'?><feed").append(NAMESPACES).append(">")
				.append("<openSearch:totalResults>").append(items.size()).append("</openSearch:totalResults>")
				.append("<openSearch:startIndex>").append(start).append("</openSearch:startIndex>")
				.append("<openSearch:itemsPerPage>").append(max).append("</openSearch:itemsPerPage>");
		int from = Math.min(Math.max(start, 1) - 1, items.size());
		return items.subList(from, Math.min(from + Math.max(max, 0), items.size()));
	}

	byte[] playlistFeed(List<Playlist> found, Map<String, String> query) {
		StringBuilder feed = new StringBuilder();
		for (Playlist p : page(found, query, feed)) {
			feed.append("<entry><id>tag:youtube.com,2008:playlist:").append(p.id).append("</id>")
					.append("<published>").append(p.published).append("</published>")
					.append("<updated>").append(p.published).append("</updated>")
					.append("<title>").append(escape(p.title)).append("</title>")
					.append("<summary>").append(escape(p.summary)).append("</summary>")
					.append("<content type='application/atom+xml;type=feed' src='https://gdata.youtube.com/feeds/api/playlists/").append(p.id).append("?v=2'/>")
					.append("<author><name>").append(escape(p.owner)).append("</name></author>")
					.append("<yt:countHint>").append(p.videos.size()).append("</yt:countHint>")
					.append("<yt:playlistId>").append(p.id).append("</yt:playlistId></entry>");
		}
		return feed.append("</feed>").toString().getBytes(StandardCharsets.UTF_8);
	}

	byte[] videoFeed(List<Video> list, Map<String, String> query, boolean withPosition) {
		StringBuilder feed = new StringBuilder();
		List<Video> page = page(list, query, feed);
		int position = Integer.parseInt(query.getOrDefault("start-index", "1"));
		for (Video v : page) {
			feed.append("<entry><id>tag:youtube.com,2008:video:").append(v.id).append("</id>")
					.append("<title>").append(escape(v.title)).append("</title>")
					.append("<link rel='http://gdata.youtube.com/schemas/2007#video.related' href='https://gdata.youtube.com/feeds/api/videos/").append(v.id).append("/related?v=2'/>")
					.append("<category scheme='http://gdata.youtube.com/schemas/2007/categories.cat' term='")
					.append(escape(v.category)).append("' label='").append(escape(v.category)).append("'/>")
					.append("<author><name>").append(escape(v.author)).append("</name></author>")
					.append("<gd:rating average='").append(v.rating).append("' max='5' min='1'/>")
					.append("<yt:statistics viewCount='").append(v.views).append("'/>")
					.append("<media:group><media:content url='rtsp://v1.cache.youtube.com/").append(v.id)
					.append(".3gp' type='video/3gpp' yt:format='6'/>")
					.append("<media:description>").append(escape(v.description)).append("</media:description>")
					.append("<media:player url='https://www.youtube.com/watch?v=").append(v.id).append("'/>")
					.append("<media:thumbnail url='https://i.ytimg.com/vi/").append(v.id).append("/default.jpg'/>")
					.append("<yt:duration seconds='").append(v.seconds).append("'/>")
					.append("<yt:uploaded>").append(v.uploaded).append("</yt:uploaded>")
					.append("<yt:videoid>").append(v.id).append("</yt:videoid></media:group>");
			if (withPosition)
				feed.append("<yt:position>").append(position++).append("</yt:position>");
			feed.append("</entry>");
		}
		return feed.append("</feed>").toString().getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * A watch page whose url_encoded_fmt_stream_map lists one stream for each of the video's itags.
	 */
	byte[] watchPage(Video v) {
		StringBuilder streams = new StringBuilder();
		for (String itag : v.itags) {
			if (streams.length() > 0)
				streams.append(',');
			streams.append("url=").append(URLEncoder.encode("https://www.youtube.com/videoplayback?id=" + v.id + "&itag=" + itag, StandardCharsets.UTF_8))
					.append("\\u0026quality=medium\\u0026itag=").append(itag);
		}
		return ("<html><head><title>" + escape(v.title) + "</title></head><body><script>var ytplayer = {\"args\": "
				+ "{\"url_encoded_fmt_stream_map\": \"" + streams + "\", \"status\": \"ok\"}};</script></body></html>").getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * A 120x90 picture in a colour of the video's own.
	 */
	static byte[] thumbnail(String videoId) throws IOException {
		BufferedImage image = new BufferedImage(120, 90, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics graphics = image.getGraphics();
		graphics.setColor(new Color(videoId.hashCode() & 0xffffff));
		graphics.fillRect(0, 0, 120, 90);
		graphics.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", out);
		return out.toByteArray();
	}

	static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace("'", "&apos;");
	}
}
