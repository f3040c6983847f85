package di.providers;

import com.google.android.datatransport.Transport;
import com.google.firebase.inappmessaging.internal.MetricsLoggerClient;

/**
 * Stores only the Transport<byte[]> it was constructed with.
 */
public final class ComponentBuilder implements MetricsLoggerClient.EngagementMetricsLoggerInterface {
    public final Transport<byte[]> component;

    public ComponentBuilder(Transport<byte[]> component) {
        this.component = component;
    }
}
