/*
 * Turns compressed JSON header and body parameters into a delimited text file encoded as MS949.
 * The file goes under the result path, named with a random dash-free UUID. Header cells that carry
 * both bind and bindColumn collect their bind keys in order. Those keys then pick the values
 * written for every body row, so header order fixes column order.
 */
package renreto.export.exporter.csv;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

import renreto.export.ExporterConstants;
import renreto.export.RenretoExporterException;
import renreto.export.exporter.AbstractExporter;
import renreto.export.util.ExporterUtil;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CsvExporter extends AbstractExporter {

	private String delim = ExporterUtil.getValFromPropertiesFile(ExporterConstants.CSV_EXPORTER_PREFIX + "delimeter");

	private String fileName;
	private String resultFileName = UUID.randomUUID().toString().replace("-", "");

	@Override
	public void export(HttpServletRequest request, String mode) throws RenretoExporterException {
		fileName = request.getParameter("fileName");
		// A null or empty name falls back to "data_CSV".
		if (fileName == null || "".equals(fileName)) {
			fileName = "data_CSV";
		}
		String path = getResultPath() + resultFileName + getExtension();
		BufferedWriter bw = null;
		try {
			// TODO 함수화([문자열 Decompress]-[JSONObject 생성] 작업)
			JSONObject headerObj = new JSONObject(ExporterUtil.getDecompressedParam(request.getParameter("header")));
			// The header is an object keyed "0", "1", ..., one array of cells per header line; the
			// body is an array of row objects keyed by bind name.
			JSONArray bodyArr = new JSONArray(ExporterUtil.getDecompressedParam(request.getParameter("body")));

			String data;

			// CSV 형식으로 write
			bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(path), "MS949"));

			List<String> dataList = new ArrayList<String>();

			// [1. 헤더 생성]
			for (int i = 0; i < headerObj.length(); i++) {
				// Keys must run from "0" upward with no gap; a missing key throws JSONException,
				// which becomes a RenretoExporterException.
				JSONArray thArr = headerObj.getJSONArray(String.valueOf(i));
				int labelCount = thArr.length();
				for (int hIndex = 0; hIndex < labelCount; hIndex++) {
					JSONObject thObj = thArr.getJSONObject(hIndex);

					data = replaceStringForm(thObj.getString("label"));
					bw.write(data);

					// The last cell gets no separator, so labels A, B, C are written as A,B,C with
					// no trailing delimiter.
					if (hIndex + 1 == labelCount) {
						bw.write("");
					} else {
						bw.write(delim);
					}

					// dataLabel get
					if (thObj.has("bind") && thObj.has("bindColumn")) {
						dataList.add(thObj.getString("bind"));
					}
				}
				bw.write(System.getProperty("line.separator"));
			}

			// [2. 바디 생성]
			for (int bIndex = 0; bIndex < bodyArr.length(); bIndex++) {
				JSONObject rowObj = bodyArr.getJSONObject(bIndex);

				int dataSize = dataList.size();
				for (int dIndex = 0; dIndex < dataSize; dIndex++) {
					// A row lacking a bound key throws JSONException and ends the export.
					String dataValue = replaceStringForm(rowObj.getString(dataList.get(dIndex)));
					bw.write(dataValue);
					if (dIndex + 1 == dataSize) {
						bw.write("");
					} else {
						bw.write(delim);
					}
				}
				bw.write(System.getProperty("line.separator"));
			}
			bw.flush();

		} catch (IOException e) {
			e.printStackTrace();
			throw new RenretoExporterException(e.getMessage());
		} catch (JSONException e) {
			e.printStackTrace();
			throw new RenretoExporterException(e.getMessage());
		} finally {
			// Closes the writer on success and on failure alike.
			ExporterUtil.closeWriter(bw);
		}
	}

	/**
	 * Strips commas and line breaks whatever the delimiter, so "1,234\r\n" becomes "1234" and
	 * embedded commas or breaks cannot split a field or a row.
	 */
	private String replaceStringForm(String data) {
		String result = data;
		result = result.replaceAll(",", "");
		result = result.replaceAll("\n", "");
		result = result.replaceAll("\r", "");
		result = result.replaceAll("\r\n", "");
		return result;
	}

	@Override
	public String getFileName() {
		return fileName;
	}

	@Override
	public String getResultFileName() {
		return resultFileName;
	}

	@Override
	public String getExtension() {
		return ".csv";
	}

	public String getDelim() {
		return delim;
	}

	public void setDelim(String delim) {
		this.delim = delim;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

}
