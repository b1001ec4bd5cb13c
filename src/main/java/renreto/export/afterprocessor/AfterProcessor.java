/*
 * Contract for the step run after an exporter writes its file; ExportDriver picks the
 * implementation by action and returns its Boolean.
 */
package renreto.export.afterprocessor;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import renreto.export.RenretoExporterException;

public interface AfterProcessor {

	public Boolean doAfterProcess(HttpServletRequest request, HttpServletResponse response, String resultPath, String createdFileName, String resultFileName, String mode) throws RenretoExporterException;

}
