package in.lanbemex.android.sync_adapter;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import sync.SyncController;

/**
 * Define a Service that returns an SyncController in onBind().
 * The SyncController encapsulates the code to perform syncing tasks
 * and is instantiated in onCreate().
 */
public class SyncAdapterService extends Service {

  public static final String TAG = SyncAdapterService.class.getSimpleName();

  public static SyncController syncAdapter = null;
  public static final Object lock = new Object();

  @Override public void onCreate() {
    synchronized (lock) {
      if (syncAdapter == null) {
        syncAdapter = new SyncController(getApplicationContext(), true);
      }
    }
  }

  @Override public IBinder onBind(Intent intent) {
    return syncAdapter.getSyncAdapterBinder();
  }
}
