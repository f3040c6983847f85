/*
 * RecyclerView adapter that shows locally stored Realm patients as cards and, during a numeric
 * search, adds one trailing row that offers a server lookup by UID. The fields patients and
 * searchState are read by getItemCount and onBindViewHolder, so every change to either is followed
 * by notifyDataSetChanged to redraw the list. The trailing row's button calls
 * searchPatientOnServer, which shows progress and queries Firestore; onFirestoreSearchResult then
 * either updates the message or saves the found patient to Realm and switches the list to it. Most
 * row taps are passed to PatientActionListener as a PatientAction; call and SMS are handled here.
 */
package app.adapter;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.Task;
import com.google.android.material.imageview.ShapeableImageView;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;

import app.clinic.PatientListFragment;
import app.clinic2.FileManager;
import app.clinic3.Doctor;
import app.clinic3.Patient;
import app.clinic3.Visit;
import app.data.RealmController;

import in.lanbemex.android.R;
import in.lanbemex.android.firebase.FirestoreManager;
import in.lanbemex.android.firebase.SyncFirestoreJobService;
import in.lanbemex.android.helper.LanbeMexException;
import com.github.ivbaranov.mli.MaterialLetterIcon;

import io.realm.RealmList;
import io.realm.RealmResults;
import io.realm.Sort;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import app.util.AppUtils;

/**
 * Lists patients and, when a search finds nothing locally, offers to look the patient up on the server by UID.
 */

public class PatientListAdapter3 extends RecyclerView.Adapter<PatientListAdapter3.PatientViewHolder> {

    /**
     * Live Realm results backing the rows. The field is replaced after a server hit, and
     * getItemCount reports zero while it is null.
     */
    public RealmResults<Patient> patients;
    /**
     * A null value means no search row is shown. The field is cleared once a server lookup finds
     * and saves a patient.
     */
    public SearchState searchState;
    /**
     * Receives every navigation action raised from a row or the overflow menu, together with the
     * patient it applies to.
     */
    public final PatientActionListener actionListener;

    public PatientListAdapter3(RealmResults<Patient> patients, SearchState searchState, PatientActionListener actionListener) {
        PatientListAdapter3.this.patients = patients;
        PatientListAdapter3.this.searchState = searchState;
        this.actionListener = actionListener;
    }

    /**
     * Handles the Firestore query outcome in three ways. An empty result shows a not-found
     * message, and a failed task shows the connection error. A non-empty result saves the patient
     * to Realm and replaces the list with it. Each branch hides the progress spinner, so the
     * trailing row stops showing a search in progress.
     */
    private void onFirestoreSearchResult(String searchKey, @NonNull Doctor realmDoctor, Context context, @NonNull Task<QuerySnapshot> task) {
        if (task.isSuccessful()) {
            if (task.getResult().isEmpty()) {
                searchState.setMessage(String.format(Locale.getDefault(), "No patient found with UID: %s", searchKey));
                searchState.setServerSearchVisible(false);
                notifyDataSetChanged();
            } else {
                List<DocumentSnapshot> patients = task.getResult().getDocuments();

                try {
                    // Only the first matching document is used, even if several come back.
                    DocumentSnapshot snapshot = patients.get(0);

                    Patient patient = FirestoreManager.getInstance().savePatientToRealm(realmDoctor.getRealm(), snapshot, true);
                    new StringBuilder().append("setRealmPatientAdapter: Added Patient: ").append(patient.getPatientName());
                    // Selects every local patient whose updatedAt equals the saved patient's
                    // value, so the list narrows to the patient just fetched.
                    PatientListAdapter3.this.patients = patient.getRealm().where(Patient.class).equalTo("updatedAt", patient.getUpdatedAtValue()).findAll();
                    // Clearing the search state drops the trailing row, because getItemCount then
                    // returns only patients.size().
                    PatientListAdapter3.this.searchState = null;
                    PatientListAdapter3.this.notifyDataSetChanged();
                    Toast.makeText(context, "Patient found on server", Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    e.printStackTrace();
                    // The state may already have been cleared above before a later step threw, so
                    // it is checked before the error message is shown.
                    if (searchState != null) {
                        searchState.setMessage(context.getString(R.string.msg_connection_error_firestore));
                        searchState.setServerSearchVisible(false);
                        notifyDataSetChanged();
                    }
                }
            }
        } else {
            // A failed task shows the same connection error as a failure while saving.
            searchState.setMessage(context.getString(R.string.msg_connection_error_firestore));
            searchState.setServerSearchVisible(false);
            notifyDataSetChanged();
        }
    }

    /**
     * Bound to the trailing row's search button. The view's context is used for strings and toasts
     * in the async callback.
     */
    private void onSearchFirestoreClicked(View v) {
        searchPatientOnServer(v.getContext());
    }

    /**
     * Holds the normalized search query, the text shown in the trailing row and whether its
     * progress spinner is visible.
     */
    public static class SearchState {
        public String query = "Search";
        public String message = "Loading";
        public boolean serverSearchVisible = false;

        /**
         * Normalizes numeric queries. For example, "u: 0042" splits into "" and " 0042", which
         * parses to 42 and is stored as "42", and " 17 " becomes "17". A query that fails to
         * parse, such as "abc", is kept exactly as given.
         */
        public SearchState(String query, boolean serverSearchVisible) {
            try {
                if (query.startsWith("u:")) {
                    String[] parts = query.split("u:");
                    long indexId = Long.parseLong(parts[1].trim());
                    this.query = "" + indexId;
                } else {
                    long indexId = Long.parseLong(query.trim());
                    this.query = "" + indexId;
                }
            } catch (Exception e) {
                this.query = query;
            }

            // Only when the search criterion is 1 is the offer message set and the visibility
            // argument used. Otherwise the message stays "Loading" and the spinner stays hidden
            // whatever was passed.
            if (AppUtils.patientSearchCriteria == 1L) {
                this.message = String.format(Locale.getDefault(), "Not found what you are looking for, search for patient with UID '%s' on Server", this.query);
                this.serverSearchVisible = serverSearchVisible;
            }
        }

        /**
         * Static accessor used by getItemCount. It needs a non-null state, because reading the
         * field of null throws NullPointerException.
         */
        public static String messageOf(SearchState searchState) {
            return searchState.message;
        }

        public String getMessage() {
            return message;
        }

        public String getQuery() {
            return query;
        }

        public boolean isServerSearchVisible() {
            return serverSearchVisible;
        }

        public void setServerSearchVisible(boolean serverSearchVisible) {
            this.serverSearchVisible = serverSearchVisible;
        }

        public void setMessage(String message) {
            this.message = message;
        }
    }

    /**
     * Checks in order: the device must support telephony, and the number must not be "0". Each
     * failed check shows a toast and returns without dialing.
     */
    public static void callPatient(@NonNull Patient patient, View v) {
        if (!AppUtils.hasSystemFeature(v.getContext(), PackageManager.FEATURE_TELEPHONY)) {
            Toast.makeText(v.getContext(), v.getContext().getString(R.string.msg_telephony_feature_missing), Toast.LENGTH_SHORT).show();
            return;
        }

        // A mobile number of "0" means no number is stored. onBindViewHolder uses the same rule to
        // hide the number.
        if (patient.getMobileNumber().equalsIgnoreCase("0")) {
            Toast.makeText(v.getContext(), v.getContext().getString(R.string.msg_mobile_number_missing) + " " + patient.getPatientName(), Toast.LENGTH_SHORT).show();
            return;
        }

        AppUtils.dialNumber(patient.getMobileNumber());
    }

    /**
     * Taps on the name, the ID line and the mobile number all open the patient view, the same as
     * tapping the avatar.
     */
    private void onNameClicked(@NonNull Patient patient, View v) {
        actionListener.onPatientAction(patient, PatientListFragment.PatientAction.ACTION_VIEW_PATIENT);
    }

    private void onIdClicked(@NonNull Patient patient, View v) {
        actionListener.onPatientAction(patient, PatientListFragment.PatientAction.ACTION_VIEW_PATIENT);
    }

    private void onMobileClicked(@NonNull Patient patient, View v) {
        actionListener.onPatientAction(patient, PatientListFragment.PatientAction.ACTION_VIEW_PATIENT);
    }

    /**
     * Uses the same telephony and "0" checks as callPatient, then opens an SMS to the patient's
     * number with the greeting "Hi <name>, " pre-filled.
     */
    public static void sendSms(@NonNull Patient patient, View v) {
        if (!AppUtils.hasSystemFeature(v.getContext(), PackageManager.FEATURE_TELEPHONY)) {
            Toast.makeText(v.getContext(), v.getContext().getString(R.string.msg_telephony_feature_missing), Toast.LENGTH_SHORT).show();
            return;
        }

        if (patient.getMobileNumber().equalsIgnoreCase("0")) {
            Toast.makeText(v.getContext(), v.getContext().getString(R.string.msg_mobile_number_missing) + " " + patient.getPatientName(), Toast.LENGTH_SHORT).show();
            return;
        }

        String message = "Hi " + patient.getPatientName() + ", ";
        AppUtils.sendSms(message, patient.getMobileNumber());
    }

    private void onViewPatientClicked(@NonNull Patient patient, View v) {
        actionListener.onPatientAction(patient, PatientListFragment.PatientAction.ACTION_VIEW_PATIENT);
    }

    /**
     * Wired only in doctor mode, where the group button is shown.
     */
    private void addToGroups(@NonNull Patient patient, View v) {
        actionListener.onPatientAction(patient, PatientListFragment.PatientAction.ACTION_ADD_GROUPS);
    }

    /**
     * The overflow button is wired only in doctor mode. The menu items it offers depend on the
     * patient's family and archive state.
     */
    private void onOverflowButtonClicked(@NonNull Patient patient, View v) {
        showOverflowMenu(v, patient);
    }

    /**
     * Wired only in non-doctor mode, where the print button replaces the group button.
     */
    private void printLatestRx(@NonNull Patient patient, View v) {
        actionListener.onPatientAction(patient, PatientListFragment.PatientAction.ACTION_PRINT_LATEST_RX);
    }

    private void addVisit(@NonNull Patient patient, View v) {
        actionListener.onPatientAction(patient, PatientListFragment.PatientAction.ACTION_ADD_VISIT);
    }

    private void makePayment(@NonNull Patient patient, View v) {
        actionListener.onPatientAction(patient, PatientListFragment.PatientAction.ACTION_MAKE_PAYMENT);
    }

    private void viewDocuments(@NonNull Patient patient, View v) {
        actionListener.onPatientAction(patient, PatientListFragment.PatientAction.ACTION_VIEW_DOCUMENTS);
    }

    /**
     * Searches the server for the patient in the current search state, unless a sync is running.
     * Short queries are treated as a patient UID.
     */
    public final void searchPatientOnServer(Context context) {
        // Does nothing when there is no search state or a Firestore sync is in progress. Any
        // exception in the setup, including a parse failure, ends in the catch, which shows the
        // connection error.
        try {
            if (PatientListAdapter3.this.searchState != null && !SyncFirestoreJobService.syncRunning.get()) {
                String searchKey = PatientListAdapter3.this.searchState.getQuery().trim();
                // Keys shorter than 7 characters are parsed as the indexed ID: "42" queries ID 42,
                // while "1234567" has 7 characters and sends -1. A short non-numeric key such as
                // "abc" throws during the parse and reaches the catch.
                boolean isIndexedId = searchKey.length() < 7;
                Doctor realmDoctor = RealmController.getInstance().getDoctor();
                String doctorId = realmDoctor.getFirebaseUId();
                long indexedId = isIndexedId ? Long.parseLong(searchKey) : -1L;
                PatientListAdapter3.this.searchState.setMessage(String.format(Locale.getDefault(), "Looking for patient with UID: %s", searchKey));
                // Sets the spinner and message and redraws the list before the async query starts,
                // so the trailing row shows the lookup while it runs.
                PatientListAdapter3.this.searchState.setServerSearchVisible(true);
                notifyDataSetChanged();
                // The callback captures the key, doctor and context so that
                // onFirestoreSearchResult can save under that doctor's Realm and show messages.
                FirestoreManager.getInstance().queryPatientByIndexedId(doctorId, indexedId).get().addOnCompleteListener(task -> onFirestoreSearchResult(searchKey, realmDoctor, context, task));
            }
        } catch (Exception e) {
            e.printStackTrace();
            PatientListAdapter3.this.searchState.setMessage(context.getString(R.string.msg_connection_error_firestore));
            PatientListAdapter3.this.searchState.setServerSearchVisible(false);
            notifyDataSetChanged();
        }
    }

    @Override
    public PatientViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every row inflates the same layout, which holds both the patient card views and the
        // search row's loadingLayout.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.patientlist_item, parent, false);
        PatientViewHolder viewHolder = new PatientViewHolder(v);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final PatientViewHolder holder, int position) {

        // A position at or past patients.size() exists only when getItemCount added the trailing
        // search row. The message is shown with "Phone", "UID" and the query bolded.
        if (position >= patients.size() && PatientListAdapter3.this.searchState != null) {
            holder.loadingLayout.setVisibility(View.VISIBLE);
            holder.searchText.setText(AppUtils.boldMatchingText(PatientListAdapter3.this.searchState.getMessage(), "Phone", "UID", PatientListAdapter3.this.searchState.getQuery()));
            // The spinner follows serverSearchVisible, which searchPatientOnServer sets and the
            // result handler clears.
            holder.searchProgress.setVisibility(PatientListAdapter3.this.searchState.isServerSearchVisible() ? View.VISIBLE : View.GONE);
            holder.searchFirestoreButton.setOnClickListener(PatientListAdapter3.this::onSearchFirestoreClicked);
            return;
        }

        // Holders are recycled, so a patient row must hide the search layout that an earlier bind
        // may have shown.
        holder.loadingLayout.setVisibility(View.GONE);

        final Patient patient = patients.get(position);

        // Call Patient
        holder.callButton.setVisibility(View.VISIBLE);
        // Every listener is set again on each bind so that it captures this position's patient
        // rather than a recycled holder's earlier one.
        holder.callButton.setOnClickListener((View v) -> callPatient(patient, v));
        // SMS Patient
        holder.smsButton.setVisibility(View.VISIBLE);
        holder.smsButton.setOnClickListener((View v) -> sendSms(patient, v));
        // View Patient Details
        View.OnClickListener viewListener = (View v) -> onViewPatientClicked(patient, v);

        // Set Patient image
        boolean initialsShown = false;
        // Loads the avatar from the patient's stored file. The flag is set first, so any
        // IOException leaves it true and the initials are drawn instead.
        if (patient.getLocation() != null) {
            // Falls back to the initials unless the image loads
            initialsShown = true;
            try {
                String mImagePath = FileManager.getInstance().getFilePath(holder.avatarImage.getContext(), patient.getLocation().getFileName());

                BitmapFactory.Options options = new BitmapFactory.Options();
                // RGB_565 uses 2 bytes per pixel instead of 4 for ARGB_8888, which halves the
                // bitmap memory for list thumbnails.
                options.inPreferredConfig = Bitmap.Config.RGB_565;

                FileInputStream in = new FileInputStream(mImagePath);
                Bitmap bmp = BitmapFactory.decodeStream(in, null, options);
                in.close();
                // decodeStream returns null for data it cannot decode. Throwing here sends that
                // case to the same initials fallback as a missing file.
                if (bmp == null) throw new IOException("Unable to decode avatar image");

                holder.avatarImage.setImageBitmap(bmp);
                holder.avatarImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                holder.avatarImage.setVisibility(View.VISIBLE);
                holder.letterIcon.setVisibility(View.GONE);
                holder.avatarImage.setOnClickListener(viewListener);
                initialsShown = false;
            } catch (IOException e) {
            }
        }

        // Used when the patient has no image location or the image failed to load. It draws up to
        // two initials from the name and hides the image view.
        if (patient.getLocation() == null || initialsShown) {
            holder.letterIcon.setInitials(true);
            holder.letterIcon.setInitialsNumber(2);
            holder.letterIcon.setLetterSize(18);
            holder.letterIcon.setLetter(patient.getPatientName()); // set name to generate image
            holder.letterIcon.setOnClickListener(viewListener);
            holder.avatarImage.setVisibility(View.GONE);
            holder.letterIcon.setVisibility(View.VISIBLE);

        }

        // Patient Groups
        if (AppUtils.isDoctor()) {
            // Add Patient Groups
            holder.addGroupButton.setVisibility(View.VISIBLE);
            // Doctors get the group and overflow buttons and the print button is hidden. Other
            // users get the print button instead of the group button.
            holder.addGroupButton.setOnClickListener((View v) -> addToGroups(patient, v));

            // Patient Option Overflow Menu
            holder.overflowButton.setVisibility(View.VISIBLE);
            holder.overflowButton.setOnClickListener((View v) -> onOverflowButtonClicked(patient, v));

            // Print Recent Prescription
            holder.printRxButton.setVisibility(View.GONE);
        } else {
            // Add Patient Groups
            holder.addGroupButton.setVisibility(View.GONE);
            // Print Recent Prescription
            holder.printRxButton.setVisibility(View.VISIBLE);
            holder.printRxButton.setOnClickListener((View v) -> printLatestRx(patient, v));

        }

        // New Visit
        holder.newVisitButton.setVisibility(View.VISIBLE);
        // Only the label depends on the role; both labels trigger the same add-visit action.
        if (AppUtils.isDoctor()) {
            holder.newVisitButton.setText(R.string.action_new_visit);
        } else {
            holder.newVisitButton.setText(R.string.text_add_to_queue);
        }
        holder.newVisitButton.setOnClickListener((View v) -> addVisit(patient, v));

        // Patient Payment
        holder.paymentButton.setVisibility(View.VISIBLE);
        holder.paymentButton.setOnClickListener((View v) -> makePayment(patient, v));

        // Patient Photos
        holder.photosButton.setVisibility(View.VISIBLE);
        holder.photosButton.setText(R.string.action_view_documents);
        holder.photosButton.setOnClickListener((View v) -> viewDocuments(patient, v));

        // Patient Name and Info
        holder.nameText.setText(patient.getPatientName());
        holder.nameText.setOnClickListener((View v) -> onNameClicked(patient, v));

        String patientAge = patient.formatAge(holder.idText.getContext());
        String mPatientInfo;

        String uidText;
        // A non-zero indexed ID is shown as "UID: 42". Otherwise the updatedAt value is shown as
        // "ID: <value>". Gender follows, and age is appended only when formatAge returns a
        // non-empty string.
        if (patient.getFirebaseIndexedId() != 0) {
            uidText = String.format(Locale.getDefault(), "UID: %d", patient.getFirebaseIndexedId());
        } else {
            uidText = String.format(Locale.getDefault(), "ID: %d", patient.getUpdatedAtValue());

        }
        if (patientAge != null && !patientAge.isEmpty()) {
            mPatientInfo = String.format(Locale.getDefault(), "%s | %s | %s", uidText, patient.getGender(), patientAge);
        } else {
            mPatientInfo = String.format(Locale.getDefault(), "%s | %s", uidText, patient.getGender());

        }
        holder.idText.setText(mPatientInfo);
        holder.idText.setOnClickListener((View v) -> onIdClicked(patient, v));

        // A "0" number hides the text. For non-doctors the regex keeps the first 2 and last 4
        // digits, so "1234567890" becomes "12*******7890" with a fixed run of seven asterisks.
        // Numbers with fewer than 7 digits do not match and are shown unchanged.
        if (patient.getMobileNumber().equalsIgnoreCase("0")) {
            holder.mobileText.setVisibility(View.GONE);
        } else {
            if (AppUtils.isDoctor()) {
                holder.mobileText.setText(patient.getMobileNumber());
            } else {
                holder.mobileText.setText(patient.getMobileNumber().replaceAll("\\b(\\d{2})\\d+(\\d{4})", "$1*******$2"));
            }
            holder.mobileText.setVisibility(View.VISIBLE);
        }
        // The listener is set even when the number is hidden, which keeps the recycled view's
        // click target in step with this patient.
        holder.mobileText.setOnClickListener((View v) -> onMobileClicked(patient, v));

        // Patient Groups, Prescription , Medical Records
        RealmList<Visit> visitList = patient.getPrescriptionList();
        // Archived patients show only the archived label; the last visit and the diagnosis line
        // are skipped, and groupsText is cleared.
        if (patient.isArchived()) {
            holder.groupsText.setText("");
            // Archived patients get bold italic red text, which overrides the styling set by the
            // other branches on recycled views.
            holder.lastVisitText.setTypeface(null, Typeface.BOLD_ITALIC);
            holder.lastVisitText.setTextColor(ContextCompat.getColor(holder.lastVisitText.getContext(), R.color.red_700));
            holder.lastVisitText.setText(holder.lastVisitText.getContext().getString(R.string.label_patient_archived));
        } else {
            // max returns null when the visit list is empty, which routes the row to the no-visit
            // placeholder below.
            if (visitList != null && visitList.where().max("visitDate") != null) {
                holder.lastVisitText.setTypeface(null, Typeface.ITALIC);
                holder.lastVisitText.setTextColor(ContextCompat.getColor(holder.lastVisitText.getContext(), R.color.colorSecondaryText));
                new StringBuilder().append("onBindViewHolder: visitDate: ").append(visitList.where().max("visitDate"));
                // Visit dates are stored as ints and compared with today's date converted by the
                // same AppUtils.dateToInt. A difference of exactly 1 is labelled yesterday, and
                // larger gaps are formatted as dates.
                int mLastVisitDate = visitList.where().max("visitDate").intValue();
                int today = AppUtils.dateToInt(Calendar.getInstance().getTime());
                String lastModifiedDate = null;
                if (today == mLastVisitDate) {
                    lastModifiedDate = holder.groupsText.getContext().getString(R.string.label_today);
                } else if ((today - mLastVisitDate) == 1) {
                    lastModifiedDate = holder.groupsText.getContext().getString(R.string.label_yesterday);
                } else {
                    lastModifiedDate = AppUtils.formatIntDate(mLastVisitDate);
                }

                holder.lastVisitText.setText(String.format(Locale.getDefault(), "%s %s", holder.groupsText.getContext().getString(R.string.label_last_visited_on), lastModifiedDate));

                // Show Last Diagnosis
                StringBuilder data = new StringBuilder();
                // Only doctors see the diagnosis line, so other users get an empty groupsText.
                // Only visits with a non-empty diagnosis list count, sorted by date and then time,
                // both descending, so the first one is the most recent.
                if (AppUtils.isDoctor()) {
                    String[] fields = {"visitDate", "visitTime"};
                    Sort[] sortOrders = new Sort[2];
                    sortOrders[0] = Sort.DESCENDING;
                    sortOrders[1] = Sort.DESCENDING;
                    if (patient.getPrescriptionList() != null && patient.getPrescriptionList().size() > 0) {
                        RealmResults<Visit> visitRealmResults = patient.getPrescriptionList().where().isNotEmpty("diagnosisRealmList").sort(fields, sortOrders).findAll();
                        Visit latestVisit = visitRealmResults.isEmpty() ? null : visitRealmResults.first();

                        if (latestVisit != null) {
                            final int visitDate = latestVisit.getVisitDate();

                            String lastModifiedDateR = null;
                            if (today == visitDate) {
                                lastModifiedDateR = holder.groupsText.getContext().getString(R.string.label_today);
                            } else if ((today - visitDate) == 1) {
                                lastModifiedDateR = holder.groupsText.getContext().getString(R.string.label_yesterday);
                            } else {
                                lastModifiedDateR = AppUtils.formatIntDate(visitDate);
                            }

                            // The latest visit's first diagnosis name and its today, yesterday or
                            // formatted date fill the placeholders of the recorded-on string
                            // resource.
                            data.append(String.format(Locale.getDefault(), holder.groupsText.getContext().getString(R.string.text_diagnosis_recorded_on),
                                    latestVisit.getDiagnoses().first().getDiagnosisName(), lastModifiedDateR));
                        }
                    }

                }

                holder.groupsText.setText(data.toString());
            } else {
                // With no visits, typeface and colour are reset to plain secondary text, because a
                // recycled holder may still carry italic or red styling.
                holder.groupsText.setText("");
                holder.lastVisitText.setTypeface(null, Typeface.NORMAL);
                holder.lastVisitText.setTextColor(ContextCompat.getColor(holder.lastVisitText.getContext(), R.color.colorSecondaryText));
                holder.lastVisitText.setText(holder.groupsText.getContext().getString(R.string.label_last_visit_time));
            }
        }

    }

    @Override
    public int getItemCount() {
        // A null list yields zero rows even when a search state exists.
        if (PatientListAdapter3.this.patients == null) {
            return 0;
        }

        try {
            // Adds the trailing search row only when the state exists, its message is non-empty
            // and its query parses as a long. For example, query "42" with 10 patients gives 11
            // rows, while "abc" throws inside the try and gives 10.
            if (PatientListAdapter3.this.searchState != null && SearchState.messageOf(PatientListAdapter3.this.searchState).length() > 0) {
                long indexId = Long.parseLong(PatientListAdapter3.this.searchState.getQuery().trim());
                new StringBuilder().append("getItemCount: Search For patientIndexedId: ").append(indexId);
                return PatientListAdapter3.this.patients.size() + 1;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return PatientListAdapter3.this.patients.size();
    }

    /**
     * Displays the menu by patient options such as add Family etc
     *
     * @param anchorView View for which this menu will be displayed
     * @param patient    patient to act on
     */
    public final void showOverflowMenu(View anchorView, Patient patient) {
        // The theme wrapper applies the MyPopupMenu style to the popup without changing the
        // anchor's own context.
        ContextThemeWrapper ctw = new ContextThemeWrapper(anchorView.getContext(), R.style.MyPopupMenu);
        PopupMenu popup = new PopupMenu(ctw, anchorView);

        // Inflate our menu resource into the PopupMenu's Menu
        popup.getMenuInflater().inflate(R.menu.menu_patient_options, popup.getMenu());
        // A familyId above zero means the patient is in a family: join is hidden, and leave and
        // view are shown. Otherwise join alone is shown.
        if (patient.getFamilyId() > 0) {
            popup.getMenu().findItem(R.id.menu_join_family).setVisible(false);
            popup.getMenu().findItem(R.id.menu_leave_family).setVisible(true);
            popup.getMenu().findItem(R.id.menu_view_family).setVisible(true);

        } else {
            popup.getMenu().findItem(R.id.menu_join_family).setVisible(true);
            popup.getMenu().findItem(R.id.menu_leave_family).setVisible(false);
            popup.getMenu().findItem(R.id.menu_view_family).setVisible(false);
        }
        // Exactly one of archive or remove-from-archive is visible, depending on the patient's
        // archived flag.
        if (patient.isArchived()) {
            popup.getMenu().findItem(R.id.menu_archive_patient).setVisible(false);
            popup.getMenu().findItem(R.id.menu_remove_from_archive).setVisible(true);
        } else {
            popup.getMenu().findItem(R.id.menu_archive_patient).setVisible(true);
            popup.getMenu().findItem(R.id.menu_remove_from_archive).setVisible(false);
        }

        // Responds to clicks on the menu
        popup.setOnMenuItemClickListener((MenuItem item) -> PatientListAdapter3.this.onOverflowMenuItemClicked(patient, item));
        // The listener is attached before show, so every click goes through
        // onOverflowMenuItemClicked.
        popup.show();
    }

    /**
     * Maps each known menu ID to its PatientAction and returns true. Unknown IDs return false,
     * reporting the click as not handled to PopupMenu.
     */
    private boolean onOverflowMenuItemClicked(Patient patient, MenuItem menuItem) {
        boolean onMenuItemClick = true;
        if (menuItem.getItemId() == R.id.menu_join_family) {
            actionListener.onPatientAction(patient, PatientListFragment.PatientAction.ACTION_JOIN_FAMILY);

        } else if (menuItem.getItemId() == R.id.menu_view_family) {
            actionListener.onPatientAction(patient, PatientListFragment.PatientAction.ACTION_VIEW_FAMILY);
        } else if (menuItem.getItemId() == R.id.menu_leave_family) {
            actionListener.onPatientAction(patient, PatientListFragment.PatientAction.ACTION_LEAVE_FAMILY);
        } else if (menuItem.getItemId() == R.id.menu_archive_patient) {
            actionListener.onPatientAction(patient, PatientListFragment.PatientAction.ACTION_ARCHIVE_PATIENT);
        } else if (menuItem.getItemId() == R.id.menu_remove_from_archive) {
            actionListener.onPatientAction(patient, PatientListFragment.PatientAction.ACTION_REMOVE_FROM_ARCHIVE);
        } else if (menuItem.getItemId() == R.id.menu_patient_appointment) {
            actionListener.onPatientAction(patient, PatientListFragment.PatientAction.ACTION_ADD_APPOINTMENT);
        } else {
            onMenuItemClick = false;
        }
        return onMenuItemClick;
    }

    /**
     * Looks up each child view once per inflated row. The fields cover both the search row's views
     * and the patient card's views, since both live in one layout.
     */
    public static class PatientViewHolder extends RecyclerView.ViewHolder {
        /**
         * Holds the same root view that is passed to super.
         */
        public final View itemView;
        public final View loadingLayout;
        public final MaterialLetterIcon letterIcon;
        public final ShapeableImageView avatarImage;
        public final CardView cardView;
        public final TextView searchText;
        public final ProgressBar searchProgress;
        public final Button searchFirestoreButton;
        public final TextView nameText;
        public final TextView idText;
        public final TextView mobileText;
        public final TextView lastVisitText;
        public final TextView groupsText;
        public final ImageButton callButton;
        public final ImageButton smsButton;
        public final ImageButton addGroupButton;
        public final ImageButton printRxButton;
        public final ImageButton overflowButton;
        public final Button newVisitButton;
        public final Button paymentButton;
        public final Button photosButton;

        public PatientViewHolder(View v) {
            super(v);
            this.itemView = v;

            this.loadingLayout = v.findViewById(R.id.layoutLoadingPatient);
            this.letterIcon = v.findViewById(R.id.listLetterIcon);
            this.avatarImage = v.findViewById(R.id.imageViewPatientAvatar);
            this.cardView = v.findViewById(R.id.cardview_patient);
            this.searchText = v.findViewById(R.id.textViewPatientSearch);
            this.searchProgress = v.findViewById(R.id.progressBarPatientSearch);
            this.searchFirestoreButton = v.findViewById(R.id.buttonSearchPatientFirestore);
            this.nameText = v.findViewById(R.id.textViewPatientName);
            this.idText = v.findViewById(R.id.textViewPatientId);
            this.mobileText = v.findViewById(R.id.textViewMobileNo);
            this.lastVisitText = v.findViewById(R.id.textViewLastVisitTime);
            this.groupsText = v.findViewById(R.id.textViewPatientGroups);
            this.callButton = v.findViewById(R.id.buttonCallPatient);
            this.smsButton = v.findViewById(R.id.buttonSendSMS);
            this.addGroupButton = v.findViewById(R.id.buttonAddPatientGroup);
            this.printRxButton = v.findViewById(R.id.buttonPrintLatestRx);
            this.overflowButton = v.findViewById(R.id.buttonOverflowMenu);
            this.newVisitButton = v.findViewById(R.id.btnPatientNewVisit);
            this.paymentButton = v.findViewById(R.id.btnPatientPayment);
            this.photosButton = v.findViewById(R.id.btnPatientPhotos);
        }

        @Override
        public String toString() {
            // Appends the bound name text to the default description.
            return super.toString() + " '" + nameText.getText() + "'";
        }
    }

    /**
     * Single callback the host implements to carry out row and menu actions for the given patient.
     */
    public interface PatientActionListener {
        void onPatientAction(Patient patient, PatientListFragment.PatientAction action);
    }
}
