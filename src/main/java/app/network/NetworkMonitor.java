/*
 * Relays default-network changes from ConnectivityManager to registered listeners through a
 * process-wide enum singleton. initialize must run once with a Context before any listener hears
 * an event. The callback reads the current list on each event, so listeners added later are told
 * too.
 */
package app.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Watches the default network and tells its listeners when it becomes available or is lost.
 */
public enum NetworkMonitor {
    INSTANCE;

    /** Told of network changes. */
    public interface NetworkListener {
        void onNetworkAvailable();

        void onNetworkLost();
    }

    /**
     * Copy-on-write lets the callback iterate on a system thread while listeners are added or
     * removed, without locks.
     */
    private final CopyOnWriteArrayList<NetworkListener> listeners = new CopyOnWriteArrayList<>();
    private boolean registered = false;

    /** Registers the network callback once. */
    public synchronized void initialize(Context context) {
        // registered is set only after registration, so a null ConnectivityManager leaves it false
        // and a later call tries again.
        if (registered) {
            return;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return;
        }
        cm.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                for (NetworkListener listener : listeners) {
                    listener.onNetworkAvailable();
                }
            }

            @Override
            public void onLost(Network network) {
                for (NetworkListener listener : listeners) {
                    listener.onNetworkLost();
                }
            }
        });
        registered = true;
    }

    public void addListener(NetworkListener listener) {
        // addIfAbsent stops one listener from being told twice per event.
        listeners.addIfAbsent(listener);
    }

    public void removeListener(NetworkListener listener) {
        listeners.remove(listener);
    }
}
