/*
 * Drives one screen whose RecyclerView switches among four modes, and the adapter's class is the
 * only record of the current mode. PatientListAdapter3 shows local Patient results,
 * PatientListAdapter2 shows outstanding VisitRecord payments, PatientListAdapter shows today's
 * CalendarEvent appointments, and PatientListAdapter4 shows a live Firestore queue for one clinic.
 * Filter fields feed RealmController queries, and the show* methods rebuild the adapter and restyle
 * fab and refreshButton. Click handlers, search, updateFilterLabel and onPrepareOptionsMenu then
 * branch on instanceof checks against that adapter. Queue mode keeps snapshot listeners in
 * listenerRegistrations, fetches patients missing locally on a background thread and posts the
 * redraw back through runOnUiThread, while launched screens report back through request codes 100,
 * 102, 103 and 111.
 */
package app.clinic;


import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;
import app.adapter.FilePrintAdapter;
import app.adapter.PatientListAdapter;
import app.adapter.PatientListAdapter2;
import app.adapter.PatientListAdapter3;
import app.adapter.PatientListAdapter4;

import analytics.Analytics;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import app.base.BaseFragment;

import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.gson.JsonObject;

import app.clinic2.FileManager;
import app.clinic2.GroupListItem;
import app.clinic2.ListItem;

import app.data.RealmController;

import okhttp3.ResponseBody;

import in.lanbemex.android.CalendarActivity;
import in.lanbemex.android.CalendarEventActivity;
import in.lanbemex.android.FamilyPatientSearchActivity;
import in.lanbemex.android.InviteActivity;
import in.lanbemex.android.ManageReceptionistActivity;
import in.lanbemex.android.LanbeMexApplication;
import in.lanbemex.android.OurProductsActivity;
import in.lanbemex.android.OutstandingPaymentReminderActivity;
import in.lanbemex.android.PatientDetailsActivity;
import in.lanbemex.android.PatientDocumentViewActivity;
import in.lanbemex.android.PatientFollowUpActivity;
import in.lanbemex.android.PatientVisitActivity;
import in.lanbemex.android.PaymentActivity;
import in.lanbemex.android.R;
import in.lanbemex.android.firebase.FirestoreManager;
import in.lanbemex.android.firebase.SyncFirestoreJobService;
import in.lanbemex.android.helper.LanbeMexException;
import in.lanbemex.android.in_app_billing.InAppBillingActivity2;
import in.lanbemex.android.rest.ApiClient;
import in.lanbemex.android.rest.ApiInterface;
import in.lanbemex.android.rest.ApiPaymentInterface;

import io.realm.Realm;
import io.realm.RealmResults;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import app.clinic3.AppointmentGroup;
import app.clinic3.CalendarEvent;
import app.clinic3.Clinic;
import app.clinic3.Doctor;
import app.clinic3.Patient;
import app.clinic3.Specialty;
import app.clinic3.VisitRecord;

import retrofit2.Call;
import retrofit2.Response;


import app.util.AppUtils;
import app.util.SubscriptionManager;

public class PatientListFragment extends BaseFragment implements PatientListAdapter3.PatientActionListener, BaseSearchDialog.SelectionListener, SearchView.OnQueryTextListener {

    /**
     * Static, so every instance of this class shares one value. onQueryTextChange sets it from the
     * search text only when the search criteria is 0, and openNewPatient sends it as "PatientName".
     */
    public static String patientNameQuery = "";
    /**
     * Null until hideFeatureButtons first runs in onCreateView. The contact-support click unboxes
     * it, so that first call has to happen before any click can arrive.
     */
    public Boolean featuresRevealed;
    public TextView emptyView;
    public TextView progressText;
    public TextView currentFilterText;
    public TextView specialOfferText;
    public Button scheduleButton;
    public Button buyMorePatientsButton;
    public Button filterListButton;
    public Button dashboardButton;
    public androidx.cardview.widget.CardView trialInfoCard;
    public androidx.cardview.widget.CardView patientFilterCard;
    public ProgressBar circularProgress;
    public View appFeaturesLayout;
    public View youtubeHintLayout;
    public ImageButton clearFilterButton;
    public ProgressBar patientListProgress;
    /**
     * The base result set for PatientListAdapter3 mode. Searching narrows within it, and
     * refreshPatientList checks its size to reveal the list.
     */
    public RealmResults<Patient> patients;
    public Realm realm;
    public RecyclerView patientList;
    public ExtendedFloatingActionButton fab;
    public ExtendedFloatingActionButton refreshButton;
    public FloatingActionButton contactSupportFab;
    public FloatingActionButton waSupportFab;
    public FloatingActionButton emailSupportFab;
    public FloatingActionButton rewardsFab;
    public FloatingActionButton pricingPlansFab;
    public TextView waSupportText;
    public TextView emailSupportText;
    public TextView rewardsText;
    public TextView pricingPlansText;
    /**
     * Set by onPatientAction before any action runs. onItemsSelected reads it to apply the chosen
     * groups and then sets it back to null.
     */
    public Patient selectedPatient = null;
    /**
     * city, state and pincode come from the bundle read in onCreate and are only passed on to the
     * new-patient screen.
     */
    public String city = "";
    public String state = "";
    public String pincode = "";
    public Doctor doctor = null;
    /**
     * Null means every clinic. In queue mode it holds the clinic whose queue is shown, and onResume and
     * onRefreshListClicked use it to subscribe again.
     */
    public Clinic selectedClinic = null;
    /**
     * Row index in the clinic filter dialog, where row 0 is the all-clinics entry. Clinic k of
     * getAllClinics therefore sits at row k + 1.
     */
    public int clinicFilterIndex = 0;
    /**
     * Index into R.array.patient_filter_list and into the cases of applyDateFilter. 0 together
     * with a null selectedClinic makes the label read "Showing All Patients".
     */
    public int dateFilterIndex = 0;
    /**
     * fromDate and toDate are either both null, meaning no date bound, or both set by
     * applyDateFilter. updateFilterLabel adds the date text only when both are non-null.
     */
    public Date fromDate = null;
    public Date toDate = null;
    /**
     * Passed to getFilteredPatients and searchPatientsByCriteria. Only date-filter case 1 sets it
     * to true.
     */
    public boolean outstandingFilter = false;
    /**
     * Holds one Firestore listener registration per clinic UID. switchClinicQueue and resetFilters
     * remove every earlier entry, and onDestroy removes every entry.
     */
    public final Map<String, ListenerRegistration> listenerRegistrations = new HashMap<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Copies City, State and Pincode from getArguments() when it is non-null, then logs a screen view
        // under this class's simple name.
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            city = getArguments().getString("City");
            state = getArguments().getString("State");
            pincode = getArguments().getString("Pincode");
        }
        Analytics.getInstance(getContext())
                .logScreenView(PatientListFragment.class.getSimpleName());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Builds every view and listener for the screen. The order matters: buttons are looked up
        // before the handlers that restyle them, the adapter is set before updateFilterLabel reads
        // its type, and views are found before updateTrialInfo touches them.
        View rootView = inflater.inflate(R.layout.fragment_patientlist_list, container, false);

        this.setHasOptionsMenu(true);

        if (getActivity() != null)
            getActivity().setTitle(getActivity().getApplicationContext().getString(R.string.nav_patients));

        realm = RealmController.getInstance().getRealm();
        doctor = RealmController.getInstance().getDoctor();

        fab = rootView.findViewById(R.id.fab);

        fab.setOnClickListener(this::onAddPatientClicked);

        refreshButton = rootView.findViewById(R.id.buttonRefreshList);

        refreshButton.setOnClickListener(this::onRefreshListClicked);

        contactSupportFab = (FloatingActionButton) rootView.findViewById(R.id.contact_support_fab);
        waSupportFab = (FloatingActionButton) rootView.findViewById(R.id.wa_support_fab);
        emailSupportFab = (FloatingActionButton) rootView.findViewById(R.id.email_support_fab);
        rewardsFab = (FloatingActionButton) rootView.findViewById(R.id.myrewards_fab);
        pricingPlansFab = (FloatingActionButton) rootView.findViewById(R.id.pricing_plans_fab);
        waSupportText = rootView.findViewById(R.id.wa_support_action_text);
        emailSupportText = rootView.findViewById(R.id.email_support_action_text);
        rewardsText = rootView.findViewById(R.id.myrewards_action_text);
        pricingPlansText = rootView.findViewById(R.id.pricing_plans_action_text);

        // Runs before the contact-support listener can fire, so featuresRevealed already holds
        // Boolean.FALSE when it is unboxed in the toggle below.
        hideFeatureButtons();

        contactSupportFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                // Toggles the four extra support and pricing buttons and their labels. Each of the
                // buttons also hides the whole group after it acts.
                if (!featuresRevealed) {
                    showFeatureButtons();

                } else {
                    hideFeatureButtons();
                }
            }
        });

        waSupportFab.setOnClickListener(new View.OnClickListener() {

            private void openWhatsApp(DialogInterface dialog, int which) {

                // Opens a chat link with a prefilled message through an ACTION_VIEW intent once
                // the user confirms the dialog.
                String appUrl = "https://wa.me/15555550100/?text=Hi%20Support%20Team%2C%20I%20have%20questions%20related%20to%20zip%20app";
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(appUrl));
                startActivity(intent);

            }

            @Override
            public void onClick(View view) {

                new com.google.android.material.dialog.MaterialAlertDialogBuilder(getActivity())
                        .setTitle(R.string.text_contact_support)
                        .setIcon(R.drawable.logo)
                        .setMessage(R.string.text_contact_support_message)
                        .setPositiveButton(R.string.action_ok, this::openWhatsApp)
                        .setNegativeButton(R.string.action_cancel, null)
                        .create()
                        .show();

                hideFeatureButtons();
            }
        });

        emailSupportFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_SENDTO);
                intent.setData(Uri.parse("mailto:")); // only email apps should handle this
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.text_support_link)});
                intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.title_lanbemex_support));

                startActivity(intent);
                hideFeatureButtons();
            }
        });

        rewardsFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only users that are not free are sent to InviteActivity. Free users get an
                // informational dialog with no buttons set here.
                if (!SubscriptionManager.getInstance().isFreeUser())
                    startActivity(new Intent(getActivity(), InviteActivity.class));
                else
                    new AlertDialog.Builder(getActivity())
                            .setIcon(R.mipmap.ic_launcher)
                            .setTitle(R.string.app_name)
                            .setMessage(R.string.text_signup_withEmail_Rewards)

                            .create()
                            .show();
                hideFeatureButtons();
            }
        });

        pricingPlansFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getActivity(), InAppBillingActivity2.class));
                hideFeatureButtons();
            }
        });

        patientListProgress = (ProgressBar) rootView.findViewById(R.id.progressBarPatientList);
        patientList = (RecyclerView) rootView.findViewById(R.id.patient_list);
        // Must run before showPatientList so that a layout manager is in place when the first
        // adapter is attached.
        configureLayoutManager();

        // Loads patients for every clinic, since the clinic argument is null. The same call with
        // true is used below and in updateTrialInfo to decide whether the empty-state layout is
        // shown.
        patients = RealmController.getInstance().getPatientsForClinic(null, false);

        // Runs before trialInfoCard and the other views below are looked up. This is fine because
        // showPatientList only touches refreshButton, fab and the list, which are already set.
        showPatientList(patients, null);

        trialInfoCard = (androidx.cardview.widget.CardView) rootView.findViewById(R.id.cardviewTrialInfo);
        trialInfoCard.setVisibility(View.GONE);
        appFeaturesLayout = rootView.findViewById(R.id.layoutAppFeatures);
        youtubeHintLayout = rootView.findViewById(R.id.layoutYoutubeTutorialHint);
        patientFilterCard = (androidx.cardview.widget.CardView) rootView.findViewById(R.id.cardPatientFilterView);
        currentFilterText = (TextView) rootView.findViewById(R.id.textViewCurrentFilter);
        clearFilterButton = (ImageButton) rootView.findViewById(R.id.buttonClearFilter);
        circularProgress = rootView.findViewById(R.id.circularProgressBar);
        emptyView = rootView.findViewById(R.id.patient_list_empty_view);
        progressText = rootView.findViewById(R.id.textViewProgress);
        specialOfferText = rootView.findViewById(R.id.textSpecialOffer);

        buyMorePatientsButton = rootView.findViewById(R.id.btnBuyMorePatients);

        buyMorePatientsButton.setOnClickListener(this::onBuyMoreClicked);

        // Needs trialInfoCard, circularProgress, progressText and specialOfferText, all found
        // above, and catches any exception itself.
        updateTrialInfo();

        // Runs after showPatientList so that the label reflects the PatientListAdapter3 mode and
        // the default filters.
        updateFilterLabel();

        scheduleButton = (Button) rootView.findViewById(R.id.buttonPatientListViewSchedule);

        filterListButton = (Button) rootView.findViewById(R.id.buttonPatientListFilterList);

        dashboardButton = (Button) rootView.findViewById(R.id.buttonPatientListDashboard);

        scheduleButton.setOnClickListener(this::onScheduleClicked);

        View.OnClickListener showDateRangeDialog = this::showDateRangeDialog;

        View.OnClickListener onFollowUpClicked = this::onFollowUpClicked;
        View.OnClickListener showFilterDialog = this::showFilterDialog;

        // The two buttons are wired by role. In the doctor app, the dashboard button opens
        // DashboardFragment and the filter button opens the filter dialog. In the receptionist
        // app, the dashboard button becomes follow-up and the filter button opens the dashboard.
        // If neither check holds, both buttons stay without listeners.
        if (AppUtils.isDoctor()) {
            dashboardButton.setOnClickListener(showDateRangeDialog);
            filterListButton.setOnClickListener(showFilterDialog);
        } else if (AppUtils.isReceptionist()) {
            dashboardButton.setText(getString(R.string.text_follow_up));
            dashboardButton.setOnClickListener(onFollowUpClicked);
            filterListButton.setOnClickListener(showDateRangeDialog);
        }

        clearFilterButton.setOnClickListener(this::onClearFilterClicked);


        // The label chosen here also decides what onBuyMoreClicked opens, because that method
        // compares the text. With pendingCount 50, a non-premium user with 60 patients sees the
        // renew label, while one with 30 sees get-premium.
        if (SubscriptionManager.getInstance().isPremium()) {
            trialInfoCard.setVisibility(View.GONE);
        } else {
            if (patients != null && patients.size() > AppUtils.pendingCount)
                buyMorePatientsButton.setText(getString(R.string.action_renew_subscription));
            else if (patients != null && patients.size() <= AppUtils.pendingCount)
                buyMorePatientsButton.setText(getString(R.string.action_get_premium));
        }

        // With no patients from this query, the features layout is shown instead of the filter
        // card and list. refreshPatientList reverses this once patients exist.
        RealmResults<Patient> userAvailable = RealmController.getInstance().getPatientsForClinic(null, true);
        if (userAvailable != null && userAvailable.size() > 0) {

            appFeaturesLayout.setVisibility(View.GONE);
            patientFilterCard.setVisibility(View.VISIBLE);
            patientList.setVisibility(View.VISIBLE);

        } else {
            appFeaturesLayout.setVisibility(View.VISIBLE);
            patientFilterCard.setVisibility(View.GONE);
            patientList.setVisibility(View.GONE);
        }

        youtubeHintLayout.setOnClickListener(this::openUserGuide);

        // Subscribes onPatientsSynced to SyncRunner.statusLog for the lifetime of this view.
        SyncFirestoreJobService.SyncRunner.statusLog.observe(getViewLifecycleOwner(), this::onPatientsSynced);

        return rootView;
    }

    private void openUserGuide(View view) {
        Uri webPage = Uri.parse(getString(R.string.url_userGuide_short_link));
        startActivity(new Intent(Intent.ACTION_VIEW, webPage));
    }

    @Override
    public void onDestroy() {

        // Removes every queue snapshot listener and empties the map before super.onDestroy(), so no
        // onQueueSnapshot callback stays registered once this has run.
        for (Map.Entry<String, ListenerRegistration> entry : listenerRegistrations.entrySet()) {
            entry.getValue().remove();
        }

        listenerRegistrations.clear();
        super.onDestroy();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Sets the search hint from AppUtils.patientSearchCriteria, which is cast from long to
        // int. Values 0 to 5 mean name, ID, mobile, custom ID, diagnosis and group, and any other
        // value uses the generic hint.
        MenuItem item = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) item.getActionView();

        int searchCriteria = (int) AppUtils.patientSearchCriteria;

        if (searchCriteria == 0)
            searchView.setQueryHint(getResources().getString(R.string.text_search_criteria_name));
        else if (searchCriteria == 1)
            searchView.setQueryHint(getResources().getString(R.string.text_search_criteria_ID));
        else if (searchCriteria == 2)
            searchView.setQueryHint(getResources().getString(R.string.text_search_criteria_mobile));
        else if (searchCriteria == 3)
            searchView.setQueryHint(getResources().getString(R.string.text_search_criteria_custom_ID));
        else if (searchCriteria == 4)
            searchView.setQueryHint(getResources().getString(R.string.text_search_criteria_diagnosis));
        else if (searchCriteria == 5)
            searchView.setQueryHint(getResources().getString(R.string.text_search_criteria_group));
        else
            searchView.setQueryHint(getResources().getString(R.string.hint_search_patient));

        searchView.setOnQueryTextListener(this);

        // Hides search in queue and appointment modes, where onQueryTextChange does nothing useful.
        // The show* methods call invalidateOptionsMenu when leaving those modes so the item can be
        // shown again.
        if (patientList != null && patientList.getAdapter() != null) {
            if (patientList.getAdapter() instanceof PatientListAdapter4) {
                item.setVisible(false);
            } else if (patientList.getAdapter() instanceof PatientListAdapter) {
                item.setVisible(false);
            }
        }

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onResume() {
        // Only in queue mode: subscribes again to the chosen clinic's queue. If none is chosen, it
        // falls back to the clinic whose id is AppUtils.customerId.
        if (patientList.getAdapter() instanceof PatientListAdapter4) {

            if (selectedClinic == null) {
                selectedClinic = RealmController.getInstance().getClinicById(AppUtils.customerId);
            }

            selectClinic(selectedClinic);
        }
        super.onResume();
    }

    @Override
    public void onPatientAction(Patient patient, PatientAction action) {


        // Kept so that onItemsSelected, which GroupSelectFragment calls later, knows which
        // patient's groups to replace.
        selectedPatient = patient;

        switch (action) {
            case ACTION_ADD_VISIT:

                // The doctor app opens the full visit screen. Otherwise PatientVisitDialog is
                // shown, and selectClinic is its callback so a chosen clinic can switch the list
                // to that clinic's queue.
                if (AppUtils.isDoctor()) {
                    Intent i = new Intent(getActivity(), PatientVisitActivity.class);
                    Bundle bundle = new Bundle();
                    // Throughout this class the "PatientId" extra carries getUpdatedAtValue(), and
                    // the opened screens look the patient up by that value.
                    bundle.putLong("PatientId", patient.getUpdatedAtValue());
                    i.putExtras(bundle);
                    startActivity(i);
                } else {
                    PatientVisitDialog patientVisitDialog = new PatientVisitDialog(patient, null, this::selectClinic);
                    patientVisitDialog.show(getActivity().getSupportFragmentManager(), patient.getPatientName());
                }

                break;

            // ACTION_VIEW_PAST_VISITS and ACTION_REFRESH_LIST do nothing in this dispatcher.
            case ACTION_VIEW_PAST_VISITS:

                break;

            case ACTION_MAKE_PAYMENT:

                Intent intent = new Intent(getActivity(), PaymentActivity.class);
                Bundle bundle = new Bundle();
                bundle.putLong("PatientId", patient.getUpdatedAtValue());
                intent.putExtras(bundle);

                {
                    String format = "onListItemInteraction: patientInfo.getRealmObjectId() = " + patient.getUpdatedAtValue();

                }
                // Request code 111 makes onActivityResult refresh the list whatever the result
                // code.
                startActivityForResult(intent, 111);

                break;

            case ACTION_VIEW_PATIENT:

                // On Yes, openPatientEditor opens the patient in modify mode with request code
                // 102.
                AlertDialog.Builder viewPatientDialog = new AlertDialog.Builder(getActivity())
                        .setTitle(getString(R.string.title_lanbemex_for_android))
                        .setIcon(R.mipmap.ic_launcher)
                        .setMessage(getString(R.string.msg_view_patient_details))
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.action_yes), (dialog, id) -> openPatientEditor(patient, dialog, id))
                        .setNegativeButton(getString(R.string.action_no), null);
                viewPatientDialog.show();

                break;

            case ACTION_REFRESH_LIST:
                break;

            case ACTION_VIEW_DOCUMENTS:

                startActivityForResult(new Intent(getActivity(), PatientDocumentViewActivity.class)
                        .putExtra("patientId", patient.getUpdatedAtValue()), 112);

                break;

            case ACTION_ADD_GROUPS:
                // Pre-selects the groups the patient already has. The list goes into the
                // fragment's arguments only when it is non-empty, so a patient without groups
                // opens the picker with no bundle.
                ArrayList<ListItem> groupListItemList = new ArrayList<>();

                for (Specialty g : patient.getVitals()) {

                    GroupListItem listItem = new GroupListItem();
                    listItem.setId(g.getLocalId());
                    listItem.setName(g.getName());
                    listItem.setSelected(true);
                    listItem.setGroup(g);

                    groupListItemList.add(listItem);
                }

                FragmentManager fm = getFragmentManager();

                GroupSelectFragment groupSelectFragment = new GroupSelectFragment();
                // Selections come back through onItemsSelected, which replaces the groups of
                // selectedPatient.
                groupSelectFragment.setSelectionListener(this);

                if (groupListItemList.size() > 0) {
                    Bundle b = new Bundle();
                    b.putSerializable(BaseSearchDialog.listTag, groupListItemList);
                    groupSelectFragment.setArguments(b);
                }

                groupSelectFragment.show(fm, "C_DIALOG");
                break;

            case ACTION_JOIN_FAMILY:
                Intent intent1 = new Intent(getActivity(), FamilyPatientSearchActivity.class);
                Bundle bundle1 = new Bundle();
                bundle1.putLong("PatientId", patient.getUpdatedAtValue());
                bundle1.putString("PatientName", patient.getPatientName());
                intent1.putExtras(bundle1);
                startActivity(intent1);
                break;

            case ACTION_LEAVE_FAMILY:

                // The family is looked up by the patient's getFamilyId() value. If none is
                // found, no dialog appears.
                final AppointmentGroup family = RealmController.getInstance().getFamilyGroupById(patient.getFamilyId());

                if (family != null) {
                    ArrayAdapter<String> familyArrayAd = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1);

                    for (Patient patient1 : family.getAppointments()) {
                        familyArrayAd.add(patient1.getPatientName());
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.CustomDialogStyle);

                    builder.setTitle(getString(R.string.msg_leave_this_family));
                    builder.setCancelable(false);
                    builder.setNegativeButton(getString(R.string.action_cancel), null);


                    // Confirming runs removeFromFamily with this family and patient. The member
                    // list is shown only for reference, since its click listener is null.
                    builder.setPositiveButton(getString(R.string.nav_leave_family),
                            (dialog, id) -> removeFromFamily(family, patient, dialog, id));

                    builder.setAdapter(familyArrayAd, null);
                    builder.create().show();
                }

                break;

            case ACTION_VIEW_FAMILY:

                final AppointmentGroup family1 = RealmController.getInstance().getFamilyGroupById(patient.getFamilyId());

                if (family1 != null) {
                    ArrayAdapter<String> familyArrayAd = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1);

                    for (Patient patient2 : family1.getAppointments()) {
                        familyArrayAd.add(patient2.getPatientName());
                    }

                    AlertDialog.Builder builder2 = new AlertDialog.Builder(getActivity(), R.style.CustomDialogStyle);

                    builder2.setTitle(getString(R.string.title_family_members));
                    builder2.setCancelable(false);
                    builder2.setNegativeButton(getString(R.string.action_close),
                            null);

                    builder2.setAdapter(familyArrayAd, null);
                    builder2.create().show();
                }

                break;

            case ACTION_ARCHIVE_PATIENT:

                // Skips patients that are already archived. On success, a snackbar offers undo
                // through undoArchive, and notifyDataSetChanged() is called on the adapter.
                if (patient.isArchived())
                    break;

                try {
                    RealmController.getInstance().setPatientArchived(patient, true);
                    Snackbar.make(patientList, String.format(Locale.getDefault(),
                            getString(R.string.text_confirmation_patient_archived), patient.getPatientName()), Snackbar.LENGTH_LONG)
                            .setAction(R.string.action_undo, view -> undoArchive(patient, view))
                            .show();
                    patientList.getAdapter().notifyDataSetChanged();
                } catch (LanbeMexException e) {
                    e.printStackTrace();
                }


                break;

            case ACTION_REMOVE_FROM_ARCHIVE:

                // The reverse of the archive case: acts only on archived patients, and its undo
                // archives them again.
                if (!patient.isArchived())
                    break;

                try {
                    RealmController.getInstance().setPatientArchived(patient, false);

                    Snackbar.make(patientList, String.format(Locale.getDefault(),
                            getString(R.string.text_confirmation_patient_removed_from_archived), patient.getPatientName()), Snackbar.LENGTH_LONG)
                            .setAction(R.string.action_undo, view -> undoUnarchive(patient, view))
                            .show();

                    patientList.getAdapter().notifyDataSetChanged();
                } catch (LanbeMexException e) {
                    e.printStackTrace();
                }

                break;

            case ACTION_ADD_APPOINTMENT:
                // Reuses the intent variable declared in the ACTION_MAKE_PAYMENT case. Switch
                // cases share one scope, so assigning it here is valid even though that case did
                // not run.
                intent = new Intent(getActivity(), CalendarEventActivity.class);
                intent.putExtra("patientId", patient.getUpdatedAtValue());
                startActivity(intent);
                break;

            case ACTION_PRINT_LATEST_RX:
                // Starts the print chain with the patient's getFirebaseIndexedId() and returns at
                // once, because the work runs on a background thread.
                printLatestRxInBackground(patient.getFirebaseIndexedId());
                break;
        }
    }

    /**
     * Handles row actions from PatientListAdapter4 queue rows. queueList is the same list the
     * adapter displays, so ACTION_REFRESH_LIST can rebuild the queue adapter over it.
     */
    private void onPatientItemAction(List<DocumentSnapshot> queueList, Patient patient, DocumentSnapshot response, PatientAction action) {
        switch (action) {

            case ACTION_ADD_APPOINTMENT:
                Intent i = new Intent(getActivity(), CalendarEventActivity.class);
                i.putExtra("patientId", patient.getUpdatedAtValue());
                startActivity(i);
                break;

            case ACTION_ADD_VISIT:
                // Unlike onPatientAction, this passes the queue entry response to the dialog along
                // with the patient, and it does not check the app role.
                PatientVisitDialog patientVisitDialog = new PatientVisitDialog(patient, response, this::selectClinic);
                patientVisitDialog.show(getActivity().getSupportFragmentManager(), patient.getPatientName());
                break;

            case ACTION_MAKE_PAYMENT:

                Intent intent = new Intent(getActivity(), PaymentActivity.class);
                Bundle bundle = new Bundle();
                bundle.putLong("PatientId", patient.getUpdatedAtValue());
                intent.putExtras(bundle);

                {
                    String format = "onListItemInteraction: patientInfo.getRealmObjectId() = " + patient.getUpdatedAtValue();

                }
                startActivityForResult(intent, 111);
                break;

            case ACTION_VIEW_PATIENT:

                // Returns quietly when getActivity() is null instead of building a dialog.
                if (getActivity() == null)
                    return;

                AlertDialog.Builder viewPatientDialog = new AlertDialog.Builder(getActivity())
                        .setTitle(getString(R.string.title_lanbemex_for_android))
                        .setIcon(R.mipmap.ic_launcher)
                        .setMessage(getString(R.string.msg_view_patient_details))
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.action_yes), (dialog, id) -> openPatientEditorFromAction(patient, dialog, id))
                        .setNegativeButton(getString(R.string.action_no), null);
                viewPatientDialog.show();

                break;

            case ACTION_VIEW_DOCUMENTS:

                startActivityForResult(new Intent(getActivity(), PatientDocumentViewActivity.class)
                        .putExtra("patientId", patient.getUpdatedAtValue()), 112);

                break;

            // Java matches case labels regardless of order, so ACTION_REFRESH_LIST and
            // ACTION_PRINT_LATEST_RX below still run. Only unlisted actions reach this default.
            default:
                break;

            case ACTION_REFRESH_LIST:
                showQueueList(queueList);
                break;

            case ACTION_PRINT_LATEST_RX:
                printLatestRxInBackground(patient.getFirebaseIndexedId());
                break;
        }
    }

    private void openPatientEditorFromAction(Patient patient, DialogInterface dialogInterface, int i) {
        // Opens an existing patient in modify mode. Request code 102 with a result that is not a
        // new patient leads onActivityResult to refreshPatientList(false).
        Intent intent1 = new Intent(getActivity(), PatientDetailsActivity.class);
        Bundle bundle2 = new Bundle();
        bundle2.putBoolean("ModifyMode", true);
        bundle2.putLong("PatientId", patient.getUpdatedAtValue());
        intent1.putExtras(bundle2);
        startActivityForResult(intent1, 102);
    }

    private void openAppointmentPatientEditor(CalendarEvent appointment, DialogInterface dialogInterface, int i) {
        // Same as openPatientEditorFromAction, but takes the patient from the appointment. It is
        // only reached when getAppointment() was non-null.
        Intent intent = new Intent(getActivity(), PatientDetailsActivity.class);
        Bundle bundle = new Bundle();
        bundle.putBoolean("ModifyMode", true);
        bundle.putLong("PatientId", appointment.getAppointment().getUpdatedAtValue());
        intent.putExtras(bundle);
        startActivityForResult(intent, 102);
    }

    /**
     * Handles row actions in appointment mode. Whatever the action, it first makes the
     * appointment's clinic the default.
     */
    private void onAppointmentAction(CalendarEvent appointment, PatientAction action) {

        if (getActivity() == null)
            return;

        // Stores the clinic as AppUtils.customerId and persists it under "CID". commit() writes
        // synchronously, so the saved default already holds the new value when the toast appears.
        AppUtils.customerId = appointment.getClinic().getUploadedAt();
        SharedPreferences sharedpreferences = getActivity().getSharedPreferences("LanbeMexPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putLong("CID", AppUtils.customerId);
        editor.commit();

        Toast.makeText(getActivity(), String.format(Locale.getDefault(), "Default clinic changed to %s", appointment.getClinic().getDisplayName()), Toast.LENGTH_SHORT).show();

        Intent i;

        switch (action) {
            case ACTION_VIEW_PATIENT:

                if (getActivity() == null)
                    return;

                // Every action follows the same rule. If the event has no patient attached,
                // CalendarEventActivity opens with attachPatientToEvent and request code 100, and
                // onActivityResult then calls notifyDataSetChanged() on the adapter.
                if (appointment.getAppointment() != null) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle(getString(R.string.title_lanbemex_for_android))
                            .setIcon(R.mipmap.ic_launcher)
                            .setMessage(getString(R.string.msg_view_patient_details))
                            .setCancelable(false)
                            .setPositiveButton(getString(R.string.action_yes), (dialog, id) -> openAppointmentPatientEditor(appointment, dialog, id))
                            .setNegativeButton(getString(R.string.action_no), null)
                            .show();
                } else {
                    i = new Intent(getActivity(), CalendarEventActivity.class);
                    i.putExtra("eventId", appointment.getId());
                    i.putExtra("attachPatientToEvent", true);
                    startActivityForResult(i, 100);
                }

                break;

            case ACTION_ADD_VISIT:

                // With a patient attached, this behaves like ACTION_ADD_VISIT in onPatientAction:
                // the doctor app opens the visit screen, and other builds open the visit dialog.
                if (appointment.getAppointment() != null) {
                    if (AppUtils.isDoctor()) {
                        i = new Intent(getActivity(), PatientVisitActivity.class);
                        Bundle bundle2 = new Bundle();
                        bundle2.putLong("PatientId", appointment.getAppointment().getUpdatedAtValue());
                        i.putExtras(bundle2);
                        startActivity(i);
                    } else {
                        PatientVisitDialog patientVisitDialog = new PatientVisitDialog(appointment.getAppointment(), null, this::selectClinic);
                        patientVisitDialog.show(getActivity().getSupportFragmentManager(), appointment.getAppointment().getPatientName());
                    }
                } else {
                    i = new Intent(getActivity(), CalendarEventActivity.class);
                    i.putExtra("eventId", appointment.getId());
                    i.putExtra("attachPatientToEvent", true);
                    startActivityForResult(i, 100);
                }

                break;

            case ACTION_MAKE_PAYMENT:

                if (appointment.getAppointment() != null) {
                    Intent intent = new Intent(getActivity(), PaymentActivity.class);
                    Bundle bundle2 = new Bundle();
                    bundle2.putLong("PatientId", appointment.getAppointment().getUpdatedAtValue());
                    intent.putExtras(bundle2);
                    {
                        String format = "onListItemInteraction: patientInfo.getRealmObjectId() = " + appointment.getAppointment().getUpdatedAtValue();

                    }
                    startActivityForResult(intent, 111);
                } else {
                    i = new Intent(getActivity(), CalendarEventActivity.class);
                    i.putExtra("eventId", appointment.getId());
                    i.putExtra("attachPatientToEvent", true);
                    startActivityForResult(i, 100);
                }
                break;

            case ACTION_ADD_APPOINTMENT:

                if (appointment.getAppointment() != null) {
                    i = new Intent(getActivity(), CalendarEventActivity.class);
                    i.putExtra("patientId", appointment.getAppointment().getUpdatedAtValue());
                    startActivity(i);
                } else {
                    i = new Intent(getActivity(), CalendarEventActivity.class);
                    i.putExtra("eventId", appointment.getId());
                    i.putExtra("attachPatientToEvent", true);
                    startActivityForResult(i, 100);
                }

                break;

            case ACTION_VIEW_DOCUMENTS:

                if (appointment.getAppointment() != null) {
                    startActivityForResult(new Intent(getActivity(), PatientDocumentViewActivity.class)
                            .putExtra("patientId", appointment.getAppointment().getUpdatedAtValue()), 112);
                } else {
                    i = new Intent(getActivity(), CalendarEventActivity.class);
                    i.putExtra("eventId", appointment.getId());
                    i.putExtra("attachPatientToEvent", true);
                    startActivityForResult(i, 100);
                }
                break;

            default:
                break;
        }
    }

    private void onClearFilterClicked(View view) {
        resetFilters();
    }

    /**
     * Switches to appointment mode for today in all clinics. dateToInt gives the integer day key
     * that getEventsForDay expects.
     */
    private void onScheduleClicked(View view) {

        int dateNumber = AppUtils.dateToInt(new Date());
        RealmResults<CalendarEvent> appointmentRealmResults = RealmController.getInstance().getEventsForDay(null, dateNumber, null);

        showAppointments(appointmentRealmResults);
        // Runs after showAppointments so the label reads the new PatientListAdapter type.
        updateFilterLabel();
    }

    /**
     * Enters payments mode. invalidateOptionsMenu is called only when the adapter being replaced
     * is a queue or appointment one, which are the modes where onPrepareOptionsMenu hid search.
     */
    public final void showOutstandingList(RealmResults<VisitRecord> payments) {
        if (getActivity() != null &&
                (patientList.getAdapter() instanceof PatientListAdapter4
                        || patientList.getAdapter() instanceof PatientListAdapter)) {
            getActivity().invalidateOptionsMenu();
        }

        // In this mode the fab goes back to add patient and the refresh button is hidden, because
        // onRefreshListClicked would only call notifyDataSetChanged() here.
        refreshButton.setVisibility(View.GONE);

        fab.setIcon(androidx.core.content.ContextCompat.getDrawable(fab.getContext(), R.drawable.ic_action_add_black));
        fab.setBackgroundTintList(ColorStateList.valueOf(androidx.core.content.ContextCompat.getColor(getActivity(), R.color.colorAccent)));
        fab.setText(R.string.text_add_patient);

        PatientListAdapter2 adapter2 = new PatientListAdapter2(payments, this);
        patientList.setAdapter(adapter2);
    }

    /**
     * Opens DashboardFragment, passing the current range as timestamps only when both ends are
     * set. Otherwise it opens with no arguments.
     */
    private void showDateRangeDialog(View view) {

        final DashboardFragment fragment = new DashboardFragment();

        if (fromDate != null && toDate != null) {
            Bundle args = new Bundle();
            args.putLong("fromTimestamp", fromDate.getTime());
            args.putLong("toTimestamp", toDate.getTime());

            fragment.setArguments(args);
        }

        fragment.show(getFragmentManager(), DashboardFragment.class.getSimpleName());
        fragment.setListener(new DashboardFragment.DashboardListener() {
            @Override
            public void onPatientSelected(Clinic clinic) {
                selectClinic(clinic);
            }

            @Override
            public void onAction(DashboardFragment.DashboardAction action) {
                // The outstanding-patients action closes the dashboard, clears the date range,
                // sets dateFilterIndex to 6 and shows payments for selectedClinic.
                if (action == DashboardFragment.DashboardAction.OUTSTANDING_PATIENTS) {
                    fragment.dismiss();
                    dateFilterIndex = 6;
                    fromDate = null;
                    toDate = null;
                    RealmResults<VisitRecord> patientVisitInfoRealmResults = RealmController.getInstance().searchPaymentsByPatient(selectedClinic, null);
                    showOutstandingList(patientVisitInfoRealmResults);
                    updateFilterLabel();
                } else if (action == DashboardFragment.DashboardAction.SEND_SMS_REMINDER) {
                    fragment.dismiss();
                    startActivity(new Intent(getActivity(), OutstandingPaymentReminderActivity.class));
                }
            }
        });
    }

    private void onFollowUpClicked(View view) {
        if (AppUtils.isReceptionist())
            startActivity(new Intent(getContext(), PatientFollowUpActivity.class));
    }

    /**
     * The three options map by position to the cases of onFilterTypeSelected: 0 is clinic, 1 is
     * the date list, and 2 is the queue.
     */
    private void showFilterDialog(View view) {

        String[] filters = {"By Clinic", "By Patients", "In Queue"};
        final ArrayAdapter<String> filterAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, filters);

        new AlertDialog.Builder(getActivity(), R.style.CustomDialogStyle)
                .setTitle(R.string.labelfilter)

                .setAdapter(filterAdapter, (dialog, option) -> onFilterTypeSelected(view, dialog, option))

                .create()
                .show();
    }

    private void onFilterTypeSelected(View view, DialogInterface dialogInterface, int option) {

        switch (option) {

            //select clinic filter
            case 0:
                // The rows are "All clinics [n]" followed by one "name [n]" per clinic. With
                // clinics A and B the rows are All, A and B, and applyClinicFilter maps row 2 back
                // to B at index 1.
                RealmResults<Clinic> clinicResults = RealmController.getInstance().getAllClinics();
                ArrayList<String> clinics = new ArrayList<>();
                clinics.add(String.format(Locale.getDefault(), "%s [%d]", getString(R.string.text_all_clinics),
                        RealmController.getInstance().countPatientsForClinic(null)));
                for (int i = 0; i < clinicResults.size(); i++) {
                    Clinic clinic = clinicResults.get(i);
                    clinics.add(String.format(Locale.getDefault(),
                            "%s [%d]", clinic.getDisplayName(),
                            RealmController.getInstance().countPatientsForClinic(clinic)));
                }

                new AlertDialog.Builder(getActivity(), R.style.CustomDialogStyle)
                        .setSingleChoiceItems(clinics.toArray(new String[0]), clinicFilterIndex,
                                (dialog, which) -> applyClinicFilter(clinicResults, dialog, which))
                        .setNegativeButton(R.string.action_close, null)

                        .create()
                        .show();
                break;

            //select date range
            case 1:
                List<String> dateFilter = Arrays.asList(LanbeMexApplication.getAppContext().getResources()
                        .getStringArray(R.array.patient_filter_list));
                // The checked row is dateFilterIndex, and applyDateFilter receives the row number
                // as its case.
                new AlertDialog.Builder(getActivity(), R.style.CustomDialogStyle)
                        .setSingleChoiceItems(dateFilter.toArray(new String[0]), dateFilterIndex,
                                (dialog, which) -> applyDateFilter(dialog, which))
                        .setNegativeButton(R.string.action_close, null)

                        .create()
                        .show();

                break;

            //In Queue
            case 2:

                // Queue mode needs the doctor's Firebase UID to build the queue query, so without
                // it nothing is shown.
                if (doctor.getFirebaseUId() == null)
                    return;

                RealmResults<Clinic> clinicResults2 = RealmController.getInstance().getAllClinics();

                List<Map<String, ?>> entries = new ArrayList<>();

                for (int i = 0; i < clinicResults2.size(); i++) {
                    Clinic clinic = clinicResults2.get(i);
                    // Each entry fills the two text views of simple_list_item_2: the clinic name
                    // in text1 and its address in text2.
                    Map<String, String> entry = new HashMap<>();
                    entry.put("clinicName", clinic.getDisplayName());
                    entry.put("clinicAddress", clinic.getAddress());
                    entries.add(entry);
                }

                selectedClinic = clinicFilterIndex > 0 ? clinicResults2.get(clinicFilterIndex - 1) : null;

                SimpleAdapter adapter = new SimpleAdapter(view.getContext(), entries, android.R.layout.simple_list_item_2,
                        new String[]{"clinicName", "clinicAddress"},
                        new int[]{android.R.id.text1, android.R.id.text2});

                new AlertDialog.Builder(getActivity(), R.style.CustomDialogStyle)
                        .setCancelable(false)
                        .setTitle("Select Clinic For Patient Queue")

                        .setAdapter(adapter,
                                (dialog, which) -> onClinicSelected(clinicResults2, dialog, which)
                        )

                        .setNegativeButton(R.string.action_close, null)
                        .create()
                        .show();
                break;
        }
    }

    /**
     * Here the row index maps straight into clinicResults2, since this dialog has no all-clinics
     * row; clinicFilterIndex keeps the clinic filter's row, one more. A clinic without an audit
     * UID is stored as selectedClinic but its queue is not opened.
     */
    private void onClinicSelected(RealmResults<Clinic> clinicResults2, DialogInterface dialog, int which) {
        clinicFilterIndex = which + 1;
        selectedClinic = clinicResults2.get(which);
        if (selectedClinic != null && selectedClinic.getAuditInfo() != null && selectedClinic.getAuditInfo().getFirestoreId() != null) {
            String doctorUID = doctor.getFirebaseUId();
            String clinicUID = selectedClinic.getAuditInfo().getFirestoreId();
            switchClinicQueue(doctorUID, clinicUID);
        }

    }

    /**
     * The refresh button means something different in each mode. In patient or payment mode it
     * calls notifyDataSetChanged() on the adapter, in appointment mode it opens the calendar, and
     * in queue mode it subscribes again to the clinic's queue.
     */
    private void onRefreshListClicked(View view) {

        if (patientList.getAdapter() instanceof PatientListAdapter3) {
            patientList.getAdapter().notifyDataSetChanged();
        } else if (patientList.getAdapter() instanceof PatientListAdapter2) {
            patientList.getAdapter().notifyDataSetChanged();
        } else if (patientList.getAdapter() instanceof PatientListAdapter) {
            startActivity(new Intent(getActivity(), CalendarActivity.class));
        } else if (patientList.getAdapter() instanceof PatientListAdapter4) {

            if (selectedClinic == null) {
                selectedClinic = RealmController.getInstance().getClinicById(AppUtils.customerId);
            }

            selectClinic(selectedClinic);
        }
    }

    /**
     * The fab means something different in each mode. In queue mode it clears the queue in the
     * doctor app and resets to all patients otherwise. In appointment mode it resets, and in other
     * modes it adds a patient subject to the quota checks.
     */
    private void onAddPatientClicked(View view) {
        if (patientList.getAdapter() instanceof PatientListAdapter4) {

            if (AppUtils.isDoctor()) {
                confirmClearQueue();
            } else {
                resetFilters();
            }

        } else if (patientList.getAdapter() instanceof PatientListAdapter) {
            resetFilters();

        } else {

            // Both counts cover all clinics, since the argument is null. They are computed before
            // the role check even though the receptionist path does not use them.
            long visitCount = RealmController.getInstance().countPatientVisits(null);
            long patientCount = RealmController.getInstance().countPatients(null);
            if (AppUtils.isReceptionist()) {
                openNewPatient();
            } else {

                // Anonymous users are stopped here with a dialog whose only button dismisses it.
                if (SubscriptionManager.getInstance().isAnonymous()) {
                    new AlertDialog.Builder(getActivity(), R.style.CustomDialogStyle)
                            .setIcon(R.mipmap.ic_launcher)
                            .setTitle(R.string.app_name)
                            .setMessage(R.string.text_premium_with_anonymous)
                            .setPositiveButton(R.string.action_ok, (dialog, id) -> dismissDialog(dialog, id))

                            .create()
                            .show();

                    return;

                } else if (SubscriptionManager.getInstance().isFreeUser()
                        && (patientCount >= AppUtils.pendingCount || visitCount >= AppUtils.pendingCount * 4)) {
                    AlertDialog.Builder quotaDialog;
                    quotaDialog = new AlertDialog.Builder(getActivity(), R.style.CustomDialogStyle);
                    quotaDialog.setIcon(R.mipmap.ic_launcher)
                            .setIcon(R.mipmap.ic_launcher)
                            .setTitle(R.string.app_name)
                            .setMessage(R.string.text_visit_quota_exceeded)
                            .setPositiveButton(R.string.action_buy_now, (dialog, id) -> onBuyNowClicked(dialog, id))

                            .create()
                            .show();

                } else {
                    openNewPatient();
                }
            }
        }
    }

    private void onBuyNowClicked(DialogInterface dialogInterface, int i) {
        openBillingScreen(true);
    }

    private void onBuyMoreClicked(View view) {
        // Decides by the button's current label, which onCreateView set. Both screens use request
        // code 103, so trial info and premium status are checked again afterwards.
        if (buyMorePatientsButton.getText().toString().equals(getString(R.string.action_renew_subscription))) {
            startActivityForResult(new Intent(getActivity(), InAppBillingActivity2.class), 103);
        } else
            startActivityForResult(new Intent(getActivity(), OurProductsActivity.class), 103);
    }

    private void dismissDialog(DialogInterface dialog, int id) {
        dialog.dismiss();
    }

    private void applyClinicFilter(RealmResults<Clinic> clinicResults, DialogInterface dialog, int which) {

        // Row 0 clears the clinic filter, and row k selects clinic k - 1. The current mode is
        // queried again with the new clinic. In queue mode no branch matches, so only the label
        // changes.
        if (which == 0) {
            selectedClinic = null;
            clinicFilterIndex = 0;
        } else {
            selectedClinic = clinicResults.get(which - 1);
            clinicFilterIndex = which;
        }

        if (patientList.getAdapter() instanceof PatientListAdapter3) {
            patients = RealmController.getInstance().getFilteredPatients(null, fromDate, toDate,
                    selectedClinic, outstandingFilter);
            showPatientList(patients, null);
        } else if (patientList.getAdapter() instanceof PatientListAdapter2) {
            RealmResults<VisitRecord> patientVisitInfoRealmResults = RealmController.getInstance().searchPaymentsByPatient(selectedClinic, null);
            showOutstandingList(patientVisitInfoRealmResults);
        } else if (patientList.getAdapter() instanceof PatientListAdapter) {
            int dateNumber = AppUtils.dateToInt(new Date());
            RealmResults<CalendarEvent> appointmentRealmResults = RealmController.getInstance().getEventsForDay(null, dateNumber, selectedClinic);
            showAppointments(appointmentRealmResults);
        }

        dialog.dismiss();

        updateFilterLabel();

    }

    private void applyDateFilter(DialogInterface dialog, int which) {
        // Stored before the switch so that updateFilterLabel and the next dialog reflect the
        // choice, including cases 7 to 9 that leave the dates alone or unchanged.
        dateFilterIndex = which;

        // Both calendars start at today's midnight. Each case then moves one or both of them to
        // form its range.
        Calendar fromDateCal = Calendar.getInstance();
        fromDateCal.setTime(new Date());
        fromDateCal.set(Calendar.HOUR_OF_DAY, 0);
        fromDateCal.set(Calendar.MINUTE, 0);
        fromDateCal.set(Calendar.SECOND, 0);
        fromDateCal.set(Calendar.MILLISECOND, 0);

        Calendar toDateCal = Calendar.getInstance();
        toDateCal.setTime(new Date());
        toDateCal.set(Calendar.HOUR_OF_DAY, 0);
        toDateCal.set(Calendar.MINUTE, 0);
        toDateCal.set(Calendar.SECOND, 0);
        toDateCal.set(Calendar.MILLISECOND, 0);

        switch (which) {

            case 0://all patients
                fromDate = null;
                toDate = null;
                outstandingFilter = false;
                patients = RealmController.getInstance().getFilteredPatients(null, fromDate, toDate,
                        selectedClinic, outstandingFilter);
                showPatientList(patients, null);
                break;
            case 1://show outstanding
                fromDate = null;
                toDate = null;
                outstandingFilter = true;
                patients = RealmController.getInstance().getFilteredPatients(null, fromDate, toDate,
                        selectedClinic, outstandingFilter);
                showPatientList(patients, null);
                break;
            case 2://today
                fromDate = fromDateCal.getTime();
                toDate = toDateCal.getTime(); //today
                outstandingFilter = false;
                patients = RealmController.getInstance().getFilteredPatients(null, fromDate, toDate,
                        selectedClinic, outstandingFilter);
                showPatientList(patients, null);
                break;
            case 3://yesterday
                fromDateCal.add(Calendar.DATE, -1);
                fromDate = fromDateCal.getTime(); //yesterday
                toDateCal.add(Calendar.DATE, -1);
                toDate = toDateCal.getTime(); //yesterday
                outstandingFilter = false;
                patients = RealmController.getInstance().getFilteredPatients(null, fromDate, toDate,
                        selectedClinic, outstandingFilter);
                showPatientList(patients, null);
                break;
            case 4://this week
                // Week starts on Monday, which is DAY_OF_WEEK 2. On a Sunday (1), the start moves
                // back six days to the previous Monday. On any other day, setting DAY_OF_WEEK to 2
                // lands on the Monday of the same week, since the first day of the week was set to
                // Monday.
                fromDateCal.setFirstDayOfWeek(2);
                if (fromDateCal.get(Calendar.DAY_OF_WEEK) == 1) //sunday
                    fromDateCal.add(Calendar.DAY_OF_WEEK, -6); //monday
                else
                    fromDateCal.set(Calendar.DAY_OF_WEEK, 2);
                fromDate = fromDateCal.getTime();
                toDate = toDateCal.getTime(); //today
                outstandingFilter = false;
                patients = RealmController.getInstance().getFilteredPatients(null, fromDate, toDate,
                        selectedClinic, outstandingFilter);
                showPatientList(patients, null);
                break;
            case 5://this month
                fromDateCal.setFirstDayOfWeek(2);
                // Subtracts day-of-month minus one. On day 17 that adds -16 and lands on day 1 of
                // the current month.
                fromDateCal.add(Calendar.DAY_OF_MONTH, (fromDateCal.get(Calendar.DAY_OF_MONTH) - 1) * -1);
                fromDate = fromDateCal.getTime(); //first day of current month
                toDate = toDateCal.getTime(); //today
                outstandingFilter = false;
                patients = RealmController.getInstance().getFilteredPatients(null, fromDate, toDate,
                        selectedClinic, outstandingFilter);
                showPatientList(patients, null);
                break;
            case 6://last month
                fromDateCal.setFirstDayOfWeek(2);
                // The start becomes day 1 of this month and then one month back. The end becomes
                // day 1 of this month minus one day, which is the last day of the previous month.
                // Both stay at midnight.
                fromDateCal.set(Calendar.DAY_OF_MONTH, 1);
                fromDateCal.add(Calendar.MONTH, -1);
                fromDate = fromDateCal.getTime(); //first day of previous month
                toDateCal.set(Calendar.DAY_OF_MONTH, 1);
                toDateCal.add(Calendar.DATE, -1);
                toDate = toDateCal.getTime(); //last day of previous month
                outstandingFilter = false;
                patients = RealmController.getInstance().getFilteredPatients(null, fromDate, toDate,
                        selectedClinic, outstandingFilter);
                showPatientList(patients, null);
                break;
            // Switches to payments mode. outstandingFilter is left unchanged, and only the dates
            // are cleared.
            case 7://patients with outstanding payment
                fromDate = null;
                toDate = null;
                RealmResults<VisitRecord> patientVisitInfoRealmResults = RealmController.getInstance().searchPaymentsByPatient(selectedClinic, null);
                showOutstandingList(patientVisitInfoRealmResults);
                break;

            // Cases 8 and 9 list patients created on one day key via getPatientsCreatedOn.
            // selectedClinic is not passed here, and the dates stay as they were.
            case 8: // Today List
                int dateNumber = AppUtils.dateToInt(new Date());
                patients = RealmController.getInstance().getPatientsCreatedOn(realm, dateNumber);
                showPatientList(patients, null);
                break;

            case 9: // Yesterday List

                // Uses a new Calendar that keeps the current time of day, since dateToInt only
                // needs the day of yesterday.
                Calendar yesterdayCal = Calendar.getInstance();
                yesterdayCal.add(Calendar.DATE, -1);

                int dateNumberBefore = AppUtils.dateToInt(yesterdayCal.getTime());
                patients = RealmController.getInstance().getPatientsCreatedOn(realm, dateNumberBefore);
                showPatientList(patients, null);
                break;

            default:
                break;
        }

        dialog.dismiss();

        updateFilterLabel();
    }

    /**
     * The OPEN_PATIENT_DETAILS_ACTIVITY flag tells the billing screen where the request came from.
     * The quota dialog passes true, and request code 103 rechecks trial info on return.
     */
    public final void openBillingScreen(boolean fromPatientsScreen) {

        Intent intent = new Intent(getActivity(), InAppBillingActivity2.class);
        Bundle bundle = new Bundle();
        bundle.putBoolean("OPEN_PATIENT_DETAILS_ACTIVITY", fromPatientsScreen);
        intent.putExtras(bundle);
        startActivityForResult(intent, 103);
    }

    /**
     * Opens a blank patient form prefilled with the location values from onCreate and the last name
     * search. Request code 102 leads onActivityResult to treat a returned newPatientCreated flag
     * as a new patient.
     */
    public final void openNewPatient() {

        Intent intent = new Intent(getActivity(), PatientDetailsActivity.class);
        Bundle bundle = new Bundle();
        bundle.putBoolean("ModifyMode", false);
        bundle.putString("City", city);
        bundle.putString("State", state);
        bundle.putString("Pincode", pincode);
        bundle.putString("PatientName", patientNameQuery);
        intent.putExtras(bundle);
        startActivityForResult(intent, 102);
    }

    private void openReceptionistManager(DialogInterface dialog, int id) {
        startActivity(new Intent(getActivity(), ManageReceptionistActivity.class));
    }

    private void onAddToQueueClicked(DialogInterface dialog, int i) {
        resetFilters();
    }

    private void onSubscribeNowClicked(DialogInterface dialog, int id) {
        if (AppUtils.isDoctor())
            startActivity(new Intent(getActivity(), InAppBillingActivity2.class));
    }

    /**
     * Both changes, removing the patient from the family's list and setting patientUid to 0, are
     * made between beginTransaction and realm.commitTransaction(). If anything throws, a failure toast is shown
     * and cancelTransaction() is called when isInTransaction() is true.
     */
    private void removeFromFamily(AppointmentGroup family, Patient patient, DialogInterface dialog, int id) {

        try {
            realm.beginTransaction();
            family.getAppointments().remove(patient);
            patient.setFamilyId(0L);
            realm.commitTransaction();

            Toast.makeText(getActivity(), getString(R.string.title_success), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            {
                String format = "ACTION_LEAVE_FAMILY => Exception : " + e.getMessage();

            }
            Toast.makeText(getActivity(), getString(R.string.msg_operation_failed), Toast.LENGTH_SHORT).show();
            if (realm.isInTransaction())
                realm.cancelTransaction();
        }
    }

    /**
     * Snackbar undo for archiving: it marks the patient unarchived again and calls
     * notifyDataSetChanged() on the adapter.
     */
    private void undoArchive(Patient patient, View view) {
        try {
            RealmController.getInstance().setPatientArchived(patient, false);
            patientList.getAdapter().notifyDataSetChanged();
        } catch (LanbeMexException e) {
            e.printStackTrace();
        }
    }

    /**
     * Snackbar undo for unarchiving: it marks the patient archived again and calls
     * notifyDataSetChanged() on the adapter.
     */
    private void undoUnarchive(Patient patient, View view) {
        try {
            RealmController.getInstance().setPatientArchived(patient, true);
            patientList.getAdapter().notifyDataSetChanged();
        } catch (LanbeMexException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        {
            String format = "onActivityResult(" + requestCode + "," + resultCode + "," + data + ")";

        }
        // A new patient resets every filter, including clinicFilterIndex, and scrolls to the top.
        // It then opens a visit for that patient, taking the id from "newPatientRealmId" with -1
        // as the default. Other successful results only refresh, and cancelled results change
        // nothing.
        if (requestCode == 102) {
            if (resultCode == Activity.RESULT_OK) {

                if (data.hasExtra("newPatientCreated") && data.getBooleanExtra("newPatientCreated", false)) {
                    selectedClinic = null;
                    clinicFilterIndex = 0;
                    dateFilterIndex = 0;
                    fromDate = null;
                    toDate = null;
                    outstandingFilter = false;

                    patients = RealmController.getInstance().getFilteredPatients(null, null, null,
                            selectedClinic, outstandingFilter);
                    showPatientList(patients, null);
                    updateFilterLabel();
                    refreshPatientList(true);

                    if (AppUtils.isDoctor()) {
                        Intent i = new Intent(getActivity(), PatientVisitActivity.class);
                        Bundle bundle = new Bundle();
                        // In the doctor app the id is passed on without checking it, whereas the
                        // other branch looks the patient up and returns if none is found.
                        bundle.putLong("PatientId", data.getLongExtra("newPatientRealmId", -1L));
                        i.putExtras(bundle);
                        startActivity(i);
                    } else {
                        Patient patient = RealmController.getInstance().getPatientById(data.getLongExtra("newPatientRealmId", -1L));
                        if (patient == null)
                            return;

                        PatientVisitDialog patientVisitDialog = new PatientVisitDialog(patient, null, this::selectClinic);
                        patientVisitDialog.show(getActivity().getSupportFragmentManager(), patient.getPatientName());
                    }
                } else {
                    refreshPatientList(false);
                }


                // The trial card counts patients, so it is updated after any successful result for
                // non-premium users.
                if (!SubscriptionManager.getInstance().isPremium())
                    updateTrialInfo();
            }
            return;
        }
        // Results from the billing and product screens: the trial card is refreshed and
        // checkPremiumStatus is called whatever the result code.
        if (requestCode == 103) {
            updateTrialInfo();
            checkPremiumStatus();
            return;
        }

        if (requestCode == 111) {
            refreshPatientList(false);
            return;
        }

        if (requestCode == 100) {
            if (patientList != null && patientList.getAdapter() != null)
                patientList.getAdapter().notifyDataSetChanged();
            return;
        }

        // Any other request code, including 112 from the document viewer, is passed to super.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onPremiumActivated() {
        super.onPremiumActivated();
        trialInfoCard.setVisibility(View.GONE);
        buyMorePatientsButton.setVisibility(View.GONE);
    }

    private void openPatientEditor(Patient patient, DialogInterface dialog, int id) {
        Intent i = new Intent(getActivity(), PatientDetailsActivity.class);

        Bundle bundle = new Bundle();
        bundle.putBoolean("ModifyMode", true);
        bundle.putLong("PatientId", patient.getUpdatedAtValue());
        i.putExtras(bundle);
        startActivityForResult(i, 102);
    }

    public void refreshPatientList(boolean scrollToTop) {

        // Only ever reveals the list: it hides the features layout and shows the filter card and
        // list once patients exist. It never hides them again when the results are empty.
        if (patients.size() > 0) {
            if (appFeaturesLayout.getVisibility() != View.GONE)
                appFeaturesLayout.setVisibility(View.GONE);
            if (patientFilterCard.getVisibility() != View.VISIBLE)
                patientFilterCard.setVisibility(View.VISIBLE);
            if (patientList.getVisibility() != View.VISIBLE)
                patientList.setVisibility(View.VISIBLE);
        }

        // Calls notifyDataSetChanged() on the adapter and then, when scrollToTop is set,
        // scrollToPosition(0) on the list.
        patientList.getAdapter().notifyDataSetChanged();

        if (scrollToTop)
            patientList.scrollToPosition(0);
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        // Returns false for every query. Searching is handled in onQueryTextChange, which runs on
        // each change of the text.
        return false;
    }

    /**
     * Enters queue mode for one clinic. Doctors without a receptionist plan get a subscription
     * dialog and stay in the current mode.
     */
    public final void switchClinicQueue(String doctorUID, String clinicUID) {

        Analytics.getInstance(getContext()).logScreenView(PatientListAdapter4.class.getSimpleName());

        if (AppUtils.isDoctor() && !SubscriptionManager.getInstance().hasReceptionistPlan()) {
            new com.google.android.material.dialog.MaterialAlertDialogBuilder(getActivity())
                    .setIcon(R.mipmap.ic_launcher)
                    .setTitle(R.string.text_purchase_reception)
                    .setMessage(R.string.text_you_not_subscribed_to_receptionist_features)
                    .setPositiveButton(R.string.text_subscribe_now, (dialog, id) -> onSubscribeNowClicked(dialog, id))
                    .setNegativeButton(R.string.action_cancel, null)
                    .create()
                    .show();
            return;
        }

        // Drops every earlier listener before adding a new one, so only the shown clinic's queue
        // stays registered.
        removeQueueListeners();

        // In the doctor app the fab turns red and clears the queue. Otherwise it turns grey and
        // shows all patients, matching the queue branch of onAddPatientClicked.
        fab.setIcon(androidx.core.content.ContextCompat.getDrawable(fab.getContext(), R.drawable.ic_action_close));
        if (AppUtils.isDoctor()) {
            fab.setBackgroundTintList(ColorStateList.valueOf(androidx.core.content.ContextCompat.getColor(getActivity(), R.color.red_900)));
            fab.setText(R.string.text_clear_queue);
        } else {
            fab.setBackgroundTintList(ColorStateList.valueOf(androidx.core.content.ContextCompat.getColor(getActivity(), R.color.grey_700)));
            fab.setText(R.string.text_show_all_patients);
        }

        refreshButton.setVisibility(View.VISIBLE);
        refreshButton.setIcon(androidx.core.content.ContextCompat.getDrawable(fab.getContext(), R.drawable.ic_refresh));
        refreshButton.setBackgroundTintList(ColorStateList.valueOf(androidx.core.content.ContextCompat.getColor(getActivity(), R.color.colorPrimaryDark)));
        refreshButton.setText(R.string.text_refresh);

        Clinic clinic = RealmController.getInstance().getClinicByFirestoreId(clinicUID, null);

        // When the clinic exists locally, it becomes both selectedClinic and the saved default
        // under "CID", the same way onAppointmentAction does it.
        if (clinic != null) {
            selectedClinic = clinic;
            AppUtils.customerId = clinic.getUploadedAt();
            SharedPreferences sharedpreferences = getActivity().getSharedPreferences("LanbeMexPreferences", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedpreferences.edit();
            editor.putLong("CID", AppUtils.customerId);
            editor.commit();

            Toast.makeText(getActivity(), String.format(Locale.getDefault(), "Default clinic changed to %s", clinic.getDisplayName()), Toast.LENGTH_SHORT).show();
        }

        Query queueCollectionReference = FirestoreManager.getInstance().queryPatientQueueForDay(doctorUID, clinicUID);
        // The adapter gets this same list right away, so the label can read "In Queue - 0" while
        // loading. onQueueSnapshot later refills the list in place, and the redraw in
        // onQueueLoaded shows the new contents.
        List<DocumentSnapshot> queueResponse = new ArrayList<>();
        showQueueList(queueResponse);
        if (getActivity() != null)
            getActivity().invalidateOptionsMenu();

        updateFilterLabel();

        patientListProgress.setIndeterminate(true);
        patientListProgress.setVisibility(View.VISIBLE);

        // Each snapshot calls onQueueSnapshot with the shared list. The registration is kept so
        // that the listener can be removed later.
        ListenerRegistration listenerRegistration1 = queueCollectionReference.addSnapshotListener((snapshots, e) -> onQueueSnapshot(queueResponse, snapshots, e));
        listenerRegistrations.put(clinicUID, listenerRegistration1);
    }

    /**
     * Runs on the UI thread after missing patients have been fetched. It calls refresh() on the
     * realm, calls notifyDataSetChanged() on the adapter, stops the progress bar and updates the
     * count in the label.
     */
    private void onQueueLoaded(List<DocumentSnapshot> queueList) {

        Realm realm = RealmController.getInstance().getRealm();
        realm.refresh();

        if (patientList.getAdapter() == null)
            return;

        patientList.getAdapter().notifyDataSetChanged();
        patientListProgress.setIndeterminate(false);
        patientListProgress.setVisibility(View.GONE);
        updateFilterLabel();

        // An empty queue brings up the empty-queue dialog. More than five entries bring up a
        // snackbar that jumps to the first patient not yet visited, and one to five entries show
        // nothing extra.
        if (queueList.isEmpty()) {
            showQueueEmptyDialog();
        } else if (queueList.size() > 5) {
            if (!(patientList.getAdapter() instanceof PatientListAdapter4)) {
                return;
            }

            Snackbar.make(patientList, getString(R.string.text_move_to_next_waiting_patient), Snackbar.LENGTH_INDEFINITE)
                    .setAction(R.string.text_show, view -> {

                        // A missing isVisited counts as false. For entries with true, true and
                        // false, targetIndex becomes 2. If every entry is visited, the index stays
                        // at 0.
                        int targetIndex = 0;
                        for (int index = 0; index < queueList.size(); index++) {

                            DocumentSnapshot response = queueList.get(index);
                            Boolean isVisited = AppUtils.firstNonNull(response.getBoolean("isVisited"), Boolean.FALSE);

                            if (!isVisited) {
                                targetIndex = index;
                                break;
                            }
                        }

                        {
                            String format = "addPatientQueueListeners: scrollPosition: " + targetIndex;

                        }
                        // scrolls so that the first patient not yet visited lands at the top
                        RecyclerView.SmoothScroller smoothScroller = new LinearSmoothScroller(getActivity()) {
                            @Override
                            public int getVerticalSnapPreference() {
                                return -1;
                            }
                        };
                        smoothScroller.setTargetPosition(targetIndex);
                        if (patientList.getLayoutManager() != null)
                            patientList.getLayoutManager().startSmoothScroll(smoothScroller);
                    }).show();

        }

    }

    /**
     * Offers a refresh only when sync is enabled, the run FINISHED without errors (the
     * empty-message FINISHED event a completed run posts last), and
     * getConnectionState().getDownloadedPatientCount() is not 0. The refresh itself calls resetFilters.
     */
    private void onPatientsSynced(SyncFirestoreJobService.SyncRunner.SyncEvent syncEvent) {

        if (!SubscriptionManager.getInstance().isSyncEnabled())
            return;

        if (syncEvent.getStatus().equals(SyncFirestoreJobService.SyncRunner.SyncEvent.SyncStatus.FINISHED)
                && "".equals(syncEvent.getMessage())) {

            if (FirestoreManager.getInstance().getConnectionState().getDownloadedPatientCount() == 0)
                return;

            Snackbar.make(fab, "Patient details synced successfully", Snackbar.LENGTH_INDEFINITE)
                    .setAction(R.string.text_refresh, this::onRefreshSnackbarClicked)
                    .show();
        }
    }

    private void onRefreshSnackbarClicked(View view) {
        resetFilters();
    }

    private void removeQueueListeners() {
        for (ListenerRegistration registration : listenerRegistrations.values()) {
            registration.remove();
        }
        listenerRegistrations.clear();
    }

    /**
     * Returns to PatientListAdapter3 mode with no date, clinic or outstanding filter. The label
     * then reads "Showing All Patients".
     */
    public final void resetFilters() {
        removeQueueListeners();
        dateFilterIndex = 0;
        selectedClinic = null;
        fromDate = null;
        toDate = null;
        outstandingFilter = false;

        patients = RealmController.getInstance().getFilteredPatients(null, null, null, selectedClinic, outstandingFilter);
        showPatientList(patients, null);
        updateFilterLabel();
    }

    /**
     * For non-premium users, fades the trial card in and shows patients used against pendingCount.
     * "%02d/%02d" pads to two digits, so 7 of 50 displays as "07/50".
     */
    public final void updateTrialInfo() {
        try {

            if (SubscriptionManager.getInstance().isPremium()) {
                trialInfoCard.setVisibility(View.GONE);
            } else {
                trialInfoCard.setVisibility(View.VISIBLE);

                trialInfoCard.setAlpha(0.0f);
                trialInfoCard.animate()
                        .alpha(1.0f);

                RealmResults<Patient> patientRealmResults = RealmController.getInstance().getPatientsForClinic(null, true);

                circularProgress.setMax(AppUtils.pendingCount);
                circularProgress.setProgress(patientRealmResults.size());
                String progressCount = String.format(Locale.getDefault(), "%02d/%02d", patientRealmResults.size(), AppUtils.pendingCount);
                progressText.setText(progressCount);

                // When pendingSyncCount(0L) is 1, the last-day text is shown. Above 1, the count
                // goes into the days text, and at 0 or below the offer text is hidden. Any
                // exception in this method, such as a null doctor, is only printed.
                if (doctor.pendingSyncCount(0L) > 0) {
                    if (doctor.pendingSyncCount(0L) == 1) {
                        specialOfferText.setText(getString(R.string.text_discount_last_day));
                    } else
                        specialOfferText.setText(String.format(getString(R.string.text_discount_days), doctor.pendingSyncCount(0L)));
                } else
                    specialOfferText.setVisibility(View.GONE);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles search text. In patient mode it searches within the current patients, and in payment
     * mode it searches the clinic's payments. In queue mode it does nothing, and it always returns
     * true.
     */
    @Override
    public boolean onQueryTextChange(String newText) {

        {
            String format = "onQueryTextChange: " + newText + ", searchCriteria: " + AppUtils.patientSearchCriteria;

        }
        if (patientList.getAdapter() instanceof PatientListAdapter3) {

            // Only a name search (criteria 0) keeps the query for the new-patient form. Other
            // criteria clear it so that an ID or a phone number is not used as a name.
            if (AppUtils.patientSearchCriteria == 0L)
                patientNameQuery = newText.trim();
            else
                patientNameQuery = "";

            RealmResults<Patient> patientRealmResults = RealmController.getInstance().searchPatientsByCriteria(patients, newText,
                    outstandingFilter, AppUtils.patientSearchCriteria);
            showPatientList(patientRealmResults, newText.trim());

            // For non-premium users, a non-empty query that narrows the results hides the trial
            // card and disables the schedule and filter buttons. For example, 40 patients narrowed
            // to 3 hides it, while an empty query restores it.
            if (!SubscriptionManager.getInstance().isPremium()) {
                if (patientRealmResults.size() != patients.size() && newText.length() != 0) {
                    trialInfoCard.setVisibility(View.GONE);
                    scheduleButton.setEnabled(false);
                    filterListButton.setEnabled(false);
                } else {
                    trialInfoCard.setVisibility(View.VISIBLE);
                    scheduleButton.setEnabled(true);
                    filterListButton.setEnabled(true);
                }
                patientList.scrollToPosition(0);
            }
        } else if (patientList.getAdapter() instanceof PatientListAdapter2) {
            // The unfiltered payment list is queried only to compare sizes with the search result,
            // following the same rule as patient mode.
            RealmResults<VisitRecord> payments = RealmController.getInstance().searchPaymentsByPatient(selectedClinic, null);
            RealmResults<VisitRecord> patientVisitInfoRealmResults = RealmController.getInstance().searchPaymentsByPatient(selectedClinic, newText);
            showOutstandingList(patientVisitInfoRealmResults);

            if (!SubscriptionManager.getInstance().isPremium()) {
                if (patientVisitInfoRealmResults.size() != payments.size() && newText.length() != 0) {
                    trialInfoCard.setVisibility(View.GONE);
                    scheduleButton.setEnabled(false);
                    filterListButton.setEnabled(false);
                } else {
                    trialInfoCard.setVisibility(View.VISIBLE);
                    scheduleButton.setEnabled(true);
                    filterListButton.setEnabled(true);
                }
                patientList.scrollToPosition(0);
            }
        } else if (patientList.getAdapter() instanceof PatientListAdapter4) {

        }

        return true;
    }

    /**
     * Reads the doctor UID, clinic UID and name when the dialog is built, so the callback clears
     * the clinic shown at that moment even if selectedClinic changes later.
     */
    public final void confirmClearQueue() {

        if (selectedClinic == null) {
            selectedClinic = RealmController.getInstance().getClinicById(AppUtils.customerId);
        }
        if (selectedClinic == null)
            return;

        String doctorUID = doctor.getFirebaseUId();
        String clinicUID = selectedClinic.getAuditInfo().getFirestoreId();
        String clinicName = selectedClinic.getDisplayName();

        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.app_name)
                .setMessage(String.format(Locale.getDefault(), "Are you sure you want to Clear Queue for Clinic: %s? All the Patients in the Queue will be removed.", clinicName))

                .setPositiveButton(R.string.text_clear_queue, (dialog, which) -> startClearQueue(doctorUID, clinicUID, clinicName, dialog, which))
                .setNegativeButton(R.string.action_close, null)

                .create()
                .show();
    }

    /**
     * Shows a progress dialog and then deletes the queue off the UI thread. Both outcomes dismiss
     * the dialog from the UI thread.
     */
    private void startClearQueue(String doctorUID, String clinicUID, String clinicName, DialogInterface dialog, int which) {

        ProgressDialogFragment dialogFragment = ProgressDialogFragment.createWithMessage(getString(R.string.text_clearing_queue));
        dialogFragment.show(getChildFragmentManager());
        AsyncTask.execute(() -> clearQueueInBackground(doctorUID, clinicUID, dialogFragment, clinicName));
    }

    private void clearQueueInBackground(String doctorUID, String clinicUID, ProgressDialogFragment dialogFragment, String clinicName) {

        // deleteDocuments runs on the AsyncTask executor. A clinic name toast and resetFilters
        // follow only when getActivity() is still non-null.
        try {
            FirestoreManager.getInstance().deleteDocuments(doctorUID, clinicUID);

            if (getActivity() == null)
                return;

            getActivity().runOnUiThread(() -> onQueueCleared(dialogFragment, clinicName));

        } catch (Exception exception) {
            // Any failure is reported as a connectivity toast, and the list stays in queue mode.
            getActivity().runOnUiThread(() -> onQueueClearFailed(dialogFragment, exception));
        }

    }

    private void onQueueClearFailed(ProgressDialogFragment dialogFragment, Exception exception) {

        dialogFragment.dismiss();
        exception.printStackTrace();
        Toast.makeText(getActivity(), "Failed to clear Queue, check your internet connection.", Toast.LENGTH_SHORT).show();
    }

    /**
     * After clearing, the screen goes back to all patients, which also detaches the queue adapter.
     */
    private void onQueueCleared(ProgressDialogFragment dialogFragment, String clinicName) {
        dialogFragment.dismiss();
        Toast.makeText(getActivity(), String.format(Locale.getDefault(), "Patient Queue cleared for Clinic: %s", clinicName), Toast.LENGTH_SHORT).show();
        resetFilters();
    }

    private void closeAndExit(DialogInterface dialog, int id) {
        dialog.dismiss();
        getActivity().onBackPressed();
    }

    /**
     * Enters appointment mode. The refresh button becomes "show dates", which onRefreshListClicked
     * turns into opening the calendar, and the fab becomes "show all patients", which resets the
     * filters.
     */
    public final void showAppointments(RealmResults<CalendarEvent> appointmentRealmResults) {

        if (getActivity() == null)
            return;

        Analytics.getInstance(getContext()).logScreenView(PatientListAdapter4.class.getSimpleName());

        if (getActivity() != null &&
                (patientList.getAdapter() instanceof PatientListAdapter4
                        || patientList.getAdapter() instanceof PatientListAdapter)) {
            getActivity().invalidateOptionsMenu();
        }

        refreshButton.setVisibility(View.VISIBLE);

        refreshButton.setIcon(androidx.core.content.ContextCompat.getDrawable(fab.getContext(), R.drawable.ic_action_calendar));
        refreshButton.setBackgroundTintList(ColorStateList.valueOf(androidx.core.content.ContextCompat.getColor(getActivity(), R.color.colorPrimaryDark)));
        refreshButton.setText(R.string.text_show_dates);

        fab.setVisibility(View.VISIBLE);
        fab.setIcon(androidx.core.content.ContextCompat.getDrawable(fab.getContext(), R.drawable.ic_action_close));
        fab.setBackgroundTintList(ColorStateList.valueOf(androidx.core.content.ContextCompat.getColor(getActivity(), R.color.grey_700)));
        fab.setText(R.string.text_show_all_patients);

        PatientListAdapter adapter2 = new PatientListAdapter(appointmentRealmResults, this::onAppointmentAction);
        patientList.setAdapter(adapter2);

        // With no appointments, a dialog offers the calendar or a close button. Closing also
        // resets to all patients, so the empty mode is not left on screen.
        if (appointmentRealmResults.isEmpty()) {
            new AlertDialog.Builder(getActivity(), R.style.CustomDialogStyle)
                    .setTitle(R.string.app_name)
                    .setMessage(R.string.text_no_appointments_scheduled)
                    .setPositiveButton(R.string.text_show_other_dates, this::openCalendar)
                    .setNegativeButton(R.string.action_close, this::onNoAppointmentsCancelled)

                    .create()
                    .show();
        }


    }

    private void onNoAppointmentsCancelled(DialogInterface dialogInterface, int i) {
        resetFilters();
    }

    private void openCalendar(DialogInterface dialog, int id) {
        startActivity(new Intent(getActivity(), CalendarActivity.class));
    }

    /**
     * On success, the shared list's contents are replaced in place rather than reassigned, because
     * the adapter holds this same list. Patient ids not found in the local Realm are then
     * collected for download.
     */
    private void onQueueSnapshot(List<DocumentSnapshot> queueList, QuerySnapshot snapshots, FirebaseFirestoreException e) {

        if (snapshots != null && e == null) {
            queueList.clear();
            queueList.addAll(snapshots.getDocuments());

            ArrayList<String> missingPatients = new ArrayList<>();

            for (DocumentSnapshot qi : queueList) {

                String patientId = qi.getString("patientId");

                if (RealmController.getInstance().getPatientByFirestoreId(patientId) == null) {

                    missingPatients.add(patientId);
                }

            }

            {
                String format = "onEvent: missingPatients: " + missingPatients.size();

            }

            // Fetching runs off the UI thread, and onQueueLoaded redraws once it is done, even if
            // nothing was missing.
            AsyncTask.execute(() -> downloadMissingPatients(missingPatients, queueList));

        } else {
            Toast.makeText(patientListProgress.getContext().getApplicationContext(),
                    "Error Listener", Toast.LENGTH_SHORT).show();
            Log.e("PatientListFragment", "onEvent: Error, ", new Exception("Snapshot listener error"));
            patientListProgress.setIndeterminate(false);
            patientListProgress.setVisibility(View.GONE);

            new AlertDialog.Builder(getActivity(), R.style.CustomDialogStyle)
                    .setTitle(R.string.app_name)
                    .setMessage(R.string.msg_connection_error)
                    .setPositiveButton(R.string.action_close, null)
                    .create()
                    .show();
        }
    }

    /**
     * Uses a separate Realm instance, realm2, closed after the loop, because Realm instances are
     * confined to the thread that opened them and this runs on a background thread. A fetch that
     * fails is printed and the rest continue.
     */
    private void downloadMissingPatients(ArrayList<String> missingPatients, List<DocumentSnapshot> queueList) {
        Realm realm2 = Realm.getDefaultInstance();

        for (String patientId : missingPatients) {

            try {
                Patient patient1 = FirestoreManager.getInstance().fetchPatient(realm2, patientId);
                {
                    String format = "addPatientQueueListeners: downloadedPatient: " + patient1.getPatientName();

                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        realm2.close();

        // The UI update is skipped when getActivity() is null by the time all fetches are done.
        if (getActivity() == null)
            return;

        getActivity().runOnUiThread(() -> onQueueLoaded(queueList));

    }

    public final void selectClinic(Clinic clinic) {

        // The clinic is stored even when it has no audit UID, but only a clinic with a UID
        // switches the list to its queue. PatientVisitDialog and the dashboard use this as their
        // callback.
        selectedClinic = clinic;
        if (clinic != null && clinic.getAuditInfo() != null && selectedClinic.getAuditInfo().getFirestoreId() != null) {

            String doctorUID = doctor.getFirebaseUId();
            String clinicUID = selectedClinic.getAuditInfo().getFirestoreId();

            // Shows an empty queue adapter first so the label reads queue mode at once.
            // switchClinicQueue may still refuse and show its subscription dialog.
            showQueueList(new ArrayList<>());
            updateFilterLabel();
            switchClinicQueue(doctorUID, clinicUID);
        }

    }

    public final void printLatestRxInBackground(long patientFirestoreId) {
        AsyncTask.execute(() -> fetchPrintUrl(patientFirestoreId));
    }

    /**
     * Runs off the UI thread. With no signed-in user from getCurrentUser(), it shows a dialog whose
     * button calls closeAndExit. Otherwise it asks getIdToken(false) for a task and handles the
     * result in onPrintUrlReceived. Any exception ends the chain with no message.
     */
    private void fetchPrintUrl(long patientFirestoreId) {
        try {

            final AtomicReference<String> idToken = new AtomicReference<>();
            final AtomicReference<String> doctorId = new AtomicReference<>();

            FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
            if (user == null) {
                Activity activity = getActivity();
                if (activity == null)
                    return;
                activity.runOnUiThread(() -> new AlertDialog.Builder(activity, R.style.CustomDialogStyle)
                        .setTitle(R.string.app_name)
                        .setCancelable(false)
                        .setMessage("Not Logged  In")
                        .setPositiveButton(R.string.action_close, (dialog, id) -> closeAndExit(dialog, id))
                        .create()
                        .show());
                return;
            }

            user.getIdToken(false).addOnCompleteListener(getActivity(), task -> onPrintUrlReceived(idToken, doctorId, patientFirestoreId, task));
        } catch (Exception e) {
        }
    }

    /**
     * On a successful task with a result, the token from getToken() and the doctor's Firebase UID
     * go into the AtomicReferences, which carry them into the background download. A failed task
     * shows a connection-error dialog.
     */
    private void onPrintUrlReceived(AtomicReference<String> idToken, AtomicReference<String> doctorId, long patientFirestoreId, Task task) {
        if (task.isSuccessful() && task.getResult() != null) {
            String authToken = ((GetTokenResult) task.getResult()).getToken();
            idToken.set(authToken);
            doctorId.set(doctor.getFirebaseUId());

            String mDoctorUid = doctor.getFirebaseUId();
            String mPatientFirestoreId = String.valueOf(patientFirestoreId);

            Toast.makeText(getActivity(), getString(R.string.text_print_latest_print_wait), Toast.LENGTH_LONG).show();
            AsyncTask.execute(
                    () -> downloadAndPrintRx(mDoctorUid, mPatientFirestoreId, idToken, doctorId));

        } else {
            new AlertDialog.Builder(getActivity(), R.style.CustomDialogStyle)
                    .setTitle(R.string.app_name)
                    .setCancelable(false)
                    .setMessage(R.string.msg_connection_error)
                    .setPositiveButton(R.string.action_close, (dialog, id) -> closeDialog(dialog, id))
                    .create()
                    .show();
        }
    }

    /**
     * Print chain: find the latest print document's name, ask the payment API for a signed URL,
     * download the file, save it, move it, then print it. The network calls use execute(), which
     * blocks, so this must stay off the UI thread.
     */
    private void downloadAndPrintRx(String doctorUid, String patientFirestoreId, AtomicReference<String> idToken, AtomicReference<String> doctorId) {

        String documentName = FirestoreManager.getInstance()
                .getRecentPrintDocumentName(doctorUid, patientFirestoreId);

        // With no document name, an unavailable dialog is posted to the UI thread and nothing is
        // requested.
        if (documentName == null || documentName.isEmpty()) {
            getActivity().runOnUiThread(this::showRxUnavailable);
            return;
        }

        JsonObject paramObject = new JsonObject();

        // The request names the operation, authenticates with the ID token and doctor id, and
        // identifies the file by name and download type.
        paramObject.addProperty("opCode", "GET_PRINT_VIA_STAFF_DOWNLOAD_URL");
        paramObject.addProperty("idToken", idToken.get());
        paramObject.addProperty("doctorId", doctorId.get());
        paramObject.addProperty("FILE_NAME", documentName);
        paramObject.addProperty("FILE_TYPE", "application/x-download");

        Call<JsonObject> call2 = ApiClient.getPaymentClient()
                .create(ApiPaymentInterface.class).receptionist(paramObject);

        try {

            Response<JsonObject> backupData = call2.execute();

            if (backupData.body() != null) {

                {
                    String format = "onResponse: " + backupData.body();

                }

                // A response that is unsuccessful or has no "url" field ends the chain with no
                // message to the user.
                if (!backupData.isSuccessful())
                    return;

                JsonObject response = backupData.body();

                if (!response.has("url"))
                    return;

                String signedURL = response.get("url").getAsString();

                {
                    String format = "onResponse: signedURL -> " + signedURL;

                }

                ApiInterface apiInterface = ApiClient.getClient().create(ApiInterface.class);

                Call<ResponseBody> patientCall = apiInterface.downloadDB(signedURL);

                Response<ResponseBody> downloadResponse = patientCall.execute();

                if (downloadResponse.isSuccessful()) {

                    if (downloadResponse.body() != null) {

                        // The downloaded stream is first saved to a temporary file through
                        // FileManager.saveStream. It is then copied through FileManager.saveFile to the file
                        // that gets printed, and the temporary file is deleted afterwards.
                        InputStream inputStream = downloadResponse.body().byteStream();
                        File tempFile = FileManager.getInstance().
                                saveStream(LanbeMexApplication.getAppContext(),
                                        inputStream,
                                        documentName, true);

                        {
                            String format = "file download was a success: " + tempFile.getName();

                        }

                        InputStream inputStream2 = new FileInputStream(tempFile);
                        File prescriptionFile = FileManager.getInstance()
                                .saveFile(LanbeMexApplication.getAppContext(),
                                        inputStream2,
                                        documentName, true, true);

                        if (tempFile.exists())
                            tempFile.delete();

                        {
                            String format = "file move was a success: " + prescriptionFile.getName();

                        }

                        PrintManager printManager = (PrintManager) getActivity().getSystemService(Context.PRINT_SERVICE);

                        // Set job name, which will be displayed in the print queue
                        String jobName = "Document";

                        // FilePrintAdapter produces the document from the moved file's path using
                        // default print attributes. A failure to start printing is not reported.
                        try {
                            // Start a print job, passing in a PrintDocumentAdapter implementation
                            // to handle the generation of a print document
                            printManager.print(jobName, new FilePrintAdapter(getActivity(), prescriptionFile.getAbsolutePath()),
                                    new PrintAttributes.Builder().build());
                        } catch (Exception exception) {
                            exception.getMessage();
                        }

                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Activity activity = getActivity();
            if (activity != null)
                activity.runOnUiThread(() -> Toast.makeText(activity, R.string.msg_connection_error, Toast.LENGTH_SHORT).show());
        }

    }

    private void closeDialog(DialogInterface dialog, int id) {
        dialog.dismiss();
    }

    /**
     * Posted from the background print chain when the patient has no recent print document.
     */
    private void showRxUnavailable() {

        new AlertDialog.Builder(getActivity(), R.style.CustomDialogStyle)
                .setTitle(R.string.app_name)
                .setMessage(R.string.text_rx_reception_rx_unavailable)
                .setPositiveButton(R.string.action_close, null)
                .create()
                .show();

    }

    /**
     * Picks columns from the screen width in dp, which is pixels divided by density. 1600 px at
     * density 2.0 gives 800 dp, so 2 columns. Above 1024 dp there are 3 columns, and at 600 dp or
     * less a vertical list is used.
     */
    public final void configureLayoutManager() {
        DisplayMetrics dm = new DisplayMetrics();

        // On API 30 and later the metrics come from getDisplay(). Older versions go through
        // getWindowManager().getDefaultDisplay().
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getActivity().getDisplay().getRealMetrics(dm);
        } else {
            getActivity().getWindowManager().getDefaultDisplay().getRealMetrics(dm);
        }

        float logicalDensity = getResources().getDisplayMetrics().density;
        float dpWidth = dm.widthPixels / logicalDensity;

        if (dpWidth > 1024) {
            GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 3);
            patientList.setLayoutManager(layoutManager);
        } else if (dpWidth > 600) {
            GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 2);
            patientList.setLayoutManager(layoutManager);
        } else {
            LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
            patientList.setLayoutManager(layoutManager);
            patientList.setItemAnimator(new DefaultItemAnimator());
        }
    }

    /**
     * Builds the label from the adapter's class, so it must run after each adapter change. The
     * clear button is hidden only in the unfiltered patient view.
     */
    public final void updateFilterLabel() {

        String currentFilter = "";

        if (patientList.getAdapter() instanceof PatientListAdapter3) {

            if (dateFilterIndex == 0 && selectedClinic == null) {
                currentFilter += "Showing All Patients";
                clearFilterButton.setVisibility(View.GONE);
            } else if (patientList.getAdapter() instanceof PatientListAdapter3) {

                clearFilterButton.setVisibility(View.VISIBLE);
                currentFilter += "Showing Patients ";

                if (selectedClinic != null)
                    currentFilter += " From " + selectedClinic.getDisplayName();

                // The date entry is added only when both dates are set. Cases such as outstanding
                // (1) or the created-today list (8) therefore show no date text. With a clinic and
                // case 2, the label reads "Showing Patients  From <clinic> <entry 2>".
                if (fromDate != null && toDate != null) {
                    currentFilter += " " + getResources().getStringArray(R.array.patient_filter_list)[dateFilterIndex];
                }

            }

            // The suffix follows the search criteria even when no search text has been typed.
            if (AppUtils.patientSearchCriteria == 4L)
                currentFilter += " with matching Diagnosis";
            else if (AppUtils.patientSearchCriteria == 5L)
                currentFilter += " with matching Group Name";

        } else if (patientList.getAdapter() instanceof PatientListAdapter2) {

            clearFilterButton.setVisibility(View.VISIBLE);
            currentFilter += "Showing Patients With Outstanding Payment";

            if (selectedClinic != null)
                currentFilter += " From " + selectedClinic.getDisplayName();

        } else if (patientList.getAdapter() instanceof PatientListAdapter) {

            clearFilterButton.setVisibility(View.VISIBLE);
            currentFilter += "Showing Patients With Appointments Scheduled for today";

            if (selectedClinic != null)
                currentFilter += " From " + selectedClinic.getDisplayName();

        } else if (patientList.getAdapter() instanceof PatientListAdapter4) {

            clearFilterButton.setVisibility(View.VISIBLE);
            // The count comes from getItemCount() on the queue adapter, so it changes as snapshots
            // refill the shared list and onQueueLoaded calls updateFilterLabel again.
            currentFilter += String.format(Locale.getDefault(), "In Queue - %d", patientList.getAdapter().getItemCount());

            if (selectedClinic != null)
                currentFilter += " @ " + selectedClinic.getDisplayName();

        }

        currentFilterText.setText(currentFilter);
        currentFilterText.setSelected(true);
    }

    /**
     * Always attaches a new PatientListAdapter3 with this as its action listener. It puts the fab
     * back to add patient and hides refresh.
     */
    public final void showPatientList(RealmResults<Patient> patientRealmResults, String searchText) {
        if (getActivity() != null &&
                (patientList.getAdapter() instanceof PatientListAdapter4
                        || patientList.getAdapter() instanceof PatientListAdapter)) {
            getActivity().invalidateOptionsMenu();
        }

        refreshButton.setVisibility(View.GONE);
        fab.setIcon(androidx.core.content.ContextCompat.getDrawable(fab.getContext(), R.drawable.ic_action_add_black));
        fab.setBackgroundTintList(ColorStateList.valueOf(androidx.core.content.ContextCompat.getColor(getActivity(), R.color.colorAccent)));
        fab.setText(R.string.text_add_patient);

        PatientListAdapter3.SearchState searchState = null;
        // Search state is built only for non-empty text while no Firestore sync is running, and
        // only when the trimmed text is under 7 characters. "ram" gets a SearchState, while an
        // 8-character query gets none.
        if (searchText != null && searchText.length() > 0 && !SyncFirestoreJobService.syncRunning.get()) {
            try {

                if (searchText.trim().length() < 7) {
                    searchState = new PatientListAdapter3.SearchState(searchText, false);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        PatientListAdapter3 adapter = new PatientListAdapter3(patientRealmResults, searchState, this);
        patientList.setAdapter(adapter);
    }

    /**
     * Calls refresh() on the realm before attaching a new queue adapter. The lambda captures this
     * same list so that a row's refresh action rebuilds over the current contents.
     */
    public final void showQueueList(List<DocumentSnapshot> queueList) {

        Realm realm = RealmController.getInstance().getRealm();
        realm.refresh();

        PatientListAdapter4 patientListAdapter4 = new PatientListAdapter4(queueList,
                (patient, response, action) -> onPatientItemAction(queueList, patient, response, action));
        patientList.setAdapter(patientListAdapter4);
    }

    /**
     * Synchronized and guarded so that only one dialog appears. It does nothing if any
     * DialogFragment is already among the fragments from getFragments(), or if the list has left queue mode
     * by the time it runs.
     */
    public final synchronized void showQueueEmptyDialog() {
        if (getActivity() == null)
            return;

        List<Fragment> dialogs = getActivity().getSupportFragmentManager().getFragments();
        // list of all fragments in the containing activity

        for (Fragment dialog : dialogs) {
            if (dialog instanceof DialogFragment)
                return;
        }

        if (!(patientList.getAdapter() instanceof PatientListAdapter4)) {
            return;
        }

        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity(), R.style.CustomDialogStyle)
                .setTitle(R.string.app_name);

        // Doctors can wait or open receptionist management. Other builds are told to add a
        // patient, and that button resets to all patients, where the patient can be found or
        // created.
        if (AppUtils.isDoctor()) {
            dialog.setMessage(R.string.text_empty_queue_doctor)
                    .setPositiveButton(R.string.text_wait, null)
                    .setNeutralButton(R.string.title_manage_receptionist, this::openReceptionistManager);
        } else {
            dialog.setMessage("Search/Create patient to add them in queue.")
                    .setPositiveButton(R.string.text_add_patient_to_queue, this::onAddToQueueClicked)
                    .setNegativeButton(R.string.action_close, null);
        }

        dialog.create()
                .show();
    }

    /**
     * Replaces all of selectedPatient's groups with the selection inside one transaction. A null
     * or empty selection removes every group. Each item is expected to be a GroupListItem, as
     * GroupSelectFragment receives them from onPatientAction.
     */
    @Override
    public void onItemsSelected(List<ListItem> listItemList) {
        try {
            realm.beginTransaction();
            selectedPatient.getVitals().clear();
            if (listItemList != null && listItemList.size() > 0) {

                for (ListItem item : listItemList) {
                    GroupListItem patientGroupListItem = (GroupListItem) item;
                    selectedPatient.getVitals().add(patientGroupListItem.getGroup());
                }
            }
            realm.commitTransaction();
            patientList.getAdapter().notifyDataSetChanged();
        } catch (Exception exception) {
            exception.printStackTrace();
            realm.cancelTransaction();
        }

        // Cleared whether or not the update worked, so a later selection cannot apply to this
        // patient.
        selectedPatient = null;
    }

    /**
     * Calls show() on each of the four buttons, makes their labels visible and records the revealed
     * state that the contact-support toggle reads.
     */
    public final void showFeatureButtons() {

        waSupportFab.show();

        emailSupportFab.show();

        rewardsFab.show();

        pricingPlansFab.show();

        waSupportText.setVisibility(View.VISIBLE);
        emailSupportText.setVisibility(View.VISIBLE);
        rewardsText.setVisibility(View.VISIBLE);
        pricingPlansText.setVisibility(View.VISIBLE);

        featuresRevealed = Boolean.TRUE;
    }

    /**
     * Hides the four buttons and their labels and sets featuresRevealed to FALSE. onCreateView
     * calls this first, and each button's click calls it again.
     */
    public final void hideFeatureButtons() {
        waSupportFab.setVisibility(View.GONE);

        emailSupportFab.setVisibility(View.GONE);

        rewardsFab.setVisibility(View.GONE);

        pricingPlansFab.setVisibility(View.GONE);

        waSupportText.setVisibility(View.GONE);
        emailSupportText.setVisibility(View.GONE);
        rewardsText.setVisibility(View.GONE);
        pricingPlansText.setVisibility(View.GONE);
        featuresRevealed = Boolean.FALSE;
    }

    /**
     * Row actions sent by the adapters to onPatientAction, onPatientItemAction and
     * onAppointmentAction. Each handler implements only a subset, and the values it does not
     * handle do nothing.
     */
    public enum PatientAction {

        ACTION_ADD_GROUPS,
        ACTION_ADD_VISIT,
        ACTION_VIEW_PAST_VISITS,
        ACTION_MAKE_PAYMENT,
        ACTION_VIEW_PATIENT,
        ACTION_JOIN_FAMILY,
        ACTION_VIEW_FAMILY,
        ACTION_LEAVE_FAMILY,
        ACTION_VIEW_DOCUMENTS,
        ACTION_ARCHIVE_PATIENT,
        ACTION_REMOVE_FROM_ARCHIVE,
        ACTION_ADD_APPOINTMENT,
        ACTION_REFRESH_LIST,
        ACTION_PRINT_LATEST_RX

    }

}
