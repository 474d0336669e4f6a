/*
 * Checks HttpConnection, which sends an HttpRequest through HttpURLConnection, against a local
 * TestServer: how each method carries params, how charsets and statuses shape getContent, and the
 * JSON, byte, stream, download and cache paths. It also covers two hooks: a RequestInterceptor
 * that can take over writing and reading, and an InputStreamWrap that replaces the response
 * stream. Every test uses a new server and a new connection.
 */
package com.syvetro.net;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.nio.file.Files;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpConnectionTest {
    private TestServer server;
    private HttpConnection connection;

    @Before
    public void setUp() throws Exception {
        server = new TestServer();
        connection = new HttpConnection();
    }

    @After
    public void tearDown() {
        // Cleared after each test, since interceptorTakesOverWritesAndReads installs one that
        // skips writes and reads.
        connection.setRequestInterceptor(null);
        server.stop();
    }

    private HttpRequest request(String path, int method, Map<String, String> params) {
        HttpRequest request = new HttpRequest(server.url(path));
        request.setMethod(method);
        request.setParams(params);
        return request;
    }

    private HttpRequest get(String path) {
        return request(path, HttpRequest.GET, null);
    }

    @Test
    public void getSendsParamsHeadersAndReferer() throws Exception {
        server.on("/page", 200, "ok".getBytes(), "Content-Type", "text/plain");
        Map<String, String> params = new LinkedHashMap<>();
        params.put("a", "x y");
        // A null value is sent as the bare name, and the LinkedHashMap keeps a before b.
        params.put("b", null);
        HttpRequest request = request("/page", HttpRequest.GET, params);
        request.setHeaderParams(Collections.singletonMap("X-Token", "t1"));
        request.setReferer("http://referrer.test/");
        assertEquals("ok", connection.getContent(request));
        TestServer.Hit hit = server.hits.get(0);
        // A hit prints as the method, the path with its query, a space and the body, which is
        // empty here.
        assertEquals("GET /page?a=x+y&b ", hit.toString());
        assertEquals("t1", hit.headers.getFirst("X-Token"));
        assertEquals("http://referrer.test/", hit.headers.getFirst("Referer"));
        // The connection sends its own User-Agent; the test checks only that it contains MSIE.
        assertTrue(hit.headers.getFirst("User-Agent").contains("MSIE"));
    }

    @Test
    public void eachMethodSendsItsBody() {
        Map<String, String> params = Collections.singletonMap("name", "中 文");
        // POST and PUT send the params as a form body; DELETE sends none, and an empty map gives
        // an empty body.
        connection.getContent(request("/form", HttpRequest.POST, params));
        connection.getContent(request("/form", HttpRequest.PUT, params));
        connection.getContent(request("/form", HttpRequest.DELETE, params));
        connection.getContent(request("/form", HttpRequest.POST, Collections.emptyMap()));
        assertEquals("[POST /form name=%E4%B8%AD+%E6%96%87, PUT /form name=%E4%B8%AD+%E6%96%87, DELETE /form , POST /form ]",
                server.hits.toString());
        // The form body is declared as URL-encoded UTF-8, matching the percent escapes above.
        assertEquals("application/x-www-form-urlencoded;charset=UTF-8", server.hits.get(0).headers.getFirst("Content-Type"));
    }

    @Test
    public void requestTimeoutsProxyAndMethodAreApplied() throws Exception {
        server.on("/proxied", 200, "via proxy".getBytes(), "Content-Type", "text/plain");
        // The .invalid host cannot resolve, so the reply can only come through the proxy that
        // points at the test server.
        HttpRequest request = new HttpRequest("http://origin.invalid/proxied");
        request.setProxy(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", server.port())));
        request.setConnectTimeOut(1234);
        request.setReadTimeOut(2345);
        // prepareConnection builds the connection without reading it, so its timeouts can be
        // checked before getContent(conn) runs it.
        HttpURLConnection conn = connection.prepareConnection(request);
        assertEquals(1234, conn.getConnectTimeout());
        assertEquals(2345, conn.getReadTimeout());
        assertEquals("via proxy", connection.getContent(conn));
        // 9 is none of the four method codes.
        request.setMethod(9);
        try {
            connection.prepareConnection(request);
            throw new AssertionError("unknown method accepted");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void getContentDecodesWithTheCharsetEachSourceNames() throws Exception {
        // GBK is named in the header, in a meta tag or in an XML declaration; the last path names
        // nothing and sends UTF-8, which the test expects read back intact.
        server.on("/header", 200, "中文".getBytes("gbk"), "Content-Type", "text/plain; charset=GBK");
        server.on("/meta", 200, "<meta charset=gbk>中文".getBytes("gbk"), "Content-Type", "text/html");
        server.on("/xml", 200, "<?xml encoding=\"gbk\"?>中文".getBytes("gbk"), "Content-Type", "text/xml");
        server.on("/plain", 200, "中文".getBytes("UTF-8"), "Content-Type", "text/plain");
        assertEquals("中文", connection.getContent(get("/header")));
        assertEquals("<meta charset=gbk>中文", connection.getContent(get("/meta")));
        assertEquals("<?xml encoding=\"gbk\"?>中文", connection.getContent(get("/xml")));
        assertEquals("中文", connection.getContent(get("/plain")));
    }

    @Test
    public void getContentAnswersForStatusTypeAndFailure() throws Exception {
        server.on("/private", 401, "no".getBytes(), "WWW-Authenticate", "Basic realm=\"test\"");
        server.on("/error", 500, "no".getBytes(), "Content-Type", "text/plain");
        server.on("/image", 200, "png".getBytes(), "Content-Type", "image/png");
        // A 401 answers with the status code as text, while a server error, a non-text type or an
        // unreachable server gives an empty string.
        assertEquals("401", connection.getContent(get("/private")));
        assertEquals("", connection.getContent(get("/error")));
        assertEquals("", connection.getContent(get("/image")));
        assertEquals("", connection.getContent(new HttpRequest(TestServer.closedUrl())));
    }

    @Test
    public void jsonBytesAndStreamsCheckStatusAndLength() throws Exception {
        server.on("/json", 200, "{\"a\":\"中\"}".getBytes("UTF-8"), "Content-Type", "application/json");
        server.on("/broken", 200, "not json".getBytes(), "Content-Type", "application/json");
        server.chunked("/chunked", new byte[] { 5, 6 });
        assertEquals("中", connection.getJson(get("/json")).getString("a"));
        // An unparsable body and an unregistered path both give null from getJson.
        assertNull(connection.getJson(get("/broken")));
        assertNull(connection.getJson(get("/missing")));
        assertArrayEquals("{\"a\":\"中\"}".getBytes("UTF-8"), connection.getByteArray(get("/json")));
        // Chunked bytes come back whole, and an unregistered path gives an empty array.
        assertArrayEquals(new byte[] { 5, 6 }, connection.getByteArray(get("/chunked")));
        assertEquals(0, connection.getByteArray(get("/missing")).length);
        // The stream is left to the caller, which closes it here with try-with-resources.
        try (InputStream stream = connection.getStream(get("/chunked"))) {
            assertArrayEquals(new byte[] { 5, 6 }, stream.readAllBytes());
        }
        // When the server cannot be reached, getStream returns null instead of throwing.
        assertNull(connection.getStream(new HttpRequest(TestServer.closedUrl())));
    }

    @Test
    public void downloadFileWritesTheBodyOnlyOn200() throws Exception {
        File dir = Files.createTempDirectory("conn").toFile();
        server.on("/file", 200, "body".getBytes(), "Content-Type", "application/octet-stream");
        // The target's parent folders are created.
        File target = new File(dir, "made/here/file.bin");
        assertTrue(connection.downloadFile(get("/file"), target));
        assertEquals("body", new String(Files.readAllBytes(target.toPath())));
        File missing = new File(dir, "missing.bin");
        assertFalse(connection.downloadFile(get("/missing"), missing));
        // A failed status must not leave a file behind.
        assertFalse(missing.exists());
        assertFalse(connection.downloadFile(new HttpRequest(TestServer.closedUrl()), missing));
    }

    @Test
    public void responseCacheAnswersTheSecondGet() throws Exception {
        // This constructor takes a cache folder and a size of 1 MB.
        HttpConnection cached = new HttpConnection(Files.createTempDirectory("cache").toFile(), 1024 * 1024);
        server.on("/cached", 200, "cached body".getBytes(), "Content-Type", "text/plain", "Cache-Control", "max-age=60");
        assertEquals("cached body", cached.getContent(get("/cached")));
        assertEquals("cached body", cached.getContent(get("/cached")));
        // max-age=60 lets the second GET come from the cache, so the server sees one hit.
        assertEquals(1, server.hits.size());
    }

    @Test
    public void interceptorTakesOverWritesAndReads() throws Exception {
        server.on("/json", 200, "{}".getBytes(), "Content-Type", "application/json");
        connection.setRequestInterceptor(new HttpConnection.RequestInterceptor() {
            @Override
            public boolean onBeforeWrite(HttpURLConnection conn, String payload) {
                // Both hooks answer true, and the test expects the POST body never to be written
                // and no response to be read.
                return true;
            }

            @Override
            public boolean onBeforeRead(HttpURLConnection conn) {
                return true;
            }
        });
        assertNull(connection.getContent(request("/json", HttpRequest.POST, Collections.singletonMap("a", "b"))));
        // The request still reaches the server, but with no body.
        assertEquals("", server.hits.get(0).body);
        assertNull(connection.getJson(get("/json")));
        assertEquals(0, connection.getByteArray(get("/json")).length);
    }

    @Test
    public void streamWrapReplacesGzipUntilCleared() throws Exception {
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
            gzip.write("packed".getBytes());
        }
        server.on("/gzip", 200, zipped.toByteArray(), "Content-Type", "text/plain", "Content-Encoding", "gzip");
        HttpRequest request = get("/gzip");
        // The request asks for gzip, and the server sends the compressed bytes with
        // Content-Encoding gzip.
        request.setHeaderParams(Collections.singletonMap("Accept-Encoding", "gzip"));
        connection.setInputStreamWrap(new HttpConnection.InputStreamWrap() {
            @Override
            public InputStream inputStreamWrap(HttpURLConnection conn) {
                return new ByteArrayInputStream("wrapped".getBytes());
            }
        });
        // While a wrap is set, its stream replaces the response body entirely.
        assertEquals("wrapped", connection.getContent(request));
        connection.clearInputStreamWrap();
        // Once the wrap is cleared, the gzip body is expected to be unpacked back to the original
        // text.
        assertEquals("packed", connection.getContent(request));
    }
}
