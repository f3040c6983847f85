package app.clinic2;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;

import in.lanbemex.android.LanbeMexApplication;

/**
 * Connectivity checks over the system ConnectivityManager.
 */
public class NetworkUtils {

    /**
     * True when the device has an active, connected network.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) return false;
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    public static boolean isConnected(Context context) {
        return isNetworkAvailable(context);
    }

    public static boolean isConnected() {
        return isNetworkAvailable(LanbeMexApplication.getAppContext());
    }

    /**
     * True when the active network offers Internet access that the system has validated, not just
     * a link (a captive portal or a network without a route out fails this).
     */
    public static boolean isInternetReachable() {
        Context context = LanbeMexApplication.getAppContext();
        if (!isNetworkAvailable(context)) return false;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = connectivityManager.getActiveNetwork();
        NetworkCapabilities capabilities = network != null ? connectivityManager.getNetworkCapabilities(network) : null;
        return capabilities != null
                && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    }
}
