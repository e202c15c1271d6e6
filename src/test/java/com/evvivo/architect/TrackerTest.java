/*
 * Tests tracker downloads and the helper behind them. A local HTTP server serves a zip of
 * tracker.dat and tracker.xml at /tracker.zip and 404 elsewhere. Trackers are unzipped into a
 * folder on external storage named after the package, and results reach the engine as
 * finishedLoading or errorLoading. The file also checks how archives are unzipped and how the
 * architect script is inlined into a parsed page.
 */
package com.evvivo.architect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import unnamed.EvvivoHelper;

public class TrackerTest extends ArchitectTestCase {

	private HttpServer server;
	private File folder;

	/**
	 * Builds an in-memory zip in which each named entry, directories included, holds <name/> as
	 * its bytes.
	 */
	static byte[] zip(String... names) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			for (String name : names) {
				zip.putNextEntry(new ZipEntry(name));
				zip.write(("<" + name + "/>").getBytes());
			}
		}
		return bytes.toByteArray();
	}

	@Before
	public void startServer() throws Exception {
		folder = new File(Environment.getExternalStorageDirectory(), activity.getPackageName());
		byte[] tracker = zip("tracker.dat", "tracker.xml");
		// Port 0 lets the system pick a free port, which url reads back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			boolean found = exchange.getRequestURI().getPath().equals("/tracker.zip");
			// A length of -1 sends the 404 with no body.
			exchange.sendResponseHeaders(found ? 200 : 404, found ? tracker.length : -1);
			if (found) {
				exchange.getResponseBody().write(tracker);
			}
			exchange.close();
		});
		server.start();
	}

	@After
	public void stopServer() {
		// Stops the server at once, so each test starts its own on a new port.
		server.stop(0);
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	@Test
	public void downloadsAndUnzipsATracker() throws Exception {
		web.trackerLoadCallback(5, url("/tracker.zip"));
		String xml = new File(folder, "tracker.xml").getPath();
		// On success the engine gets the path of the unzipped xml, and the downloaded zip is
		// deleted.
		assertTrue(waitFor(() -> engineLog().contains("finishedLoading(5, " + xml + ")")));
		assertTrue(new File(folder, "tracker.dat").exists());
		assertFalse(new File(folder, "tracker.zip").exists());

		// An invalid URL fails with its own message.
		web.trackerLoadCallback(6, "not a url");
		assertTrue(waitFor(() -> engineLog().contains("errorLoading(6, provided tracker URL is not valid)")));
	}

	@Test
	public void reportsAFailedDownload() {
		TrackerInterface trackers = (TrackerInterface) shadowWeb.getJavascriptInterface("trackerInterface");
		// downloadFile returns null on a 404 and reports the error to the tracker interface
		// itself.
		assertNull(EvvivoHelper.downloadFile(7, url("/missing.zip"), trackers, activity));
		assertTrue(engineLog().contains("errorLoading(7, Error while trying to load tracker file)"));
	}

	@Test
	public void unzipsToTheLastXmlAndSkipsEntriesOutsideTheFolder() throws Exception {
		File archive = new File(activity.getCacheDir(), "t.zip");
		try (FileOutputStream out = new FileOutputStream(archive)) {
			out.write(zip("a.xml", "b.xml", "../escaped.xml", "c.dat", "sub/", "sub/d.dat"));
		}
		// Of the two xml files, b.xml is returned: it is the last xml whose path stays inside the
		// folder, since ../escaped.xml is skipped. Plain files and files in a subfolder are
		// written, and the archive is deleted.
		assertEquals(new File(folder, "b.xml").getAbsolutePath(), EvvivoHelper.unzipArchive(archive.getPath(), activity));
		assertFalse(new File(folder.getParentFile(), "escaped.xml").exists());
		assertTrue(new File(folder, "c.dat").exists());
		assertTrue(new File(folder, "sub/d.dat").exists());
		assertFalse(archive.exists());
	}

	@Test
	public void inlinesOnlyTheArchitectScript() {
		Document doc = Jsoup.parse("<script src=\"other.js\"></script><script src=\"architect://architect.js\"></script>");
		assertTrue(EvvivoHelper.inlineArchitectScript(doc, activity));
		assertEquals("other.js", doc.select("script").first().attr("src"));
		assertTrue(doc.select("script").get(1).html().contains("function getObject(id)"));
		assertFalse(EvvivoHelper.inlineArchitectScript(Jsoup.parse("<p>no script</p>"), activity));
	}
}
