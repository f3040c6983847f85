package di.providers;

/**
 * Builds the stub from HeaderModule, a channel and the headers.
 */
public final class StubFactory implements q9.b_2<qa.g_2.b_2> {
  public final HeaderModule module;

  public final fe.a_2<nc.b_2> channelProvider;

  public final fe.a_2<nc.f0_2> headersProvider;

  public StubFactory(HeaderModule module, fe.a_2<nc.b_2> channelProvider,
      fe.a_2<nc.f0_2> headersProvider) {
    this.module = module;
    this.channelProvider = channelProvider;
    this.headersProvider = headersProvider;
  }

  @Override
  public qa.g_2.b_2 get() {
    // The channel and the headers are resolved from their providers on each call, so every get()
    // returns a new stub.
    return provideStub(module, channelProvider.get(), headersProvider.get());
  }

  public static StubFactory create(HeaderModule module, fe.a_2<nc.b_2> channelProvider,
      fe.a_2<nc.f0_2> headersProvider) {
    return new StubFactory(module, channelProvider, headersProvider);
  }

  public static qa.g_2.b_2 provideStub(HeaderModule instance, nc.b_2 channel, nc.f0_2 headers) {
    // The message passed with the result states the rule that createStub must not return null.
    return q9.d_2.c(instance.createStub(channel, headers), "Cannot return null from a non-@Nullable @Provides method");
  }
}
