/*
 * Static helpers over Android system services: network transport binding, saved Wi-Fi cleanup, app
 * label and package lookup, store links, storage and connectivity checks, and SSID quoting.
 * setConnectionMode and unregisterNetworkCallback share the single networkCallback field, so at
 * most one transport request made here is registered at a time, and each new request first drops
 * the previous one. stripQuotes and quoteSsid convert between the quoted SSID form the Wi-Fi APIs
 * use and plain names, so Home becomes "Home" and back.
 */
package com.dortalor.easyaccess.core.storage;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.Uri;
import android.os.Environment;

import com.dortalor.easyaccess.core.tcp.SsidStore;
import com.dortalor.easyaccess.core.wifi.WifiConnector;

import java.net.URL;

public class AndroidUtils {

    /**
     * The one outstanding request registered by setConnectionMode, or null when none is
     * registered; it is cleared on unregister so the same callback is never unregistered twice.
     */
    static private ConnectivityManager.NetworkCallback networkCallback = null;

    public static void forgetSavedNetworks(Context context) {
        // The listener is null because only removeNetwork is used here, and it does not call the
        // listener; the constructor still reads the current connection info.
        WifiConnector connector = new WifiConnector(context, null);
        SsidStore savedNetworks = new SsidStore();
        // Removes every saved configuration whose SSID matches a name in the store; removeNetwork
        // adds the quotes itself.
        for (String ssid : savedNetworks.getSsids()) {
            connector.removeNetwork(ssid);
        }
    }

    private static void unregisterCallback(ConnectivityManager manager) {
        if (networkCallback != null) {
            manager.unregisterNetworkCallback(networkCallback);
            networkCallback = null;
        }
    }

    public static void unregisterNetworkCallback(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        unregisterCallback(manager);

    }

    /**
     * Binds the process to a network of the given transport (NetworkCapabilities.TRANSPORT_CELLULAR
     * 0, TRANSPORT_WIFI 1) once one is available.
     */
    public static void setConnectionMode(Context context, Integer transport) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Dropping the earlier callback first keeps the static field pointing at the only live
        // request, so a later unregister reaches it.
        unregisterCallback(manager);
        NetworkRequest request = new NetworkRequest.Builder().addTransportType(transport).build();
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                // Binding happens on each onAvailable, so the process follows whichever matching
                // network the system offers.
                manager.bindProcessToNetwork(network);
            }
        };
        manager.requestNetwork(request, networkCallback);
    }

    public static String stripQuotes(String str) {
        // Assumes the string is wrapped in quotes and drops its first and last characters; a
        // string of fewer than two characters gives "".
        return ((str != null) && (str.length() > 1)) ? str.substring(1, str.length() - 1) : "";
    }

    // Android only functions
    public static String getAppLabel(Context pContext) {
        ApplicationInfo lApplicationInfo = pContext.getApplicationInfo();
        int stringId = lApplicationInfo.labelRes;
        // A labelRes of 0 means the label is not a string resource, so the literal
        // nonLocalizedLabel is used instead.
        return stringId == 0 ? lApplicationInfo.nonLocalizedLabel.toString() : pContext.getString(stringId);
    }

    public static String getAppPackageName(Context pContext) {
        return pContext.getPackageName();
    }

    public static void openStoreOrUrl(Context context, URL url) {
        // Tries this app's store page first; when no installed activity handles the market scheme,
        // startActivity throws ActivityNotFoundException and the given web URL is opened instead.
        Intent intent = buildMarketIntent(context);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url.toString())));
        }
    }

    public static Intent buildMarketIntent(Context context) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getAppPackageName(context)));
    }

    public static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(
                Context.CONNECTIVITY_SERVICE
        );
        // Without a connectivity service the device is reported as offline.
        if (cm == null) return false;
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // A network that is still connecting already counts as connected here.
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }

    public static String quoteSsid(String ssid) {
        // Inverse of stripQuotes: it wraps the name in double quotes as WifiConfiguration.SSID
        // expects, so Lab becomes "Lab"; a null name gives "null" in quotes.
        return "\"" + ssid + "\"";
    }

    public static String toStringOrNull(Object obj) {
        // Gives the text null rather than a null reference, so callers can concatenate or log the
        // result without a null check.
        return obj == null ? "null" : obj.toString();
    }

}
