package in.lanbemex.android;

import android.content.ContentProvider;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.util.Log;

/**
 * The host's part that Robolectric leaves out: Android creates the manifest's content providers
 * (WorkManager's and Firebase's initializers among them) before Application.onCreate. Robolectric
 * uses this class in place of LanbeMexApplication (its Test&lt;Name&gt; convention).
 */
public class TestLanbeMexApplication extends LanbeMexApplication {

    @Override
    public void onCreate() {
        // Each test stands for a new process: the data layer's singleton must not keep the last
        // test's Realm.
        app.data.RealmController.resetInstance(true);
        // nor the last test's sync events, which LiveData hands to each new observer
        in.lanbemex.android.firebase.SyncFirestoreJobService.SyncRunner.statusLog = new androidx.lifecycle.MutableLiveData<>();
        // nor the last test's Firestore documents or Messaging topics and token
        com.google.firebase.firestore.FirebaseFirestore.clearAll();
        com.google.firebase.messaging.FirebaseMessaging.clearAll();
        // nor FileProvider's roots, kept from the first test's files directory
        org.robolectric.util.ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(androidx.core.content.FileProvider.class, "sCache").clear();
        // the phone's features and its online network
        PhoneHost.install(this);
        // Retrofit picks its platform once, from the VM's name: on a device (Dalvik) it delivers
        // enqueue() callbacks on the main thread, which the app's callbacks rely on.
        String vm = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        new retrofit2.Retrofit.Builder();
        System.setProperty("java.vm.name", vm);
        try {
            ProviderInfo[] providers = getPackageManager()
                    .getPackageInfo(getPackageName(), PackageManager.GET_PROVIDERS | PackageManager.GET_META_DATA).providers;
            for (ProviderInfo info : providers) {
                try {
                    ContentProvider provider = (ContentProvider) Class.forName(info.name).getDeclaredConstructor().newInstance();
                    provider.attachInfo(this, info);
                } catch (Exception | LinkageError e) {
                    Log.w("TestLanbeMexApplication", "provider " + info.name + " not started: " + e);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        // the device's store app, whose billing service the billing library binds
        in.lanbemex.android.in_app_billing.PlayStoreStandIn.install(this);
        super.onCreate();
    }
}
