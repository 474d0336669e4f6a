/*
 * Sends HTTP requests described by an HttpRequest through an OkHttpClient and returns the response
 * as text, JSON, bytes, a saved file or a raw stream. Each public fetch method first calls
 * prepareConnection, which opens the connection, sets the method, headers and timeouts, and for
 * POST and PUT writes the url-encoded params as the body; the matching reader then checks for a
 * 200 status and decodes the body. When a request fails with an IOException, most fetch methods
 * read and drop the error body and then disconnect, but getStream leaves the connection open for
 * the caller. A static RequestInterceptor, shared by every instance, can take over the body write
 * or the response read by returning true.
 */
package com.syvetro.net;

import android.text.TextUtils;

import com.syvetro.io.IOUtils;
import com.syvetro.util.StringUtil;
import com.squareup.okhttp.HttpResponseCache;
import com.squareup.okhttp.OkHttpClient;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class HttpConnection {

    private static final String                      TAG               = HttpConnection.class.getSimpleName();

    /**
     * Substrings matched against the lower-cased Content-Type in getContent; a type containing any
     * of them is read as text, so "application/json; charset=utf-8" passes through "json".
     */
    private static String[]                          mAllowedTextTypes = new String[] { "text", "json", "xml", "octet-stream" };

    /**
     * Returned by getByteArray for every outcome except a complete read, so callers get an empty
     * array instead of null.
     */
    private static final byte[]                      EMPTY_BYTE_ARRAY  = new byte[0];

    /**
     * Static, so setting it through any instance changes reads and writes for all HttpConnection
     * objects.
     */
    private static RequestInterceptor                mRequestInterceptor;
    /**
     * prepareConnection only sets a proxy when the request has one, so a proxy set once stays on
     * this client for later requests that have none.
     */
    OkHttpClient client            = new OkHttpClient();
    /**
     * When set, replaces the gzip handling for both the normal and the error stream; the
     * Content-Encoding header is then ignored.
     */
    private InputStreamWrap                          wrap;

    public HttpConnection() {
    }

    /**
     * If the cache cannot be created the exception is only printed and the client works without a
     * response cache.
     */
    public HttpConnection(File httpCacheDir, long httpCacheSize) {
        try {
            client.setResponseCache(new HttpResponseCache(httpCacheDir, httpCacheSize));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Neither method is abstract, so a subclass that overrides nothing yields the raw connection
     * streams with no gzip decoding.
     */
    public static abstract class InputStreamWrap {
        public InputStream inputStreamWrap(HttpURLConnection conn) throws IOException {
            return conn.getInputStream();
        }

        public InputStream errorInputStreamWrap(HttpURLConnection conn) throws IOException {
            return conn.getErrorStream();
        }
    }

    /**
     * Returning true from either method tells this class the step is already handled, so the
     * built-in write or read is skipped.
     */
    public interface RequestInterceptor {
        boolean onBeforeWrite(HttpURLConnection conn, String payload) throws IOException;

        boolean onBeforeRead(HttpURLConnection conn) throws IOException;
    }

    public void setInputStreamWrap(InputStreamWrap wrap) {
        this.wrap = wrap;
    }

    public void clearInputStreamWrap() {
        this.wrap = null;
    }

    /**
     * The encoding check ignores case, so a Content-Encoding of "GZIP" is also decompressed.
     */
    private InputStream getInputStream(HttpURLConnection conn) throws IOException {
        InputStream inputStream;
        if (wrap != null) {
            inputStream = wrap.inputStreamWrap(conn);
        } else {
            String contentEncoding = conn.getContentEncoding();
            if (!TextUtils.isEmpty(contentEncoding) && contentEncoding.toLowerCase(Locale.US).equals("gzip")) {
                inputStream = new GZIPInputStream(conn.getInputStream());
            } else {
                inputStream = conn.getInputStream();
            }
        }
        return inputStream;
    }

    /**
     * Callers check for null because HttpURLConnection.getErrorStream returns null when the server
     * sent no error body.
     */
    private InputStream getErrorInputStream(HttpURLConnection conn) throws IOException {
        InputStream errorInputStream;
        if (wrap != null) {
            errorInputStream = wrap.errorInputStreamWrap(conn);
        } else {
            String contentEncoding = conn.getContentEncoding();
            if (!TextUtils.isEmpty(contentEncoding) && contentEncoding.toLowerCase(Locale.US).equals("gzip")) {
                errorInputStream = new GZIPInputStream(conn.getErrorStream());
            } else {
                errorInputStream = conn.getErrorStream();
            }
        }
        return errorInputStream;
    }

    /**
     * Returns the decoded body only for a 200 response whose Content-Type is one of the text
     * types; other 200 types give "", a 401 gives the string "401", any other status gives "", and
     * an interceptor that handles the read gives null.
     */
    public String getContent(HttpURLConnection conn) throws IOException {
        if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
            String contentType = conn.getContentType();
            if (contentType != null) {
                contentType = contentType.toLowerCase(Locale.US);
            }
            if (contentType != null && isContentTypeAllowed(contentType, mAllowedTextTypes)) {
                InputStream inputStream = getInputStream(conn);
                try {
                    if (mRequestInterceptor != null && mRequestInterceptor.onBeforeRead(conn)) {
                        return null;
                    }
                    // The lookbehind keeps only the charset value: "text/plain;
                    // charset=iso-8859-1" yields "iso-8859-1".
                    String PATTERN_CHARSET = "(?<=charset=)[\\w-]+";
                    String charset = StringUtil.findString(PATTERN_CHARSET, contentType);
                    if (!TextUtils.isEmpty(charset)) {
                        return IOUtils.toString(inputStream, charset);
                    } else {
                        // With no charset in the header, the body is first read as UTF-8, and its
                        // raw bytes are decoded again if an html meta tag or an xml encoding
                        // declaration names a charset.
                        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                        IOUtils.copy(inputStream, outputStream);
                        byte[] rawContent = outputStream.toByteArray();
                        // This UTF-8 decode serves only to search for a declared charset and as
                        // the fallback result.
                        String content = new String(rawContent, "UTF-8");
                        if (contentType.contains("html")) {
                            // The first match runs from "<meta" to the end of the charset value,
                            // and the second pattern cuts out the value: content="text/html;
                            // charset=windows-1252" yields "windows-1252".
                            String PATTERN_META = "<meta[^>]*?charset=[a-zA-Z0-9-]+";
                            charset = StringUtil.findString(PATTERN_META, content);
                            if (!TextUtils.isEmpty(charset)) {
                                charset = StringUtil.findString(PATTERN_CHARSET, charset);
                                if (!TextUtils.isEmpty(charset)) {
                                    return new String(rawContent, charset);
                                }
                            }
                        } else if (contentType.contains("xml")) {
                            // Needs a double-quoted attribute, as in encoding="ISO-8859-1", which
                            // yields "ISO-8859-1".
                            String PATTERN_ENCODING = "(?<=encoding=\")[\\w-]+";
                            charset = StringUtil.findString(PATTERN_ENCODING, content);
                            if (!TextUtils.isEmpty(charset)) {
                                return new String(rawContent, charset);
                            }
                        }
                        return content;
                    }
                } finally {
                    // The finally block closes the stream on every path, including an interceptor
                    // returning null.
                    if (inputStream != null) {
                        inputStream.close();
                    }
                }
            } else {
                return "";
            }
        } else {
            if (conn.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                return Integer.toString(HttpURLConnection.HTTP_UNAUTHORIZED);
            }
            return "";
        }
    }

    /**
     * Plain substring matching: "text/plain" passes through "text"; null or empty types are
     * refused.
     */
    private boolean isContentTypeAllowed(String contentType, String[] allowedTextTypes) {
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
     * Every exception path ends in "", so callers cannot tell a failed request from an empty or
     * non-text body; the connection is disconnected in all cases.
     */
    public String getContent(HttpRequest request) {
        HttpURLConnection connection = null;
        try {
            connection = prepareConnection(request);
            return getContent(connection);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            if (connection != null) {
                readErrorStream(connection);
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return "";
    }

    /**
     * Returns null for a bad URL, an IOException, a non-200 status or a body that does not parse;
     * unlike getContent, IOExceptions here are not printed.
     */
    public JSONObject getJson(HttpRequest request) {
        JSONObject result = null;
        HttpURLConnection connection = null;
        try {
            connection = prepareConnection(request);
            result = getJson(connection);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            if (connection != null) {
                readErrorStream(connection);
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return result;
    }

    /**
     * The whole body is buffered before parsing, and its charset comes from the Content-Type
     * header, falling back to UTF-8.
     */
    public JSONObject getJson(HttpURLConnection conn) throws IOException {
        if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
            String contentType = conn.getContentType();
            InputStream inputStream = getInputStream(conn);
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            // The stream is already open here, so both streams are closed before handing control
            // to the interceptor's result.
            if (mRequestInterceptor != null && mRequestInterceptor.onBeforeRead(conn)) {
                inputStream.close();
                outputStream.close();
                return null;
            }
            try {
                IOUtils.copy(inputStream, outputStream);
            } finally {
                inputStream.close();
            }
            byte[] rawContent = outputStream.toByteArray();
            outputStream.close();
            try {
                String PATTERN_CHARSET = "(?<=charset=)[\\w-]+";
                String charset = StringUtil.findString(PATTERN_CHARSET, contentType);
                if (!TextUtils.isEmpty(charset)) {
                    return new JSONObject(new String(rawContent, charset));
                } else {
                    return new JSONObject(new String(rawContent, "UTF-8"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Reads connection.getInputStream directly, so neither the InputStreamWrap nor gzip decoding
     * applies to byte downloads.
     */
    public byte[] getByteArray(final HttpRequest request) {
        HttpURLConnection connection = null;
        ByteArrayOutputStream outputStream = null;
        try {
            connection = prepareConnection(request);
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream inputStream = connection.getInputStream();
                outputStream = new ByteArrayOutputStream();
                long size = connection.getContentLength();
                boolean readComplete = false;
                if (mRequestInterceptor != null) {
                    readComplete = mRequestInterceptor.onBeforeRead(connection);
                }
                if (!readComplete) {
                    int hasRead = IOUtils.copy(inputStream, outputStream);
                    inputStream.close();
                    // A short read is treated as failure: with Content-Length 1000 and 998 bytes
                    // copied the result is empty, while a length of -1 (unknown) accepts any
                    // count.
                    if (hasRead == size || size == -1) {
                        return outputStream.toByteArray();
                    } else {
                        return EMPTY_BYTE_ARRAY;
                    }
                } else {
                    inputStream.close();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            if (connection != null) {
                readErrorStream(connection);
            }
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e1) {
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return EMPTY_BYTE_ARRAY;
    }

    /**
     * Returns the error body as text, null when there is no error stream and "" when reading it
     * fails; the callers in this class discard the result.
     */
    protected String readErrorStream(HttpURLConnection connection) {
        InputStream err = null;
        String response = null;
        try {
            err = getErrorInputStream(connection);
            if (err != null) {
                response = IOUtils.toString(err);
            }
        } catch (IOException e) {
            response = "";
        } finally {
            try {
                if (err != null) {
                    err.close();
                }
            } catch (IOException e) {
            }
        }
        return response;
    }

    /**
     * Returns null if setRequestMethod throws ProtocolException; for POST and PUT the body is
     * already written when this returns, so the caller only reads the response.
     */
    public HttpURLConnection prepareConnection(final HttpRequest request) throws IOException {
        HttpURLConnection connection;

        Proxy proxy = request.getProxy();
        if (proxy != null) {
            client.setProxy(proxy);
        }

        try {
            // Any other method code throws IllegalArgumentException.
            switch (request.getMethod()) {
                case HttpRequest.GET:
                    URL uri;
                    // GET params become the query string, as in url + "?q=a+b".
                    if (request.getParams() != null) {
                        uri = new URL(request.getUrl() + "?" + urlEncode(request.getParams()));
                    } else {
                        uri = new URL(request.getUrl());
                    }
                    connection = client.open(uri);
                    connection.setRequestMethod("GET");
                    break;
                case HttpRequest.POST:
                    connection = client.open(new URL(request.getUrl()));
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    // Only POST fixes a form Content-Type; PUT sends its url-encoded body without
                    // setting one here.
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
                    break;
                case HttpRequest.PUT:
                    connection = client.open(new URL(request.getUrl()));
                    connection.setRequestMethod("PUT");
                    connection.setDoOutput(true);
                    break;
                case HttpRequest.DELETE:
                    connection = client.open(new URL(request.getUrl()));
                    connection.setRequestMethod("DELETE");
                    break;
                default:
                    throw new IllegalArgumentException("Unknown HTTP method");
            }
        } catch (ProtocolException e) {
            e.printStackTrace();
            return null;
        }
        connection.setRequestProperty("User-Agent", "Mozilla/4.0 (compatible; MSIE 8.0; Windows NT 6.1; Trident/4.0; SLCC2; .NET CLR 2.0.50727; .NET CLR 3.5.30729; .NET CLR 3.0.30729; .NET4.0C; .NET4.0E)");
        connection.setConnectTimeout(request.getConnectTimeOut());
        connection.setReadTimeout(request.getReadTimeOut());
        Map<String, String> headers = request.getHeaderParams();
        if (headers != null) {
            for (String key : headers.keySet()) {
                String value = headers.get(key);
                connection.addRequestProperty(key, value);
            }
        }
        // Set after the header map, so it overwrites any referer taken from the map.
        if (!TextUtils.isEmpty(request.getReferer())) {
            connection.setRequestProperty("referer", request.getReferer());
        }
        // Only POST and PUT enable output, so GET and DELETE never send a body, and an empty param
        // map sends none either.
        if (connection.getDoOutput() && request.getParams() != null && !request.getParams().isEmpty()) {
            writeOutputStream(connection, urlEncode(request.getParams()));
        }
        return connection;
    }

    /**
     * Encodes the body as UTF-8 unless the interceptor reports the write as done; the output
     * stream is closed even when the write fails.
     */
    protected void writeOutputStream(HttpURLConnection connection, String content) throws IOException {
        OutputStream out = null;
        try {
            boolean writeComplete = false;
            if (mRequestInterceptor != null) {
                writeComplete = mRequestInterceptor.onBeforeWrite(connection, content);
            }
            if (!writeComplete) {
                out = connection.getOutputStream();
                out.write(content.getBytes("UTF-8"));
            }
        } catch (IOException e) {
            // A failed write fails the request, so no response is read for an unsent body.
            e.printStackTrace();
            throw e;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Keys are appended unencoded and values pass through the single-argument URLEncoder.encode; a
     * null value leaves the bare key, so {q="a b", flag=null} gives "q=a+b&flag" in the map's
     * iteration order.
     */
    private String urlEncode(Map<String, String> params) {
        if (params == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (String key : params.keySet()) {
            if (sb.length() > 0) {
                sb.append("&");
            }
            sb.append(key);
            String value = params.get(key);
            if (value != null) {
                sb.append("=").append(URLEncoder.encode(value));
            }
        }
        return sb.toString();
    }

    /**
     * The buffer is used only to drain the error stream after a failure.
     */
    public boolean downloadFile(HttpRequest request, File savePath) {
        HttpURLConnection connection = null;
        byte buf[] = new byte[8 * 1024];
        try {
            connection = prepareConnection(request);
            return saveToFile(connection, savePath);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            try {
                if (connection != null) {
                    InputStream es = getErrorInputStream(connection);
                    // No error stream exists when the request failed before any response came.
                    if (es != null) {
                        // Reads the error body to its end and throws it away.
                        while (es.read(buf) > 0) {
                        }
                        es.close();
                    }
                }
            } catch (IOException ignored) {
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return false;
    }

    /**
     * On success the caller owns the returned stream and must close it; this method never
     * disconnects, and the stream is raw, with no wrap or gzip decoding.
     */
    public InputStream getStream(HttpRequest request) {
        HttpURLConnection connection = null;

        try {
            connection = prepareConnection(request);
            return connection.getInputStream();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            if (connection != null) {
                readErrorStream(connection);
            }
        }
        return null;
    }

    /**
     * Returns false for null arguments or a non-200 status before touching the file, and creates
     * missing parent directories before writing.
     */
    public boolean saveToFile(HttpURLConnection connection, File targetFile) throws IOException {
        if (targetFile == null || connection == null) {
            return false;
        }

        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            return false;
        }

        if (!targetFile.getParentFile().exists()) {
            targetFile.getParentFile().mkdirs();
        }
        long size = connection.getContentLength();
        BufferedOutputStream outputStream = null;
        InputStream inputStream = getInputStream(connection);
        try {
            outputStream = new BufferedOutputStream(new FileOutputStream(targetFile));
            int hasRead = IOUtils.copy(inputStream, outputStream);
            outputStream.flush();
            // "&&" binds tighter than "||": an unknown length (-1) needs at least one byte,
            // otherwise the count must equal Content-Length, so length 0 with 0 bytes read
            // succeeds.
            if (size == -1 && hasRead > 0 || hasRead == size) {
                return true;
            }
        } finally {
            if (outputStream != null) {
                outputStream.close();
            }
            if (inputStream != null) {
                inputStream.close();
            }
        }
        return false;
    }

    /**
     * Stores into the static field, so the interceptor applies to every instance, not just this
     * one.
     */
    public void setRequestInterceptor(RequestInterceptor interceptor) {
        mRequestInterceptor = interceptor;
    }
}
