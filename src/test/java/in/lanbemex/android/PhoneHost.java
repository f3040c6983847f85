package in.lanbemex.android;

import android.content.Context;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;

import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stands in for what a phone reports about itself, where Robolectric's host reports nothing: the
 * system's features (Robolectric's getSystemAvailableFeatures() answers null) and a default network
 * that is online (Robolectric's carries no Internet or validated capability).
 */
final class PhoneHost {
    /** A phone's features, telephony among them. */
    static final String[] FEATURES = {
            PackageManager.FEATURE_TELEPHONY, PackageManager.FEATURE_TELEPHONY_GSM,
            PackageManager.FEATURE_CAMERA, PackageManager.FEATURE_CAMERA_ANY,
            PackageManager.FEATURE_CAMERA_AUTOFOCUS, PackageManager.FEATURE_CAMERA_FLASH,
            PackageManager.FEATURE_MICROPHONE, PackageManager.FEATURE_WIFI,
            PackageManager.FEATURE_BLUETOOTH, PackageManager.FEATURE_LOCATION,
            PackageManager.FEATURE_LOCATION_GPS, PackageManager.FEATURE_TOUCHSCREEN,
            PackageManager.FEATURE_SCREEN_PORTRAIT, PackageManager.FEATURE_SCREEN_LANDSCAPE,
    };

    private PhoneHost() {
    }

    static void install(Context context) {
        for (String name : FEATURES) {
            FeatureInfo feature = new FeatureInfo();
            feature.name = name;
            shadowOf(context.getPackageManager()).addSystemAvailableFeature(feature);
            shadowOf(context.getPackageManager()).setSystemFeature(name, true);
        }
        setOnline(context, true);
    }

    /** Online: the default network has Internet access that the system has validated, as on a phone
     *  on Wi-Fi. Offline: the phone has no active network. */
    static void setOnline(Context context, boolean online) {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (!online) {
            shadowOf(connectivity).setActiveNetworkInfo(null);
            return;
        }
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
    }
}
