/*
 * Builds and sends one HTTP request through HttpURLConnection and keeps its outcome on the same
 * object. Callers set URL parameters, headers, cookies, method and body through fluent setters,
 * then call execute. execute opens the connection, writes any body, stores the status and response
 * text in responseCode and response, and collects Set-Cookie headers into resultCookies. Until
 * execute runs, responseCode is -1 and response is null; a later execute overwrites both and adds
 * to resultCookies.
 */
package fr.fendazo.fgl.launcher.request;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class Request {
   /**
    * Matches one key=value pair with no further '=' in either part; find takes the first such
    * pair, so 'a=b=c' yields a and b, while 'a=' matches nothing and is dropped.
    */
   private static final Pattern PARAM_PATTERN = Pattern.compile("([^=]+)=([^=]+)");
   private final String url;
   /**
    * Held in a HashMap, so a repeated key keeps its last value and buildUrl emits keys in no fixed
    * order.
    */
   private final Map<String, String> urlParams;
   private String body;
   private final Map<String, String> headers;
   /**
    * Cookies to send, stored without a URI.
    */
   private final CookieManager cookies;
   private RequestMethod method;
   private BodyType bodyType;
   private int responseCode;
   private String response;
   private CookieManager resultCookies;
   private boolean ignoreCookiesExpiration;
   private boolean ignoreCertificate;

   public Request(String url) {
	  this.urlParams = new HashMap<>();
	  this.body = "";
	  this.headers = new HashMap<>();
	  this.cookies = new CookieManager();
	  this.method = RequestMethod.GET;
	  this.bodyType = BodyType.JSON;
	  // -1 marks a request that has not been executed.
	  this.responseCode = -1;
	  this.response = null;
	  this.resultCookies = new CookieManager();
	  this.ignoreCookiesExpiration = false;
	  this.ignoreCertificate = false;

	  if(url.contains("?")) {
		 final String[] parts = url.split("\\?");
		 this.url = parts[0];
		 for(String s : parts[1].split("&")) {
			final Matcher matcher = PARAM_PATTERN.matcher(s);
			if(matcher.find()) this.addUrlParameter(matcher.group(1), matcher.group(2));
		 }
	  } else this.url = url;
   }

   public boolean isIgnoreCertificate() {
	  return this.ignoreCertificate;
   }

   public void setIgnoreCertificate(boolean ignoreCertificate) {
	  this.ignoreCertificate = ignoreCertificate;
   }

   public Request addUrlParameter(String key, String value) {
	  this.urlParams.put(key, value);
	  return this;
   }

   public Request addAllUrlParameters(Map<String, String> urlParams) {
	  this.urlParams.putAll(urlParams);
	  return this;
   }

   public Request removeUrlParameter(String key) {
	  this.urlParams.remove(key);
	  return this;
   }

   public Request clearUrlParameter() {
	  this.urlParams.clear();
	  return this;
   }

   public Request setBody(String body) {
	  this.body = body;
	  return this;
   }

   public String getBody() {
	  return this.body;
   }

   public Request addHeader(String key, String value) {
	  this.headers.put(key, value);
	  return this;
   }

   public Request addAllHeaders(Map<String, String> headers) {
	  this.headers.putAll(headers);
	  return this;
   }

   public Request removeHeader(String key) {
	  this.headers.remove(key);
	  return this;
   }

   public Request clearHeader() {
	  this.headers.clear();
	  return this;
   }

   public Request addCookie(HttpCookie cookie) {
	  this.cookies.getCookieStore().add(null, cookie);
	  return this;
   }

   public Request addAllCookies(List<HttpCookie> cookies) {
	  for(HttpCookie cookie : cookies) this.cookies.getCookieStore().add(null, cookie);
	  return this;
   }

   public Request removeCookie(HttpCookie cookie) {
	  this.cookies.getCookieStore().remove(null, cookie);
	  return this;
   }

   public Request clearCookie() {
	  this.cookies.getCookieStore().removeAll();
	  return this;
   }

   public Request setMethod(RequestMethod method) {
	  this.method = method;
	  return this;
   }

   public void setBodyType(BodyType bodyType) {
	  this.bodyType = bodyType;
   }

   public void setIgnoreCookiesExpiration(boolean ignoreCookiesExpiration) {
	  this.ignoreCookiesExpiration = ignoreCookiesExpiration;
   }

   public String buildUrl() {
	  final StringBuilder sb = new StringBuilder(this.url).append("?");
	  final List<String> keys = new ArrayList<>(this.urlParams.keySet());
	  for(int i = 0; i < keys.size(); ++i) {
		 final String key = keys.get(i);
		 final String value = this.urlParams.get(key);
		 if(i > 0) sb.append("&");
		 sb.append(key).append("=").append(value);
	  }
	  return sb.toString();
   }

   /**
    * Joins the name=value pairs from the cookie store with ';' and no space, as in 'sid=1;lang=x';
    * other cookie attributes are not sent.
    */
   public String buildCookies() {
	  final StringBuilder sb = new StringBuilder();

	  for(int i = 0; i < this.cookies.getCookieStore().getCookies().size(); ++i) {
		 if(i > 0) sb.append(";");
		 final HttpCookie cookie = this.cookies.getCookieStore().getCookies().get(i);
		 sb.append(cookie.getName()).append("=").append(cookie.getValue());
	  }

	  return sb.toString();
   }

   /**
    * Returns this so results can be read in a chain. Connection and I/O failures throw, while HTTP
    * error statuses do not throw and are only recorded in responseCode.
    */
   public Request execute() throws IOException, NoSuchAlgorithmException, KeyManagementException {
	  SSLContext defaultSSLContext = null;
	  HostnameVerifier defaultHostnameVerifier = null;
	  if(this.ignoreCertificate) {
		 // Temporarily trust every certificate and every host name
		 defaultSSLContext = SSLContext.getDefault();
		 final TrustManager[] trustAllCerts = new TrustManager[] {
			 new X509TrustManager() {
				public X509Certificate[] getAcceptedIssuers() {
				   return null;
				}

				public void checkClientTrusted(X509Certificate[] certs, String authType) {
				}

				public void checkServerTrusted(X509Certificate[] certs, String authType) {
				}
			 }
		 };
		 final SSLContext sc = SSLContext.getInstance("SSL");
		 sc.init(null, trustAllCerts, new SecureRandom());
		 HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
		 final HostnameVerifier allHostsValid = new HostnameVerifier() {
			public boolean verify(String hostname, SSLSession session) {
			   return true;
			}
		 };
		 defaultHostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
		 HttpsURLConnection.setDefaultHostnameVerifier(allHostsValid);
	  }

	  try {
		 URL url = new URL(this.buildUrl());
		 HttpURLConnection conn = (HttpURLConnection)url.openConnection();
		 conn.setRequestMethod(this.method.getMethod());
		 // Caller headers are applied first, so the Cookie, Content-Type and Content-Length values
		 // set below replace any of the same name given through addHeader.
		 this.headers.forEach(conn::setRequestProperty);
		 if(!this.cookies.getCookieStore().getCookies().isEmpty()) conn.setRequestProperty("Cookie", this.buildCookies());

		 // An empty body opens no output stream, so nothing is sent. Content-Length is the UTF-8
		 // byte count, not the character count, so 'é' counts as 2.
		 if(!this.body.isEmpty()) {
			final byte[] bodyDataBytes = this.body.getBytes(StandardCharsets.UTF_8);
			conn.setRequestProperty("Content-Type", this.bodyType.getType());
			conn.setRequestProperty("Content-Length", String.valueOf(bodyDataBytes.length));
			// getOutputStream throws unless doOutput is enabled first.
			conn.setDoOutput(true);
			try(final DataOutputStream dos = new DataOutputStream(conn.getOutputStream())) {
			   dos.write(bodyDataBytes);
			}
		 }

		 this.responseCode = conn.getResponseCode();

		 // Statuses of 400 and above carry their body on the error stream. Lines are joined
		 // without separators, so a multi-line body comes back as a single line.
		 try(final BufferedReader reader = new BufferedReader(new InputStreamReader(responseCode < 400 ? conn.getInputStream() : conn.getErrorStream()))) {
			final StringBuilder response = new StringBuilder();

			String line;
			while((line = reader.readLine()) != null) response.append(line);

			this.response = response.toString();
		 }

		 // Four spellings of Set-Cookie are tried in turn, and the first one present is used.
		 Map<String, List<String>> headerFields = conn.getHeaderFields();
		 List<String> cookies = headerFields.get("Set-Cookie");
		 if(cookies == null) cookies = headerFields.get("set-cookie");
		 if(cookies == null) cookies = headerFields.get("Set-cookie");
		 if(cookies == null) cookies = headerFields.get("set-Cookie");

		 // Each header value is parsed on its own, and only the first cookie HttpCookie.parse
		 // returns is kept. With ignoreCookiesExpiration, an '; Expires=' attribute matching the
		 // pattern is removed before parsing.
		 if(cookies != null) cookies.forEach(c -> {
			if(this.ignoreCookiesExpiration) c = c.replaceAll("; Expires=[0-9a-zA-Z-:.]+", "");
			resultCookies.getCookieStore().add(null, HttpCookie.parse(c).get(0));
		 });
	  } finally {
		 if(this.ignoreCertificate) {
			if(defaultSSLContext != null) HttpsURLConnection.setDefaultSSLSocketFactory(defaultSSLContext.getSocketFactory());
			if(defaultHostnameVerifier != null) HttpsURLConnection.setDefaultHostnameVerifier(defaultHostnameVerifier);
		 }
	  }

	  return this;
   }

   public int getResponseCode() {
	  return this.responseCode;
   }

   public String getResponse() {
	  return this.response;
   }

   /**
    * Cookies gathered from Set-Cookie headers across execute calls; empty before the first call.
    */
   public List<HttpCookie> getResultCookies() {
	  return this.resultCookies.getCookieStore().getCookies();
   }

   @Override
   public String toString() {
	  return "Request{url='" + this.url + '\'' + ", ignoreCertificate=" + this.ignoreCertificate + ", urlParams=" + this.urlParams + ", body=" + this.body + ", headers=" + this.headers + ", cookies=" + this.cookies + ", method=" + this.method + ", bodyType=" + this.bodyType + ", responseCode=" + this.responseCode + ", response='" + this.response + '\'' + ", resultCookies=" + this.resultCookies + '}';
   }
}
