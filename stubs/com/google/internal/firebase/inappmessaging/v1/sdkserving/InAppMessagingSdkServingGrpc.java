// Stand-in for Firebase In-App Messaging's generated gRPC service class
// (com.google.firebase:firebase-inappmessaging), which no reachable registry serves.
// Only what di/providers calls: building a blocking stub over a channel.
package com.google.internal.firebase.inappmessaging.v1.sdkserving;

import io.grpc.Channel;

public final class InAppMessagingSdkServingGrpc {

  private InAppMessagingSdkServingGrpc() {
  }

  public static InAppMessagingSdkServingBlockingStub newBlockingStub(Channel channel) {
    return new InAppMessagingSdkServingBlockingStub(channel);
  }

  /** A blocking stub: holds the channel its calls go over. */
  public static final class InAppMessagingSdkServingBlockingStub {
    private final Channel channel;

    private InAppMessagingSdkServingBlockingStub(Channel channel) {
      this.channel = channel;
    }

    public Channel getChannel() {
      return channel;
    }
  }
}
