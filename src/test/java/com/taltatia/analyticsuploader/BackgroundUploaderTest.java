/*
 * Runs BackgroundUploader once per test through Robolectric against a loopback HTTP server, then
 * checks what the server received, which files remain in the cache and uploading folders, and the
 * service's last log message. Each test starts the server with serve, writes its files into a
 * fresh cache folder, and relies on stop to shut the server down afterwards.
 */
package com.taltatia.analyticsuploader;

import static org.junit.Assert.*;

import android.content.Intent;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class BackgroundUploaderTest {
	@Rule public TemporaryFolder temp = new TemporaryFolder();
	/**
	 * The server handler adds bodies on its own thread while the test reads them, so a
	 * copy-on-write list is used.
	 */
	private final List<String> bodies = new CopyOnWriteArrayList<>();
	private HttpServer server;
	private File cache, uploading;

	// A loopback server that keeps each POST body and answers it with the given code
	private String serve(int code) throws Exception {
		// Port 0 lets the system pick a free port, which serve reads back to build the URL.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			if (exchange.getRequestMethod().equals("POST")) bodies.add(new String(exchange.getRequestBody().readAllBytes()));
			// A length of -1 sends the status code with no response body.
			exchange.sendResponseHeaders(code, -1);
			exchange.close();
		});
		server.start();
		return "http://localhost:" + server.getAddress().getPort() + "/";
	}

	@After
	public void stop() {
		server.stop(0);
	}

	// Caches the given files and runs the service on them as IntentService would
	private void upload(String url, String... contents) throws Exception {
		cache = temp.newFolder("cache");
		uploading = temp.newFolder("uploading");
		// Files are named f0, f1 and so on, in argument order.
		for (int i = 0; i < contents.length; i++) Files.writeString(new File(cache, "f" + i).toPath(), contents[i]);
		uploadFrom(cache.getPath(), url);
	}

	private void uploadFrom(String cacheDirectory, String url) {
		Intent intent = new Intent().putExtra("cacheDirectory", cacheDirectory)
			.putExtra("uploadingDirectory", uploading.getPath()).putExtra("url", url);
		Robolectric.buildIntentService(BackgroundUploader.class, intent).create().handleIntent();
	}

	private String lastLog() {
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("com.taltatia.analyticsuploader.BackgroundUploader");
		return logs.get(logs.size() - 1).msg;
	}

	@Test
	public void uploadsEachFileWithNewlinesAndDeletesIt() throws Exception {
		upload(serve(200), "a\r\nb", "c\n");
		assertEquals(2, bodies.size());
		// containsAll leaves the upload order open, and "a\r\nb" arriving as "a\nb\n" shows that
		// each line is sent ending in a single newline.
		assertTrue(bodies.containsAll(List.of("a\nb\n", "c\n")));
		assertEquals(0, cache.list().length + uploading.list().length);
	}

	@Test
	public void badRequestAlsoDeletesTheFile() throws Exception {
		upload(serve(400), "a");
		assertEquals(1, bodies.size());
		assertEquals(0, cache.list().length + uploading.list().length);
	}

	@Test
	public void otherCodePutsTheFileBackAndEndsTheRun() throws Exception {
		upload(serve(500), "a", "b");
		// The 500 answer to the first file stops the run, so the second file is never posted and
		// both end up back in cache.
		assertEquals(1, bodies.size());
		assertEquals(2, cache.list().length);
		assertEquals(0, uploading.list().length);
	}

	@Test
	public void badArgumentsEndTheRunBeforeAnyFileMoves() throws Exception {
		String url = serve(200);
		upload("", "a");
		assertEquals("Invalid arguments for intent", lastLog());
		// The cache folder from the first call still holds its one file, so each later call fails
		// only on the argument under test.
		uploadFrom(cache.getPath(), "nowhere");
		assertEquals("Bad url", lastLog());
		uploadFrom(new File(temp.getRoot(), "missing").getPath(), url);
		assertEquals("Cache directory missing", lastLog());
		assertEquals(0, bodies.size());
		assertEquals(1, cache.list().length);
	}

	@Test
	public void serverNotListeningPutsTheFileBackAndEndsTheRun() throws Exception {
		String url = serve(200);
		// Stopping the server before the upload leaves its port closed, so opening the connection
		// fails.
		server.stop(0);
		upload(url, "a", "b");
		assertEquals("Failed to open connection", lastLog());
		assertEquals(2, cache.list().length);
		assertEquals(0, uploading.list().length);
	}
}
