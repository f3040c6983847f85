package di.providers;

/**
 * Supplies the nc.f0_2 headers from HeaderModule.createHeaders.
 */
public final class HeadersFactory implements q9.b_2<nc.f0_2> {
  public final HeaderModule module;

  public HeadersFactory(HeaderModule module) {
    this.module = module;
  }

  @Override
  public nc.f0_2 get() {
    // Each call rebuilds the headers, rereading package info and hashing the certificate again.
    return provideHeaders(module);
  }

  public static HeadersFactory create(HeaderModule module) {
    return new HeadersFactory(module);
  }

  public static nc.f0_2 provideHeaders(HeaderModule instance) {
    return q9.d_2.c(instance.createHeaders(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
