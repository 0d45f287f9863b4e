/*
 * Groups static helpers for fade animations, network checks, colour lookup, device name and IP
 * discovery, and debug logging under one log tag. The network check and the colour lookup branch
 * on the SDK level to reach the newer or the older Android call. All but the formatting log method
 * substitute a placeholder text for a null message.
 */
package com.cydatix.helpers;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;
import android.view.View;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class Helper_Util {

    private static final String LOG_TAG = "ExampleApp";

    /**
     * The view is made VISIBLE before animating so that a fade-out can be seen, and a fade-in
     * starts from alpha 0. After a fixed 2000 ms delay the alpha runs to toAlpha, or to 0 when
     * hiding, and the listener then applies toVisibility. Passing View.GONE therefore fades the
     * view to transparent and then removes it from layout.
     */
    public static void animateView(final View view, final int toVisibility, float toAlpha, int duration) {
        boolean show = toVisibility == View.VISIBLE;
        if (view == null) return;
        if (show) view.setAlpha(0.0F);
        view.setVisibility(View.VISIBLE);
        view.animate().setStartDelay(2000L).setDuration(duration).alpha(show ? toAlpha : 0.0F)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        view.setVisibility(toVisibility);
                    }
                });
    }

    /**
     * Get a boolean value indicating whether or not the device currently has a network connection
     *
     * @param context the current Activity's Context Object
     * @return true if has a network connection.
     */
    public static boolean deviceIsOnline(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return deviceIsOnlineDeprecated(connectivityManager);
        }
        Network activeNetwork = connectivityManager.getActiveNetwork();
        if (activeNetwork == null) return false;
        NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(activeNetwork);
        // On M and later, only an active network with Wi-Fi, cellular, Ethernet or Bluetooth
        // transport counts as online; any other transport returns false.
        return networkCapabilities != null && (
                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                        networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                        networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ||
                        networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)
        );
    }

    @TargetApi(Build.VERSION_CODES.M)
    public static boolean deviceIsOnlineDeprecated(ConnectivityManager connectivityManager) {
        // Below M the deprecated NetworkInfo decides, and the device counts as online when the
        // active network is connected.
        @SuppressWarnings("deprecation") NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    public static int getColor(Resources resources, int id, Resources.Theme theme) {
        try {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                    resources.getColor(id, theme) : resources.getColor(id);
        } catch (Resources.NotFoundException e) {
            // A missing resource yields 0, which callers get as a fully transparent colour rather
            // than as an exception.
            return 0;
        }
    }

    /**
     * Get the current device IP address
     *
     * @return device IP address
     */
    public static String getDeviceIP() {
        String ip = "127.0.0.1";

        try {
            for (Enumeration<NetworkInterface> enNetInt = NetworkInterface.getNetworkInterfaces(); enNetInt.hasMoreElements(); ) {
                NetworkInterface networkInterface = enNetInt.nextElement();
                for (Enumeration<InetAddress> enInetAdress = networkInterface.getInetAddresses(); enInetAdress.hasMoreElements(); ) {
                    InetAddress inetAddress = enInetAdress.nextElement();
                    // Loopback addresses and any address whose text contains "192.168." are
                    // skipped. Every other match overwrites ip, so the last qualifying address
                    // across all interfaces wins, IPv4 or IPv6.
                    if (!inetAddress.isLoopbackAddress() && !inetAddress.getHostAddress().contains("192.168.")) {
                        ip = inetAddress.getHostAddress();
                        boolean isIPv4 = ip.indexOf(':') < 0;

                        // Strip the zone index from IPv6 addresses
                        if (!isIPv4) {
                            // A scoped IPv6 address such as "fe80::1%wlan0" becomes "FE80::1".
                            int delimiter = ip.indexOf('%');
                            if (delimiter < 0) ip = ip.toUpperCase();
                            else ip = ip.substring(0, delimiter).toUpperCase();
                        }
                    }
                }
            }

        } catch (SocketException ex) {
            // On a SocketException, the address found before the failure, or the default, is
            // returned.
            Helper_Util.log("Exception in getting IP Address: " + ex.getMessage());
        }

        return ip;
    }

    public static String getDeviceName() {
        return "app-android";
    }

    public static void log(Object message) {
        String msg = message != null ? message.toString() : "Null log message.";
        Log.d(LOG_TAG, msg);
    }

    public static void log(Object message, Throwable throwable) {
        String msg = message != null ? message.toString() : "Null log message with exception.";
        Log.d(LOG_TAG, msg, throwable);
    }

    /**
     * A one-argument call such as log("done") resolves to log(Object), not to this overload, so
     * only calls with format arguments go through String.format. A stray "%" in the pattern then
     * throws an IllegalFormatException.
     */
    public static void log(String message, Object... args) {
        Log.d(LOG_TAG, String.format(message, args));
    }

    public static void log_e(Object message) {
        String msg = message != null ? message.toString() : "Null log message.";
        Log.e(LOG_TAG, msg);
    }

    public static void log_e(Object message, Throwable throwable) {
        String msg = message != null ? message.toString() : "Null log message with exception.";
        Log.e(LOG_TAG, msg, throwable);
    }

    public static void log_i(Object message) {
        String msg = message != null ? message.toString() : "Null log message.";
        Log.i(LOG_TAG, msg);
    }

    public static void log_w(Object message) {
        String msg = message != null ? message.toString() : "Null log message.";
        Log.w(LOG_TAG, msg);
    }

}
