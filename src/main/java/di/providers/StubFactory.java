/*
 * A Dagger Factory that produces a blocking in-app messaging stub. Each get() reads a Channel and
 * a Metadata from their providers and passes them, with HeaderModule, to createStub, which
 * attaches the headers to the channel.
 */
package di.providers;

import com.google.internal.firebase.inappmessaging.v1.sdkserving.InAppMessagingSdkServingGrpc;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import io.grpc.Channel;
import io.grpc.Metadata;
import javax.inject.Provider;

public final class StubFactory implements Factory<InAppMessagingSdkServingGrpc.InAppMessagingSdkServingBlockingStub> {
  public final HeaderModule module;

  public final Provider<Channel> channelProvider;

  public final Provider<Metadata> headersProvider;

  public StubFactory(HeaderModule module, Provider<Channel> channelProvider,
      Provider<Metadata> headersProvider) {
    this.module = module;
    this.channelProvider = channelProvider;
    this.headersProvider = headersProvider;
  }

  @Override
  public InAppMessagingSdkServingGrpc.InAppMessagingSdkServingBlockingStub get() {
    return provideStub(module, channelProvider.get(), headersProvider.get());
  }

  public static StubFactory create(HeaderModule module, Provider<Channel> channelProvider,
      Provider<Metadata> headersProvider) {
    return new StubFactory(module, channelProvider, headersProvider);
  }

  /**
   * A new stub is made on every call, and a null from createStub makes checkNotNull throw with the
   * given message.
   */
  public static InAppMessagingSdkServingGrpc.InAppMessagingSdkServingBlockingStub provideStub(HeaderModule instance, Channel channel, Metadata headers) {
    return Preconditions.checkNotNull(instance.createStub(channel, headers), "Cannot return null from a non-@Nullable @Provides method");
  }
}
