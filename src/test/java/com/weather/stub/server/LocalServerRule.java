package com.weather.stub.server;

import android.content.Context;

import com.weather.Weather.util.DebugConfig;
import com.weather.dal.net.ConnectionManager;

import java.io.InputStream;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

/**
 * Points a test at the local server of stubs/ through the app's own settings: starts the server
 * once per JVM (on the system class loader, outside Robolectric's sandbox), sets the JVM's proxy
 * and trust-store properties (for URLConnection code) and the twc.debug preferences of the debug
 * proxy (test mode on, proxy localhost), which it then applies as the debug screen does on close.
 * Use as {@code @Rule public final LocalServerRule server = new LocalServerRule();}
 */
public class LocalServerRule extends ExternalResource {

    @Override
    protected void before() throws Exception {
        String trustStore = (String) ClassLoader.getSystemClassLoader()
                .loadClass("com.weather.stub.server.LocalServer").getMethod("startOnce").invoke(null);
        String port = String.valueOf(LocalServer.PORT);
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", port);
        System.setProperty("https.proxyHost", "localhost");
        System.setProperty("https.proxyPort", port);
        System.setProperty("javax.net.ssl.trustStore", trustStore);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        System.setProperty("javax.net.ssl.trustStorePassword", LocalServer.PASSWORD);

        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences(DebugConfig.PREFS_FILE_DEBUG, Context.MODE_PRIVATE).edit()
                .putBoolean(DebugConfig.PREF_KEY_PROXY, !DebugConfig.PREF_VALUE_PROXY_NONE)
                .putString(DebugConfig.PREF_KEY_PROXY_VALUE, "localhost")
                .commit();
        // Stores test mode on and drops DebugConfig's cached values, so the proxy is read afresh.
        DebugConfig.setGeneralTestMode(context, true);
        ConnectionManager.triggerProxyChange(DebugConfig.getProxy(context));
    }

    /** The beacon requests the server has recorded so far ("GET url"), oldest first. */
    public static List<String> beacons() throws Exception {
        URL url = new URL("http://localhost:" + LocalServer.PORT + "/beacons");
        try (InputStream in = url.openConnection(Proxy.NO_PROXY).getInputStream()) {
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            return text.isEmpty() ? Arrays.<String>asList() : Arrays.asList(text.split("\n"));
        }
    }
}
