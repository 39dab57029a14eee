package com.weather.Weather;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.weather.Weather.ads.DynamicConfig;
import com.weather.Weather.ads.Section;
import com.weather.stub.server.LocalServer;
import com.weather.stub.server.LocalServerRule;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * The first run (entry beacons, install referrer, analytics start) and the dynamic config: the
 * bundled copy while the download is pending, the downloaded one saved and used afterwards.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class DynamicConfigTest {

    @Rule public final LocalServerRule server = new LocalServerRule();
    @Rule public final Device device = new Device();

    static final String SIGN_IN = "HTTP/1.0 200 OK\r\nContent-Type: text/html\r\n\r\n<html><head><title>Sign in"
            + "</title></head><body><p>Sign in to use this network.</p></body></html>\n";

    /**
     * The network of a captive portal, for URLConnection (the config download, the analytics
     * pixel): each request waits until the portal is closed, then gets the reply (a sign-in page).
     */
    static final class Portal implements AutoCloseable {
        final ServerSocket socket = new ServerSocket(0);
        final CountDownLatch closed = new CountDownLatch(1);
        volatile boolean asked, answered;

        Portal(String reply) throws Exception {
            Thread portal = new Thread(() -> {
                while (true) {
                    try (Socket s = socket.accept()) {
                        asked = true;
                        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                        while (!in.readLine().isEmpty()) {
                            // the request's head
                        }
                        closed.await(60, TimeUnit.SECONDS);
                        s.getOutputStream().write(reply.getBytes(StandardCharsets.UTF_8));
                        answered = true;
                    } catch (Exception e) {
                        return;
                    }
                }
            });
            portal.setDaemon(true);
            portal.start();
            System.setProperty("http.proxyPort", String.valueOf(socket.getLocalPort()));
        }

        @Override
        public void close() throws Exception {
            System.setProperty("http.proxyPort", String.valueOf(LocalServer.PORT));
            closed.countDown();
        }
    }

    /** Leaves the app and starts it again some minutes later; waits until it has downloaded the server's config and saved it. */
    static void startAgainWithTheServersConfig(Device device) {
        Application app = RuntimeEnvironment.getApplication();
        device.back();
        ShadowSystemClock.advanceBy(Duration.ofMinutes(6));
        device.launch();
        device.waitFor(() -> {
            Section rightNow = DynamicConfig.getDynamicConfig(app).getSection("rightnow");
            return rightNow != null && rightNow.omnitureName.equals("rightnow") && new File(app.getFilesDir(), "dynamic_config.ser").exists();
        }, 10000);
    }

    /** This install's startup beacons from the launcher so far. */
    private static long startups(String vid) throws Exception {
        return LocalServerRule.beacons().stream().filter(b -> b.contains("/beacon/startup?") && b.contains("vid=" + vid + "&")
                && b.contains("entry=App%20Icon&")).count();
    }

    @Test
    public void firstRunBeaconsAndTheConfigOutlastABadNetwork() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The market tells the installed app where it came from.
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName())
                .putExtra("referrer", "utm_source=adstest"));
        shadowOf(Looper.getMainLooper()).idle();

        String vid;
        try (Portal portal = new Portal(SIGN_IN)) {
            StartTest.launchAndAnswerEula(device, DialogInterface.BUTTON_POSITIVE);
            // The app started on its bundled config while the download still waits.
            device.waitFor(() -> portal.asked, 10000);
            assertFalse(portal.answered);
            vid = DynamicConfig.getUniqueId();
            String id = "vid=" + vid + "&";
            // Install and dist (both with the referrer), install type and startup.
            device.waitFor(() -> LocalServerRule.beacons().stream().filter(b -> b.contains(id)
                    && (b.contains("/beacon/install?src=utm_source%3Dadstest&") || b.contains("/beacon/dist?src=utm_source%3Dadstest&")
                    || b.contains("/beacon/installtype?type=download&") || b.contains("/beacon/startup?entry=App%20Icon&"))).count() == 4,
                    10000);
        }
        // The start pixel, held by the portal, got its page; the next start's will reach the server.
        SharedPreferences census = app.getSharedPreferences("cSPrefs", 0);
        device.waitFor(() -> census.contains("lastTimeout"), 10000);
        census.edit().remove("lastTimeout").commit();
        // The sign-in page is not taken for a config: the next start, some minutes later, downloads
        // the server's and saves it, and the visitor keeps its id.
        startAgainWithTheServersConfig(device);
        device.waitFor(() -> startups(vid) == 2, 10000);
        device.waitFor(() -> census.getString("lastTimeout", "").contains("event=start"), 10000);
    }
}
