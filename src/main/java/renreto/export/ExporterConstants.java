/*
 * Shared constants: a log header, the path of the export properties file, and key prefixes that
 * are joined with a type, action or setting name. It also holds the keys read from that file and
 * default values for the PhantomJS settings.
 */
package renreto.export;

public interface ExporterConstants {

	// [Logging]
	public static final String LOG_HDR = "<Renreto Export> ";
	public static final String PHANTOM_PROCESS = "phantomjs";

	// [Properties file path]
	public static final String PROPERTIES_PATH = "/WEB-INF/renreto/export/export.config.properties";

	// [Prefixes]
	public static final String COMPRESSED_PREFIX = "$LZString_ ";
	/**
	 * ExportDriver appends the lowercased type taken from the URI, e.g. "exporterClass/pdf", and
	 * reads the class name stored under that key.
	 */
	public static final String EXPORTER_CLASS_PREFIX = "exporterClass/";
	/**
	 * Joined with the action parameter, which defaults to "download", giving
	 * "afterProcessor/download".
	 */
	public static final String AFTER_PROCESSOR_CLASS_PREFIX = "afterProcessor/";
	public static final String PDF_EXPORTER_PREFIX = "pdf/";
	/**
	 * Used with "library" to read the preferred Excel library, and with that library's name to
	 * read its parser class.
	 */
	public static final String EXCEL_EXPORTER_PREFIX = "excel/";
	/**
	 * CsvExporter appends "delimeter" to read the field separator.
	 */
	public static final String CSV_EXPORTER_PREFIX = "csv/";
	public static final String IMG_EXPORTER_PREFIX = "img/";

	// ///*******properties 파일에서 가져오는 변수들 키값**************////////////////
	// [사용자가 설정한 속성 키값]
	public static final String LOG_PATH = "logPath";
	/**
	 * AbstractExporter appends this key's value directly to the document root to form the
	 * directory result files are written to.
	 */
	public static final String RESULT_FILE_PATH = "resultFilePath";
	public static final String FONTS_PATH = "fontPath";

	// [PDF]
	public static final String PDF_CONFIG_PATH = "pdf_config_path";
	public static final String PDF_RENDER_HTML_PATH = "pdf_rendering_html_path";
	public static final String PDF_HOST_URL = "pdf_host_url";
	public static final String PDF_URL_HOSTS = "pdf_url_hosts";

	// [PDF-PHANTOM]
	public static final String PHANTOMJS_DIR = "phantomjs/dir";
	public static final String PDF_DEFAULT_HEADER = "[{\"NO\":\"HEADER\"}]";
	public static final String PDF_DEFAULT_FOOTER = "[{\"NO\":\"FOOTER\"}]";
	public static final String PHANTOM_SCRIPT_PATH = "phantom_script";
	public static final String PHANTOM_DEST_URL = "phantom_url";
	public static final String PHANTOM_RESULT_PATH = "phantom_result_path";
	public static final String PHANTOM_ZOOM_FACTOR = "phantom_zoom_factor";
	public static final String PHANTOM_METHOD_TYPE = "phantom_method_type";
	public static final String PHANTOM_HEADER = "phantom_header";
	public static final String PHANTOM_FOOTER = "phantom_footer";

	// [PNG-PHANTOM]
	public static final String PHANTOM_SERVER_HOST = "phantom_server_host";
	public static final String PHANTOM_SERVER_PORT = "phantom_server_port";
	public static final String PHANTOM_MODE = "phantom_mode";

	// JAVA LEVEL
	public static final String PHANTOM_DEFAULT_ZOOM_FACTOR = "1";
	public static final String PHANTOM_DEFAULT_METHOD_TYPE = "get"; // by default
	public static final String PHANTOM_DEFAULT_PARAMETER = "{\"NO\":\"PARAMETER\"}";
	// ///***********************************************/////////////////////

}
