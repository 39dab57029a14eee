package com.weather.dal.net;

/**
 * A Receiver object acts on the result of a connection.
 *
 * @param <T> type of the data delivered on completion
 */
public interface Receiver<T> {
    /**
     * Upon a successful completion of a connection, the connection
     * will call <code>onCompletion()</code> passing the <code>data</code>
     * and <code>userData</code>.
     *
     * @param data     result of the connection
     * @param userData user data supplied with the connection
     */
    public void onCompletion(final T data, final Object userData);

    /**
     * A failure result for a connection will result in <code>onError()</code>
     * being called with an error message and user data.
     *
     * @param msg      error message
     * @param userData user data supplied with the connection
     */
    public void onError(final String msg, final Object userData);
}
