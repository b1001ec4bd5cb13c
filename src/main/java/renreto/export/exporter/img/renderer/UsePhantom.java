/*
 * Produces an image by writing the request's HTML into a temporary page built from a template;
 * phantom then loads that page over HTTP and saves the result. The constructor reads the template
 * XML location and the rendering directory. makeImg calls getParameters for the template name and
 * decompressed HTML, parses the template XML, writes the page, runs phantom and then deletes the
 * page. The page and the output share the renderer's result file name, and the extension set by
 * getParams decides the output type.
 */
package renreto.export.exporter.img.renderer;

import java.io.File;
import java.net.InetAddress;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;

import renreto.export.ExporterConstants;
import renreto.export.RenretoExporterException;
import renreto.export.util.ExporterUtil;

/*
 * HTML 문자열 -> HTML 생성 -> phantom으로 실행, 저장 방식으로
 * 이미지 출력
 * */

@Deprecated
public class UsePhantom extends ImgRenderer {
	private String renderingPagePath;
	private String templateURI;
	private String template;
	private String htmlCode;

	private String root = ExporterUtil.getDocumentRoot();

	public UsePhantom(){
		// Both paths come from the PDF configuration keys, so this renderer shares the template
		// XML and rendering directory with the PDF export.
		templateURI = root + ExporterUtil.getValFromPropertiesFile(ExporterConstants.PDF_CONFIG_PATH);
		renderingPagePath = ExporterUtil.getValFromPropertiesFile(ExporterConstants.PDF_RENDER_HTML_PATH);
	}

	public void getParameters(HttpServletRequest request){
		template = request.getParameter("template");
		// A missing or empty template parameter selects the template named default.
		if("".equals(template) || null == template) {
			template = "default";
		}

		htmlCode = ExporterUtil.getDecompressedParam(request.getParameter("HTML"));
	}

	@Override
	public void makeImg(HttpServletRequest request, String resultPath) throws RenretoExporterException {
		try {
			this.getParameters(request);

			String resultFileName = this.getResultFileName();
			String extension = this.getExtension();

			/*
			 * html 임시 파일 만들기
			 */
			File dir = new File(root + renderingPagePath);
			ExporterUtil.checkDirExists(dir, "HTML template path");
			ExporterUtil.printLog("HTML 생성 폴더 : " + root + renderingPagePath);

			Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(this.templateURI));
			XPath xpath = XPathFactory.newInstance().newXPath();
			// 템플릿 이름은 XPath 변수로 넘긴다
			xpath.setXPathVariableResolver(name -> template);

			// The resolver returns the template name for any variable, so $template matches the
			// template element whose name attribute equals the request's template, e.g. "default".
			String templatePath = "/templates/template[@name=$template]";
			String htmlPath = root + renderingPagePath + resultFileName + ".html";
			File file = new File(htmlPath);

			// create file
			ExporterUtil.writeMarkupToFile(file, htmlCode, templatePath, document, xpath, null, null);

			// check exists
			if(!file.exists()){
				// When no page was written, the method logs and returns normally: no image is made
				// and no exception reaches the caller.
				ExporterUtil.printLog("HTML파일 존재하지 않음. : " + htmlPath);
				return;
			}
			/*
			* run phantom
			*/

			String url = ExporterUtil.getValFromPropertiesFile(ExporterConstants.PDF_HOST_URL);
			if("".equals(url) || url == null){
				// Without a configured host URL, the local host address and this request's server
				// port are used.
				url = "http://"+ InetAddress.getLocalHost().getHostAddress()+":"+request.getServerPort();
			}
			ExporterUtil.printLog("host URL : " + url);
			url += renderingPagePath;

			String jsNodePath = templatePath + "/js";
			// The phantom script path is the js child of the chosen template element, prefixed
			// with the document root.
			String jsPath = root + xpath.evaluate(jsNodePath, document, XPathConstants.STRING);

			HashMap<String, String> argMap = new HashMap<String, String>();
			argMap.put(ExporterConstants.PHANTOM_SCRIPT_PATH,jsPath);
			argMap.put(ExporterConstants.PHANTOM_DEST_URL, url+resultFileName+".html");
			argMap.put(ExporterConstants.PHANTOM_RESULT_PATH,resultPath+resultFileName+extension);
			argMap.put(ExporterConstants.PHANTOM_ZOOM_FACTOR, ExporterConstants.PHANTOM_DEFAULT_ZOOM_FACTOR);
			argMap.put(ExporterConstants.PHANTOM_METHOD_TYPE, ExporterConstants.PHANTOM_DEFAULT_METHOD_TYPE);

			// If runPhantom throws, the delete below is skipped and the HTML page stays on disk.
			ExporterUtil.runPhantom(argMap, null);

			/*
			 * html file delete
			 */
			if(!file.delete()){
				ExporterUtil.printLog("생성된 파일 없음, 삭제 실패");
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new RenretoExporterException(e.getMessage());
		}
	}
}
