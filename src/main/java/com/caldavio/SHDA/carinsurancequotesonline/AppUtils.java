package com.caldavio.SHDA.carinsurancequotesonline;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Static helpers that need no Context argument: they use the application context that
 * AudioplayerApplication sets when the app starts.
 */
public final class AppUtils {

    private static Context appContext;

    private AppUtils() {
    }

    static void setContext(Context context) {

        appContext = context.getApplicationContext();
    }

    static Context getContext() {

        return appContext;
    }

    /**
     * True when the device's active network is connected.
     */
    public static boolean isOnline() {

        ConnectivityManager manager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = (manager != null) ? manager.getActiveNetworkInfo() : null;
        return (network != null) && network.isConnected();
    }

    /**
     * Sends a local broadcast of the action, in the default category, with the extras of the
     * request it answers.
     */
    static void broadcast(Context context, String action, Intent request) {

        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
