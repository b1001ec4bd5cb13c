/*
 * Exports an image by handing the request to an ImgRenderer subclass whose class name is read from
 * the properties file. The renderer is kept in a field. export and every name getter go through
 * getImgRendererInstance, so the same renderer writes the file and also reports its name and
 * extension. export runs getParams before makeImg so that the extension and file name are set
 * before the image is written.
 */
package renreto.export.exporter.img;

import javax.servlet.http.HttpServletRequest;

import renreto.export.ExporterConstants;
import renreto.export.RenretoExporterException;
import renreto.export.exporter.AbstractExporter;
import renreto.export.exporter.img.renderer.ImgRenderer;
import renreto.export.util.ExporterUtil;

public class ImgExporter extends AbstractExporter {
	private ImgRenderer renderer = null;
	private String use = ExporterUtil.getValFromPropertiesFile(ExporterConstants.IMG_EXPORTER_PREFIX + "use");

	@Override
	public void export(HttpServletRequest request, String mode) throws RenretoExporterException {
		renderer = this.getImgRendererInstance();

		/*
		 * 해당 문서에 필요한 요청 파라미터 얻기
		 */
		renderer.getParams(request);
		/*
		 * 이미지 만들기
		 */
		renderer.makeImg(request, this.getResultPath());
	}

	/*
	 * 번들에서 명시한 클래스에 해당하는 인스턴스를 반환
	 * */
	private ImgRenderer getImgRendererInstance(){
		if (renderer != null) {
			return renderer;
		}

		// The key is the image prefix plus use. setUse only changes the chosen class if it is
		// called before a renderer has been created; after that, the cached renderer is returned.
		String exporterPropKey = ExporterConstants.IMG_EXPORTER_PREFIX + use;
		String makerClass = ExporterUtil.getValFromPropertiesFile(exporterPropKey);
		return (ImgRenderer)ExporterUtil.getNewInstance(makerClass);
	}

	@Override
	public String getExtension(){
		this.renderer = this.getImgRendererInstance();
		return renderer.getExtension();
	}

	@Override
	public String getFileName(){
		this.renderer = this.getImgRendererInstance();
		return renderer.getFileName();
	}

	@Override
	public String getResultFileName(){
		this.renderer = this.getImgRendererInstance();
		return renderer.getResultFileName();
	}

	public void setUse(String use) {
		this.use = use;
	}
}
