package com.weather.dal.net;

import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLHandshakeException;

import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;

/**
 * Decides whether a failed HTTP request is retried.
 */
public class TwcRetryHandler implements HttpRequestRetryHandler {
	private static final int INTERVAL = 1500;	// Retry in 1.5 seconds...
	private int executionCount;
	private final int retryLimit;
	private boolean requestFailure;

	/**
	 * @param retry maximum number of executions to retry
	 */
	public TwcRetryHandler(int retry) {
		retryLimit = retry;
		requestFailure = false;
	}
	
	/**
	 * Returns the current execution count.
	 * 
	 * @return the executionCount
	 */
	public int getExecutionCount() {
		return executionCount;
	}

	/**
	 * @return true if the handler gave up on the request
	 */
	public boolean requestFailed() {
		return requestFailure;
	}

	public boolean retryRequest(IOException exception, 	int execCount, HttpContext context) {
		Log.w("DAL", "retryRequest(): " + execCount);
		// Holds the count from the latest call only.
		executionCount = execCount;
		Boolean b = (Boolean) context.getAttribute(ExecutionContext.HTTP_REQ_SENT);
		boolean sent = ((b != null) && b.booleanValue());
		HttpRequest request = (HttpRequest) context.getAttribute(ExecutionContext.HTTP_REQUEST);
		boolean simple = !(request instanceof HttpEntityEnclosingRequest);
		boolean retry;
		// HttpClient passes 1 on the first failure, so with retryLimit 3 a request runs at most 4
		// times; this check comes first, so it overrides every exception rule below.
		if (execCount > retryLimit) {
			retry = false;
		} else if (sent && !simple) {
			// Do not retry a request with a body that was already sent
			retry = false;
		} else if (exception instanceof UnknownHostException) {
			retry = true;
		} else if (exception instanceof NoHttpResponseException) {
			// Retry if the server dropped connection on us
			retry = true;
		} else if (exception instanceof SocketException) {
			// Retry if the server dropped connection on us
			retry = true;
		} else if (exception instanceof SocketTimeoutException) {
			retry = true;
		} else if (exception instanceof ConnectTimeoutException) {
			retry = true;
		} else if (exception instanceof InterruptedIOException) {
			// Timeout
			retry = true;
		} else if (exception instanceof SSLHandshakeException) {
			// SSL handshake exception
			retry = false;
		} else {
			// Reached only by exceptions not matched above; a request whose body was already sent
			// has stopped before this.
			retry = true;
		}
		if (retry) {
			Log.w("DAL", "Scheduling retry (" + execCount + "):" + exception.toString());
			// Blocks the executing thread for 1500 ms before each retry.
			SystemClock.sleep(INTERVAL);
		} else {
			Log.w("DAL", "Failing ("  + execCount + "):" + exception.toString());
			// Never cleared, so once the handler gives up it keeps reporting failure.
			requestFailure = true;
		}
		return retry;
	}
}
