/*
 * A Dagger Factory that returns ChannelModule.getHost on each get(); checkNotNull makes a null
 * host throw with the given message instead of being returned.
 */
package di.providers;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class HostFactory implements Factory<String> {
  public final ChannelModule module;

  public HostFactory(ChannelModule module) {
    this.module = module;
  }

  @Override
  public String get() {
    return provideHost(module);
  }

  public static HostFactory create(ChannelModule module) {
    return new HostFactory(module);
  }

  public static String provideHost(ChannelModule instance) {
    return Preconditions.checkNotNull(instance.getHost(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
