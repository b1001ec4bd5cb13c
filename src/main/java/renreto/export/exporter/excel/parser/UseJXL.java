/*
 * Writes report data held by the parent parser into a legacy binary Excel workbook with the JXL
 * library, one sheet per report. makeExcel first builds the shared cell formats, then for each
 * report resets the per-sheet state and calls writeHeader before writeBody. writeHeader records,
 * for each bind key, its column and header row in the inherited maps and sets firstBodyRow.
 * writeBodyColumn reads those maps to place each record's values, then moves firstBodyRow down for
 * the next record, so the header must be written before the body.
 */
package renreto.export.exporter.excel.parser;

import java.awt.Point;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jxl.Workbook;
import jxl.format.Alignment;
import jxl.format.Border;
import jxl.format.BorderLineStyle;
import jxl.format.Colour;
import jxl.format.VerticalAlignment;
import jxl.write.Label;
import jxl.write.WritableCellFormat;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import renreto.export.RenretoExporterException;

public class UseJXL extends ExcelParser {

    /**
     * Rebuilt by setCellFormat on each makeExcel call. Body formats come in centre, right and left
     * variants for each row parity, and writeBodyColumn picks one by the record's parity and its
     * key's alignment.
     */
    private WritableCellFormat headFormat;
    private WritableCellFormat oddBodyFormat; //홀수줄
    private WritableCellFormat oddBodyFormatAlignRight;
    private WritableCellFormat oddBodyFormatAlignLeft;
    private WritableCellFormat evenBodyFormat; //짝수줄
    private WritableCellFormat evenBodyFormatAlignRight;
    private WritableCellFormat evenBodyFormatAlignLeft;

    /**
     * Colours arrive as strings and are parsed as JXL palette indexes. A null or non-numeric value
     * is skipped silently, so that format keeps the default background or border.
     */
    private void setCellFormat() throws WriteException {
        headFormat = new WritableCellFormat();
        headFormat.setAlignment(Alignment.CENTRE);
        headFormat.setVerticalAlignment(VerticalAlignment.CENTRE);
        if (headColor != null) {
            try {
                int colorNumber = Integer.parseInt(headColor);
                headFormat.setBackground(Colour.getInternalColour(colorNumber));
            } catch (NumberFormatException ignore) {
            }
        }

        // All body formats are centred vertically, and only their horizontal alignment differs.
        oddBodyFormat = new WritableCellFormat();
        oddBodyFormatAlignRight = new WritableCellFormat();
        oddBodyFormatAlignLeft = new WritableCellFormat();
        evenBodyFormat = new WritableCellFormat();
        evenBodyFormatAlignRight = new WritableCellFormat();
        evenBodyFormatAlignLeft = new WritableCellFormat();
        oddBodyFormat.setVerticalAlignment(VerticalAlignment.CENTRE);
        oddBodyFormatAlignRight.setVerticalAlignment(VerticalAlignment.CENTRE);
        oddBodyFormatAlignLeft.setVerticalAlignment(VerticalAlignment.CENTRE);
        evenBodyFormat.setVerticalAlignment(VerticalAlignment.CENTRE);
        evenBodyFormatAlignRight.setVerticalAlignment(VerticalAlignment.CENTRE);
        evenBodyFormatAlignLeft.setVerticalAlignment(VerticalAlignment.CENTRE);
        oddBodyFormat.setAlignment(Alignment.CENTRE);
        evenBodyFormat.setAlignment(Alignment.CENTRE);
        evenBodyFormatAlignRight.setAlignment(Alignment.RIGHT);
        oddBodyFormatAlignRight.setAlignment(Alignment.RIGHT);
        evenBodyFormatAlignLeft.setAlignment(Alignment.LEFT);
        oddBodyFormatAlignLeft.setAlignment(Alignment.LEFT);
        if (oddBodyColor != null) {
            try {
                int colorNumber = Integer.parseInt(oddBodyColor);
                oddBodyFormat.setBackground(Colour.getInternalColour(colorNumber));
                oddBodyFormatAlignRight.setBackground(Colour.getInternalColour(colorNumber));
                oddBodyFormatAlignLeft.setBackground(Colour.getInternalColour(colorNumber));
            } catch (NumberFormatException ignore) {
            }
        }
        if (evenBodyColor != null) {
            try {
                int colorNumber = Integer.parseInt(evenBodyColor);
                evenBodyFormat.setBackground(Colour.getInternalColour(colorNumber));
                evenBodyFormatAlignRight.setBackground(Colour.getInternalColour(colorNumber));
                evenBodyFormatAlignLeft.setBackground(Colour.getInternalColour(colorNumber));
            } catch (NumberFormatException ignore) {
            }
        }
        // One border colour gives a thin border on all sides to the header and to all six body
        // formats.
        if (borderColor != null) {
            try {
                int colorNumber = Integer.parseInt(borderColor);
                headFormat.setBorder(Border.ALL, BorderLineStyle.THIN, Colour.getInternalColour(colorNumber));
                oddBodyFormat.setBorder(Border.ALL, BorderLineStyle.THIN, Colour.getInternalColour(colorNumber));
                oddBodyFormatAlignRight.setBorder(Border.ALL, BorderLineStyle.THIN, Colour.getInternalColour(colorNumber));
                oddBodyFormatAlignLeft.setBorder(Border.ALL, BorderLineStyle.THIN, Colour.getInternalColour(colorNumber));
                evenBodyFormat.setBorder(Border.ALL, BorderLineStyle.THIN, Colour.getInternalColour(colorNumber));
                evenBodyFormatAlignRight.setBorder(Border.ALL, BorderLineStyle.THIN, Colour.getInternalColour(colorNumber));
                evenBodyFormatAlignLeft.setBorder(Border.ALL, BorderLineStyle.THIN, Colour.getInternalColour(colorNumber));
            } catch (NumberFormatException ignore) {
            }
        }
    }

    /**
     * Errors are printed and rethrown, so the export ends in an error instead of a missing or
     * partial file.
     */
    @Override
    public void makeExcel(String resultPath) throws RenretoExporterException {
        // A format error is only printed, and the export goes on with whatever formats were built.
        try {
            setCellFormat();
        } catch (WriteException e) {
            e.printStackTrace();
        }
        WritableSheet sheet;
        WritableWorkbook workbook = null;
        try {
            workbook = Workbook.createWorkbook(new File(resultPath));
            List<String> sheetNameArr = getSheetNameArr();
            List<JSONArray> headerData = getHeaderData();
            List<List<JSONArray>> bodyData = getBodyData();
            int reportCount = getReportCount();
            // Each report index selects its sheet name, header array and body data from lists that
            // are read by the same index.
            for (int rIndex = 0; rIndex < reportCount; rIndex++) {
                // Clears the key list, column map and first body row before the next header fills
                // them again.
                dataKeyList.clear();
                bodyColNumberMap.clear();
                firstBodyRow = 1;
                // The merge and align lists may be shorter than the report count. A missing entry
                // becomes null, which means no body merges and centred cells.
                bodyMergeInfo = getBodyMergeInfoList().size() > rIndex ? getBodyMergeInfoList().get(rIndex) : null;
                alignInfo = getAlignInfoList().size() > rIndex ? getAlignInfoList().get(rIndex) : null;
                sheet = workbook.createSheet(sheetNameArr.get(rIndex), rIndex);
                JSONArray headerArr = headerData.get(rIndex);
                // The cast requires the body list for each report to be an ArrayList.
                ArrayList<JSONArray> bodyArr = (ArrayList<JSONArray>) bodyData.get(rIndex);
                writeHeader(sheet, headerArr);
                writeBody(sheet, bodyArr);
            }
            // The workbook is written once, after every sheet has been filled.
            workbook.write();
        } catch (Exception e) {
            e.printStackTrace();
            throw new RenretoExporterException(e.getMessage());
        } finally {
            // Close runs even on failure; its own errors are printed instead of thrown, so they
            // don't replace the exception from the try block.
            try {
                assert workbook != null;
                workbook.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public String getExtension() {
        // JXL writes the binary Excel format, so the file gets the .xls extension.
        return ".xls";
    }

    /**
     * Places header cells in array order. Each entry supplies a label, a bind key, an optional
     * level that sets its row (otherwise the previous row is kept), and spans when it must be
     * merged.
     */
    private void writeHeader(WritableSheet sheet, JSONArray headerArr) throws WriteException {
        Label titleLabel;
        HashMap<Integer, ArrayList<Integer>> headerColNumListMap = new HashMap<>();
        int hdrCnt = headerArr.length();
        int hdrRow = 0;
        int hdrCol = 0;
        ArrayList<Integer> colNumberList = null;
        int colNumListIndex = 0;
        // Marks cells in lower header rows that a vertical merge covers, so that later headers on
        // those rows skip them.
        Map<Point, Boolean> rowMergedCells = new HashMap<>();
        for (int hIndex = 0; hIndex < hdrCnt; hIndex++) {
            JSONObject hdrObj = headerArr.getJSONObject(hIndex);
            if (hdrObj.has("level")) {
                hdrRow = hdrObj.getInt("level");
            }
            while (rowMergedCells.get(new Point(hdrCol, hdrRow)) != null) hdrCol += 1;
            titleLabel = new Label(hdrCol, hdrRow, hdrObj.getString("label"), headFormat);
            sheet.setRowView(hdrRow, cellHeight);
            sheet.addCell(titleLabel);
            // Every header column gets a width of 20 characters.
            sheet.setColumnView(hdrCol, 20);
            String bindKey = hdrObj.getString("bind");
            // The order of these keys is the order in which body values are written. Column and
            // header row are what writeBodyColumn uses to place each value.
            this.dataKeyList.add(bindKey);
            this.bodyColNumberMap.put(bindKey, hdrCol);
            this.bodyRowNumberMap.put(bindKey, hdrRow);
            if (needMerge(hdrObj)) {
                // colEnd and rowEnd are exclusive. With colspan 3 at column 2 and rowspan 1 at row
                // 0, the merge covers columns 2 to 4 of row 0.
                int colEnd = hdrCol + hdrObj.getInt("colspan");
                int rowEnd = hdrRow + hdrObj.getInt("rowspan");
                if (rowEnd >1) {
                    // Marks the rowspan - 1 cells below the merged cell in its column.
                    for (int i=1; i< rowEnd - hdrRow; i++){
                        rowMergedCells.put(new Point(hdrCol, hdrRow + i), true);
                    }
                }
                sheet.mergeCells(hdrCol, hdrRow, colEnd - 1, rowEnd - 1);
                int nextHdrRow = hdrRow + 1;
                // makeColNumInfo fills headerColNumListMap with column lists keyed by row and
                // returns the list index used below for the next header on a lower row.
                colNumListIndex = makeColNumInfo(
                        headerColNumListMap,
                        hdrRow,
                        hdrCol,
                        colNumListIndex,
                        colEnd,
                        rowEnd,
                        nextHdrRow
                );
                if ((hIndex+1) != hdrCnt) {
                    // A next header with no level counts as being on the same row. On the top row
                    // the next header starts right after the merged span. On lower rows it takes
                    // the next collected column.
                    if (hdrRow == headerArr.getJSONObject(hIndex+1).optInt("level", hdrRow)) {
                        if (hdrRow == 0) {
                            hdrCol = colEnd;
                        } else {
                            assert colNumberList != null;
                            hdrCol = colNumberList.get(colNumListIndex);
                        }

                    } else {
                        // The next header is on another level, so placement restarts from the
                        // first column collected for the row below this one.
                        colNumberList = headerColNumListMap.get(nextHdrRow);
                        colNumListIndex = 0;
                        hdrCol = colNumberList.get(colNumListIndex);
                    }
                }
            } else {
                if ((hIndex + 1) != hdrCnt) {
                    JSONObject nextObj = headerArr.getJSONObject(hIndex + 1);
                    // A change of level restarts at column 0, and the body begins below that
                    // level. With a next level of 1, firstBodyRow becomes 2.
                    if (nextObj.has("level") && nextObj.getInt("level") != hdrRow) {
                        hdrCol = 0;
                        firstBodyRow = nextObj.getInt("level") + 1;
                    } else {
                        hdrCol += 1;
                    }
                }
            }
        }
    }

    /**
     * Index and parity restart for each JSONArray. Index 0 counts as even, so the first record of
     * each array uses the even formats.
     */
    private void writeBody(WritableSheet sheet, ArrayList<JSONArray> bodyArr) throws WriteException {
        for (JSONArray dataArr : bodyArr) {
            int bCnt = dataArr.length();
            for (int bIndex = 0; bIndex < bCnt; bIndex++) {
                JSONObject data = dataArr.getJSONObject(bIndex);
                if (bIndex % 2 == 0) {
                    // The record index is passed as a string because merge info for a body cell is
                    // keyed by that index, as in "0".
                    writeBodyColumn(sheet, data, 0, String.valueOf(bIndex), "even");
                } else {
                    writeBodyColumn(sheet, data, 0, String.valueOf(bIndex), "odd");
                }
            }
        }
    }

    /**
     * Writes one record. Each key goes to its header column and to firstBodyRow plus that key's
     * header row; with firstBodyRow 2 and a key on header level 1, the value lands on row 3.
     */
    private void writeBodyColumn(WritableSheet sheet, JSONObject data, int initialColLevel, String curRowIdx, String evenOdd) throws WriteException {
        Label dataLabel;
        int dCnt = dataKeyList.size();
        for (int dIndex = 0; dIndex < dCnt; dIndex++) {
            try {
                String dataKey = dataKeyList.get(dIndex);
                // The record takes a row for each header level down to its deepest key.
                initialColLevel = Math.max(initialColLevel, bodyRowNumberMap.get(dataKey));
                // A key absent from the record throws JSONException, and the cell is skipped in
                // the catch below.
                Object dataVal = data.get(dataKey);
                // Numbers and booleans become text and a JSON null an empty cell, so the String
                // cast below accepts them.
                if (!(dataVal instanceof String)) {
                    dataVal = JSONObject.NULL.equals(dataVal) ? "" : dataVal.toString();
                }
                int bodyCol = bodyColNumberMap.get(dataKey);
                int bodyRow = firstBodyRow + bodyRowNumberMap.get(dataKey);
                if (bodyMergeInfo != null) {
                    // A key missing from bodyMergeInfo also throws, which skips that cell's label
                    // as well.
                    JSONObject cellInfo = bodyMergeInfo.getJSONObject(dataKey);
                    int colLevel = cellInfo.getInt("level");
                    // Keeps the deepest merge level in the record; with the header levels it
                    // decides how many rows the record uses.
                    if (colLevel > initialColLevel) {
                        initialColLevel = colLevel;
                    }
                    if (cellInfo.has(curRowIdx)) {
                        JSONObject mergeInfo = cellInfo.getJSONObject(curRowIdx);
                        if (needMerge(mergeInfo)) {
                            int lastCol = bodyCol;
                            // A missing or zero span counts as one cell. With colspan 2 at column
                            // 3, lastCol becomes 4.
                            if (mergeInfo.has("colspan") && mergeInfo.getInt("colspan") != 0) {
                                lastCol += mergeInfo.getInt("colspan") - 1;
                            }
                            int lastRow = bodyRow;
                            if (mergeInfo.has("rowspan") && mergeInfo.getInt("rowspan") != 0) {
                                lastRow += mergeInfo.getInt("rowspan") - 1;
                            }
                            // A span that stays within one cell is not merged.
                            if (lastCol != bodyCol || lastRow != bodyRow) {
                                sheet.mergeCells(bodyCol, bodyRow, lastCol, lastRow);
                            }
                        }
                    }
                }
                String val = (String) dataVal;

                // alignInfo maps a key to "left" or "right"; any other value, or no entry, keeps
                // the cell centred.
                String align = "center";
                if (alignInfo != null){
                    if(alignInfo.has(dataKey)){
                        align = alignInfo.getString(dataKey);
                    }
                }
                if("left".equals(align)){
                    if ("odd".equals(evenOdd)) {
                        dataLabel = new Label(bodyCol, bodyRow, val, oddBodyFormatAlignLeft);
                    } else {
                        dataLabel = new Label(bodyCol, bodyRow, val, evenBodyFormatAlignLeft);
                    }
                } else if("right".equals(align)){
                    if ("odd".equals(evenOdd)){
                        dataLabel = new Label(bodyCol, bodyRow, val, oddBodyFormatAlignRight);
                    } else {
                        dataLabel = new Label(bodyCol, bodyRow, val, evenBodyFormatAlignRight);
                    }
                } else if("odd".equals(evenOdd)){
                    dataLabel = new Label(bodyCol, bodyRow, val, oddBodyFormat);
                } else {
                    dataLabel = new Label(bodyCol, bodyRow, val, evenBodyFormat);
                }
                // Every row that gets a body cell takes the same height as the header rows.
                sheet.setRowView(bodyRow, cellHeight);
                sheet.addCell(dataLabel);
            } catch (JSONException e) {
                // org.json reports missing keys with a message containing "not found", and those
                // are ignored silently; any other JSON error is printed, and the loop moves on to
                // the next key.
                if (!e.getMessage().contains("not found")) {
                    e.printStackTrace();
                }
            }
            // After the last key the next record starts below this one. With levels up to 1 and
            // firstBodyRow 3, the next record starts at row 5.
            if ((dIndex + 1) == dCnt) {
                firstBodyRow = firstBodyRow + initialColLevel + 1;
            }
        }
    }
}
