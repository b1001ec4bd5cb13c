/*
 * Servlet that sends every GET and POST to a new ExportDriver and answers 500 when export returns
 * false; init first stores the web app's real root path in ExporterUtil.
 */
package renreto.export;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import renreto.export.util.ExporterUtil;

public class ExportServlet extends HttpServlet {

	@Override
	public void init() throws ServletException {
		// Runs once before any request, so the root is stored before doPost first runs.
		ExporterUtil.setDocumentRoot(getServletContext().getRealPath("/"));
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doPost(request, response);
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// 실패하면 아무것도 보내지 않았으므로 오류로 응답
		if (!new ExportDriver().export(request, response)) {
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Export failed");
		}
	}
}
