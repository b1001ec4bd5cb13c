package renreto.export.exporter.pdf.renderer;

import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import renreto.export.ExporterConstants;
import renreto.export.RenretoExporterException;
import renreto.export.util.ExporterUtil;
import org.json.JSONObject;

public class UseURL extends PdfRenderer {
	private String destURL;

	@Override
	public void getParameters(HttpServletRequest request) {
		this.destURL = request.getParameter("url");
	}

	@Override
	public void makePdf(HttpServletRequest request, String resultPath, String mode) throws RenretoExporterException{
		try {
			if(!this.isHttpUrl(this.destURL)){
				throw new RenretoExporterException("허용되지 않는 URL : " + this.destURL);
			}
			// 설정(pdf_url_hosts)에 적힌 호스트의 페이지만 렌더링한다
			String host = new URL(this.destURL.trim()).getHost().toLowerCase(Locale.ROOT);
			if(!Arrays.asList(String.valueOf(ExporterUtil.getValFromPropertiesFile(ExporterConstants.PDF_URL_HOSTS)).split("\\s*,\\s*")).contains(host)){
				throw new RenretoExporterException("허용되지 않는 호스트 : " + host);
			}
			/*
			 * run phantom
			 */
			String jsPath = this.getRoot() + ExporterUtil.getValFromPropertiesFile(ExporterConstants.PHANTOM_SCRIPT_PATH);
			JSONObject pdfHdr = this.getHeaderOrFooter(this.getPdfHeader());
			JSONObject pdfFtr = this.getHeaderOrFooter(this.getPdfFooter());
			HashMap<String, String> argMap = new HashMap<String, String>();
			argMap.put(ExporterConstants.PHANTOM_SCRIPT_PATH,jsPath);
			argMap.put(ExporterConstants.PHANTOM_DEST_URL, this.destURL);
			// The output is resultPath plus the UUID-based result name from setCommonParams, plus
			// ".pdf".
			argMap.put(ExporterConstants.PHANTOM_RESULT_PATH,resultPath+this.getResultFileName()+".pdf");
			argMap.put(ExporterConstants.PHANTOM_ZOOM_FACTOR, ExporterConstants.PHANTOM_DEFAULT_ZOOM_FACTOR);
			argMap.put(ExporterConstants.PHANTOM_METHOD_TYPE, ExporterConstants.PHANTOM_DEFAULT_METHOD_TYPE);
			argMap.put(ExporterConstants.PHANTOM_HEADER, pdfHdr.toString());
			argMap.put(ExporterConstants.PHANTOM_FOOTER, pdfFtr.toString());
			JSONObject paramObj = null;
			String paramStr = this.getPageParams();
			// Page parameters are passed only when non-empty, and must then parse as JSON.
			if(!"".equals(paramStr) && paramStr != null){
				paramObj = new JSONObject(paramStr);
			}
			// Server mode takes host and port from request parameters for a remote phantom;
			// otherwise phantom runs locally.
			if("server".equals(request.getParameter(ExporterConstants.PHANTOM_MODE))){
				argMap.put(ExporterConstants.PHANTOM_SERVER_HOST, request.getParameter(ExporterConstants.PHANTOM_SERVER_HOST));
				argMap.put(ExporterConstants.PHANTOM_SERVER_PORT, request.getParameter(ExporterConstants.PHANTOM_SERVER_PORT));
				ExporterUtil.runRemotePhantom(argMap, paramObj);
			} else {
				ExporterUtil.runPhantom(argMap, paramObj);
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new RenretoExporterException(e.getMessage());
		}
	}

	private boolean isHttpUrl(String url){
		if(url == null){
			return false;
		}
		String lower = url.trim().toLowerCase(Locale.ROOT);
		return lower.startsWith("http://") || lower.startsWith("https://");
	}
}
