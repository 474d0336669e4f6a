/*
 * Drives AndroidHttpClient against a local TestServer. Handlers turn responses into text, JSON,
 * bytes or files; beginExecute runs requests in the background and posts results to the main
 * thread; and getInstance reads the network type and proxy when it builds a client. Blocking calls
 * go through off, because the client refuses them on the main thread. Each test gets a new server,
 * with paths registered through on or chunked, and stops it afterwards.
 */
package com.syvetro.net;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Looper;

import com.syvetro.os.AsyncCallback;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultProxyAuthenticationHandler;
import org.apache.http.message.BasicHttpRequest;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AndroidHttpClientTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private TestServer server;
    private AndroidHttpClient client;

    @Before
    public void setUp() throws Exception {
        server = new TestServer();
        client = AndroidHttpClient.getInstance(context);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Runs call on a worker thread, as an app must. */
    private static <T> T off(Callable<T> call) throws Exception {
        // Waits up to ten seconds for the result; an exception thrown in call comes back wrapped
        // in an ExecutionException.
        return Executors.newSingleThreadExecutor().submit(call).get(10, TimeUnit.SECONDS);
    }

    private HttpGet get(String path) {
        return new HttpGet(server.url(path));
    }

    private String content(String path) throws Exception {
        return off(() -> client.getContent(get(path)));
    }

    @Test
    public void getContentDecodesWithTheCharsetEachSourceNames() throws Exception {
        // Each path names its charset in a different place: the Content-Type header, an HTML meta
        // tag, an XML declaration, or nowhere.
        server.on("/header", 200, "中文".getBytes("UTF-8"), "Content-Type", "text/plain; charset=UTF-8");
        server.on("/meta", 200, "<meta charset=utf-8><p>中</p>".getBytes("UTF-8"), "Content-Type", "text/html");
        server.on("/xml", 200, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><a>中</a>".getBytes("UTF-8"),
                "Content-Type", "text/xml");
        // No charset is named anywhere and the bytes are GBK, yet the test expects them read back
        // intact.
        server.on("/plain", 200, "中文".getBytes("gbk"), "Content-Type", "text/plain");
        assertEquals("中文", content("/header"));
        assertEquals("<meta charset=utf-8><p>中</p>", content("/meta"));
        assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?><a>中</a>", content("/xml"));
        assertEquals("中文", content("/plain"));
    }

    @Test
    public void getContentGivesEmptyForBadStatusOrType() throws Exception {
        // A non-200 status, a non-text type and a missing Content-Type each give an empty string
        // from CONTENT_HANDLER.
        server.on("/missing", 404, "gone".getBytes(), "Content-Type", "text/plain");
        server.on("/image", 200, "png".getBytes(), "Content-Type", "image/png");
        server.on("/untyped", 200, "text".getBytes());
        assertEquals("", content("/missing"));
        assertEquals("", content("/image"));
        assertEquals("", off(() -> client.execute(get("/untyped"), AndroidHttpClient.CONTENT_HANDLER)));
        // The JSON handler answers null instead of an empty string.
        assertNull(off(() -> client.execute(get("/untyped"), AndroidHttpClient.JSON_HANDLER)));
    }

    @Test
    public void getJsonParsesOnlyJsonBodies() throws Exception {
        server.on("/utf8", 200, "{\"a\":\"中\"}".getBytes("UTF-8"), "Content-Type", "application/json; charset=utf-8");
        // No charset is named for these GBK bytes, yet the test expects the value read back
        // intact.
        server.on("/gbk", 200, "{\"a\":\"中\"}".getBytes("gbk"), "Content-Type", "application/json");
        server.on("/error", 500, "{}".getBytes(), "Content-Type", "application/json");
        server.on("/text", 200, "{}".getBytes(), "Content-Type", "text/plain");
        server.on("/broken", 200, "not json".getBytes(), "Content-Type", "application/json");
        assertEquals("中", off(() -> client.getJson(get("/utf8"))).getString("a"));
        assertEquals("中", off(() -> client.getJson(get("/gbk"))).getString("a"));
        // A server error, a non-JSON type and an unparsable body each give null.
        for (String path : new String[] { "/error", "/text", "/broken" }) {
            assertNull(path, off(() -> client.getJson(get(path))));
        }
    }

    @Test
    public void getArrayFromThreadSafeClientChecksTheStatus() throws Exception {
        AndroidHttpClient threadSafe = AndroidHttpClient.getThreadSafeInstance(context);
        byte[] body = { 1, 2, 3, 4 };
        server.on("/sized", 200, body);
        server.chunked("/chunked", body);
        assertArrayEquals(body, off(() -> threadSafe.getArray(get("/sized"))));
        assertArrayEquals(body, off(() -> threadSafe.getArray(get("/chunked"))));
        // /missing is never registered, so the status check turns it into an empty array.
        assertEquals(0, off(() -> threadSafe.getArray(get("/missing"))).length);
    }

    @Test
    public void mainThreadCallsAreRefusedBeforeTheRequest() {
        // Called on the test's main thread: the client answers empty before sending anything, as
        // the hit count of 0 proves.
        assertEquals("", client.getContent(get("/page")));
        assertNull(client.getJson(get("/page")));
        assertEquals(0, client.getArray(get("/page")).length);
        assertEquals(0, server.hits.size());
    }

    @Test
    public void defaultsFillOnlyWhatTheCallerLeftUnset() {
        BasicHttpParams params = new BasicHttpParams();
        // The caller sets only SO_TIMEOUT and leaves CONNECTION_TIMEOUT for the client to fill
        // with 5000.
        params.setParameter(CoreConnectionPNames.SO_TIMEOUT, 1234);
        AndroidHttpClient custom = AndroidHttpClient.getThreadSafeInstance(context, params);
        assertEquals(1234, custom.getParams().getParameter(CoreConnectionPNames.SO_TIMEOUT));
        assertEquals(5000, custom.getParams().getParameter(CoreConnectionPNames.CONNECTION_TIMEOUT));
    }

    @Test
    public void beginExecuteDeliversOnTheMainThread() throws Exception {
        server.on("/hello", 200, "hello".getBytes(), "Content-Type", "text/plain; charset=utf-8");
        List<Object> results = new ArrayList<>();
        // The callback records its result only if it runs on the main looper, and records the
        // marker off main otherwise.
        client.beginExecute(get("/hello"), AndroidHttpClient.CONTENT_HANDLER,
                (AsyncCallback<String>) result -> results.add(Looper.myLooper() == Looper.getMainLooper() ? result : "off main"));
        // Waits until the callback has recorded a result.
        TestServer.idleUntil(() -> !results.isEmpty());
        assertEquals(Arrays.asList("hello"), results);

        List<HttpResponse> responses = new ArrayList<>();
        // The HttpHost and request form hands the raw HttpResponse to the callback.
        AndroidHttpClient.getInstance(context).beginExecute(new HttpHost("127.0.0.1", server.port()),
                new BasicHttpRequest("GET", "/hello"), responses::add);
        TestServer.idleUntil(() -> !responses.isEmpty());
        assertEquals(200, responses.get(0).getStatusLine().getStatusCode());

        List<String> failures = new ArrayList<>();
        // A request to a closed port fails, and the callback still runs, with null.
        client.beginExecute(new HttpGet(TestServer.closedUrl()), AndroidHttpClient.CONTENT_HANDLER,
                (AsyncCallback<String>) result -> failures.add(String.valueOf(result)));
        TestServer.idleUntil(() -> !failures.isEmpty());
        assertEquals(Arrays.asList("null"), failures);

        // Earlier requests in this test are already in hits, so it is emptied before counting.
        server.hits.clear();
        AndroidHttpClient threadSafe = AndroidHttpClient.getThreadSafeInstance(context);
        for (int i = 0; i < 3; i++) {
            // No callback is given here, so only the server's hit count shows that all three
            // requests ran.
            threadSafe.beginExecute(get("/hello"));
        }
        TestServer.idleUntil(() -> server.hits.size() == 3);
        assertEquals(3, server.hits.size());
    }

    @Test
    public void downloadFileChecksStatusAndLength() throws Exception {
        File dir = Files.createTempDirectory("download").toFile();
        byte[] body = "file body".getBytes();
        server.on("/sized", 200, body);
        server.chunked("/chunked", body);
        // The parent folders do not exist yet; downloadFile is expected to create them.
        File sized = new File(dir, "new/folder/sized.bin");
        File chunked = new File(dir, "chunked.bin");
        assertTrue(off(() -> client.downloadFile(get("/sized"), sized)));
        assertArrayEquals(body, Files.readAllBytes(sized.toPath()));
        assertTrue(off(() -> client.downloadFile(get("/chunked"), chunked)));
        assertArrayEquals(body, Files.readAllBytes(chunked.toPath()));
        // A non-200 status and an unreachable server both return false.
        assertFalse(off(() -> client.downloadFile(get("/missing"), new File(dir, "m"))));
        assertFalse(off(() -> client.downloadFile(new HttpGet(TestServer.closedUrl()), new File(dir, "c"))));
    }

    @Test
    public void getHttpPostEncodesTheFormInTheCharset() throws Exception {
        // The same form is posted once in the default charset and once in GBK.
        List<NameValuePair> form = Arrays.asList(new BasicNameValuePair("name", "中"),
                new BasicNameValuePair("x", "a b"));
        off(() -> client.getContent(client.getHttpPost(server.url("/form"), form)));
        off(() -> client.getContent(client.getHttpPost(server.url("/form"), form, "gbk")));
        // The character is encoded as three UTF-8 bytes in the first body and two GBK bytes in the
        // second, and the space becomes +.
        assertEquals("[POST /form name=%E4%B8%AD&x=a+b, POST /form name=%D6%D0&x=a+b]", server.hits.toString());
    }

    @Test
    public void prepareProxyUsesThePlatformProxyOnMobileBelowApi17() {
        int sdk = Build.VERSION.SDK_INT;
        try {
            // As the test's expectations show, android.net.Proxy reports its default host and port
            // from these system properties.
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", "3128");
            // At the runner's own API level the proxy is not used, even on a mobile network.
            assertNull(proxyOfNewClient(ConnectivityManager.TYPE_MOBILE));
            // Forcing API 16 turns the proxy on, but only for a mobile network and only while a
            // host is set.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 16);
            assertEquals(new HttpHost("127.0.0.1", 3128), proxyOfNewClient(ConnectivityManager.TYPE_MOBILE));
            assertNull(proxyOfNewClient(ConnectivityManager.TYPE_WIFI));
            System.clearProperty("http.proxyHost");
            assertNull(proxyOfNewClient(ConnectivityManager.TYPE_MOBILE));
        } finally {
            // Restores the real API level and properties, so later tests see no proxy.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }

    private Object proxyOfNewClient(int networkType) {
        // Fakes the active network's type before building a client, since getInstance reads it at
        // that point.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(null, networkType, 0, true, NetworkInfo.State.CONNECTED));
        // Reads the proxy the new client placed in its params; null means none.
        return AndroidHttpClient.getInstance(context).getParams().getParameter(ConnRoutePNames.DEFAULT_PROXY);
    }

    @Test
    public void configurationHandsOnToTheClient() throws Exception {
        // httpclient 4.5 keeps a set handler as a strategy and gives its own handler back.
        assertTrue(client.getProxyAuthenticationHandler() instanceof DefaultProxyAuthenticationHandler);

        // Adding an interceptor raises the count by one, and its header reaches the server.
        int count = client.getRequestInterceptorCount();
        client.addRequestInterceptor((request, context) -> request.addHeader("X-Added", "yes"));
        assertEquals(count + 1, client.getRequestInterceptorCount());
        off(() -> client.getContent(get("/page")));
        assertEquals("yes", server.hits.get(0).headers.getFirst("X-Added"));
    }
}
