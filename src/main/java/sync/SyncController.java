package sync;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;

import in.lanbemex.android.job_dispatcher.SyncJobService;

/**
 * The sync adapter hosted by SyncAdapterService. A sync the framework runs for the app's account
 * does the same database sync as the periodic SyncJobService, with the same gates (logged in,
 * doctor, active plan).
 */
public class SyncController extends AbstractThreadedSyncAdapter {

    public SyncController(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority,
                              ContentProviderClient provider, SyncResult syncResult) {
        SyncJobService.runSync(getContext(), false);
    }
}
