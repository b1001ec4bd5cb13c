/*
 * Checks the PDF export from inline HTML, from a URL and through a separate render server, and the
 * image export once settings switch it to phantom, all through the shared TestServer. Successful
 * posts are read back with PDFBox text extraction or ImageIO; refused ones must answer 500.
 * Settings and templates are changed by editing the copied web app's files in place.
 */
package renreto.export;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Renders through stubs/phantomjs, which the build puts on PATH, and stubs/RenderServer.java. */
class PdfExportTest {

	/**
	 * Inline HTML is written as a temporary page here, so the count of .html files shows whether
	 * it was removed.
	 */
	static final Path PAGES = TestServer.WEBAPP.resolve("renreto/html");
	/**
	 * Head is mapped to pages 1, 3 and 4 and "Other pages" to the rest; the footer is a NO entry.
	 */
	static final String[] HTML_PDF = { "use", "html", "HTML", "<html><body><h1>Quarterly Report</h1><p>Sales grew.</p></body></html>",
			"fileName", "report", "pdfHeader", "[{\"content\":\"Head\",\"page\":\"1,3-4\"},{\"content\":\"Other pages\"}]",
			"pdfFooter", "[{\"NO\":\"FOOTER\"}]", "param", "{\"id\":\"7\"}" };

	@BeforeAll
	static void start() throws Exception {
		TestServer.start();
	}

	static String pdfText(TestServer.Response res) throws Exception {
		// Status is checked first, so a failed export fails here and not in PDF parsing.
		assertEquals(200, res.status);
		try (PDDocument document = PDDocument.load(res.body)) {
			// words come apart by tabs or spaces
			return new PDFTextStripper().getText(document).replaceAll("\\s+", " ");
		}
	}

	@Test
	void pdfFromHtmlHoldsThePageAndRemovesTheTemporaryPageUnlessDebug() throws Exception {
		long pages = FileExportTest.countFiles(PAGES, ".html");
		TestServer.Response res = TestServer.post("export/pdf.do", HTML_PDF);
		assertEquals("attachment; filename=\"report.pdf\";", res.disposition);
		assertTrue(pdfText(res).contains("Quarterly Report"));
		// The temporary page is gone once the download ends, so the count is back where it
		// started.
		assertEquals(pages, FileExportTest.countFiles(PAGES, ".html"));

		// In debug mode the temporary page stays, one more than before.
		pdfText(TestServer.post("export/pdf.do", FileExportTest.with(HTML_PDF, "mode", "debug")));
		assertEquals(pages + 1, FileExportTest.countFiles(PAGES, ".html"));
	}

	@Test
	void pdfFromAnHttpUrlOnly() throws Exception {
		// Written into the running web app's directory so Jetty serves it at /served.html.
		Files.write(TestServer.WEBAPP.resolve("served.html"), "<html><body>Served page</body></html>".getBytes(StandardCharsets.UTF_8));
		String url = "http://localhost:" + TestServer.port + "/served.html";
		assertTrue(pdfText(TestServer.post("export/pdf.do", "use", "url", "url", url, "fileName", "page")).contains("Served page"));

		TestServer.Response ftp = TestServer.post("export/pdf.do", "use", "url", "url", "ftp://localhost/served.html", "fileName", "page");
		assertEquals(500, ftp.status);
		assertEquals(null, ftp.disposition);
		// 127.0.0.1 is not among pdf_url_hosts
		assertEquals(500, TestServer.post("export/pdf.do", "use", "url", "url", "http://127.0.0.1:" + TestServer.port + "/served.html").status);
	}

	@Test
	void pdfOnTheRenderServer() throws Exception {
		int port;
		// Binding port 0 and closing at once yields a free port for the stub.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
		// Points the settings' phantom_server_port at that port, since only the configured server
		// is used.
		TestServer.replaceSetting("phantom_server_port=9123", "phantom_server_port=" + port);
		// Runs the stub as a single-file source program with this JVM; stderr joins stdout.
		Process server = new ProcessBuilder(java, "stubs/RenderServer.java", String.valueOf(port)).redirectErrorStream(true).start();
		try {
			// Blocks until the stub's first line, which must say it is listening, before any post.
			assertTrue(new BufferedReader(new InputStreamReader(server.getInputStream())).readLine().contains("listening"));
			String[] remote = FileExportTest.with(HTML_PDF, "phantom_mode", "server", "phantom_server_host", "localhost", "phantom_server_port", String.valueOf(port));
			assertTrue(pdfText(TestServer.post("export/pdf.do", remote)).contains("Quarterly Report"));
			// only the server in the settings, and no empty file when it renders nothing
			String[] other = FileExportTest.with(HTML_PDF, "phantom_mode", "server", "phantom_server_host", "127.0.0.1", "phantom_server_port", String.valueOf(port));
			assertEquals(500, TestServer.post("export/pdf.do", other).status);
			// An unreachable page renders nothing, which must answer 500 rather than an empty PDF.
			assertEquals(500, TestServer.post("export/pdf.do", "use", "url", "url", "http://localhost:1/", "phantom_mode", "server", "phantom_server_host", "localhost",
					"phantom_server_port", String.valueOf(port)).status);
		} finally {
			// waitFor makes sure the stub has exited before the final post.
			server.destroy();
			server.waitFor();
		}
		String[] nobody = FileExportTest.with(HTML_PDF, "phantom_mode", "server", "phantom_server_host", "localhost", "phantom_server_port", String.valueOf(port));
		// With the stub gone nothing listens on the configured port, so the export fails.
		assertEquals(500, TestServer.post("export/pdf.do", nobody).status);
	}

	@Test
	void imageFromHtmlWithPhantomInTheSettings() throws Exception {
		// Switches the image renderer from batik to phantom; the finally block switches it back.
		TestServer.replaceSetting("img/use=batik", "img/use=phantom");
		// a template whose name holds an apostrophe
		Path templates = TestServer.WEBAPP.resolve("WEB-INF/renreto/export/template.xml");
		Files.write(templates, new String(Files.readAllBytes(templates), StandardCharsets.UTF_8)
				.replace("</templates>", "<template name=\"Kim's\"><js>WEB-INF/renreto/export/render.js</js></template></templates>").getBytes(StandardCharsets.UTF_8));
		try {
			TestServer.Response res = TestServer.post("export/img.do", "HTML", "<body style=\"margin:0;background:#0000ff\">Chart</body>", "type", "png", "fileName", "snap",
					"template", "Kim's");
			assertEquals("attachment; filename=\"snap.png\";", res.disposition);
			BufferedImage image = ImageIO.read(new ByteArrayInputStream(res.body));
			// Pixel (5,5) must be exactly the body's blue background, with alpha masked off.
			assertEquals(0x0000ff, image.getRGB(5, 5) & 0xffffff);
		} finally {
			TestServer.replaceSetting("img/use=phantom", "img/use=batik");
		}
	}
}
