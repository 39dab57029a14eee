package com.weather.Weather;

import android.content.DialogInterface;

import com.weather.Weather.DynamicConfigTest.Portal;
import com.weather.stub.server.LocalServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A config download that the network cuts off partway. A class of its own, as the downloaded config
 * is static and lasts the JVM of one test class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class DynamicConfigCutOffTest {

    @Rule public final LocalServerRule server = new LocalServerRule();
    @Rule public final Device device = new Device();

    @Test
    public void aConfigCutOffByTheNetworkIsNotTaken() throws Exception {
        // The connection breaks after the first part of the config, before its last part.
        String part = "<?xml version=\"1.0\"?>\n<androiddyncfg><ds2_key>key</ds2_key>";
        try (Portal portal = new Portal("HTTP/1.1 200 OK\r\nContent-Type: text/xml\r\nTransfer-Encoding: chunked\r\n\r\n"
                + Integer.toHexString(part.length()) + "\r\n" + part + "\r\n")) {
            StartTest.launchAndAnswerEula(device, DialogInterface.BUTTON_POSITIVE);
            device.waitFor(() -> portal.asked, 10000);
        }
        device.waitFor(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getClass().getSimpleName().equals("BackgroundDownloadThread")), 10000);
        // The broken download is not kept: the next start downloads the server's config.
        DynamicConfigTest.startAgainWithTheServersConfig(device);
    }
}
