package com.rentedex.cap4.template.util;

import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.SystemEnvironment;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.util.HttpSessionUtil;
import com.rentedex.ctp.util.Strings;
import com.rentedex.ctp.util.json.JSONUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;

/**
 * phantomjs 执行工具类
 *
 */
public class PhantomJSUtil {

    private final static Log LOGGER = CtpLogFactory.getLog(PhantomJSUtil.class);


    private static final String OS = System.getProperty("os.name").toLowerCase();
    private static final String ARCH = System.getProperty("os.arch").toLowerCase();
    private static final String WINDOWS = "windows";
    private static final String LINUX = "linux";

    /**
     * Prefixes of capture output that mark a failure; only the resource error leads to a retry.
     */
    private static final String CAP4_PHANTOMJS_ERROR = "CAP4_PHANTOMJS_ERROR";
    private static final String CAP4_PHANTOMRESOURCE_ERROR = "CAP4_PHANTOMRESOURCE_ERROR";

    private static final String BIT_32 = "32";
    private static final String BIT_64 = "64";

    /**
     * Separator used only when logging the command.
     */
    private static final String BLANK = "  ";

    private static final String WEB_SERVER_IP = "127.0.0.1";
    private static final int WEB_SERVER_PORT = 9920;

    /**
     * 模板截图
     *
     * @param url          目标url
     * @param screenParams 截图参数，如width、height、captureType、token
     * @param extParams    透传给截图脚本的扩展参数
     * @return 成功则返回截图结果，失败返回null
     */
    public static String doScreenCapture(final String url, final Map<String, Object> screenParams, Map<String, Object> extParams) {
        Integer width = CAPParamUtil.getInteger(screenParams, "width");
        Integer height = CAPParamUtil.getInteger(screenParams, "height");
        // A missing width or height defaults to 1920 by 1080.
        width = width == null ? 1920 : width;
        height = height == null ? 1080 : height;
        String captureType = CAPParamUtil.getString(screenParams, "captureType");
        // Only the value process, in any case, runs a local process; any other non-blank value
        // goes through the web server.
        captureType = Strings.isBlank(captureType) ? "process" : captureType;


        // An active request is required, because the session id, host, port, context path and
        // scheme all come from it.
        HttpServletRequest request = AppContext.getRawRequest();
        Map<String, Object> execParams = new HashMap<String, Object>();
        execParams.put("url", url);
        execParams.put("width", String.valueOf(width));
        execParams.put("height", String.valueOf(height));
        execParams.put("extParams", extParams);
        execParams.put("JSESSIONID", getJSESSIONID());
        execParams.put("domain", request.getServerName());
        execParams.put("contextPath", request.getContextPath());
        // The port is left out for 80 and 443; for example, server srv on 8080 gives srv:8080, and
        // on 443 it gives srv.
        String serverHostPort = request.getServerName() + (request.getServerPort() != 80 && request.getServerPort() != 443 ? (":" + request.getServerPort()) : "");
        execParams.put("serverLocalPort", request.getLocalPort());
        execParams.put("serverHostPort", serverHostPort);
        execParams.put("requestScheme", request.getScheme());
        execParams.put("replaceHost", "1");

        // token 处理
        HttpSession session = null;
        boolean sessionCreated = false;
        // With a token, the capture runs in a session that carries the current user, and that
        // session id replaces the caller's JSESSIONID. A session created for the capture is
        // invalidated once the capture ends, whatever the result.
        if (screenParams.get("token") != null && Strings.isNotBlank(screenParams.get("token").toString())) {
            sessionCreated = request.getSession(false) == null;
            session = request.getSession(true);
            session.setAttribute("com.rentedex.current_user", AppContext.getCurrentUser());
            execParams.put("JSESSIONID", session.getId());
        }
        // When a retry happens, the logged time covers both attempts.
        Long startTime = System.currentTimeMillis();

        String resultString = "process".equalsIgnoreCase(captureType) ? doScreenCaptureByProcess(execParams) : doScreenCaptureByWeb(execParams);

        //请求资源失败则重新执行一遍原url，且设置不替换url的标志
        if (resultString != null && resultString.startsWith(CAP4_PHANTOMRESOURCE_ERROR)) {
            LOGGER.error("error,重新执行原url,错误信息:" + resultString);
            execParams.put("replaceHost", "0");
            // The retry uses the same mode and parameters, with only replaceHost changed.
            resultString = "process".equalsIgnoreCase(captureType) ? doScreenCaptureByProcess(execParams) : doScreenCaptureByWeb(execParams);
        }

        // Blank output, or either error prefix even after the retry, all end as null.
        if (resultString == null || resultString.startsWith(CAP4_PHANTOMJS_ERROR) || resultString.startsWith(CAP4_PHANTOMRESOURCE_ERROR) || Strings.isBlank(resultString)) {
            LOGGER.error("doScreenCapture result error : " + resultString);
            resultString = null;
        }
        // Only a session created by this method is invalidated. A session the caller already had
        // is kept, and it still holds the current user attribute set above.
        if (session != null && sessionCreated) {
            session.invalidate();
        }
        LOGGER.info("doScreenCapture use time " + (System.currentTimeMillis() - startTime) + " MS , url " + url);
        return resultString;
    }

    private static String doScreenCaptureByWeb(Map<String, Object> execParams) {
        // Probes the local port first and launches the server only when nothing answers.
        boolean isStart = HttpClientUtil.isHostConnectable(WEB_SERVER_IP, WEB_SERVER_PORT);
        if (!isStart) {
            isStart = startPhantomWebServer();
        }
        if (!isStart) {
            // A failed launch falls back to running a process for this capture.
            return doScreenCaptureByProcess(execParams);
        } else {
            // Posts the same parameter map that process mode passes on the command line, and
            // returns the response body as the result.
            return HttpClientUtil.doPostReturnHtml("http://" + WEB_SERVER_IP + ":" + WEB_SERVER_PORT, execParams);
        }
    }


    private static boolean startPhantomWebServer() {
        try {
            // Returns true once the process is started, without waiting for port 9920 to answer.
            Runtime.getRuntime().exec(new String[]{PhantomJSUtil.getScreenCaptureServiceBySystemOs(),
                    PhantomJSUtil.getScreenCapturePath() + "screenCaptureWebServer.js"});
            return true;
        } catch (IOException e) {
            LOGGER.error("startPhantomWebServer exception", e);
            return false;
        }
    }


    private static String doScreenCaptureByProcess(Map<String, Object> execParams) {
        InputStream inputStream = null;
        BufferedReader bufferedReader = null;
        InputStreamReader inputStreamReader = null;
        Process process = null;
        String resultString = null;
        try {
            // The JSON is URL-encoded so the whole map travels as one command-line argument.
            String execParamsStr = URLEncoder.encode(JSONUtil.toJSONString(execParams),"UTF-8");
            //编码后的加号会被解析为空格，替换为%20
            execParamsStr = execParamsStr.replaceAll("\\+", "%20");
            // 拼接 phantomjs 执行命令
            String[] exec = {PhantomJSUtil.getScreenCaptureServiceBySystemOs(),
                    PhantomJSUtil.getScreenCapturePath() + "screenCapture.js", execParamsStr};
            // 参数中含会话标识，不写入日志
            LOGGER.info("doScreenCapture exec cmd " + exec[0] + BLANK + exec[1] + BLANK);
            // The arguments are passed as an array, so no shell parses them.
            process = Runtime.getRuntime().exec(exec);
            inputStream = process.getInputStream();
            inputStreamReader = new InputStreamReader(inputStream);
            bufferedReader = new BufferedReader(inputStreamReader);
            StringBuilder buffer = new StringBuilder();
            String line = null;
            // Reads standard output to the end of the stream, so this blocks until the script
            // closes it. Lines are joined with no separator, and standard error is not read.
            while ((line = bufferedReader.readLine()) != null) {
                buffer.append(line);
            }

            resultString = buffer.toString();
        } catch (UnsupportedEncodingException e) {
            LOGGER.error("doScreenCapture is UnsupportedEncodingException ", e);
        } catch (IOException e) {
            LOGGER.error("doScreenCapture is exception ", e);
        } finally {
            IOUtils.closeQuietly(inputStream);
            IOUtils.closeQuietly(inputStreamReader);
            IOUtils.closeQuietly(bufferedReader);
            IOUtils.closeQuietly(inputStream);
            if (process != null) {
                process.destroy();
            }
        }
        return resultString;
    }

    /**
     * 根据操作系统获取不同的执行路径
     * 如果执行路径没有执行权限  这设置执行权限
     */
    private static String getScreenCaptureServiceBySystemOs() {
        String rentedexHome = SystemEnvironment.getApplicationFolder();
        StringBuilder path = new StringBuilder(rentedexHome);
        path.append(File.separator).append("common").append(File.separator).append("phantomjs").append(File.separator).append("bin").append(File.separator);
        // 64-bit Linux is checked first, because an arch such as x86_64 contains both 64 and 86
        // and would also match is32Linux.
        if (PhantomJSUtil.is64Linux()) {
            path.append("phantomjs_linux64");
        } else if (PhantomJSUtil.is32Linux()) {
            path.append("phantomjs_linux32");
        } else if (PhantomJSUtil.isWindows()) {
            path.append("phantomjs_windows.exe");
        }
        File binFile = new File(path.toString());
        // The result of setExecutable is ignored, so a failure here only shows up when the command
        // is run.
        if (!binFile.canExecute()) {
            binFile.setExecutable(true);
        }
        return path.toString();
    }

    /**
     * The folder holding screenCapture.js and screenCaptureWebServer.js; it ends with a separator
     * so a file name can be appended directly.
     */
    private static String getScreenCapturePath() {
        String rentedexHome = SystemEnvironment.getApplicationFolder();
        StringBuilder path = new StringBuilder(rentedexHome);
        path.append(File.separator).append("common").append(File.separator).append("cap4").append(File.separator).append("template").append(File.separator).append("screencapture").append(File.separator);
        return path.toString();
    }

    private static boolean is64Linux() {
        return (OS.indexOf(LINUX) >= 0) && (ARCH.contains(BIT_64));
    }

    private static boolean is32Linux() {
        // Besides 32, any arch containing 86, such as i386 or x86, counts as 32-bit here.
        return (OS.indexOf(LINUX) >= 0) && (ARCH.contains(BIT_32) || ARCH.contains("86"));
    }

    private static boolean isWindows() {
        return OS.indexOf(WINDOWS) >= 0;
    }

    private static String getJSESSIONID() {
        // Session id of the current raw request, sent as JSESSIONID unless a token replaces it.
        return HttpSessionUtil.getSessionId(AppContext.getRawRequest());
    }
}
