/*
 * Base for image renderers. It holds the output name, the download name and the extension, and
 * leaves makeImg to subclasses. getParams must run before makeImg, because it sets the extension
 * that subclasses read to pick the output format.
 */
package renreto.export.exporter.img.renderer;

import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

import renreto.export.RenretoExporterException;
import renreto.export.util.ExporterUtil;

public abstract class ImgRenderer {
	/**
	 * A UUID with its dashes removed gives 32 hex characters. It is fixed per instance, so the
	 * exporter's cached renderer reuses one name for every export.
	 */
	private String resultFileName = UUID.randomUUID().toString().replace("-","");
	private String fileName = "Image_Export";
	private String extension = ".png";

	public abstract void makeImg(HttpServletRequest request, String resultPath) throws RenretoExporterException;

	public void getParams(HttpServletRequest request){
		String typeParam = request.getParameter("type");
		// Only an exact lowercase match from the list is taken, so "PNG", "svg" or a missing type
		// all fall back to ".png".
		if(this.isImageMimeType(typeParam)) {
			this.extension = "." + typeParam;
		} else {
			ExporterUtil.printLog("이미지 타입 - png로 변환하여 출력");
			this.extension = ".png";
		}
		ExporterUtil.printLog("이미지 확장자 : " + this.extension);

		// A missing or empty fileName keeps the default "Image_Export".
		String fileNameParam = request.getParameter("fileName");
		if(!"".equals(fileNameParam) && fileNameParam != null){
			this.fileName = fileNameParam;
		}
		ExporterUtil.printLog("파일이름 : " + this.fileName);
	}

	private Boolean isImageMimeType(String type){
		String [] mimeType = {"bmp", "gif", "jpg", "jpeg", "png"};
		if("".equals(type) || type == null){
			return false;
		}
		int iCnt = mimeType.length;
		for(int i = 0; i < iCnt; i++){
			if(mimeType[i].equals(type)){
				return true;
			}
		}
		return false;
	}

	public String getResultFileName(){
		return resultFileName;
	}
	public String getFileName(){
		return this.fileName;
	}
	public String getExtension(){
		return this.extension;
	}
}
