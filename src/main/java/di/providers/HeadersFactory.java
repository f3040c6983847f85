/*
 * A Dagger Factory that delegates to HeaderModule.createHeaders on every get(). Each call
 * therefore rebuilds the headers, including the package and certificate lookup, and a null result
 * throws.
 */
package di.providers;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import io.grpc.Metadata;

/**
 * Supplies the Metadata headers from HeaderModule.createHeaders.
 */
public final class HeadersFactory implements Factory<Metadata> {
  public final HeaderModule module;

  public HeadersFactory(HeaderModule module) {
    this.module = module;
  }

  @Override
  public Metadata get() {
    return provideHeaders(module);
  }

  public static HeadersFactory create(HeaderModule module) {
    return new HeadersFactory(module);
  }

  public static Metadata provideHeaders(HeaderModule instance) {
    return Preconditions.checkNotNull(instance.createHeaders(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
