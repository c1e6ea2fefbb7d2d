package host;

import android.os.Looper;

import java.io.IOException;
import java.net.URL;
import java.net.UnknownHostException;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

/**
 * Stand-in for the device's network: every https address that the app names is sent, over plain
 * http, to the feed service's stand-in on this machine, so no request leaves it. Set once a JVM.
 * As a device's network is slower than its frames, an app thread's request goes out only while
 * the main thread waits in Host.waitFor. While Host.offline is set, every request fails.
 */
public class FeedRouter implements URLStreamHandlerFactory {
	private final int port;

	public FeedRouter(int port) {
		this.port = port;
	}

	@Override
	public URLStreamHandler createURLStreamHandler(String protocol) {
		if (!protocol.equals("https"))
			return null;
		return new URLStreamHandler() {
			@Override
			protected URLConnection openConnection(URL url) throws IOException {
				if (Looper.myLooper() != Looper.getMainLooper())
					Host.awaitNetwork();
				if (Host.offline)
					throw new UnknownHostException(url.getHost());
				return new URL("http", "127.0.0.1", port, url.getFile()).openConnection();
			}
		};
	}
}
