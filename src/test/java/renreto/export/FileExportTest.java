/*
 * Exercises the CSV, Excel and image exports end to end: each test posts a form to the shared
 * TestServer and parses the downloaded bytes with jxl for .xls, POI for .xlsx or ImageIO for
 * pictures. One report definition, REPORT, is posted with different fileName extensions, so both
 * spreadsheet writers are held to the same grid of cells and merges. The helpers build parameter
 * arrays, flatten a sheet into comparable text lines, count files left in a directory and poll for
 * work the server does after the last byte is sent. TestServer.start runs once before the tests;
 * later calls reuse the same server and copied web app.
 */
package renreto.export;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import jxl.Range;
import jxl.Workbook;
import jxl.format.Alignment;

class FileExportTest {

	/**
	 * The header is keyed by level "0" and each column's bind names the record key; "Kim, J" holds
	 * a comma the CSV is expected to drop.
	 */
	static final String CSV_HEADER = "{\"0\":[{\"label\":\"이름\",\"bind\":\"name\",\"bindColumn\":\"name\"},{\"label\":\"Age\",\"bind\":\"age\",\"bindColumn\":\"age\"}]}";
	static final String CSV_BODY = "[{\"name\":\"홍길동\",\"age\":\"30\"},{\"name\":\"Kim, J\",\"age\":\"41\"}]";

	// Dept spans two header rows, Score spans Math and Eng below it; every record takes two rows.
	static final String[] REPORT = {
		"count", "1", "sheetName0", "Scores", "borderColor", "10", "cellHeight", "20",
		"header0", "[{\"label\":\"Dept\",\"bind\":\"dept\",\"level\":0,\"rowspan\":2,\"colspan\":1},"
				+ "{\"label\":\"Score\",\"bind\":\"score\",\"level\":0,\"colspan\":2,\"rowspan\":1},"
				+ "{\"label\":\"Math\",\"bind\":\"math\",\"level\":1},{\"label\":\"Eng\",\"bind\":\"eng\",\"level\":1}]",
		"body0", "[{\"dept\":\"A\",\"score\":\"S1\",\"math\":\"90\",\"eng\":\"80\"},{\"dept\":\"B\",\"score\":\"S2\",\"math\":70,\"eng\":\"60\"}]",
		"bodyMergeInfo0", "{\"dept\":{\"level\":0,\"0\":{\"rowspan\":2}},\"score\":{\"level\":0,\"1\":{\"colspan\":2}},"
				+ "\"math\":{\"level\":1},\"eng\":{\"level\":1}}",
		"alignInfo0", "{\"dept\":\"left\",\"eng\":\"right\"}" };

	// Expected cells, row by row, with the header merges and the body merges.
	static final String[][] REPORT_CELLS = { { "Dept", "Score", "" }, { "", "Math", "Eng" }, { "A", "S1", "" }, { "", "90", "80" },
			{ "B", "S2", "" }, { "", "70", "60" } };
	/**
	 * Each merge is {first column, first row, last column, last row}, in the order the file lists
	 * them: header Dept down rows 0-1, header Score across columns 1-2, record A's Dept down rows
	 * 2-3 (bodyMergeInfo key "0"), and record B's Score across columns 1-2 on row 4 (key "1").
	 */
	static final int[][] REPORT_MERGES = { { 0, 0, 0, 1 }, { 1, 0, 2, 0 }, { 0, 2, 0, 3 }, { 1, 4, 2, 4 } };

	@BeforeAll
	static void start() throws Exception {
		TestServer.start();
	}

	/**
	 * Returns a new array of params followed by more; neither input is changed.
	 */
	static String[] with(String[] params, String... more) {
		return Stream.concat(Stream.of(params), Stream.of(more)).toArray(String[]::new);
	}

	@Test
	void csvIsWrittenInMs949WithTheDelimiter() throws Exception {
		TestServer.Response res = TestServer.post("export/csv.do", "header", CSV_HEADER, "body", CSV_BODY, "fileName", "people");
		assertEquals(200, res.status);
		// A bare fileName gets .csv appended, and the default "Java" agent gets the quoted name.
		assertEquals("attachment; filename=\"people.csv\";", res.disposition);
		String nl = System.getProperty("line.separator");
		// Rows end with the JVM's line separator and the bytes are MS949; the comma inside "Kim,
		// J" is removed, not quoted.
		assertEquals("이름,Age" + nl + "홍길동,30" + nl + "Kim J,41" + nl, new String(res.body, "MS949"));
	}

	@Test
	void compressedParametersGiveTheSameFile() throws Exception {
		// lz-string compressToEncodedURIComponent of a header and of 60 records
		String header = "$LZString_ NobwRANghgRgphMAuMgVecDstYA0YYEsA7AE2TAGMB7IuMAXy3GnkRQDkoBbGnfY0gzjVoBdIA";
		String body = "$LZString_ NobwRAxg9gJgpmAXGAwgBjAGjAOwIYC2CygtquCVXQARoWAu44CGdYAvpuNPEqgIxa6HFjkKnWg2atY-FACYe+Ih0FSRTFpAkcUAZll8FlTcrFr2yFABYd80pTOHVbSQFZL-QY7viTqAGwu9Fbw9jSQB2P2sKEKCHDQAOcIFKWOj1UwBOBME0lK8UTgxsOVdKfJzJTm5C3QiKso1OGSqrRKElehVPcu0m4qEDdqMY004LHv8RuuHnMZr3AftUrl8Zls5A+c76sJXBTiiN4Pr4nZLkg6GuDJOhbPPF6QLeZsVqO9ypSqfej8nUKUavv5-r9pN1AREpP1RAt3qNwS0pLY3pIpNN4Yo5tDNqYpMt0ZRcSCpNt8RRiUTjqSpGcsYccVcqbdaRctI8iv5NK9mfdNJ92RFeSDNAD+S1hUKwaLBJooR06ahNHCpfokdzcpo0cqKBqhXitZp1mrJJoSfr9kaNJpKfqaXKWZoGfqmXb7mY2dUWm6QWY+R7BD7vSK-TY2hbTGZJcGKBHvUqo2ZVS7cmZNfHMUnJGY9fHDRmNGZTfHzXnw9b47bBq7HfHnZXco53c9KA2QY5fU2KG3W0GO45QyXUI5I73ZXWnHHe4mxxpHKne+np6ZHNne7nF4PC73i+uUI4y72KzCnNXe7WALpAA";
		// The same 60 records as plain JSON, so the compressed post can be compared against an
		// uncompressed one.
		StringBuilder plain = new StringBuilder("[");
		for (int i = 0; i < 60; i++) {
			plain.append(i == 0 ? "" : ",").append("{\"code\":\"C" + i + "\",\"name\":\"항목 " + i + " 이름\"}");
		}
		String plainHeader = "[{\"label\":\"코드\",\"bind\":\"code\"},{\"label\":\"Name\",\"bind\":\"name\"}]";

		// Both posts name x.xls, so both go through the same .xls writer and compare cell by cell.
		TestServer.Response compressed = TestServer.post("export/excel.do", "count", "1", "header0", header, "body0", body, "fileName", "x.xls");
		TestServer.Response plainXls = TestServer.post("export/excel.do", "count", "1", "header0", plainHeader, "body0", plain.append("]").toString(), "fileName", "x.xls");
		Workbook zipped = Workbook.getWorkbook(new ByteArrayInputStream(compressed.body));
		Workbook unzipped = Workbook.getWorkbook(new ByteArrayInputStream(plainXls.body));
		// 61 rows: one header row plus 60 records.
		assertEquals(61, zipped.getSheet(0).getRows());
		for (int row = 0; row < 61; row++) {
			// Column 1 holds the names with Korean text; every row must read the same in both
			// workbooks.
			assertEquals(unzipped.getSheet(0).getCell(1, row).getContents(), zipped.getSheet(0).getCell(1, row).getContents());
		}
		assertEquals("항목 59 이름", zipped.getSheet(0).getCell(1, 60).getContents());

		// The CSV export accepts the same prefix; its bytes must equal the plain CSV post exactly.
		TestServer.Response csv = TestServer.post("export/csv.do", "header", "$LZString_ N4IgDCBcDaoDYEMBGBTOUSBdxwIZ0gDQhICWAdgCYYkIC2K+hpZAwgPZwCu1JlNdAvnnjI0GAIIBzOgWLkMCSfRnM2nbpBDz+AXT5A",
				"body", "$LZString_ NobwRAdghgtgpmAXGQsmuA46wm81gDRigcwWQGYAGMAX23GniTAGkBLGbAAgCkc9D6AWAIyUAukA", "fileName", "people");
		assertArrayEquals(TestServer.post("export/csv.do", "header", CSV_HEADER, "body", CSV_BODY, "fileName", "people").body, csv.body);
	}

	@Test
	void xlsIsASheetAReportWithMergesAndAlignment() throws Exception {
		TestServer.Response res = TestServer.post("export/excel.do", with(REPORT, "fileName", "scores.xls"));
		assertEquals("attachment; filename=\"scores.xls\";", res.disposition);
		// The sheet is found by the name given in sheetName0.
		jxl.Sheet sheet = Workbook.getWorkbook(new ByteArrayInputStream(res.body)).getSheet("Scores");
		for (int row = 0; row < REPORT_CELLS.length; row++) {
			// Three columns: Dept plus Score's two sub-columns.
			for (int col = 0; col < 3; col++) {
				assertEquals(REPORT_CELLS[row][col], sheet.getCell(col, row).getContents(), "cell " + col + "," + row);
			}
		}
		Range[] merges = sheet.getMergedCells();
		assertEquals(REPORT_MERGES.length, merges.length);
		for (int i = 0; i < merges.length; i++) {
			assertArrayEquals(REPORT_MERGES[i], new int[] { merges[i].getTopLeft().getColumn(), merges[i].getTopLeft().getRow(),
					merges[i].getBottomRight().getColumn(), merges[i].getBottomRight().getRow() });
		}
		// (0,2) is record A's Dept, left by alignInfo; (2,3) is its Eng, right; (1,3), Math, has
		// no entry and is expected centred.
		assertEquals(Alignment.LEFT, sheet.getCell(0, 2).getCellFormat().getAlignment());
		assertEquals(Alignment.RIGHT, sheet.getCell(2, 3).getCellFormat().getAlignment());
		assertEquals(Alignment.CENTRE, sheet.getCell(1, 3).getCellFormat().getAlignment());
		// Row 2 is the first body row; cellHeight 20 comes back as 20 × 20 = 400, since jxl sizes
		// rows in twentieths of a point.
		assertEquals(400, sheet.getRowView(2).getSize());
	}

	@Test
	void xlsxIsASheetAReportWithMergesAlignmentAndBorders() throws Exception {
		TestServer.Response res = TestServer.post("export/excel.do", with(REPORT, "fileName", "scores.xlsx"));
		assertEquals("attachment; filename=\"scores.xlsx\";", res.disposition);
		Sheet sheet = new XSSFWorkbook(new ByteArrayInputStream(res.body)).getSheet("Scores");
		for (int row = 0; row < REPORT_CELLS.length; row++) {
			for (int col = 0; col < 3; col++) {
				// POI returns null for cells never written; they count as empty, as jxl reports
				// them.
				boolean missing = sheet.getRow(row).getCell(col) == null;
				assertEquals(REPORT_CELLS[row][col], missing ? "" : sheet.getRow(row).getCell(col).getStringCellValue(), "cell " + col + "," + row);
			}
		}
		assertEquals(REPORT_MERGES.length, sheet.getNumMergedRegions());
		for (int i = 0; i < REPORT_MERGES.length; i++) {
			CellRangeAddress merge = sheet.getMergedRegion(i);
			assertArrayEquals(REPORT_MERGES[i], new int[] { merge.getFirstColumn(), merge.getFirstRow(), merge.getLastColumn(), merge.getLastRow() });
		}
		assertEquals(CellStyle.ALIGN_LEFT, sheet.getRow(2).getCell(0).getCellStyle().getAlignment());
		assertEquals(CellStyle.ALIGN_RIGHT, sheet.getRow(3).getCell(2).getCellStyle().getAlignment());
		// The merged body range Score(1,4)-(2,4) is bordered at its right edge too.
		XSSFCellStyle edge = (XSSFCellStyle) sheet.getRow(4).getCell(2).getCellStyle();
		assertEquals(CellStyle.BORDER_THIN, edge.getBorderRight());
		// borderColor "10" is expected back as colour index 10.
		assertEquals(10, edge.getRightBorderColor());
	}

	@Test
	void eachReportIsASheetOfItsOwn() throws Exception {
		// Neither report names a sheet, so the default names Sheet0 and Sheet1 are expected;
		// report 0 has a two-row header, report 1 a one-row header.
		String[] reports = { "count", "2", "header0", "[{\"label\":\"A\",\"bind\":\"a\",\"level\":0,\"rowspan\":2,\"colspan\":1},{\"label\":\"B\",\"bind\":\"b\",\"level\":0,\"rowspan\":2,\"colspan\":1}]",
				"body0", "[{\"a\":\"1\",\"b\":\"2\"}]", "header1", "[{\"label\":\"C\",\"bind\":\"c\"}]", "body1", "[{\"c\":\"3\"},{\"c\":\"4\"}]" };
		// Without fileName the result is read as .xls; the second post adds r.xlsx for the POI
		// side.
		jxl.Sheet[] xls = Workbook.getWorkbook(new ByteArrayInputStream(TestServer.post("export/excel.do", reports).body)).getSheets();
		XSSFWorkbook xlsx = new XSSFWorkbook(new ByteArrayInputStream(TestServer.post("export/excel.do", with(reports, "fileName", "r.xlsx")).body));
		assertEquals("Sheet0", xls[0].getName());
		assertEquals("Sheet1", xlsx.getSheetName(1));
		// The body starts below each sheet's own header: row 2 on the first, row 1 on the second.
		assertEquals("1", xls[0].getCell(0, 2).getContents());
		assertEquals("1", xlsx.getSheetAt(0).getRow(2).getCell(0).getStringCellValue());
		assertEquals("3", xls[1].getCell(0, 1).getContents());
		assertEquals("4", xls[1].getCell(0, 2).getContents());
		assertEquals("3", xlsx.getSheetAt(1).getRow(1).getCell(0).getStringCellValue());
		assertEquals("4", xlsx.getSheetAt(1).getRow(2).getCell(0).getStringCellValue());
	}

	@Test
	void bodiesOverHalfAMillionCharactersAreSlicedAndStreamed() throws Exception {
		StringBuilder body = new StringBuilder("[");
		// 80000 body cells: more than a workbook holds cell styles
		for (int i = 0; i < 40000; i++) {
			body.append(i == 0 ? "" : ",").append("{\"a\":\"r" + i + "\",\"b\":\"value [" + i + "]\"}");
		}
		String[] report = { "count", "1", "header0", "[{\"label\":\"A\",\"bind\":\"a\"},{\"label\":\"B\",\"bind\":\"b\"}]", "body0", body.append("]").toString() };
		// Guards that the body really crosses 500000 chars, the size this test is about.
		assertTrue(report[5].length() > 500000);
		jxl.Sheet xls = Workbook.getWorkbook(new ByteArrayInputStream(TestServer.post("export/excel.do", report).body)).getSheet(0);
		Sheet xlsx = new XSSFWorkbook(new ByteArrayInputStream(TestServer.post("export/excel.do", with(report, "fileName", "big.xlsx")).body)).getSheetAt(0);
		// 40001 rows for one header row and 40000 records; POI's getLastRowNum is the zero-based
		// index of that same last row.
		assertEquals(40001, xls.getRows());
		assertEquals("value [39999]", xls.getCell(1, 40000).getContents());
		assertEquals(40000, xlsx.getLastRowNum());
		assertEquals("value [39999]", xlsx.getRow(40000).getCell(1).getStringCellValue());
	}

	@Test
	void recordsKeepTheirHeaderLevelsAndEveryValueType() throws Exception {
		// Three header levels: G spans columns 0-1, X runs down all three rows in column 2, A runs
		// down rows 1-2 in column 0, B sits under G in column 1, and C on level 2 must take column
		// 1 because A still fills column 0.
		String deepHeader = "[{\"label\":\"G\",\"bind\":\"g\",\"level\":0,\"colspan\":2,\"rowspan\":1},{\"label\":\"X\",\"bind\":\"x\",\"level\":0,\"colspan\":1,\"rowspan\":3},"
				+ "{\"label\":\"A\",\"bind\":\"a\",\"level\":1,\"colspan\":1,\"rowspan\":2},{\"label\":\"B\",\"bind\":\"b\",\"level\":1},{\"label\":\"C\",\"bind\":\"c\",\"level\":2}]";
		// Both writers must give identical lines; in the level-1 merge case get(8) skips six grid
		// rows and the two header merges to reach the body merge.
		for (String extension : new String[] { "xls", "xlsx" }) {
			// Without merge info a record still takes a row a header level.
			assertEquals(Arrays.asList("Dept|Score|", "|Math|Eng", "A|1.5|", "|true|", "B|12345678901|", "|70|60", "0,0-0,1", "1,0-2,0"), rows(extension, REPORT[9],
					"[{\"dept\":\"A\",\"score\":1.5,\"math\":true,\"eng\":null},{\"dept\":\"B\",\"score\":12345678901,\"math\":70,\"eng\":\"60\"}]"));
			// A body merge on level 1 starts on the row its value is written to.
			assertEquals("1,3-2,3", rows(extension, REPORT[9], REPORT[11], "bodyMergeInfo0",
					"{\"dept\":{\"level\":0},\"score\":{\"level\":0},\"math\":{\"level\":1,\"0\":{\"colspan\":2}},\"eng\":{\"level\":1}}").get(8));
			// A header without level stays on the row of the merged header before it.
			assertEquals(Arrays.asList("Dept||Note", "A||n", "0,0-1,0"), rows(extension,
					"[{\"label\":\"Dept\",\"bind\":\"dept\",\"level\":0,\"rowspan\":1,\"colspan\":2},{\"label\":\"Note\",\"bind\":\"note\"}]", "[{\"dept\":\"A\",\"note\":\"n\"}]"));
			// C on level 2 goes past the column that A's rowspan takes.
			assertEquals(Arrays.asList("G||X", "A|B|", "|C|", "g1||x1", "a1|b1|", "|c1|", "0,0-1,0", "2,0-2,2", "0,1-0,2"),
					rows(extension, deepHeader, "[{\"g\":\"g1\",\"x\":\"x1\",\"a\":\"a1\",\"b\":\"b1\",\"c\":\"c1\"}]"));
		}
	}

	/** The rows of a one-sheet report's first three columns as "a|b|c", then its merges as "col,row-col,row". */
	static List<String> rows(String extension, String header, String body, String... more) throws Exception {
		// more comes first, so the caller's extra parameters precede count, header0, body0 and
		// fileName.
		TestServer.Response res = TestServer.post("export/excel.do", with(more, "count", "1", "header0", header, "body0", body, "fileName", "t." + extension));
		assertEquals(200, res.status);
		List<String> rows = new ArrayList<>();
		if ("xls".equals(extension)) {
			jxl.Sheet sheet = Workbook.getWorkbook(new ByteArrayInputStream(res.body)).getSheet(0);
			for (int row = 0; row < sheet.getRows(); row++) {
				rows.add(sheet.getCell(0, row).getContents() + "|" + sheet.getCell(1, row).getContents() + "|" + sheet.getCell(2, row).getContents());
			}
			for (Range merge : sheet.getMergedCells()) {
				rows.add(merge.getTopLeft().getColumn() + "," + merge.getTopLeft().getRow() + "-" + merge.getBottomRight().getColumn() + "," + merge.getBottomRight().getRow());
			}
			return rows;
		}
		Sheet sheet = new XSSFWorkbook(new ByteArrayInputStream(res.body)).getSheetAt(0);
		// getLastRowNum is inclusive, and both an unwritten row and a missing cell read as empty.
		for (int row = 0; row <= sheet.getLastRowNum(); row++) {
			StringBuilder line = new StringBuilder();
			for (int col = 0; col < 3; col++) {
				Cell cell = sheet.getRow(row) == null ? null : sheet.getRow(row).getCell(col);
				line.append(col == 0 ? "" : "|").append(cell == null ? "" : cell.getStringCellValue());
			}
			rows.add(line.toString());
		}
		// Merges follow the grid lines, so callers can pick one by list index.
		for (int i = 0; i < sheet.getNumMergedRegions(); i++) {
			CellRangeAddress merge = sheet.getMergedRegion(i);
			rows.add(merge.getFirstColumn() + "," + merge.getFirstRow() + "-" + merge.getLastColumn() + "," + merge.getLastRow());
		}
		return rows;
	}

	@Test
	void svgBecomesPngOrJpg() throws Exception {
		String svg = "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"120\" height=\"80\"><rect width=\"120\" height=\"80\" fill=\"#ff0000\"/></svg>";
		for (String type : new String[] { "png", "jpg" }) {
			// The SVG is URL-encoded here and form-encoded again by post, so the server still
			// holds it encoded once after form decoding.
			TestServer.Response res = TestServer.post("export/img.do", "SVGSTRING", URLEncoder.encode(svg, "UTF-8"), "type", type, "fileName", "chart");
			assertEquals("attachment; filename=\"chart." + type + "\";", res.disposition);
			BufferedImage image = ImageIO.read(new ByteArrayInputStream(res.body));
			// Width 120 is the SVG's own width, so no scaling is expected.
			assertEquals(120, image.getWidth());
			int rgb = image.getRGB(60, 40);
			// The centre pixel must be near-pure red: red above 240 and green below 16, loose
			// enough for JPEG loss; the hex value shows on failure.
			assertTrue((rgb >> 16 & 0xff) > 240 && (rgb >> 8 & 0xff) < 16, Integer.toHexString(rgb));
		}
	}

	@Test
	void downloadNamesFollowTheBrowserAndTheFileIsRemovedUnlessDebug() throws Exception {
		// Result files land under WEB-INF/renreto/export/result in the copied web app.
		Path results = TestServer.WEBAPP.resolve("WEB-INF/renreto/export/result");
		String[] csv = { "header", CSV_HEADER, "body", CSV_BODY, "fileName", "명단" };
		// Counted first so the check holds whatever .csv files are already there.
		long kept = countFiles(results, ".csv");
		// Chrome and an Internet Explorer (Trident) agent both expect the bare percent-encoded
		// name, without quotes.
		assertEquals("attachment; filename=%EB%AA%85%EB%8B%A8.csv;", TestServer.postAs("Mozilla/5.0 Chrome/120", "export/csv.do", csv).disposition);
		assertEquals("attachment; filename=%EB%AA%85%EB%8B%A8.csv;", TestServer.postAs("Mozilla/5.0 (Windows NT 10.0; Trident/7.0)", "export/csv.do", csv).disposition);
		String firefox = TestServer.postAs("Mozilla/5.0 Firefox/120", "export/csv.do", csv).disposition;
		// The Firefox header carries UTF-8 bytes as ISO-8859-1 chars, so mapping back yields the
		// Korean name in quotes.
		assertEquals("attachment; filename=\"명단.csv\";", new String(firefox.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
		// The file is removed right after its last byte is sent.
		assertTrue(await(() -> countFiles(results, ".csv") == kept));
		assertEquals(200, TestServer.post("export/csv.do", with(csv, "mode", "debug")).status);
		// mode=debug keeps the file, leaving one more .csv than before.
		assertEquals(kept + 1, countFiles(results, ".csv"));
	}

	@Test
	void eachExportIsLoggedInTheDaysFile() throws Exception {
		TestServer.post("export/csv.do", "header", CSV_HEADER, "body", CSV_BODY, "fileName", "logged");
		// The log file is named after today's date, yyyyMMdd.log, under
		// WEB-INF/renreto/export/log.
		Path log = TestServer.WEBAPP.resolve("WEB-INF/renreto/export/log/" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + ".log");
		// Polled because the download line is logged only after the body has been copied.
		assertTrue(await(() -> new String(Files.readAllBytes(log), StandardCharsets.UTF_8).contains("<Renreto Export> 다운로드 : logged.csv")));
	}

	@Test
	void mistakesAnswerAnErrorNotADownload() throws Exception {
		// With no parameters the export fails before any header is set, so no Content-Disposition
		// arrives.
		TestServer.Response noParams = TestServer.post("export/csv.do");
		assertEquals(500, noParams.status);
		assertEquals(null, noParams.disposition);
		// An unknown type after export/ also ends in 500 without an attachment.
		TestServer.Response unknownType = TestServer.post("export/doc.do", "fileName", "x");
		assertEquals(500, unknownType.status);
		assertEquals(null, unknownType.disposition);
		// a record without a bound key, align info that is not JSON, an image type that Batik can't write
		assertEquals(500, TestServer.post("export/csv.do", "header", CSV_HEADER, "body", "[{\"name\":\"Hong\"}]").status);
		assertEquals(500, TestServer.post("export/excel.do", "count", "1", "header0", "[{\"label\":\"A\",\"bind\":\"a\"}]", "body0", "[]", "alignInfo0", "{\"a\":").status);
		assertEquals(500, TestServer.post("export/img.do", "SVGSTRING", "%3Csvg%2F%3E", "type", "gif").status);
	}

	/**
	 * A directory not yet created counts as zero files.
	 */
	static long countFiles(Path dir, String extension) throws Exception {
		if (!Files.exists(dir)) {
			return 0;
		}
		try (Stream<Path> files = Files.list(dir)) {
			// The stream from Files.list is closed by try-with-resources, as it holds the
			// directory open.
			return files.filter(file -> file.toString().endsWith(extension)).count();
		}
	}

	/** Waits up to two seconds for what the server does after the last byte is sent. */
	static boolean await(Callable<Boolean> condition) throws Exception {
		// Up to 100 checks 20 ms apart; the result of the final check is what the caller asserts.
		for (int i = 0; i < 100 && !condition.call(); i++) {
			Thread.sleep(20);
		}
		return condition.call();
	}
}
