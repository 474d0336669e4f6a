/*
 * Looks up the device's connection through the ConnectivityManager service and the platform's
 * default proxy, so callers can choose how to route requests. Each getInstance call makes a fresh
 * object that holds the application context.
 */
package com.syvetro.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;

import java.net.InetSocketAddress;

/**
 * Reads the active network and the platform's proxy setting.
 */
public class NetworkUtil {

    private final Context mContext;

    private NetworkUtil(Context context) {
        // Keeps the application context, so an Activity passed in is not held.
        mContext = context.getApplicationContext();
    }

    public static NetworkUtil getInstance(Context context) {
        return new NetworkUtil(context);
    }

    /**
     * Returns the ConnectivityManager type of the active network (TYPE_MOBILE is 0), or -1 when
     * there is none.
     */
    public int getNetworkType() {
        ConnectivityManager manager = (ConnectivityManager) mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info == null ? -1 : info.getType();
    }

    /**
     * Returns the platform's default proxy, or null when none is set.
     */
    @SuppressWarnings("deprecation")
    public InetSocketAddress getAPNProxy() {
        String host = Proxy.getDefaultHost();
        int port = Proxy.getDefaultPort();
        // The platform reports null as the host and -1 as the port when no proxy is set.
        if (host == null || port < 0) {
            return null;
        }
        return new InetSocketAddress(host, port);
    }
}
