/*
 * Runs one embedded Jetty server per JVM for the export tests, serving a fresh copy of
 * src/main/webapp on a free port, and posts forms to it, returning status, Content-Disposition and
 * body bytes. start must run before any post, since post reads the port it sets; tests may then
 * edit settings and templates in the copy without touching the sources.
 */
package renreto.export;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.stream.Stream;

import org.eclipse.jetty.server.NetworkConnector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Serves a copy of src/main/webapp in Jetty, as web.xml joins the servlet, on a free port; the
 * copy's pdf_host_url points at that port.
 */
final class TestServer {
	static final Path WEBAPP = Paths.get("target/test-webapp");
	static final Path SETTINGS = WEBAPP.resolve("WEB-INF/renreto/export/export.config.properties");
	/**
	 * Zero until start reads the bound port from the connector.
	 */
	static int port;
	private static Server server;

	static final class Response {
		int status;
		String disposition;
		byte[] body;
	}

	/**
	 * Synchronized and guarded by server, so each test class may call start and all share one
	 * server and one copy.
	 */
	static synchronized void start() throws Exception {
		if (server != null) {
			return;
		}
		if (Files.exists(WEBAPP)) {
			try (Stream<Path> old = Files.walk(WEBAPP)) {
				// Reverse order deletes files before the directories holding them.
				old.sorted(Comparator.reverseOrder()).forEach(file -> file.toFile().delete());
			}
		}
		Path source = Paths.get("src/main/webapp");
		try (Stream<Path> files = Files.walk(source)) {
			for (Path file : (Iterable<Path>) files::iterator) {
				Path target = WEBAPP.resolve(source.relativize(file).toString());
				if (Files.isDirectory(file)) {
					Files.createDirectories(target);
				} else {
					Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
		// Port 0 lets the system pick a free port.
		server = new Server(0);
		server.setHandler(new WebAppContext(WEBAPP.toString(), "/"));
		server.start();
		port = ((NetworkConnector) server.getConnectors()[0]).getLocalPort();
		// Needs this exact text in the copied settings; otherwise the copy keeps its value
		// unchanged.
		replaceSetting("pdf_host_url=http://localhost:8080/", "pdf_host_url=http://localhost:" + port + "/");
	}

	static void replaceSetting(String line, String replacement) throws Exception {
		// ISO-8859-1, the charset Properties files use, round-trips every byte unchanged.
		String settings = new String(Files.readAllBytes(SETTINGS), StandardCharsets.ISO_8859_1);
		Files.write(SETTINGS, settings.replace(line, replacement).getBytes(StandardCharsets.ISO_8859_1));
	}

	/** Posts name, value, name, value, ... as a form. */
	static Response postAs(String userAgent, String path, String... params) throws Exception {
		StringBuilder form = new StringBuilder();
		for (int i = 0; i < params.length; i += 2) {
			// Names go raw and values URL-encoded as UTF-8; params must come in pairs.
			form.append(i == 0 ? "" : "&").append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
		}
		HttpURLConnection conn = (HttpURLConnection) new URL("http://localhost:" + port + "/" + path).openConnection();
		conn.setRequestMethod("POST");
		conn.setRequestProperty("User-Agent", userAgent);
		conn.setDoOutput(true);
		try (OutputStream os = conn.getOutputStream()) {
			os.write(form.toString().getBytes(StandardCharsets.UTF_8));
		}
		Response response = new Response();
		response.status = conn.getResponseCode();
		response.disposition = conn.getHeaderField("Content-Disposition");
		// Error bodies come only from getErrorStream, which may be null; the loop then leaves the
		// body empty.
		try (InputStream is = response.status < 400 ? conn.getInputStream() : conn.getErrorStream()) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; is != null && (n = is.read(buffer)) > 0;) {
				bytes.write(buffer, 0, n);
			}
			response.body = bytes.toByteArray();
		}
		return response;
	}

	static Response post(String path, String... params) throws Exception {
		// Tests posting with the "Java" agent expect the quoted file name form.
		return postAs("Java", path, params);
	}
}
