/*
 * Routes an export request through three steps. The last URI segment picks an exporter class from
 * the properties file, and the exporter writes its file. An after-processor chosen by the action
 * parameter then handles the result. The logger is opened first and closed in a finally block. A
 * RenretoExporterException is printed, and export returns false instead of throwing.
 */
package renreto.export;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import renreto.export.afterprocessor.AfterProcessor;
import renreto.export.exporter.AbstractExporter;
import renreto.export.util.ExporterUtil;

public class ExportDriver {

	public String getType(HttpServletRequest request) {
		// Takes the last path segment and drops everything from its first dot, so
		// "/ctx/export/pdf.do" gives "pdf".
		String[] splitArr = request.getRequestURI().split("/");
		String type = splitArr[splitArr.length - 1];
		String[] tempSplit = type.split("[.]");
		return tempSplit[0];
	}

	public Boolean export(HttpServletRequest request, HttpServletResponse response) {

		Boolean result = false;

		try {
			ExporterUtil.initLogger();

			// A request with no parameters at all is refused before any class is loaded.
			if (!request.getParameterNames().hasMoreElements()) {
				throw new RenretoExporterException("Wrong request sended. Has no parameters");
			}

			// First, split type from url + get action & mode.
			String type = getType(request);
			String action = request.getParameter("action");
			String mode = request.getParameter("mode");
			if (null == action || "".equals(action)) {
				action = "download";
			}

			// Get exporter instance using type.
			String exporterPropKey = ExporterConstants.EXPORTER_CLASS_PREFIX + type.toLowerCase();
			// The lowercased type completes the key, e.g. "exporterClass/csv"; the value stored
			// under it is the class name to instantiate.
			String exporterClass = ExporterUtil.getValFromPropertiesFile(exporterPropKey);
			ExporterUtil.printLog("EXPORTER CLASS TYPE : " + exporterClass);

			AbstractExporter exporter = (AbstractExporter) ExporterUtil.getNewInstance(exporterClass);
			if (exporter == null) {
				throw new RenretoExporterException("Exporter Class is NULL");
			}

			// Do export.
			exporter.export(request, mode);

			// Get after processor instance & do after process.
			String extension = exporter.getExtension();
			// The file on disk uses the exporter's generated name, while resultFileName is the
			// name passed on for the user; both get the same extension.
			String createdFileName = exporter.getResultFileName() + extension;
			String resultFileName = exporter.getFileName() + extension;

			String afterProcessorPropKey = ExporterConstants.AFTER_PROCESSOR_CLASS_PREFIX + action;
			String afterProcessorClass = ExporterUtil.getValFromPropertiesFile(afterProcessorPropKey);
			AfterProcessor ap = (AfterProcessor) ExporterUtil.getNewInstance(afterProcessorClass);
			if (ap == null) {
				throw new RenretoExporterException("AfterProcessor Class is NULL");
			}

			result = ap.doAfterProcess(request, response, exporter.getResultPath(), createdFileName, resultFileName, mode);

		} catch (RenretoExporterException e) {
			e.printStackTrace();
		} finally {
			// Runs on success and on failure, so the logger opened above is always released.
			ExporterUtil.killLogger();
		}

		return result;
	}

}
