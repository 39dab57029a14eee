/*
 * Runs one HTTP GET on a background thread and passes the body text, or a failure, to a
 * caller-supplied PostHandler. The caller builds it with a URL and optional parameters, sets a
 * handler, then calls go(). The handler must be set before go(), because the thread takes the
 * handler at start. Each request builds a fresh client with its own cookie store, reads the whole
 * response into a string and then shuts that client's connection manager down. Callbacks run on
 * the worker thread, not on the caller's thread.
 */
package com.weather.Weather.maps;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;

public class HTTP_Request {
    /**
     * Passed unchanged as the extra argument to the handler callbacks; the worker thread reads it
     * when it calls back.
     */
    public Object mExtra;
	protected static final String TAG = "HTTP_Request";
	protected static final int FORCE_TIMEOUT = 2;
	private PostHandler handler;
	private GetThread mThread = null;
	private HttpParams params;
	private String url;

	public HTTP_Request(String url) {
		this.url = url;
		this.params = null;
	}
	
	public HTTP_Request(String url, HttpParams params) {
		this.url = url;
		this.params = params;
	}
	
	public void go() {
		// Each call starts a new thread and only replaces the reference to the previous one, so
		// earlier requests keep running.
		mThread = new GetThread(url, handler);
		mThread.start();
	}
	
	public void setHandler(PostHandler handler) {
		this.handler = handler;
	}

	class GetThread extends Thread {
		private String strUrl = "";
		private PostHandler handler;
		
		public GetThread(String strUrl, PostHandler handler) {
			this.strUrl = strUrl;
			this.handler = handler;
		}
		
		public void run() {
			MyHttpClient httpClient = null;
			InputStream in = null;
			try {
				System.out.println("------------------GET----------------------");
				httpClient = MyHttpClient.getHttpClient();
				HttpGet get = new HttpGet(strUrl);
				if(params != null){
					get.setParams(params);
				}
				get.setHeader("Content-type", "text/plain;charset=ISO-8859-1");
				get.setHeader("Accept", "text/xml; application/xml; text/plain" );
			
				HttpResponse response = httpClient.doGet(get);
				HttpEntity entity = response.getEntity();
				// A response with no entity produces no callback at all, neither run nor error.
				if(entity != null) {
					ByteArrayOutputStream content = new ByteArrayOutputStream();
		            byte[] buffer = new byte[8192];
		            in = entity.getContent();
		            int readBytes = 0;
		            // Copies the body in 8 KB chunks until read returns 0 or -1.
		            while((readBytes = in.read(buffer)) > 0) {
		                content.write(buffer, 0, readBytes);
		            }
		            // The bytes are decoded with the platform default charset, whatever the
		            // Content-type header above says.
		            String output = content.toString();
		            in.close();
		            if(null != handler){
		            	handler.run(output, mExtra);
		            }
				}
			} catch(Exception e) {
				e.printStackTrace();
				// Any failure lands here and is reported with code -1, including an exception
				// thrown by the handler's own run.
				if(handler!=null) {
					handler.error(-1, e.getMessage(), mExtra);
				}
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (httpClient != null) {
					// Releases this per-request client; a client is never reused across requests.
					httpClient.getConnectionManager().shutdown();
				}
			}
		}
	}
	
	/**
	 * A client bound to its own context holding a new cookie store, so each request starts with no
	 * cookies.
	 */
	private static class MyHttpClient extends DefaultHttpClient {
		private BasicHttpContext httpConext = null;
		
		private MyHttpClient(){
			BasicCookieStore cookieStore = new BasicCookieStore();
			httpConext = new BasicHttpContext();
			httpConext.setAttribute( "http.cookie-store", cookieStore);
		}
		
		public static MyHttpClient getHttpClient(){
			synchronized ( MyHttpClient.class){
				return new MyHttpClient();
			}
		}
		
		public HttpResponse doGet( HttpUriRequest method) throws ClientProtocolException, IOException{
			return this.execute( method, httpConext);
		}
	}
	
	/**
	 * On success HTTP_Request calls run with the body text; on failure it calls error with -1 and
	 * the exception message; both receive the request's mExtra.
	 */
	public static abstract class PostHandler {
            Object mExtra;
	         public abstract void run(String response, Object extra); 
	         public abstract void error(int code, String error, Object extra);
	         public abstract void status(String status);

                 public void setExtra(Object extra){mExtra = extra;}
	}
}
