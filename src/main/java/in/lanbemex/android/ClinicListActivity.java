/*
 * Lists the doctor's clinics from Realm and repairs the Realm links between clinics and the
 * doctor. onCreate binds a RecyclerView to all clinics, wires a button that opens
 * ClinicDetailsActivity for a new clinic (request 101, the list refreshes on return), and wires a
 * card that opens the OnlineAppointmentSheet. It then starts syncClinicsWithRealm on a background
 * thread for doctors with an active subscription. That method attaches clinics linked to no doctor
 * and asks Firestore for them, or, when offline, shows a snackbar offering to retry. Next,
 * fixDuplicateClinics runs on the main thread and drops repeated clinic links from the doctor.
 * Each repair path opens its own Realm instance and closes it.
 */
package in.lanbemex.android;

import androidx.appcompat.app.AppCompatActivity;

import app.adapter.ClinicListAdapter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.base.BaseActivity;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;

import app.data.RealmController;

import in.lanbemex.android.firebase.FirestoreManager;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmResults;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import app.clinic3.Clinic;
import app.clinic3.Doctor;

import app.clinic2.NetworkUtils;

import app.util.AppUtils;
import app.util.SubscriptionManager;

public class ClinicListActivity extends BaseActivity {

    /**
     * Bottom sheet with two buttons that open URLs, taken from string resources, through
     * ACTION_VIEW. It opens fully expanded.
     */
    public static class OnlineAppointmentSheet extends BottomSheetDialogFragment {

        private void onHowToClicked(View view) {
            final Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(getString(R.string.text_appointment_details_how_to)));
            startActivity(intent);
        }

        private void onGuideClicked(View view) {
            final Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(getString(R.string.text_appointment_details_guide)));
            startActivity(intent);
        }

        /**
         * Looks up the Material sheet container by its design_bottom_sheet id. If it is absent,
         * the sheet keeps its default state instead of being expanded.
         */
        public static void expandBottomSheet(DialogInterface dialogInterface) {
            final BottomSheetDialog bottomSheetDialog = (BottomSheetDialog) dialogInterface;
            final View bottomSheetInternal = bottomSheetDialog.findViewById(R.id.design_bottom_sheet);
            if (bottomSheetInternal == null) {
                return;
            }

            BottomSheetBehavior.from(bottomSheetInternal).setState(BottomSheetBehavior.STATE_EXPANDED);
        }

        /**
         * Uses the class simple name as the fragment tag.
         */
        public static void showSheet(AppCompatActivity host) {
            final BottomSheetDialogFragment onlineAppointmentFragment = new OnlineAppointmentSheet();
            onlineAppointmentFragment.show(host.getSupportFragmentManager(), OnlineAppointmentSheet.class.getSimpleName());
        }

        @Override
        public void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setStyle(STYLE_NORMAL, R.style.TransparentBottomSheetDialogTheme);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            final View v = inflater.inflate(R.layout.fragment_online_appointment, container, false);

            final Button buttonHowTo = (Button) v.findViewById(R.id.buttonOnlineAppointmentHowTo);
            final Button buttonGuide = (Button) v.findViewById(R.id.buttonOnlineAppointmentGuide);

            buttonHowTo.setOnClickListener((view) -> onHowToClicked(view));
            buttonGuide.setOnClickListener((view) -> onGuideClicked(view));

            // The expand runs on each show, so the sheet never first appears partly collapsed.
            getDialog().setOnShowListener(
                    dialogInterface -> expandBottomSheet(dialogInterface));

            return v;
        }

        @Override
        public void onStart() {
            super.onStart();
            // A positive bottom_sheet_width dimen sets the width, and zero or less falls back to
            // MATCH_PARENT. The height always fills the window.
            if (getDialog() != null) {
                final int width = getResources().getDimensionPixelSize(R.dimen.bottom_sheet_width);
                getDialog().getWindow().setLayout(width > 0 ? width : WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            }
        }

    }

    /**
     * Replaced on each setClinics call; onActivityResult uses it to redraw the list.
     */
    public ClinicListAdapter clinicAdapter;
    public RecyclerView clinicRecyclerView;

    /**
     * Runs only for doctors. A repair happens only when the doctor's clinic list has more entries
     * than there are Clinic rows, which means some clinic is linked more than once. For example, 2
     * rows and the list [A, B, A] gives 2 < 3, and the list is rebuilt as [A, B]. Any exception,
     * such as a missing doctor, is swallowed, and an open transaction is rolled back.
     */
    public static void fixDuplicateClinics(final Context context) {
        if (!AppUtils.isDoctor()) {
            return;
        }

        Realm realm = Realm.getDefaultInstance();
        try {
            final Doctor doctor = RealmController.getInstance().getDoctor(realm);

            if (realm.where(Clinic.class).count() >= doctor.getClinics().size()) {
                return;
            }

            realm.beginTransaction();

            // Clinics are treated as duplicates when they share uploadedAt. The first clinic with
            // each value is kept in its original order, and only the map keys are checked.
            Map<Long, Clinic> uniqueUploadedAt = new HashMap<>();
            RealmList<Clinic> uniqueClinics = new RealmList<>();

            for (Clinic clinic : doctor.getClinics()) {
                if (uniqueUploadedAt.containsKey(clinic.getUploadedAt())) {
                    continue;
                }

                uniqueClinics.add(clinic);
                uniqueUploadedAt.put(clinic.getUploadedAt(), clinic);
            }

            doctor.setClinics(uniqueClinics);
            realm.commitTransaction();

            Toast.makeText(context, "DB Fixed for Duplicate Clinics.", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            if (realm.isInTransaction()) {
                realm.cancelTransaction();
            }
        } finally {
            realm.close();
        }
    }

    private void onSyncNowClicked(View view) {
        syncClinicsInBackground();
    }

    /**
     * LENGTH_INDEFINITE plus the no-swipe behavior keeps the message up until its Sync Now action,
     * which reruns syncClinicsInBackground.
     */
    private void showClinicRequiredSnackbar() {
        Snackbar.make(clinicRecyclerView,
                R.string.error_clinic_required,
                Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.action_sync_now, view -> onSyncNowClicked(view))
                .setBehavior(new BaseTransientBottomBar.Behavior() {
                    // the snackbar can't be swiped away
                    @Override
                    public boolean canSwipeDismissView(View child) {
                        return false;
                    }
                })
                .show();
    }

    /**
     * Runs on an AsyncTask thread and so opens its own Realm instance, because Realm instances are
     * tied to their thread. The first pass claims clinics that no doctor lists, matched by
     * uploadedAt. A doctor found through a claimed clinic replaces `doctor`, so later unclaimed
     * clinics attach to that doctor. If no doctor row exists, the attach throws inside the try and
     * is rolled back. Attached clinics stay in unclaimedClinics and are still fetched below.
     */
    private void syncClinicsWithRealm() {
        final Realm realm = Realm.getDefaultInstance();

        final RealmResults<Clinic> clinics = realm.where(Clinic.class).findAll();

        final RealmList<Clinic> unclaimedClinics = new RealmList<>();
        // The database holds one doctor row, so an unclaimed clinic listed before any claimed one
        // still has a doctor to be attached to.
        Doctor doctor = realm.where(Doctor.class).findFirst();

        for (Clinic clinic: clinics) {
            Doctor doctorWithClinic = realm.where(Doctor.class)
                    .equalTo("clinics.uploadedAt", clinic.getUploadedAt())
                    .findFirst();
            if (doctorWithClinic == null) {
                unclaimedClinics.add(clinic);

                // Attaches the unclaimed clinic to the doctor. A failure
                // rolls back only this clinic's transaction, and the loop continues.
                try {
                    realm.beginTransaction();
                    RealmList<Clinic> clinicsList = doctor.getClinics();
                    clinicsList.add(clinic);
                    doctor.setClinics(clinicsList);
                    realm.commitTransaction();
                } catch (Exception e) {
                    if (realm.isInTransaction()) {
                        realm.cancelTransaction();
                    }
                }
            } else {
                doctor = doctorWithClinic;
            }
        }

        // Every clinic already belonged to a doctor, so there is nothing to fetch; each early exit
        // closes the realm itself.
        if (unclaimedClinics.isEmpty()) {
            realm.close();
            return;
        }

        // Offline: the snackbar is posted to the UI thread because views may only be touched
        // there.
        if (!NetworkUtils.isConnected()) {
            runOnUiThread(() -> ClinicListActivity.this.showClinicRequiredSnackbar());
            realm.close();
            return;
        }

        for (Clinic clinic: unclaimedClinics) {
            // clinics without a remote id can't be fetched
            if (clinic.getAuditInfo() == null || clinic.getAuditInfo().getFirestoreId() == null) {
                continue;
            }

            try {
                // Gets this thread's realm. A failing clinic is logged and skipped, so the rest
                // still fetch.
                FirestoreManager.getInstance().fetchClinic(realm, clinic.getAuditInfo().getFirestoreId());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        realm.close();
    }

    /**
     * Opens the editor with ReadOnlyMode false and ClinicId 0; request code 101 is matched in
     * onActivityResult.
     */
    private void openClinicDetails(View view) {
        final Intent intent = new Intent(ClinicListActivity.this,
                ClinicDetailsActivity.class);
        final Bundle bundle = new Bundle();
        bundle.putBoolean("ReadOnlyMode", false);
        bundle.putInt("ClinicId", 0);
        intent.putExtras(bundle);
        startActivityForResult(intent, 101);
    }

    private void showOnlineAppointmentDialog(View view) {
        OnlineAppointmentSheet.showSheet(ClinicListActivity.this);
    }

    @Override
    public void hideOnlineAppointmentCard() {
        super.hideOnlineAppointmentCard();
        MaterialCardView bookOnlineAppointmentCard = (MaterialCardView) findViewById(R.id.cardBookOnlineAppointment);
        bookOnlineAppointmentCard.setVisibility(View.GONE);
    }

    /**
     * Sync runs only for doctors with an active subscription; otherwise no sync happens and the
     * offline snackbar never appears.
     */
    public final void syncClinicsInBackground() {
        if (!SubscriptionManager.getInstance().isActive()) {
            return;
        }

        if (!AppUtils.isDoctor()) {
            return;
        }

        AsyncTask.execute(() -> syncClinicsWithRealm());
    }

    /**
     * Builds a fresh adapter over the live results each time. A failure is printed and the
     * previous adapter stays in place.
     */
    public void setClinics(RealmResults<Clinic> clinics) {
        try {
            clinicAdapter = new ClinicListAdapter(ClinicListActivity.this, clinics);
            clinicRecyclerView.setAdapter(clinicAdapter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Redraws on any result code, including a cancelled edit. This relies on clinicAdapter
        // having been set in onCreate.
        if (requestCode == 101) {
            clinicAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_clinic_list);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ExtendedFloatingActionButton fab =(ExtendedFloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener((view) -> openClinicDetails(view));

        clinicRecyclerView = (RecyclerView) findViewById(R.id.clinic_list);

        RealmController.getInstance().getRealm();

        // The layout manager is set before setClinics attaches the adapter.
        setupRecyclerView();

        RealmResults<Clinic> clinicList = RealmController.getInstance().getAllClinics();
        Log.i("ClinicListActivity", "Total Clinic Count: " + clinicList.size());

        setClinics(clinicList);

        MaterialCardView bookOnlineAppointmentCard = (MaterialCardView) findViewById(R.id.cardBookOnlineAppointment);
        bookOnlineAppointmentCard.setOnClickListener((view) -> showOnlineAppointmentDialog(view));

        // Callers can pass showEClinicDialog to open the online-appointment sheet straight away.
        final boolean showEClinicDialog = getIntent().getBooleanExtra("showEClinicDialog", false);

        if (showEClinicDialog) {
            OnlineAppointmentSheet.showSheet(this);
        }

        // The sync is only queued here, so fixDuplicateClinics runs on the main thread while it
        // may be in progress, each using its own Realm instance.
        syncClinicsInBackground();
        fixDuplicateClinics(getApplicationContext());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar Up arrow just finishes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public final void setupRecyclerView() {
        // Tells RecyclerView that item changes never alter its own size, so it can skip full
        // re-layouts.
        clinicRecyclerView.setHasFixedSize(true);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        clinicRecyclerView.setLayoutManager(layoutManager);
    }
}
