/*
 * A Dagger Factory that gathers six dependencies from their providers and passes them to
 * SessionModule.createSession to build a MetricsLoggerClient. Each get() reads every provider
 * afresh, in constructor order, and nothing is stored between calls. A null client from
 * createSession makes checkNotNull throw.
 */
package di.providers;

import com.google.firebase.FirebaseApp;
import com.google.android.datatransport.TransportFactory;
import com.google.firebase.analytics.connector.AnalyticsConnector;
import com.google.firebase.inappmessaging.internal.DeveloperListenerManager;
import com.google.firebase.inappmessaging.internal.MetricsLoggerClient;
import com.google.firebase.inappmessaging.internal.time.Clock;
import com.google.firebase.installations.FirebaseInstallationsApi;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

/**
 * Builds a MetricsLoggerClient through the static SessionModule.createSession, so no module
 * instance is held here.
 */
public final class SessionFactory implements Factory<MetricsLoggerClient> {
  public final Provider<FirebaseApp> clientProvider;

  public final Provider<TransportFactory> settingsProvider;

  public final Provider<AnalyticsConnector> tokenProvider;

  public final Provider<FirebaseInstallationsApi> analyticsProvider;

  public final Provider<Clock> configProvider;

  public final Provider<DeveloperListenerManager> contextProvider;

  public SessionFactory(Provider<FirebaseApp> clientProvider,
      Provider<TransportFactory> settingsProvider, Provider<AnalyticsConnector> tokenProvider,
      Provider<FirebaseInstallationsApi> analyticsProvider, Provider<Clock> configProvider,
      Provider<DeveloperListenerManager> contextProvider) {
    this.clientProvider = clientProvider;
    this.settingsProvider = settingsProvider;
    this.tokenProvider = tokenProvider;
    this.analyticsProvider = analyticsProvider;
    this.configProvider = configProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public MetricsLoggerClient get() {
    // Reads the six providers left to right and passes their values positionally, in the order
    // createSession takes them: FirebaseApp, TransportFactory, AnalyticsConnector,
    // FirebaseInstallationsApi, Clock, DeveloperListenerManager.
    return provideSession(clientProvider.get(), settingsProvider.get(), tokenProvider.get(), analyticsProvider.get(), configProvider.get(), contextProvider.get());
  }

  /**
   * Equivalent to calling the constructor; the arguments follow the same order as the fields.
   */
  public static SessionFactory create(Provider<FirebaseApp> clientProvider,
      Provider<TransportFactory> settingsProvider, Provider<AnalyticsConnector> tokenProvider,
      Provider<FirebaseInstallationsApi> analyticsProvider, Provider<Clock> configProvider,
      Provider<DeveloperListenerManager> contextProvider) {
    return new SessionFactory(clientProvider, settingsProvider, tokenProvider, analyticsProvider, configProvider, contextProvider);
  }

  /**
   * This method is static, so it can be used without a factory instance or providers. Its
   * parameter names differ from the field names, but position and type decide what each parameter
   * receives.
   */
  public static MetricsLoggerClient provideSession(FirebaseApp client, TransportFactory settings,
      AnalyticsConnector tokenProvider, FirebaseInstallationsApi analytics, Clock config, DeveloperListenerManager context) {
    return Preconditions.checkNotNull(SessionModule.createSession(client, settings, tokenProvider, analytics, config, context), "Cannot return null from a non-@Nullable @Provides method");
  }
}
