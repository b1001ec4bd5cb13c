/*
 * Base for Excel writers. getData reads a report count, and for each index it decompresses that
 * report's header and body JSON and its optional merge and align info. It also reads the sheet
 * names and style settings into lists, which subclasses read through the getters when makeExcel
 * writes the file. getData must therefore run first. makeColNumInfo and needMerge help subclasses
 * lay out multi-row, merged headers.
 */
package renreto.export.exporter.excel.parser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

import renreto.export.RenretoExporterException;
import renreto.export.util.ExporterUtil;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ExcelParser {

	private List<List<JSONArray>> bodyData = new ArrayList<List<JSONArray>>();
	private List<JSONArray> headerData = new ArrayList<JSONArray>();
	private List<JSONObject> bodyMergeInfoList = new ArrayList<JSONObject>();
	private List<JSONObject> alignInfoList = new ArrayList<JSONObject>();

	private String resultFileName;
	private String fileName;
	private int reportCount;

	private List<String> sheetNameArr; // per sheet

	/**
	 * Raised by makeColNumInfo to the tallest multi-row header cell seen; starts at 1.
	 */
	protected int firstBodyRow = 1;
	protected JSONObject bodyMergeInfo = null;
	protected JSONObject alignInfo;
	protected List<String> dataKeyList = new ArrayList<String>();
	protected HashMap<String, Integer> bodyColNumberMap = new HashMap<String, Integer>();
	protected HashMap<String, Integer> bodyRowNumberMap = new HashMap<String, Integer>();
	// 색 추가
	protected String headColor;
	protected String oddBodyColor; // 홀수 변경 가능
	protected String evenBodyColor; // 짝수 변경 가능
	protected String borderColor; // 전반적인 borderColor 변경 가능
	// 셀 높이 변경 추가
	protected int cellHeight;

	public ExcelParser() {
		this.resultFileName = UUID.randomUUID().toString().replace("-", "");
	}

	public abstract void makeExcel(String filePath) throws RenretoExporterException;

	public abstract String getExtension();

	public void getData(HttpServletRequest request) throws RenretoExporterException {
		sheetNameArr = new ArrayList<String>();
		// "count" must be numeric; it sets how many indexed header, body and sheet parameters are
		// read.
		reportCount = Integer.parseInt(request.getParameter("count"));
		fileName = request.getParameter("fileName");

		// TODO 색 주입
		headColor = request.getParameter("headColor");
		oddBodyColor = request.getParameter("oddBodyColor");
		evenBodyColor = request.getParameter("evenBodyColor");
		borderColor = request.getParameter("borderColor");

		// cellHeight is given in points; 500 is the default
		if (request.getParameter("cellHeight") != null) {
			// Example: cellHeight 25 becomes 500, the same value used when the parameter is
			// absent.
			cellHeight = Integer.parseInt(request.getParameter("cellHeight")) * 20;
		} else {
			cellHeight = 500;
		}

		if ("".equals(fileName) || null == fileName) {
			fileName = "data_EXCEL";
		} else {
			String[] tempSplit = fileName.split("[.]");
			// Keeps the text before the first dot, so "sales.q1.xlsx" becomes "sales".
			fileName = tempSplit[0];
		}

		try {

			for (int i = 0; i < reportCount; i++) {

				String bodyInput = ExporterUtil.getDecompressedParam(request.getParameter("body" + i));
				String headerInput = ExporterUtil.getDecompressedParam(request.getParameter("header" + i));

				JSONArray header = new JSONArray(headerInput);
				headerData.add(header);

				ArrayList<JSONArray> bodyArr = new ArrayList<JSONArray>();

				// Bodies over 500000 characters are parsed in several slices instead of as one
				// array.
				if (bodyInput.length() > 500000) {
					bodyData.add(sliceBody(bodyInput, bodyArr, 0));
				} else {
					bodyArr.add(new JSONArray(bodyInput)); // 정상적으로 들어옴
					bodyData.add(bodyArr);
				}

				String sheet = request.getParameter("sheetName" + i);
				if ("".equals(sheet) || null == sheet) {
					// Missing or empty names become "Sheet0", "Sheet1" and so on, by report index.
					sheet = "Sheet" + i;
				}
				sheetNameArr.add(sheet);

				String mergeInfo = ExporterUtil.getDecompressedParam(request.getParameter("bodyMergeInfo" + i));
				String alignInfo = ExporterUtil.getDecompressedParam(request.getParameter("alignInfo" + i));

				// Merge and align entries are added only when present, so these lists can be
				// shorter than the report count, and their positions need not match the sheet
				// index.
				if (mergeInfo != null && !"".equals(mergeInfo)) {
					bodyMergeInfoList.add(new JSONObject(mergeInfo));
				}

				if (alignInfo != null && !"".equals(alignInfo)) {
					alignInfoList.add(new JSONObject(alignInfo));
				}

			}

		} catch (JSONException e) {

			e.printStackTrace();
			throw new RenretoExporterException(e.getMessage());
		}

	}

	private List<JSONArray> sliceBody(String bodyInput, List<JSONArray> bodyArray, int slicedCnt) throws JSONException {

		// 처음 한 번만 바깥 대괄호를 벗긴다 (값 안의 대괄호는 그대로 둔다)
		String refinedInput = slicedCnt == 0 ? bodyInput.substring(bodyInput.indexOf('[') + 1, bodyInput.lastIndexOf(']')) : bodyInput;

		// Cuts at the first ",{" at or after offset 450000, taken as the boundary between two row
		// objects; the comma is dropped and the next slice starts with "{".
		int slicePos = refinedInput.indexOf(",{", 450000);
		ExporterUtil.printLog("excel bodyInput length : " + refinedInput.length());

		// 450000 이후에 레코드 경계가 없으면 나머지를 한 구간으로 둔다
		if (slicePos < 0) {
			bodyArray.add(new JSONArray("[" + refinedInput + "]"));
			return bodyArray;
		}

		String slicedStr1 = refinedInput.substring(0, slicePos);
		String slicedStr2 = refinedInput.substring(slicePos + 1);

		JSONArray body = new JSONArray("[" + slicedStr1 + "]");
		bodyArray.add(body);

		// 계속해서 재귀
		if (slicedStr2.length() > 500000) {
			// Recursive calls receive input already stripped of its outer brackets. Example: a
			// 1,000,000-character body gives a first slice of about 450,000 and a remainder of
			// about 550,000, which is cut again, leaving a final slice of about 100,000.
			sliceBody(slicedStr2, bodyArray, slicedCnt + 1);
		}

		// 마지막 구간 처리
		else {
			body = new JSONArray("[" + slicedStr2 + "]");
			bodyArray.add(body);
		}

		return bodyArray;
	}

	protected int makeColNumInfo(HashMap<Integer, ArrayList<Integer>> headerColNumListMap, int hdrRow, int hdrCol, int colNumListIndex, int colEnd, int rowEnd, int nextHdrRow) {

		// Spans are end minus start: a cell at row 0 with rowEnd 2 spans two rows and lifts
		// firstBodyRow to 2 if it was lower.
		int cellRowSize = rowEnd - hdrRow;
		int cellColSize = colEnd - hdrCol;

		if (cellRowSize > 1) {
			if (firstBodyRow < cellRowSize) {
				// 몸통이 시작될 행정보 입력
				firstBodyRow = cellRowSize;
			}
		}

		// A cell spanning several columns queues each column for the header row below. For
		// example, hdrCol 2 and colEnd 5 add 2, 3 and 4 under nextHdrRow and advance the index by
		// 3; a one-column cell advances it by 1.
		if (cellColSize > 1) {
			// 아래 열에 대한 헤더 나열순서
			if (!headerColNumListMap.containsKey(nextHdrRow)) {
				headerColNumListMap.put(nextHdrRow, new ArrayList<Integer>());
			}
			// 다음 열에 대한 헤더 나열순서
			ArrayList<Integer> nextColNumList = headerColNumListMap.get(nextHdrRow);
			for (int i = 0; i < cellColSize; i++) {
				nextColNumList.add(hdrCol + i);
			}
			colNumListIndex += cellColSize;
		} else {
			colNumListIndex++;
		}

		return colNumListIndex;
	}

	/**
	 * True when colspan or rowspan exceeds 1; a null object or absent spans give false.
	 */
	public Boolean needMerge(JSONObject obj) {

		if (obj == null) { return false; }

		if (obj.has("colspan")) {
			if (obj.getInt("colspan") > 1) {
				return true;
			}
		}
		if (obj.has("rowspan")) {
			if (obj.getInt("rowspan") > 1) {
				return true;
			}
		}

		return false;
	}

	// ///////[GETTER_SETTER]///////////////

	public String getResultFileName() {
		return resultFileName;
	}

	public String getFileName() {
		return fileName;
	}

	public int getReportCount() {
		return reportCount;
	}

	public List<String> getSheetNameArr() {
		return sheetNameArr;
	}

	public List<JSONArray> getHeaderData() {
		return headerData;
	}

	public List<List<JSONArray>> getBodyData() {
		return bodyData;
	}

	public List<JSONObject> getBodyMergeInfoList() {
		return bodyMergeInfoList;
	}

	public List<JSONObject> getAlignInfoList() {
		return alignInfoList;
	}

}
