/*
 * Lets the user write an SMS visit-reminder template from free text and placeholder keywords,
 * preview it against a real patient and visit, and save it. onCreate needs both an extraPatientId
 * and an extraVisitId extra, loads those records through RealmController and sends every button to
 * onClick. Each insert button puts one keyword string resource at the cursor, and the create
 * button builds a MessageTemplate for a preview dialog. Only that dialog's save button calls
 * onSaveTemplateConfirmed, which stores the trimmed text under the visit-reminder category and
 * closes the screen.
 */
package in.lanbemex.android;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import androidx.appcompat.app.AppCompatActivity;

import app.clinic2.ReminderTemplates;

import app.clinic3.MessageTemplate;
import app.clinic3.Patient;
import app.clinic3.Visit;

import app.data.RealmController;
import app.util.AppUtils;

import in.lanbemex.android.helper.LanbeMexException;

/**
 * Serves as the click listener for all seven buttons, telling them apart by view id in onClick.
 */
public class SMSTemplateActivity extends AppCompatActivity implements View.OnClickListener {

    public EditText messageEditText;
    /**
     * Patient and visit only fill keywords in the preview; the saved template keeps the raw
     * keywords.
     */
    public Patient patient;
    public Visit visit;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sms_template);

        // If either extra is missing the screen closes before any lookup, so the 0 defaults below
        // are only used when the extra is present.
        if (!getIntent().hasExtra("extraPatientId") || !getIntent().hasExtra("extraVisitId")) {
            // required data not present
            finish();
            return;
        }

        final long patientId = getIntent().getLongExtra("extraPatientId", 0);
        // patient used in the preview
        patient = RealmController.getInstance().getPatientById(patientId);

        final long visitId = getIntent().getLongExtra("extraVisitId", 0);
        // current visit
        visit = RealmController.getInstance().getVisitById(visitId);

        messageEditText = findViewById(R.id.editTextSMSTemplate);

        // add click listeners to buttons
        Button insertPatientName = findViewById(R.id.buttonInsetPatientNamePlaceholder);
        insertPatientName.setOnClickListener(this);

        // Insert clinic name placeholder
        Button insertClinicName = findViewById(R.id.buttonInsetClinicNamePlaceholder);
        insertClinicName.setOnClickListener(this);

        // Insert DOB placeholder
        Button insertDOBButton = findViewById(R.id.buttonInsetDOBPlaceholder);
        insertDOBButton.setOnClickListener(this);

        // insert doctor name placeholder
        Button insertDoctorName = findViewById(R.id.buttonInsertDoctorNamePlaceholder);
        insertDoctorName.setOnClickListener(this);

        // insert follow-up date placeholder
        Button insertFollowupDate = findViewById(R.id.buttonInsertFollowupDatePlaceholder);
        insertFollowupDate.setOnClickListener(this);

        Button cancelButton = findViewById(R.id.buttonCloseSMSTemplate);
        cancelButton.setOnClickListener(this);

        Button saveButton = findViewById(R.id.buttonCreateSMSTemplate);
        saveButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Each insert branch replaces the current selection with its keyword, or inserts at the
        // cursor when nothing is selected.
        if (view.getId() == R.id.buttonInsetPatientNamePlaceholder) {
            // insert patient name placeholder
            final String patientNamePlaceholder = getString(R.string.sms_keyword_patient_name);
            // getSelectionStart and getSelectionEnd give -1 when the field has no cursor; clamping
            // to 0 inserts at the start. Min and max order a selection made backwards, so start 9
            // and end 4 replace characters 4 to 9.
            int start = Math.max(messageEditText.getSelectionStart(), 0);
            int end = Math.max(messageEditText.getSelectionEnd(), 0);
            // If there is already text in editText then add a whitespace and then add PLACEHOLDER
            final String textToInsert;
            // The space depends on cursor position, not on existing text: with "Dear" and the
            // cursor at 4 the result is "Dear " plus the keyword, while the cursor at 0 inserts
            // the keyword bare, even before other text.
            if (start != 0) {
                textToInsert = " " + patientNamePlaceholder;
            } else {
                textToInsert = patientNamePlaceholder;
            }
            messageEditText.getText().replace(Math.min(start, end), Math.max(start, end),
                    textToInsert, 0, textToInsert.length());
        } else if (view.getId() == R.id.buttonInsetClinicNamePlaceholder) {
            // insert clinic name placeholder
            final String clinicNamePlaceholder = getString(R.string.sms_keyword_clinic_name);
            // Same insertion and spacing rule as the patient-name branch, with the clinic-name
            // keyword.
            int start = Math.max(messageEditText.getSelectionStart(), 0);
            int end = Math.max(messageEditText.getSelectionEnd(), 0);
            // If there is already text in editText then add a whitespace and then add PLACEHOLDER
            final String textToInsert;
            if (start != 0) {
                textToInsert = " " + clinicNamePlaceholder;
            } else {
                textToInsert = clinicNamePlaceholder;
            }
            messageEditText.getText().replace(Math.min(start, end), Math.max(start, end),
                    textToInsert, 0, textToInsert.length());
        } else if (view.getId() == R.id.buttonInsetDOBPlaceholder) {
            // Insert dob placeholder
            final String formattedDobPlaceholder = getString(R.string.sms_keyword_dob);
            int start = Math.max(messageEditText.getSelectionStart(), 0);
            int end = Math.max(messageEditText.getSelectionEnd(), 0);
            // If there is already text in editText then add a whitespace and then add PLACEHOLDER
            final String textToInsert;
            if (start != 0) {
                textToInsert = " " + formattedDobPlaceholder;
            } else {
                textToInsert = formattedDobPlaceholder;
            }
            messageEditText.getText().replace(Math.min(start, end), Math.max(start, end),
                    textToInsert, 0, textToInsert.length());
        } else if (view.getId() == R.id.buttonInsertDoctorNamePlaceholder) {
            // insert doctor name placeholder
            final String doctorNamePlaceholder = getString(R.string.sms_keyword_my_name);
            int start = Math.max(messageEditText.getSelectionStart(), 0);
            int end = Math.max(messageEditText.getSelectionEnd(), 0);
            // If there is already text in editText then add a whitespace and then add PLACEHOLDER
            final String textToInsert;
            if (start != 0) {
                textToInsert = " " + doctorNamePlaceholder;
            } else {
                textToInsert = doctorNamePlaceholder;
            }
            messageEditText.getText().replace(Math.min(start, end), Math.max(start, end),
                    textToInsert, 0, textToInsert.length());
        } else if (view.getId() == R.id.buttonInsertFollowupDatePlaceholder) {
            // insert follow-up date placeholder
            final String followUpDatePlaceholder = getString(R.string.sms_keyword_follow_up_date);
            int start = Math.max(messageEditText.getSelectionStart(), 0);
            int end = Math.max(messageEditText.getSelectionEnd(), 0);
            // If there is already text in editText then add a whitespace and then add PLACEHOLDER
            final String textToInsert;
            if (start != 0) {
                textToInsert = " " + followUpDatePlaceholder;
            } else {
                textToInsert = followUpDatePlaceholder;
            }
            messageEditText.getText().replace(Math.min(start, end), Math.max(start, end),
                    textToInsert, 0, textToInsert.length());
        } else if (view.getId() == R.id.buttonCloseSMSTemplate) {
            // Template creation cancelled
            finish();
        } else if (view.getId() == R.id.buttonCreateSMSTemplate) {
            // build a preview of the template
            final MessageTemplate notificationTemplate = new MessageTemplate();
            // This template is only used for the preview and is never stored; the save path
            // re-reads the text from the field.
            notificationTemplate.setHeader(
                    ReminderTemplates.NotificationCategory.categoryVisitReminder.name());
            notificationTemplate.setText(messageEditText.getText().toString().trim());

            // buildMessage fills the keywords from patient and visit; boldMatchingText then bolds
            // the "Preview:" heading in the dialog.
            final String templatePreview = "Preview: \n\n" +
                    notificationTemplate.buildMessage(getApplicationContext(), patient, visit, 0);

            final AlertDialog alertDialog = new AlertDialog.Builder(this, R.style.CustomDialogStyle)
                    .setMessage(AppUtils.boldMatchingText(templatePreview, "Preview:"))
                    .setPositiveButton(R.string.action_save, this::onSaveTemplateConfirmed)
                    .setNegativeButton(R.string.action_close, null)
                    .create();
            alertDialog.show();
        }
    }

    /**
     * Saves under the same category name used for the preview header; on failure it shows the
     * exception's message and keeps the screen open, so the typed text is not lost.
     */
    private void onSaveTemplateConfirmed(DialogInterface dialogInterface, int i) {
        // save SMS template as visit reminder
        try {
            RealmController.getInstance().addSmsTemplate(messageEditText.getText().toString().trim(),
                    ReminderTemplates.NotificationCategory.categoryVisitReminder.name());
            Toast.makeText(this,
                    R.string.text_template_saved_message, Toast.LENGTH_SHORT).show();
            finish();
        } catch (LanbeMexException mE) {
            mE.printStackTrace();
            Toast.makeText(this,
                    mE.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }
}
