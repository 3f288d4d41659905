// Stand-in for the app's servers (update check JSON, font files, web store pages, book files): serves a folder's files by URL path on 127.0.0.1, also as the JVM's HTTP proxy.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;

/**
 * A request for http://ANY.HOST/a/b.json (proxy form) or /a/b.json gets the file ROOT/a/b.json,
 * whatever the host; other paths get 404. proxyHttp() sets http.proxyHost and http.proxyPort, so
 * the app's http:// URLs reach this server unchanged; stop() clears them again.
 * Run alone: java stubs.server.LocalFileServer ROOT PORT, then start the app's JVM with
 * -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT.
 */
public class LocalFileServer {

	private final File mRoot;
	private final HttpServer mServer;

	/** Serves root on the given port of 127.0.0.1 (0: a free port) until stop(). */
	public LocalFileServer(File root, int port) throws IOException {
		mRoot = root.getCanonicalFile();
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		mServer.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				serve(exchange);
			}
		});
		// no executor: one thread answers the requests in turn
		mServer.start();
	}

	public LocalFileServer(File root) throws IOException {
		this(root, 0);
	}

	public int getPort() {
		return mServer.getAddress().getPort();
	}

	public void proxyHttp() {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(getPort()));
	}

	public void stop() {
		if (String.valueOf(getPort()).equals(System.getProperty("http.proxyPort"))) {
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
		}
		mServer.stop(0);
	}

	private void serve(HttpExchange exchange) throws IOException {
		try {
			File file = new File(mRoot, exchange.getRequestURI().getPath()).getCanonicalFile();
			if (!file.isFile() || !file.getPath().startsWith(mRoot.getPath() + File.separator)) {
				exchange.sendResponseHeaders(404, -1);
				return;
			}
			String type = URLConnection.guessContentTypeFromName(file.getName());
			exchange.getResponseHeaders().set("Content-Type", type != null ? type : "application/octet-stream");
			exchange.sendResponseHeaders(200, file.length());
			InputStream in = new FileInputStream(file);
			OutputStream out = exchange.getResponseBody();
			try {
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
				}
			} finally {
				in.close();
			}
		} finally {
			exchange.close();
		}
	}

	public static void main(String[] args) throws IOException {
		LocalFileServer server = new LocalFileServer(new File(args[0]), Integer.parseInt(args[1]));
		System.out.println("serving " + server.mRoot + " on 127.0.0.1:" + server.getPort());
	}
}
