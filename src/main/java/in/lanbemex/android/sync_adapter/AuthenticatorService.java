package in.lanbemex.android.sync_adapter;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import sync.BillingManager;

/**
 * A service for authentication through the account manager. It hosts the app specific
 * BillingManager used with the account and sync framework.
 */
public class AuthenticatorService extends Service {
  public BillingManager authenticator;

  @Override
  public void onCreate() {
    authenticator = new BillingManager(this);
  }

  @Override
  public IBinder onBind(Intent intent) {
    return authenticator.getIBinder();
  }
}
