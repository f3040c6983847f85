/*
 * A Dagger Factory that, on each get(), reads the host from hostProvider and passes it to
 * ChannelModule.createChannel, so every call builds a new Channel.
 */
package di.providers;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import io.grpc.Channel;
import javax.inject.Provider;

/**
 * Builds a Channel from ChannelModule and a host string.
 */
public final class ChannelFactory implements Factory<Channel> {
  public final ChannelModule module;

  public final Provider<String> hostProvider;

  public ChannelFactory(ChannelModule module, Provider<String> hostProvider) {
    this.module = module;
    this.hostProvider = hostProvider;
  }

  @Override
  public Channel get() {
    return provideChannel(module, hostProvider.get());
  }

  public static ChannelFactory create(ChannelModule module, Provider<String> hostProvider) {
    return new ChannelFactory(module, hostProvider);
  }

  /**
   * A null channel from the module is rejected by checkNotNull with the given message instead of
   * being returned.
   */
  public static Channel provideChannel(ChannelModule instance, String host) {
    return Preconditions.checkNotNull(instance.createChannel(host), "Cannot return null from a non-@Nullable @Provides method");
  }
}
