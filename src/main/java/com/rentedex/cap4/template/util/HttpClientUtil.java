/*
 * Static helpers that send HTTP and HTTPS requests and turn their text replies into result maps,
 * plus a file download, local network lookups and a reachability probe. The post entry points pick
 * a transport by searching the URL for "https": plain URLs go through the Commons HttpClient 3
 * PostMethod path, the others through an HttpClient 4 client built for that one call on a pooling
 * connection manager whose TLS context uses the JVM's default trust store. The transport methods
 * return either the response body or an error text starting with "!". formatRequestResult then
 * turns that text into a map, parsing JSON and adding an "isSuccess" flag. HttpClient 4 clients
 * and responses are closed in finally blocks through closeHttpClientAndResponce, so between calls
 * only the static timeouts, the enum codes and the shared hostname verifier persist.
 */
package com.rentedex.cap4.template.util;

import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.util.StringUtil;
import com.rentedex.ctp.util.Strings;
import com.rentedex.ctp.util.json.JSONUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.RequestEntity;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.CharsetUtils;
import org.apache.http.util.EntityUtils;
import org.songjian.utils.json.JSONObject;

public class HttpClientUtil {

	private static final Log logger = CtpLogFactory.getLog(HttpClientUtil.class);

	/**
	 * Used to encode request bodies and, in doHttpPost, doHttpsPost and doHttpsFilePost, to decode
	 * response bodies.
	 */
	private static final String C_SCHARSET_DEFAULT = "UTF-8";
	private static final String LINE_SPERATOR =System.getProperty("line.separator");

	/**
	 * Only doHttpsPost applies all three limits; doHttpPost applies the connect and socket values,
	 * doHttpFileDownload only the connect value, and doGet and both file posts keep the library
	 * defaults.
	 */
	private static int CONNECT_TIMEOUT = 5000;                  //连接超时时间(单位 毫秒)(连接目标主机超时时间）
	private static int CONNECTION_REQUEST_TIMEOUT = 3000;       //连接超时时间(单位 毫秒)(从连接池中取链接超时时间）
	private static int SOCKET_TIMEOUT = 60000;                  //请求超时时间(单位 毫秒)

	//参数传递类型
	public enum  ParameterType{
		/**
		 * The string codes are what callers pass as parameterType: "1" sends the fields as form
		 * parameters, "2" sends the whole map serialized as one JSON body.
		 */
		KEY_VALUE("1"),        //键值对
		SERVLET_TYPE("2");     //post方式接口开发

		private String value;
		private ParameterType(String value){
			this.value = value;
		}
		/**
		 * Changing the value alters the shared enum constant, so every later comparison against
		 * getValue in this class uses the new code.
		 */
		public void setValue(String value) {
			this.value = value;
		}
		public String getValue() {
			return value;
		}
	};

	/**
	 * 同步方式执行
	 * @param url
	 * @param aJSONObj
	 */
	@Deprecated
	public static JSONObject doPost(String url, JSONObject aJSONObj){
		// Same outcome rules as formatRequestResult but on the library's JSONObject: blank text
		// gives isSuccess false with code "unKnow error", text that fails to parse is returned raw
		// under "code", and parsed JSON gets isSuccess true.
		JSONObject result = new JSONObject();
		String ftemp = doPostReturnHtml(url, aJSONObj);
		if (Strings.isBlank(ftemp)) {
			result.put("isSuccess", false);
			result.put("code", "unKnow error");
		}
		else {
			try {
				result = JSONObject.parseObject(ftemp);
				result.put("isSuccess", true);
			} catch (Exception e) {
				result.put("isSuccess", false);
				result.put("code", ftemp);
			}
		}
		return result;
	}

	/**
	 * 同步方式执行
	 * @param url
	 * @param aJSONObj
	 * @return
	 */
	@Deprecated
	public static JSONObject doFilePost(String url, File file, JSONObject aJSONObj){
		JSONObject result=new JSONObject();
		CloseableHttpClient httpClient = null;
		// Any occurrence of "https" in the URL, not only the scheme, selects the pooled TLS
		// client; otherwise a default client is used.
		if (url.indexOf("https")>-1) {
			SSLContext sslcontext = createDefaultVerifySSL();
			httpClient = HttpClients.custom().setConnectionManager(getConnectionManager(sslcontext)).build();
		} else {
			httpClient = HttpClients.createDefault();
		}

		CloseableHttpResponse response = null;
		HttpPost httpPost = new HttpPost(url);
		String ftemp="";
		try {
			// The file is sent as the raw request body, not multipart; if it is missing or cannot
			// be read, the request still goes out with no body.
			if(null != file && file.exists()){
				FileInputStream fis=null;
				try {
					fis = new FileInputStream(file);
					byte[] fileContent = IOUtils.toByteArray(fis);
					httpPost.setEntity(new ByteArrayEntity(fileContent));
				}catch (Exception e){
					logger.error(e);
				} finally {
					IOUtils.closeQuietly(fis);
				}
			}

			response = httpClient.execute(httpPost);
			if (response.getStatusLine().getStatusCode() == 200) {
				HttpEntity resEntity = response.getEntity();
				ftemp = EntityUtils.toString(resEntity);
				// A 200 reply must be JSON; a parse failure falls into the outer catch and yields
				// code "3000".
				result=JSONObject.parseObject(ftemp);
				String code=String.valueOf(result.get("code"));
				result.put("isSuccess", true);
				// String.valueOf turns a missing code into the text "null". Any code other than
				// "1000", unless StringUtil.checkNull returns true for it, marks the call failed
				// and wraps the message: code "2001" with msg "bad" gives msg "调用接口出错！【bad】".
				if(!StringUtil.checkNull(code) && !"1000".equals(code)){
					result.put("isSuccess", false);
					String msg="调用接口出错！";
					if(result.containsKey("msg")){
						msg=msg+"【"+result.get("msg")+"】";
					}
					result.put("msg", msg);
					if(logger.isDebugEnabled())logger.debug("url地址："+url);
					logger.error("接口调用失败！接口返回值：");
					logger.error(ftemp);
				}
			} else {
				// Every non-200 status gets the same timeout message and code "3000"; the body and
				// the real status go only to the info log.
				result.put("isSuccess", false);
				if(logger.isDebugEnabled())logger.debug("url地址："+url);
				HttpEntity resEntity = response.getEntity();
				ftemp = EntityUtils.toString(resEntity);
				logger.info(ftemp);
				logger.info("response code:"+response.getStatusLine().getStatusCode());
				result.put("msg", "第三方接口请求超时，请重试！");
				result.put("code","3000");
			}

		}catch (Exception e) {
			if(logger.isDebugEnabled())logger.debug("url地址："+url);
			logger.error(e.getMessage(), e);
			result.put("isSuccess", false);
			result.put("msg", "调用接口发生异常！");
			result.put("code","3000");
			// Returning here still runs the finally block, so the client and response are closed
			// on this path too.
			return result;
		}finally{
			closeHttpClientAndResponce(httpClient, response);
		}
		return result;
	}

	/**
	 * 执行POST请求，返回响应内容
	 * @param url
	 * @param aJSONObj
	 * @return
	 */
	public static String doPostReturnHtml(String url, Map<String, Object> aJSONObj){
		// The parameter type is read from the request map itself and must be a String, or the cast
		// throws. The entry stays in the map and is sent along with the other fields. A missing or
		// blank value falls back to key-value mode "1".
		String parameterType = aJSONObj.get("parameterType") != null ? (String) aJSONObj.get("parameterType") : "";
		if(Strings.isBlank(parameterType)){
			parameterType = ParameterType.KEY_VALUE.getValue();
		}

		String ftemp ="";
		if (url.indexOf("https") > -1) {
			ftemp = doHttpsPost(url, aJSONObj, parameterType);
		} else {
			ftemp = doHttpPost(url, aJSONObj, parameterType);
		}
		return ftemp;
	}



	public static Map<String, Object> doPost(String url, Map<String, Object> aJSONObj) {
		// Only a null URL is screened here; any other URL goes straight to doPostReturnHtml.
		if (url == null) {
			Map<String, Object> result = new HashMap<String, Object>();
			result.put("isSuccess", false);
			result.put("code", "url is null");
			return result;
		} else {
			return formatRequestResult(null, doPostReturnHtml(url, aJSONObj));
		}
	}

	/**
	 * 同步
	 * @param url
	 * @param aJSONObj
	 * @param parameterType
	 * @return
	 */
	public static Map<String, Object> doSyncPost(String url, Map<String, Object> aJSONObj, String parameterType) {
		// Unlike doPostReturnHtml, the type is not defaulted. With doHttpPost an unknown type
		// sends no body; with doHttpsPost it sends form fields.
		String ftemp = "";
		if (url.indexOf("https") > -1) {
			ftemp = doHttpsPost(url, aJSONObj, parameterType);
		} else {
			ftemp = doHttpPost(url, aJSONObj, parameterType);
		}

		return formatRequestResult(null, ftemp);
	}

	/**
	 * get请求
	 * @param url
	 * @param aJSONObj
	 * @return
	 */
	public static Map<String, Object> doGet(String url, Map<String, Object> aJSONObj){
		StringBuilder sb = new StringBuilder(url);
		if(aJSONObj!=null){
			sb.append("?");
			Set<?> set = aJSONObj.keySet();
			for (Iterator<?> it = set.iterator(); it.hasNext();) {
				String key = (String) it.next();
				String value = getPostValue(aJSONObj.get(key));
				sb.append(encodeQueryPart(key) + "=" + encodeQueryPart(value)+ "&");
			}
		}
		// A non-200 reply comes back as "" and so becomes "unKnow error" in formatRequestResult,
		// while an exception message is passed on as the response text.
		String ftemp = doGet(sb.toString(), true);

		return formatRequestResult(null, ftemp);
	}

	//同步
	private static String doHttpPost(String url, Map<String, Object> aJSONObj, String parameterType){
		StringBuilder response = new StringBuilder();
		// A new Commons HttpClient 3 client is made per call; releaseConnection in finally returns
		// its connection whether the call succeeds or fails.
		HttpClient client = new HttpClient();
		PostMethod method = new PostMethod(url);

		method.getParams().setParameter(HttpMethodParams.HTTP_CONTENT_CHARSET, C_SCHARSET_DEFAULT);
		try {
			// JSON mode posts the serialized map with content type text/xml, and key-value mode
			// sets form parameters; any other code sends the POST with no body.
			if(ParameterType.SERVLET_TYPE.getValue().equals(parameterType)){
				RequestEntity entity = new StringRequestEntity(JSONUtil.toJSONString(aJSONObj), "text/xml", C_SCHARSET_DEFAULT);
				method.setRequestEntity(entity);
			}else if(ParameterType.KEY_VALUE.getValue().equals(parameterType)){
				if(aJSONObj!=null){
					Set<?> set = aJSONObj.keySet();
					for (Iterator<?> it = set.iterator(); it.hasNext();) {
						String key = (String) it.next();
						String value = getPostValue(aJSONObj.get(key));
						method.setParameter(key,value);
					}
				}
			}
			// 设置请求超时时间
			client.getHttpConnectionManager().getParams().setConnectionTimeout(CONNECT_TIMEOUT);
            client.getHttpConnectionManager().getParams().setSoTimeout(SOCKET_TIMEOUT);
			client.executeMethod(method);

			// A non-200 reply becomes a text starting with "!" that names the URL and status (a
			// 404 yields "...,error:错误状态码404"), and callers receive it as the response text.
			if (method.getStatusCode() != HttpStatus.SC_OK) {
				return "!执行HTTP请求时发生异常！url="+ url+",error:错误状态码"+ method.getStatusCode();
			}

			// The body is decoded as UTF-8 whatever the response header says and is rebuilt line
			// by line, so a body "abc" comes back as "abc" plus LINE_SPERATOR, and an empty body
			// as "".
			BufferedReader reader = new BufferedReader(new InputStreamReader(method.getResponseBodyAsStream(), C_SCHARSET_DEFAULT));
			String line;
			while ((line = reader.readLine()) != null) {
				response.append(line).append(LINE_SPERATOR);
			}
			reader.close();
		} catch (URIException e) {
			return "!执行HTTP请求时发生异常！url="+ url + ",error=" + e.getMessage();
		} catch (IOException e) {
			return "!执行HTTP请求时发生异常！url="+ url + ",error=" + e.getMessage();
		} finally {
			method.releaseConnection();
		}
		return response.toString();
	}

	public static String doGet(String url, boolean pretty){
		// A default client is used for both schemes, so HTTPS here relies on the JVM defaults
		// rather than createDefaultVerifySSL. A non-200 status leaves the result as "".
		CloseableHttpClient httpClient = HttpClients.createDefault();
		HttpGet httpGet = new HttpGet(url);
		CloseableHttpResponse response = null;
		String result="";
		try{
			response = httpClient.execute(httpGet);
			if (response.getStatusLine().getStatusCode() == 200) {
				HttpEntity resEntity = response.getEntity();
				result = EntityUtils.toString(resEntity);
			}
		}catch (Exception e){
			logger.error("doGet Exception" , e);
			return e.getMessage();
		}finally {
			closeHttpClientAndResponce(httpClient, response);
		}
		return result;
	}

	private static String doHttpsPost(String url, Map<String, Object> aJSONObj, String parameterType){
		CloseableHttpClient httpClient = null;
		CloseableHttpResponse response = null;
		HttpPost httpPost = null;
		String result="";
		try {
			// A fresh TLS context, pool and client are built for every call and closed in finally,
			// so connections are not reused between calls.
			SSLContext sslcontext = createDefaultVerifySSL();
			//定义一个请求配置
			RequestConfig requestConfig = RequestConfig.custom()
					.setConnectTimeout(CONNECT_TIMEOUT)
					.setConnectionRequestTimeout(CONNECTION_REQUEST_TIMEOUT)
					.setSocketTimeout(SOCKET_TIMEOUT)
					.build();

			httpClient = HttpClients.custom()
					.setDefaultRequestConfig(requestConfig)  //setConnectionManager(PoolingHttpClientConnectionManager) 设置连接池管理
					.setConnectionManager(getConnectionManager(sslcontext))
					.build();

			httpPost = new HttpPost(url);
			HttpEntity httpEntity = null;
			// Unlike doHttpPost, JSON mode here is sent as application/json, and every code other
			// than "2" falls through to a UTF-8 form body.
			if(ParameterType.SERVLET_TYPE.getValue().equals(parameterType)){
				StringEntity se = new StringEntity(JSONUtil.toJSONString(aJSONObj),  ContentType.APPLICATION_JSON);
				se.setContentEncoding(C_SCHARSET_DEFAULT);
				httpEntity = se;
			}else{
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				if(aJSONObj!=null){
					Set<?> set = aJSONObj.keySet();
					for (Iterator<?> it = set.iterator(); it.hasNext();) {
						String key = (String) it.next();
						String value = getPostValue(aJSONObj.get(key));
						params.add(new BasicNameValuePair(key, value));
					}
				}
				httpEntity = new UrlEncodedFormEntity(params, C_SCHARSET_DEFAULT);
			}

			httpPost.setEntity(httpEntity);

			response = httpClient.execute(httpPost);
			if (response.getStatusLine().getStatusCode() == 200) {
				HttpEntity resEntity = response.getEntity();
				// EntityUtils uses the charset named by the response and falls back to UTF-8 when
				// none is given.
				result = EntityUtils.toString(resEntity, C_SCHARSET_DEFAULT);
			} else {
				return "!执行HTTPS请求时发生异常！url="+ url+ ",error:错误状态码"+ response.getStatusLine().getStatusCode();
			}
		} catch (Exception e) {
			logger.error("", e);
			return "!执行HTTPS请求时发生异常！url="+ url + ",error=" + e.getMessage();
		} finally{
			closeHttpClientAndResponce(httpClient, response);
		}
		return result;
	}

	/**
	 * Strings pass through and null becomes "". Any other value is serialized by JSONUtil, so a
	 * nested map or list travels as JSON text in a single field.
	 */
	private static String getPostValue(Object value) {
		if(value==null){
			return "";
		}
		if(value instanceof String){
			return value.toString();
		}
		return JSONUtil.toJSONString(value);
	}

	private static String encodeQueryPart(String s) {
		try {
			// UTF-8 is required on every standard JVM, so the catch branch that returns the raw
			// text is not taken there.
			return URLEncoder.encode(s, C_SCHARSET_DEFAULT);
		} catch (UnsupportedEncodingException e) {
			return s;
		}
	}

	public static Map<String, Object> doHttpFilePost(String url, Map<String, Object> files, Map<String, Object> aJSONObj){
		// Both entry points share one implementation, which chooses HTTPS or plain by searching
		// the URL for "https".
		return doHttpsFilePost(url, files, aJSONObj);
	}

	public static Map<String, Object> doHttpsFilePost(String url, Map<String, Object> files, Map<String, Object> aJSONObj){
		Map<String, Object> result=new HashMap<String, Object>();

		CloseableHttpClient httpClient = null;
		CloseableHttpResponse response = null;
		HttpPost httpPost = null;
		try {
			httpPost = new HttpPost(url);
			HttpEntity httpEntity = null;

			if (url.indexOf("https")>-1) {
				SSLContext sslcontext = createDefaultVerifySSL();
				httpClient = HttpClients.custom().setConnectionManager(getConnectionManager(sslcontext)).build();
			} else {
				httpClient = HttpClients.createDefault();
			}
			// A failure while building or sending the multipart body is caught below and reported
			// as isSuccess false, with the message under "code".
			httpEntity = getFilePostMultiEntityBuilder(files, aJSONObj).build();

			httpPost.setEntity(httpEntity);
			response = httpClient.execute(httpPost);
			if (response.getStatusLine().getStatusCode() == 200) {
				HttpEntity resEntity = response.getEntity();
				String temp = EntityUtils.toString(resEntity, C_SCHARSET_DEFAULT);
				// A 200 body must parse to a map, which is then returned with isSuccess true
				// added; a parse failure goes to the catch branch instead.
				result = (Map<String, Object>) JSONUtil.parseJSONString(temp);
				result.put("isSuccess", true);
			} else {
				result.put("isSuccess", false);
				result.put("code", "!执行doHttpsFilePost请求时发生异常！url="+ url + ",error:错误状态码"+ response.getStatusLine().getStatusCode());
			}
		} catch (Exception e) {
			result.put("isSuccess", false);
			result.put("code", "!执行doHttpsFilePost请求时发生异常！url="+ url + ",error=" + e.getMessage());
			return result;
		} finally {
			closeHttpClientAndResponce(httpClient, response);
		}
		return result;
	}

	private static MultipartEntityBuilder getFilePostMultiEntityBuilder(Map<String, Object> files, Map<String, Object> jsonObject) throws Exception {
		// Browser-compatible mode with the UTF-8 charset controls how part headers, including
		// non-ASCII field and file names, are written.
		MultipartEntityBuilder multipartEntityBuilder =MultipartEntityBuilder.create()
				.setMode(HttpMultipartMode.BROWSER_COMPATIBLE)
				.setCharset(CharsetUtils.get(C_SCHARSET_DEFAULT));

		//文本
		if(jsonObject!=null){
			Set<?> set = jsonObject.keySet();
			for (Iterator <?>it = set.iterator(); it.hasNext();) {
				String key = (String) it.next();
				String value = getPostValue(jsonObject.get(key));
				multipartEntityBuilder.addTextBody(key, value);
			}
		}
		//文件
		if(files!=null){
			Set<?> fileSet = files.keySet();
			Iterator <?>fileIt =fileSet.iterator();
			while (fileIt.hasNext()) {
				String key = (String) fileIt.next();
				// Each file value must be a java.io.File; any other type fails the cast and aborts
				// the whole upload through the caller's catch.
				multipartEntityBuilder.addPart(key, new FileBody((File) files.get(key)));
			}
		}

		return multipartEntityBuilder;
	}

	public static boolean doHttpsFileDownload(String httpUrl, File saveFile) {
		// No separate HTTPS path is needed, because doHttpFileDownload checks the URL protocol
		// itself.
		return doHttpFileDownload( httpUrl, saveFile);
	}

	public static boolean doHttpFileDownload(String httpUrl, File saveFile) {
		HttpURLConnection conn = null;
		InputStream inStream = null;
		BufferedInputStream bis = null;
		FileOutputStream fos = null;
		BufferedOutputStream bos = null;
		try {
			URL url = new URL(httpUrl);
			// HTTPS connections get a socket factory and hostname verifier for this connection
			// only, leaving HttpsURLConnection's global defaults untouched.
			if("https".equals(url.getProtocol().toLowerCase())){
				HttpsURLConnection https = (HttpsURLConnection) url.openConnection();
				useDefaultCertificateCheck(https);//使用默认证书校验
				https.setHostnameVerifier(DEFAULT_HOSTNAME_VERIFIER);
				conn = https;
			} else{
				conn = (HttpURLConnection) url.openConnection();
			}
			conn.setConnectTimeout(CONNECT_TIMEOUT);
			conn.connect();
			// HttpURLConnection throws on error statuses here (FileNotFoundException for 404 and
			// 410), so the method returns false before the target file is opened.
			inStream = conn.getInputStream();
			bis = new BufferedInputStream(inStream);
			// Missing parent directories are created. The mkdirs result is not checked, so a
			// failure shows up as a FileNotFoundException when the file is opened.
			File pFileDir = saveFile.getAbsoluteFile().getParentFile();
			if(!pFileDir.exists()){
				pFileDir.mkdirs();
			}
			fos = new FileOutputStream(saveFile);
			bos = new BufferedOutputStream(fos);
			byte[] buff = new byte[2048];
			int bytesRead;
			while (-1 != (bytesRead = bis.read(buff, 0, buff.length))) {
				bos.write(buff, 0, bytesRead);
			}
			return true;
		}catch (FileNotFoundException e){
			logger.error("method doHttpFileDownload FileNotFoundException", e);
		}catch (IOException e){
			logger.error("method doHttpFileDownload IOException", e);
		}finally{
			// The buffered stream is closed first so that its remaining bytes are flushed into the
			// file before the file stream closes.
			IOUtils.closeQuietly(bos);
			IOUtils.closeQuietly(fos);
			IOUtils.closeQuietly(bis);
			IOUtils.closeQuietly(inStream);
			if(conn!=null){
				conn.disconnect();
			}
		}
		return false;
	}

	/**
	 * 返回请求响应结果的解析
	 * @param result
	 * @param ftemp
	 * @return
	 */
	private static Map<String, Object> formatRequestResult(Map<String, Object> result, String ftemp){
		// A caller-supplied map keeps its entries only on the blank or unparseable paths; a
		// successful parse replaces it with the parsed map.
		if(result == null){
			result = new HashMap<String, Object>();
		}

		if (Strings.isBlank(ftemp)) {
			result.put("isSuccess", false);
			result.put("code", "unKnow error");
		} else {
			try {
				result = (Map<String, Object>) JSONUtil.parseJSONString(ftemp);
			} catch (Exception e) {
				result.put("isSuccess", false);
				result.put("code", ftemp);
				return result;
			}
			result.put("isSuccess", true);
		}
		return result;
	}

	/**
	 * 关闭连接
	 * @param httpClient
	 * @param response
	 */
	private static void closeHttpClientAndResponce(CloseableHttpClient httpClient,  CloseableHttpResponse response){
		// Client and response are closed in one try, so an exception while closing the client
		// skips closing the response; errors are only logged.
		try {
			if (httpClient != null){
				httpClient.close();
			}
			if(response!=null){
				response.close();
			}
		} catch (Exception e) {
			logger.error("closeHttpClientAndResponce finally error", e);
		}
	}

	//使用默认证书校验，只用于这一个连接
	private static void useDefaultCertificateCheck(HttpsURLConnection https){
		// Failures are only logged, and the connection then keeps the socket factory it already
		// had.
		TrustManager[] trustManagers = new TrustManager[] { getX509TrustManager() };
        try {
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, trustManagers, new SecureRandom());
            https.setSSLSocketFactory(sc.getSocketFactory());
        } catch (Exception e) {
        	logger.error("method useDefaultCertificateCheck is error", e);
        }
	}
	/**
	 * Delegates to whatever default verifier HttpsURLConnection holds at check time, so a later
	 * change to that global default also applies to downloads.
	 */
	private static final HostnameVerifier DEFAULT_HOSTNAME_VERIFIER = new HostnameVerifier(){
		public boolean verify(String paramString, SSLSession paramSSLSession) {
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(paramString, paramSSLSession);
        }
    };

	/**
	 * 获得构造X509TrustManager
	 */
	private static TrustManager getX509TrustManager(){
		TrustManager myX509TrustManager = null;
		try {
			// Initialising with a null KeyStore makes the factory load the JVM's default trust
			// store. The first X509TrustManager found is used, and null is returned if none exists
			// or setup fails.
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init((KeyStore) null);
			for (TrustManager tm : tmf.getTrustManagers()) {
				if (tm instanceof X509TrustManager) {
					myX509TrustManager = tm;
					break;
				}
			}
		} catch (Exception e) {
			logger.error("method getX509TrustManager is error", e);
		}
	    return myX509TrustManager;
	}

	//生成使用默认证书校验的SSLContext
	private static SSLContext createDefaultVerifySSL()  {
		// When setup fails the context comes back null or uninitialised, and the errors are only
		// logged, so callers receive it as is.
		TrustManager[] trustManagers = new TrustManager[] { getX509TrustManager() };
		SSLContext sc = null;
		try {
			sc = SSLContext.getInstance("TLS");
			sc.init(null, trustManagers, new SecureRandom());
		}catch(NoSuchAlgorithmException e) {
			logger.error("NoSuchAlgorithmException" , e);
		}catch (KeyManagementException e) {
			logger.error("KeyManagementException" , e);
		}catch (Exception e){
			logger.error("Exception" , e);
		}
		return sc;
	}

	//设置连接管理器为连接池管理器
	private static PoolingHttpClientConnectionManager getConnectionManager(SSLContext sslcontext){
		PoolingHttpClientConnectionManager connManager = null;
		try{
			// 设置协议http和https对应的处理socket链接工厂的对象
			//使用默认主机名校验

			SSLConnectionSocketFactory sslFactory = new SSLConnectionSocketFactory(sslcontext);
			// Only the "http" and "https" schemes are registered, so a URL with another scheme
			// cannot be connected through this pool.
			Registry<ConnectionSocketFactory> socketFactoryRegistry = RegistryBuilder.<ConnectionSocketFactory> create()
					.register("http", PlainConnectionSocketFactory.INSTANCE)
					.register("https", sslFactory).build();


			//注册后的数据，全部交给连接池管理器PoolingHttpClientConnectionManager，由此类管理所有连接的状态
			connManager = new  PoolingHttpClientConnectionManager(socketFactoryRegistry);
		}catch(Exception e){
			logger.error("Exception" , e);
		}
		return connManager;
	}

	public static String getIpAddress() {
		String returnStr = null;
		try {
			InetAddress ipAddr = InetAddress.getLocalHost();
			// When the host name resolves to loopback, the IPv4 address of the interface whose
			// lower-cased display name is "eth0" is used instead; with no such interface the
			// result stays null.
			if(ipAddr.isLoopbackAddress()){
				Map<String, String> macs = getNetworkCardInfos(1);
				if(!macs.isEmpty()){
					returnStr = macs.get("IP:eth0");
				}
			}else {
				returnStr = ipAddr.getHostAddress();
			}
        } catch (UnknownHostException e) {
			logger.error("java获取本机IP地址失败:", e);
        }
		logger.info("获取本机IP地址："+returnStr);
		return returnStr;
	}

	/**
	 *
	 * @param type 0 全部 1 ipv4 地址 2 mac地址
	 * @return
	 */
	public static Map<String, String> getNetworkCardInfos(int type){
		Map<String, String> macMaps = new HashMap<String, String>();
		try {
			for (Enumeration<NetworkInterface> e = NetworkInterface.getNetworkInterfaces(); e.hasMoreElements();) {
				NetworkInterface network = e.nextElement();
				if (network == null) {
					continue;
				}
				// Keys use the lower-cased display name, so two interfaces with the same display
				// name overwrite each other's entries.
				String mapKey = network.getDisplayName().toLowerCase();

				//ip
				if(type==0||type==1){
					Enumeration<InetAddress> address = network.getInetAddresses();
					InetAddress obj = null;
					while(address.hasMoreElements()){
						obj = address.nextElement();
						// Only IPv4 addresses are kept, and when an interface has several, the
						// last one enumerated wins.
						if(obj instanceof Inet4Address){
							macMaps.put("IP:"+mapKey, obj.getHostAddress());
						}
					}
				}

				//mac
				if(type==0||type==2){
					byte[] addres = network.getHardwareAddress();
					// Only six-byte hardware addresses are formatted. The continue skips just the
					// MAC step, since this interface's IP entry is already stored.
					if(addres==null || addres.length!=6){
						continue;
					}
					StringBuilder sb = null;
					sb = new StringBuilder();
					for (int i = 0; i < addres.length; i++) {
						String s = Integer.toHexString(0xff & addres[i]);
						// Each byte becomes two hex digits joined by "-": the single digit "a"
						// from 0x0A is padded to "0a", because 0 + s concatenates. The leading
						// dash is then dropped and the text upper-cased, giving, for example,
						// 00-1A-2B-3C-4D-5E.
						sb.append("-"+(s.length() == 1 ? 0 + s : s) );
					}
					macMaps.put("MAC:"+mapKey, sb.toString().toUpperCase().substring(1));
				}
			}
		} catch (SocketException e) {
			logger.error("获取网卡上的数据信息发生异常。原因：",e);
			// A SocketException discards any entries collected so far and returns null rather than
			// an empty map.
			return null;
		}

		return macMaps;
	}

	/**
	 * 判断当前服务器host是否存活
	 * @param host
	 * @param port
	 * @return
	 */
	public static boolean isHostConnectable(String host, int port) {
		Socket socket = new Socket();
		try {
			// No connect timeout is passed, so an unreachable host blocks until the operating
			// system gives up. Any IOException, including an unresolved host, counts as not
			// reachable.
			socket.connect(new InetSocketAddress(host, port));
		} catch (IOException e) {
			return false;
		} finally {
			try {
				// The socket is closed whether or not the connection succeeded; a close failure is
				// ignored and does not change the result.
				socket.close();
			}catch (IOException e){

			}
		}
		return true;
	}


}
