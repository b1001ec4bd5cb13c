package renreto.export.exporter.pdf.renderer;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

import renreto.export.ExporterConstants;
import renreto.export.RenretoExporterException;
import renreto.export.util.ExporterUtil;
import org.json.JSONArray;
import org.json.JSONObject;

public abstract class PdfRenderer {
	/**
	 * 저장될 파일명
	 */
	private String fileName;

	/**
	 * 임시 저장 파일명
	 */
	private String resultFileName;

	/**
	 * 어떤 템플릿을 사용할지 결정하는 ID
	 */
	private String template;

	/**
	 * 페이지에 필요한 파라미터 (json string으로 전달)
	 */
	private String pageParams;

	private String root = ExporterUtil.getDocumentRoot();

	/**
	 * 템플릿을 설정하는 xml 파일의 위치 (ex. c:/....../templete.xml)
	 */
	private String templateURI;
	/**
	 * host url
	 */
	private String localhostAddr;
	/**
	 * pdf 헤더에 들어갈 값들 (json string으로 전달)
	 */
	private JSONArray pdfHeader = null;
	/**
	 * pdf 푸터에 들어갈 값들 (json string으로 전달)
	 */
	private JSONArray pdfFooter = null;

	/*
		 *  각각의 renderer에서 구현
		 */
	public abstract void makePdf(HttpServletRequest request, String resultPath,
															 String mode) throws RenretoExporterException;

	public abstract void getParameters(HttpServletRequest request);

	public PdfRenderer(){
		this.pageParams = null;
		localhostAddr = ExporterUtil.getValFromPropertiesFile(ExporterConstants.PDF_HOST_URL);
	}
	/*
	 * 공통 파라미터 세팅
	 */
	public void setCommonParams(String templatePath, HttpServletRequest request){

		setTemplateURI(templatePath);
		/*
		 * 설정이 없으면 호출한 WAS의 URL 얻기
		 */
		try {
			if("".equals(localhostAddr) || localhostAddr == null) {
				localhostAddr = "http://"+InetAddress.getLocalHost().getHostAddress()+":"+request.getServerPort();
			}
			ExporterUtil.printLog("host URL : " + localhostAddr);
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}

		/*
		 * 저장될 파일 이름을 지정
		 */
		this.fileName = request.getParameter("fileName");
		if("".equals(this.fileName)) this.fileName = "data_PDF";

		/*
		 * 어떤 템플릿을 사용할지 결정하는 ID
		 */
		this.template = request.getParameter("template");
		if("".equals(this.template)) this.template = "default";

		/*
		 * 임시 저장 파일명 결정
		 */
		this.resultFileName = UUID.randomUUID().toString().replace("-","");

		/*
		 * 페이지에서 필요한 파라미터를 받음.
		 */
		this.pageParams = ExporterUtil.getDecompressedParam(request.getParameter("param"));

		/*
		 * pdf header에 표시될 값을 전달 받음. json string으로 전달됨
		 */
		String pdfHdr = ExporterUtil.getDecompressedParam(request.getParameter("pdfHeader"));
		if(null == pdfHdr || "".equals(pdfHdr)){
			pdfHdr = ExporterConstants.PDF_DEFAULT_HEADER;
		}
		this.pdfHeader = this.convertToJson(pdfHdr);

		/*
		 * pdf footer에 표시될 값을 전달 받음. json string으로 전달됨
		 */
		String pdfFtr = ExporterUtil.getDecompressedParam(request.getParameter("pdfFooter"));
		if(null == pdfFtr || "".equals(pdfFtr)){
			pdfFtr = ExporterConstants.PDF_DEFAULT_FOOTER;
		}
		this.pdfFooter = this.convertToJson(pdfFtr);
	}

	private JSONArray convertToJson(String str){
		JSONArray jArr = new JSONArray(str);
		int iCnt = jArr.length();

		for(int i = 0; i < iCnt; i++){
			JSONObject obj = jArr.getJSONObject(i);
			if(obj.has("type") && "image".equals(obj.getString("type"))){
				String imgSrc = obj.getString("content");
				if(!imgSrc.startsWith("http")){
					StringBuffer sb = new StringBuffer();
					sb.append(localhostAddr);
					sb.append(imgSrc);
					obj.put("content", sb.toString());
				}
			}
		}
		return jArr;
	}

	public JSONObject getHeaderOrFooter(JSONArray jsonArr){
		JSONObject pdfHdr = new JSONObject();
		int iCnt = jsonArr.length();

		for(int i = 0; i < iCnt; i++){
			/*
			 * get obj element
			 */
			JSONObject hdrObj = jsonArr.getJSONObject(i);
			if(hdrObj.has("NO")){
				/*
				 * 헤더,푸터 없음 표시를 그대로 반환
				 */
				return hdrObj;
			}
			/*
			 * property name: default, 1, 2-3, 4-10
			 */
			JSONObject hdrElement = new JSONObject();
			/**
			 * 텍스트 or 이미지 여부
			 */
			if(hdrObj.has("content")) hdrElement.put("content", hdrObj.getString("content"));
			if(hdrObj.has("type")) {
				hdrElement.put("type", hdrObj.getString("type"));
			} else {
				hdrElement.put("type", "text");
			}

			/**
			 * 정렬 값 key
			 */
			if(hdrObj.has("align")) {
				hdrElement.put("align", hdrObj.getString("align"));
			} else {
				hdrElement.put("align", "left");
			}

			/**
			 * 글자 색깔
			 */
			if(hdrObj.has("color")) {
				hdrElement.put("color", hdrObj.getString("color"));
			} else {
				hdrElement.put("color", "#000000");
			}


			/*
			 * add param number to JSONObject
			 */
			if(hdrObj.has("page")) {
				Object _page = hdrObj.get("page");
				String page;

				if(_page instanceof Integer){
					page = String.valueOf(_page);
				} else {
					page = (String) _page;
				}

				String [] pageArr = page.split(",");
				for(int j = 0; j < pageArr.length; j++){
					/*
					 * 1-10:page
					 */
					String pageNum = pageArr[j].replaceAll(" ", "");
					if(pageNum.indexOf("-") > 0){
						String [] pageScope = pageNum.split("-");
						int startPage = Integer.parseInt(pageScope[0]);
						int endPage = Integer.parseInt(pageScope[1]);
						for (; startPage <= endPage; startPage++) {
							pdfHdr.put(String.valueOf(startPage), hdrElement);
						}
					} else {
						pdfHdr.put(pageNum, hdrElement);
					}
				}
			} else {
				/*
				 * default
				 */
				pdfHdr.put("default", hdrElement);
			}
		}
		return pdfHdr;
	}

	public void setTemplateURI(String templateURI) {
		this.templateURI = templateURI;
	}

	public String getRoot() {
		return root;
	}

	public String getResultFileName() {
		return resultFileName;
	}

	public String getFileName() {
		return fileName;
	}

	public String getTemplate() {
		return template;
	}

	public String getTemplateURI() {
		return templateURI;
	}

	public String getPageParams() {
		return pageParams;
	}

	public JSONArray getPdfHeader() {
		return pdfHeader;
	}

	public JSONArray getPdfFooter() {
		return pdfFooter;
	}

	public String getLocalhostAddr() {
		return localhostAddr;
	}
}
