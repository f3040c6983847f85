/*
 * Builds and runs the screen where a medical certificate for one patient visit is either filled in
 * and saved, or shown read-only and then printed or shared. onCreate loads the patient and visit
 * named in the intent extras and sets up the shared views. If the visit already holds a
 * certificate, it fills the form from the stored CertificateData and locks every input. Otherwise
 * it fills defaults from the visit and wires listeners that keep the date, rest and fit-for-work
 * controls in step. Date views carry their value twice, once as display text and once as an int
 * tag, and only the tag is read back when saving.
 */
package in.lanbemex.android;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;

import app.adapter.CertificateReport;

import app.base.BaseActivity;

import app.clinic3.Diagnosis;
import app.clinic3.MedicalCertificate;
import app.clinic3.Patient;
import app.clinic3.Visit;

import com.google.android.material.datepicker.MaterialDatePicker;
import com.google.gson.Gson;

import app.data.RealmController;

import in.lanbemex.android.PDFManager.PDFMedicalCertificateActivity;
import in.lanbemex.android.helper.LanbeMexException;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import app.patient.CertificateData;

import app.ui.RestCheckListener;
import app.ui.SaveClickListener;

import app.util.AppUtils;

/**
 * Activity for a single visit's certificate; the form's views are not kept as fields but passed
 * between helpers as arguments, so each helper works only on the views it is handed.
 */
public class MedicalCertificateActivity extends BaseActivity {
    public final String tag = "MedicalCertificateAct";
    /**
     * Set once in onCreate from the visit id extra; the save, print, share and date-picker code
     * all read it later, and its getReferral() value decides between edit mode and read-only mode.
     */
    public Visit visit;
    public Patient patient;

    /**
     * Blocks the screen with a dialog that cannot be cancelled; the only way out is its close
     * button, which finishes the activity through finishOnDismiss.
     */
    @Override
    public void onAccessDenied() {
        super.onAccessDenied();
        new AlertDialog.Builder(this, R.style.CustomDialogStyle)
                .setCancelable(false)
                .setTitle(R.string.app_name)
                .setMessage(R.string.error_access_denied_receptionist)
                .setPositiveButton(R.string.action_close, this::finishOnDismiss).create().show();
    }

    /**
     * Always reports RESULT_OK to the caller, whether or not a certificate was saved in this
     * session.
     */
    @Override
    public void onBackPressed() {
        setResult(RESULT_OK);
        super.onBackPressed();
    }

    /**
     * The whole screen depends on both id extras being present; without either one the activity
     * finishes at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // keep the soft keyboard hidden
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        setContentView(R.layout.activity_medical_certificate);

        // hasExtra only tests that the key exists, so a missing record is not caught here; the
        // getLongExtra fallback of 0 is passed straight to the lookups.
        if (getIntent().hasExtra("extraPatientId") && getIntent().hasExtra("extraVisitId")) {
            Toolbar toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);

            ActionBar actionBar = getSupportActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);

            // Patient and visit are looked up by id through the RealmController singleton and
            // stored in the fields that all later handlers use.
            patient = RealmController.getInstance().getPatientById(getIntent().getLongExtra("extraPatientId", 0));
            visit = RealmController.getInstance().getVisitById(getIntent().getLongExtra("extraVisitId", 0));

            Spinner spinnerPatientSalutation = findViewById(R.id.spinnerPatientSalutation);
            EditText editTextPatientName = findViewById(R.id.editTextPatientName);
            EditText editTextMedicalCertificateTreatment = findViewById(R.id.editTextMedicalCertificateTreatment);

            Spinner spinnerTreatmentDate = findViewById(R.id.spinnerTreatmentDate);
            final TextView textViewTreatmentFromDate = findViewById(R.id.textViewTreatmentFromDate);
            final CheckBox checkBoxTreatmentToDate = findViewById(R.id.checkBoxTreatmentToDate);
            final TextView textViewTreatmentToDate = findViewById(R.id.textViewTreatmentToDate);

            final CheckBox checkBoxPatientRestEssential = findViewById(R.id.checkBoxIncludeRestFromDate);
            final TextView textViewPatientRestEssentialTextHint = findViewById(R.id.textViewPatientRestEssentialTextHint);
            final Spinner spinnerRestDate = findViewById(R.id.spinnerRestDate);
            final TextView textViewRestFromDate = findViewById(R.id.textViewRestFromDate);
            final CheckBox checkBoxRestToDate = findViewById(R.id.checkBoxRestToDate);
            final TextView textViewRestToDate = findViewById(R.id.textViewRestToDate);

            final CheckBox checkBoxPatientFitFrom = findViewById(R.id.checkBoxIncludeFitFrom);
            final Spinner spinnerPatientOccupation = findViewById(R.id.spinnerPatientOccupation);
            final TextView textViewWorkFromDate = findViewById(R.id.textViewWorkFromDate);

            final EditText editTextAdditionalRemarks = findViewById(R.id.editTextAdditionalRemarks);
            final CheckBox checkBoxIncludePatientSign = findViewById(R.id.checkBoxIncludePatientSign);

            final Button buttonMedicalCertificateShare = findViewById(R.id.buttonMedicalCertificateShare);
            final Button buttonMedicalCertificatePrint = findViewById(R.id.buttonMedicalCertificatePrint);
            final Button buttonMedicalCertificateCreate = findViewById(R.id.buttonMedicalCertificateCreate);

            // If any of the listed views is absent from the layout, the whole setup is skipped,
            // and the screen shows with no adapters and no listeners.
            if (spinnerPatientSalutation != null && editTextPatientName != null && editTextMedicalCertificateTreatment != null && spinnerTreatmentDate != null && textViewTreatmentFromDate != null && checkBoxTreatmentToDate != null && textViewTreatmentToDate != null
                    && spinnerRestDate != null && textViewRestFromDate != null && checkBoxRestToDate != null && textViewRestToDate != null
                    && checkBoxPatientFitFrom != null
                    && spinnerPatientOccupation != null && textViewWorkFromDate != null && checkBoxIncludePatientSign != null) {
                // Salutation labels come from CertificateData.ChildTitle.names(); the spinner
                // position is turned back into an enum by trimming the label and removing dots.
                ArrayAdapter<String> arrayAdapterSalutations = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item,
                        CertificateData.ChildTitle.names());
                arrayAdapterSalutations.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinnerPatientSalutation.setAdapter(arrayAdapterSalutations);
                spinnerPatientSalutation.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // Turns the chosen label into a ChildTitle, for example " Mr. " becomes
                        // "Mr". valueOf throws if the cleaned label is not a constant name. Only
                        // Mr and Master count as male for the label texts.
                        CertificateData.ChildTitle title = CertificateData.ChildTitle.valueOf(arrayAdapterSalutations.getItem(position).trim().replace(".", ""));
                        onSalutationSelected(MedicalCertificateActivity.this, checkBoxPatientRestEssential, textViewPatientRestEssentialTextHint, checkBoxPatientFitFrom,
                                title == CertificateData.ChildTitle.Mr || title == CertificateData.ChildTitle.Master);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });

                // One date-mode adapter is shared by the treatment and rest spinners, so both list
                // the same CertificateDateMode labels in the same order.
                ArrayAdapter<String> arrayAdapterDateType = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item,
                        CertificateData.CertificateDateMode.names());
                arrayAdapterDateType.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinnerTreatmentDate.setAdapter(arrayAdapterDateType);
                // Both spinners use the same adapter, so a position number means the same date
                // mode in either one.
                spinnerRestDate.setAdapter(arrayAdapterDateType);

                // Visit date in the int form that AppUtils works with; it seeds every date tag in
                // edit mode and stands in for a missing to-date in read-only mode.
                int visitDate = visit.getVisitDate();
                String visitDateString = AppUtils.formatIntDate(visit.getVisitDate());

                ArrayAdapter<String> arrayAdapterOccupation = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item,
                        CertificateData.PatientOccupation.names());
                arrayAdapterOccupation.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinnerPatientOccupation.setAdapter(arrayAdapterOccupation);


                // A stored referral means a certificate already exists for this visit, so the form
                // is shown read-only. The else branch prepares a blank, editable form.
                if (visit.getReferral() != null) {
                    MedicalCertificate medicalCertificate = visit.getReferral();

                    ImageView imageViewFirebaseSync = findViewById(R.id.imageViewFirebaseSync);
                    // The sync icon is tinted with the dark primary colour only when audit data
                    // exists and is not yet synced; a missing audit value is shown the same way as
                    // synced.
                    if (medicalCertificate.getAuditValue() != null && !medicalCertificate.getAuditValue().isSynced()) {
                        ImageViewCompat.setImageTintList(imageViewFirebaseSync, ColorStateList.valueOf(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimaryDark)));
                    } else {
                        ImageViewCompat.setImageTintList(imageViewFirebaseSync, ColorStateList.valueOf(ContextCompat.getColor(getApplicationContext(), R.color.colorDivider)));
                    }

                    CertificateData certificateData = medicalCertificate.getCertificateData();

                    // Each label is cleaned the same way as on selection and compared with the
                    // stored enum name; when none matches, the first label is shown.
                    int salutationPosition = 0;
                    for (int i = 0; i < arrayAdapterSalutations.getCount(); i++) {
                        if (arrayAdapterSalutations.getItem(i).trim().replace(".", "").equals(certificateData.getPatientSalutation().name())) {
                            salutationPosition = i;
                            break;
                        }
                    }
                    spinnerPatientSalutation.setSelection(salutationPosition);
                    spinnerPatientSalutation.setEnabled(false);

                    editTextPatientName.setText(certificateData.getPatientName());
                    editTextPatientName.setEnabled(false);
                    editTextMedicalCertificateTreatment.setText(certificateData.getTreatment());
                    editTextMedicalCertificateTreatment.setEnabled(false);

                    int treatmentDateTypePosition = Math.max(arrayAdapterDateType.getPosition(certificateData.getTreatmentDateType().name()), 0);
                    spinnerTreatmentDate.setSelection(treatmentDateTypePosition);
                    spinnerTreatmentDate.setEnabled(false);

                    // Restores the rest-essential flag. The field is final because no listener in
                    // this branch ever changes it again.
                    final boolean isRestEssential = certificateData.isRestDateFromIncluded();
                    checkBoxPatientRestEssential.setChecked(isRestEssential);
                    checkBoxPatientRestEssential.setEnabled(false);

                    int restDateTypePosition = Math.max(arrayAdapterDateType.getPosition(certificateData.getRestDateType().name()), 0);
                    spinnerRestDate.setSelection(restDateTypePosition);
                    spinnerRestDate.setEnabled(false);

                    checkBoxTreatmentToDate.setChecked(certificateData.isTreatmentDateToIncluded());
                    checkBoxRestToDate.setChecked(certificateData.isRestDateToIncluded());
                    // Only one "from" view exists, so it shows the From date when the mode is From
                    // and the On date otherwise; the tag goes through intToDate and back to
                    // dateToInt so that it holds an int.
                    if (certificateData.getTreatmentDateType() == CertificateData.CertificateDateMode.From) {
                        textViewTreatmentFromDate.setText(AppUtils.formatIntDate(certificateData.getTreatmentDateFrom()));
                        textViewTreatmentFromDate.setTag(AppUtils.dateToInt(AppUtils.intToDate(certificateData.getTreatmentDateFrom())));
                    } else {
                        textViewTreatmentFromDate.setText(AppUtils.formatIntDate(certificateData.getTreatmentDateOn()));
                        textViewTreatmentFromDate.setTag(AppUtils.dateToInt(AppUtils.intToDate(certificateData.getTreatmentDateOn())));
                    }
                    textViewTreatmentFromDate.setEnabled(false);
                    checkBoxTreatmentToDate.setEnabled(false);
                    // A stored treatment to-date is shown only for From mode with the to-date
                    // included. In every other case the view shows the visit date, and its tag
                    // falls back to today.
                    if (certificateData.getTreatmentDateType() == CertificateData.CertificateDateMode.From && certificateData.isTreatmentDateToIncluded()) {
                        textViewTreatmentToDate.setText(AppUtils.formatIntDate(certificateData.getTreatmentDateTo()));
                        textViewTreatmentToDate.setTag(AppUtils.dateToInt(AppUtils.intToDate(certificateData.getTreatmentDateTo())));
                    } else {
                        // Fallback display for a to-date that was not stored: text from the visit
                        // date, tag from the current date.
                        textViewTreatmentToDate.setText(AppUtils.formatIntDate(visitDate));
                        textViewTreatmentToDate.setTag(AppUtils.dateToInt(new Date()));
                    }
                    textViewTreatmentToDate.setEnabled(false);

                    if (certificateData.getRestDateType() == CertificateData.CertificateDateMode.From) {
                        textViewRestFromDate.setText(AppUtils.formatIntDate(certificateData.getRestDateFrom()));
                        textViewRestFromDate.setTag(AppUtils.dateToInt(AppUtils.intToDate(certificateData.getRestDateFrom())));
                    } else {
                        textViewRestFromDate.setText(AppUtils.formatIntDate(certificateData.getRestDateOn()));
                        textViewRestFromDate.setTag(AppUtils.dateToInt(AppUtils.intToDate(certificateData.getRestDateOn())));
                    }
                    textViewRestFromDate.setEnabled(false);
                    checkBoxRestToDate.setEnabled(false);
                    if (certificateData.getRestDateType() == CertificateData.CertificateDateMode.From && certificateData.isRestDateToIncluded()) {
                        textViewRestToDate.setText(AppUtils.formatIntDate(certificateData.getRestDateTo()));
                        textViewRestToDate.setTag(AppUtils.dateToInt(AppUtils.intToDate(certificateData.getRestDateTo())));
                    } else {
                        textViewRestToDate.setText(AppUtils.formatIntDate(visitDate));
                        textViewRestToDate.setTag(AppUtils.dateToInt(new Date()));
                    }
                    textViewRestToDate.setEnabled(false);

                    // Works out the male or female wording again from the restored salutation, so
                    // the rest-hint labels match both the stored title and the stored rest dates.
                    CertificateData.ChildTitle title = CertificateData.ChildTitle.valueOf(arrayAdapterSalutations.getItem(spinnerPatientSalutation.getSelectedItemPosition()).trim().replace(".", ""));
                    final boolean isMale = title == CertificateData.ChildTitle.Mr || title == CertificateData.ChildTitle.Master;
                    updateHintTexts(textViewRestFromDate, textViewRestToDate, checkBoxPatientRestEssential, textViewPatientRestEssentialTextHint, checkBoxRestToDate, isMale);

                    int occupationPosition = Math.max(arrayAdapterOccupation.getPosition(certificateData.getPatientOccupation().name()), 0);
                    spinnerPatientOccupation.setSelection(occupationPosition);
                    spinnerPatientOccupation.setEnabled(false);

                    // The fit-from view holds the stored date only when fit-for-work was included;
                    // otherwise it shows the visit date so the view is never left blank.
                    if (certificateData.isFitFromIncluded()) {
                        checkBoxPatientFitFrom.setChecked(true);
                        textViewWorkFromDate.setText(AppUtils.formatIntDate(certificateData.getFitFromDate()));
                        textViewWorkFromDate.setTag(AppUtils.dateToInt(AppUtils.intToDate(certificateData.getFitFromDate())));
                    } else {
                        checkBoxPatientFitFrom.setChecked(false);
                        textViewWorkFromDate.setText(AppUtils.formatIntDate(visitDate));
                        textViewWorkFromDate.setTag(AppUtils.dateToInt(new Date()));
                    }
                    textViewWorkFromDate.setEnabled(false);
                    checkBoxPatientFitFrom.setEnabled(false);
                    editTextAdditionalRemarks.setText(certificateData.getAdditionalRemarks());
                    editTextAdditionalRemarks.setEnabled(false);
                    checkBoxIncludePatientSign.setChecked(certificateData.isPatientSignIncluded());
                    checkBoxIncludePatientSign.setEnabled(false);

                    // Read-only mode hides Create and offers only Print and Share, which need the
                    // stored referral.
                    buttonMedicalCertificateCreate.setVisibility(View.GONE);
                    buttonMedicalCertificatePrint.setVisibility(View.VISIBLE);
                    buttonMedicalCertificateShare.setVisibility(View.VISIBLE);
                } else {
                    // The gender is compared with a localised string resource, ignoring case. A
                    // female patient gets the second label of ChildTitle.names(); otherwise the
                    // first label is used.
                    if (patient.getGender().equalsIgnoreCase(getString(R.string.prompt_female))) {
                        spinnerPatientSalutation.setSelection(1);
                    }
                    editTextPatientName.setText(patient.getPatientName());
                    // Default treatment text is every diagnosis name of the visit joined with ",
                    // ". When the visit has no diagnoses the field stays empty, and saving then
                    // stops at the required-field check.
                    ArrayList<String> diagnoses = new ArrayList<>();
                    if (visit.getDiagnoses() != null && visit.getDiagnoses().size() > 0) {
                        for (Diagnosis diagnosis : visit.getDiagnoses()) {
                            diagnoses.add(diagnosis.getDiagnosisName());
                        }
                        editTextMedicalCertificateTreatment.setText(TextUtils.join(", ", diagnoses));
                    }
                    // All five date views start at the visit date, with both text and int tag set,
                    // so saveCertificate can parse every tag even if the user never opens a
                    // picker.
                    textViewTreatmentFromDate.setText(visitDateString);
                    textViewTreatmentFromDate.setTag(visitDate);
                    textViewTreatmentToDate.setText(visitDateString);
                    textViewTreatmentToDate.setTag(visitDate);
                    textViewRestFromDate.setText(visitDateString);
                    textViewRestFromDate.setTag(visitDate);
                    textViewRestToDate.setText(visitDateString);
                    textViewRestToDate.setTag(visitDate);
                    textViewWorkFromDate.setText(AppUtils.formatIntDate(visitDate));
                    textViewWorkFromDate.setTag(visitDate);

                    // Position 1 in the order of CertificateDateMode.names() clears and locks the
                    // treatment to-date checkbox; every other position checks and unlocks it.
                    spinnerTreatmentDate.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            // Setting the checkbox here fires its change listener, which also
                            // greys or enables the treatment to-date view.
                            if (position == 1) {
                                checkBoxTreatmentToDate.setChecked(false);
                                checkBoxTreatmentToDate.setEnabled(false);
                            } else {
                                checkBoxTreatmentToDate.setChecked(true);
                                checkBoxTreatmentToDate.setEnabled(true);
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {

                        }
                    });

                    checkBoxPatientRestEssential.setChecked(true);
                    checkBoxPatientRestEssential.setOnCheckedChangeListener((compoundButton, b) -> {
                        setRestFieldsEnabled(spinnerRestDate, textViewRestFromDate, checkBoxRestToDate, textViewRestToDate, compoundButton, b);
                    });
                    // Needed because the programmatic check above happened before any listener
                    // could enable the spinner.
                    spinnerRestDate.setEnabled(true);

                    // Same rule as the treatment spinner: position 1 clears and locks the rest
                    // to-date checkbox, and any other position checks and unlocks it.
                    spinnerRestDate.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            if (position == 1) {
                                checkBoxRestToDate.setChecked(false);
                                checkBoxRestToDate.setEnabled(false);
                            } else {
                                checkBoxRestToDate.setChecked(true);
                                checkBoxRestToDate.setEnabled(true);
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {

                        }
                    });

                    // The treatment to-date checkbox only recolours and enables or disables its
                    // date view.
                    checkBoxTreatmentToDate.setOnCheckedChangeListener((compoundButton, b) -> updateTextEnabled(textViewTreatmentToDate, compoundButton, b));
                    // Because the listener is already attached, this call greys the to-date view
                    // when the layout had the box checked; CompoundButton only notifies on a real
                    // change, so an already unchecked box triggers nothing.
                    checkBoxTreatmentToDate.setChecked(false);
                    checkBoxRestToDate.setEnabled(!checkBoxPatientRestEssential.isChecked());
                    // RestCheckListener is given every view it needs to refresh the rest to-date
                    // and the salutation-based hint texts when this box changes.
                    checkBoxRestToDate.setOnCheckedChangeListener(new RestCheckListener(this, textViewRestToDate, arrayAdapterSalutations, spinnerPatientSalutation, textViewRestFromDate, checkBoxPatientRestEssential, textViewPatientRestEssentialTextHint, checkBoxRestToDate));
                    // Attached listener first, then unchecked, so the starting state passes
                    // through RestCheckListener whenever the checkbox actually changes.
                    checkBoxRestToDate.setChecked(false);

                    // One listener serves all five date views. Whichever view is tapped, the
                    // picker writes to that view, and the rest hint texts are then refreshed from
                    // the current rest dates.
                    View.OnClickListener onClickListener = v -> onDateViewClicked(arrayAdapterSalutations, spinnerPatientSalutation, textViewRestFromDate, textViewRestToDate, checkBoxPatientRestEssential, textViewPatientRestEssentialTextHint, checkBoxRestToDate, v);

                    // Underlining marks the date texts as tappable; OR-ing keeps the paint flags
                    // the view already had.
                    textViewTreatmentFromDate.setPaintFlags(textViewTreatmentFromDate.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                    textViewTreatmentFromDate.setOnClickListener(onClickListener);

                    textViewTreatmentToDate.setPaintFlags(textViewTreatmentToDate.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                    textViewTreatmentToDate.setOnClickListener(onClickListener);

                    textViewRestFromDate.setPaintFlags(textViewRestFromDate.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                    textViewRestFromDate.setOnClickListener(onClickListener);

                    textViewRestToDate.setPaintFlags(textViewRestToDate.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                    textViewRestToDate.setOnClickListener(onClickListener);

                    textViewWorkFromDate.setPaintFlags(textViewWorkFromDate.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                    textViewWorkFromDate.setOnClickListener(onClickListener);

                    // Fit-for-work toggles both the work-from date and the occupation spinner
                    // together.
                    checkBoxPatientFitFrom.setOnCheckedChangeListener((compoundButton, b) -> setWorkFieldsEnabled(textViewWorkFromDate, spinnerPatientOccupation, compoundButton, b));

                    // Edit mode shows only Create; Print and Share stay hidden until a save
                    // succeeds.
                    buttonMedicalCertificateCreate.setVisibility(View.VISIBLE);
                    buttonMedicalCertificatePrint.setVisibility(View.GONE);
                    buttonMedicalCertificateShare.setVisibility(View.GONE);
                }

                // The save listener is built with every form view so the save step can both read
                // the inputs and lock them afterwards; it is attached in both modes, though Create
                // is hidden in read-only mode.
                SaveClickListener saveClickListener = new SaveClickListener(this, editTextPatientName, editTextMedicalCertificateTreatment, spinnerPatientSalutation, spinnerTreatmentDate, textViewTreatmentFromDate, checkBoxTreatmentToDate, textViewTreatmentToDate, checkBoxPatientRestEssential, spinnerRestDate, textViewRestFromDate, checkBoxRestToDate, textViewRestToDate, checkBoxPatientFitFrom, spinnerPatientOccupation, textViewWorkFromDate, editTextAdditionalRemarks, checkBoxIncludePatientSign, textViewPatientRestEssentialTextHint, buttonMedicalCertificateCreate, buttonMedicalCertificatePrint, buttonMedicalCertificateShare);

                buttonMedicalCertificateCreate.setOnClickListener(saveClickListener);

                // Printing reads the stored referral, so it does nothing until one exists;
                // CertificateReport builds the output from it.
                buttonMedicalCertificatePrint.setOnClickListener(v -> {
                    if (visit.getReferral() == null) {
                        return;
                    }
                    CertificateReport certificateReport = new CertificateReport(MedicalCertificateActivity.this, visit.getReferral());
                    certificateReport.generate();
                });

                // Sharing is offered only once a referral exists; showShareOptions then lets the
                // user pick email or other apps.
                buttonMedicalCertificateShare.setOnClickListener(v -> {
                    if (visit.getReferral() == null) {
                        return;
                    }
                    showShareOptions();
                });
            }
        } else {
            // Reached when either id extra is missing.
            finish();
        }
    }

    /**
     * Change handler for the rest to-date checkbox: recolours and enables or disables the to-date
     * view, then recalculates the salutation-based hint texts, because the date range that decides
     * past tense may have changed.
     */
    private void refreshSalutationHints(TextView textViewRestToDate, ArrayAdapter<String> arrayAdapterSalutations, Spinner spinnerPatientSalutation, TextView textViewRestFromDate, CheckBox checkBoxPatientRestEssential, TextView textViewPatientRestEssentialTextHint, CheckBox checkBoxRestToDate, CompoundButton compoundButton, boolean b) {
        if (b) {
            textViewRestToDate.setTextColor(ContextCompat.getColor(MedicalCertificateActivity.this, R.color.colorPrimaryText));
        } else {
            textViewRestToDate.setTextColor(ContextCompat.getColor(MedicalCertificateActivity.this, R.color.colorSecondaryText));
        }
        textViewRestToDate.setEnabled(b);
        // The male flag is read again from the spinner each time, so a later change of salutation
        // is taken into account.
        CertificateData.ChildTitle title = CertificateData.ChildTitle.valueOf(arrayAdapterSalutations.getItem(spinnerPatientSalutation.getSelectedItemPosition()).trim().replace(".", ""));
        final boolean isMale = title == CertificateData.ChildTitle.Mr || title == CertificateData.ChildTitle.Master;
        updateHintTexts(textViewRestFromDate, textViewRestToDate, checkBoxPatientRestEssential, textViewPatientRestEssentialTextHint, checkBoxRestToDate, isMale);
    }

    /**
     * Reads the whole form into a new CertificateData, saves it for the patient and visit, then
     * locks the form. It is reached only through saveFromActivity.
     */
    private void saveCertificate(EditText editTextPatientName, EditText editTextMedicalCertificateTreatment, Spinner spinnerPatientSalutation, Spinner spinnerTreatmentDate, TextView textViewTreatmentFromDate, CheckBox checkBoxTreatmentToDate, TextView textViewTreatmentToDate, CheckBox checkBoxPatientRestEssential, Spinner spinnerRestDate, TextView textViewRestFromDate, CheckBox checkBoxRestToDate, TextView textViewRestToDate, CheckBox checkBoxPatientFitFrom, Spinner spinnerPatientOccupation, TextView textViewWorkFromDate, EditText editTextAdditionalRemarks, CheckBox checkBoxIncludePatientSign, TextView textViewPatientRestEssentialTextHint, Button buttonMedicalCertificateCreate, Button buttonMedicalCertificatePrint, Button buttonMedicalCertificateShare) {
        // At most one certificate per visit: once a referral exists, saving does nothing.
        if (visit.getReferral() != null) {
            return;
        }

        // Checks the name first and then the treatment; only the first empty field gets focus and
        // an error, and nothing is saved.
        if (editTextPatientName.getText().toString().trim().isEmpty()) {
            editTextPatientName.requestFocus();
            editTextPatientName.setError(getString(R.string.error_field_required));
            return;
        } else if (editTextMedicalCertificateTreatment.getText().toString().trim().isEmpty()) {
            editTextMedicalCertificateTreatment.requestFocus();
            editTextMedicalCertificateTreatment.setError(getString(R.string.error_field_required));
            return;
        }

        // Every field is set explicitly, including zero placeholders for dates that were left out,
        // so no value of the new object depends on its defaults.
        CertificateData certificateData = new CertificateData();
        // Same label cleaning as in onCreate; the salutation must map to a ChildTitle or valueOf
        // throws.
        certificateData.setPatientSalutation(CertificateData.ChildTitle.valueOf(((String) spinnerPatientSalutation.getSelectedItem()).trim().replace(".", "")));
        certificateData.setPatientName(editTextPatientName.getText().toString().trim());
        certificateData.setTreatment(editTextMedicalCertificateTreatment.getText().toString().trim());

        // Date-mode labels are cast and passed to valueOf without trimming, so they must equal the
        // CertificateDateMode constant names exactly.
        certificateData.setTreatmentDateType(CertificateData.CertificateDateMode.valueOf((String) spinnerTreatmentDate.getSelectedItem()));
        // The single "from" view feeds both the On and the From fields; the date mode saved above
        // decides which one is shown later. Each tag is an Integer, turned into a string and
        // parsed back.
        certificateData.setTreatmentDateOn(Integer.parseInt(textViewTreatmentFromDate.getTag().toString()));
        certificateData.setTreatmentDateFrom(Integer.parseInt(textViewTreatmentFromDate.getTag().toString()));
        // An unchecked to-date is stored as 0 and flagged as not included. The read-only view
        // checks the flag, not the 0, before showing a to-date.
        if (checkBoxTreatmentToDate.isChecked()) {
            certificateData.setTreatmentDateToIncluded(true);
            certificateData.setTreatmentDateTo(Integer.parseInt(textViewTreatmentToDate.getTag().toString()));
        } else {
            certificateData.setTreatmentDateToIncluded(false);
            certificateData.setTreatmentDateTo(0);
        }

        // The rest dates are stored whether or not rest was marked essential; only the included
        // flag records the user's choice.
        certificateData.setRestDateFromIncluded(checkBoxPatientRestEssential.isChecked());
        certificateData.setRestDateType(CertificateData.CertificateDateMode.valueOf((String) spinnerRestDate.getSelectedItem()));
        certificateData.setRestDateOn(Integer.parseInt(textViewRestFromDate.getTag().toString()));
        certificateData.setRestDateFrom(Integer.parseInt(textViewRestFromDate.getTag().toString()));
        if (checkBoxRestToDate.isChecked()) {
            certificateData.setRestDateToIncluded(true);
            certificateData.setRestDateTo(Integer.parseInt(textViewRestToDate.getTag().toString()));
        } else {
            certificateData.setRestDateToIncluded(false);
            certificateData.setRestDateTo(0);
        }

        // Occupation is stored in both branches; only the fit-from flag and its date (0 when not
        // included) depend on the checkbox.
        if (checkBoxPatientFitFrom.isChecked()) {
            certificateData.setFitFromIncluded(true);
            certificateData.setPatientOccupation(CertificateData.PatientOccupation.valueOf((String) spinnerPatientOccupation.getSelectedItem()));
            certificateData.setFitFromDate(Integer.parseInt(textViewWorkFromDate.getTag().toString()));
        } else {
            certificateData.setFitFromIncluded(false);
            certificateData.setPatientOccupation(CertificateData.PatientOccupation.valueOf((String) spinnerPatientOccupation.getSelectedItem()));
            certificateData.setFitFromDate(0);
        }

        certificateData.setAdditionalRemarks(editTextAdditionalRemarks.getText().toString().trim());
        certificateData.setPatientSignIncluded(checkBoxIncludePatientSign.isChecked());

        Gson gson = new Gson();
        String json = gson.toJson(certificateData);

        // If addMedicalCertificate throws LanbeMexException, the form stays editable and a failure
        // toast is shown.
        try {
            MedicalCertificate savedMedicalCertificate = RealmController.getInstance().addMedicalCertificate(patient, visit, certificateData);
            String message = "onClick: savedMedicalCertificate: #" + savedMedicalCertificate.getRowIdValue();

            Toast toast = Toast.makeText(MedicalCertificateActivity.this, "Medical Certificate Saved Successfully", Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();

            // After a successful save every input is disabled, to match the read-only state
            // onCreate sets up for a visit that already has a certificate.
            spinnerPatientSalutation.setEnabled(false);

            editTextPatientName.setEnabled(false);
            editTextMedicalCertificateTreatment.setEnabled(false);

            spinnerTreatmentDate.setEnabled(false);
            textViewTreatmentFromDate.setEnabled(false);
            checkBoxTreatmentToDate.setEnabled(false);
            textViewTreatmentToDate.setEnabled(false);

            checkBoxPatientRestEssential.setEnabled(false);
            textViewPatientRestEssentialTextHint.setEnabled(false);
            spinnerRestDate.setEnabled(false);
            textViewRestFromDate.setEnabled(false);
            checkBoxRestToDate.setEnabled(false);
            textViewRestToDate.setEnabled(false);

            checkBoxPatientFitFrom.setEnabled(false);
            spinnerPatientOccupation.setEnabled(false);
            textViewWorkFromDate.setEnabled(false);
            editTextAdditionalRemarks.setEnabled(false);
            checkBoxIncludePatientSign.setEnabled(false);

            // Same button swap as read-only mode; the Print and Share handlers still check
            // visit.getReferral() before doing anything.
            buttonMedicalCertificateCreate.setVisibility(View.GONE);
            buttonMedicalCertificatePrint.setVisibility(View.VISIBLE);
            buttonMedicalCertificateShare.setVisibility(View.VISIBLE);
        } catch (LanbeMexException e) {
            // The failure is only printed and reported with a toast; nothing is retried and the
            // buttons are left unchanged.
            e.printStackTrace();

            Toast toast = Toast.makeText(MedicalCertificateActivity.this, "Cannot save medical certificate", Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    /**
     * Opens a material date picker for the given view and writes the picked date back through
     * applyPickedDate, then runs the callback.
     */
    public final void showDatePicker(final TextView textView, DateCallback dateCallback) {
        Calendar calendar = Calendar.getInstance();
        // The picker always starts at the visit date at local midnight, not at the date currently
        // shown in the view.
        calendar.setTime(AppUtils.intToDate(visit.getVisitDate()));
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        // MaterialDatePicker works with a Long selection of epoch milliseconds, so the Calendar is
        // turned into millis here.
        MaterialDatePicker<Long> builder = MaterialDatePicker.Builder.datePicker().setSelection(calendar.getTimeInMillis()).build();

        // Runs only when the user confirms; cancelling leaves the view's text and tag unchanged.
        builder.addOnPositiveButtonClickListener(selection -> applyPickedDate(textView, dateCallback, selection));

        // The class's simple name serves as the fragment tag in the support fragment manager.
        builder.show(getSupportFragmentManager(), MedicalCertificateActivity.class.getSimpleName());
    }

    /**
     * With checkEmail set and no stored patient email, asks for an address first; otherwise opens
     * the PDF certificate activity, provided a referral exists.
     */
    public final void shareCertificate(boolean checkEmail) {
        // Both a null and an empty email count as missing; when checkEmail is false the email is
        // never checked.
        if (checkEmail && (patient.getEmail() == null || patient.getEmail().isEmpty())) {

            final TextView textView = new TextView(MedicalCertificateActivity.this);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            // Margins and paddings in this dialog are plain pixel values, so their real size
            // depends on screen density.
            layoutParams.setMargins(15, 0, 15, 0);
            textView.setLayoutParams(layoutParams);
            textView.setTextColor(ContextCompat.getColor(MedicalCertificateActivity.this, R.color.colorBlack));
            textView.setTextSize(16f);
            textView.setText(R.string.text_patient_no_email);

            // separator
            View separator = new View(MedicalCertificateActivity.this);
            LinearLayout.LayoutParams separatorLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
            separatorLayoutParams.setMargins(0, 15, 0, 5);
            separator.setLayoutParams(separatorLayoutParams);

            final EditText editTextEmail = new EditText(MedicalCertificateActivity.this);
            editTextEmail.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            editTextEmail.setTextColor(ContextCompat.getColor(MedicalCertificateActivity.this, R.color.colorBlack));
            editTextEmail.setHint(R.string.text_enter_patient_email);
            editTextEmail.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

            LinearLayout linearLayout = new LinearLayout(MedicalCertificateActivity.this);
            linearLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            linearLayout.setPadding(20, 20, 20, 20);
            linearLayout.setOrientation(LinearLayout.VERTICAL);

            linearLayout.addView(textView);
            linearLayout.addView(separator);
            linearLayout.addView(editTextEmail);

            // Set runs onEmailEntered, which calls shareCertificate again; if the patient's email
            // is still empty at that point, this dialog appears again.
            AlertDialog.Builder builder = new AlertDialog.Builder(MedicalCertificateActivity.this, R.style.CustomDialogStyle);
            builder.setView(linearLayout)
                    .setPositiveButton(R.string.action_set, (dialog, which) -> onEmailEntered(editTextEmail, checkEmail, dialog, which))
                    .setNegativeButton(R.string.action_close, MedicalCertificateActivity::onCancelDialog).create().show();
        } else {
            // Sharing without a stored certificate does nothing. Otherwise the patient and visit
            // values are passed under the extra keys PDFMedicalCertificateActivity reads.
            if (visit.getReferral() != null) {
                Intent msgIntent = new Intent(MedicalCertificateActivity.this, PDFMedicalCertificateActivity.class);
                msgIntent.putExtra("extraPatientId", patient.getUpdatedAtValue());
                msgIntent.putExtra("extraPatientVisitId", visit.getId());
                startActivity(msgIntent);
            }
        }
    }

    /**
     * Shows a two-item list; the item positions 0 and 1 are what onShareOptionClicked uses to
     * choose the path.
     */
    public final void showShareOptions() {
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                new String[]{getString(R.string.text_share_via_email), getString(R.string.text_share_via_other_apps)}
        ) {
            // Forces black text and fixed pixel padding on each row, whatever the dialog style
            // provides.
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                ((TextView) view).setTextColor(Color.BLACK);
                view.setPadding(48, 16, 48, 16);
                return view;
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(MedicalCertificateActivity.this, R.style.CustomDialogStyle);
        // The adapter's click handler gets the tapped position as which.
        builder.setAdapter(arrayAdapter, this::onShareOptionClicked).create().show();
    }

    /**
     * Both choices end in shareCertificate; only email asks for an address first. Any other
     * position is ignored.
     */
    private void onShareOptionClicked(DialogInterface dialog, int which) {
        switch (which) {
            case 0: // share via email
                shareCertificate(true);
                break;
            case 1: // share via other apps
                shareCertificate(false);
                break;
        }
    }

    /**
     * Fit-for-work change handler: the date text is drawn in primary or secondary colour, and the
     * date and occupation spinner are enabled only while fit-for-work is checked.
     */
    private void setWorkFieldsEnabled(TextView textViewWorkFromDate, Spinner spinnerPatientOccupation, CompoundButton compoundButton, boolean b) {
        if (b) {
            textViewWorkFromDate.setTextColor(ContextCompat.getColor(MedicalCertificateActivity.this, R.color.colorPrimaryText));
        } else {
            textViewWorkFromDate.setTextColor(ContextCompat.getColor(MedicalCertificateActivity.this, R.color.colorSecondaryText));
        }
        textViewWorkFromDate.setEnabled(b);
        spinnerPatientOccupation.setEnabled(b);
    }

    /**
     * Picks the male or female wording for the rest and fit-for-work labels; the present-tense
     * versions are always used here, whatever the dates.
     */
    public final void setSalutationLabels(CheckBox checkBoxPatientRestEssential, TextView textViewPatientRestEssentialTextHint, CheckBox checkBoxPatientFitFrom, final boolean isMale) {
        if (isMale) {
            checkBoxPatientRestEssential.setText(R.string.text_advised_rest_male);
            textViewPatientRestEssentialTextHint.setText(R.string.text_rest_essential_male);
            checkBoxPatientFitFrom.setText(R.string.text_fit_for_work_male);
        } else {
            checkBoxPatientRestEssential.setText(R.string.text_advised_rest_female);
            textViewPatientRestEssentialTextHint.setText(R.string.text_rest_essential_female);
            checkBoxPatientFitFrom.setText(R.string.text_fit_for_work_female);
        }
    }

    /**
     * Chooses past or present wording for the rest labels by comparing today with the last rest
     * date, and uses male or female wording from isMale.
     */
    public final void updateHintTexts(final TextView textViewRestFromDate, final TextView textViewRestToDate, CheckBox checkBoxPatientRestEssential, TextView textViewPatientRestEssentialTextHint, CheckBox checkBoxRestToDate, final boolean isMale) {
        final int todayDate = AppUtils.dateToInt(new Date());
        // The latest rest day starts as the "from" tag; both tags must hold parseable ints, which
        // is why every rest view gets a tag before this runs.
        int dateHigh = Integer.parseInt(textViewRestFromDate.getTag().toString());
        // With a to-date included, the range ends on the to-date tag instead.
        if (checkBoxRestToDate.isChecked()) {
            dateHigh = Integer.parseInt(textViewRestToDate.getTag().toString());
        }

        // Past tense is used only when today's int is strictly greater than the end of the range,
        // so a rest period ending today still reads as present. The comparison relies on dateToInt
        // values ordering like calendar dates.
        if (isMale) {
            if (todayDate > dateHigh) {
                checkBoxPatientRestEssential.setText(R.string.text_advised_rest_male_past);
                textViewPatientRestEssentialTextHint.setText(R.string.text_rest_essential_male_past);
            } else {
                checkBoxPatientRestEssential.setText(R.string.text_advised_rest_male);
                textViewPatientRestEssentialTextHint.setText(R.string.text_rest_essential_male);
            }
        } else {
            if (todayDate > dateHigh) {
                checkBoxPatientRestEssential.setText(R.string.text_advised_rest_female_past);
                textViewPatientRestEssentialTextHint.setText(R.string.text_rest_essential_female_past);
            } else {
                checkBoxPatientRestEssential.setText(R.string.text_advised_rest_female);
                textViewPatientRestEssentialTextHint.setText(R.string.text_rest_essential_female);
            }
        }
    }

    /**
     * Generic toggle for a to-date view: primary text colour with the view enabled, or secondary
     * colour with it disabled.
     */
    private void updateTextEnabled(TextView textView, CompoundButton compoundButton, boolean b) {
        if (b) {
            textView.setTextColor(ContextCompat.getColor(MedicalCertificateActivity.this, R.color.colorPrimaryText));
        } else {
            textView.setTextColor(ContextCompat.getColor(MedicalCertificateActivity.this, R.color.colorSecondaryText));
        }
        textView.setEnabled(b);
    }

    /**
     * Rest-essential change handler: the mode spinner, both rest dates and the to-date checkbox
     * are switched on or off together.
     */
    public static void setRestFieldsEnabled(Spinner spinnerRestDate, TextView textViewRestFromDate, CheckBox checkBoxRestToDate, TextView textViewRestToDate, CompoundButton compoundButton, boolean b) {
        spinnerRestDate.setEnabled(b);
        textViewRestFromDate.setEnabled(b);
        checkBoxRestToDate.setEnabled(b);
        textViewRestToDate.setEnabled(b);
    }

    /**
     * Works out the male flag from the current salutation and recalculates the rest hint texts;
     * this runs after every confirmed date pick.
     */
    private void refreshHintsFromSpinner(ArrayAdapter<String> arrayAdapterSalutations, Spinner spinnerPatientSalutation, final TextView textViewRestFromDate, final TextView textViewRestToDate, CheckBox checkBoxPatientRestEssential, TextView textViewPatientRestEssentialTextHint, CheckBox checkBoxRestToDate) {
        CertificateData.ChildTitle title = CertificateData.ChildTitle.valueOf(arrayAdapterSalutations.getItem(spinnerPatientSalutation.getSelectedItemPosition()).trim().replace(".", ""));
        final boolean isMale = title == CertificateData.ChildTitle.Mr || title == CertificateData.ChildTitle.Master;
        updateHintTexts(textViewRestFromDate, textViewRestToDate, checkBoxPatientRestEssential, textViewPatientRestEssentialTextHint, checkBoxRestToDate, isMale);
    }

    /**
     * Click handler shared by the date views; the picked date is written into whichever view was
     * tapped.
     */
    private void onDateViewClicked(ArrayAdapter<String> arrayAdapterSalutations, Spinner spinnerPatientSalutation, final TextView textViewRestFromDate, final TextView textViewRestToDate, CheckBox checkBoxPatientRestEssential, TextView textViewPatientRestEssentialTextHint, CheckBox checkBoxRestToDate, View v) {
        // The instanceof check keeps the cast safe if the listener is ever attached to a view that
        // is not a TextView.
        if (v instanceof TextView) {
            showDatePicker((TextView) v, () -> refreshHintsFromSpinner(arrayAdapterSalutations, spinnerPatientSalutation, textViewRestFromDate, textViewRestToDate, checkBoxPatientRestEssential, textViewPatientRestEssentialTextHint, checkBoxRestToDate));
        }
    }

    /**
     * Dialog button handler that closes the activity; used by the access-denied dialog.
     */
    private void finishOnDismiss(DialogInterface dialog, int which) {
        finish();
    }

    /**
     * Close handler for the email dialog; it only dismisses the dialog and does not share.
     */
    public static void onCancelDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Validates the typed address, passes a valid one to RealmController.updatePatientEmail, then
     * tries sharing again with the same flag.
     */
    private void onEmailEntered(EditText editTextEmail, boolean checkEmail, DialogInterface dialog, int which) {
        String email = editTextEmail.getText().toString().trim();
        // An empty or malformed address only shows a toast. The retry below still runs and, with
        // the email still missing, shows the prompt again.
        if (TextUtils.isEmpty(email)
                || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            Toast.makeText(MedicalCertificateActivity.this, R.string.error_invalid_email, Toast.LENGTH_SHORT).show();
        } else {
            // A LanbeMexException here is printed and shown; the retry still runs afterwards.
            try {
                RealmController.getInstance().updatePatientEmail(patient, email);
            } catch (LanbeMexException e) {
                e.printStackTrace();
                Toast.makeText(this, "Cannot save e-mail", Toast.LENGTH_SHORT).show();
            }
        }
        // Runs after both outcomes, so the patient's stored email alone decides whether the prompt
        // repeats or the PDF screen opens.
        shareCertificate(checkEmail);
    }

    /**
     * Static entry point that takes the activity as an argument and forwards every form view to
     * the private saveCertificate; the View argument is the clicked view and is not passed on.
     */
    public static void saveFromActivity(MedicalCertificateActivity medicalCertificateActivity, EditText editTextPatientName, EditText editTextMedicalCertificateTreatment, Spinner spinnerPatientSalutation, Spinner spinnerTreatmentDate, TextView textViewTreatmentFromDate, CheckBox checkBoxTreatmentToDate, TextView textViewTreatmentToDate, CheckBox checkBoxPatientRestEssential, Spinner spinnerRestDate, TextView textViewRestFromDate, CheckBox checkBoxRestToDate, TextView textViewRestToDate, CheckBox checkBoxPatientFitFrom, Spinner spinnerPatientOccupation, TextView textViewWorkFromDate, EditText editTextAdditionalRemarks, CheckBox checkBoxIncludePatientSign, TextView textViewPatientRestEssentialTextHint, Button buttonMedicalCertificateCreate, Button buttonMedicalCertificatePrint, Button buttonMedicalCertificateShare, View v) {
        medicalCertificateActivity.saveCertificate(editTextPatientName, editTextMedicalCertificateTreatment, spinnerPatientSalutation, spinnerTreatmentDate, textViewTreatmentFromDate, checkBoxTreatmentToDate, textViewTreatmentToDate, checkBoxPatientRestEssential, spinnerRestDate, textViewRestFromDate, checkBoxRestToDate, textViewRestToDate, checkBoxPatientFitFrom, spinnerPatientOccupation, textViewWorkFromDate, editTextAdditionalRemarks, checkBoxIncludePatientSign, textViewPatientRestEssentialTextHint, buttonMedicalCertificateCreate, buttonMedicalCertificatePrint, buttonMedicalCertificateShare);
    }

    /**
     * Static bridge to setSalutationLabels, called from the salutation spinner listener with the
     * male flag.
     */
    public static void onSalutationSelected(MedicalCertificateActivity medicalCertificateActivity, CheckBox checkBoxPatientRestEssential, TextView textViewPatientRestEssentialTextHint, CheckBox checkBoxPatientFitFrom, boolean b) {
        medicalCertificateActivity.setSalutationLabels(checkBoxPatientRestEssential, textViewPatientRestEssentialTextHint, checkBoxPatientFitFrom, b);
    }

    /**
     * Static bridge that exposes the private refreshSalutationHints to code holding only an
     * activity reference.
     */
    public static void refreshHintsFromActivity(MedicalCertificateActivity medicalCertificateActivity, TextView textViewRestToDate, ArrayAdapter<String> arrayAdapterSalutations, Spinner spinnerPatientSalutation, TextView textViewRestFromDate, CheckBox checkBoxPatientRestEssential, TextView textViewPatientRestEssentialTextHint, CheckBox checkBoxRestToDate, CompoundButton compoundButton, boolean b) {
        medicalCertificateActivity.refreshSalutationHints(textViewRestToDate, arrayAdapterSalutations, spinnerPatientSalutation, textViewRestFromDate, checkBoxPatientRestEssential, textViewPatientRestEssentialTextHint, checkBoxRestToDate, compoundButton, b);
    }

    /**
     * Single-method callback run after a picked date is written into its view.
     */
    public interface DateCallback {
        void onAction();
    }

    /**
     * Writes the picked millis into the view as text and as an int tag, then runs the callback so
     * the hints see the new tag.
     */
    public static void applyPickedDate(TextView textView, DateCallback dateCallback, Long selection) {
        // The display uses the day-month-year pattern in the default locale and time zone, while
        // the tag goes through AppUtils.dateToInt.
        Calendar utcCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        utcCalendar.setTimeInMillis(selection);
        Calendar localCalendar = Calendar.getInstance();
        localCalendar.clear();
        localCalendar.set(utcCalendar.get(Calendar.YEAR), utcCalendar.get(Calendar.MONTH), utcCalendar.get(Calendar.DAY_OF_MONTH));
        Date pickedDate = localCalendar.getTime();
        textView.setText(new SimpleDateFormat("dd-MMM-yyyy").format(pickedDate));
        textView.setTag(AppUtils.dateToInt(pickedDate));
        dateCallback.onAction();
    }

    /**
     * Replaces the up arrow with a close icon each time the menu is prepared.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeAsUpIndicator(R.drawable.ic_action_close_white);
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The toolbar's home item closes the screen like back does. Other items fall through to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Set before finish so the caller receives RESULT_OK, matching onBackPressed.
                setResult(RESULT_OK);
                finish();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
