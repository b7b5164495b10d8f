/*
 * Runs real downloads and the HTTP cache calls against a local HttpServer that startServer opens
 * on a free port before each test and stopServer closes after it. Each test makes a fresh App,
 * calls a module, then blocks on App.awaitEvent or a Result before checking what landed in the
 * cache directory against DATA. The server handler runs on its own threads. It shares two things
 * with the tests: lastRange, the last Range header it saw, and the release latch, which holds
 * /slow halfway through until stopServer counts it down.
 */
package download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.facebook.react.App;
import com.facebook.react.App.Result;
import com.facebook.react.modules.network.OkHttpClientProvider;
import com.test.TestModule;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import telneBex.newUpdate.NewUpdateModule;
import update.Update;
import update.UpdateTest;

/**
 * Update's and NewUpdateModule's downloads against a server on 127.0.0.1: /file serves DATA
 * (and its tail for a Range request), cacheable, /slow sends half of it and waits for release, /missing is
 * a 404.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class DownloadTest {
    /**
     * Refilled from seed 1 in every startServer, so every test and every request sees the same
     * 200000 bytes.
     */
    static final byte[] DATA = new byte[200000];
    HttpServer server;
    String base;
    /**
     * Written on a server thread and read on the test thread, hence volatile; the resume test
     * reads it to see which offset the client asked for.
     */
    volatile String lastRange;
    /**
     * No test counts this down, so a first /slow request stays stalled after its first half until
     * stopServer runs or 10 seconds pass.
     */
    final CountDownLatch release = new CountDownLatch(1);

    @Before
    public void startServer() throws Exception {
        new Random(1).nextBytes(DATA);
        // Port 0 lets the system pick a free port, and base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String range = exchange.getRequestHeaders().getFirst("Range");
            lastRange = range;
            if (path.equals("/missing")) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            // Keeps only the digits of the header, so "bytes=100000-" gives from = 100000.
            int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
            // The max-age header makes /file storable, which the OkHttp cache test needs in order
            // to see a non-zero size.
            exchange.getResponseHeaders().set("Cache-Control", "max-age=60");
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (DATA.length - 1) + "/" + DATA.length);
            // A Range header answers 206 with only the tail, e.g. 200000 - 100000 = 100000 bytes;
            // otherwise it answers 200 with all 200000.
            exchange.sendResponseHeaders(range == null ? 200 : 206, DATA.length - from);
            try (OutputStream out = exchange.getResponseBody()) {
                // Only an unranged /slow stalls, so a resumed request with a Range header takes
                // the else branch and gets its tail at once.
                if (path.equals("/slow") && range == null) {
                    out.write(DATA, 0, DATA.length / 2);
                    out.flush();
                    release.await(10, TimeUnit.SECONDS);
                    out.write(DATA, DATA.length / 2, DATA.length / 2);
                } else {
                    out.write(DATA, from, DATA.length - from);
                }
            } catch (Exception e) {
                // the client went away
            }
        });
        // A pool lets other requests, and the resumed one, be served while a /slow handler is
        // blocked on the latch.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        // Released before stopping, so a handler still waiting on /slow finishes instead of
        // sleeping out its 10 seconds.
        release.countDown();
        server.stop(0);
    }

    @Test
    public void updateDownloadTriesTheNextAddressAndCompletes() throws Exception {
        App app = new App();
        String dir = App.app().getCacheDir().getPath();
        // The /missing address comes first and answers 404, so the download completes only if
        // Update moves on to the next address; both URLs are encrypted with UpdateTest.KEY,
        // matching the key passed to download.
        String data = "{\"urls\":[\"" + UpdateTest.encrypt(base + "/missing") + "\",\""
                + UpdateTest.encrypt(base + "/file") + "\"]}";
        app.<Update>module("Update").download(data, "app.apk", dir, UpdateTest.KEY);
        JSONObject done = new JSONObject(app.awaitEvent("downloadComplete", "app.apk"));
        assertEquals(new File(dir, "app.apk").getPath(), done.getString("path"));
        assertArrayEquals(DATA, Files.readAllBytes(new File(dir, "app.apk").toPath()));
        assertTrue(app.eventNames().toString().contains("downloadProgress"));
    }

    @Test
    public void newDownloadCancelledThenResumed() throws Exception {
        App app = new App();
        NewUpdateModule module = app.module("NewUpdateModule");
        File dir = App.app().getCacheDir();
        File file = new File(dir, "v2.file");
        String data = "{\"urls\":[\"" + base + "/slow\"]}";
        module.download(data, "v2", dir.getPath());
        // Polls every 10 ms, at most 1000 times (about 10 s), until the first half (100000 bytes)
        // is on disk and the handler is blocked.
        for (int i = 0; i < 1000 && file.length() < DATA.length / 2; i++) {
            Thread.sleep(10);
        }
        // Cancelling while the server holds the rest leaves a half file, so alreadyDownload should
        // report mCurr = 100000 of total = 200000.
        module.cancel("v2", App.promise(new Result()));
        Result already = new Result();
        module.alreadyDownload("v2", data, App.promise(already));
        JSONObject sizes = new JSONObject((String) already.resolved());
        assertEquals(DATA.length / 2, sizes.getLong("mCurr"));
        assertEquals(DATA.length, sizes.getLong("total"));

        module.download(data, "v2", dir.getPath());
        app.awaitEvent("newDownloadComplete", "v2");
        // The second download must resume from the bytes on disk, asking for "bytes=100000-"
        // rather than starting over.
        assertEquals("bytes=" + DATA.length / 2 + "-", lastRange);
        assertArrayEquals(DATA, Files.readAllBytes(file.toPath()));
        assertTrue(!app.eventNames().toString().contains("newDownloadError"));
    }

    @Test
    public void dataThatIsNotJsonEndsInAnErrorEvent() throws Exception {
        App app = new App();
        // The text fails to parse as JSON before any download starts.
        app.<Update>module("Update").download("not json", "app.apk", "/tmp", UpdateTest.KEY);
        assertTrue(app.awaitEvent("downloadError", "error").contains("message"));
    }

    @Test
    public void noAnsweringAddressEndsInAnErrorEvent() throws Exception {
        App app = new App();
        app.<NewUpdateModule>module("NewUpdateModule").download("{\"urls\":[\"" + base + "/missing\"]}", "v3",
                App.app().getCacheDir().getPath());
        // The server's 404 status must appear in the error text.
        assertTrue(app.awaitEvent("newDownloadError", "v3").contains("404"));
    }

    @Test
    public void xxcTestHttpCacheSizeAndClearCache() throws Exception {
        App app = new App();
        // Replaces the provider's static client through reflection with one that has a 1 MiB (1 <<
        // 20 = 1048576 bytes) disk cache under cacheDir/http; the finally block puts null back so
        // later tests do not share this client.
        Field client = OkHttpClientProvider.class.getDeclaredField("sClient");
        client.setAccessible(true);
        client.set(null, new OkHttpClient.Builder().cache(new Cache(new File(App.app().getCacheDir(), "http"), 1 << 20)).build());
        try {
            // Reads the whole body so the response is written into the cache before the size is
            // asked for.
            OkHttpClientProvider.getOkHttpClient().newCall(new Request.Builder().url(base + "/file").build()).execute().body().bytes();
            TestModule module = app.module("XxcTest");
            Result size = new Result();
            module.getHttpCacheSize(App.promise(size));
            // The size resolves as a Double and is at least the 200000 body bytes.
            assertTrue((Double) size.resolved() >= DATA.length);
            module.clearCache(App.promise(new Result()));
            Result cleared = new Result();
            module.getHttpCacheSize(App.promise(cleared));
            assertEquals(0.0, cleared.resolved());
            // the client still works after the cache is cleared
            assertEquals(404, OkHttpClientProvider.getOkHttpClient()
                    .newCall(new Request.Builder().url(base + "/missing").build()).execute().code());
        } finally {
            client.set(null, null);
        }
    }
}
