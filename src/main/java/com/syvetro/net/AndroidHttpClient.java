/*
 * Wraps an Apache DefaultHttpClient behind the HttpClient interface and adds default settings, an
 * APN proxy on older Android, a guard against requests on the main looper thread, and ready-made
 * response handlers. The static factories all reach the private constructor, which calls init to
 * fill in any unset user-agent and timeout params, apply the proxy, and install the thread guard
 * as the first request interceptor. The synchronous execute overloads and the getters and setters
 * delegate straight to the wrapped client. The beginExecute overloads run those same execute calls
 * on the PriorityAsyncTask thread pool and hand the result to an AsyncCallback. The handlers turn
 * a 200 response into a decoded String, a JSONObject, a byte array or a file on disk, and
 * getContent, getJson and getArray wrap them so that failures become empty values.
 */
package com.syvetro.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.syvetro.io.IOUtils;
import com.syvetro.os.AsyncCallback;
import com.syvetro.os.PriorityAsyncTask;
import com.syvetro.util.StringUtil;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.util.List;

import org.apache.http.ConnectionReuseStrategy;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthSchemeRegistry;
import org.apache.http.client.AuthenticationHandler;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.RedirectHandler;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.UserTokenHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ConnectionKeepAliveStrategy;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.routing.HttpRoutePlanner;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.cookie.CookieSpecRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestExecutor;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class AndroidHttpClient implements HttpClient {
	
	private static final String TAG = "AndroidHttpClient";
	
	/**
	 * Charset name used to decode text when the Content-Type header declares none and, for HTML
	 * and XML, the body declares none either; JSON_HANDLER also falls back to it.
	 */
	private static final String DEFAULT_PAGE_CHARSET = "gbk";
	/**
	 * Sent only when the params have no user agent of their own; see init.
	 */
	private static final String DEFAULT_USER_AGENT = "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.10 (KHTML, like Gecko) Chrome/23.0.1262.0 Safari/537.10";
	
	/**
	 * A shared zero-length result, so the byte-array paths report failure with an empty array
	 * rather than null.
	 */
	private static final byte[] EMPTY_BYTE_ARRAY = {};
	
	/**
	 * These are substrings matched against the whole Content-Type value, not exact media types;
	 * for example text/html matches text and application/octet-stream matches octet-stream.
	 */
	private static String[] mAllowedTextTypes = {"text", "json", "xml", "octet-stream"};
	
	/**
	 * The wrapped client that does the real work; every HttpClient method here delegates to it.
	 */
	private final DefaultHttpClient mHttpClient;
	/**
	 * The application context, which outlives any single Activity; prepareProxy uses it to read
	 * network state.
	 */
	private final Context mContext;
	
	/**
	 * Rejects a request with a RuntimeException when the current thread's looper is the main
	 * looper, so synchronous requests from the UI thread fail fast; threads without a looper pass.
	 * init registers it at index 0 so it runs before the other request interceptors.
	 */
	private static final HttpRequestInterceptor sThreadCheckInterceptor = new HttpRequestInterceptor() {
		@Override
		public void process(HttpRequest request, HttpContext context) {
			if (Looper.myLooper() != null && Looper.myLooper() == Looper.getMainLooper()){
				throw new RuntimeException("This thread forbids HTTP requests");
			}
		}
	};
	
	/**
	 * Returns true when any listed substring occurs in the content type; a null or empty content
	 * type is never allowed.
	 */
	private static boolean isContentTypeAllowed(String contentType, String[] allowedTextTypes) {
		if (TextUtils.isEmpty(contentType)) {
			return false;
		}
		for (String type : allowedTextTypes) {
			if (contentType.contains(type)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns the body as text for a 200 response with an allowed content type, or an empty string
	 * otherwise. The charset comes from the header first, then from a meta tag for HTML or the
	 * encoding attribute for XML, with gbk as the last fallback. An unknown charset name makes new
	 * String throw UnsupportedEncodingException out of the handler.
	 */
	public static final ResponseHandler<String> CONTENT_HANDLER = new ResponseHandler<String>() {

		@Override
		public String handleResponse(final HttpResponse response)
				throws IOException {
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				return "";
			}
			Header contentTypeHeader = response.getEntity().getContentType();
			String contentType = contentTypeHeader == null ? null : contentTypeHeader.getValue();
			if (contentType == null || !isContentTypeAllowed(contentType, mAllowedTextTypes)) {
				return "";
			}
			InputStream inputStream = response.getEntity().getContent();
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			// Buffers the whole body in memory before decoding, because the charset may only be
			// known after a first decode.
			IOUtils.copy(inputStream, outputStream);
			byte[] rawContent = outputStream.toByteArray();
			// A look-behind pattern that returns just the name after charset=; for text/html;
			// charset=utf-8 it yields utf-8.
			final String PATTERN_CHARSET = "(?<=charset=)[\\w-]+";
			String charset = StringUtil.findString(PATTERN_CHARSET, contentType);
			// A null or empty match falls through to the body-based detection below.
			if (!TextUtils.isEmpty(charset)) {
				return new String(rawContent, charset);
			}
			// A provisional decode with the fallback charset; it is used to search for an
			// in-document declaration and is returned as is when none is found.
			String content = new String(rawContent, DEFAULT_PAGE_CHARSET);
			if (contentType.contains("html")) {
				// Matches from <meta up to the charset value. For example, <meta
				// http-equiv="Content-Type" content="text/html; charset=utf-8" yields that whole
				// prefix, and the second pass with PATTERN_CHARSET trims it to utf-8.
				final String PATTERN_META = "<meta[^>]*?charset=[a-zA-Z0-9-]+";
				charset = StringUtil.findString(PATTERN_META, content);
				if (!TextUtils.isEmpty(charset)) {
					charset = StringUtil.findString(PATTERN_CHARSET, charset);
					if (!TextUtils.isEmpty(charset)) {
						// Decodes the bytes that came in with the declared charset.
						return new String(rawContent, charset);
					}
				}
			} else if (contentType.contains("xml")) {
				// Reached only when the type is not HTML. It reads the name from an XML
				// declaration such as encoding="utf-8"; a single-quoted value does not match.
				final String PATTERN_ENCODING = "(?<=encoding=\")[\\w-]+";
				charset = StringUtil.findString(PATTERN_ENCODING, content);
				if (!TextUtils.isEmpty(charset)) {
					return new String(rawContent, charset);
				}
			}
			// No declaration was found, so the gbk decode is the result.
			return content;
		}
		
	};
	
	/**
	 * Returns a JSONObject for a 200 response whose Content-Type contains json, or null for other
	 * statuses, other types or a body that does not parse. The body is decoded with the header
	 * charset, or gbk when there is none.
	 */
	public static final ResponseHandler<JSONObject> JSON_HANDLER = new ResponseHandler<JSONObject>() {

		@Override
		public JSONObject handleResponse(HttpResponse response)
				throws IOException {
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				return null;
			}
			Header contentTypeHeader = response.getEntity().getContentType();
			String contentType = contentTypeHeader == null ? null : contentTypeHeader.getValue();
			if (contentType == null || !contentType.contains("json")) {
				return null;
			}
			
			InputStream inputStream = response.getEntity().getContent();
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			IOUtils.copy(inputStream, outputStream);
			byte[] rawContent = outputStream.toByteArray();
			try {
				final String PATTERN_CHARSET = "(?<=charset=)[\\w-]+";
				String charset = StringUtil.findString(PATTERN_CHARSET, contentType);
				if (!TextUtils.isEmpty(charset)) {
					return new JSONObject(new String(rawContent, charset));
				}
				return new JSONObject(new String(rawContent, DEFAULT_PAGE_CHARSET));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}
		
	};
	
	/**
	 * Reads the body of a 200 response and returns it only when the byte count matches
	 * Content-Length or the length is unknown; any other status or a short read gives the empty
	 * array.
	 */
	public static final ResponseHandler<byte[]> ARRAY_HANDLER = new ResponseHandler<byte[]>() {

		@Override
		public byte[] handleResponse(HttpResponse response) throws IOException {
			HttpEntity entity = response.getEntity();
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				return EMPTY_BYTE_ARRAY;
			}
			int hasRead = 0, len;
			byte[] buffer = new byte[8 * 1024];
			
			long size = entity.getContentLength();
			InputStream inputStream = response.getEntity().getContent();
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			// Thread.interrupted clears the interrupt flag as it checks it, so an interrupted read
			// stops early without leaving the thread marked interrupted.
			while (!Thread.interrupted() && ((len = inputStream.read(buffer)) != -1)) {
				outputStream.write(buffer, 0, len);
				hasRead += len;
			}
			// For example, a Content-Length of 20000 with the loop stopped after 16384 bytes
			// returns the empty array, while a response of length -1 returns whatever was read.
			return (hasRead == size || size == -1) ? outputStream.toByteArray() : EMPTY_BYTE_ARRAY;
		}
		
	};
	
	/**
	 * Every factory ends here. init must run after the wrapped client exists, because it edits
	 * that client's params and interceptors.
	 */
	private AndroidHttpClient(final Context context, ClientConnectionManager manager, HttpParams params) {
		mContext = context.getApplicationContext();
		mHttpClient = new DefaultHttpClient(manager, params);
		init();
	}
	
	public static AndroidHttpClient getInstance(Context context) {
		// A null manager and null params leave the wrapped client to create its own defaults.
		return new AndroidHttpClient(context, null, null);
	}
	
	public static AndroidHttpClient getThreadSafeInstance(Context context) {
		return getThreadSafeInstance(context, null);
	}
	
	/**
	 * Writes into the given params, or into a new set when null, so a caller's object is changed.
	 * Pooled connections are capped at 100 in total, and only the http scheme on port 80 is
	 * registered with the manager.
	 */
	public static AndroidHttpClient getThreadSafeInstance(Context context, HttpParams params) {
		if (params == null) {
			params = new BasicHttpParams();
		}
		
		// This overwrites any total-connection limit the caller had set.
		ConnManagerParams.setMaxTotalConnections(params, 100);
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		ClientConnectionManager manager = new ThreadSafeClientConnManager(params, schemeRegistry);
		return new AndroidHttpClient(context, manager, params);
	}
	
	public static AndroidHttpClient getInstance(Context context, ClientConnectionManager manager, HttpParams params) {
		return new AndroidHttpClient(context, manager, params);
	}
	
	/**
	 * Fills in only params that are still unset, so values supplied through a factory win; both
	 * timeouts default to 5000 ms.
	 */
	private void init() {
		HttpParams params = mHttpClient.getParams();
        if (params.getParameter(CoreProtocolPNames.USER_AGENT) == null) {
            params.setParameter(CoreProtocolPNames.USER_AGENT, DEFAULT_USER_AGENT);
        }
        if (params.getParameter(CoreConnectionPNames.SO_TIMEOUT) == null) {
        	params.setParameter(CoreConnectionPNames.SO_TIMEOUT, 5 * 1000);
        }
        
        if (params.getParameter(CoreConnectionPNames.CONNECTION_TIMEOUT) == null) {
        	params.setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 5 * 1000);
        }
        
        prepareProxy();
        
        // Index 0 places the guard before the client's default request interceptors, so it runs
        // first.
        mHttpClient.addRequestInterceptor(sThreadCheckInterceptor, 0);
	}
	
	// On older platforms, route requests through the APN proxy when one is configured.
	public void prepareProxy() {
		// Returns at once on SDK levels above JELLY_BEAN, so the proxy is only considered on API
		// 16 and below.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
			return;
		}
		final HttpParams params = mHttpClient.getParams();
		final NetworkUtil networkUtil = NetworkUtil.getInstance(mContext);
		// Only a mobile connection uses the APN proxy. This method sets DEFAULT_PROXY but does not
		// remove one set by an earlier call, for example after a switch to Wi-Fi.
		if (networkUtil.getNetworkType() == ConnectivityManager.TYPE_MOBILE) {
			InetSocketAddress proxy = networkUtil.getAPNProxy();
			if (proxy == null) return;
			// The proxy is addressed by its resolved IP address and its port.
			HttpHost host = new HttpHost(proxy.getAddress().getHostAddress(), proxy.getPort());
			params.setParameter(ConnRoutePNames.DEFAULT_PROXY, host);
		}

	}
	
	/**
	 * Runs execute(target, request) on the PriorityAsyncTask pool and passes the raw response to
	 * the callback. The callback then owns the response and must consume its entity so that a
	 * pooled connection is released.
	 */
	public final void beginExecute(final HttpHost target, final HttpRequest request, final AsyncCallback<HttpResponse> callback) throws IOException {
		beginExecute(target, request, (HttpContext) null, callback);
	}
	
	public final void beginExecute(final HttpHost target, final HttpRequest request, final HttpContext context, final AsyncCallback<HttpResponse> callback) throws IOException {
		final PriorityAsyncTask<Void, Void, HttpResponse> task = new PriorityAsyncTask<Void, Void, HttpResponse>() {
			
			@Override
			protected HttpResponse doInBackground(Void... params) {
				// Stays null when execute throws IOException, so the callback sees null for
				// network failures; runtime exceptions are not caught here.
				HttpResponse response = null;
				try {
					response = AndroidHttpClient.this.execute(target, request, context);
				} catch (IOException e) {
				}
				return response;
			}
			
			// Receives the background result once the task finishes; with a null callback the
			// result is dropped.
			protected void onPostExecute(HttpResponse result) {
				if (callback != null) {
					callback.run(result);
				}
			}
		};
		task.executeOnExecutor(PriorityAsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	/**
	 * Same as the overload below, with no HttpContext.
	 */
	public <T> void beginExecute(final HttpHost target, final HttpRequest request, final ResponseHandler<? extends T> responseHandler, final AsyncCallback<T> callback) throws IOException {
		beginExecute(target, request, responseHandler, null, callback);
	}
	
	/**
	 * The handler runs inside the background task, so it does all the reading there, and the
	 * callback gets only its converted result, or null when execute throws IOException.
	 */
	public <T> void beginExecute(final HttpHost target, final HttpRequest request, final ResponseHandler<? extends T> responseHandler, final HttpContext context, final AsyncCallback<T> callback) throws IOException {
		final PriorityAsyncTask<Void, Void, T> task = new PriorityAsyncTask<Void, Void, T>() {
			
			@Override
			protected T doInBackground(Void... params) {
				T response = null;
				try {
					response = AndroidHttpClient.this.execute(target, request, responseHandler, context);
				} catch (IOException e) {
				}
				return response;
			}
			
			protected void onPostExecute(T result) {
				if (callback != null) {
					callback.run(result);
				}
			};
		};
		task.executeOnExecutor(PriorityAsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	/**
	 * A request whose result goes nowhere, sent with no context.
	 */
	public final void beginExecute(final HttpUriRequest request) throws IOException {
		beginExecute(request, null);
	}
	
	/**
	 * No callback is taken, so the response from this task is not delivered to anyone; its body is
	 * consumed so that the connection is released.
	 */
	public final void beginExecute(final HttpUriRequest request, final HttpContext context) throws IOException {
		final PriorityAsyncTask<Void, Void, HttpResponse> task = new PriorityAsyncTask<Void, Void, HttpResponse>() {
			
			@Override
			protected HttpResponse doInBackground(Void... params) {
				// An IOException from execute or consume is swallowed; this task defines no
				// onPostExecute, so the returned response is not used.
				HttpResponse response = null;
				try {
					response = AndroidHttpClient.this.execute(request, context);
					EntityUtils.consume(response.getEntity());
				} catch (IOException e) {
				}
				return response;
			}
		};
		task.executeOnExecutor(PriorityAsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	public final <T> void beginExecute(final HttpUriRequest request, final ResponseHandler<? extends T> responseHandler, final AsyncCallback<T> callback) throws IOException {
		beginExecute(request, responseHandler, null, callback);
	}
	
	/**
	 * The three-argument overload routes here with a null context.
	 */
	public <T> void beginExecute(final HttpUriRequest request, final ResponseHandler<? extends T> responseHandler, final HttpContext context, final AsyncCallback<T> callback) throws IOException {
		final PriorityAsyncTask<Void, Void, T> task = new PriorityAsyncTask<Void, Void, T>() {
			
			@Override
			protected T doInBackground(Void... params) {
				T response = null;
				try {
					// The library releases the connection after the handler returns, so nothing
					// here needs to consume the entity.
					response = AndroidHttpClient.this.execute(request, responseHandler, context);
				} catch (IOException e) {
				}
				return response;
			}
			
			@Override
			protected void onPostExecute(T result) {
				if (callback != null) {
					callback.run(result);
				}
			}
		};
		task.executeOnExecutor(PriorityAsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	/**
	 * Streams a 200 response into savePath through DownloadResponseHandler and returns its
	 * verdict; an IOException is logged and reported as false.
	 */
	public boolean downloadFile(HttpUriRequest request, File savePath) {
		DownloadResponseHandler downloadResponseHandler = new DownloadResponseHandler(savePath);
		try {
			return mHttpClient.execute(request, downloadResponseHandler);
		} catch (IOException e) {
			// Appending an empty string keeps a null message from reaching Log.d.
			Log.d(TAG, e.getMessage() +"");
			return false;
		}
	}

	@Override
	public HttpParams getParams() {
		return mHttpClient.getParams();
	}

	/**
	 * Replacing the params drops the user agent, timeouts and proxy that init wrote into the
	 * previous object.
	 */
	public void setParams(HttpParams params) {
		mHttpClient.setParams(params);
	}

	@Override
	public ClientConnectionManager getConnectionManager() {
		return mHttpClient.getConnectionManager();
	}

	public final HttpRequestExecutor getRequestExecutor() {
		return mHttpClient.getRequestExecutor();
	}

	public final AuthSchemeRegistry getAuthSchemes() {
		return mHttpClient.getAuthSchemes();
	}

	public void setAuthSchemes(AuthSchemeRegistry registry) {
		mHttpClient.setAuthSchemes(registry);
	}

	public final CookieSpecRegistry getCookieSpecs() {
		return mHttpClient.getCookieSpecs();
	}

	public void setCookieSpecs(CookieSpecRegistry registry) {
		mHttpClient.setCookieSpecs(registry);
	}

	public final ConnectionReuseStrategy getConnectionReuseStrategy() {
		return mHttpClient.getConnectionReuseStrategy();
	}

	public void setReuseStrategy(ConnectionReuseStrategy strategy) {
		mHttpClient.setReuseStrategy(strategy);
	}

	public final ConnectionKeepAliveStrategy getConnectionKeepAliveStrategy() {
		return mHttpClient.getConnectionKeepAliveStrategy();
	}

	public void setKeepAliveStrategy(ConnectionKeepAliveStrategy strategy) {
		mHttpClient.setKeepAliveStrategy(strategy);
	}

	public final HttpRequestRetryHandler getHttpRequestRetryHandler() {
		return mHttpClient.getHttpRequestRetryHandler();
	}

	public void setHttpRequestRetryHandler(HttpRequestRetryHandler handler) {
		mHttpClient.setHttpRequestRetryHandler(handler);
	}

	public final RedirectHandler getRedirectHandler() {
		return mHttpClient.getRedirectHandler();
	}

	public void setRedirectHandler(RedirectHandler handler) {
		mHttpClient.setRedirectHandler(handler);
	}

	public final AuthenticationHandler getTargetAuthenticationHandler() {
		return mHttpClient.getTargetAuthenticationHandler();
	}

	public void setTargetAuthenticationHandler(
			AuthenticationHandler handler) {
		mHttpClient.setTargetAuthenticationHandler(handler);
	}

	public final AuthenticationHandler getProxyAuthenticationHandler() {
		return mHttpClient.getProxyAuthenticationHandler();
	}

	public void setProxyAuthenticationHandler(AuthenticationHandler handler) {
		mHttpClient.setProxyAuthenticationHandler(handler);
	}

	public final CookieStore getCookieStore() {
		return mHttpClient.getCookieStore();
	}

	public void setCookieStore(CookieStore cookieStore) {
		mHttpClient.setCookieStore(cookieStore);
	}

	public final CredentialsProvider getCredentialsProvider() {
		return mHttpClient.getCredentialsProvider();
	}

	public void setCredentialsProvider(CredentialsProvider credsProvider) {
		mHttpClient.setCredentialsProvider(credsProvider);
	}

	public final HttpRoutePlanner getRoutePlanner() {
		return mHttpClient.getRoutePlanner();
	}

	public void setRoutePlanner(HttpRoutePlanner routePlanner) {
		mHttpClient.setRoutePlanner(routePlanner);
	}

	public final UserTokenHandler getUserTokenHandler() {
		return mHttpClient.getUserTokenHandler();
	}
	
	public void setUserTokenHandler(UserTokenHandler handler) {
		mHttpClient.setUserTokenHandler(handler);
	}
	
	/**
	 * A null context lets the wrapped client build its own default context for each call.
	 */
	public HttpResponse execute(HttpUriRequest request) throws IOException, ClientProtocolException {
		return mHttpClient.execute(request, (HttpContext) null);
	}
	
	@Override
	public HttpResponse execute(HttpUriRequest request, HttpContext context) throws IOException, ClientProtocolException {
		return mHttpClient.execute(request, context);
	}
	
	@Override
	public HttpResponse execute(HttpHost target, HttpRequest request) throws IOException, ClientProtocolException {
		return mHttpClient.execute(target, request, (HttpContext) null);
	}
	
	@Override
	public HttpResponse execute(HttpHost target, HttpRequest request, HttpContext context) throws IOException, ClientProtocolException {
		return mHttpClient.execute(target, request, context);
	}
	
	/**
	 * Handler overloads run the handler inside the library call, which releases the connection
	 * after the handler returns, even when the handler throws.
	 */
	@Override
	public <T> T execute(HttpUriRequest request,
			ResponseHandler<? extends T> responseHandler) throws IOException,
			ClientProtocolException {
		return mHttpClient.execute(request, responseHandler, null);
	}

	@Override
	public <T> T execute(HttpUriRequest request,
			ResponseHandler<? extends T> responseHandler, HttpContext context)
			throws IOException, ClientProtocolException {
		return mHttpClient.execute(request, responseHandler, context);
	}

	@Override
	public <T> T execute(HttpHost target, HttpRequest request,
			ResponseHandler<? extends T> responseHandler) throws IOException,
			ClientProtocolException {
		return mHttpClient.execute(target, request, responseHandler, null);
	}

	@Override
	public <T> T execute(HttpHost target, HttpRequest request,
			ResponseHandler<? extends T> responseHandler, HttpContext context)
			throws IOException, ClientProtocolException {
		return mHttpClient.execute(target, request, responseHandler, context);
	}
	
	public void addResponseInterceptor(final HttpResponseInterceptor itcp) {
		mHttpClient.addResponseInterceptor(itcp);
	}
	
	public void addResponseInterceptor(final HttpResponseInterceptor itcp, int index) {
		mHttpClient.addResponseInterceptor(itcp, index);
	}
	
	/**
	 * Appends at the end of the list, after the thread guard installed at index 0.
	 */
	public void addRequestInterceptor(final HttpRequestInterceptor itcp) {
		mHttpClient.addRequestInterceptor(itcp);
	}
	
	public void addRequestInterceptor(final HttpRequestInterceptor itcp, int index) {
		mHttpClient.addRequestInterceptor(itcp, index);
	}
	
	public HttpResponseInterceptor getResponseInterceptor(int index) {
		return mHttpClient.getResponseInterceptor(index);
	}
	
	public int getResponseInterceptorCount() {
		return mHttpClient.getResponseInterceptorCount();
	}
	
	public void clearResponseInterceptors() {
		mHttpClient.clearResponseInterceptors();
	}
	
	public void removeResponseInterceptorByClass(Class<? extends HttpResponseInterceptor> clazz) {
		mHttpClient.removeResponseInterceptorByClass(clazz);
	}

	public HttpRequestInterceptor getRequestInterceptor(int index) {
		return mHttpClient.getRequestInterceptor(index);
	}
	
	public int getRequestInterceptorCount() {
		return mHttpClient.getRequestInterceptorCount();
	}
	
	/**
	 * Also removes the thread guard added by init, along with the client's default interceptors,
	 * so synchronous requests are then allowed on the main thread.
	 */
	public void clearRequestInterceptors() {
		mHttpClient.clearRequestInterceptors();
	}
	
	public void removeRequestInterceptorByClass(Class<? extends HttpRequestInterceptor> clazz) {
		mHttpClient.removeRequestInterceptorByClass(clazz);
	}
	
	/**
	 * Catches every Exception, including the thread guard's RuntimeException, so a failure gives
	 * an empty string just like a non-200 or disallowed response.
	 */
	public String getContent(HttpUriRequest request) {
		try {
			return execute(request, CONTENT_HANDLER);
		} catch (Exception e) {
			return "";
		}		
	}

	/**
	 * Null covers failure, a non-200 status, a non-JSON type and an unparsable body; callers
	 * cannot tell these cases apart.
	 */
	public JSONObject getJson(HttpUriRequest request) {
		try {
			return execute(request, JSON_HANDLER);
		} catch (Exception e) {
			return null;
		}		
	}

	/**
	 * The empty array covers both failure and a short read, and an empty 200 body looks the same.
	 */
	public byte[] getArray(HttpUriRequest request) {
		try {
			return execute(request, ARRAY_HANDLER);
		} catch (Exception e) {
			return EMPTY_BYTE_ARRAY;
		}
	}
	
	/**
	 * Defaults the form encoding to utf-8.
	 */
	public HttpPost getHttpPost(String url, List<NameValuePair> formParams) {
		return getHttpPost(url, formParams, "utf-8");
	}
	
	public HttpPost getHttpPost(String url, List<NameValuePair> formParams, String charSet) {
		HttpPost request = new HttpPost(url);
		try {
			// Encodes the pairs as an application/x-www-form-urlencoded body using charSet.
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(formParams, charSet);
			request.setEntity(entity);
		} catch (UnsupportedEncodingException e) {
			// An unsupported charset is only logged, which leaves a POST with no body.
			Log.d(TAG, e.getMessage()+"");
		}
		return request;
	}
	
	/**
	 * Writes a 200 response body to the given file, creating missing parent directories, and
	 * returns whether the whole body arrived.
	 */
	public static class DownloadResponseHandler implements ResponseHandler<Boolean> {

		private File mFile;
		
		public DownloadResponseHandler(File file) {
			mFile = file;
		}
		
		@Override
		public Boolean handleResponse(HttpResponse response) throws IOException {
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				// The mkdirs result is not checked; a failure shows up when opening the
				// FileOutputStream throws.
				if (!mFile.getParentFile().exists()) {
					mFile.getParentFile().mkdirs();
				}
				int hasRead = 0, len;
				byte[] buffer = new byte[8 * 1024];
				
				long size = response.getEntity().getContentLength();
				InputStream inputStream = response.getEntity().getContent();
				BufferedOutputStream outputStream = null;
				try {
					// FileOutputStream truncates an existing file, so a new download replaces it.
					outputStream = new BufferedOutputStream(new FileOutputStream(mFile));
					while (!Thread.interrupted() && ((len = inputStream.read(buffer)) != -1)) {
						outputStream.write(buffer, 0, len);
						hasRead += len;
					}
					outputStream.flush();
				} finally {
					if (outputStream != null) {
						outputStream.close();
					}
					if (inputStream != null) {
						inputStream.close();
					}
				}
				// Success needs the byte count to equal Content-Length, or an unknown length (-1).
				// An interrupted loop or a non-200 status give false, and a partial file may be
				// left on disk.
				return hasRead == size || size == -1;
			}
			// For a non-200 status nothing is written.
			return false;
		}
	}
	
}
