/*
 * Picks the first screen at launch from preference flags that AppUtils.loadPreferences loads into
 * static fields, so those flags must be loaded before any branch reads them. Before routing, it
 * may start an upload job and registers a listener that records an invite link if the app was
 * opened from one. The branches are tried in order and the first match wins: the welcome pages,
 * the receptionist screen, document restore, profile completion, the main screen or Google
 * sign-in, or, after half a second, login or sign-in. The activity finishes itself in onPause, so
 * it does not stay behind the screen it opens.
 */
package in.lanbemex.android;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.widget.Toast;

import com.tejpratapsingh.googledriverest.Helper.GDException;

import app.data.RealmController;

import in.lanbemex.android.helper.LanbeMexException;
import in.lanbemex.android.job_dispatcher.SyncJobService;

import java.util.Locale;

import app.clinic3.Doctor;



import app.util.AppUtils;

import com.tejpratapsingh.googledriverest.auth.GDAuthManager;

public class SplashActivity extends androidx.appcompat.app.AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Load startup preferences
        AppUtils.loadPreferences(this.getApplicationContext());

        //Check if its time to execute data upload job (every 12 hours)
        long currentTimestamp = System.currentTimeMillis();
        long lastUploadTimestamp = AppUtils.lastSyncUploadTime;
        // Only for logged-in users. For example, a last upload 13 hours ago gives 46,800,000 ms,
        // which is above 43,200,000, so the job runs; 11 hours gives 39,600,000, so it does not.
        if (AppUtils.loggedIn && (currentTimestamp - lastUploadTimestamp) > 43200000L) {
            //It is time to execute upload job
            SyncJobService.runSyncAsync(this.getApplicationContext(), true);
        }

        // Show who invited the user when the app was opened from an invite link
        Task<PendingDynamicLinkData> pendingDynamicLinkDataTask = FirebaseDynamicLinks.getInstance().getDynamicLink(getIntent());
        // The invite link is read when its task completes (Tasks.await may not block the main
        // thread); any failure, including no link, is caught so startup continues.
        pendingDynamicLinkDataTask.addOnSuccessListener(linkData -> { try {
            // A null result means the app was not opened from a link.
            Uri deepLink = linkData == null ? null : linkData.getLink();
            if (deepLink != null) {
                // Stores the referral from the link and returns the referrer text shown in the
                // toast.
                String referringFriend = AppUtils.recordReferredBy(this, deepLink);
                Toast.makeText(this.getApplicationContext(), String.format(Locale.getDefault(), "You are invited by %s. %s :SPLASH:", referringFriend, AppUtils.codePointToString(0x1F60A)), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } });

        // Start authentication activity
        if (!AppUtils.loggedIn && AppUtils.showWelcomePage) {
            // This branch and the receptionist branch do not call finish. onPause finishes the
            // activity once the new screen covers it.
            startActivity(new Intent(this, WelcomeActivity.class));
            return;
        } else if (AppUtils.isReceptionist()) {
            Intent intent = new Intent(this, ReceptionistActivity.class);
            startActivity(intent);
            return;
        } else if (AppUtils.loggedIn && AppUtils.documentRestoreRequired) {
            try {
                // The restore screen opens only when at least one document is pending. Otherwise
                // the user goes straight to MainActivity.
                if (RealmController.getInstance().getDocumentsToRestore(null).size() > 0) {
                    Intent intent = new Intent(this, PatientDocumentRestoreActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    this.finish();
                } else {
                    Intent intent = new Intent(this, MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    this.finish();
                }
            } catch (LanbeMexException e) {
                e.printStackTrace();
            }
            return;
        } else if (AppUtils.loggedIn) {
            Doctor doctor = RealmController.getInstance().getDoctor();
            // A doctor with no practice type is sent to the profile screen in modify mode to
            // complete it.
            if (doctor.getPracticeType() == null) {
                Intent intent = new Intent(this, DoctorProfileActivity.class);
                Bundle b = new Bundle();
                b.putBoolean("ModifyMode", true);
                intent.putExtras(b);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                overridePendingTransition(R.anim.abc_slide_in_top, R.anim.abc_slide_out_bottom);
                this.finish();
            } else {
                try {
                    // The GDAuthManager call is skipped for @example.com addresses; a GDException from it
                    // sends the user to Google sign-in instead of the main screen.
                    if (!doctor.getEmailAddress().endsWith("@example.com")) {
                        GDAuthManager.getInstance().getAuthData(getApplicationContext());
                    }
                    Intent intent = new Intent(this, MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    this.finish();
                } catch (GDException e) {
                    e.printStackTrace();
                    startActivity(new Intent(this, GoogleAuthActivity.class));
                    overridePendingTransition(R.anim.abc_slide_in_top, R.anim.abc_slide_out_bottom);
                    this.finish();
                }
            }
        } else {
            // Only the logged-out path, reached once the welcome pages have been dismissed, shows
            // the splash layout.
            setContentView(R.layout.activity_splash);
            // A single 500 ms countdown: onTick is unused, and onFinish runs once after half a
            // second.
            new CountDownTimer(500, 500) {
                public void onTick(long millisUntilFinished) {
                    // not used
                }

                public void onFinish() {
                    // A stored doctor record leads to LoginActivity. With none, the user goes to
                    // GoogleAuthActivity.
                    if (RealmController.getInstance().getDoctor()!= null) {
                        Intent intent = new Intent(SplashActivity.this, LoginActivity.class);
                        startActivity(intent);
                        overridePendingTransition(R.anim.abc_slide_in_top, R.anim.abc_slide_out_bottom);
                        finish();
                    } else {
                        Intent intent = new Intent(SplashActivity.this, GoogleAuthActivity.class);
                        startActivity(intent);
                        overridePendingTransition(R.anim.abc_slide_in_top, R.anim.abc_slide_out_bottom);
                        finish();
                    }
                }
            }.start();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        //Finish activity so it does not stay in history
        finish();
    }
}
