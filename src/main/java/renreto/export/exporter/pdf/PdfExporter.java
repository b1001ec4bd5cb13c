/*
 * Exports a PDF by choosing a PdfRenderer subclass and running it over the request in a fixed
 * order. The renderer key comes from the properties file, otherwise from the request's use
 * parameter, otherwise from the default html. The class name stored under that key is then
 * instantiated. setCommonParams must run before getParameters and makePdf, because it sets the
 * result name, template, page parameters, header and footer that the renderers read.
 */
package renreto.export.exporter.pdf;

import javax.servlet.http.HttpServletRequest;

import renreto.export.ExporterConstants;
import renreto.export.RenretoExporterException;
import renreto.export.exporter.AbstractExporter;
import renreto.export.exporter.pdf.renderer.PdfRenderer;
import renreto.export.util.ExporterUtil;

public class PdfExporter extends AbstractExporter {
	private PdfRenderer maker = null;
	private String use = "";
	/**
	 * default renderer
	 */
	private String defaultUse = "html";
	/**
	 * config 파일 path
	 */
	private String templateURI = ExporterUtil.getDocumentRoot() + ExporterUtil.getValFromPropertiesFile(ExporterConstants.PDF_CONFIG_PATH);

	/*
	 * url, html 문자열을 받아서 변환한다.
	 * */
	@Override
	public void export(HttpServletRequest request, String mode)
			throws RenretoExporterException {
		// A configured use takes priority. The request's use parameter is read only when that
		// value is null or empty, and an empty request value is kept as it is.
		use = ExporterUtil.getValFromPropertiesFile(ExporterConstants.PDF_EXPORTER_PREFIX + "use");
		if("".equals(use) || null == use) {
			use = request.getParameter("use") == null ? this.defaultUse : request.getParameter("use");
		}
		// Once maker is set, later calls reuse it, so a changed use does not switch renderers for
		// this exporter.
		maker = getPdfRendererInstance();

		maker.setCommonParams(templateURI, request);
		/*
		 * 해당 문서에 필요한 요청 파라미터 얻기
		 */
		maker.getParameters(request);
		/*
		 * 도큐먼트 만들기
		 */
		maker.makePdf(request, this.getResultPath(), mode);
	}

	@Override
	public String getExtension(){
		// The extension is ".pdf" whichever renderer is used.
		return ".pdf";
	}

	@Override
	public String getFileName(){
		// maker stays null until export runs, so these delegating getters only work after export.
		return maker.getFileName();
	}

	@Override
	public String getResultFileName(){
		return maker.getResultFileName();
	}

	/*
	 * 번들에서 명시한 클래스에 해당하는 인스턴스를 반환
	 * */
	private PdfRenderer getPdfRendererInstance(){
		if (maker != null) {
			return maker;
		}
		String exporterPropKey = ExporterConstants.PDF_EXPORTER_PREFIX + use;
		String makerClass = ExporterUtil.getValFromPropertiesFile(exporterPropKey);
		return (PdfRenderer)ExporterUtil.getNewInstance(makerClass);
	}

	public String getUse() {
		return use;
	}

	public String getDefaultUse() {
		return defaultUse;
	}

	public String getTemplateURI() {
		return templateURI;
	}

	public void setUse(String use) {
		this.use = use;
	}

	public void setDefaultUse(String defaultUse) {
		this.defaultUse = defaultUse;
	}

	public void setTemplateURI(String templateURI) {
		this.templateURI = templateURI;
	}
}
