package com.weather.dal.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.PowerManager;
import android.util.Log;

/**
 * A <code>TwcConnectivityManager</code> determines the state of network
 * connectivity.
 */

public final class TwcConnectivityManager {

    private enum NetworkState {
        UNAWARE, CONNECTED, DISCONNECTED
    };

    /**
     * actualState is what the device reports; displayedState is the last state broadcast and
     * changes only when a broadcast is sent.
     */
    private static NetworkState actualState; // function of connectivity
    private static NetworkState displayedState; // function of actualState and context
    private static TwcConnectivityManager INSTANCE = null;

    /**
     * Wall-clock milliseconds until which a DISCONNECTED state is not broadcast; 0 means no
     * hold-back.
     */
    private static long unlockNetworkDownActionAt = 0;

    static { // initialize state when the class is loaded
        actualState = NetworkState.UNAWARE;
        displayedState = NetworkState.UNAWARE;
    }

    /**
     * Reads the network state and broadcasts it.
     *
     * @param context
     */
    public static void broadcast(final Context context) {
        synchronized (TwcConnectivityManager.class) {
            if (INSTANCE == null) {
                INSTANCE = new TwcConnectivityManager(context);
            }
            actualState = INSTANCE.networkIsConnected();
            // Passing true broadcasts even when the state is unchanged, still subject to the
            // screen and hold-back checks in updateDisplay.
            updateDisplay(true, context);
        }
    }

    /**
     * Reads the network state and broadcasts it if it differs from the displayed state.
     */
    public static void broadcastIfChangedState(final Context context) {
        synchronized (TwcConnectivityManager.class) {
            if (INSTANCE == null) {
                INSTANCE = new TwcConnectivityManager(context);
            }
            actualState = INSTANCE.networkIsConnected();
            boolean hasChanged = (displayedState != actualState);
            updateDisplay(hasChanged, context);
        }
    }

    /**
     * Sends the network up or down action for the given state.
     *
     * @param state
     */
    private void broadcastStatus(final NetworkState state) {
        String action;
        if (state == NetworkState.CONNECTED) {
            action = "com.weather.Weather.NETWORK_UP_ACTION";
        } else {
            action = "com.weather.Weather.NETWORK_DOWN_ACTION";
        }
        Intent sendBroadcastIntent = new Intent();
        sendBroadcastIntent.setAction(action);
        context.sendBroadcast(sendBroadcastIntent);
    }

    /**
     * Unregisters the receiver of the existing instance.
     */
    public static void close() {
        synchronized (TwcConnectivityManager.class) {
            if (INSTANCE != null) {
                // INSTANCE is cleared after unregistering, so later open() or broadcast() calls
                // register the receiver again.
                INSTANCE.unRegister();
                INSTANCE = null;
            }
        }
    }

    /**
     * Returns true if network is connected.
     *
     * @return true if network is connected.
     */
    public static boolean isConnected() {
        synchronized (TwcConnectivityManager.class) {
            return actualState == NetworkState.CONNECTED;
        }
    }

    /* Register for network intents */
    private static final BroadcastReceiver intentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Screen off and screen on both announce CONNECTED, whatever actualState holds.
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                INSTANCE.broadcastStatus(NetworkState.CONNECTED);
                displayedState = NetworkState.CONNECTED;
            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                INSTANCE.broadcastStatus(NetworkState.CONNECTED);
                displayedState = NetworkState.CONNECTED;
                // Holds back down broadcasts for 10 seconds: screen on at time t gives an unlock
                // time of t + 10000 ms.
                unlockNetworkDownActionAt = System.currentTimeMillis() + 10000;
            } else if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                Log.d("DAL", "lrb ConnectivityReceiver CONNECTIVITY_ACTION");
                // In-flight requests are aborted before the new state is read and broadcast.
                ConnectionManager.INSTANCE.abortRequests();
                broadcastIfChangedState(context);
            }
        }
    };

    private final Context context;
    private final ConnectivityManager connectivityManager;
    private boolean registered;

    /**
     * Registers the static intentReceiver on the given context; unRegister uses the same stored
     * context.
     */
    private TwcConnectivityManager(final Context context) {
        this.connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (!registered) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            context.registerReceiver(intentReceiver, filter);
            registered = true;
        }
        this.context = context;
    }

    private NetworkState networkIsConnected() {
        NetworkState connectedStatus = NetworkState.DISCONNECTED;
        NetworkInfo net = connectivityManager.getActiveNetworkInfo();
        if (net != null) {
            NetworkInfo.State state = net.getState();
            if (state == NetworkInfo.State.CONNECTED) {
                connectedStatus = NetworkState.CONNECTED;
            } else if (state == NetworkInfo.State.CONNECTING) {
                // A connecting network counts as connected; no active network, or any other state,
                // counts as disconnected.
                connectedStatus = NetworkState.CONNECTED;
            }
        }
        return connectedStatus;
    }

    /**
     * Creates the TwcConnectivityManager if needed.
     * <p/>
     * The TwcConnectivityManager will register a receiver that looks for
     * screen and connectivity changes.
     *
     * @param context
     */
    public static void open(final Context context) {
        synchronized (TwcConnectivityManager.class) {
            if (INSTANCE == null) {
                INSTANCE = new TwcConnectivityManager(context);
            }
        }
    }

    /**
     * Broadcasts the actual state when requested, the screen is on and a
     * down state is no longer held back.
     *
     * @param transition
     * @param context
     */
    private static void updateDisplay(final boolean transition, final Context context) {
        if (transition) {
            PowerManager pwrMgr = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // CONNECTED always passes; DISCONNECTED passes only once the hold-back time has
            // expired.
            if (actualState != NetworkState.DISCONNECTED || System.currentTimeMillis() > unlockNetworkDownActionAt) {
                // With the screen off nothing is sent and displayedState keeps its old value, so
                // the next broadcastIfChangedState still sees a change and tries again.
                if (pwrMgr.isScreenOn()) {
                    INSTANCE.broadcastStatus(actualState);
                    displayedState = actualState;
                }
            }
        }
    }

    /**
     * Unregisters the screen and connectivity intent receiver that was registered
     * in the constructor
     */
    public void unRegister() {
        synchronized (this) {
            if (registered) {
                context.unregisterReceiver(intentReceiver);
                registered = false;
            }
        }
    }
}
