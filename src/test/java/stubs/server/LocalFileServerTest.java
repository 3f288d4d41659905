package stubs.server;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LocalFileServerTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void answersTheAppsHostThroughTheProxySetting() throws Exception {
		File file = new File(folder.newFolder("checkUpdate", "EpiReader"), "1.json");
		FileOutputStream out = new FileOutputStream(file);
		out.write("[{\"version\":2}]".getBytes("UTF-8"));
		out.close();
		LocalFileServer server = new LocalFileServer(folder.getRoot());
		server.proxyHttp();
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL("http://updates.example/checkUpdate/EpiReader/1.json").openConnection();
			assertEquals(200, conn.getResponseCode());
			assertEquals("[{\"version\":2}]", new Scanner(conn.getInputStream(), "UTF-8").useDelimiter("\\A").next());
		} finally {
			server.stop();
		}
	}
}
