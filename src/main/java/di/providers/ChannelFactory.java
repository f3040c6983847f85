package di.providers;

/**
 * Builds an nc.b_2 from ChannelModule and a host string.
 */
public final class ChannelFactory implements q9.b_2<nc.b_2> {
  public final ChannelModule module;

  public final fe.a_2<String> hostProvider;

  public ChannelFactory(ChannelModule module, fe.a_2<String> hostProvider) {
    this.module = module;
    this.hostProvider = hostProvider;
  }

  @Override
  public nc.b_2 get() {
    // Each call resolves the host and invokes createChannel again; nothing here caches the
    // channel.
    return provideChannel(module, hostProvider.get());
  }

  public static ChannelFactory create(ChannelModule module, fe.a_2<String> hostProvider) {
    return new ChannelFactory(module, hostProvider);
  }

  public static nc.b_2 provideChannel(ChannelModule instance, String host) {
    return q9.d_2.c(instance.createChannel(host), "Cannot return null from a non-@Nullable @Provides method");
  }
}
