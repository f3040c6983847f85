/*
 * Shows one patient's visits as swipeable pages, one PatientVisitFragment per visit, and wires
 * toolbar and bottom-bar actions for history, charts, sharing, printing, a chat link and starting
 * a new visit. onCreate loads the patient from the "PatientId" extra, fills the visits list
 * through updatePageTitle, and builds VisitPagerAdapter. Page positions depend on the static
 * blankVisitAdded flag: when it is set, position 0 is an empty new-visit page and position k shows
 * visits[k-1]. All print and share paths end in shareVisit or printVisitViaStaff, which hand off
 * to PrintVisitDialog. When allowed, a background sync compares local and remote visits and offers
 * a refresh if it downloaded visits that were missed.
 */
package in.lanbemex.android;


import com.google.android.gms.tasks.Tasks;
import com.google.firebase.Timestamp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.Source;
import app.base.BaseActivity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.PhoneNumberUtils;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.lifecycle.MutableLiveData;
import androidx.viewpager.widget.ViewPager;

import app.adapter.PrescriptionPrinter;
import app.clinic.PatientVisitFragment;
import app.clinic.PrintVisitDialog;
import app.clinic2.NetworkUtils;
import app.clinic2.ReminderTemplates;
import app.clinic3.Doctor;
import app.clinic3.Invoice;
import app.clinic3.Patient;
import app.clinic3.SyncState;
import app.clinic3.Visit;
import app.data.RealmController;
import app.util.AppUtils;
import app.util.SubscriptionManager;

import com.google.android.material.bottomappbar.BottomAppBar;
import com.google.android.material.snackbar.Snackbar;

import androidx.core.content.ContextCompat;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import in.lanbemex.android.firebase.FirestoreManager;
import in.lanbemex.android.helper.LanbeMexException;
import in.lanbemex.android.in_app_billing.InAppBillingActivity2;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.Sort;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;





/**
 * The static accessors near the end expose this activity's fields to the anonymous listeners and
 * to the inner adapter, which all reach state through them.
 */
public class PatientVisitActivity extends BaseActivity {

    /**
     * Obtained from RealmController in onCreate for use on the UI thread; syncMissingVisits never
     * touches it and works with a Realm of its own on the worker thread.
     */
    public Realm realm;

    public int counter;
    public ViewPager viewPager;
    public FragmentStatePagerAdapter pagerAdapter;
    /**
     * Number of visit pages the adapter reports unless the free-plan restriction caps it at 1. It
     * equals visits.size() when there is no blank page, and grows by one when a new visit is
     * started.
     */
    public int pageCount = 1;
    /**
     * Static, so one value is shared by every instance of this activity; onCreate sets it in both
     * branches before the adapter reads it. When true, every pager position is shifted by one to
     * make room for the blank page at position 0.
     */
    public static boolean blankVisitAdded = false;
    /**
     * Realm object id of the patient, read from the "PatientId" extra; it stays 0 when the intent
     * carries no extras.
     */
    public long patientId = 0L;
    public Patient patient = null;
    /**
     * The patient's visits ordered newest first by visitDate, then visitTime. updatePageTitle
     * clears and refills it, so index 0 is always the most recent visit after a reload.
     */
    public RealmList<Visit> visits = new RealmList<>();
    /**
     * Set by the first back press on page 0 and cleared 2000 ms later by resetBackPressed.
     */
    public boolean backPressed = false;

    public TextView visitTitle;
    public ProgressBar progressBar;

    /**
     * Ways in which a visit can be printed or shared.
     */
    public enum ShareOption {
        PRINT,
        PRINT_VIA_APPS,
        PDF,
        PRINT_VIA_STAFF
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_patient_visit);

        // Restores counter when the activity is recreated; the key must match the one written in
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            counter = savedInstanceState.getInt("counter", 0);
        }

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            patientId = bundle.getLong("PatientId");
            Log.d("PatientVisitActivity", "onCreate: this.patientId = " + patientId);
        }

        final Toolbar myToolbar = findViewById(R.id.toolbar);

        setSupportActionBar(myToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        realm = RealmController.getInstance().getRealm();

        patient = RealmController.getInstance().getPatientById(patientId);

        // Without a patient nothing else can be shown. The dialog cannot be cancelled, its only
        // button finishes the activity, and the return skips all remaining setup.
        if (patient == null) {
            new androidx.appcompat.app.AlertDialog.Builder(this, R.style.CustomDialogStyle)
                    .setCancelable(false)
                    .setTitle(R.string.oops)
                    .setMessage("Patient is not attached, please go back")
                    .setPositiveButton(R.string.action_close, this::finishOnNotAttached)
                    .create()
                    .show();

            return;
        }

        getSupportActionBar().setTitle(patient.getPatientName());

        // check if there is a message to show in a snackbar
        if (getIntent().hasExtra("message")) {
            // The message comes from the launching intent and stays on screen until OK is tapped.
            Snackbar snackbar = Snackbar.make(myToolbar, getIntent().getStringExtra("message"), Snackbar.LENGTH_INDEFINITE);
            snackbar.setAction(R.string.action_ok, view -> dismissSnackbar(snackbar, view));
            snackbar.show();
        }

        // update the header stuff
        String ageStr = patient.formatAge(this);
        // Gender and age text joined by a slash, or gender alone when getAgeText returns null.
        String patientGenderAgeStr = (ageStr != null) ? patient.getGender() + "/" + ageStr : patient.getGender();
        getSupportActionBar().setSubtitle(patientGenderAgeStr);

        final BottomAppBar bar = findViewById(R.id.bottomAppBar);

        visitTitle = bar.findViewById(R.id.textViewBottomAppBarTitle);
        progressBar = bar.findViewById(R.id.progressBarVisitLoading);

        // With existing visits, updatePageTitle fills visits first so pageCount can take its size.
        // With none, the only page is the blank new-visit page, and the title says so.
        if (patient.getPrescriptionList() != null && patient.getPrescriptionList().size() > 0) {
            updatePageTitle();
            pageCount = visits.size();
            blankVisitAdded = false;
        } else {
            pageCount = 1;
            blankVisitAdded = true;
            visitTitle.setText(R.string.text_add_visit);
        }

        Log.d("PatientVisitActivity", "onCreate => NUM_PAGES :" + pageCount + " blankVisitAdded: " + blankVisitAdded);

        // Each branch reads state through the static accessors because this listener is an
        // anonymous class.
        bar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // History picker: item 0 opens PatientHistoryActivity and item 1 opens
                // ImmunizationHistoryActivity, both passing the patient's realm object id under
                // "PatientId".
                if (item.getItemId() == R.id.nav_visit_immunization) {
                    final String[] visit_immunization = {"Patient History", "Immunization History"};
                    ArrayAdapter<String> verificationStateAdapter = new ArrayAdapter<String>(PatientVisitActivity.this,
                            android.R.layout.simple_list_item_1, visit_immunization) {
                        @Override
                        public View getView(int position, View convertView, ViewGroup parent) {
                            View view = super.getDropDownView(position, convertView, parent);

                            ((TextView) view).setTextColor(Color.BLACK);

                            view.setPadding(32, 16, 32, 32);

                            return view;
                        }

                    };
                    new androidx.appcompat.app.AlertDialog.Builder(PatientVisitActivity.this, R.style.CustomDialogStyle)
                            .setTitle(R.string.text_history)
                            .setAdapter(verificationStateAdapter, (dialog, which) -> {
                                switch (which) {
                                    case 0:
                                        Intent intent = new Intent(PatientVisitActivity.this, PatientHistoryActivity.class);
                                        intent.putExtra("PatientId", getPatient(PatientVisitActivity.this).getUpdatedAtValue());
                                        startActivity(intent);
                                        break;
                                    case 1:
                                        Intent intent1 = new Intent(PatientVisitActivity.this, ImmunizationHistoryActivity.class);
                                        intent1.putExtra("PatientId", getPatient(PatientVisitActivity.this).getUpdatedAtValue());
                                        startActivity(intent1);
                                        break;
                                    default:
                                        break;
                                }
                            })
                            .create()
                            .show();

                } else if (item.getItemId() == R.id.nav_visit_charts) {
                    // This extra key is lowercase "patientId", unlike the history screens. Each
                    // receiving activity must read the exact key it is given.
                    Intent intent = new Intent(PatientVisitActivity.this, PatientChartActivity.class)
                            .putExtra("patientId", getPatient(PatientVisitActivity.this).getUpdatedAtValue());
                    startActivity(intent);
                } else if (item.getItemId() == R.id.nav_visit_pdf) {
                    // Turns the pager position into a visit index. Position 0 with a blank page
                    // has no visit and only shows a toast; otherwise one is subtracted when the
                    // blank page exists. Example: blank page plus 3 visits, position 2 reads
                    // visits[1].
                    int page = getPager(PatientVisitActivity.this).getCurrentItem();

                    if (page == 0 && blankVisitAdded) {
                        Toast.makeText(getApplicationContext(), R.string.error_print_visit_before_visit_created, Toast.LENGTH_LONG)
                                .show();
                    } else {
                        if (blankVisitAdded) {
                            page--;
                        }

                        Visit visit = getVisits(PatientVisitActivity.this).get(page);

                        if (visit == null) {
                            // print only if there is anything to print
                            Toast.makeText(getApplicationContext(), R.string.error_share_before_visit_created, Toast.LENGTH_LONG)
                                    .show();
                        } else {
                            showShareOptionsFor(PatientVisitActivity.this, visit);
                        }
                    }
                } else if (item.getItemId() == R.id.nav_visit_whatsapp) {
                    // The picker lambdas need an effectively final holder they can write into. It
                    // starts at 0 to match the first number, which is preselected in the dialog.
                    AtomicInteger selectedIndex = new AtomicInteger(0);
                    final ArrayList<String> mobileNumbers = new ArrayList<>();
                    mobileNumbers.add(getPatient(PatientVisitActivity.this).getMobileNumber());
                    // The alternate number is offered only when it is longer than five characters,
                    // so the picker appears only when both numbers are in the list.
                    if ((getPatient(PatientVisitActivity.this).getAlternateMobileOrEmpty() != null) && (getPatient(PatientVisitActivity.this).getAlternateMobileOrEmpty().length() > 5)) {
                        mobileNumbers.add(getPatient(PatientVisitActivity.this).getAlternateMobileOrEmpty());
                    }

                    if (mobileNumbers.size() == 2) {
                        androidx.appcompat.app.AlertDialog.Builder mobileNumberPickerDialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(PatientVisitActivity.this, R.style.CustomDialogStyle);
                        mobileNumberPickerDialogBuilder.setTitle(getString(R.string.action_choose_mobile_number));
                        mobileNumberPickerDialogBuilder.setCancelable(false);
                        mobileNumberPickerDialogBuilder.setSingleChoiceItems(
                                mobileNumbers.toArray(new String[mobileNumbers.size()]),
                                0,
                                (dialogInterface, i) -> {
                                    selectedIndex.set(i);
                                    Log.d("PatientVisitActivity", "Selected Currency: " + i);
                                }

                        );
                        mobileNumberPickerDialogBuilder.setPositiveButton(getString(R.string.action_set), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                                Log.d("PatientVisitActivity", "Selected Form: " + i);

                                // Prepends the calling code for the clinic's country and strips
                                // separators, then opens a chat URL with a greeting that names the
                                // patient.
                                String mobileNumberStr = PhoneNumberUtils.stripSeparators(ReminderTemplates.getCallingCode(RealmController.getInstance().getClinic().getCountry()) + mobileNumbers.get(selectedIndex.get()));
                                String url = String.format(Locale.getDefault(), "https://wa.me/%s?text=Hello %s,\n", mobileNumberStr, getPatient(PatientVisitActivity.this).getPatientName());
                                Intent i1 = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                startActivity(i1);
                            }
                        });
                        mobileNumberPickerDialogBuilder.setNegativeButton(getString(R.string.action_cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        });
                        androidx.appcompat.app.AlertDialog dialog = mobileNumberPickerDialogBuilder.create();
                        dialog.show();
                    } else if ((getPatient(PatientVisitActivity.this).getMobileNumber() != null) && (getPatient(PatientVisitActivity.this).getMobileNumber().length() > 5)) {
                        String mobileNumberStr = PhoneNumberUtils.stripSeparators(ReminderTemplates.getCallingCode(RealmController.getInstance().getClinic().getCountry()) + getPatient(PatientVisitActivity.this).getMobileNumber());
                        String url = String.format(Locale.getDefault(), "https://wa.me/%s?text=Hello %s,\n", mobileNumberStr, getPatient(PatientVisitActivity.this).getPatientName());
                        Intent i1 = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(i1);
                    } else {
                        // No usable number: this dialog's Close button finishes the whole
                        // activity, not just the dialog.
                        new androidx.appcompat.app.AlertDialog.Builder(PatientVisitActivity.this, R.style.CustomDialogStyle)
                                .setCancelable(false)
                                .setTitle(R.string.app_name)
                                .setMessage(getString(R.string.msg_mobile_number_missing) + " " + getPatient(PatientVisitActivity.this).getPatientName())
                                .setPositiveButton(R.string.action_close, (dialog1, which) -> finish())
                                .create()
                                .show();
                    }
                } else if (item.getItemId() == R.id.nav_visit_print) {
                    // Same position-to-index mapping as the share action above.
                    int page = getPager(PatientVisitActivity.this).getCurrentItem();

                    if (page == 0 && blankVisitAdded) {
                        Toast.makeText(getApplicationContext(), R.string.error_print_visit_before_visit_created, Toast.LENGTH_LONG)
                                .show();
                    } else {
                        if (blankVisitAdded) {
                            page--;
                        }

                        Visit visit = getVisits(PatientVisitActivity.this).get(page);

                        if (visit == null) {
                            // print only if there is anything to print
                            Toast.makeText(getApplicationContext(), R.string.error_print_visit_before_visit_created, Toast.LENGTH_LONG)
                                    .show();
                        } else {
                            // Free plans go through shareVisit with the PRINT option. Paid plans
                            // open PatientChartActivity2 when the vitals-charts print section is
                            // checked, passing the share option by its name, and otherwise print
                            // at once with PrescriptionPrinter and AppUtils.syncRetryCount.
                            if (!SubscriptionManager.getInstance().isPaidPlan()) {
                                shareVisitFor(PatientVisitActivity.this, visit, false, ShareOption.PRINT);
                            } else {
                                if (PrintVisitDialog.PrintSection.VITALS_CHARTS.isChecked()) {
                                    Intent intent = new Intent(PatientVisitActivity.this, PatientChartActivity2.class)
                                            .putExtra("patientId", getPatient(PatientVisitActivity.this).getUpdatedAtValue())
                                            .putExtra("visitId", visit.getId())
                                            .putExtra("shareOption", ShareOption.PRINT.name());
                                    startActivity(intent);
                                } else {
                                    PrescriptionPrinter prescriptionPrinter = new PrescriptionPrinter(PatientVisitActivity.this, getPatient(PatientVisitActivity.this), visit, AppUtils.syncRetryCount, null, null);
                                    prescriptionPrinter.printPrescription();
                                }
                            }
                        }
                    }
                }
                return true;
            }
        });

        viewPager = findViewById(R.id.pagerPatientVisit);

        // Instantiate a PagerAdapter.
        pagerAdapter = new VisitPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);

        viewPager.setPageTransformer(true, new ZoomOutPageTransformer());

        // Apply Check if Restricted
        long visitCount = RealmController.getInstance().countPatientVisits(null);

        // The threshold is four times AppUtils.pendingCount over all visits. With a limit of 10,
        // the 41st visit trips it. The adapter then reports a single page, and the past-visits
        // notice stays until OK is tapped.
        if (!SubscriptionManager.getInstance().isPaidPlan() && visitCount > 4 * AppUtils.pendingCount) {
            SubscriptionManager.getInstance().onPastVisitsRestricted();
            Snackbar snackbar = Snackbar.make(myToolbar, "View Past Visits with Paid Plan", Snackbar.LENGTH_INDEFINITE);
            snackbar.setAction(R.string.action_ok, v -> dismissPaidPlanSnackbar(snackbar, v));
            snackbar.show();
        } else {
            Snackbar.make(myToolbar, getString(R.string.msg_scroll_left_to_view_past_visits), Snackbar.LENGTH_LONG)
                    .show();
        }

        // Keeps the bottom title in step with swipes using the same index shift. Example: blank
        // page plus 3 visits, position 2 shows "2 of 3" with the 2 highlighted.
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int i) {
                if (i == 0 && blankVisitAdded) {
                    getVisitTitle(PatientVisitActivity.this).setText(R.string.text_add_visit);
                } else {
                    if (blankVisitAdded) {
                        i--;
                    }

                    getVisitTitle(PatientVisitActivity.this).setText(AppUtils.boldMatchingText(String.format(Locale.getDefault(), "%d of %d", i + 1, getVisits(PatientVisitActivity.this).size()),
                            Integer.toString(i + 1)));
                }
            }
        });

        // Hidden by default, and shown only when the newest invoice by dateTime has a positive
        // balance.
        final TextView visitOutStandingBalanceTextView = findViewById(R.id.textPatientVisitOutstandingBalance);
        visitOutStandingBalanceTextView.setVisibility(View.GONE);
        if ((patient.getAppointmentList() != null) && (patient.getAppointmentList().size() > 0)) {
            final Invoice invoice = patient.getAppointmentList().sort("dateTime", Sort.DESCENDING).first(); // not nullable result

            if (invoice.getNewBalance() > 0) {
                visitOutStandingBalanceTextView.setVisibility(View.VISIBLE);

                // "##.##" keeps at most two decimals and drops trailing zeros, so 80.0 prints as
                // "80" and 1234.5 as "1234.5".
                NumberFormat keyValueFormat = new DecimalFormat("##.##");
                visitOutStandingBalanceTextView.setText(String.format(Locale.getDefault(), "Outstanding Balance: %s %s", RealmController.getInstance().getConfig().getDoctor().getAddress(),
                        keyValueFormat.format(invoice.getNewBalance())));
            }
        }

        // Null means no sync was started (not a doctor account, no premium plan, or no network).
        // In that case the title stays visible and no progress bar appears.
        MutableLiveData<Boolean> mutableIsSuccess1 = startMissingVisitSync(patientId);

        // Show a ProgressBar while the missing visits are synced
        if (mutableIsSuccess1 != null) {
            visitTitle.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);

            // The result is produced on a background thread, so the UI changes are posted with
            // runOnUiThread. The title returns in every case, and only a true result, meaning
            // visits were downloaded, offers the refresh action.
            mutableIsSuccess1.observe(this, isSuccess1 -> {
                Log.d("PatientVisitActivity", "onCreate: isSuccess1: " + isSuccess1);

                runOnUiThread(() -> {
                    Log.d("PatientVisitActivity", "onCreate: isSuccess2: " + isSuccess1);

                    visitTitle.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                    mutableIsSuccess1.removeObservers(this);

                    if (!isSuccess1) return;

                    Snackbar.make(visitTitle,
                            "Some Visits were Updated, Refresh to see them.",
                            Snackbar.LENGTH_INDEFINITE)
                            .setAction(R.string.text_refresh, v -> {
                                restartActivity();
                            })
                            .show();
                });
            });
        }
    }

    /**
     * Relaunches with the same intent, and so the same PatientId extra, then finishes this
     * instance so the new one rebuilds the visit list from Realm.
     */
    private void restartActivity() {
        startActivity(getIntent());
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_patient_visit, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Home finishes the activity.
        if (id == android.R.id.home) {
            finish();
        }
        else if (id == R.id.action_print_visit) {
            // Toolbar print uses the same position mapping as the bottom bar, but always goes
            // through shareVisit with PRINT, whatever the plan.
            int page = viewPager.getCurrentItem();

            if (page == 0 && blankVisitAdded) {
                Toast.makeText(getApplicationContext(), R.string.error_print_visit_before_visit_created, Toast.LENGTH_LONG)
                        .show();
            } else {
                if (blankVisitAdded) {
                    page--;
                }

                Visit visit = visits.get(page);

                if (visit == null) {
                    // print only if there is anything to print
                    Toast.makeText(getApplicationContext(), R.string.error_print_visit_before_visit_created, Toast.LENGTH_LONG)
                            .show();
                } else {
                    shareVisit(visit, false, ShareOption.PRINT);
                }
            }
        }
        else if (id == R.id.action_new_visit) {
            // Only one blank page may exist, so a repeat request adds no page and returns after
            // the pager call with position 0.
            if (blankVisitAdded) {
                viewPager.setCurrentItem(0, true);
                return true;
            } else {
                // Reloads visits before adding the blank page. A new adapter is set because every
                // existing position now maps to a different visit.
                updatePageTitle();
                pageCount++;
                blankVisitAdded = true;
                pagerAdapter = new VisitPagerAdapter(getSupportFragmentManager());
                viewPager.setAdapter(pagerAdapter);

                // Apply Check if Restricted

                long visitCount = RealmController.getInstance().countPatientVisits(null);

                // Same restriction threshold as onCreate, but this notice is short-lived. In both
                // branches the title switches to the add-visit text.
                if (!SubscriptionManager.getInstance().isPaidPlan() && visitCount > 4 * AppUtils.pendingCount) {
                    Snackbar.make(viewPager,
                            "View Past Visits with Paid Plan",
                            Snackbar.LENGTH_LONG)
                            .show();
                    visitTitle.setText(R.string.text_add_visit);
                } else {
                    Snackbar.make(viewPager,
                            getString(R.string.msg_scroll_left_to_view_past_visits),
                            Snackbar.LENGTH_LONG)
                            .show();
                    visitTitle.setText(R.string.text_add_visit);
                }
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Reloads the visits of the patient and updates the page title.
     */

    public void updatePageTitle() {
        if (visits.size() > 0) {
            visits.clear();
        }

        visits.addAll(patient.getPrescriptionList().sort(new String[]{"visitDate", "visitTime"}, new Sort[]{Sort.DESCENDING, Sort.DESCENDING}));

        int pageNumber = 0;

        if (viewPager != null) {
            pageNumber = viewPager.getCurrentItem();
        }

        // Example: no blank page, 5 visits, current page 1 gives "2 of 5". With a blank page, the
        // same page 1 gives "1 of 5".
        if (pageNumber == 0 && blankVisitAdded) {
            visitTitle.setText(R.string.text_add_visit);
        } else {
            if (blankVisitAdded) {
                pageNumber--;
            }

            visitTitle.setText(AppUtils.boldMatchingText(String.format(Locale.getDefault(), "%d of %d", pageNumber + 1, visits.size()),
                    Integer.toString(pageNumber + 1)));
        }

    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // save the current count if the activity is destroyed in background
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putInt("counter", counter);
    }

    /**
     * Pages moving left keep the default slide. The page on the right stays in place while it
     * fades and shrinks; pages more than one width away are made fully transparent.
     */
    public static class ZoomOutPageTransformer implements ViewPager.PageTransformer {
        private static final float MIN_SCALE = 0.75f;

        @Override
        public void transformPage(View view, float position) {
            int pageWidth = view.getWidth();

            if (position < -1) { // [-Infinity,-1)
                // This page is way off-screen to the left.
                view.setAlpha(0);
            } else if (position <= 0) { // [-1,0]
                // Use the default slide transition for the page moving to the left
                view.setAlpha(1f);
                view.setTranslationX(0f);
                view.setScaleX(1f);
                view.setScaleY(1f);

            } else if (position <= 1) { // (0,1]
                // Fade the page out.
                view.setAlpha(1 - position);

                // Counteract the default slide transition
                view.setTranslationX(pageWidth * -position);

                // Scale the page down (between MIN_SCALE and 1)
                float scaleFactor = MIN_SCALE
                        + (1 - MIN_SCALE) * (1 - Math.abs(position));
                // Example: at position 0.5, alpha is 0.5, translationX is minus half the page
                // width, and the scale is 0.75 + 0.25 × 0.5 = 0.875.
                view.setScaleX(scaleFactor);
                view.setScaleY(scaleFactor);
            } else { // (1,+Infinity]
                // This page is way off-screen to the right.
                view.setAlpha(0);
            }
        }
    }

    /**
     * Builds one PatientVisitFragment per position, using the same blank-page offset as the rest
     * of the activity.
     */
    public class VisitPagerAdapter extends FragmentStatePagerAdapter {
        public VisitPagerAdapter(FragmentManager fragmentManager) {
            // behavior 1: only the current fragment is resumed
            super(fragmentManager, 1);
        }

        @Override
        public Fragment getItem(int position) {
            Log.i("PatientVisitActivity", "getItem: Position: " + position);
            // The blank page gets visitId 0. Otherwise it uses visits[position - 1] when the blank
            // page exists and visits[position] when it does not. Example: with a blank page,
            // position 1 is the newest visit.
            long visitId = (blankVisitAdded && position == 0)? 0L :
                    (blankVisitAdded && position != 0)? getVisits(PatientVisitActivity.this).get(position - 1).getId():
                            getVisits(PatientVisitActivity.this).get(position).getId();

            Fragment mFragment = new PatientVisitFragment();
            Bundle mBundle = new Bundle();
            // The fragment's bundle carries "patientId" and "visitId"; the fragment must read
            // these same key names.
            mBundle.putLong("patientId", getPatientId(PatientVisitActivity.this));
            mBundle.putLong("visitId", visitId);
            mFragment.setArguments(mBundle);

            return mFragment;
        }

        @Override
        public int getCount() {
            // Under the free-plan restriction only position 0 is reachable: the blank page if
            // present, otherwise the newest visit. In every other case pageCount decides.
            long visitCount = RealmController.getInstance().countPatientVisits(null);

            if (!SubscriptionManager.getInstance().isPaidPlan() && visitCount > 4 * AppUtils.pendingCount) {
                return 1;
            }

            return getPageCount(PatientVisitActivity.this);
        }
    }

    /**
     * Static accessors used by the anonymous listeners and the inner adapter to read this
     * activity's fields.
     */
    public static Patient getPatient(PatientVisitActivity activity) {
        return activity.patient;
    }

    public static ViewPager getPager(PatientVisitActivity activity) {
        return activity.viewPager;
    }

    public static RealmList<Visit> getVisits(PatientVisitActivity activity) {
        return activity.visits;
    }

    public static void showShareOptionsFor(PatientVisitActivity patientVisitActivity, Visit visit) {
        patientVisitActivity.showShareOptionsFor(visit);
    }

    /**
     * Positions 0 to 3 of this list map in order to the cases in onShareOptionSelected, so the
     * string order and the switch must change together.
     */
    public final void showShareOptionsFor(Visit visit) {
        ArrayAdapter<String> printAdapter = new ArrayAdapter<String>(
                getApplicationContext(),
                android.R.layout.simple_list_item_1,
                new String[]{getString(R.string.text_share_via_email),
                        getString(R.string.text_share_via_other_apps),
                        getString(R.string.text_print_via_apps),
                        getString(R.string.text_print_via_staff)}) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                ((TextView) view).setTextColor(Color.BLACK);

                view.setPadding(48, 16, 48, 16);

                return view;
            }
        };

        new androidx.appcompat.app.AlertDialog.Builder(PatientVisitActivity.this, R.style.CustomDialogStyle)
                .setAdapter(printAdapter, (dialog, which) -> onShareOptionSelected(visit, dialog, which))
                .create()
                .show();
    }

    /**
     * Case 0 emails a PDF, and shareVisit asks for an address if none is stored. Case 1 shares the
     * PDF through other apps, and case 2 prints via apps. Case 3 prints via staff only with a
     * receptionist plan; without one a subscribe prompt appears and nothing is printed.
     */
    private void onShareOptionSelected(Visit visit, DialogInterface dialog, int which) {
        switch (which) {
            case 0:
                shareVisit(visit, true, ShareOption.PDF);
                break;
            case 1:
                shareVisit(visit, false, ShareOption.PDF);
                break;
            case 2:
                shareVisit(visit, false, ShareOption.PRINT_VIA_APPS);
                break;
            case 3:
                if (!SubscriptionManager.getInstance().hasReceptionistPlan()) {
                    new MaterialAlertDialogBuilder(PatientVisitActivity.this)
                            .setIcon(R.mipmap.ic_launcher)
                            .setTitle(R.string.text_purchase_reception)
                            .setMessage(R.string.text_you_not_subscribed_to_receptionist_features)
                            .setPositiveButton(R.string.text_subscribe_now, PatientVisitActivity.this::openSubscription)
                            .setNegativeButton(R.string.action_cancel, null)
                            .create()
                            .show();

                    return;
                }
                printVisitViaStaff(visit, ShareOption.PRINT_VIA_STAFF);
                break;
        }
    }

    /**
     * Billing opens only for doctor accounts; for others the button starts nothing.
     */
    private void openSubscription(DialogInterface dialogInterface, int i) {
        if (AppUtils.isDoctor()) {
            Intent intent = new Intent(PatientVisitActivity.this, InAppBillingActivity2.class);
            startActivity(intent);
        }
    }

    public static void dismissPaidPlanSnackbar(Snackbar snackbar, View v) {
        snackbar.dismiss();
    }

    public static void dismissSnackbar(Snackbar snackbar, View v) {
        snackbar.dismiss();
    }

    private void finishOnAccessDenied(DialogInterface dialogInterface, int i) {
        finish();
    }

    /**
     * Static entry point so the anonymous listeners can start a share or print.
     */
    public static void shareVisitFor(PatientVisitActivity activity, Visit visit, boolean shouldShareViaEmail, ShareOption option) {

        activity.shareVisit(visit, shouldShareViaEmail, option);
    }

    /**
     * A null visit shows a toast and stops. If email sharing is requested and the patient has no
     * email, a dialog asks for one. Otherwise patient, visit and option go to
     * PrintVisitDialog.showPrintDialog.
     */
    public final void shareVisit(Visit visit, boolean shouldShareViaEmail, ShareOption option) {
        if (visit == null) {
            Toast.makeText(getApplicationContext(), getString(R.string.msg_nothing_to_print), Toast.LENGTH_SHORT).show();
            return;
        }
        // check if email exists else show a dialog to input
        if ((shouldShareViaEmail) && ((patient.getEmail() == null) || (patient.getEmail().isEmpty()))) {
            final TextView tv = new TextView(getApplicationContext());

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);

            params.setMargins(15, 0, 15, 0);
            tv.setLayoutParams(params);
            tv.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorBlack));
            tv.setTextSize(16);
            tv.setText(R.string.text_patient_no_email);

            // A divider one pixel high between the message and the input field.
            View view = new View(getApplicationContext());

            params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    1 // 1 is for 1px
            );
            params.setMargins(0, 15, 0, 5);
            view.setLayoutParams(params);

            final EditText et = new EditText(getApplicationContext());

            LinearLayout.LayoutParams etParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);

            et.setLayoutParams(etParams);
            et.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorBlack));
            et.setHint(R.string.text_enter_patient_email);
            et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

            final LinearLayout line = new LinearLayout(getApplicationContext());
            final LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            line.setLayoutParams(lineParams);
            line.setPadding(20, 20, 20, 20);
            line.setOrientation(LinearLayout.VERTICAL);
            line.addView(tv);
            line.addView(view);
            line.addView(et);

            new androidx.appcompat.app.AlertDialog.Builder(this, R.style.CustomDialogStyle)
                    .setView(line)
                    .setPositiveButton(R.string.action_set, (dialog, which) -> {
                        String str = et.getText().toString().trim();
                        // Empty or malformed input only shows a toast and leaves the patient's
                        // email unchanged.
                        if (!TextUtils.isEmpty(str) && Patterns.EMAIL_ADDRESS.matcher(str).matches()) {
                            try {
                                RealmController.getInstance().updatePatientEmail(patient, str);
                            } catch (LanbeMexException e) {
                                e.printStackTrace();
                                Toast.makeText(getApplicationContext(), "Cannot save e-mail", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(getApplicationContext(), R.string.error_invalid_email, Toast.LENGTH_SHORT).show();
                        }

                        // Calls shareVisit again with the same arguments whether or not the save
                        // worked. After a save the email check passes and the visit is shared;
                        // otherwise the prompt reappears until an email is stored or Close is
                        // tapped.
                        shareVisit(visit, shouldShareViaEmail, option);
                    })
                    .setNegativeButton(R.string.action_close, PatientVisitActivity::dismissDialog)
                    .create()
                    .show();
        } else {
            // print or share the visit
            PrintVisitDialog.showPrintDialog(this, patient, visit, option);
        }
    }

    public static void dismissDialog(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
    }

    /**
     * Same null guard as shareVisit but never asks for an email; it always passes the given option
     * to showPrintDialog.
     */
    public final void printVisitViaStaff(Visit visit, ShareOption option) {
        if (visit == null) {
            Toast.makeText(getApplicationContext(), getString(R.string.msg_nothing_to_print), Toast.LENGTH_SHORT).show();
            return;
        }
        PrintVisitDialog.showPrintDialog(this, patient, visit, option);
    }

    @Override
    public void showAccessDenied() {
        super.showAccessDenied();

        new androidx.appcompat.app.AlertDialog.Builder(PatientVisitActivity.this, R.style.CustomDialogStyle)
                .setCancelable(false)
                .setTitle(R.string.app_name)
                .setMessage(R.string.error_access_denied_receptionist)
                .setPositiveButton(R.string.action_close, this::finishOnAccessDenied)
                .create()
                .show();
    }

    public static int getPageCount(PatientVisitActivity activity) {
        return activity.pageCount;
    }

    public static TextView getVisitTitle(PatientVisitActivity activity) {
        return activity.visitTitle;
    }

    public static long getPatientId(PatientVisitActivity activity) {
        return activity.patientId;
    }

    private void finishOnNotAttached(DialogInterface dialogInterface, int i) {
        finish();
    }

    @Override
    public void onBackPressed() {
        if (viewPager.getCurrentItem() == 0) {
            // On the first page, a second back press within 2 seconds closes the activity.
            if (backPressed) {
                super.onBackPressed();
            } else {
                backPressed = true;
                Toast.makeText(this, getString(R.string.msg_back_button_double_press), Toast.LENGTH_SHORT).show();
                // Posted on this thread's looper, so the 2000 ms window for the second press is
                // measured from the first press.
                new Handler().postDelayed(PatientVisitActivity.this::resetBackPressed, 2000);
            }
        } else {
            // Otherwise, select the previous step.
            viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
        }
    }

    private void resetBackPressed() {
        backPressed = false;
    }

    /**
     * Synchronized on the activity. It returns null without starting work for non-doctor accounts,
     * non-premium plans, or no network. Otherwise it returns the MutableLiveData at once and runs
     * syncMissingVisits on the AsyncTask executor, which later calls l with true or false on it.
     */
    public final synchronized MutableLiveData<Boolean> startMissingVisitSync(long patientId) {
        // Syncs the missing visits of the patient in the background
        if (!AppUtils.isDoctor()) {
            return null;
        }

        if (!SubscriptionManager.getInstance().isPremiumPlan()) {
            return null;
        }

        if (!NetworkUtils.isNetworkAvailable(getApplicationContext())) {
            return null;
        }

        final MutableLiveData<Boolean> isSuccess = new MutableLiveData<>();
        AsyncTask.execute(() -> {
            syncMissingVisits(patientId, isSuccess);
        });

        return isSuccess;
    }

    /**
     * Looks for visits that exist remotely but were skipped locally. Every early stop throws a
     * LanbeMexException caught below, so isSuccess gets false both for errors and for nothing-to-do
     * cases; only a completed download gives true. It runs on a worker thread with its own Realm,
     * since Realm instances are confined to the thread that opened them.
     */
    public static void syncMissingVisits(long patientId, MutableLiveData<Boolean> isSuccess) {
        Realm realm = Realm.getDefaultInstance();
        try {
            if (!NetworkUtils.isInternetReachable()) {
                throw new LanbeMexException("Not connected to Internet");
            }

            final Doctor doctor = RealmController.getInstance().getDoctor(realm);

            if (doctor.getFirebaseUId() == null) {
                throw new LanbeMexException("Doctor is not uploaded yet");
            }

            final Patient patient = realm
                    .where(Patient.class)
                    .isNotNull("syncMetadata")
                    .equalTo("updatedAt", patientId)
                    .findFirst();

            if (patient == null) {
                throw new LanbeMexException("Patient is not uploaded yet");
            }

            final String doctorId = doctor.getFirebaseUId();
            final String patientId1 = patient.getAuditInfo().getFirestoreId();
            // Newest local visit that has a remote id, by createdOn. It is null when none has been
            // uploaded, and then the id comparison below is skipped.
            final Visit latestVisit = patient.getPrescriptionList()
                    .where()
                    .isNotNull("firebaseSyncTracker")
                    .isNotNull("firebaseSyncTracker.firestoreId")
                    .sort("createdOn", Sort.DESCENDING)
                    .findFirst();

            String latestVisitId = null;
            if (latestVisit != null) {
                Log.d("PatientVisitActivity", "run: latestVisit: " + latestVisit.getId());
                latestVisitId = latestVisit.getSyncMetadata().getFirestoreId();
            }

            // Tells how far the regular sync has downloaded visits; the value stays 0 when no
            // state row exists yet.
            final SyncState syncState = realm
                    .where(SyncState.class)
                    .equalTo("collectionName", FirestoreManager.FirestoreCollection.PATIENT_VISIT.getCollectionName())
                    .findFirst();

            long realmVisitDownloadedTill = 0L;
            if (syncState != null) {
                realmVisitDownloadedTill = syncState.getLastSyncTime();
            }

            final Query remoteVisits =
                    FirestoreManager.getInstance().queryPatientVisits(doctorId, patientId1);

            // Waits on this worker thread for the server's answer. Any exception from the wait
            // ends in the catch below.
            final QuerySnapshot queryDocumentSnapshots = Tasks.await(remoteVisits.get(Source.SERVER));

            if (queryDocumentSnapshots.isEmpty()) {
                throw new LanbeMexException("No Visit found for patient on firestore");
            }

            // latest Visit on Firestore
            final DocumentSnapshot snapshot = queryDocumentSnapshots.getDocuments().get(0);

            // Matching newest ids mean the device already holds the latest remote visit, so
            // nothing is downloaded.
            if ((latestVisitId != null) && (snapshot.getId().equalsIgnoreCase(latestVisitId))) {
                throw new LanbeMexException("Latest Visit is available in this device, we assume all is fine, end this fix now");
            }

            // Example: if downloadedTill is 1000 and the newest remote visit was uploaded at 1200,
            // the regular sync will still fetch it. At 900 it should already be on the device, so
            // it was missed and a full download follows.
            long firestoreDocumentUploadedAt = ((Timestamp) AppUtils.firstNonNull(snapshot.get("uploadedAt"), new Timestamp(0, 0)))
                    .toDate().getTime();

            if (firestoreDocumentUploadedAt > realmVisitDownloadedTill) {
                throw new LanbeMexException("Visit will be fetched in next sync cycle");
            }

            Log.i("PatientVisitActivity", "run: There are some missed visits, download them now");

            // Records the mismatch with these context keys; recording does not stop the download
            // that follows.
            FirebaseCrashlytics.getInstance().setCustomKey("doctorId", doctorId);
            FirebaseCrashlytics.getInstance().setCustomKey("patientId", patientId1);
            FirebaseCrashlytics.getInstance().setCustomKey("firestoreDocumentUploadedAt", firestoreDocumentUploadedAt);
            FirebaseCrashlytics.getInstance().setCustomKey("realmVisitDownloadedTill", realmVisitDownloadedTill);
            FirebaseCrashlytics.getInstance().recordException(new LanbeMexException("Patient has some Missing VISITS"));

            QuerySnapshot allVisits =  Tasks.await(FirestoreManager.getInstance().patientVisitQuery(doctorId, patientId1)
                    .get(Source.SERVER));

            if (allVisits.isEmpty()) {
                throw new LanbeMexException(String.format(Locale.getDefault(), "run: {allVisit} No Visit found for patient [%s] on firestore", patient.getPatientName()));
            }

            // Saves every remote visit of the patient, not only the missed ones, each with true as
            // the third argument.
            for (DocumentSnapshot visitDocument : allVisits.getDocuments()) {
                FirestoreManager.getInstance().savePatientVisit(realm, visitDocument, true);
            }

            isSuccess.postValue(true);
        } catch (Exception e) {
            e.printStackTrace();
            isSuccess.postValue(false);
        }

        // Closes this thread's Realm before returning, on success and failure alike.
        if (!realm.isClosed()) {
            realm.close();
        }
    }
}
