package di.providers;

public class ChannelModule {

    public String getHost() {
        // A bare host name with no scheme or port.
        return "firebaseinappmessaging.googleapis.com";
    }

    public nc.b_2 createChannel(String host) {
        // The host string is passed through unchanged.
        return io.grpc.k_2.b(host).a();
    }
}
