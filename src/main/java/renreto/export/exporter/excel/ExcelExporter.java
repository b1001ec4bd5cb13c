/*
 * Writes Excel output through an ExcelParser subclass whose class name is read under "excel/" plus
 * a library name. The library comes from the "excel/library" setting, else "jxl", and the
 * requested file name's extension can override it.
 */
package renreto.export.exporter.excel;

import javax.servlet.http.HttpServletRequest;

import renreto.export.ExporterConstants;
import renreto.export.RenretoExporterException;
import renreto.export.exporter.AbstractExporter;
import renreto.export.exporter.excel.parser.ExcelParser;
import renreto.export.util.ExporterUtil;

public class ExcelExporter extends AbstractExporter {

	private ExcelParser excelParser = null;

	private String use = ExporterUtil.getValFromPropertiesFile(ExporterConstants.EXCEL_EXPORTER_PREFIX + "library");

	public ExcelExporter() {
		if (use == null || "".equals(use))
			use = "jxl";
	}

	/**
	 * Returns the parser kept by export if there is one; otherwise it builds a new one on each
	 * call. Each new parser has its own random result name, so the getters match the written file
	 * only after export.
	 */
	private ExcelParser getExcelParserInstance() {

		// 한번 생성된 파서 클래스가 존재하면 해당 클래스 반환
		if (excelParser != null) { return excelParser; }

		String exporterPropKey = ExporterConstants.EXCEL_EXPORTER_PREFIX + use;
		String makerClass = ExporterUtil.getValFromPropertiesFile(exporterPropKey);
		return (ExcelParser) ExporterUtil.getNewInstance(makerClass);

	}

	@Override
	public void export(HttpServletRequest request, String mode) throws RenretoExporterException {

		// TODO xls 엑셀 처리
		String fileName = request.getParameter("fileName");
		// Only the last dot-separated part counts. "report.xlsx" selects "poi", a name with no dot
		// counts as "xls" and selects "jxl", and any other extension keeps the current library.
		if (fileName != null) {
			String[] tempSplit = fileName.split("[.]");
			String extension = "xls";

			if (tempSplit.length > 1) {
				extension = tempSplit[tempSplit.length - 1];
			}

			if ("xls".equals(extension)) {
				use = "jxl";
			} else if ("xlsx".equals(extension)) {
				use = "poi";
			}
		}

		excelParser = getExcelParserInstance();
		excelParser.getData(request);
		excelParser.makeExcel(getResultPath() + getResultFileName() + getExtension());

	}

	@Override
	public String getExtension() {
		ExcelParser parser = getExcelParserInstance();
		return parser.getExtension();
	}

	@Override
	public String getFileName() {
		ExcelParser parser = getExcelParserInstance();
		return parser.getFileName();
	}

	@Override
	public String getResultFileName() {
		ExcelParser parser = getExcelParserInstance();
		return parser.getResultFileName();
	}

	public String getUse() {
		return use;
	}

	public void setUse(String use) {
		this.use = use;
	}

}
