/*
 * Sends a finished export file from the result directory as an octet-stream attachment, with the
 * download name encoded per browser, then deletes it unless mode is "debug". A missing file or an
 * I/O error becomes a RenretoExporterException; once copying starts, the finally block closes both
 * streams and tries the delete on success and failure alike.
 */
package renreto.export.afterprocessor;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.poi.util.IOUtils;

import renreto.export.RenretoExporterException;
import renreto.export.util.ExporterUtil;

/**
 * 생성된 파일을 첨부파일로 내려보낸 뒤 삭제한다. (mode가 debug면 남겨둔다)
 */
public class DownloadAfterProcessor implements AfterProcessor {

	@Override
	public Boolean doAfterProcess(HttpServletRequest request, HttpServletResponse response, String resultPath, String createdFileName, String resultFileName, String mode) throws RenretoExporterException {
		// resultPath and the created name are joined by plain concatenation, so resultPath must
		// end with a separator.
		File file = new File(resultPath + createdFileName);
		if (!file.exists()) {
			throw new RenretoExporterException("Result file is not exist : " + file.getPath());
		}

		FileInputStream fis = null;
		OutputStream os = null;
		try {
			String fileName = encodeFileName(resultFileName, ExporterUtil.getBrowser(request));
			response.setContentType("application/octet-stream");
			response.setHeader("Content-Disposition", "attachment; filename=" + fileName + ";");
			// All headers are set before getOutputStream and the copy, since headers can no longer
			// change once the body is sent.
			response.setContentLength((int) file.length());

			fis = new FileInputStream(file);
			os = response.getOutputStream();
			IOUtils.copy(fis, os);
			os.flush();
			ExporterUtil.printLog("다운로드 : " + resultFileName);
		} catch (IOException e) {
			e.printStackTrace();
			throw new RenretoExporterException(e.getMessage());
		} finally {
			ExporterUtil.closeStream(fis);
			ExporterUtil.closeStream(os);
			// A failed delete is only logged, never thrown, so it can't turn a sent download into
			// an error.
			if (!"debug".equals(mode) && !file.delete()) {
				ExporterUtil.printLog("결과 파일 삭제 실패 : " + file.getPath());
			}
		}
		return true;
	}

	/**
	 * 브라우저별로 첨부파일 이름을 인코딩한다.
	 */
	private String encodeFileName(String fileName, String browser) throws UnsupportedEncodingException {
		// IE: full UTF-8 percent-encoding, with URLEncoder's '+' for spaces turned into %20; "명단"
		// becomes %EB%AA%85%EB%8B%A8.
		if ("MSIE".equals(browser)) {
			return URLEncoder.encode(fileName, "UTF-8").replace("+", "%20");
		} else if ("Chrome".equals(browser)) {
			StringBuffer sb = new StringBuffer();
			for (char c : fileName.toCharArray()) {
				// Chrome: only chars above '~' are encoded, so ASCII such as ".csv" stays as it
				// is.
				sb.append(c > '~' ? URLEncoder.encode(String.valueOf(c), "UTF-8") : String.valueOf(c));
			}
			return sb.toString();
		}
		// Other browsers: the name's UTF-8 bytes are read back as ISO-8859-1 and quoted, one
		// header char per byte.
		return "\"" + new String(fileName.getBytes("UTF-8"), "8859_1") + "\"";
	}
}
