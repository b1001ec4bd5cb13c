/*
 * Static helpers for an export pipeline. They cover a configurable document root that anchors a
 * properties file, logging to the console or a daily file, null-tolerant stream closing, parameter
 * decompression and browser detection. They also run phantomjs either as a local process or
 * through a socket to a configured render server, then check the file it produces. setDocumentRoot
 * should run before anything reads configuration; until then every property lookup yields "".
 * Until initLogger runs, and again after killLogger, printLog writes to stdout. A local run goes
 * through a version probe, builds the argument list, logs the command, streams the process output
 * into the log and finally checks the result file.
 */
package renreto.export.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.lang.reflect.Constructor;
import java.net.Socket;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.apache.poi.util.IOUtils;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import renreto.export.ExporterConstants;
import renreto.export.RenretoExporterException;
import renreto.export.util.compress.LZString;
import org.json.JSONObject;

public final class ExporterUtil {
	private ExporterUtil() {}
	
	/**
	 * Empty until setDocumentRoot is called, and that empty value makes getValFromPropertiesFile
	 * skip the file entirely. Once set it always ends in "/", so paths are appended directly: root
	 * "/srv/app" plus "logs/" gives "/srv/app/logs/".
	 */
	private static String documentRoot = "";
	/**
	 * Shared by every caller in the JVM. When null, printLog falls back to stdout.
	 */
	private static Logger logger;
	
	public static void setDocumentRoot(String root) {
		ExporterUtil.documentRoot = root + "/";
	}
	
	public static String getDocumentRoot() {
		return documentRoot;
	}
	
	/**
	 * Needs a public no-argument constructor. Any failure (class not found, no such constructor,
	 * constructor throwing) is printed and null is returned, so callers must check for null.
	 */
	public static Object getNewInstance(String className) {
		Object obj = null;
		try {
			Class<?> clazz = Class.forName(className);
			Constructor<?> c = clazz.getConstructor();
			obj = c.newInstance();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return obj;
	}
	
	public static String getValFromPropertiesFile(String key) {
		// With no root set this returns "" rather than null, so callers that test only for null
		// treat it as a configured value.
		if ("".equals(documentRoot)) {
			return "";
		}
		
		Properties prop = new Properties();
		FileInputStream fis = null;
		String result = null;
		try {
			// The properties file is reopened and reparsed on every call, with no caching. An
			// absent key or any load error leaves result null.
			fis = new FileInputStream(documentRoot+ExporterConstants.PROPERTIES_PATH);
			prop.load(fis);
			result = (String)prop.get(key);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeStream(fis);
		}
		return result;
	}
	
	public static void printLog(String logMessage) {
		String logMsg = ExporterConstants.LOG_HDR + logMessage;
		if (logger == null) {
			System.out.println(logMsg);
		} else {
			logger.info(logMsg);
		}
	}
	
	/**
	 * Each call adds fresh handlers to the same named logger, so killLogger should run before
	 * initialising again. The formatter emits only the message and a newline, with no level or
	 * timestamp.
	 */
	public static void initLogger() throws RenretoExporterException {
		logger = Logger.getLogger(ExporterUtil.class.getName());
		// Keeps records from also reaching the root logger's console handler, so each message
		// appears once per handler added here.
		logger.setUseParentHandlers(false);
		Formatter formatter = new Formatter() {
			@Override
			public String format(LogRecord logRecord) {
				return logRecord.getMessage() + "\n";
			}
		};
		//로그파일이 쌓일 디렉터리가 설정되어있다면 핸들러를 설정함.
		String logPath = getValFromPropertiesFile(ExporterConstants.LOG_PATH);
		// A null value (key absent) or "" (root unset) skips file logging, which leaves only the
		// console handler.
		if (logPath != null && !"".equals(logPath)) {
			// logPath is appended as is, so it needs a trailing separator: "logs/" yields root +
			// "logs/" + eight-digit date + ".log". Without the separator the date is glued onto
			// the directory name.
			String logFullPath = documentRoot + logPath;
			//로그파일 생성 디렉터리 설정
			File dir = new File(logFullPath);
			if (!dir.exists()) {
				// If creation fails, the FileHandler constructor below fails instead, and that
				// surfaces as RenretoExporterException.
				dir.mkdirs();
			}
			//로그 파일명 설정
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
			String logFileName = dateFormat.format(System.currentTimeMillis());
			
			//File 핸들러 등록
			FileHandler fileHandler = null;
			try {
				// Append mode makes repeated initialisations on the same day extend one file. The
				// date is taken once here, so a long-lived logger keeps writing to the file of the
				// day it started.
				fileHandler = new FileHandler(logFullPath + logFileName + ".log", true);
			} catch (IOException e) {
				e.printStackTrace();
				throw new RenretoExporterException(e.getMessage());
			}
			fileHandler.setFormatter(formatter);
			logger.addHandler(fileHandler);
		}
		//콘솔 핸들러
		ConsoleHandler consoleHandler = new ConsoleHandler();
		consoleHandler.setLevel(Level.ALL);
		consoleHandler.setFormatter(formatter);
		logger.addHandler(consoleHandler);
	}
	
	/**
	 * Must follow initLogger: with logger null, getHandlers is called on null and throws
	 * NullPointerException. Closing the handlers releases the log file, and printLog then goes
	 * back to stdout.
	 */
	public static void killLogger() {
		for(Handler h : logger.getHandlers()) {
			h.close();
			logger.removeHandler(h);
		}
		logger = null;
	}
	
	/**
	 * This overload and the three that follow tolerate null and only print close errors. Inside
	 * finally blocks that keeps a close failure from replacing the original exception.
	 */
	public static void closeStream(InputStream is) {
		try {
			if (is != null) is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public static void closeStream(OutputStream os) {
		try {
			if (os != null) os.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public static void closeReader(Reader reader) {
		try {
			if (reader != null) reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public static void closeWriter(Writer writer) {
		try {
			if (writer != null) writer.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Null becomes "". A parameter starting with COMPRESSED_PREFIX is LZString-decompressed from
	 * its URI-safe form, and anything else is returned unchanged.
	 */
	public static String getDecompressedParam(String param) {
		if (param == null) {
			return "";
		}
		if (param.indexOf(ExporterConstants.COMPRESSED_PREFIX) == 0) { //압축해제합니다.
			param = param.replace(ExporterConstants.COMPRESSED_PREFIX, "");
			String decompressed = LZString.decompressFromEncodedURIComponent(param);
			// The exception is created only to print a stack trace. The method still returns null
			// here, so callers receive null rather than "" when decompression fails.
			if (decompressed == null) {
				try {
					throw new RenretoExporterException("String decompressed exception");
				} catch (RenretoExporterException e) {
					e.printStackTrace();
				}
			}
			return decompressed;
		}
		return param;
	}
	
	public static String getBrowser(HttpServletRequest request) {
        // String.valueOf turns a missing header into "null", which matches nothing below and
        // reports "Firefox". The checks run in order and the first match wins.
        String header = String.valueOf(request.getHeader("User-Agent"));
        if (header.indexOf("MSIE") > -1 || header.indexOf("Trident") > -1)
            return "MSIE";
        else if (header.indexOf("Chrome") > -1)
            return "Chrome";
        else if (header.indexOf("Opera") > -1)
            return "Opera";
        return "Firefox";
    }
	
	/**
	 * Parameter로 넘어온 file에 html 내용을 UTF-8로 적어넣는다.
	 * @param file html 작성 위치가 될 파일
	 * @param html 컴포넌트가 생성된 HTML 소스
	 * @throws IOException 
	 */
	public static void writeMarkupToFile(File file, String html) throws IOException {
		//html 소스를 복사
		final BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8"));
		try {
			bw.write(html);
		} finally {
			closeWriter(bw);
		}
	}
	
	/**
	 * Only a missing path is created. Any existing path, even a plain file, passes silently. Both
	 * outcomes of creation are logged with dirDesc as the prefix.
	 */
	public static void checkDirExists(File dir, String dirDesc) throws RenretoExporterException {
		if (!dir.exists()) {
			StringBuffer msg = new StringBuffer();
			msg.append(dirDesc);
			if (!dir.mkdirs()) {
				msg.append(" 디렉토리 생성실패");
				printLog(msg.toString());
				throw new RenretoExporterException("Directory create failed");
			}
			msg.append(" 디렉토리 생성");
			printLog(msg.toString());
		}
	}
	
	/**
	 * Sends one JSON message of run arguments to the render server. It then copies everything the
	 * server sends back, until the server closes the connection, into the result path. Finally it
	 * rejects an empty result.
	 */
	public static void runRemotePhantom(Map<String, String> argsMap, JSONObject params) throws RenretoExporterException {
		String resultPath = argsMap.get(ExporterConstants.PHANTOM_RESULT_PATH);
		File resultFile = new File(resultPath);
		
		Socket socket = null;
		OutputStream os = null;
		DataOutputStream dos = null;
		OutputStream fos = null;
		InputStream is = null;
		
		String host = argsMap.get(ExporterConstants.PHANTOM_SERVER_HOST);
		String port = argsMap.get(ExporterConstants.PHANTOM_SERVER_PORT);
		
		if (host == null) throw new RenretoExporterException("remote server host is null");
		if (port == null) throw new RenretoExporterException("remote server port is null");
		//설정에 적힌 렌더 서버에만 접속한다
		if (!host.equals(getValFromPropertiesFile(ExporterConstants.PHANTOM_SERVER_HOST)) || !port.equals(getValFromPropertiesFile(ExporterConstants.PHANTOM_SERVER_PORT))) {
			throw new RenretoExporterException("remote server is not allowed : " + host + ":" + port);
		}
		
		try {
			// A non-numeric port throws NumberFormatException, which is not an IOException and so
			// passes through without being wrapped.
			socket = new Socket(host, Integer.parseInt(port));
			is = socket.getInputStream();
			os = socket.getOutputStream();
			dos = new DataOutputStream(os);

			//실행 인자를 JSON으로 묶어 원격 서버에 전송
			JSONObject obj = new JSONObject();
			obj.put(ExporterConstants.PHANTOM_ZOOM_FACTOR, argsMap.get(ExporterConstants.PHANTOM_ZOOM_FACTOR));
			obj.put(ExporterConstants.PHANTOM_DEST_URL, argsMap.get(ExporterConstants.PHANTOM_DEST_URL));
			obj.put(ExporterConstants.PHANTOM_RESULT_PATH, argsMap.get(ExporterConstants.PHANTOM_RESULT_PATH));
			obj.put(ExporterConstants.PHANTOM_METHOD_TYPE, argsMap.get(ExporterConstants.PHANTOM_METHOD_TYPE));
			
			// writeUTF sends a two-byte length followed by modified UTF-8. A message over 65535
			// encoded bytes throws UTFDataFormatException, which the catch below wraps.
			dos.writeUTF(obj.toString());
			
			dos.flush();
			
			if(is!=null){
				fos = new FileOutputStream(resultFile);
				// Reads until end of stream, so the server must close its side after sending the
				// file, or this blocks.
				IOUtils.copy(is, fos);
			}
			
		} catch (IOException e) {
			e.printStackTrace();
			throw new RenretoExporterException(e.getMessage());
		} finally {
			IOUtils.closeQuietly(is);
			IOUtils.closeQuietly(fos);
			if (socket != null) {
				try {
					socket.close();
				} catch (IOException e) {}
			}
		}
		// File.length is 0 for a missing file too, so "nothing written" and "no file" both land
		// here.
		if (resultFile.length() == 0) {
			throw new RenretoExporterException("remote phantomjs file size is 0");
		}
	}
	
	/**
	 * 
	 * @param argsMap
	 * @param params 다운로드할 문서에서 사용할 서버 파라미터
	 * @throws RenretoExporterException 
	 */
	public static void runPhantom(Map<String, String> argsMap, JSONObject params) throws RenretoExporterException {
		//Phantomjs 설치 여부를 확인
		if (!checkPhantomExist()) {
			throw new RenretoExporterException("phantomjs 설치되지 않음. METHOD 종료.");
		}
		final List<String> argsList = makeArgList(argsMap, params);
		//커맨드 디버깅
		printPhantomCommand(argsList);
		//상기 커맨드로 실행한다.
		final ProcessBuilder builder = new ProcessBuilder().command(argsList);
		if (builder != null) {
			Process process = null;
			InputStream is = null;
			InputStreamReader isr = null;
			BufferedReader br = null;
			
			// Merging stderr into stdout lets the single reader see error text. It also keeps the
			// child from blocking on a full stderr pipe.
			builder.redirectErrorStream(true);
			
			try {
				process = builder.start();
				is = process.getInputStream();
				isr = new InputStreamReader(is);
				br = new BufferedReader(isr);
				// Only the first line decides failure. No output at all, or a line starting with
				// "Error:", aborts. Anything else counts as a start.
				String line = br.readLine();
				if (line == null) {
					throw new RenretoExporterException("phantomjs 실행 오류, 경로 및 설치여부 확인.");	
				} else if (line.indexOf("Error:") == 0) {
					throw new RenretoExporterException("phantomjs 실행 오류. " + line);
				} else {
					printLog("phantomjs begins");
					printLog("phantomjs message : " + line);
					//내용이 나올때까지 해당 라인들을 모두 읽는다.
					while ((line = br.readLine()) != null) {
						// A case-insensitive "ERROR" anywhere in a later line gets a banner but
						// does not fail the run. Success is judged by the result file below, not
						// by the exit status.
						if (line.toUpperCase().indexOf("ERROR") != -1) {
							printLog("phantomjs ####### Warning!!! ##############################");
							printLog("phantomjs message : " + line);
							printLog("phantomjs #################################################");
						} else {
							printLog("phantomjs message : " + line);
						}
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
				throw new RenretoExporterException(e.getMessage());
			} finally {
				closeReader(br);
				closeReader(isr);
				closeStream(is);
				if (process != null) {
					process.destroy();
				}
				printLog("end of phantomjs");
			}
		}
		// A missing file and an empty file get separate messages to help tell the two failures
		// apart.
		String resultPath = argsMap.get(ExporterConstants.PHANTOM_RESULT_PATH);
		File resultFile = new File(resultPath);
		//장애조사 및 로깅 정보 처리
		if (!resultFile.exists()) {
			throw new RenretoExporterException("phantomjs 결과파일이 생성되지 않음");
		} else if (resultFile.length() == 0) {
			throw new RenretoExporterException("phantomjs file size is 0");
		}
	}
	
	@Deprecated
	public static void writeMarkupToFileForPhantom(File file, String html, String templatePath, Document document, XPath xPath,
			JSONObject pdfHdr, JSONObject pdfFtr) throws IOException, XPathExpressionException {
		// Page layout: head with linked stylesheets and an inline custom style, then a body of
		// class "pdf" holding the markup, with linked and inline scripts at its end.
		BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8"));
		bw.write("<!DOCTYPE html>");
		bw.write("<html><head>");
		bw.write("<meta charset='UTF-8'>");
		importCSS(templatePath, bw, document, xPath);
		importCustomStyle(templatePath, bw, document, xPath);
		bw.write("</head>");
		bw.write("<body class=\"pdf\">");
		bw.write(html);
		
		importScript(templatePath, bw, document, xPath);
		importCustomScript(templatePath, bw, document, xPath);
		bw.write("</body></html>");
		closeWriter(bw);
	}
	
	/**
	 * Parameter로 넘어온 file에 html 내용을 적어넣는다.
	 * 1. 템플릿영역에서 참조건 CSS, Script파일들 import
	 * 2. 템플릿영역에서 참조건 CSS, Script 소스 import 
	 * 3. 컴포넌트가 생성된 html소스 import
	 * @param file html 작성 위치가 될 파일
	 * @param html 컴포넌트가 생성된 HTML 소스
	 * @param templatePath options.template.reco 템플릿 아키텍쳐 위치
	 * @param document template.reco document 객체
	 * @param xPath template.reco document 의  xpath 객체
	 * @throws IOException 
	 * @throws XPathExpressionException 
	 */
	@Deprecated
	public static void writeMarkupToFile(File file, String html, String templatePath, Document document, XPath xPath,
			JSONObject pdfHdr, JSONObject pdfFtr) throws IOException, XPathExpressionException {
		// Same layout as the method above, but the writer is closed in finally.
		BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8"));
		try {
		
			bw.write("<!DOCTYPE html>");
			bw.write("<html><head>");
			bw.write("<meta charset='UTF-8'>");
			importCSS(templatePath, bw, document, xPath);
			importCustomStyle(templatePath, bw, document, xPath);
			bw.write("</head>");
			bw.write("<body class=\"pdf\">");
		
			bw.write(html);
			importScript(templatePath, bw, document, xPath);
			importCustomScript(templatePath, bw, document, xPath);
		
			bw.write("</body></html>");
		} finally {
			closeWriter(bw);
		}
	}
	
	private static void importCSS(String templatePath, BufferedWriter bw, Document document, XPath xPath) {
		try {
			// XPath is built by appending to templatePath: "/template" evaluates
			// "/template/styles/style". Each node's text is written verbatim as an href.
			String nodePath = templatePath + "/styles/style";
			NodeList nodeList = (NodeList)xPath.evaluate(nodePath, document, XPathConstants.NODESET);
			int nodeCnt = nodeList.getLength();
			if (nodeCnt == 0) {
				printLog("Imported CSS file is not exist");
				return;
			}
			for (int i = 0; i < nodeCnt; i++) {
				bw.write("<link rel='stylesheet' href='"+nodeList.item(i).getTextContent()+"'>");
				printLog("Import CSS : " + nodeList.item(i).getTextContent());
			}
		} catch (Exception e) {			
			// Errors are only logged, so the page is still written without the remaining
			// stylesheets.
			printLog("CSS import 오류"+e);
		}
	}
	
	private static void importCustomStyle(String templatePath, BufferedWriter bw, Document document, XPath xPath) {
		try {
			String nodePath = templatePath + "/styles/custom";
			// A STRING evaluation gives the text of the first matching node, or "" if none. Unlike
			// the custom script, an empty style block is still written.
			String css = (String)xPath.evaluate(nodePath, document, XPathConstants.STRING);
			bw.write("<style>");
			bw.write(css);
			bw.write("</style>");
			printLog("Import Custom Style : " + css);
		} catch (Exception e) {
			printLog("Custom style 작성 오류"+e);
		}
	}
	
	private static void importScript(String templatePath, BufferedWriter bw, Document document, XPath xPath) {
		try {
			String nodePath = templatePath + "/scripts/script";
			NodeList nodeList = (NodeList)xPath.evaluate(nodePath, document, XPathConstants.NODESET);
			
			int nodeCnt = nodeList.getLength();
			if (nodeCnt == 0) {
				printLog("Imported js file is not exist");
				return;
			}
			
			for (int i = 0; i < nodeCnt; i++) {
				// Scripts are written after the markup, so they run once the body elements have
				// been parsed.
				bw.write("<script src='"+nodeList.item(i).getTextContent()+"'></script>");
				printLog("Import Script : " + nodeList.item(i).getTextContent());
			}
		} catch (Exception e) {			
			printLog("Script import 오류"+e);
		}
	}
	
	private static void importCustomScript(String templatePath, BufferedWriter bw, Document document, XPath xPath) {
		try {
			String nodePath = templatePath + "/scripts/custom";
			String scriptCode = (String)xPath.evaluate(nodePath, document, XPathConstants.STRING);
			// Skips the script block when the template defines no custom script text.
			if ("".equals(scriptCode)) {
				printLog("Custom script is not exist");
				return;
			}
			bw.write("<script type=\"text/javascript\">");
			bw.write(scriptCode);
			bw.write("</script>");
			printLog("Import Custom Script : " + scriptCode);
		} catch (Exception e) {
			printLog("Custom script 작성 오류"+e);
		}
	}
	
	/**
	 * 미리 Phantom을 실행하여 설치 여부를 조사하기 위한 메소드
	 * @return result: boolean yes: 설치됨, no: 설치되지 않음.
	 */
	private static boolean checkPhantomExist() {
		// True only if the version call prints at least one stdout line. stderr is not merged
		// here, so output only on stderr counts as not installed. An IOException, such as a
		// missing executable, also yields false.
		boolean result = false;
		List<String> argList = makeDefaultArgList();
		argList.add("--version");
		ProcessBuilder builder = new ProcessBuilder().command(argList);
		InputStream is = null;
		InputStreamReader isr = null;
		BufferedReader br = null;
		Process process = null;
		try {
			if (builder != null) {
				process = builder.start();
				is = process.getInputStream();
				isr = new InputStreamReader(is);
				br = new BufferedReader(isr);
				String line = br.readLine();
				if (line != null) {
					printLog("phantomjs VERSION : " + line);
					result = true;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			closeReader(br);
			closeReader(isr);
			closeStream(is);
			if (process != null) {
				process.destroy();
			}
		}
		return result;
	}
	
	/**
	 * 기본 파라미터 배열을 생성
	 * Phantom 실행 파라미터들을 제외한 나머지 정보들만 세팅시켜줌.
	 * - 운영체제 확인
	 * - Phantom 설치 경로 설정
	 * @return argList
	 */
	private static List<String> makeDefaultArgList() {
		List<String> argList = new ArrayList<>();
		// The OS check here only logs. makeArgList repeats it to choose the paper size.
		String OS = System.getProperty("os.name").toLowerCase();
		if (OS.contains("win")) {
			printLog("WINDOWS");
		} else if (OS.contains("nix") || OS.contains("nux") || OS.contains("aix")) {
			printLog("LINUX OR UNIX");
		}
		// The directory is concatenated with PHANTOM_PROCESS, so it needs a trailing separator. An
		// absent value leaves the bare process name to be resolved through PATH.
		String phantomDir = getValFromPropertiesFile(ExporterConstants.PHANTOMJS_DIR);
		if (phantomDir == null) {
			phantomDir = "";
		}
		printLog("PHANTOM DIR : " + phantomDir + ExporterConstants.PHANTOM_PROCESS);
		argList.add(phantomDir+ExporterConstants.PHANTOM_PROCESS);
		return argList;
	}
	
	
	/**
	 * Phantom 스크립트를 실행시키기 위한 파라미터 값들을 배열에 넣는다.
	 * @param argMap
	 */
	private static List<String> makeArgList(Map<String, String> argMap, JSONObject params) throws RenretoExporterException {
		// Arguments are positional: executable, SSL flag, script, URL with "#skipAnimation",
		// result path, zoom, method type, encoded parameters, header, footer, paper size.
		// Reordering changes which value lands in which slot.
		List<String> argList = makeDefaultArgList();

		argList.add("--ignore-ssl-errors=true");
		
		argList.add( argMap.get(ExporterConstants.PHANTOM_SCRIPT_PATH) );
		// A missing URL still yields an argument, the text "null#skipAnimation".
		argList.add(argMap.get(ExporterConstants.PHANTOM_DEST_URL)+"#skipAnimation");
		argList.add( argMap.get(ExporterConstants.PHANTOM_RESULT_PATH) );
		argList.add( argMap.get(ExporterConstants.PHANTOM_ZOOM_FACTOR) == null ? ExporterConstants.PHANTOM_DEFAULT_ZOOM_FACTOR : argMap.get(ExporterConstants.PHANTOM_ZOOM_FACTOR) );
		argList.add( argMap.get(ExporterConstants.PHANTOM_METHOD_TYPE) == null ? ExporterConstants.PHANTOM_DEFAULT_METHOD_TYPE : argMap.get(ExporterConstants.PHANTOM_METHOD_TYPE) );
		try {
			// URL-encoding the JSON keeps it as one argument free of quotes and spaces. Here
			// spaces stay as "+".
			argList.add( params == null ? URLEncoder.encode(ExporterConstants.PHANTOM_DEFAULT_PARAMETER, "UTF-8") : URLEncoder.encode(params.toString(), "UTF-8") );
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			throw new RenretoExporterException("phantomjs Page parameter encoding error");
		}
		String hdr = argMap.get(ExporterConstants.PHANTOM_HEADER) == null ? ExporterConstants.PDF_DEFAULT_HEADER : argMap.get(ExporterConstants.PHANTOM_HEADER);
		String ftr = argMap.get(ExporterConstants.PHANTOM_FOOTER) == null ? ExporterConstants.PDF_DEFAULT_FOOTER : argMap.get(ExporterConstants.PHANTOM_FOOTER);
		try {
			// Spaces are restored after encoding: "Page 1 of 2" becomes "Page+1+of+2" and then
			// "Page 1 of 2" again. A literal plus was encoded as %2B, so it survives.
			argList.add( URLEncoder.encode(hdr, "UTF-8").replace("+", " ") );
			argList.add( URLEncoder.encode(ftr, "UTF-8").replace("+", " ") );
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			throw new RenretoExporterException("phantomjs Page header footer encoding error");
		}
		
		//운영체제별 기본 용지 규격
		String OS = System.getProperty("os.name").toLowerCase();
		// An os.name matching neither branch, such as "Mac OS X", adds no paper-size argument at
		// all.
		if (OS.contains("win")) {
			argList.add("A4");
		} else if (OS.contains("nix") || OS.contains("nux") || OS.contains("aix")) {
			argList.add("A3");
		}

		return argList;
	}
	
	/**
	 * Phantom 실행용 커맨드를 디버그 한다.
	 * @param argList
	 */
	private static void printPhantomCommand(List<String> argList) throws RenretoExporterException {
		// Joins the arguments with single spaces and no quoting, so an argument containing spaces
		// looks split in the log, though the process receives it whole.
		StringBuffer command = new StringBuffer();
		Iterator<String> iter = argList.iterator();
		if (iter == null) {
			throw new RenretoExporterException("phantomjs Parameter Error");
		}
		while (iter.hasNext()) {
			command.append(iter.next());
			command.append(" ");
		}
		printLog("COMMAND >>> " + command.toString());
	}
}
