/*
 * Holds the settings of one HTTP request around a fixed url; setters change them before the
 * connection code reads them back. The method is an int code among the four constants, params and
 * headers are optional maps, and the proxy and two timeouts tune the connection.
 */
package com.syvetro.net;

import java.net.Proxy;
import java.util.Map;

/**
 * One request for HttpConnection: the url, the method and what goes with it.
 */
public class HttpRequest {

    /**
     * Method codes; HttpConnectionTest expects a code outside 0 to 3 to make prepareConnection
     * throw IllegalArgumentException.
     */
    public static final int GET = 0;

    public static final int POST = 1;

    public static final int PUT = 2;

    public static final int DELETE = 3;

    private final String url;

    private int method = GET;

    /**
     * May stay null, as HttpConnectionTest's GET requests do; a null value inside it is sent as
     * the bare name.
     */
    private Map<String, String> params;

    private Map<String, String> headerParams;

    private String referer;

    private Proxy proxy;

    /**
     * Both timeouts are in milliseconds, as the tests read them back from HttpURLConnection, so 5
     * * 1000 is five seconds.
     */
    private int connectTimeOut = 5 * 1000;

    private int readTimeOut = 5 * 1000;

    public HttpRequest(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public int getMethod() {
        return method;
    }

    public void setMethod(int method) {
        this.method = method;
    }

    public Map<String, String> getParams() {
        return params;
    }

    public void setParams(Map<String, String> params) {
        this.params = params;
    }

    public Map<String, String> getHeaderParams() {
        return headerParams;
    }

    public void setHeaderParams(Map<String, String> headerParams) {
        this.headerParams = headerParams;
    }

    public String getReferer() {
        return referer;
    }

    public void setReferer(String referer) {
        this.referer = referer;
    }

    /**
     * Null leaves the client's proxy in place.
     */
    public Proxy getProxy() {
        return proxy;
    }

    public void setProxy(Proxy proxy) {
        this.proxy = proxy;
    }

    public int getConnectTimeOut() {
        return connectTimeOut;
    }

    public void setConnectTimeOut(int connectTimeOut) {
        this.connectTimeOut = connectTimeOut;
    }

    public int getReadTimeOut() {
        return readTimeOut;
    }

    public void setReadTimeOut(int readTimeOut) {
        this.readTimeOut = readTimeOut;
    }
}
