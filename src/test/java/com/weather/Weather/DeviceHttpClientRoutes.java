package com.weather.Weather;

import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.conn.params.ConnRouteParams;
import org.apache.http.conn.routing.HttpRoutePlanner;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.conn.ProxySelectorRoutePlanner;
import org.apache.http.protocol.HttpContext;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * The device's org.apache.http (the platform library that httpclient 4.5 stands in for here) routes
 * a DefaultHttpClient through the system proxy unless the client's params name one; httpclient 4.5
 * connects directly. Registered in robolectric.properties, with its package instrumented.
 */
@SuppressWarnings("deprecation")
@Implements(AbstractHttpClient.class)
public class DeviceHttpClientRoutes {

    @RealObject private AbstractHttpClient client;

    @Implementation
    protected HttpRoutePlanner createHttpRoutePlanner() {
        return new ProxySelectorRoutePlanner(client.getConnectionManager().getSchemeRegistry(), null) {
            @Override
            protected HttpHost determineProxy(HttpHost target, HttpRequest request, HttpContext context)
                    throws HttpException {
                HttpHost proxy = ConnRouteParams.getDefaultProxy(request.getParams());
                return proxy != null ? proxy : super.determineProxy(target, request, context);
            }
        };
    }
}
