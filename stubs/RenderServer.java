/*
 * Stand-in for the remote render server, which can't be had here.
 * It takes one request a connection as ExporterUtil.runRemotePhantom sends it (writeUTF of a JSON
 * object), renders phantom_url with Debian's wkhtmltopdf (phantom_result_path ending .pdf) or
 * wkhtmltoimage (other extensions, in that format), writes the bytes back and closes.
 * Start: java stubs/RenderServer.java <port>
 */
import java.io.DataInputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RenderServer {

	public static void main(String[] args) throws Exception {
		try (ServerSocket server = new ServerSocket(Integer.parseInt(args[0]))) {
			System.out.println("Render server stand-in listening on " + args[0]);
			while (true) {
				try (Socket socket = server.accept()) {
					String request = new DataInputStream(socket.getInputStream()).readUTF();
					String url = field(request, "phantom_url");
					String resultPath = field(request, "phantom_result_path");
					String zoom = field(request, "phantom_zoom_factor");
					if (zoom == null) {
						zoom = "1";
					}
					String extension = resultPath.substring(resultPath.lastIndexOf('.') + 1);
					Path out = Files.createTempFile("render", "." + extension);
					List<String> command = "pdf".equals(extension)
							? Arrays.asList("wkhtmltopdf", "-q", "--zoom", zoom, url, out.toString())
							: Arrays.asList("wkhtmltoimage", "-q", "--zoom", zoom, "--format", extension, url, out.toString());
					Process process = new ProcessBuilder(command).redirectErrorStream(true)
							.redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
					System.out.println("Rendered " + url + " (" + process.waitFor() + ")");
					Files.copy(out, socket.getOutputStream());
					Files.delete(out);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/** The string value of key in a flat JSON object. */
	private static String field(String json, String key) {
		Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
		return m.find() ? m.group(1).replace("\\/", "/").replace("\\\"", "\"").replace("\\\\", "\\") : null;
	}
}
