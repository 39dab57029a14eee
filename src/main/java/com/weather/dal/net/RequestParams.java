/*
 * Immutable settings for one network request: the HTTP method, the retry limit and two timeouts,
 * with the shorter constructors filling in GET, 3 retries and 10000 for each timeout.
 */
package com.weather.dal.net;

/**
 * Parameters for a network request.
 */
public class RequestParams {
    private final static RequestMethod DEFAULT_REQUEST_METHOD = RequestMethod.GET;
    private final static int DEFAULT_RETRIES = 3;
    private final static int DEFAULT_DATA_TIMEOUT = 10000;
    private final static int DEFAULT_CONNECTION_TIMEOUT = 10000;

    private final RequestMethod requestMethod;
    private final int maxRetries;
    private final int connectionTimeout;
    private final int dataTimeout;

    public RequestParams() {
        this(DEFAULT_REQUEST_METHOD, DEFAULT_RETRIES, DEFAULT_DATA_TIMEOUT, DEFAULT_CONNECTION_TIMEOUT);
    }

    /**
     * Request builds its parameters with this constructor, passing its own method and retry count,
     * while both timeouts stay at 10000.
     */
    public RequestParams(RequestMethod requestMethod, int maxRetries) {
        this.requestMethod = requestMethod;
        this.maxRetries = maxRetries;
        this.dataTimeout = DEFAULT_DATA_TIMEOUT;
        this.connectionTimeout = DEFAULT_CONNECTION_TIMEOUT;
    }

    /**
     * Both timeouts are plain ints with the data timeout first, so passing them in the wrong order
     * silently swaps the two limits.
     */
    public RequestParams(RequestMethod requestMethod, int maxRetries, int dataTimeout, int connectionTimeout) {
        this.requestMethod = requestMethod;
        this.maxRetries = maxRetries;
        this.dataTimeout = dataTimeout;
        this.connectionTimeout = connectionTimeout;
    }

    public int getConnectionTimeout() {
        return connectionTimeout;
    }

    public int getDataTimeout() {
        return dataTimeout;
    }

    public int getMaxRetries() {
        return maxRetries;
    }

    public RequestMethod getRequestMethod() {
        return requestMethod;
    }
}
