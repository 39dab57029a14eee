package com.weather.kickapps.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Bundle;

import com.weather.stub.server.LocalServerRule;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The media service client over https (URLConnection through the JVM's proxy and trust settings)
 * against the local server: sign-in, upload with admin tags, and the user's media listed back.
 */
@RunWith(RobolectricTestRunner.class)
public class KickAppsServerTest {
    @Rule
    public final LocalServerRule server = new LocalServerRule();

    @Test
    public void uploadedPhotoIsListedBackAfterSignIn() throws Throwable {
        // The user registers on the web page first, as the app's "register" link asks (a new name
        // each run, since a server started by another JVM on the machine may be shared).
        String user = "rainfan" + Long.toString(System.nanoTime(), 36);
        HttpURLConnection page = (HttpURLConnection) new URL("https://login.example/register.php").openConnection();
        page.setDoOutput(true);
        try (OutputStream out = page.getOutputStream()) {
            out.write(("userName=" + user + "&password=pw1").getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, page.getResponseCode());

        KickApps kickApps = new KickApps("YOUR_KICKAPPS_SITE_ID", "YOUR_KICKAPPS_DEVELOPER_KEY");
        try {
            kickApps.createToken(user, "wrong", null, false);
            fail("signed in with a wrong password");
        } catch (KickAppsError expected) {
        }
        kickApps.createToken("YOUR_KICKAPPS_ADMIN_ID", null, null, true);
        kickApps.createToken(user, "pw1", null, false);
        Bundle params = new Bundle();
        params.putString("name", "Hail on the porch");
        params.putString("category", "Hail");
        params.putString("city", "Atlanta");
        params.putString("state", "GA");
        kickApps.uploadMedia("photo", params, new ByteArrayInputStream(new byte[] {1, 2, 3}), "dma524,locidusga30303");

        KickAppsAsset[] media = (KickAppsAsset[]) kickApps.getUserMedia("photo");
        assertEquals(1, media.length);
        assertEquals("Hail on the porch", media[0].getTitle());
        assertEquals(user, media[0].getCreatedBy());
        assertTrue(KickAppsAsset.getthumb160X120(media[0]).endsWith("_160X120.jpg"));
    }
}
