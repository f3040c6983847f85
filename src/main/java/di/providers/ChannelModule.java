/*
 * Supplies a fixed host name and builds a default gRPC channel for whatever target string it
 * receives.
 */
package di.providers;

import io.grpc.Channel;
import io.grpc.ManagedChannelBuilder;

public class ChannelModule {

    public String getHost() {
        return "firebaseinappmessaging.googleapis.com";
    }

    public Channel createChannel(String host) {
        return ManagedChannelBuilder.forTarget(host).build();
    }
}
