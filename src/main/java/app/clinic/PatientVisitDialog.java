/*
 * Shows a bottom sheet for one patient that either adds a new visit to the queue or, for a doctor,
 * turns a visit that is already queued into a stored Visit. onCreateView wires the date, time,
 * clinic, vitals and payment controls, which all write into the shared calendar, clinicId and
 * visit fields. initQueueState then drives the flow: it waits for a sync when the patient has no
 * firestore id, and loadSyncedVisit queries for a queued visit. bindVisitState then either offers
 * the add-to-queue button or locks the form and calls loadVisitAsync, which resolves the clinic
 * off the UI thread and hands the document to populateFromVisit. For a doctor, populateFromVisit
 * ends in createVisitAndClose, which saves the visit through savePatientVisitToRealm.
 */
package app.clinic;


import com.google.android.gms.tasks.Task;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.VitalListAdapter;

import app.clinic2.PaymentAmount;
import app.clinic2.ReminderTemplates;

import app.clinic3.Clinic;
import app.clinic3.ClinicSettings;
import app.clinic3.Counter;
import app.clinic3.Diagnosis;
import app.clinic3.Doctor;
import app.clinic3.InvestigationEntry;
import app.clinic3.Patient;
import app.clinic3.PrescriptionItem;
import app.clinic3.Symptom;
import app.clinic3.SyncMetadata;
import app.clinic3.Tally;
import app.clinic3.Visit;
import app.clinic3.VitalSign;
import app.clinic3.VitalThreshold;

import app.data.RealmController;

import app.util.AppUtils;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.datepicker.CalendarConstraints;
import com.google.android.material.datepicker.MaterialDatePicker;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.material.timepicker.MaterialTimePicker;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import androidx.core.content.ContextCompat;

import in.lanbemex.android.PatientVisitActivity;
import in.lanbemex.android.PaymentActivity;
import in.lanbemex.android.R;
import in.lanbemex.android.firebase.FirestoreManager;
import in.lanbemex.android.firebase.SyncFirestoreJobService;
import in.lanbemex.android.helper.LanbeMexException;

import io.realm.Case;
import io.realm.Realm;
import io.realm.RealmList;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;



/**
 * Implementing View.OnClickListener lets one onClick method handle every form control, each told
 * apart by its view id. The view fields are assigned only when patient is non-null, so the methods
 * below assume onCreateView ran with a patient.
 */
public class PatientVisitDialog extends BottomSheetDialogFragment implements View.OnClickListener {

    /**
     * Index into doctor.getClinics(). It is kept between picker openings so the list reopens on
     * the last highlighted row, and it starts at 0, the first clinic.
     */
    public int selectedClinicIndex = 0;

    /**
     * Called by onViewQueueClicked with the Clinic that matches clinicId, just before the sheet is
     * dismissed.
     */
    public interface ClinicSelectListener {
        void onClinicPicked(Clinic clinic);
    }

    /***
     * Fields
     */
    public Patient patient;

    /**
     * Set from RealmController's doctor row in onCreateView. It supplies the clinic list for the
     * picker, the firebase uid for the queue query, and the doctor passed to addToPatientQueue.
     */
    public Doctor doctor;
    /**
     * The unsaved visit being assembled. Mode, date, time, clinic and vitals are written into it
     * as the controls change, and onAddToQueueClicked completes it and sends it.
     */
    public Visit visit;
    /**
     * When non-null, onClick ignores every tap and loadSyncedVisit binds this document instead of
     * querying. createVisitAndClose saves from this field.
     */
    public DocumentSnapshot existingVisitDocument;

    /**
     * Starts as AppUtils.customerId. It is replaced by the confirmed clinic's getUploadedAt() or
     * by the clinic resolved in loadVisitAsync, and updateDateDisplay copies it into visit and
     * uses it to look up the clinic name.
     */
    public long clinicId = AppUtils.customerId;

    /***
     * Views
     */

    // date/time views
    public RadioButton visitInClinicRadio;
    public RadioButton teleconsultationRadio;
    public TextView visitDateView;
    public TextView visitTimeView;
    public TextView visitDurationView;
    /**
     * Holds the chosen visit date and time. The pickers write into it and updateDateDisplay and
     * updateTimeDisplay read it back. savePatientVisitToRealm also resets it to the current
     * moment.
     */
    public final Calendar calendar = Calendar.getInstance();

    // clinic picker
    public ImageButton setClinicButton;

    // vitals view
    public TextView vitalInfoView;
    public ImageButton setVitalsButton;

    // payment view
    public TextView visitPaymentView;
    public ImageButton addPaymentButton;

    public View bloodPressureLayout;
    public TextView bloodPressureValueView;
    public RecyclerView vitalList;
    /**
     * The last blood-pressure pair that was accepted. It is passed back to the vitals dialog so
     * that dialog opens pre-filled, and updateVitals replaces it only when both readings are
     * positive.
     */
    public PaymentAmount systolicVital = null;
    public PaymentAmount diastolicVital = null;

    /**
     * The non-blood-pressure vitals. They are sent as a Serializable argument to
     * VitalsDialogFragment and shown through VitalListAdapter.
     */
    public List<PaymentAmount> vitals = new ArrayList<>();

    public ExtendedFloatingActionButton createVisitButton;
    public ExtendedFloatingActionButton addToQueueButton;
    /***
     * Handlers
     */

    public ClinicSelectListener clinicSelectListener;

    /**
     * With this constructor patient stays null, so onCreateView returns the bare layout and the
     * sheet dismisses itself as soon as it is shown.
     */
    public PatientVisitDialog() {
    }

    /**
     * existingVisitDocument may be null; in that case the queue state is worked out later by
     * querying for a queued visit.
     */
    public PatientVisitDialog(
            Patient patient,
            DocumentSnapshot existingVisitDocument,
            ClinicSelectListener listener) {

        this.patient = patient;
        this.existingVisitDocument = existingVisitDocument;
        this.clinicSelectListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_receptionist_patient_visit, container, false);

        Toolbar toolbar = v.findViewById(R.id.toolbar);
        // The title falls back to null when there is no patient. Below, the subtitle depends on
        // the role: doctors see the receptionist-information text, everyone else sees
        // add-to-queue.
        toolbar.setTitle(this.patient != null ? this.patient.getPatientName() : null);
        toolbar.setNavigationIcon(R.drawable.ic_action_close_white);
        toolbar.setNavigationOnClickListener(v1 -> onBackClicked(v1));

        if(AppUtils.isDoctor()){
            toolbar.setSubtitle(R.string.text_information_by_receptionist);
        } else{
            toolbar.setSubtitle(R.string.text_add_to_queue);
        }

        // All wiring happens only when there is a patient, because the handlers read patient,
        // doctor and visit without null checks.
        if(patient != null ){

            Button v1 = v.findViewById(R.id.buttonViewQueue);
            v1.setOnClickListener(v12 -> onViewQueueClicked(v12));

            doctor = RealmController.getInstance().getDoctor();
            // A fresh Visit is created on every onCreateView. The date, time and vitals steps
            // below fill it before it can be queued.
            visit = new Visit();

            visitInClinicRadio = v.findViewById(R.id.radioVisitInClinic);
            visitInClinicRadio.setOnClickListener(this);
            teleconsultationRadio = v.findViewById(R.id.radioVisitTeleconsultation);
            teleconsultationRadio.setOnClickListener(this);

            visitDateView = v.findViewById(R.id.textViewVisitDate);
            visitDateView.setOnClickListener(this);
            visitTimeView = v.findViewById(R.id.textViewVisitTime);
            visitTimeView.setOnClickListener(this);
            visitDurationView = v.findViewById(R.id.textViewVisitDuration);
            visitDurationView.setOnClickListener(this);
            setClinicButton = v.findViewById(R.id.buttonSetClinic);
            setClinicButton.setOnClickListener(this);
            // This runs after visit and visitDurationView are assigned, because the two display
            // methods write into both. It seeds visit with today's date, the current time and the
            // default clinicId, and the clinic looked up for the label must exist for that default
            // id.
            updateDateDisplay();
            updateTimeDisplay();

            vitalInfoView = v.findViewById(R.id.textViewVitalInfo);
            vitalInfoView.setOnClickListener(this);
            setVitalsButton = v.findViewById(R.id.buttonSetVitals);
            setVitalsButton.setOnClickListener(this);

            visitPaymentView = v.findViewById(R.id.textViewVisitPayment);
            visitPaymentView.setOnClickListener(this);
            addPaymentButton = v.findViewById(R.id.buttonAddVisitPayment);
            addPaymentButton.setOnClickListener(this);

            bloodPressureLayout = v.findViewById(R.id.layoutViewBloodPressure);
            // Hidden until updateVitals receives a positive systolic and diastolic pair.
            bloodPressureLayout.setVisibility(View.GONE);

            bloodPressureValueView = this.bloodPressureLayout.findViewById(R.id.textViewBPValue);

            vitalList = v.findViewById(R.id.patient_vital_list);

            createVisitButton = v.findViewById(R.id.buttonCreatePatientVisit);
            // progressBar is declared further down as a field. It is assigned here, together with
            // both action buttons, because initQueueState toggles all three.
            progressBar = v.findViewById(R.id.progressAddPatientToQueue);
            addToQueueButton = v.findViewById(R.id.buttonAddPatientToQueue);

            // Must be the last wiring step, since it may call loadSyncedVisit, which hides and
            // shows the views found above.
            initQueueState();
        } else{
            // With no patient there is nothing to show, so the sheet closes the moment it appears.
            getDialog().setOnShowListener(dialog -> {
                dialog.dismiss();
            });
            return v;
        }
        // The sheet is expanded fully on show instead of opening at its collapsed height.
        getDialog().setOnShowListener(dialog -> expandBottomSheet(dialog));
        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Width comes from R.dimen.bottom_sheet_width and falls back to MATCH_PARENT when that
        // resolves to zero or less; height is always MATCH_PARENT.
        if (getDialog() != null) {
            int width = getResources().getDimensionPixelSize(R.dimen.bottom_sheet_width);
            getDialog().getWindow().setLayout((width <= 0 ? WindowManager.LayoutParams.MATCH_PARENT : width),
                    WindowManager.LayoutParams.MATCH_PARENT);
        }
    }

    /***
     * On Click Listeners
     */

    @Override
    public void onClick(View view) {
        // A form backed by an existing document is read-only, so every control tap is ignored.
        if (existingVisitDocument != null) {
            return;
        }
        if (view.getId() == R.id.radioVisitInClinic) {
            visit.setVisitMode(ReminderTemplates.ConsultationMode.IN_PERSON);
        } else if (view.getId() == R.id.radioVisitTeleconsultation) {
            visit.setVisitMode(ReminderTemplates.ConsultationMode.TELECONSULTATION);
        } else if (view.getId() == R.id.textViewVisitDate) {
            showDatePicker();
        } else if (view.getId() == R.id.textViewVisitTime) {
            showTimePicker();
        } else if (view.getId() == R.id.textViewVisitDuration || view.getId() == R.id.buttonSetClinic) {
            showClinicPicker();
        } else if (view.getId() == R.id.textViewVitalInfo || view.getId() == R.id.buttonSetVitals) {
            showVitalsDialog();
        } else if (view.getId() == R.id.textViewVisitPayment || view.getId() == R.id.buttonAddVisitPayment) {
            // PaymentActivity receives the patient's getUpdatedAtValue() under "PatientId" and is
            // started with request code 111.
            Intent intent = new Intent(getActivity(), PaymentActivity.class);
            intent.putExtra("PatientId", patient.getUpdatedAtValue());
            startActivityForResult(intent, 111);
        }
    }

    public ProgressBar progressBar;

    /**
     * Precondition: the patient's audit info has a firestore id, which initQueueState checks
     * first. Both action buttons stay hidden behind the progress bar until onFirestoreResult
     * decides which one to show.
     */
    public final void loadSyncedVisit() {
        if(this.existingVisitDocument == null){
            addToQueueButton.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            createVisitButton.setVisibility(View.GONE);

            // The query is keyed on the doctor's firebase uid and the patient's firestore id, and
            // its outcome arrives in onFirestoreResult.
            FirestoreManager.getInstance().getPatientQueueDocument(
                    doctor.getFirebaseUId(),
                    patient.getAuditInfo().getFirestoreId(),
                    task -> onFirestoreResult(task));

        } else{
            // An existing document skips the remote query entirely.
            bindVisitState(this.existingVisitDocument);
        }
    }

    public final void showClinicPicker(){

        // Labels are built in the same order as doctor.getClinics(), so the index the picker
        // reports maps straight back to a clinic.
        int count = doctor.getClinics().size();
        String[] options = new String[count];
        for(int i=0; i<doctor.getClinics().size(); i++){
            options[i] = doctor.getClinics().get(i).getDisplayName();
        }

        AlertDialog.Builder alertBox = new AlertDialog.Builder(
                this.getActivity(),
                R.style.CustomDialogStyle);
        alertBox.setTitle(getString(R.string.text_select_clinic_to_proceed));
        alertBox.setCancelable(false);
        // Single-choice list with the previously selected row highlighted. Taps only record the
        // index; nothing applies until the set button is pressed.
        alertBox.setSingleChoiceItems(
                options,
                this.selectedClinicIndex,
                (dialog, which) -> onClinicSelected(dialog, which));
        alertBox.setPositiveButton(getString(R.string.action_set), (dialog, which) -> onClinicSetConfirmed(dialog, which));
        alertBox.setNegativeButton(getString(R.string.action_cancel), (dialog, which) -> onClinicCancelled(dialog, which));
        AlertDialog dialog  = alertBox.create();
        dialog.show();
    }

    /**
     * Only remembers the tapped row. clinicId and the visit are left unchanged until
     * onClinicSetConfirmed runs.
     */
    private void onClinicSelected(DialogInterface dialog, int which) {
        this.selectedClinicIndex = which;
        new StringBuilder()
                .append("Selected Index: ")
                .append(which);
    }

    /**
     * Takes getUploadedAt() of the chosen clinic as clinicId, then calls updateDateDisplay, which
     * copies it into visit and rewrites the "at clinic" label.
     */
    private void onClinicSetConfirmed(DialogInterface dialog, int which){
        if(this.selectedClinicIndex >= 0){
            this.clinicId = doctor.getClinics().get(selectedClinicIndex).getUploadedAt();
            updateDateDisplay();
        }
    }

    /**
     * Static because it needs nothing but the dialog it closes.
     */
    public static void onClinicCancelled(DialogInterface dialog, int which){
        dialog.dismiss();
    }

    /***
     * Visit Date
     */

    public final void showDatePicker() {

        // Works on clones so the shared calendar is untouched. The upper bound is 23:59 of the
        // currently selected day and the lower bound is one month earlier at the same time of day,
        // so a selection at 10:00 allows days from one month back up to the end of that day.
        Calendar twelveHoursLater = (Calendar)calendar.clone();
        Calendar oneMonthAgo = (Calendar)calendar.clone();
        twelveHoursLater.set(Calendar.HOUR_OF_DAY, 23);
        twelveHoursLater.set(Calendar.MINUTE, 59);
        oneMonthAgo.add(Calendar.MONTH, -1);

        CalendarConstraints.Builder constraintsBuilder = new CalendarConstraints.Builder();
        constraintsBuilder.setStart(oneMonthAgo.getTimeInMillis());
        constraintsBuilder.setEnd(twelveHoursLater.getTimeInMillis());


        // The picker opens on the calendar's current instant, and its selection comes back in
        // onDateSelected.
        MaterialDatePicker<Long> datePicker = MaterialDatePicker.Builder
                .datePicker()
                .setSelection(this.calendar.getTimeInMillis())
                .setCalendarConstraints(constraintsBuilder.build())
                .build();

        datePicker.addOnPositiveButtonClickListener(selection -> onDateSelected(selection));
        // The picker is shown only when getActivity() returns non-null; otherwise the tap does nothing.
        if (this.getActivity() != null) {
            datePicker.show(getActivity().getSupportFragmentManager(), "datePicker");
        }
    }

    /**
     * The picker's UTC day replaces the calendar's date, and the time of day is kept. Only the
     * date display and visit date are refreshed here; updateTimeDisplay is not called.
     */
    private void onDateSelected(Long selection) {
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        utc.setTimeInMillis(selection);
        calendar.set(utc.get(Calendar.YEAR), utc.get(Calendar.MONTH), utc.get(Calendar.DAY_OF_MONTH));
        updateDateDisplay();
    }

    /**
     * Stores AppUtils.dateToInt of the calendar as the view's tag, then parses that tag back into
     * an int for visit.setVisitDate. The same call also pushes clinicId into visit.
     */
    public final void updateDateDisplay() {

        String dateFormat = "dd-MMM-yyyy";
        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
        String dateStr = sdf.format(this.calendar.getTime());
        this.visitDateView.setText(dateStr);
        this.visitDateView.setTag(AppUtils.dateToInt(this.calendar.getTime()));
        if(this.visit != null){
            this.visit.setVisitDate(Integer.parseInt(this.visitDateView.getTag().toString()));
            this.visit.setClinicId(clinicId);
        }

        // The label reads as elapsed time, the label_at string and the clinic name. getClinicById
        // must find a clinic for clinicId, because its display name is read without a null check.
        String dateStr1 = AppUtils.getElapsedTimeSince(this.calendar.getTime());
        Clinic clinic = RealmController.getInstance().getClinicById(clinicId);
        this.visitDurationView.setText(
                String.format(
                        "%s %s %s",
                        dateStr1,
                        getString(R.string.label_at),
                        clinic.getDisplayName()));
    }

    /***
     * Visit Time
     */

    public final void showTimePicker(){

        // The picker opens on the hour and minute already held in the calendar.
        int hour = this.calendar.get(Calendar.HOUR_OF_DAY);
        int min = this.calendar.get(Calendar.MINUTE);

        MaterialTimePicker picker =
                new MaterialTimePicker.Builder()
                        .setHour(hour)
                        .setMinute(min)
                        .build();

        picker.addOnPositiveButtonClickListener(v -> onTimeSelected(picker, v));
        picker.show(this.getActivity().getSupportFragmentManager(), "time picker");
    }

    /**
     * Only the hour and minute are replaced, so the selected date is kept.
     */
    private void onTimeSelected(MaterialTimePicker picker, View v) {
        calendar.set(Calendar.HOUR_OF_DAY, picker.getHour());
        calendar.set(Calendar.MINUTE, picker.getMinute());
        updateTimeDisplay();
    }

    /**
     * The visit time is stored as minutes since midnight. At 14:35 the offset is 52,500,000 ms,
     * which is 52,500 s, which is 875 minutes. Seconds are dropped by the integer division, so
     * 14:35:59 also gives 875.
     */
    public final void updateTimeDisplay(){

        String timeFormat = "hh:mm aaa";
        SimpleDateFormat sdf = new SimpleDateFormat(timeFormat);
        String timeStr = sdf.format(this.calendar.getTime());
        this.visitTimeView.setText(timeStr);

        // A copy set to midnight of the same day gives the start point the offset is measured
        // from.
        Calendar startOfDay = (Calendar)calendar.clone();
        startOfDay.set(Calendar.HOUR_OF_DAY, 0);
        startOfDay.set(Calendar.MINUTE, 0);
        startOfDay.set(Calendar.SECOND, 0);
        startOfDay.set(Calendar.MILLISECOND, 0);

        long timestampMilli = calendar.getTimeInMillis() - startOfDay.getTimeInMillis(); // max value 86,400,000 mS
        long timestampSec = timestampMilli / 1000; // max value 86,400 s
        // store time in minutes, max value 24 x 60
        int timeInMinutes = (int) (timestampSec) / 60;

        this.visitTimeView.setTag(timeInMinutes);
        if(this.visit != null){
            this.visit.setVisitTime(timeInMinutes);
        }
    }

    /**
     * The current list and blood-pressure pair go in as arguments so the vitals dialog opens with
     * the earlier entries, and its result returns through updateVitals.
     */
    public final void showVitalsDialog(){

        FragmentManager fragmentM = this.getActivity().getSupportFragmentManager();

        VitalsDialogFragment newFragment = new VitalsDialogFragment();
        newFragment.setListener((bpSys, bpDias, vitals) -> updateVitals(bpSys, bpDias, vitals));

        Bundle arguments = new Bundle();
        // The cast relies on this.vitals being a Serializable list, like the ArrayList it starts
        // as.
        arguments.putSerializable(VitalsDialogFragment.KEY_SELECTED_PARAMS, (Serializable) this.vitals);
        arguments.putSerializable(VitalsDialogFragment.KEY_BP_SYS_PARAM, this.systolicVital);
        arguments.putSerializable(VitalsDialogFragment.KEY_BP_DIA_PARAM, this.diastolicVital);

        newFragment.setArguments(arguments);
        newFragment.show(fragmentM, "VITALS_DIALOG");
    }

    /**
     * Rebuilds both this.vitals and the visit's vitals from scratch on every call, so each call
     * replaces the previous entries rather than adding to them. populateFromVisit reuses this
     * method to show vitals read from a document.
     */
    public final void updateVitals(PaymentAmount systolicVital, PaymentAmount diastolicVital, List<PaymentAmount> vitals) {

        try {

            if(this.vitals != null && this.vitals.size() > 0){
                this.vitals.clear();
            }
            if(visit != null && visit.getVitals() != null){
                visit.getVitals().clear();
            }

            // When nothing was entered, an empty list is shown and the method returns. The visit's
            // vitals were already cleared above, so earlier entries are dropped.
            if (systolicVital == null && diastolicVital == null && vitals.size() <= 0) {

                this.bloodPressureLayout.setVisibility(View.GONE);
                this.systolicVital = null;
                this.diastolicVital = null;
                VitalListAdapter adapter = new VitalListAdapter(this.vitals);
                vitalList.setAdapter(adapter);
                return;
            }
            // From here on the caller's list object becomes the dialog's list.
            this.vitals = vitals;
            // Store vitals data
            RealmList<VitalSign> visitVitals = new RealmList<>();

            this.bloodPressureLayout.setVisibility(View.GONE);
            if (systolicVital != null && diastolicVital != null) {

                // Both readings must be above zero; for example, 120 with 0 records no blood
                // pressure. In that case the stored systolicVital and diastolicVital keep their
                // previous values.
                if (systolicVital.getAmount() > 0 && diastolicVital.getAmount() > 0) {

                    VitalSign bpSys = new VitalSign();
                    // Every VitalSign built here takes the patient's getUpdatedAtValue() as its id
                    // and the reading's category as its parameter.
                    bpSys.setId(patient.getUpdatedAtValue());
                    bpSys.setParameter(systolicVital.getCategory());
                    bpSys.setValue(systolicVital.getAmount());

                    visitVitals.add(bpSys);

                    this.systolicVital = systolicVital;

                    VitalSign bpDias = new VitalSign();
                    bpDias.setId(patient.getUpdatedAtValue());
                    bpDias.setParameter(diastolicVital.getCategory());
                    bpDias.setValue(diastolicVital.getAmount());

                    visitVitals.add(bpDias);

                    this.diastolicVital = diastolicVital;

                    // Shows the two formatted amounts separated by a slash, followed by the
                    // systolic reading's description in parentheses.
                    bloodPressureValueView.setText(String.format(
                            "%s/%s (%s)",
                            systolicVital.formatAmount(),
                            diastolicVital.formatAmount(),
                            systolicVital.getDescription()));

                    bloodPressureLayout.setVisibility(View.VISIBLE);
                }
            }

            // Any other reading with an amount of exactly 0 is left out of the visit but still
            // shown in the list, because the adapter below uses the unfiltered this.vitals.
            for (PaymentAmount item : vitals) {

                if (item.getAmount() == 0) {
                    continue;
                }
                new StringBuilder()
                        .append("item name: ")
                        .append(item.getName())
                        .append(" Value: ")
                        .append(item.getAmount());

                VitalSign vitalSign = new VitalSign();
                vitalSign.setId(patient.getUpdatedAtValue());
                vitalSign.setParameter(item.getCategory());
                vitalSign.setValue(item.getAmount());
                visitVitals.add(vitalSign);
            }

            // Vitals and syncedAt are written to the visit only when at least one reading
            // survived. Otherwise the visit keeps the list emptied above.
            if (visitVitals.size() > 0) {
                long now = Calendar.getInstance().getTimeInMillis();

                visit.setVitals(visitVitals);
                visit.setSyncedAt(now);
            }

            VitalListAdapter adapter = new VitalListAdapter(this.vitals);
            vitalList.setAdapter(adapter);

        } catch (Exception exp) {
            exp.printStackTrace();
            Toast.makeText(
                    getActivity(),
                    getString(R.string.msg_error_saving_vitals),
                    Toast.LENGTH_SHORT).show();
        }
    }


    private void onBackClicked(View v) {
        dismiss();
    }

    /**
     * Does nothing without a listener. Otherwise it passes the clinic for clinicId, which may be
     * null, and dismisses the sheet.
     */
    private void onViewQueueClicked(View v){
        if(clinicSelectListener != null){
            Clinic clinic = RealmController.getInstance().getClinicById(clinicId, null);
            clinicSelectListener.onClinicPicked(clinic);
            if (getDialog() != null) {
                getDialog().dismiss();
            }
        }
    }

    /**
     * Static, because it only needs the dialog passed to the show listener. The cast assumes a
     * BottomSheetDialog, and the method returns quietly when the design_bottom_sheet view is
     * missing.
     */
    public static void expandBottomSheet(DialogInterface dialog) {
        BottomSheetDialog bottomSheetDialog = (BottomSheetDialog) dialog;

        View bottomSheet = bottomSheetDialog.findViewById(R.id.design_bottom_sheet);
        if (bottomSheet == null) {
            return;
        }
        BottomSheetBehavior.from(bottomSheet).setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    /**
     * Turns a queued-visit document into a Visit. The doctor, patient and clinic are resolved from
     * the document's firestore ids first, and any of them missing stops the save with
     * LanbeMexException. The visit date and time come from the current moment, not from the document.
     * Every failure, including those thrown deliberately, reaches the catch below and is rethrown
     * as LanbeMexException carrying the stack trace text.
     */
    public final Visit savePatientVisitToRealm(Realm realm, DocumentSnapshot document) throws LanbeMexException {

        try {

            String firestoreUid = document.getString("doctorId");
            Doctor doctorSettings = realm.where(Doctor.class)
                    .equalTo("firebaseUId", firestoreUid)
                    .findFirst();
            if(doctorSettings == null){
                throw new LanbeMexException("Invalid Doctor");
            }

            firestoreUid = document.getString("patientId");
            final Patient patient = realm.where(Patient.class)
                    .equalTo("syncMetadata.firestoreId", firestoreUid)
                    .findFirst();
            if(patient == null){
                throw new LanbeMexException("Invalid Patient");
            }


            firestoreUid = document.getString("clinicId");
            Clinic clinic = realm.where(Clinic.class)
                    .equalTo("auditInfo.firestoreId", firestoreUid)
                    .findFirst();
            if(clinic == null){
                throw new LanbeMexException("Invalid Clinic");
            }

            // Defaults to 0 when the document has no updatedOn; the value later becomes the
            // visit's syncedAt.
            long updatedOn = AppUtils.firstNonNull(document.getLong("updatedOn"), 0L);

            // Get Timestamp
            ReminderTemplates.ConsultationMode visitType = ReminderTemplates.ConsultationMode.IN_PERSON;
            if(document.contains("visitType") && document.get("visitType") != null){
                visitType = ReminderTemplates.ConsultationMode.valueOf(
                        document.getString("visitType"));
            }
            // This also resets the dialog's shared calendar to now. The minutes-since-midnight
            // calculation is the same one updateTimeDisplay uses.
            Date now = new Date();
            int visitDate = AppUtils.dateToInt(now);
            this.calendar.setTime(now);
            Calendar startOfDay = (Calendar)this.calendar.clone();

            startOfDay.set(Calendar.HOUR_OF_DAY, 0);
            startOfDay.set(Calendar.MINUTE, 0);
            startOfDay.set(Calendar.SECOND, 0);
            startOfDay.set(Calendar.MILLISECOND, 0);

            long timestampMilli = calendar.getTimeInMillis() - startOfDay.getTimeInMillis(); // max value 86,400,000 mS
            long timestampSec = timestampMilli / 1000; // max value 86,400 s
            // store time in minutes, max value 24 x 60
            int visitTime = (int) (timestampSec) / 60;

            // Each list defaults to empty, and firstNonNull keeps it empty when the field exists
            // but holds null. The casts are unchecked, so a wrongly shaped element only fails
            // later inside the loops, where the catch handles it.
            List<Map<String, Object>> complaints = new ArrayList<>();
            if(document.contains("complaintList")) {
                complaints = (List<Map<String, Object>>) AppUtils.firstNonNull(
                        document.get("complaintList"),
                        complaints);
            }

            List<String> clinicalFindings = new ArrayList<>();
            if(document.contains("clinicalFindingList")) {
                clinicalFindings = (List<String>) AppUtils.firstNonNull(
                        document.get("clinicalFindingList"),
                        clinicalFindings);
            }

            List<Map<String, Object>> vitals = new ArrayList<>();
            if(document.contains("vitalList")) {
                vitals = (List<Map<String, Object>>) AppUtils.firstNonNull(
                        document.get("vitalList"), vitals);
            }

            List<String> investigations = new ArrayList<>();
            if(document.contains("investigationList")) {
                investigations = (List<String>) AppUtils.firstNonNull(
                        document.get("investigationList"),
                        investigations);
            }
            String investigationNote = null;
            if(document.contains("investigationNote"))
                investigationNote = document.getString("investigationNote");

            String internalNote = null;
            if(document.contains("internalNotes")){
                internalNote = document.getString("internalNotes");
            }

            List<Map<String, Object>> diagnoses = new ArrayList<>();
            if(document.contains("diagnosisList")) {
                diagnoses = (List<Map<String, Object>>) AppUtils.firstNonNull(
                        document.get("diagnosisList"),
                        diagnoses);
            }

            List<Map<String, Object>> prescriptions = new ArrayList<>();
            if(document.contains("prescriptionList")) {
                prescriptions = (List<Map<String, Object>>) AppUtils.firstNonNull(
                        document.get("prescriptionList"),
                        prescriptions);
            }

            List<String> advice = new ArrayList<>();
            if(document.contains("visitAdviceList")) {
                advice = (List<String>) AppUtils.firstNonNull(
                        document.get("visitAdviceList"),
                        advice);
            }

            // The document value is read as a long and narrowed with intValue.
            int followUpDate = 0;
            if(document.contains("followUpDate")) {
                followUpDate = AppUtils.firstNonNull(
                        document.getLong("followUpDate"),
                        0L).intValue();
            }

            String followUpNote = null;
            if(document.contains("followUpNote")) {
                followUpNote = document.getString("followUpNote");
            }

            // now1 is used both as createdOn and as part of the fallback match below.
            long now1 = System.currentTimeMillis();

            // A visit is matched first by the document id on firebaseSyncTracker.firestoreId.
            // Failing that, it is matched by visitDate, visitTime and createdOn equal to now1.
            String firestoreId = document.getId();
            Visit visit = realm.where(Visit.class)
                    .equalTo("syncMetadata.firestoreId", firestoreId)
                    .findFirst();
            if(visit == null){
                visit = realm.where(Visit.class)
                        .equalTo("visitDate", visitDate)
                        .equalTo("visitTime", visitTime)
                        .equalTo("createdOn", now1)
                        .findFirst();
            }

            // Every write below happens inside this transaction, while the lookups above run
            // before it starts.
            realm.beginTransaction();
            // A new visit gets its id from RealmController.generateNextIdIn and is appended to the patient's
            // prescription list, which is created when it is still null.
            if(visit == null) {
                visit = realm.createObject(
                        Visit.class,
                        RealmController.getInstance().generateNextIdIn(Visit.class, realm));

                if (patient.getPrescriptionList() == null) {
                    RealmList<Visit> list = new RealmList<>();
                    list.add(visit);
                    patient.setPrescriptions(list);

                } else {
                    patient.getPrescriptionList().add(visit);
                }
            }
            visit.syncSuppressed = true;
            // Stores getUploadedAt() of the clinic, the same kind of value clinicId holds
            // elsewhere in this dialog.
            visit.setClinicId(clinic.getUploadedAt());
            visit.setVisitDate(visitDate);
            visit.setVisitTime(visitTime);
            visit.setVisitMode(visitType);
            // ready the lists
            RealmList<Symptom> complaintItems = new RealmList<>();

            if(complaints != null && complaints.isEmpty() == false){

                for(Map<String, Object> complaintMap: complaints){
                    Symptom symptom = Symptom.fromMap(complaintMap, realm);
                    if(symptom == null) continue;
                    complaintItems.add(symptom);
                }
            }
            if(visit.getComplaints() != null && visit.getComplaints().isEmpty() == false) {
                visit.getComplaints().deleteAllFromRealm();
            }
            visit.setComplaints(complaintItems);

            // ready the lists
            RealmList<Tally> clinicalFindingItems = new RealmList<>();
            if(clinicalFindings != null && clinicalFindings.isEmpty() == false){

                for(String item: clinicalFindings){

                    // Findings are matched without regard to case, so "Fever" and "fever" share
                    // one Tally. An unmatched text gets a new Tally with the next id and that text
                    // as its label.
                    Tally findings = realm.where(Tally.class)
                            .equalTo("label", item, Case.INSENSITIVE)
                            .findFirst();

                    if(findings == null) {
                        findings = realm.createObject(
                                Tally.class,
                                RealmController.getInstance().generateNextIdIn(Tally.class, realm));
                        findings.setLabel(item);
                    }

                    clinicalFindingItems.add(findings);
                }
            }

            if(visit.getClinicalFindings() != null && visit.getClinicalFindings().isEmpty() == false) {
                visit.getClinicalFindings().clear();
            }
            visit.setClinicalFindings(clinicalFindingItems);

            RealmList<VitalSign> vitalSignItems = new RealmList<>();

            if(vitals != null && vitals.isEmpty() == false){

                for(Map<String, Object> vitalMap: vitals){

                    // Unlike the other fromMap calls, vitals also receive the patient and the
                    // visit they belong to.
                    VitalSign vitalSign = VitalSign.fromMap(patient, visit, vitalMap, realm);
                    if(vitalSign == null) continue;

                    vitalSignItems.add(vitalSign);
                }
            }

            if(visit.getVitals() != null && visit.getVitals().isEmpty() == false) {
                visit.getVitals().deleteAllFromRealm();
            }
            visit.setVitals(vitalSignItems);


            RealmList<InvestigationEntry> investigationItems = new RealmList<>();
            if(investigations != null && investigations.isEmpty() == false){

                for(String item: investigations){
                    // Investigations reuse an existing entry matched by name without regard to
                    // case, and create one with the next id otherwise.
                    InvestigationEntry entry = realm.where(InvestigationEntry.class)
                            .equalTo("name", item, Case.INSENSITIVE)
                            .findFirst();

                    if(entry == null) {
                        entry = realm.createObject(
                                InvestigationEntry.class,
                                RealmController.getInstance().generateNextIdIn(InvestigationEntry.class, realm));
                        entry.setNameValue(item);
                    }

                    investigationItems.add(entry);
                }
            }

            if(visit.getInvestigations() != null && visit.getInvestigations().isEmpty() == false) {
                visit.getInvestigations().clear();
            }
            visit.setInvestigations(investigationItems);
            visit.setInvestigationNote(investigationNote);

            visit.setInternalNotes(internalNote);

            RealmList<Diagnosis> diagnosisItems = new RealmList<>();

            if(diagnoses != null && diagnoses.isEmpty() == false){

                for(Map<String, Object> diagnosisMap: diagnoses) {

                    Diagnosis diagnosis = Diagnosis.fromMap(diagnosisMap, realm);
                    if(diagnosis == null) continue;

                    diagnosisItems.add(diagnosis);
                }
            }
            if(visit.getDiagnoses() != null && visit.getDiagnoses().isEmpty() == false) {
                visit.getDiagnoses().clear();
            }
            visit.setDiagnoses(diagnosisItems);

            RealmList<PrescriptionItem> itemList = new RealmList<>();

            if(prescriptions != null && prescriptions.isEmpty() == false){

                for(Map<String, Object> prescriptionMap: prescriptions) {

                    PrescriptionItem item = PrescriptionItem.fromMap(prescriptionMap, realm);
                    if(item == null) continue;

                    new StringBuilder()
                            .append("savePatientVisitToRealm: Rx ")
                            .append(item.getMedicine().getMedicineName());
                    itemList.add(item);
                }

            }
            if(visit.getPrescriptions() != null && visit.getPrescriptions().isEmpty() == false){
                visit.getPrescriptions().deleteAllFromRealm();
            }
            visit.setPrescriptions(itemList);

            RealmList<Counter> adviceList = new RealmList<>();
            if(advice != null && advice.isEmpty() == false){

                // Advice strings are reused the same way. A newly created Counter starts with a
                // count of 1, and an existing one is reused without changing its count here.
                for(String item: advice){
                    Counter entry = realm.where(Counter.class)
                            .equalTo("label", item, Case.INSENSITIVE)
                            .findFirst();

                    if(entry == null) {
                        entry = realm.createObject(
                                Counter.class,
                                RealmController.getInstance().generateNextIdIn(Counter.class, realm));
                        entry.setLabel(item);
                        entry.setCount(1);
                    }

                    adviceList.add(entry);
                }
            }

            if(visit.getVisitAdvice() != null && visit.getVisitAdvice().isEmpty() == false) {
                visit.getVisitAdvice().clear();
            }
            visit.setVisitAdvice(adviceList);

            visit.setFollowUpDate(followUpDate);
            visit.setFollowUpNote(followUpNote);

            // createdOn is overwritten with now1 even when an existing visit was matched, and
            // syncedAt takes the document's updatedOn.
            visit.setCreatedOn(now1);
            visit.setSyncedAt(updatedOn);

            realm.commitTransaction();

            // Runs after realm.commitTransaction(), so prescriptions are handed on only once all the list writes
            // above are done.
            RealmController.getInstance().syncPrescriptions(realm, visit.getPrescriptions());

            return visit;

        } catch (Exception ex){

            ex.printStackTrace();

            if(realm.isInTransaction()){
                realm.cancelTransaction();
            }
            if(document.exists()){
                Gson gson = new GsonBuilder().create();
                FirebaseCrashlytics.getInstance().setCustomKey("documentId", document.getId());
                FirebaseCrashlytics.getInstance().setCustomKey("document", gson.toJson(document.getData()));
            }
            throw new LanbeMexException(
                    Log.getStackTraceString(ex)
            );
        }
    }

    /**
     * Only doctors get past the first check. The document is saved, then passed to
     * processInBackground, the sheet is dismissed, and PatientVisitActivity opens with the patient
     * id and a message. A LanbeMexException skips every step after the save and leaves the sheet
     * open.
     */
    public final void createVisitAndClose(){

        if(AppUtils.isDoctor() == false){
            return;
        }

        try {

            Realm realm = RealmController.getInstance().getRealm();
            this.savePatientVisitToRealm(realm, this.existingVisitDocument);

            // mark firestore as processed
            FirestoreManager.getInstance().processInBackground(this.existingVisitDocument);

            getDialog().dismiss();

            Intent intent = new Intent(getActivity(), PatientVisitActivity.class);
            Bundle bundle = new Bundle();
            bundle.putLong("PatientId", patient.getUpdatedAtValue());
            bundle.putString("message", "New Visit Created With Receptionist Information.");
            intent.putExtras(bundle);
            startActivity(intent);

        } catch (LanbeMexException ex){
            ex.printStackTrace();
            if (getActivity() != null) {
                Toast.makeText(getActivity(), "Unable to create the visit.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Hides the create button behind the progress bar. The clinic lookup runs on an AsyncTask
     * thread that opens its own Realm, and try-with-resources closes that Realm when the block
     * ends.
     */
    public final void loadVisitAsync(DocumentSnapshot document){

        progressBar.setVisibility(View.VISIBLE);
        createVisitButton.setVisibility(View.GONE);

        AsyncTask.execute(() -> {

            try (Realm realm = Realm.getDefaultInstance()) {

                String firestoreId = document.getString("clinicId");
                Clinic clinic = realm.where(Clinic.class)
                        .equalTo("auditInfo.firestoreId", firestoreId)
                        .findFirst();
                // A clinic missing locally is fetched through FirestoreManager.fetchClinic before
                // its id is used.
                if(clinic == null){
                    // download it from firestore
                    clinic = FirestoreManager.getInstance().fetchClinic(realm, firestoreId);
                }
                // clinicId is written from the background thread before populateFromVisit is
                // posted, so the display methods called there see the resolved clinic.
                clinicId = clinic.getUploadedAt();
                if(getActivity() != null && getActivity().isFinishing() == false) {
                    getActivity().runOnUiThread(() -> populateFromVisit(document));
                }

            } catch (Exception exp){
                exp.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(exp);
                if(getActivity() == null) return;

                if(getActivity() != null && getActivity().isFinishing() == false) {
                    getActivity().runOnUiThread(() -> hideProgress());
                }
            }
        });
    }

    private void hideProgress(){
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Runs on the UI thread after loadVisitAsync. It fills the locked form from the document and
     * then finishes the flow according to the role.
     */
    private void populateFromVisit(DocumentSnapshot document) {

        progressBar.setVisibility(View.GONE);

        // Get Timestamp
        ReminderTemplates.ConsultationMode visitType = ReminderTemplates.ConsultationMode.IN_PERSON;
        if(document.contains("visitType") && document.get("visitType") != null){
            visitType = ReminderTemplates.ConsultationMode.valueOf(
                    document.getString("visitType"));
        }

        RadioButton radioButton = null;
        // Any visit type other than IN_PERSON checks the teleconsultation radio.
        if(visitType.name().equalsIgnoreCase(ReminderTemplates.ConsultationMode.IN_PERSON.name())){
            radioButton = visitInClinicRadio;
        } else{
            radioButton = teleconsultationRadio;
        }
        radioButton.setChecked(true);

        int visitDate = AppUtils.firstNonNull(
                document.getLong("visitDate"),
                0L).intValue();
        int visitTime = AppUtils.firstNonNull(
                document.getLong("visitTime"),
                0L).intValue();

        // Looks through the patient's existing visits for one with the same visitDate and
        // visitTime. If a doctor already has that visit locally, PatientVisitActivity opens
        // instead of a new visit being created.
        Visit visit = this.patient.getPrescriptionList()
                .where()
                .equalTo("visitDate", visitDate)
                .equalTo("visitTime", visitTime)
                .findFirst();
        if(visit != null && AppUtils.isDoctor()){
            getDialog().dismiss();

            Intent intent = new Intent(getActivity(), PatientVisitActivity.class);
            Bundle bundle = new Bundle();
            bundle.putLong("PatientId", patient.getUpdatedAtValue());
            intent.putExtras(bundle);
            startActivity(intent);

            return;
        }

        // Rebuilds the calendar as midnight of visitDate plus visitTime minutes; for example, 875
        // gives 14:35. When visitDate is 0 the calendar and displays keep their current values.
        if(visitDate > 0) {
            Date visitDateTime = AppUtils.intToDate(visitDate);
            calendar.setTime(visitDateTime);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            calendar.add(Calendar.MINUTE, visitTime);

            updateDateDisplay();
            updateTimeDisplay();
        }

        List<Map<String, Object>> vitals = new ArrayList<>();
        if (document.contains("vitalList")) {
            vitals = (List<Map<String, Object>>) AppUtils.firstNonNull(
                    document.get("vitalList"), vitals);
        }

        // Converts the stored maps into PaymentAmount objects shaped like the ones
        // VitalsDialogFragment returns. Entries named BP-SYS or BP-DIA, matched without regard to
        // case, are split off as the blood-pressure pair.
        List<PaymentAmount> items = new ArrayList<>();
        if (vitals.isEmpty() == false) {
            PaymentAmount bpSys = null;
            PaymentAmount bpDia = null;

            for (Map<String, Object> vitalMap : vitals) {

                String category = (String) vitalMap.get("paramName");
                String description = (String) vitalMap.get("paramUnit");
                double vitalValue = 0;
                // The value is cast to Double, so it must be stored as a floating-point number. A
                // missing value stays 0, and updateVitals then leaves it out of the visit.
                if(vitalMap.containsKey("value")) {
                    vitalValue = (Double) vitalMap.get("value");
                }

                // The threshold is matched by parameter name without regard to case. A missing one
                // is replaced by an unsaved placeholder whose record id is 0.
                VitalThreshold threshold = RealmController
                        .getInstance()
                        .getRealm()
                        .where(VitalThreshold.class)
                        .equalTo("paramName", category, Case.INSENSITIVE)
                        .findFirst();
                if (threshold == null) {
                    threshold = new VitalThreshold();
                    threshold.setRecordId(0L);
                    threshold.setParamName(category);
                    threshold.setParamName(description);
                }

                PaymentAmount amount = new PaymentAmount();
                amount.setTimestamp(threshold.getRecordId());
                amount.setName(category);
                amount.setDescription(description);
                amount.setAmount(vitalValue);
                amount.setCategory(threshold);

                if (category.equalsIgnoreCase("BP-SYS")) {
                    bpSys = amount;

                } else if (category.equalsIgnoreCase("BP-DIA")) {
                    bpDia = amount;

                } else {

                    items.add(amount);

                }
            }

            this.updateVitals(bpSys, bpDia, items);
        }

        // For a doctor this goes straight on to saving and closing. For anyone else the
        // add-to-queue button is shown greyed out and disabled with the already-in-queue text.
        if(AppUtils.isDoctor()){
            createVisitAndClose();
            this.createVisitButton.setVisibility(View.VISIBLE);

        } else{
            this.addToQueueButton.setVisibility(View.VISIBLE);
            this.addToQueueButton.setText(R.string.text_already_in_queue);
            this.addToQueueButton.setEnabled(false);
            this.addToQueueButton.setBackgroundTintList(ColorStateList.valueOf(
                    ContextCompat.getColor(addToQueueButton.getContext(), R.color.grey_700)));
        }

    }

    /**
     * If the patient already has a firestore id, the queued-visit query runs at once. Otherwise
     * the progress bar is shown and onSyncStatusChanged is handed to SyncRunner.statusLog so it
     * can retry after a sync. Either way, runSyncAsync starts a sync at the end.
     */
    public final void initQueueState() {

        if(patient.getAuditInfo() != null && patient.getAuditInfo().getFirestoreId() != null) {
            loadSyncedVisit();

        } else{
            // Without getActivity() the method returns before touching the views or starting a
            // sync.
            if(getActivity() == null) return;

            addToQueueButton.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            createVisitButton.setVisibility(View.GONE);

            SyncFirestoreJobService.SyncRunner.statusLog.observe(
                    this,
                    syncEvent -> onSyncStatusChanged(syncEvent));
        }

        SyncFirestoreJobService.runSyncAsync(getActivity());
    }

    /**
     * Only a FINISHED status, compared by name without regard to case, triggers anything. If the
     * sync gave the patient a firestore id, the query runs; otherwise the progress bar stays
     * hidden and both action buttons stay hidden too.
     */
    private void onSyncStatusChanged(SyncFirestoreJobService.SyncRunner.SyncEvent syncEvent){

        if(syncEvent.getStatus().name().equalsIgnoreCase(SyncFirestoreJobService.SyncRunner.SyncEvent.SyncStatus.FINISHED.name())){
            progressBar.setVisibility(View.GONE);
            if(patient.getAuditInfo() != null && patient.getAuditInfo().getFirestoreId() != null){
                this.loadSyncedVisit();

            } else{
                if(getActivity() == null) return;
                progressBar.setVisibility(View.GONE);
            }
        }

    }
    private void onFirestoreResult(Task task){

        progressBar.setVisibility(View.GONE);
        // On this failure branch the error is printed. A connection alert is shown unless a
        // DialogFragment is already among the fragments returned by getActivity().getSupportFragmentManager().getFragments(); in that case the
        // method returns without one.
        if(task.isSuccessful() == false && task.getException() != null){
            task.getException().printStackTrace();
            // show dialog box to user about incorrect patient id

            if(getActivity() == null) return;

            List<Fragment> fragments = getActivity().getSupportFragmentManager().getFragments();

            for(Fragment item: fragments){
                if(item instanceof DialogFragment){
                    // dialog found, just return
                    return;
                }
            }

            new AlertDialog
                    .Builder(getActivity())
                    .setCancelable(false)
                    .setTitle(R.string.app_name)
                    .setMessage(R.string.msg_connection_error_firestore)
                    .setPositiveButton(R.string.action_close, (dialog, which) -> onDismissClicked(dialog, which))
                    .create()
                    .show();
            return;
        }

        QuerySnapshot data = (QuerySnapshot) task.getResult();

        // An empty result means the patient is not queued and gets passed on as null. Otherwise
        // the first document in the result is bound.
        bindVisitState(data.isEmpty() ? null : data.getDocuments().get(0));
    }

    /**
     * null offers the add-to-queue button. A document locks every control and loads it through
     * loadVisitAsync. For a doctor the create button's listener is set here even though the button
     * is hidden right away; populateFromVisit makes it visible again later.
     */
    public final void bindVisitState(DocumentSnapshot document){

        if(document == null){
            this.addToQueueButton.setVisibility(View.VISIBLE);
            this.createVisitButton.setVisibility(View.GONE);

            this.addToQueueButton.setOnClickListener(v -> onAddToQueueClicked(v));

        } else if(AppUtils.isDoctor()){
            this.addToQueueButton.setVisibility(View.GONE);
            this.createVisitButton.setVisibility(View.VISIBLE);
            this.createVisitButton.setOnClickListener(v -> onCreateVisitClicked(v));
        }

        if(document != null){
            createVisitButton.setVisibility(View.GONE);
            addToQueueButton.setVisibility(View.GONE);
            addPaymentButton.setVisibility(View.GONE);
            setVitalsButton.setVisibility(View.GONE);
            setClinicButton.setVisibility(View.GONE);
            visitInClinicRadio.setEnabled(false);
            teleconsultationRadio.setEnabled(false);
            visitDateView.setEnabled(false);
            visitTimeView.setEnabled(false);
            visitDurationView.setEnabled(false);
            vitalInfoView.setEnabled(false);
            visitPaymentView.setEnabled(false);

            loadVisitAsync(document);

        } else if(document != null && AppUtils.isDoctor() == false){
            createVisitButton.setVisibility(View.GONE);
            addToQueueButton.setVisibility(View.VISIBLE);
            addToQueueButton.setText(R.string.text_already_in_queue);
            addToQueueButton.setEnabled(false);
            addToQueueButton.setBackgroundTintList(ColorStateList.valueOf(
                    ContextCompat.getColor(getActivity(), R.color.grey_700)));
        }
    }

    /***
     * On Click Listeners
     */
    private void onDismissClicked(DialogInterface dialog, int which){
        // Closes the sheet along with the connection alert when getDialog() is non-null.
        if(getDialog() == null) return;
        getDialog().dismiss();
    }

    private void onAddToQueueClicked(View v) {

        // Queuing needs the patient's firestore id. Without it a connection-error alert is shown
        // and nothing is sent.
        boolean firestoreValidated = this.patient.getAuditInfo() != null && this.patient.getAuditInfo().getFirestoreId() != null;
        if(!firestoreValidated){
            new AlertDialog
                    .Builder(getActivity(), R.style.CustomDialogStyle)
                    .setTitle(R.string.app_name)
                    .setMessage(R.string.msg_connection_error)
                    .setPositiveButton(R.string.action_close, null)
                    .create()
                    .show();

            return;
        }

        // createdOn and syncedAt get the current time, and every clinical list starts empty,
        // because the doctor fills those later.
        this.visit.setCreatedOn(System.currentTimeMillis());
        this.visit.setSyncedAt(System.currentTimeMillis());
        // Prepare Physical Visit
        this.visit.setComplaints(new RealmList<>());
        this.visit.setClinicalFindings(new RealmList<>());
        this.visit.setInvestigations(new RealmList<>());
        this.visit.setDiagnoses(new RealmList<>());
        this.visit.setPrescriptions(new RealmList<>());
        this.visit.setVisitAdvice(new RealmList<>());

        // Generate Firestore Tracker
        SyncMetadata firebaseSyncTracker = new SyncMetadata();
        firebaseSyncTracker.setTimestamp(System.currentTimeMillis());
        firebaseSyncTracker.setFirestoreId(null);
        firebaseSyncTracker.setLocalId(AppUtils.getDeviceId());
        firebaseSyncTracker.setSynced(true);
        this.visit.setSyncMetadata(firebaseSyncTracker);

        progressBar.setVisibility(View.VISIBLE);
        addToQueueButton.setVisibility(View.GONE);

        // The button is hidden behind the progress bar while the request runs, and
        // onSaveVisitResult restores it.
        FirestoreManager.getInstance().addToPatientQueue(
                this.doctor,
                this.patient,
                this.visit,
                task -> onSaveVisitResult(task));

    }

    /**
     * The add-to-queue button comes back whatever the outcome. A failure prints the error and
     * shows the connection alert. Success shows a toast with the patient's name, starts a sync and
     * dismisses the sheet.
     */
    private void onSaveVisitResult(Task task) {

        progressBar.setVisibility(View.GONE);
        addToQueueButton.setVisibility(View.VISIBLE);

        if (task.isSuccessful() == false) {
            Exception e = task.getException();
            if (e != null) {
                e.printStackTrace();
            }
            new AlertDialog
                    .Builder(getActivity(), R.style.CustomDialogStyle)
                    .setTitle(R.string.app_name)
                    .setMessage(R.string.msg_connection_error)
                    .setPositiveButton(R.string.action_close, null)
                    .create()
                    .show();

            return;
        }
        Toast.makeText(getActivity(),
                String.format(Locale.getDefault(), "%s is added to queue", this.patient.getPatientName()),
                Toast.LENGTH_SHORT).show();

        SyncFirestoreJobService.runSyncAsync(getActivity());

        if(getDialog() != null) {
            getDialog().dismiss();
        }
    }

    private void onCreateVisitClicked(View v) {
        // create visit
        createVisitAndClose();
    }
}
