/*
 * Turns activity lifecycle callbacks into a hot RxJava stream that marks each move of the app into
 * the foreground. One callback object counts the activities that are started. The stream is
 * published and connected before it is returned, so the callbacks are registered at once, and a
 * subscriber sees only the events that come after it subscribes.
 */
package di.providers;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.flowables.ConnectableFlowable;

/**
 * Supplies the stream of app-foreground events.
 */
public class AppModule {

    public static final String ON_FOREGROUND = "ON_FOREGROUND";

    /**
     * Emits ON_FOREGROUND each time the app's first activity starts after none were started. The
     * stream is connected here, so events are counted from this call on, whoever subscribes later.
     */
    public ConnectableFlowable<String> createString(Application application) {
        ConnectableFlowable<String> events = Flowable.<String>create(emitter ->
                application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                    // Number of activities started and not yet stopped.
                    private int started;

                    @Override
                    public void onActivityStarted(Activity activity) {
                        // The post-increment compares the old count, so only a change from 0 to 1
                        // emits. For example, A starts (0 to 1, emit). A opens B, so B starts (1
                        // to 2) and A stops (2 to 1). Home stops B (1 to 0), and coming back
                        // starts B (0 to 1, emit).
                        if (started++ == 0) {
                            emitter.onNext(ON_FOREGROUND);
                        }
                    }

                    @Override
                    public void onActivityStopped(Activity activity) {
                        // The guard keeps the count from going negative when a stop arrives
                        // without a counted start, such as for an activity started before the
                        // callbacks were registered.
                        if (started > 0) {
                            started--;
                        }
                    }

                    @Override
                    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                    }

                    @Override
                    public void onActivityResumed(Activity activity) {
                    }

                    @Override
                    public void onActivityPaused(Activity activity) {
                    }

                    @Override
                    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                    }

                    @Override
                    public void onActivityDestroyed(Activity activity) {
                    }
                }), BackpressureStrategy.BUFFER).publish();
        events.connect();
        return events;
    }
}
