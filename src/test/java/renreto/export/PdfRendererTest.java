/*
 * Unit tests for UseURL.getHeaderOrFooter, which turns a list of header or footer entries into an
 * object keyed by page number, with "default" for entries naming no page.
 */
package renreto.export;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import renreto.export.exporter.pdf.renderer.UseURL;

class PdfRendererTest {

	@Test
	void headerOrFooterIsMappedByPage() {
		// page takes lists with spaces and ranges, "1, 3-4", or a bare number, 2.
		JSONObject mapped = new UseURL().getHeaderOrFooter(new JSONArray("[{\"content\":\"Title\",\"page\":\"1, 3-4\",\"align\":\"right\"},"
				+ "{\"type\":\"image\",\"content\":\"http://localhost/logo.png\",\"page\":2},{\"content\":\"Rest\",\"color\":\"#ff0000\"}]"));
		assertEquals("right", mapped.getJSONObject("1").getString("align"));
		assertEquals("Title", mapped.getJSONObject("3").getString("content"));
		assertEquals("Title", mapped.getJSONObject("4").getString("content"));
		assertEquals("image", mapped.getJSONObject("2").getString("type"));
		// Page 5 is named by no entry, so it gets no key of its own.
		assertFalse(mapped.has("5"));
		JSONObject rest = mapped.getJSONObject("default");
		assertEquals("Rest", rest.getString("content"));
		// Missing type and align become text and left, while given fields such as color are kept.
		assertEquals("text", rest.getString("type"));
		assertEquals("left", rest.getString("align"));
		assertEquals("#ff0000", rest.getString("color"));
	}

	@Test
	void noHeaderOrFooterIsPassedOnAsItIs() {
		JSONObject none = new UseURL().getHeaderOrFooter(new JSONArray("[{\"NO\":\"HEADER\"},{\"content\":\"ignored\"}]"));
		// A first entry with NO is returned as it is, and the entries after it are ignored.
		assertEquals("{\"NO\":\"HEADER\"}", none.toString());
	}
}
