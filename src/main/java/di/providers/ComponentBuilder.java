package di.providers;

import com.google.android.datatransport.Event;
import com.google.android.datatransport.Transport;
import com.google.firebase.inappmessaging.internal.MetricsLoggerClient;

/**
 * Sends each engagement event, as proto bytes, over the Transport<byte[]> it was constructed with.
 */
public final class ComponentBuilder implements MetricsLoggerClient.EngagementMetricsLoggerInterface {
    public final Transport<byte[]> component;

    public ComponentBuilder(Transport<byte[]> component) {
        this.component = component;
    }

    @Override
    public void logEvent(byte[] bytes) {
        component.send(Event.ofData(bytes));
    }
}
