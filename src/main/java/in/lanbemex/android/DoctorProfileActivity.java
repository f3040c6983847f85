/*
 * The doctor's profile: name and title, degree, registration number, practice type and the line
 * printed under the name, mobile number and address. The e-mail address is the account's login and
 * is only shown. With the "ModifyMode" extra set (the profile is incomplete, after sign-up or when
 * login finds no practice type) the form opens editable and a successful save goes on to
 * MainActivity. Without it (drawer, avatar, options menu) the profile opens read-only; the button
 * turns editing on, and a save returns to the caller.
 */
package in.lanbemex.android;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import java.util.Arrays;
import java.util.List;

import app.base.BaseActivity;
import app.clinic3.Doctor;
import app.data.RealmController;
import in.lanbemex.android.helper.LanbeMexException;

public class DoctorProfileActivity extends BaseActivity {

    /**
     * Taken from "ModifyMode". It sets the starting editing state, whether Up is shown, and where
     * a save leads.
     */
    public boolean modifyMode;
    /**
     * The save button reads this to choose between unlocking the form and saving; only setEditing
     * changes it.
     */
    public boolean editing;
    public Doctor doctor;

    public EditText nameEdit;
    public CheckBox drTitleCheck;
    public EditText degreeEdit;
    public EditText registrationEdit;
    public Spinner practiceTypeSpinner;
    public EditText displayPracticeAsEdit;
    public EditText mobileEdit;
    public TextView emailText;
    public EditText cityEdit;
    public EditText stateEdit;
    public EditText pincodeEdit;
    public EditText countryEdit;
    public Button saveButton;
    /**
     * The entries of R.array.practice_types, used both as the spinner items and to find the stored
     * type's position.
     */
    public List<String> practiceTypes;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doctor_profile);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        modifyMode = getIntent().getBooleanExtra("ModifyMode", false);
        // In modify mode the profile must be completed, so there is no way back from here.
        getSupportActionBar().setDisplayHomeAsUpEnabled(!modifyMode);

        nameEdit = findViewById(R.id.editTextDoctorName);
        drTitleCheck = findViewById(R.id.checkBoxDoctorIncludeTitle);
        degreeEdit = findViewById(R.id.editTextDoctorDegree);
        registrationEdit = findViewById(R.id.editTextDoctorRegistrationNumber);
        practiceTypeSpinner = findViewById(R.id.spinnerDoctorPracticeType);
        displayPracticeAsEdit = findViewById(R.id.editTextDoctorDisplayPracticeAs);
        mobileEdit = findViewById(R.id.editTextDoctorMobile);
        emailText = findViewById(R.id.textViewDoctorEmail);
        cityEdit = findViewById(R.id.editTextDoctorCity);
        stateEdit = findViewById(R.id.editTextDoctorState);
        pincodeEdit = findViewById(R.id.editTextDoctorPincode);
        countryEdit = findViewById(R.id.editTextDoctorCountry);
        saveButton = findViewById(R.id.buttonDoctorProfileSave);

        // indexOf compares with equals, so the stored practice type must match an entry exactly to
        // be found.
        practiceTypes = Arrays.asList(getResources().getStringArray(R.array.practice_types));
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, practiceTypes);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        practiceTypeSpinner.setAdapter(adapter);

        // Without a stored doctor there is nothing to show or save, so the screen closes.
        doctor = RealmController.getInstance().getDoctor();
        if (doctor == null) {
            Toast.makeText(this, R.string.msg_error_loading_profile, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        showProfile();
        // The form is editable from the start only in modify mode.
        setEditing(modifyMode);
        saveButton.setOnClickListener(this::onSaveClicked);
    }

    public final void showProfile() {
        nameEdit.setText(doctor.getTitledDisplayName(false));
        drTitleCheck.setChecked(doctor.isIncludeDrTitle());
        degreeEdit.setText(doctor.getDegree());
        registrationEdit.setText(doctor.getMedicalRegistrationNumber());
        int index = doctor.getPracticeType() == null ? -1 : practiceTypes.indexOf(doctor.getPracticeType());
        // A null type, or one not in the array, gives -1. Math.max turns that into 0, so the first
        // entry is selected and is saved unless changed.
        practiceTypeSpinner.setSelection(Math.max(index, 0));
        displayPracticeAsEdit.setText(doctor.getDisplayPracticeAs());
        mobileEdit.setText(doctor.getMobileNumber());
        emailText.setText(doctor.getEmailAddress());
        cityEdit.setText(doctor.getCity());
        stateEdit.setText(doctor.getState());
        pincodeEdit.setText(doctor.getPincode());
        countryEdit.setText(doctor.getCountry());
    }

    public final void setEditing(boolean enabled) {
        editing = enabled;
        // emailText is not in this list, so it is never enabled or disabled here.
        for (View view : new View[]{nameEdit, drTitleCheck, degreeEdit, registrationEdit, practiceTypeSpinner,
                displayPracticeAsEdit, mobileEdit, cityEdit, stateEdit, pincodeEdit, countryEdit}) {
            view.setEnabled(enabled);
        }
        saveButton.setText(enabled ? R.string.action_save : R.string.action_edit);
    }

    private void onSaveClicked(View view) {
        // In read-only mode the first tap unlocks the form and puts the cursor in the name;
        // nothing is saved.
        if (!editing) {
            setEditing(true);
            nameEdit.requestFocus();
            return;
        }
        if (!isValid()) {
            return;
        }
        try {
            // The spinner item is cast to String because the adapter holds the practice_types
            // strings. The e-mail is not passed, so this save cannot change it.
            RealmController.getInstance().saveDoctorProfile(doctor,
                    nameEdit.getText().toString().trim(),
                    drTitleCheck.isChecked(),
                    degreeEdit.getText().toString().trim(),
                    registrationEdit.getText().toString().trim(),
                    (String) practiceTypeSpinner.getSelectedItem(),
                    displayPracticeAsEdit.getText().toString().trim(),
                    mobileEdit.getText().toString().trim(),
                    cityEdit.getText().toString().trim(),
                    stateEdit.getText().toString().trim(),
                    pincodeEdit.getText().toString().trim(),
                    countryEdit.getText().toString().trim());
        } catch (LanbeMexException e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.msg_error_saving_profile, Toast.LENGTH_SHORT).show();
            return;
        }
        Toast.makeText(this, R.string.msg_profile_saved, Toast.LENGTH_SHORT).show();
        if (modifyMode) {
            // The profile was required before anything else: carry on to the main screen.
            Intent intent = new Intent(this, MainActivity.class);
            // CLEAR_TOP removes activities above an existing MainActivity in the task, and this
            // screen then finishes.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        } else {
            // The form stays open, read-only. RESULT_OK reaches the caller when the user leaves,
            // including by Up, because the result set here is kept until finish.
            setResult(RESULT_OK);
            setEditing(false);
        }
    }

    /** Name, degree, registration number and mobile number are required. */
    public final boolean isValid() {
        // Fields are checked in this order and the check stops at the first empty one, so only one
        // error shows at a time. With degree and mobile both empty, only the degree is marked.
        EditText[] required = {nameEdit, degreeEdit, registrationEdit, mobileEdit};
        for (EditText field : required) {
            if (TextUtils.isEmpty(field.getText().toString().trim())) {
                field.setError(getString(R.string.error_field_required));
                field.requestFocus();
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up is hidden in modify mode, so this finish normally runs only when the profile was
        // opened without ModifyMode.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
