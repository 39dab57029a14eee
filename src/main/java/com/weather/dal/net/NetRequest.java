/*
 * Performs one HTTP call with retries. run checks connectivity, then each attempt builds a fresh
 * request object, applies this request's timeouts to the shared client and registers with
 * ConnectionManager.INSTANCE so it can be aborted. It executes with a context layered over the
 * static cookie context. A 404 is turned into a SocketTimeoutException so it passes through
 * retryRequest, and run either returns the response or throws a RuntimeException summarising the
 * last exception. Static helpers turn a returned response into a string, stream, bitmap or JSON
 * object.
 */
package com.weather.dal.net;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.util.Log;

import com.google.common.io.Closeables;
import com.google.gson.JsonParseException;
import com.weather.dal.util.Global;
import com.weather.dal.util.GsonWrapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLHandshakeException;

import junit.framework.Assert;

import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;

/**
 * An HTTP request.
 */
public class NetRequest 
{
	private final static int INTERVAL = 200;
	private final String url;
	private final int maxRetries;
	private final int dataTimeout;
	private final int connectionTimeout;
	private final RequestMethod requestMethod;
	/**
	 * Counts attempts across the life of the object and is never reset, so a second call to run
	 * keeps counting from where the first stopped.
	 */
	private int executionCount;
	/**
	 * Static, so cookies are shared by every request on every thread and survive a proxy change;
	 * each run layers its own context over localContext.
	 */
	private static BasicCookieStore cookieStore = new BasicCookieStore();
	private static HttpContext localContext = new BasicHttpContext();

	static
	{
		localContext.setAttribute("http.cookie-store", cookieStore);
	}
	
	/**
	 * Captured once from the INSTANCE current at construction; run itself executes through
	 * ConnectionManager.INSTANCE.client as read at each attempt.
	 */
	private DefaultHttpClient httpClient = ConnectionManager.INSTANCE.client;
	HttpRequestBase httpRequest;

	public NetRequest(final String url, final RequestParams params) 
	{
		this.url = url.trim();

		this.requestMethod = params.getRequestMethod();
		this.maxRetries = params.getMaxRetries();
		this.dataTimeout = params.getDataTimeout();
		this.connectionTimeout = params.getConnectionTimeout();
		this.executionCount = 0;
	}

	private void setTimeouts() 
	{
		synchronized(this) 
		{
			// These params belong to the client shared by all requests, so the values set here
			// apply to every request executed on it afterwards, not only this one.
			HttpConnectionParams.setSoTimeout(httpClient.getParams(), dataTimeout);
			HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), connectionTimeout);
		}
	}

	private void adjustTimeout(Exception exception, int retries) 
	{
		synchronized(this) 
		{
			int interval = 800;
			int maxTimeout = 25000;
			int currentSoTimeout = httpClient.getParams().getIntParameter(CoreConnectionPNames.SO_TIMEOUT, 12000);
			int currentConnectionTimeout = httpClient.getParams().getIntParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 12000);
			int soTimeout = 12000;
			int connectionTimeout = 12000;

			if (exception == null) 
			{
				soTimeout = Math.max(currentSoTimeout - INTERVAL/5, INTERVAL);
			} 
			else 
			{
				if (exception instanceof SocketTimeoutException) 
				{
					soTimeout = Math.min(currentSoTimeout + (interval*retries), maxTimeout);
				} 
				else if (exception instanceof ConnectTimeoutException) 
				{
					connectionTimeout = Math.min(currentConnectionTimeout + (interval*retries), maxTimeout);
					soTimeout = Math.min(currentSoTimeout + (interval*retries), maxTimeout);
				}
			}
			HttpConnectionParams.setSoTimeout(httpClient.getParams(), soTimeout);
			HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), connectionTimeout);
		}
	}

	private boolean retryRequest(Exception exception, HttpContext context) 
	{
		Log.w("DAL", "retryRequest (" + executionCount + ") " + exception.toString());

		boolean retry = true;
		Boolean b = (Boolean) context.getAttribute(ExecutionContext.HTTP_REQ_SENT);
		boolean sent = (b != null && b.booleanValue());
		HttpRequest request = (HttpRequest) context.getAttribute(ExecutionContext.HTTP_REQUEST);
		boolean idempotent = !(request instanceof HttpEntityEnclosingRequest);

		// With maxRetries 2, the checks after attempts one and two allow retries, and after
		// attempt three executionCount 3 exceeds 2, so at most maxRetries+1 attempts are made.
		if (executionCount > maxRetries) 
		{
			retry = false;
		} 
		else 
		{
			// determine what type of exception has occurred and whether we want to retry
			if ((exception instanceof NoHttpResponseException)
					|| (exception instanceof UnknownHostException)) 
			{
				retry = true;
			} 
			else if (exception instanceof SocketException) 
			{
				retry = true;
			} 
			else if (exception instanceof SocketTimeoutException) 
			{
				// SocketTimeoutException and ConnectTimeoutException are both
				// InterruptedIOException subtypes, so they must be tested before the
				// InterruptedIOException branch or they would be retried.
				retry = false;
			} 
			else if (exception instanceof ConnectTimeoutException) 
			{
				retry = false;
			} 
			else if (exception instanceof InterruptedIOException) 
			{
				retry = true;
			} 
			else if (exception instanceof SSLHandshakeException) 
			{
				retry = false;
			} 
			else if (sent && !idempotent) 
			{
				// Reached only for exceptions not matched above: a request with a body that was
				// already sent is not repeated, and anything else keeps retry true.
				retry = false;
			}
		}
		
		if (retry) 
		{
			Log.w("DAL", "Scheduling retry (" + executionCount + "):" + exception.toString());
			// Sleeps on the calling thread, so run blocks for 200 ms between these attempts.
			SystemClock.sleep(INTERVAL);
		}
		else
		{
			Log.w("DAL", "Failing (" + executionCount + "):" + exception.toString());
		}

		return retry;
	}

	public static <T> T fromJson(HttpResponse response, Class<T> jsonClass) {
		// Reads the whole body into memory first, so the raw text is still available if parsing
		// fails.
		String jsonString = toString(response);
		try
		{
			return (T) GsonWrapper.deserialize(jsonString, jsonClass);
		}
		catch (JsonParseException e)
		{
			if ((jsonString != null) && (jsonString.length() > 0))
			{
				// A non-empty body that fails to parse is reread as a server error object, and its
				// text becomes the IllegalStateException message; an empty body rethrows the
				// original parse exception.
				JsonErrorResult errorResult = (JsonErrorResult) GsonWrapper.deserialize(jsonString,
						JsonErrorResult.class);
				throw new IllegalStateException(errorResult.getText());
			}
			throw e;
		}
	}

	@SuppressWarnings("resource")
	public static InputStream toStream(HttpResponse response) 
	{
		HttpEntity entity = response.getEntity();
		Assert.assertNotNull("toBitmap: Entity is null.", entity);
		try 
		{
			// Buffers the whole body into memory before handing out the stream; an IOException
			// becomes IllegalStateException.
			return (new BufferedHttpEntity(entity)).getContent();
		}catch(IOException e) {
			throw new IllegalStateException(e.toString());
		}
	}

	@SuppressWarnings("resource")
	public static String toString(HttpResponse response) 
	{
		HttpEntity entity = response.getEntity();
		if (entity == null) 
		{
			throw new IllegalArgumentException("Entity is null.");
		}

		ByteArrayOutputStream os = null;
		try 
		{
			BufferedHttpEntity buffer = new BufferedHttpEntity(entity);
			os = new ByteArrayOutputStream();
			buffer.writeTo(os);
			return os.toString();
		} catch (IOException e) {
			throw new IllegalStateException(e.toString());
		} finally {
			try { Closeables.close(os, true); } catch (IOException ignored) { }
		}
	}

	public static Bitmap toBitmap(HttpResponse response) {
		Bitmap bitmap = null;

		HttpEntity entity = response.getEntity();
		Assert.assertNotNull("toBitmap: Entity is null.", entity);
		InputStream stream=null;
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPreferredConfig = Bitmap.Config.ARGB_4444;

			stream = entity.getContent();
			bitmap = BitmapFactory.decodeStream(stream, null, options);
			if (bitmap == null) {
				throw new IOException("Unable to decode input stream");
			}
		} catch (Throwable th) {
			// Any failure, including an undecodable stream, is logged and swallowed, so callers
			// must handle a null return.
			th.printStackTrace();
			Log.e("DAL", "toBitmap:" + th.toString());
		} finally {
			Closeables.closeQuietly(stream);
		}

		return bitmap;
	}

	public static void consumeContent(HttpResponse response) 
	{
		try
		{
			if ((response != null) && (response.getEntity() != null)) 
			{
				// Drains the entity so its connection can return to the pool; any IOException is
				// ignored.
				response.getEntity().consumeContent();
			}
		}
		catch (IOException e)
		{
		}
	}

	public void abortRequest() 
	{
			// Called by ConnectionManager.abortRequests from another thread to cancel the attempt
			// currently executing.
			httpRequest.abort();
	}

	public String getUrl() 
	{
		return url;
	}

	public HttpResponse run() 
	{
		TwcConnectivityManager.broadcastIfChangedState(Global.getContext());

		HttpResponse response = null;
		boolean retry = true;
		boolean success = false;

		Exception lastException = null;
		// A child context per run keeps attributes such as the sent flag and current request local
		// to this run while still reading the shared cookie store through localContext.
		HttpContext requestContext = new BasicHttpContext(localContext);
		if (TwcConnectivityManager.isConnected())
		{
			while (retry) 
			{
				try 
				{
					Log.i("ControllerImpl", "" + requestMethod + ":" + url);
					Log.i("DAL", "" + requestMethod + ":" + url);
					executionCount++;
					// A new request object each attempt, since an aborted request cannot be
					// reused; abortRequest targets the latest one.
					httpRequest = requestMethod.newRequestObject(url);
					setTimeouts();
					ConnectionManager.INSTANCE.startRequest(this);
					response = ConnectionManager.INSTANCE.client.execute(httpRequest, requestContext);
					int statusCode = response.getStatusLine().getStatusCode();
					// Example: a 404 throws SocketTimeoutException, which retryRequest rejects, so
					// the call fails at once; any other status, such as 500, is returned as a
					// success.
					if (statusCode == HttpStatus.SC_NOT_FOUND) 
					{
						throw new SocketTimeoutException("Response Code:" + statusCode);
					}
					success = true;
					retry = false;
					Log.i("DAL","DONE:" + url);

				} 
				catch (Exception e) 
				{
					lastException = e;
			        // Consumes the body of a failed response, such as the 404 above, to free its
			        // connection; on a first-attempt exception response is still null.
			        consumeContent(response);
					// An aborted attempt is retried without calling retryRequest, so no retry
					// limit or delay applies on this path.
					if (httpRequest.isAborted())
					{
						Log.i("DAL", "lrb isAborted:" + url);
						retry = true;
					}
					else
					{
						retry = retryRequest(lastException, requestContext);
					}
				} 
				finally 
				{
					ConnectionManager.INSTANCE.endRequest(this);
				}
			}
		}
		else
		{
			// No attempt is made while disconnected; the failure message then ends with the
			// "Disconnected" exception.
			lastException = new RuntimeException("Disconnected");
		}

		if (success && (response != null)) 
		{
			return response;
		}

		String message = "NetRequest failure ";
		if (executionCount > maxRetries) 
		{
			message += "- retries exhausted ";
		}

		if (lastException != null) 
		{
			message += "- " + lastException.toString();
		}

		Log.e("DAL", message + ": " + url);
		throw new RuntimeException(message);
	}
}
