/*
 * Funnels HTTP traffic through one shared DefaultHttpClient over a thread-safe pool of at most
 * seven connections. Interceptors ask for gzip on each call and decompress gzip bodies as they are
 * read. Two separate registries are kept. NetRequest attempts are held between startRequest and
 * endRequest under requestListLock, so abortRequests can cancel them. Request objects are keyed by
 * URL under the instance monitor: send starts only the first request for a URL and parks
 * duplicates until a release method hands them that request's outcome.
 */
package com.weather.dal.net;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.HttpVersion;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HttpContext;

public class ConnectionManager 
{
	/**
	 * Replaced wholesale by triggerProxyChange; code that reads INSTANCE later sees the new
	 * client, while the old instance's request lists stay with the old object.
	 */
	public static ConnectionManager INSTANCE = new ConnectionManager("");
    private static final int BUFFER_SIZE = 4096;
    public static final int CONNECTION_TIMEOUT = 12000;
    public static final int DATA_TIMEOUT = 12000;
    private static final int MAX_CONNECTIONS = 7;
    private static final String USER_AGENT = "Android/TWC";

    private final List<NetRequest> activeNetRequests = new ArrayList<NetRequest>();
    private final Object requestListLock = new Object();

	private List<Request> activeRequests = new CopyOnWriteArrayList<Request>();
	private List<Request> delayedRequests = new CopyOnWriteArrayList<Request>();

    private final ClientConnectionManager manager;

    public final DefaultHttpClient client;

    /**
     * Wraps a gzip-encoded entity so callers read decompressed bytes; installed by the response
     * interceptor in the constructor.
     */
    static final class GzipDecompressingEntity extends HttpEntityWrapper 
    {
        public GzipDecompressingEntity(final HttpEntity entity) 
        {
            super(entity);
        }

        @Override
        public InputStream getContent() throws IOException, IllegalStateException 
        {
            // Each call wraps the inner entity's stream in a fresh GZIPInputStream, so
            // decompression happens lazily as the caller reads.
            return new GZIPInputStream(wrappedEntity.getContent());
        }

        @Override
        public long getContentLength() 
        {
            // The decompressed size cannot be known before reading, so the length is reported as
            // unknown (-1) rather than as the compressed length.
            return -1;
        }

        @Override
        public void writeTo(final OutputStream outstream) throws IOException 
        {
            InputStream instream = null;
            try 
            {
                byte[] buffer = new byte[1024];
                instream = this.getContent();
                // Copies decompressed bytes in 1024-byte chunks until read returns -1; the finally
                // block closes the gzip stream even when a write fails.
                while (true) 
                {
                    int reads = instream.read(buffer);
                    if (reads == -1) 
                    {
                        break;
                    }
                    outstream.write(buffer, 0, reads);
                }
            } 
            finally 
            {
                if (instream != null) 
                {
                    instream.close();
                }
            }
        }

    }

    private ConnectionManager(final String proxy) 
    {
        final HttpParams params = initParams(proxy);

        final SchemeRegistry registry = initRegistry();
        this.manager = new ThreadSafeClientConnManager(params, registry);
        // Closes connections idle for more than five seconds, once, at construction time; nothing
        // here schedules it again.
        this.manager.closeIdleConnections(5, TimeUnit.SECONDS);

        this.client = new DefaultHttpClient(manager, params);

		// Adds Accept-Encoding: gzip unless the caller already set that header; any exception
		// while doing so is swallowed so the request still goes out.
		client.addRequestInterceptor(new HttpRequestInterceptor() {
			public void process(final HttpRequest request, final HttpContext context) throws HttpException , IOException	{
				try	{
					if (!request.containsHeader("Accept-Encoding")) {
						request.addHeader("Accept-Encoding", "gzip");
					}
				}
				catch (Exception e)
				{
				}
			}
		});

        // When the Content-Encoding header lists a gzip element, the entity is swapped for a
        // decompressing wrapper; returning after the first match keeps it from being wrapped
        // twice.
        client.addResponseInterceptor(new HttpResponseInterceptor() {
            public void process(
                    final HttpResponse response, 
                    final HttpContext context) throws HttpException, IOException {
                final HttpEntity entity = response.getEntity();
                if (entity != null) {
                    Header ceheader = entity.getContentEncoding();
                    if (ceheader != null) {
                        HeaderElement[] codecs = ceheader.getElements();
                        for (HeaderElement codec : codecs) {
                            if (codec.getName().equalsIgnoreCase("gzip")) {
                                response.setEntity(new GzipDecompressingEntity(response.getEntity()));
                                return;
                            }
                        }
                    }
                }
            }

        });
    }

    private HttpParams initParams(final String proxy) 
    {
        final HttpParams params = new BasicHttpParams();

		// Restricted number of connections
        ConnManagerParams.setMaxTotalConnections(params, MAX_CONNECTIONS);
        // The per-route cap equals the total cap, so requests to a single host may occupy all
        // seven pooled connections.
        ConnManagerParams.setMaxConnectionsPerRoute(params, new ConnPerRouteBean(MAX_CONNECTIONS));

        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);

        // Stale checking is off, so a pooled connection the server has already closed is only
        // detected when a request on it fails.
        HttpConnectionParams.setStaleCheckingEnabled(params, false);
        HttpConnectionParams.setTcpNoDelay(params, true);
        // Both timeouts start at 12000 ms; NetRequest sets its own values on the client's params
        // before each attempt.
        HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIMEOUT);
        HttpConnectionParams.setSoTimeout(params, DATA_TIMEOUT);
        HttpConnectionParams.setSocketBufferSize(params, BUFFER_SIZE);

        HttpClientParams.setRedirecting(params, true);

        HttpProtocolParams.setUserAgent(params, USER_AGENT);

        // Only a non-empty proxy string routes traffic through a proxy, reached over plain http on
        // port 8888; the initial INSTANCE passes an empty string, so it connects directly.
        if ((proxy != null) && (proxy.length() > 0)) 
        {
            params.setParameter("http.route.default-proxy", new HttpHost(proxy, 8888, "http"));
        }

        return params;
    }

    private SchemeRegistry initRegistry() 
    {
        final SchemeRegistry registry = new SchemeRegistry();
        registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
        return registry;
    }

    // Avoids ConcurrentModificationException
    private void removeActiveRequests(final String url) 
    {
        // Collects every active entry for the URL first and removes them in one call, so all
        // duplicates of that URL are cleared, not just the first.
        List<Request> removeList = new ArrayList<Request>();
        for (Request req : activeRequests) 
        {
            if (req.getUrl().equals(url)) 
            {
                removeList.add(req);
            }
        }
        activeRequests.removeAll(removeList);
    }

    private void log(String str, String url) 
    {
    }

    public static void triggerProxyChange(String newProxy) 
    {
        // A fresh manager means a new pool and client with the new proxy, and empty active,
        // delayed and NetRequest lists.
        INSTANCE = new ConnectionManager(newProxy);
    }
    
    public void cancel(Request request)
    {
    	// Only interrupts the request; it stays in activeRequests until a release method is called
    	// for its URL.
    	request.interrupt();
    }

    public void abortRequests()
    {
    	Log.d("DAL", "*abortRequests");
        // abort the ongoing requests
        synchronized (requestListLock) 
        {
	        // Iterates under requestListLock, which startRequest and endRequest also take, so the
	        // list cannot change mid-loop; aborted entries remain until their owning NetRequest
	        // calls endRequest.
	        for (NetRequest req : activeNetRequests)
	        {
	        	Log.d("DAL", "lrb aborting:" + req.getUrl());
	        	req.abortRequest();
	        }
        }
    }
    
    public void startRequest(NetRequest netRequest)
    {
        synchronized (requestListLock) 
        {
        	// NetRequest.run adds itself before each execute attempt and removes itself in its
        	// finally block, so an entry exists only while an attempt is in flight.
        	activeNetRequests.add(netRequest);
	    }
    }
    
    public void endRequest(NetRequest netRequest)
    {
        synchronized (requestListLock) 
        {
        	activeNetRequests.remove(netRequest);
	    }
    }
    
    public void send(Request request) 
    {
        synchronized (this) 
        {
            String url = request.getUrl();
            {
                // Example: requests A1 and A2 for the same URL; A1 is recorded and started, A2
                // finds A1 here and waits in delayedRequests without starting until a release call
                // for that URL.
                for (Request r : activeRequests) 
                {
                    if (r.getUrl().equals(url)) 
                    {
                        delayedRequests.add(request);
                        return;
                    }
                }
                activeRequests.add(request);
                log("send2",url);
                request.start();
            }
        }
    }

    public void releaseDelayedRequestsOnSuccess(int responseCode, boolean fromCache, Request request, BufferedHttpEntity entity) 
    {
        synchronized (this) 
        {
            String url = request.getUrl();
            // Clears the URL from activeRequests first so a send arriving after this call starts a
            // new request instead of waiting for one that has finished.
            removeActiveRequests(url);

            List<Request> removeList = new ArrayList<Request>();
            // Every waiting request for the URL receives the same buffered entity and response
            // code before it is started.
            for (Request r : delayedRequests) 
            {
                if (r.getUrl().equals(url)) 
                {
                    r.setSuccess(entity, responseCode);
                    r.start();
                    removeList.add(r);
                }
            }
            // avoid ConcurrentModificationException
            delayedRequests.removeAll(removeList);
        }
    }

    public void releaseDelayedRequestsOnFailure(String message, int responseCode, Request request) 
    {
        synchronized (this) 
        {
            String url = request.getUrl();
            removeActiveRequests(url);

            List<Request> removeList = new ArrayList<Request>();
            for (Request r : delayedRequests) 
            {
                if (r.getUrl().equals(url)) 
                {
                    // Waiters for the URL get the first request's message and code before they are
                    // started.
                    r.setFailure(message, responseCode);
                    r.start();
                    removeList.add(r);
                }
            }
            // avoid ConcurrentModificationException
            delayedRequests.removeAll(removeList);
        }
    }

    public void releaseDelayedRequestsOnCache(Request request) 
    {
        synchronized (this) 
        {
            String url = request.getUrl();
            removeActiveRequests(url);

            // Unlike the success and failure paths, waiters are handed no result here, and they
            // are started only after being removed from delayedRequests.
            List<Request> removeList = new ArrayList<Request>();
            for (Request r : delayedRequests) 
            {
                if (r.getUrl().equals(url)) 
                {
                    removeList.add(r);
                }
            }
            // avoid ConcurrentModificationException
            delayedRequests.removeAll(removeList);
            for (Request r : removeList) 
            {
                r.start();
            }
            log("cache2",url);
        }
    }

}
