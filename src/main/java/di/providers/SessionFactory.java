package di.providers;

import com.google.firebase.FirebaseApp;

/**
 * Builds a z9.q2_2 through the static SessionModule.createSession, so no module instance is held
 * here.
 */
public final class SessionFactory implements q9.b_2<z9.q2_2> {
  public final fe.a_2<FirebaseApp> clientProvider;

  public final fe.a_2<m3.g_2> settingsProvider;

  public final fe.a_2<r7.a_2> tokenProvider;

  public final fe.a_2<fa.f_2> analyticsProvider;

  public final fe.a_2<ca.a_2> configProvider;

  public final fe.a_2<z9.s_2> contextProvider;

  public SessionFactory(fe.a_2<FirebaseApp> clientProvider,
      fe.a_2<m3.g_2> settingsProvider, fe.a_2<r7.a_2> tokenProvider,
      fe.a_2<fa.f_2> analyticsProvider, fe.a_2<ca.a_2> configProvider,
      fe.a_2<z9.s_2> contextProvider) {
    this.clientProvider = clientProvider;
    this.settingsProvider = settingsProvider;
    this.tokenProvider = tokenProvider;
    this.analyticsProvider = analyticsProvider;
    this.configProvider = configProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public z9.q2_2 get() {
    // All six providers are resolved on every call, in the same order as the createSession
    // parameters. Nothing here caches the result, so each get() builds a new session.
    return provideSession(clientProvider.get(), settingsProvider.get(), tokenProvider.get(), analyticsProvider.get(), configProvider.get(), contextProvider.get());
  }

  public static SessionFactory create(fe.a_2<FirebaseApp> clientProvider,
      fe.a_2<m3.g_2> settingsProvider, fe.a_2<r7.a_2> tokenProvider,
      fe.a_2<fa.f_2> analyticsProvider, fe.a_2<ca.a_2> configProvider,
      fe.a_2<z9.s_2> contextProvider) {
    return new SessionFactory(clientProvider, settingsProvider, tokenProvider, analyticsProvider, configProvider, contextProvider);
  }

  public static z9.q2_2 provideSession(FirebaseApp client, m3.g_2 settings,
      r7.a_2 tokenProvider, fa.f_2 analytics, ca.a_2 config, z9.s_2 context) {
    // The message passed with the result states the rule that createSession must not return null.
    return q9.d_2.c(SessionModule.createSession(client, settings, tokenProvider, analytics, config, context), "Cannot return null from a non-@Nullable @Provides method");
  }
}
