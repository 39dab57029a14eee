/*
 * Checks that VideosConnection downloads a URL to a file, serves that file again from its cache
 * until some time past ten minutes, and reports an error for a 404. A JDK HttpServer on a free
 * loopback port answers every path with "feed N", where N counts requests, so the body shows
 * whether the server was hit again. request turns the asynchronous call into a string, idling the
 * main looper for up to 10 seconds.
 */
package com.weather.requests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.common.io.Files;
import com.sun.net.httpserver.HttpServer;
import com.weather.dal.TwcAccessLayer;
import com.weather.dal.net.Receiver;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VideosConnectionTest {

    /** "file:" + the file's text, or "error:" + the message. */
    private static String request(String url) throws Exception {
        final AtomicReference<String> result = new AtomicReference<String>();
        VideosConnection.request(url, new Receiver<String>() {
            public void onCompletion(String path, Object userData) {
                try {
                    result.set("file:" + Files.asCharSource(new File(path), StandardCharsets.UTF_8).read());
                } catch (Exception e) {
                    // A failed read is stored as the exception's text, so the assertion shows the
                    // cause instead of ending in a timeout.
                    result.set(e.toString());
                }
            }

            public void onError(String msg, Object userData) {
                result.set("error:" + msg);
            }
        }, null);
        long end = System.currentTimeMillis() + 10000;
        while (result.get() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return result.get();
    }

    @Test
    public void downloadIsCachedUntilItExpiresAndFailuresAreReported() throws Exception {
        TwcAccessLayer.initialize(RuntimeEnvironment.getApplication(), "KEY");
        final AtomicInteger hits = new AtomicInteger();
        // Port 0 lets the system pick a free port, which is read back through
        // getAddress().getPort().
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = ("feed " + hits.incrementAndGet()).getBytes(StandardCharsets.UTF_8);
            // Only "/gone" answers 404, but it still sends a body and still advances the counter.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/gone") ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            assertEquals("file:feed 1", request(base + "/feed"));
            // Expects "feed 1" again. Had this request reached the server, the counter would have
            // produced "feed 2".
            assertEquals("file:feed 1", request(base + "/feed"));
            // Advances Robolectric's clock by 11 minutes. The next request expects "feed 2", so by
            // then the cached copy must no longer be used.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(11));
            assertEquals("file:feed 2", request(base + "/feed"));
            // Only the "error:" prefix is checked, not the wording of the message.
            assertTrue(request(base + "/gone").startsWith("error:"));
        } finally {
            // stop(0) shuts the server down without waiting for open exchanges.
            server.stop(0);
        }
    }
}
