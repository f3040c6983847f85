/*
 * Adds or edits a patient. With "ModifyMode" and a "PatientId" the stored patient is loaded and
 * edited; otherwise a new patient is made, prefilled from the extras the callers pass
 * (PatientName, City, State, Pincode, PatientMobile, PatientAlternateMobile, PatientUId,
 * PatientGender, PatientAgeInYears). A "scannedResult" image list (from the document screen) is
 * saved as the patient's photo. The result is RESULT_OK with "newPatientCreated" (true for a new
 * patient) and "newPatientRealmId", the id the callers look the patient up by.
 */
package in.lanbemex.android;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;


import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import app.base.BaseActivity;
import app.clinic2.DocumentFile;
import app.clinic2.ReminderTemplates;
import app.clinic3.Document;
import app.clinic3.Patient;
import app.data.RealmController;
import app.util.AppUtils;
import in.lanbemex.android.helper.LanbeMexException;

public class PatientDetailsActivity extends BaseActivity {

    /** The patient being edited; null while a new patient is entered. */
    public Patient patient;
    /** Date of birth as yyyyMMdd digits, 0 when only the age is known. */
    public int birthDate = 0;
    /**
     * Set only from the "PatientUId" extra when a new patient is entered; it is written to the
     * patient on save.
     */
    public String patientUid;
    /**
     * The first image of a "scannedResult" list, if there was one. On save it becomes the
     * patient's avatar document.
     */
    public DocumentFile avatarFile;

    public EditText nameEdit;
    public RadioGroup genderGroup;
    public RadioButton maleRadio;
    public RadioButton femaleRadio;
    public RadioButton otherRadio;
    public EditText mobileEdit;
    public EditText alternateMobileEdit;
    public EditText ageEdit;
    public TextView birthDateText;
    public EditText emailEdit;
    public EditText bloodGroupEdit;
    public EditText addressEdit;
    public EditText cityEdit;
    public EditText stateEdit;
    public EditText pincodeEdit;
    public EditText occupationEdit;
    public EditText mothersNameEdit;
    public EditText opdIdEdit;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_patient_details);

        showToolbar();

        nameEdit = findViewById(R.id.editTextPatientName);
        genderGroup = findViewById(R.id.radioGroupPatientGender);
        maleRadio = findViewById(R.id.radioPatientMale);
        femaleRadio = findViewById(R.id.radioPatientFemale);
        otherRadio = findViewById(R.id.radioPatientOther);
        mobileEdit = findViewById(R.id.editTextPatientMobile);
        alternateMobileEdit = findViewById(R.id.editTextPatientAlternateMobile);
        ageEdit = findViewById(R.id.editTextPatientAge);
        birthDateText = findViewById(R.id.textViewPatientBirthDate);
        emailEdit = findViewById(R.id.editTextPatientEmail);
        bloodGroupEdit = findViewById(R.id.editTextPatientBloodGroup);
        addressEdit = findViewById(R.id.editTextPatientAddress);
        cityEdit = findViewById(R.id.editTextPatientCity);
        stateEdit = findViewById(R.id.editTextPatientState);
        pincodeEdit = findViewById(R.id.editTextPatientPincode);
        occupationEdit = findViewById(R.id.editTextPatientOccupation);
        mothersNameEdit = findViewById(R.id.editTextPatientMothersName);
        opdIdEdit = findViewById(R.id.editTextPatientOpdId);
        Button saveButton = findViewById(R.id.buttonPatientSave);

        // The radio labels come from the same strings that checkGender compares against. The saved
        // gender is the checked button's label, so a stored gender selects its button again when
        // the patient is reloaded.
        maleRadio.setText(R.string.prompt_male);
        femaleRadio.setText(R.string.prompt_female);
        otherRadio.setText(R.string.prompt_other);
        birthDateText.setOnClickListener(this::pickBirthDate);
        saveButton.setOnClickListener(this::onSaveClicked);

        Intent intent = getIntent();
        // Edit mode needs both the flag and an id; anything else enters a new patient, prefilled
        // from the extras.
        if (intent.getBooleanExtra("ModifyMode", false) && intent.hasExtra("PatientId")) {
            patient = RealmController.getInstance().getPatientById(intent.getLongExtra("PatientId", 0));
            if (patient == null) {
                Toast.makeText(this, R.string.msg_error_loading_patient, Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
            showPatient();
        } else {
            nameEdit.setText(intent.getStringExtra("PatientName"));
            cityEdit.setText(intent.getStringExtra("City"));
            stateEdit.setText(intent.getStringExtra("State"));
            pincodeEdit.setText(intent.getStringExtra("Pincode"));
            mobileEdit.setText(intent.getStringExtra("PatientMobile"));
            alternateMobileEdit.setText(intent.getStringExtra("PatientAlternateMobile"));
            patientUid = intent.getStringExtra("PatientUId");
            checkGender(intent.getStringExtra("PatientGender"));
            // 0 stands for "no age passed", so only a positive age is shown.
            double age = intent.getDoubleExtra("PatientAgeInYears", 0);
            if (age > 0) {
                ageEdit.setText(formatAge(age));
            }
        }
        setTitle(patient == null ? R.string.title_new_patient : R.string.title_patient_details);

        if (intent.hasExtra("scannedResult")) {
            // Only the first scanned file is used.
            ArrayList<DocumentFile> scanned = intent.getParcelableArrayListExtra("scannedResult");
            if (scanned != null && !scanned.isEmpty()) {
                avatarFile = scanned.get(0);
            }
        }
    }

    public final void showPatient() {
        nameEdit.setText(patient.getPatientName());
        checkGender(patient.getGender());
        mobileEdit.setText(patient.getMobileNumber());
        alternateMobileEdit.setText(patient.getAlternateMobileOrEmpty());
        birthDate = patient.getBirthDate();
        // A stored birth date takes precedence: showBirthDate fills the age field from it. The
        // stored exact age is shown only when there is no birth date.
        if (birthDate > 0) {
            showBirthDate();
        } else if (patient.getAgeInYearsExact() > 0) {
            ageEdit.setText(formatAge(patient.getAgeInYearsExact()));
        }
        emailEdit.setText(patient.getEmail());
        bloodGroupEdit.setText(patient.getBloodGroup());
        addressEdit.setText(patient.getAddress());
        cityEdit.setText(patient.getCity());
        stateEdit.setText(patient.getState());
        pincodeEdit.setText(patient.getPincode());
        occupationEdit.setText(patient.getOccupation());
        mothersNameEdit.setText(patient.getMothersName());
        opdIdEdit.setText(patient.getCustomOpdId());
    }

    private static String formatAge(double age) {
        // Whole numbers are shown without a fraction: 30.0 becomes "30" and 30.5 stays "30.5".
        return age == Math.floor(age) ? String.valueOf((long) age) : String.valueOf(age);
    }

    public final void checkGender(String gender) {
        if (gender == null) {
            return;
        }
        // Compared case-insensitively with the localized labels. A value that matches none of them
        // leaves no button checked, and saving then asks for a gender.
        if (gender.equalsIgnoreCase(getString(R.string.prompt_male))) {
            maleRadio.setChecked(true);
        } else if (gender.equalsIgnoreCase(getString(R.string.prompt_female))) {
            femaleRadio.setChecked(true);
        } else if (gender.equalsIgnoreCase(getString(R.string.prompt_other))) {
            otherRadio.setChecked(true);
        }
    }

    private void pickBirthDate(View view) {
        Calendar c = Calendar.getInstance();
        // The picker opens at the stored birth date, or at today when there is none.
        if (birthDate > 0) {
            c.setTime(AppUtils.intToDate(birthDate));
        }
        DatePickerDialog dialog = new DatePickerDialog(this, (picker, year, month, day) -> {
            Calendar picked = Calendar.getInstance();
            // DatePickerDialog reports a 0-based month, which is what Calendar.set expects.
            picked.set(year, month, day);
            birthDate = AppUtils.dateToInt(picked.getTime());
            showBirthDate();
        }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        // Dates after today cannot be picked.
        dialog.getDatePicker().setMaxDate(System.currentTimeMillis());
        dialog.show();
    }

    /** A date of birth gives the age, so the age field follows it. */
    public final void showBirthDate() {
        Date dob = AppUtils.intToDate(birthDate);
        birthDateText.setText(AppUtils.formatIntDate(birthDate));
        // The age is rounded down to whole years, e.g. 34.7 is shown as "34". Any age typed before
        // is overwritten.
        ageEdit.setText(formatAge(Math.floor(AppUtils.calculateAgeInYears(dob))));
    }

    private String text(EditText edit) {
        return edit.getText().toString().trim();
    }

    private void onSaveClicked(View view) {
        String name = text(nameEdit);
        if (TextUtils.isEmpty(name)) {
            nameEdit.setError(getString(R.string.error_field_required));
            nameEdit.requestFocus();
            return;
        }
        // RadioGroup returns -1 when no button is checked.
        int genderId = genderGroup.getCheckedRadioButtonId();
        if (genderId == -1) {
            Toast.makeText(this, R.string.msg_select_gender, Toast.LENGTH_SHORT).show();
            return;
        }
        // An empty age field saves as 0.
        double age = 0;
        if (!TextUtils.isEmpty(text(ageEdit))) {
            try {
                age = Double.parseDouble(text(ageEdit));
            } catch (NumberFormatException e) {
                ageEdit.setError(getString(R.string.error_invalid_age));
                ageEdit.requestFocus();
                return;
            }
        }

        Patient values = new Patient();
        values.setPatientName(name);
        values.setGender(((RadioButton) findViewById(genderId)).getText().toString());
        values.setMobileNumber(text(mobileEdit));
        values.setAlternateMobileNumber(text(alternateMobileEdit));
        values.setBirthDate(birthDate);
        values.setAgeInYearsValue(age);
        // The age entered is stored together with today as the day it was recorded.
        int today = AppUtils.dateToInt(new Date());
        values.setAgeRecordedOnValue(today);
        if (birthDate == 0 && age > 0) {
            // Only the age is known: keep the birth date it implies, so the age grows over time.
            Calendar c = Calendar.getInstance();
            // Goes back age × 365.25 days, rounded: an age of 2.5 moves 913 days into the past.
            c.add(Calendar.DATE, (int) -Math.round(age * 365.25));
            values.setAgeReferenceDob(AppUtils.dateToInt(c.getTime()));
        }
        values.setEmail(text(emailEdit));
        values.setBloodGroup(text(bloodGroupEdit));
        values.setAddress(text(addressEdit));
        values.setCity(text(cityEdit));
        values.setState(text(stateEdit));
        values.setPincode(text(pincodeEdit));
        values.setOccupation(text(occupationEdit));
        values.setMothersName(text(mothersNameEdit));
        values.setCustomOpdId(text(opdIdEdit));
        values.setPatientUidText(patientUid);

        // Captured before saving, since patient is null only for a new patient.
        boolean created = patient == null;
        try {
            // The patient is saved first, because the avatar document is created for the stored
            // patient. A second save then attaches that document.
            Patient stored = RealmController.getInstance().savePatient(patient, values, null);
            if (avatarFile != null) {
                Document avatar = RealmController.getInstance().saveDocument(stored, avatarFile.getFile(), "",
                        null, ReminderTemplates.ImageType.AVATAR, avatarFile.getSource());
                stored = RealmController.getInstance().savePatient(stored, values, avatar);
            }
            Intent result = new Intent();
            result.putExtra("newPatientCreated", created);
            result.putExtra("newPatientRealmId", stored.getUpdatedAtValue());
            setResult(RESULT_OK, result);
            finish();
        } catch (LanbeMexException e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.msg_error_saving_patient, Toast.LENGTH_SHORT).show();
        }
    }
}
