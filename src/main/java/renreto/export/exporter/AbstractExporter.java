/*
 * Base for exporters: fixes the directory results go to and checks it when an instance is built.
 * Subclasses write the file and report its name and extension.
 */
package renreto.export.exporter;

import java.io.File;

import javax.servlet.http.HttpServletRequest;

import renreto.export.ExporterConstants;
import renreto.export.RenretoExporterException;
import renreto.export.util.ExporterUtil;

public abstract class AbstractExporter {

	/**
	 * The config value is joined to the document root as is; this initializer runs before the
	 * constructor's check.
	 */
	private String resultPath = ExporterUtil.getDocumentRoot() + ExporterUtil.getValFromPropertiesFile(ExporterConstants.RESULT_FILE_PATH);

	public abstract void export(HttpServletRequest request, String mode) throws RenretoExporterException;

	public abstract String getExtension();

	public abstract String getFileName();

	public abstract String getResultFileName();

	public AbstractExporter() {
		checkResultPath();
	}

	public void setResultPath(String resultPath) {
		this.resultPath = resultPath;
	}

	public String getResultPath() {
		return resultPath;
	}

	private final void checkResultPath() {
		File dir = new File(resultPath);
		try {
			ExporterUtil.checkDirExists(dir, "Export result file path");
			ExporterUtil.printLog("Extracted file path : " + resultPath);
		} catch (RenretoExporterException e) {
			// A failed check is only printed, so construction goes on.
			e.printStackTrace();
		}
	}
}
