package di.providers;

import android.app.Application;

/**
 * Supplies a cd.a_2<String> built by AppModule.createString from the Application it is given.
 */
public final class ApplicationStringFactory implements q9.b_2<cd.a_2<String>> {
  public final AppModule module;

  public final fe.a_2<Application> applicationProvider;

  public ApplicationStringFactory(AppModule module, fe.a_2<Application> applicationProvider) {
    this.module = module;
    this.applicationProvider = applicationProvider;
  }

  @Override
  public cd.a_2<String> get() {
    // The Application is resolved from its provider on every call, so each get() runs createString
    // again.
    return provideString(module, applicationProvider.get());
  }

  public static ApplicationStringFactory create(AppModule module,
      fe.a_2<Application> applicationProvider) {
    return new ApplicationStringFactory(module, applicationProvider);
  }

  public static cd.a_2<String> provideString(AppModule instance, Application application) {
    // The message passed with the result states the rule that createString must not return null.
    return q9.d_2.c(instance.createString(application), "Cannot return null from a non-@Nullable @Provides method");
  }
}
