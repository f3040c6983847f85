/*
 * Adapts AppModule.createString to Dagger's Factory contract: get() takes an Application from the
 * provider on each call and hands it, with the module, to provideString. Nothing is cached, so
 * every get() calls createString again.
 */
package di.providers;

import android.app.Application;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import io.reactivex.flowables.ConnectableFlowable;
import javax.inject.Provider;

/**
 * Supplies a ConnectableFlowable<String> built by AppModule.createString from the Application it
 * is given.
 */
public final class ApplicationStringFactory implements Factory<ConnectableFlowable<String>> {
  public final AppModule module;

  public final Provider<Application> applicationProvider;

  public ApplicationStringFactory(AppModule module, Provider<Application> applicationProvider) {
    this.module = module;
    this.applicationProvider = applicationProvider;
  }

  @Override
  public ConnectableFlowable<String> get() {
    return provideString(module, applicationProvider.get());
  }

  public static ApplicationStringFactory create(AppModule module,
      Provider<Application> applicationProvider) {
    return new ApplicationStringFactory(module, applicationProvider);
  }

  /**
   * This method is static, so it can be called without a factory; a null from createString makes
   * checkNotNull throw with the given message.
   */
  public static ConnectableFlowable<String> provideString(AppModule instance, Application application) {
    return Preconditions.checkNotNull(instance.createString(application), "Cannot return null from a non-@Nullable @Provides method");
  }
}
