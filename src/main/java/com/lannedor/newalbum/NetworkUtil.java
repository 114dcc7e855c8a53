/*
 * Finds the running Application through reflection on ActivityThread.currentApplication, then asks
 * its ConnectivityManager whether the active network is connected.
 */
package com.lannedor.newalbum;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network checks for callers that hold no Context: they ask the process's Application for the
 * active network.
 */
final class NetworkUtil {
    private NetworkUtil() {
    }

    /** True when the active network is connected; true too when there is no way to tell. */
    static boolean isAvailable() {
        Application application = currentApplication();
        if (application == null) {
            // Without an Application no check is possible, so the answer defaults to available.
            return true;
        }
        ConnectivityManager manager = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        // A missing ConnectivityManager or no active network gives false.
        return info != null && info.isConnected();
    }

    /** Downloads may use any connected network. */
    static boolean isNetworkAllowed() {
        return isAvailable();
    }

    private static Application currentApplication() {
        try {
            // Any reflection failure, such as an absent class or method, yields null instead of an
            // exception.
            return (Application) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }
}
