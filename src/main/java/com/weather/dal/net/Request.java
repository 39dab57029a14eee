package com.weather.dal.net;

import android.content.Context;
import android.content.Intent;

import com.weather.dal.util.Global;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.entity.BufferedHttpEntity;

/**
 * Represents a request for use with a <code>ConnectionManager</code>.
 */
public class Request extends Thread implements Comparable<Request> {
    /* Timeouts for HTTP connections */
    private static final int DEFAULT_TIMEOUT = 6000;
    /* Default number of retries before declaring a connection failure */
    private static final int DEFAULT_RETRIES = 3;
    /* Keeps track of consecutive failures */
    private static AtomicInteger consecutiveFailures = new AtomicInteger(0);
    /* Tracks the state of the network */
    private static AtomicBoolean isNetworkOn = new AtomicBoolean(true);
    /* Receiver */
    private final ConnectionReceiver receiver;
    /* User data */
    private Object userData;
    /* HTTP connection */
    private final NetRequest netRequest;
    /* URL */
    private final String url;
    /* Set true if the request is a HTTPS request */
    private boolean isSecure;
    /* Set true if you must force the request through */
    private boolean forceRequest;
    /* Sequence number */
    private long seqNum;

    /* Set when the result was supplied before the request ran */
    private boolean earlyExit;
    /* Received from the ConnectionManager */
    private int responseCode;
    /* Failure message */
    private String failMsg;
    /* True if request called setSuccess() */
    private boolean success;
    /* True if the request was processed from cache */
    private boolean fromCache;

    /**
     * Construct a new <code>Request</code> object.
     *
     * @param receiver receiver
     * @param url      url
     */
    public Request(final ConnectionReceiver receiver, final String url) {
        // GET with DEFAULT_RETRIES, no user data and not forced.
        this(null, receiver, url, DEFAULT_TIMEOUT, false, false, RequestMethod.GET, DEFAULT_RETRIES, -1);
    }

    /**
     * Construct a new <code>Request</code> object.
     *
     * @param userData     userData
     * @param receiver     receiver
     * @param url          url
     * @param timeout      timeout
     * @param forceRequest forceRequest
     * @param isSecure     isSecure
     * @param requestMethod    request method
     * @param retries      retries
     * @param sequenceNum  sequenceNum
     */
    private Request(final Object userData, final ConnectionReceiver receiver, String url, final int timeout,
            final boolean forceRequest, final boolean isSecure, final RequestMethod requestMethod, final int retries,
            final int sequenceNum) {
        this.userData = userData;
        this.receiver = receiver;
        // equals, hashCode and getUrl all use this trimmed form, so urls that differ only by
        // surrounding whitespace count as the same request.
        this.url = url.trim();
        this.forceRequest = forceRequest;
        this.isSecure = isSecure;
        // Only the method and retry count reach NetRequest here; its data and connection timeouts
        // keep the RequestParams defaults.
        this.netRequest = new NetRequest(url, new RequestParams(requestMethod, retries));
    }

    /**
     * Broadcasts a network up or down action when the network state changes.
     *
     * @param succeeded whether the last request succeeded
     */
    private void broadcastNetworkStatus(final boolean succeeded) {
        String action = null;
        if (succeeded && !isNetworkOn.get()) {
            // back online
            action = "com.weather.Weather.NETWORK_UP_ACTION";
            isNetworkOn.set(true);
            consecutiveFailures.set(0);
        } else if (!succeeded && isNetworkOn.get()) {
            // failure
            int totalFailures = consecutiveFailures.incrementAndGet();
            if (totalFailures >= 3) {
                // went down
                action = "com.weather.Weather.NETWORK_DOWN_ACTION";
                isNetworkOn.set(false);
            }
        }

        if (action != null) {
            // network status changed
            Context context = Global.getContext();
            Intent sendBroadcastIntent = new Intent();
            sendBroadcastIntent.setAction(action);
            context.sendBroadcast(sendBroadcastIntent);
        }
    }

    /**
     * Creates a new <code>Request</code> object.
     *
     * @param receiver receiver
     * @param url      url
     * @return a new connection request.
     */
    public static Request newRequest(final ConnectionReceiver receiver, final String url) {
        return new Request(receiver, url);
    }

    /**
     * Orders Request <code>a1</code> with respect to this Request.
     *
     * @param a1 the other request
     * @return -1, 0, 1
     */
    @Override
    public int compareTo(final Request a1) {
        // Never returns 0 for two distinct requests, so a sorted set or priority queue keeps both
        // even with equal sequence numbers; lower seqNum sorts first.
        if (a1 == this) {
            return 0;
        }
        // equal sequence numbers order this request after the other one
        return this.seqNum < a1.seqNum ? -1 : 1;
    }

    /**
     * Determines if <code>obj</code> is equal to this instance.
     * Only the urls and user data are checked.
     *
     * @param obj
     * @return true if objects are equal.
     */
    @Override
    public boolean equals(Object obj) {
        // Equality looks only at url and userData, so two requests with different receivers or
        // flags still count as duplicates.
        if (this != obj) {
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }

            Request other = (Request) obj;
            if (this.url == null) {
                if (other.url != null) {
                    return false;
                }
            } else if (!this.url.equals(other.url)) {
                return false;
            }

            if (this.userData == null) {
                if (other.userData != null) {
                    return false;
                }
            } else if (!this.userData.equals(other.userData)) {
                return false;
            }
        }

        return true;
    }

    public ConnectionReceiver getConnectionReceiver() {
        return this.receiver;
    }

    /**
     * Forces all cache connections to make the request.
     * <p/>
     * Normally, can only make one request for a URL existing in cache.
     *
     * @return true if force requests is set.
     */
    public boolean getForceRequest() {
        return this.forceRequest;
    }

    public ConnectionReceiver getReceiver() {
        return this.receiver;
    }

    public String getUrl() {
        return this.url;
    }

    public Object getUserData() {
        return this.userData;
    }

    /**
     * Hash code based on the url and user data.
     *
     * @return hash code
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Uses the same two fields as equals, so equal requests hash alike; changing userData
        // changes the hash, so don't call setUserData while the request sits in a hash-based
        // collection.
        result = prime * result + ((this.url == null) ? 0 : this.url.hashCode());
        result = prime * result + ((this.userData == null) ? 0 : this.userData.hashCode());
        return result;
    }

    /**
     * Start the connection.
     */
    @Override
    public void run() {
        // A result handed in by setSuccess or setFailure is replayed to the receiver with no
        // network access, and no delayed requests are released.
        if (earlyExit) {
            if (success) {
                receiver.succeeded(responseCode, fromCache, this);
            } else {
                receiver.failed(failMsg, responseCode, this);
            }
            return;
        }

        this.fromCache = false;
        // STOP skips the network, but ConnectionManager still gets to release the requests delayed
        // on this one.
        if (ConnectionReceiver.PreProcessResult.STOP == receiver.preProcess()) {
            ConnectionManager.INSTANCE.releaseDelayedRequestsOnCache(this);
            return;
        }

        try {
            HttpResponse response = this.netRequest.run();
            this.responseCode = response.getStatusLine().getStatusCode();

            // write out the response
            BufferedHttpEntity buffer = null;
            final HttpEntity responseEntity = response.getEntity();
            if (responseEntity != null) {
                // Buffering holds the whole body in memory, so it can be written to receiver.out
                // and still be passed to delayed requests afterwards.
                buffer = new BufferedHttpEntity(responseEntity);
                buffer.writeTo(receiver.out);
            }

            // The receiver hears first, then the delayed requests; buffer is null when the
            // response had no entity.
            receiver.succeeded(responseCode, fromCache, this);

            // if we succeeded, move on any delayed processes.
            ConnectionManager.INSTANCE.releaseDelayedRequestsOnSuccess(responseCode, fromCache, this, buffer);
        } catch (Exception e) {
            // Any exception from the try block lands here, including one thrown after succeeded()
            // was already called; delayed requests get the same message.
            receiver.failed(e.toString(), responseCode, this);
            ConnectionManager.INSTANCE.releaseDelayedRequestsOnFailure(e.toString(), responseCode, this);
        }
    }

    /**
     * Request transport completion callback.
     *
     * @param msg  failure message
     * @param sc   status code
     */
    public void setFailure(final String msg, final int sc) {
        this.responseCode = sc;
        this.failMsg = msg;
        // After this, run() reports the failure without making a network request.
        earlyExit = true;
        success = false;
    }

    public void setForceRequest(final boolean f) {
        this.forceRequest = f;
    }

    public void setIsSecure(final boolean s) {
        this.isSecure = s;
    }

    /**
     * Sets the order used by compareTo.
     */
    public void setSequence(final long seqNum) {
        this.seqNum = seqNum;
    }

    /**
     * Request transport completion callback.
     *
     * @param buf Http Response body
     * @param sc  status code
     */
    public void setSuccess(final BufferedHttpEntity buf, final int sc) {
        // If writing buf throws, the flags stay unset and run() still goes to the network, though
        // responseCode has already been overwritten.
        try {
            this.responseCode = sc;
            if (buf != null) {
                buf.writeTo(receiver.out);
            }
            earlyExit = true;
            success = true;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Set Timeout. Currently has no effect.
     *
     * @param ms timeout in milliseconds
     */
    public void setTimeout(int ms) {
    }

    public void setUserData(final Object userData) {
        this.userData = userData;
    }
}
