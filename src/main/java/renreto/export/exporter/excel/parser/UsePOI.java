/*
 * Writes report data given as JSON into an .xlsx workbook with Apache POI's streaming workbook,
 * one sheet per report. makeExcel turns the inherited color strings into palette indexes. For each
 * report it then runs writeHeader, which lays out header cells that may span several levels and be
 * merged, and records in dataKeyList, bodyColNumberMap and bodyRowNumberMap where each bound key
 * sits. writeBody then uses those maps to place each record's values under the header.
 * firstBodyRow is shared: writeHeader may move it below the deepest header level, and
 * writeBodyColumn advances it after every record.
 */
package renreto.export.exporter.excel.parser;

import java.awt.Point;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellUtil;
import org.apache.poi.ss.util.RegionUtil;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;

import renreto.export.RenretoExporterException;
import renreto.export.util.ExporterUtil;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UsePOI extends ExcelParser  {
	private SXSSFWorkbook	wb = null;

	/**
	 * -1 marks a color that was not given or could not be parsed as a short, and every place that
	 * applies a color checks for it first.
	 */
	private short			borderColor = -1;
	private short			headColor = -1;
	private short			evenBodyColor = -1;
	private short			oddBodyColor = -1;

	/**
	 * Body styles by alignment and stripe; a workbook holds a limited number of cell styles.
	 */
	private Map<String, XSSFCellStyle> bodyStyles = new HashMap<String, XSSFCellStyle>();

	@Override
	public String getExtension() {
		return ".xlsx";
	}

	/**
	 * Builds every sheet in memory, writes the workbook to resultPath only after all of them
	 * succeed, and wraps any failure in RenretoExporterException carrying the original message.
	 */
	@Override
	public void makeExcel(String resultPath) throws RenretoExporterException {
		// Color set
		if (super.headColor != null) {
			// A value that fails to parse leaves the field at -1, so a malformed color only leaves
			// that part uncolored instead of failing the export.
			try {
				this.headColor = Short.parseShort(super.headColor);
			} catch (NumberFormatException ignore) {
			}
		}
		if (super.borderColor != null) {
			try {
				this.borderColor = Short.parseShort(super.borderColor);
			} catch (NumberFormatException ignore) {
			}
		}
		if (super.evenBodyColor != null) {
			try {
				this.evenBodyColor = Short.parseShort(super.evenBodyColor);
			} catch (NumberFormatException ignore) {
			}
		}
		if (super.oddBodyColor != null) {
			try {
				this.oddBodyColor = Short.parseShort(super.oddBodyColor);
			} catch (NumberFormatException ignore) {
			}
		}

		// no automatic flushing; rows are flushed manually in writeBody
		wb = new SXSSFWorkbook(-1);

		FileOutputStream out = null;
		try {
			List<String> sheetNameArr = getSheetNameArr();
			List< JSONArray > headerData = getHeaderData();
			List< List< JSONArray > > bodyData = getBodyData();

			int rCnt = getReportCount();
			for (int rIndex = 0; rIndex < rCnt; rIndex ++) {
				// writeHeader and writeBodyColumn refill this per-report state for every sheet,
				// and firstBodyRow starts at 1, just below a single-level header.
				this.dataKeyList.clear();
				this.bodyColNumberMap.clear();
				this.firstBodyRow = 1;
				// The merge and alignment lists may be shorter than the report count; a missing
				// entry becomes null, which turns off body merging and leaves every body cell
				// centered.
				this.bodyMergeInfo = (getBodyMergeInfoList().size() > rIndex) ? getBodyMergeInfoList().get(rIndex) : null;
				this.alignInfo = (getAlignInfoList().size() > rIndex) ? getAlignInfoList().get(rIndex) : null;
				JSONArray hdrArr = headerData.get(rIndex);

				Sheet sheet = wb.createSheet(sheetNameArr.get(rIndex));

				writeHeader(sheet, hdrArr);
				// The column range comes from the first row's cells, read before writeBody can
				// flush that row. Each width gains 1024 units, which is four characters in
				// 1/256-character units.
				int fr = sheet.getFirstRowNum();
				Row row = sheet.getRow(fr);
				int fc = row.getFirstCellNum();
				int lc = row.getLastCellNum();
				writeBody(sheet, bodyData, rIndex);

				for (int hdrCol = fc; hdrCol < lc; hdrCol++) {
					sheet.autoSizeColumn(hdrCol);
					sheet.setColumnWidth(hdrCol, sheet.getColumnWidth(hdrCol) + 1024);
				}
			}

			out = new FileOutputStream(resultPath);
			wb.write(out);
		} catch(Exception e) {
			// Failures end the export with an error.
			e.printStackTrace();
			throw new RenretoExporterException(e.getMessage());
		} finally {
			// dispose runs on success and on failure so the temporary files that SXSSF keeps for
			// flushed rows are removed.
			ExporterUtil.closeStream(out);
			if (wb != null) {
				wb.dispose();
			}
		}
	}

	/**
	 * Each hdrArr entry needs "bind" and "label", and an optional "level" sets its header row;
	 * entries for which needMerge holds also need "colspan" and "rowspan". Entries are placed in
	 * array order, and hdrCol is advanced after each one to the next free column.
	 */
	private void writeHeader(Sheet sheet, JSONArray hdrArr) {

		HashMap<Integer, ArrayList<Integer>> headerColNumListMap = new HashMap<Integer, ArrayList<Integer>>();

		int curHdrRow = 0;
		int hdrRow = 0;
		int hdrCol = 0;
		ArrayList<Integer> colNumberList = null;
		int colNumListIndex = 0;
		// indexed by column, row
		Map<Point, Boolean> rowMergedCells = new HashMap<Point, Boolean>();

		int hCnt = hdrArr.length();
		for (int hIndex = 0; hIndex < hCnt; hIndex ++) {
			if (hIndex == 0) {
				sheet.createRow(hdrRow);
			}

			// 현재 hdrRow 위치에 rowspan에 의해 merge된 셀이 있는 경우 한 셀씩 건너뜀
			while (rowMergedCells.get(new Point(hdrCol, hdrRow+1)) != null) {
				hdrCol++;
			}

			JSONObject hdrObj = hdrArr.getJSONObject(hIndex);
			String bindValue = hdrObj.getString("bind");
			String labelValue = hdrObj.getString("label");

			int nextIndex = hIndex + 1;

			// Stores the key's column and header level so that writeBodyColumn puts its value in
			// that column, level rows below the record's first row.
			this.bodyColNumberMap.put(bindValue, hdrCol);

			if (hdrObj.has("level")) {
				hdrRow = hdrObj.getInt("level");
			}

			this.bodyRowNumberMap.put(bindValue, hdrRow);

			Row headerRow = null;
			// A header row is created only when a deeper level is first reached; later entries on
			// that level fetch it with getRow.
			if (curHdrRow < hdrRow && hdrRow > 0) {
				headerRow = sheet.createRow(hdrRow);
				curHdrRow = hdrRow;
			} else {
				headerRow = sheet.getRow(hdrRow);
			}

			if (this.needMerge(hdrObj)) {
				Cell cell = headerRow.createCell(hdrCol);
				cell.setCellValue(labelValue);

				XSSFCellStyle style = (XSSFCellStyle)wb.createCellStyle();
				if (this.headColor != -1) {
					// Set a Color for header
					style.setFillForegroundColor( this.headColor );
					// Without a solid fill the foreground color does not show.
					style.setFillPattern(CellStyle.SOLID_FOREGROUND);
				}
				this.setBorder(style);

				style.setVerticalAlignment(CellStyle.VERTICAL_CENTER);
				cell.setCellStyle(style);

				// Centering is applied through CellUtil after setCellStyle, because setCellStyle
				// would otherwise replace it.
				CellUtil.setAlignment(cell, wb, CellStyle.ALIGN_CENTER);

				// Example: hdrRow 0, hdrCol 3, colspan 2, rowspan 2 gives colEnd 5 and rowEnd 2,
				// so the region covers rows 0–1 and columns 3–4, and (3,1) is marked as covered.
				int colEnd = hdrCol + hdrObj.getInt("colspan");
				int rowEnd = hdrRow + hdrObj.getInt("rowspan");

				// 현재 셀이 rowspan으로 merge된 경우 그 아래에 위치하는 셀은 건너뜀
				if (rowEnd > 1) {
					// Only the region's first column is marked, one point for each row below
					// hdrRow that the span covers.
					for (int i = 1; i < rowEnd - hdrRow; i++) {
						rowMergedCells.put(new Point(hdrCol, hdrRow + i), true);
					}
				}

				sheet.addMergedRegion(new CellRangeAddress(hdrRow, rowEnd-1, hdrCol, colEnd-1));

				int nextHdrRow = hdrRow + 1;

				// The index returned here selects the next column from colNumberList when the
				// following entry stays on the same level.
				colNumListIndex = makeColNumInfo(headerColNumListMap, hdrRow, hdrCol, colNumListIndex, colEnd, rowEnd, nextHdrRow);
				if (nextIndex != hCnt) {
					// A following entry without "level" counts as being on the same level.
					if (hdrRow == hdrArr.getJSONObject(nextIndex).optInt("level", hdrRow)) {
						if (hdrRow == 0) {		// 최초 level 0인 경우는 위의 colNumberList 가 없으므로 예외처리
							hdrCol = colEnd;
						} else {
							assert colNumberList != null;
							hdrCol = colNumberList.get(colNumListIndex);
						}
					} else {
						// When the next entry moves to another level, its columns come from the
						// list stored under the row below, read from its start.
						colNumberList = headerColNumListMap.get(nextHdrRow);
						colNumListIndex = 0;
						hdrCol = colNumberList.get(colNumListIndex);
					}
				} // end of not last - else
			} else {
				Cell cell = headerRow.createCell(hdrCol);
				cell.setCellValue(labelValue);

				XSSFCellStyle style = (XSSFCellStyle)wb.createCellStyle();
				if (this.headColor != -1) {
					// Set a Color for header
					style.setFillForegroundColor(this.headColor);
					style.setFillPattern(CellStyle.SOLID_FOREGROUND);
				}
				style.setVerticalAlignment(CellStyle.VERTICAL_CENTER);

				this.setBorder(style);
				cell.setCellStyle(style);

				CellUtil.setAlignment(cell, wb, CellStyle.ALIGN_CENTER);

				if (hIndex + 1 != hCnt) {
					JSONObject nextObj = hdrArr.getJSONObject(hIndex+1);

					// For an unmerged cell, a change of level restarts at column 0 and moves the
					// body to start just below the new level.
					if (nextObj.has("level") && nextObj.getInt("level") != hdrRow) {
						hdrCol = 0;
						this.firstBodyRow = (nextObj.getInt("level")) + 1;
					} else {
						hdrCol++;
					}
				}
			}	// end of need merge - else

			// dataKeyList keeps the bind keys in header order, and writeBodyColumn walks it to
			// fill each record.
			this.dataKeyList.add(bindValue);
		}	// end of Head Col for
	}

	/**
	 * Each JSONArray in the sheet's list is a batch of records, written one after another from
	 * firstBodyRow downward.
	 */
	private void writeBody(Sheet sheet, List< List< JSONArray > > bodyData, int sheetIndex) throws IOException {
		int jCnt = bodyData.get(sheetIndex).size();
		for (int jIndex = 0; jIndex < jCnt; jIndex ++) {

			JSONArray dataArr = bodyData.get(sheetIndex).get(jIndex);
			int bCnt = dataArr.length();
			for (int bIndex = 0; bIndex < bCnt; bIndex ++) {
				JSONObject data = dataArr.getJSONObject(bIndex);
				Row row = sheet.createRow(this.firstBodyRow);

				// The stripe and the merge-info key both come from bIndex, so both restart at 0
				// for each batch.
				if (bIndex % 2 == 0) {
					this.writeBodyColumn(sheet, row, data, 0, String.valueOf(bIndex), "even");
				} else {
					this.writeBodyColumn(sheet, row, data, 0, String.valueOf(bIndex), "odd");
				}
				// flushRows(1000) writes out all but the 1000 newest rows, which can no longer be
				// changed afterwards; this runs at records 0, 1000, 2000 and so on of each batch.
				if (bIndex % 1000 == 0) {
					((SXSSFSheet)sheet).flushRows(1000);
				}
			}
		}
	}

	/**
	 * initialColLevel collects the deepest level the record uses, and at the last key firstBodyRow
	 * moves past all of the record's rows.
	 */
	private void writeBodyColumn(Sheet sheet, Row row, JSONObject data, int initialColLevel, String curRowIdx, String evenOdd) {
		int dCnt = this.dataKeyList.size();
		// Merged ranges get their border once every row of the record exists.
		List<CellRangeAddress> mergedRanges = new ArrayList<CellRangeAddress>();
		for (int dIndex = 0; dIndex < dCnt; dIndex ++) {
			try {
				String dataKey = this.dataKeyList.get(dIndex);
				// The record takes a row for each header level down to its deepest key.
				initialColLevel = Math.max(initialColLevel, bodyRowNumberMap.get(dataKey));

				int bodyCol = bodyColNumberMap.get(dataKey);
				int bodyRow = this.firstBodyRow + bodyRowNumberMap.get(dataKey);

				// A key on a deeper header level needs a row below the record's first row, created
				// here if it does not yet exist.
				if ( (bodyRowNumberMap.get(dataKey)>0) && (sheet.getLastRowNum()<bodyRow) ) {
					row = sheet.createRow(bodyRow);
				}

				CellRangeAddress cellRangeAddress = null;
				// JSONObject.get throws JSONException when the record lacks the key; the catch
				// below handles it.
				Object dataVal = data.get(dataKey);

				// Numbers and booleans are written as text and a JSON null as an empty cell, so the cell
				// always gets a string value.
				if (!(dataVal instanceof String)) dataVal = JSONObject.NULL.equals(dataVal) ? "" : dataVal.toString();

				Cell cell = row.createCell(bodyCol);

				String val = (String)dataVal;
				cell.setCellValue(val);

				if (this.bodyMergeInfo != null) {
					JSONObject cellInfo = this.bodyMergeInfo.getJSONObject(dataKey);
					int colLevel = cellInfo.getInt("level");

					if (colLevel > initialColLevel) {
						initialColLevel = colLevel;
					}

					if ( cellInfo.has(curRowIdx) ) {
						JSONObject mergeInfo = cellInfo.getJSONObject(curRowIdx);

						if (this.needMerge(mergeInfo)) {
							int lastCol = bodyCol;
							// Example: bodyRow 5, bodyCol 2, colspan 3, rowspan 2 gives rows 5–6
							// and columns 2–4; an absent or 0 span counts as 1.
							if (mergeInfo.has("colspan") && mergeInfo.getInt("colspan") != 0) {
								lastCol += mergeInfo.getInt("colspan") -1;
							}
							int lastRow = bodyRow;
							if (mergeInfo.has("rowspan") && mergeInfo.getInt("rowspan") != 0) {
								lastRow += mergeInfo.getInt("rowspan") -1;
							}

							cellRangeAddress = new CellRangeAddress(bodyRow, lastRow, bodyCol, lastCol);
							sheet.addMergedRegion(cellRangeAddress);
							mergedRanges.add(cellRangeAddress);
						}
					}
				}

				String align = "center";
				if (this.alignInfo != null && this.alignInfo.has(dataKey)) {
					align = this.alignInfo.getString(dataKey);
				}

				// Styles are cached under alignment plus stripe, for example "lefteven", so
				// records reuse a few styles instead of creating one per cell.
				XSSFCellStyle style = this.bodyStyles.get(align + evenOdd);
				if (style == null) {
					style = (XSSFCellStyle)wb.createCellStyle();
					this.setBorder(style);

					style.setVerticalAlignment(CellStyle.VERTICAL_CENTER);

					if ("left".equals(align)) {
						style.setAlignment(CellStyle.ALIGN_LEFT);
					} else if ("right".equals(align)) {
						style.setAlignment(CellStyle.ALIGN_RIGHT);
					} else {
						style.setAlignment(CellStyle.ALIGN_CENTER);
					}

					if ("odd".equals(evenOdd) && this.oddBodyColor != -1) {
						// Set a Color for body
						style.setFillForegroundColor(this.oddBodyColor);
						style.setFillPattern(CellStyle.SOLID_FOREGROUND);
					} else if ("even".equals(evenOdd) && this.evenBodyColor != -1) {
						// Set a Color for body
						style.setFillForegroundColor(this.evenBodyColor);
						style.setFillPattern(CellStyle.SOLID_FOREGROUND);
					}
					this.bodyStyles.put(align + evenOdd, style);
				}
				cell.setCellStyle(style);
			} catch (JSONException e) {
				// A missing key ("not found") is skipped silently and leaves its cell unwritten,
				// while other JSON errors are printed; in both cases the loop goes on.
				if (!e.getMessage().contains("not found")) {
					e.printStackTrace();
				}
			}

			if ( (dIndex+1) == dCnt ) {
				// Example: keys on levels 0 and 1 give initialColLevel 1, so a record starting at
				// row 3 fills rows 3–4 and the next record starts at row 5.
				this.firstBodyRow = this.firstBodyRow + initialColLevel + 1;
				for (CellRangeAddress mergedRange : mergedRanges) {
					this.setBorder(mergedRange, sheet);
				}
			}
		}
	}

	/**
	 * Borders are added only when a border color was given: thin lines on all four sides in that
	 * color.
	 */
	private void setBorder(XSSFCellStyle style) {
		if (this.borderColor != -1) {
			style.setBorderBottom(CellStyle.BORDER_THIN);
			style.setBottomBorderColor(this.borderColor);
			style.setBorderTop(CellStyle.BORDER_THIN);
			style.setTopBorderColor(this.borderColor);
			style.setBorderRight(CellStyle.BORDER_THIN);
			style.setRightBorderColor(this.borderColor);
			style.setBorderLeft(CellStyle.BORDER_THIN);
			style.setLeftBorderColor(this.borderColor);
		}
	}

	/**
	 * RegionUtil sets thin borders along the edges of the merged range, because after merging only
	 * the first cell keeps the body style.
	 */
	private void setBorder(CellRangeAddress cellRangeAddress, Sheet sheet) {
		if ( (this.borderColor != -1) && (cellRangeAddress != null) ) {
			RegionUtil.setBorderTop(CellStyle.BORDER_THIN, cellRangeAddress, sheet, wb);
			RegionUtil.setTopBorderColor(this.borderColor, cellRangeAddress, sheet, wb);
			RegionUtil.setBorderRight(CellStyle.BORDER_THIN, cellRangeAddress, sheet, wb);
			RegionUtil.setRightBorderColor(this.borderColor, cellRangeAddress, sheet, wb);
			RegionUtil.setBorderBottom(CellStyle.BORDER_THIN, cellRangeAddress, sheet, wb);
			RegionUtil.setBottomBorderColor(this.borderColor, cellRangeAddress, sheet, wb);
			RegionUtil.setBorderLeft(CellStyle.BORDER_THIN, cellRangeAddress, sheet, wb);
			RegionUtil.setLeftBorderColor(this.borderColor, cellRangeAddress, sheet, wb);
		}
	}

}
