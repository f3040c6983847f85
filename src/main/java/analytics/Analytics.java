/*
 * Keeps one shared logger whose last set user id and user type are stamped onto every screen-view
 * line, while the other calls log only their own value.
 */
package analytics;

import android.content.Context;
import android.util.Log;

import app.clinic3.Doctor;

/**
 * App events (screens, user type, sign-in, purchases). They go to the app's log; no analytics
 * service is called.
 */
public class Analytics {

    private static final String TAG = "Analytics";
    private static Analytics instance;

    private AnalyticsUserType userType;
    private String userId;

    /**
     * Creates the single instance on first call and is synchronized so that two threads can't each
     * create one; the context is not used.
     */
    public static synchronized Analytics getInstance(Context context) {
        if (instance == null) {
            instance = new Analytics();
        }
        return instance;
    }

    public void logScreenView(String screenName) {
        // Before setUser or setUserType has run, both print as null, e.g. "user=null type=null".
        Log.i(TAG, "screen_view: " + screenName + " user=" + userId + " type=" + userType);
    }

    public void setUserType(AnalyticsUserType userType) {
        this.userType = userType;
        Log.i(TAG, "user_type: " + userType);
    }

    public void setUser(Doctor doctor) {
        // A null doctor clears the id for later screen views.
        userId = doctor != null ? doctor.getFirebaseUId() : null;
        Log.i(TAG, "user: " + userId);
    }

    public void logAppOpen() {
        Log.i(TAG, "app_open");
    }

    public void logEvent(AnalyticsEvent event) {
        // The enum name is lower-cased, so GOOGLE_LOGIN logs as "event: google_login".
        Log.i(TAG, "event: " + event.name().toLowerCase());
    }

    public void logInAppPurchase(String sku) {
        Log.i(TAG, "in_app_purchase: " + sku);
    }

    public enum AnalyticsUserType {
        COMPLETE,
        OTP_REQUESTED,
        ANONYMOUS
    }

    public enum AnalyticsEvent {
        GOOGLE_LOGIN
    }
}
