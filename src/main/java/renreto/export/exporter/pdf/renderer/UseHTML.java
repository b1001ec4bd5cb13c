/*
 * Makes a PDF from HTML sent in the request. The decompressed markup is written to a temporary
 * page, and phantom loads that page over HTTP and prints it to resultPath with the header and
 * footer built by the base class. getParameters must run before makePdf so that htmlCode is set.
 * setCommonParams supplies the host address, result name, page parameters and the header and
 * footer arrays. Phantom runs locally, or on a remote server when the request asks for server
 * mode.
 */
package renreto.export.exporter.pdf.renderer;

import java.io.File;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import renreto.export.ExporterConstants;
import renreto.export.RenretoExporterException;
import renreto.export.util.ExporterUtil;
import org.json.JSONObject;

public class UseHTML extends PdfRenderer {
	private String renderingPagePath = ExporterUtil.getValFromPropertiesFile(ExporterConstants.PDF_RENDER_HTML_PATH);
	private String htmlCode;

	@Override
	public void getParameters(HttpServletRequest request) {
		this.htmlCode = ExporterUtil.getDecompressedParam(request.getParameter("HTML"));
	}

	@Override
	public void makePdf(HttpServletRequest request, String resultPath, String mode) throws RenretoExporterException{
		try {
			String resultFileName = this.getResultFileName();

			/*
			 * html 임시 파일 만들기
			 */
			File dir = new File(this.getRoot() + this.renderingPagePath);

			ExporterUtil.checkDirExists(dir, "HTML template path");

			/*
			 * create file
			 */
			String fileAbsPath = this.getRoot() + this.renderingPagePath + resultFileName + ".html";
			// The page on disk and the URL below share renderingPagePath and the result name, e.g.
			// root + "/tmp/ab12.html" is fetched as host + "/tmp/ab12.html".
			File file = new File(fileAbsPath);
			ExporterUtil.writeMarkupToFile(file, this.htmlCode);
			ExporterUtil.printLog("HTML파일 물리경로 : " + fileAbsPath);
			/*
			 * exists check
			 */
			if(!file.exists()){
				// A missing page is an error here; it is thrown and then rewrapped by the outer
				// catch.
				throw new RenretoExporterException("HTML파일 존재하지 않음. : "+fileAbsPath);
			}
			/*
			 * run phantom
			 */
			String url = this.getLocalhostAddr();
			// This is the configured host URL or, after setCommonParams, the local address with
			// the request's port.
			url += renderingPagePath;
			String jsPath = this.getRoot() + ExporterUtil.getValFromPropertiesFile(ExporterConstants.PHANTOM_SCRIPT_PATH);
			// getHeaderOrFooter turns each array into an object keyed by page. An entry with page
			// "1, 3-4" is stored under "1", "3" and "4", one without page goes under "default",
			// and an entry with NO is returned alone.
			JSONObject pdfHdr = this.getHeaderOrFooter(this.getPdfHeader());
			JSONObject pdfFtr = this.getHeaderOrFooter(this.getPdfFooter());

			HashMap<String, String> argMap = new HashMap<>();
			argMap.put(ExporterConstants.PHANTOM_SCRIPT_PATH, jsPath);
			argMap.put(ExporterConstants.PHANTOM_DEST_URL, url+resultFileName+".html");
			argMap.put(ExporterConstants.PHANTOM_RESULT_PATH,resultPath+resultFileName+".pdf");
			argMap.put(ExporterConstants.PHANTOM_ZOOM_FACTOR, ExporterConstants.PHANTOM_DEFAULT_ZOOM_FACTOR);
			argMap.put(ExporterConstants.PHANTOM_METHOD_TYPE, ExporterConstants.PHANTOM_DEFAULT_METHOD_TYPE);
			argMap.put(ExporterConstants.PHANTOM_HEADER, pdfHdr.toString());
			argMap.put(ExporterConstants.PHANTOM_FOOTER, pdfFtr.toString());
			JSONObject paramObj = null;
			String paramStr = this.getPageParams();
			// Page parameters reach phantom only when non-empty; they must then be valid JSON, or
			// the export ends in the outer catch.
			if(!"".equals(paramStr) && paramStr != null){
				paramObj = new JSONObject(paramStr);
			}
			try {
				// Server mode takes host and port from request parameters and sends the job to a
				// remote phantom. Any other mode value runs phantom locally.
				if("server".equals(request.getParameter(ExporterConstants.PHANTOM_MODE))){
					argMap.put(ExporterConstants.PHANTOM_SERVER_HOST, request.getParameter(ExporterConstants.PHANTOM_SERVER_HOST));
					argMap.put(ExporterConstants.PHANTOM_SERVER_PORT, request.getParameter(ExporterConstants.PHANTOM_SERVER_PORT));
					ExporterUtil.runRemotePhantom(argMap, paramObj);
				} else {
					ExporterUtil.runPhantom(argMap, paramObj);
				}

			} catch(RenretoExporterException e){
				ExporterUtil.printLog("runPhantom 실행 오류");
				ExporterUtil.printLog("NOT DELETED : "+ fileAbsPath);
				// Exception(e) takes the cause's toString as its message, so the message the outer
				// catch rethrows starts with the exception class name. The HTML page is kept.
				throw new Exception(e);
			}
			/*
			 * html file delete
			 */
			if(!"debug".equals(mode)){
				// In debug mode the page is left on disk; a failed delete is only logged.
				if(!file.delete()){
					ExporterUtil.printLog("html 파일 삭제 실패");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new RenretoExporterException(e.getMessage());
		}
	}
}
