/*
 * Creates the MetricsLoggerClient for in-app messaging. Its logger is a datatransport transport
 * named FIREBASE_INAPPMESSAGING wrapped in a ComponentBuilder, and it also gets the Firebase app,
 * analytics connector, installations API, clock and developer listener manager passed in here.
 */
package di.providers;

import com.google.android.datatransport.Encoding;
import com.google.android.datatransport.TransportFactory;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.connector.AnalyticsConnector;
import com.google.firebase.inappmessaging.internal.DeveloperListenerManager;
import com.google.firebase.inappmessaging.internal.MetricsLoggerClient;
import com.google.firebase.inappmessaging.internal.time.Clock;
import com.google.firebase.installations.FirebaseInstallationsApi;

/**
 * Builds the metrics logger, whose engagement events go out as proto bytes over a datatransport
 * transport.
 */
public class SessionModule {

    public static final String TRANSPORT_NAME = "FIREBASE_INAPPMESSAGING";

    public static MetricsLoggerClient createSession(FirebaseApp app, TransportFactory transportFactory,
            AnalyticsConnector analyticsConnector, FirebaseInstallationsApi installations, Clock clock,
            DeveloperListenerManager developerListenerManager) {
        // The payload type is already byte[], so the transformer passes the bytes through
        // unchanged. Encoding.of("proto") only labels them as protobuf for the transport.
        ComponentBuilder logger = new ComponentBuilder(transportFactory.getTransport(
                TRANSPORT_NAME, byte[].class, Encoding.of("proto"), bytes -> bytes));
        return new MetricsLoggerClient(logger, analyticsConnector, app, installations, clock,
                developerListenerManager);
    }
}
