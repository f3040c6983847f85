/*
 * Lets a doctor write, save, print and email a referral letter that sends one visit's patient to a
 * consultant. onCreate loads the doctor, visit and patient from RealmController using ids from the
 * launching intent, fills the form from any referral already stored on the visit, and locks the
 * form when the visit is not in draft mode. Typing a consultant name refreshes a preview built by
 * buildPreviewText. Consultants are picked from a dialog of earlier ones or from the device
 * contacts, after a READ_CONTACTS permission step that uses request code 9 and activity request
 * code 106. Saving goes through saveLetter, which upserts the consultant in a Realm transaction,
 * creates or updates the referral record and may send an acknowledgement SMS through two chained
 * REST calls.
 */
package in.lanbemex.android;

import android.Manifest;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.adapter.ReferralReport;

import com.google.gson.JsonObject;

import app.clinic3.Consultant;
import app.clinic3.Doctor;
import app.clinic3.Patient;
import app.clinic3.Visit;
import app.clinic3.ReferralLetter;

import in.lanbemex.android.PDFManager.PDFReferralLetterPreviewActivity;
import in.lanbemex.android.helper.LanbeMexException;
import in.lanbemex.android.rest.ApiClient;
import in.lanbemex.android.rest.ApiInterface;
import in.lanbemex.android.rest.RequestObject;
import in.lanbemex.android.rest.ResponseObject;

import app.data.RealmController;

import io.realm.Case;
import io.realm.Realm;
import io.realm.RealmResults;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.util.AppUtils;
import app.util.SubscriptionManager;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ReferralLetterActivity extends AppCompatActivity implements View.OnClickListener {
    public ImageButton phoneBookButton;
    public AutoCompleteTextView consultantNameView;
    public EditText phoneInput, emailInput, noteInput;
    public CheckBox includeDiagnosisBox, includeAllergiesBox;
    public Button saveButton, printButton, emailButton;


    /**
     * Display labels for the earlier-consultants dialog, built in onCreate in the same order as
     * consultantList, so a dialog index is also a consultantList index; stays null when no
     * consultants exist, which makes the phone-book button go straight to the contact picker.
     */
    public String[] previousReferralLabels;
    /**
     * Index chosen in the earlier-consultants dialog; -1 means nothing chosen, and
     * fillFromPreviousReferral then leaves the form unchanged. It is never reset, so a reopened
     * dialog preselects the last choice.
     */
    public int selectedIndex = -1;

    public RealmResults<Consultant> consultantList;

    public Visit visit;
    public Doctor doctor;
    public Patient patient;

    /**
     * The saved referral record for this visit, or null until one exists; print and email do
     * nothing while it is null, and saveLetter chooses update or create by whether it is set.
     */
    public ReferralLetter referralLetter;

    public TextView previewView;
    /**
     * Set in onCreate when the visit is not in draft mode; makes the save button generate the
     * report instead of saving, and makes print and email skip the re-save step.
     */
    public boolean readOnly = false;


    /**
     * Static bridge so the anonymous TextWatcher in onCreate can rebuild the preview from this
     * activity.
     */
    public static SpannableStringBuilder previewTextOf(ReferralLetterActivity referralLetterActivity) {
        return referralLetterActivity.buildPreviewText();
    }

    /**
     * Single-choice listener of the earlier-consultants dialog: only records the tapped row; the
     * form is filled when the positive button is pressed.
     */
    private void onPreviousReferralChosen(DialogInterface dialogInterface, int selectedItemIndex) {
        selectedIndex = selectedItemIndex;
    }

    /**
     * Positive button of the earlier-consultants dialog: copies name, phone and email of the
     * recorded consultantList entry into the form. The index is valid because the labels and
     * consultantList share one order.
     */
    private void fillFromPreviousReferral(DialogInterface dialogInterface, int which) {
        if (selectedIndex >= 0) {
            consultantNameView.setText(consultantList.get(selectedIndex).getNameValue());
            phoneInput.setText(consultantList.get(selectedIndex).getPhoneValue());
            emailInput.setText(consultantList.get(selectedIndex).getEmailValue());
        }
    }

    /**
     * Neutral button of the earlier-consultants dialog: falls through to the device contact
     * picker, with its permission checks.
     */
    private void onPhoneBookDialogPick(DialogInterface dialogInterface, int which) {
        pickContact();
    }

    public static void onDialogCancel(DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();
    }

    /**
     * Confirmation of the contacts explanation dialog; request code 9 is the one
     * onRequestPermissionsResult checks before opening the picker.
     */
    private void onContactsPermissionConfirmed(DialogInterface dialogInterface, int which) {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS}, 9);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_referral_letter);

        // Both ids are needed to load the visit and patient. finish() only schedules the close, so
        // the method goes on; the else branch below also handles the missing ids, with a toast.
        if (!getIntent().hasExtra("extraVisitId") || !getIntent().hasExtra("extraPatientId")) {
            finish();
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        phoneBookButton = findViewById(R.id.btnOpenPhoneBook);
        phoneBookButton.setOnClickListener(this);

        phoneInput = findViewById(R.id.editTextReferredByPhone);

        emailInput = findViewById(R.id.editTextReferredByEmail);
        noteInput = findViewById(R.id.editTextReferralNote);

        includeDiagnosisBox = findViewById(R.id.checkboxIncludeDiagnosis);

        includeAllergiesBox = findViewById(R.id.checkboxIncludeAllergies);

        saveButton = findViewById(R.id.buttonSaveReferralLetter);
        saveButton.setOnClickListener(this);

        printButton = findViewById(R.id.buttonPrintReferralLetter);
        printButton.setOnClickListener(this);

        emailButton = findViewById(R.id.buttonEmailReferralLetter);
        emailButton.setOnClickListener(this);

        previewView = findViewById(R.id.textViewReferralLetterPreview);

        consultantNameView = findViewById(R.id.editTextReferredToConsultant);

        // The first settings record serves as the doctor whose name signs the SMS and whose
        // contact data goes into the SMS request.
        doctor = RealmController.getInstance().getDoctor();

        if (getIntent().hasExtra("extraVisitId") &&
                getIntent().hasExtra("extraPatientId")) {

            // getLongExtra falls back to 0 only when an extra is absent, which the enclosing check
            // already rules out.
            visit = RealmController.getInstance().getVisitById(getIntent().getLongExtra("extraVisitId", 0));
            patient = RealmController.getInstance().getPatientById(getIntent().getLongExtra("extraPatientId", 0));

            // An existing referral for this visit is read through visit.getPatient(); when it is
            // non-null the form is filled from it and print and email are shown at once.
            referralLetter = visit.getReferralLetter();
            if (referralLetter != null) {
                consultantNameView.setText(referralLetter.getConsultantValue().getNameValue());
                phoneInput.setText(referralLetter.getConsultantValue().getPhoneValue());
                emailInput.setText(referralLetter.getConsultantValue().getEmailValue());
                if (referralLetter.getRemarksValue() != null) {
                    noteInput.setText(referralLetter.getRemarksValue());
                }

                // The two checkboxes are stored in the record's urgent and reviewed flags, the
                // same order saveLetter passes them to updateReferral and createReferral.
                includeDiagnosisBox.setChecked(referralLetter.isUrgentValue());
                includeAllergiesBox.setChecked(referralLetter.isReviewedValue());

                printButton.setVisibility(View.VISIBLE);
                emailButton.setVisibility(View.VISIBLE);

                // Draft mode comes from the extraDraftMode extra when the caller sets it;
                // otherwise it is true only when the visit date, as AppUtils' integer date, equals
                // today's. A referral on an earlier visit therefore opens read-only unless the
                // caller passes true.
                boolean draftMode = getIntent().getBooleanExtra("extraDraftMode", visit.getVisitDate() == AppUtils.dateToInt(new Date()));

                // Read-only view: hides the keyboard, disables every input, hides the phone-book
                // and save buttons, and leaves print and email usable.
                if (!draftMode) {
                    getWindow().setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                    readOnly = true;
                    consultantNameView.setEnabled(false);
                    phoneInput.setEnabled(false);
                    emailInput.setEnabled(false);
                    noteInput.setEnabled(false);
                    includeDiagnosisBox.setEnabled(false);
                    includeAllergiesBox.setEnabled(false);
                    phoneBookButton.setVisibility(View.GONE);

                    saveButton.setVisibility(View.GONE);
                }

            }
            previewView.setText(buildPreviewText());


            previewView.setText(buildPreviewText());

            // Labels join name and phone with " - " when a phone is present, for example a
            // consultant with name A and phone 123 is shown as "A - 123", and one with an empty
            // phone as just "A".
            consultantList = RealmController.getInstance().getConsultants();
            if (consultantList != null && consultantList.size() > 0) {
                previousReferralLabels = new String[consultantList.size()];
                int currencyIndex = 0;
                for (Consultant cons : consultantList) {
                    String cFullLabel = cons.getNameValue();
                    if (cons.getPhoneValue() != null && !cons.getPhoneValue().isEmpty()) {
                        cFullLabel += " - " + cons.getPhoneValue();
                    }
                    previousReferralLabels[currencyIndex] = cFullLabel;
                    ++currencyIndex;
                }
            }

            // Only the consultant name feeds into the preview besides patient data, so only this
            // field needs a watcher to keep the preview current.
            consultantNameView.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    previewView.setText(previewTextOf(ReferralLetterActivity.this));
                }
            });

        } else {
            // Reached only when an id extra is missing; the activity closes after a short message.
            Toast.makeText(this, R.string.text_visit_required_for_referral_letter, Toast.LENGTH_SHORT).show();
            finish();
        }


    }

    /**
     * Static accessor so the nested Retrofit callbacks in sendReferralSms can read the doctor of
     * this activity.
     */
    public static Doctor getDoctor(ReferralLetterActivity referralLetterActivity) {
        return referralLetterActivity.doctor;
    }


    /**
     * Saves the form and returns the stored referral, or null when the consultant name is blank.
     * Throws IllegalStateException with a localized message for an invalid email, after cancelling
     * the open transaction; onClick shows that message as a toast.
     */
    public final ReferralLetter saveLetter() throws LanbeMexException, IllegalStateException {
        // Becomes true when the consultant is new, when its phone changed on an existing referral,
        // or when a new referral is created; an SMS goes out only then and only with a non-empty
        // phone.
        boolean sendSMS = false;

        if (!consultantNameView.getText().toString().trim().isEmpty()) {
            Realm realm = RealmController.getInstance().getRealm();
            // Names are stored in upper case and matched case-insensitively, so "dr a" and "Dr A"
            // resolve to the same consultant record.
            String name = consultantNameView.getText().toString().trim().toUpperCase();
            // Strips dashes and spaces, so "98-76 54" is stored as "987654"; this normalized value
            // is also what the SMS check tests for emptiness.
            String phone = phoneInput.getText().toString().replaceAll("-", "").replaceAll(" ", "").trim();
            String email = emailInput.getText().toString().trim();


            // The consultant lookup, creation and field updates all happen inside one transaction
            // so they can be cancelled together when the email is rejected.
            realm.beginTransaction();

            // Searches only the consultants loaded in onCreate; if none were loaded,
            // consultantList is null.
            Consultant consultant = consultantList.where().equalTo("consultantName", name, Case.INSENSITIVE).findFirst();

            if (consultant == null) {
                // New consultants get their primary key from RealmController.generateNextId; the email
                // is set below in both branches.
                consultant = realm.createObject(Consultant.class, RealmController.getInstance().generateNextId(Consultant.class));
                consultant.setNameValue(name);
                consultant.setPhoneValue(phone);
                sendSMS = true;
            } else {
                // An existing consultant's phone is overwritten only when this activity already
                // holds a referral; for a first save the stored phone is kept and the typed one is
                // used only for the SMS check.
                if (referralLetter != null && !consultant.getPhoneValue().equalsIgnoreCase(phone)) {
                    consultant.setPhoneValue(phone);
                    sendSMS = true;
                }
            }
            // An empty email is accepted and clears the stored one; a non-empty email must match
            // Patterns.EMAIL_ADDRESS or the whole save stops.
            if (email.isEmpty()) {
                consultant.setEmailValue(email);
            } else {
                if (Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                    consultant.setEmailValue(email);
                } else {
                    if (realm.isInTransaction()) {
                        realm.cancelTransaction();
                    }
                    throw new IllegalStateException(getString(R.string.error_invalid_email));
                }
            }


            // The consultant must be committed before it is linked to the referral in the update
            // or create call that follows.
            realm.commitTransaction();

            ReferralLetter vr2;
            if (referralLetter != null) {
                vr2 = RealmController.getInstance()
                        .updateReferral(referralLetter,
                                consultant,
                                noteInput.getText().toString().trim(),
                                includeDiagnosisBox.isChecked(),
                                includeAllergiesBox.isChecked()
                        );
            } else {
                vr2 = RealmController.getInstance()
                        .createReferral(
                                patient, visit,
                                consultant,
                                noteInput.getText().toString().trim(),
                                includeDiagnosisBox.isChecked(),
                                includeAllergiesBox.isChecked()
                        );
                // A newly created referral always asks for an SMS, subject to the phone check
                // below.
                sendSMS = true;
            }

            // The SMS needs a premium subscription; other users get a centered toast about that
            // instead, and the save still succeeds.
            if (sendSMS && !phone.isEmpty()) {
                if (SubscriptionManager.getInstance().isPremium()) {
                    // The visit date is turned from AppUtils' integer form into a Date and printed
                    // as day, short month name and four-digit year for the message.
                    SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy");
                    String inviteDate = sdf.format(AppUtils.intToDate(visit.getVisitDate()).getTime());
                    sendReferralSms(vr2, vr2.getConsultantValue().getPhoneValue(),
                            inviteDate,
                            patient.getPatientName(),
                            doctor.getTitledDisplayName());
                } else {
                    Toast toast = Toast.makeText(this, R.string.text_premium_referral_ack_sms, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            }

            return vr2;
        }
        return null;
    }

    /**
     * Builds the letter's opening: a greeting with the typed consultant name, the patient's name
     * and gender, an age part when known, and a closing phrase, returned through
     * AppUtils.boldMatchingText with the patient's name.
     */
    public final SpannableStringBuilder buildPreviewText() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(String.format(Locale.getDefault(), "Dear %s", consultantNameView.getText().toString()));

        String patientAge = "";
        // Age is formatted only when the age in years or the weight is positive; with both zero
        // the " Age - " part is left out entirely.
        if (patient.getBirthDate() > 0 || patient.getAgeValue() > 0) {
            patientAge = patient.formatAge(getApplicationContext());
        }

        stringBuilder.append(String.format(Locale.getDefault(), "\n\nI am referring my patient %s / %s", patient.getPatientName(), patient.getGender()));

        if (patientAge.length() > 0) {
            stringBuilder.append(String.format(Locale.getDefault(), " Age - %s", patientAge));
        }

        stringBuilder.append(", under your care.");

        return AppUtils.boldMatchingText(stringBuilder.toString(), patient.getPatientName());

    }


    /**
     * The dialog cannot be dismissed by tapping outside; it closes only through one of its three
     * buttons.
     */
    public final void showPreviousReferrals() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.CustomDialogStyle);
        builder.setTitle(getString(R.string.label_previous_referrals));
        builder.setCancelable(false);

        // Set the list of items easily by just supplying an array of the items
        builder.setSingleChoiceItems(previousReferralLabels, selectedIndex, (dialog, which) -> onPreviousReferralChosen(dialog, which));

        // Set your buttons
        builder.setPositiveButton(getString(R.string.action_set), (dialog, which) -> fillFromPreviousReferral(dialog, which));
        // The neutral button offers the contact picker as an alternative to earlier consultants.
        builder.setNeutralButton(R.string.text_phone_book,
                (dialog, which) -> onPhoneBookDialogPick(dialog, which));

        builder.setNegativeButton(getString(R.string.action_cancel), (dialog, which) -> onDialogCancel(dialog, which));


        // create and show the alert dialog
        builder.create().show();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 106 is the request code pickContact and onRequestPermissionsResult use for the contact
        // picker; any other result is ignored.
        if (requestCode == 106 && resultCode == RESULT_OK) {
            try {
                Uri contactData = data.getData();
                ContentResolver cr = getContentResolver();
                Cursor cur = cr.query(contactData, null, null, null, null);
                // The picked contact's URI normally yields one row; its id is then used to look up
                // its phone and email rows.
                while (cur.moveToNext()) {
                    String id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
                    String name = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                    // Fields are filled only when the contact has a phone number; a contact
                    // without one leaves the form unchanged.
                    if (Integer.parseInt(cur.getString(
                            cur.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0) {
                        Cursor pCur = cr.query(
                                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                null,
                                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                                new String[]{id}, null);
                        // Each phone row overwrites name and phone and clears the email, so with
                        // several numbers the last row wins.
                        while (pCur.moveToNext()) {
                            String phoneNo = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

                            consultantNameView.setText(name.trim().toUpperCase());
                            phoneInput.setText(phoneNo.trim());
                            emailInput.setText("");
                        }
                        Cursor pEMail = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
                                ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", new String[]{id}, null);
                        // Email rows run after the phone rows, so a found email replaces the blank
                        // set above, again with the last row winning.
                        while (pEMail.moveToNext()) {
                            String email = pEMail.getString(pEMail.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                            if (email != null) {
                                emailInput.setText(email.trim());
                            } else {
                                emailInput.setText("");
                            }
                        }
                        pEMail.close();
                        pCur.close();
                    }
                }
                cur.close();
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(this, getString(R.string.msg_error_reading_phonebook), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Back, like the home button, returns the visit id with RESULT_OK so the caller can refresh
     * that visit.
     */
    @Override
    public void onBackPressed() {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("extraVisitId", visit.getId());
        setResult(RESULT_OK, returnIntent);
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // Shows the earlier-consultants dialog when labels exist, otherwise goes straight to the
        // contacts flow.
        if (v.getId() == R.id.btnOpenPhoneBook) {
            if (previousReferralLabels != null && previousReferralLabels.length > 0) {
                showPreviousReferrals();
            } else {
                pickContact();
            }
        } else if (v.getId() == R.id.buttonSaveReferralLetter) {
            // In read-only mode the save button is hidden by onCreate; this branch generates the
            // report from the stored referral.
            if (readOnly) {
                if (referralLetter != null) {
                    new ReferralReport(this, referralLetter).generate();
                }
            } else {
                // Name is checked before phone, so only the first missing field shows an error at
                // a time.
                if (consultantNameView.getText().toString().trim().length() == 0) {
                    consultantNameView.setError(getString(R.string.error_field_required));
                } else if (phoneInput.getText().toString().trim().length() == 0) {
                    phoneInput.setError(getString(R.string.error_field_required));

                } else {
                    try {
                        referralLetter = saveLetter();
                        if (referralLetter != null) {
                            // After a save the save button is hidden and print and email appear;
                            // further edits are saved by print or email.
                            saveButton.setVisibility(View.GONE);
                            printButton.setVisibility(View.VISIBLE);
                            emailButton.setVisibility(View.VISIBLE);
                            Toast.makeText(this, R.string.text_referral_letter_saved, Toast.LENGTH_SHORT).show();
                        }
                    } catch (LanbeMexException e) {
                        e.printStackTrace();
                        Toast.makeText(this, R.string.error_saving_referral_letter, Toast.LENGTH_SHORT).show();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                        Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
                    }

                }
            }
        } else if (v.getId() == R.id.buttonPrintReferralLetter) {
            // Print needs an existing referral; when editable it first re-saves the form so the
            // report reflects current edits, and any validation or save failure stops before the
            // report.
            if (referralLetter != null) {
                if (!readOnly) {
                    if (consultantNameView.getText().toString().trim().length() == 0) {
                        consultantNameView.setError(getString(R.string.error_field_required));
                        return;
                    } else if (phoneInput.getText().toString().trim().length() == 0) {
                        phoneInput.setError(getString(R.string.error_field_required));
                        return;
                    }
                    try {
                        referralLetter = saveLetter();
                    } catch (LanbeMexException e) {
                        e.printStackTrace();
                        Toast.makeText(this, R.string.error_saving_referral_letter, Toast.LENGTH_SHORT).show();
                        return;
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                        Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                new ReferralReport(this, referralLetter).generate();
            }

        } else if (v.getId() == R.id.buttonEmailReferralLetter) {
            // Same validate-and-save sequence as print, then opens the PDF preview screen, passing
            // the referral's row id.
            if (referralLetter != null) {
                if (!readOnly) {
                    if (consultantNameView.getText().toString().trim().length() == 0) {
                        consultantNameView.setError(getString(R.string.error_field_required));
                        return;
                    } else if (phoneInput.getText().toString().trim().length() == 0) {
                        phoneInput.setError(getString(R.string.error_field_required));
                        return;
                    }
                    try {
                        referralLetter = saveLetter();
                    } catch (LanbeMexException e) {
                        e.printStackTrace();
                        Toast.makeText(this, R.string.error_saving_referral_letter, Toast.LENGTH_SHORT).show();
                        return;
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                        Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
                        return;
                    }
                }

                Intent intent = new Intent(this, PDFReferralLetterPreviewActivity.class);
                intent.putExtra("extraReferralLetterId", referralLetter.getRowIdValue());
                startActivity(intent);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Home returns the visit id with RESULT_OK, like onBackPressed, and closes the activity.
        if (id == android.R.id.home) {
            Intent returnIntent = new Intent();
            returnIntent.putExtra("extraVisitId", visit.getId());
            setResult(AppCompatActivity.RESULT_OK, returnIntent);

            finish();

        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Replaces the default up arrow with a close icon every time the menu is prepared.
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_action_close_white);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Request code 9 is the READ_CONTACTS request from pickContact and
            // onContactsPermissionConfirmed; a grant opens the contact picker at once, a denial
            // shows an informational dialog that only closes.
            case 9:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI), 106);
                } else {
                    AlertDialog.Builder infoDialog = new AlertDialog.Builder(this);
                    infoDialog.setTitle(getString(R.string.app_name));
                    infoDialog.setCancelable(false);
                    infoDialog.setNegativeButton(getString(R.string.action_ok), null);
                    infoDialog.setMessage(getString(R.string.prompt_permission_note));
                    infoDialog.show();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }


    /**
     * Opens the contact picker when READ_CONTACTS is granted; otherwise it requests the
     * permission, first through a confirmation dialog when the system reports no rationale is
     * needed and directly when it does.
     */
    public final void pickContact() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.READ_CONTACTS)) {

                // Show an expanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.

                showConfirmDialog(getString(R.string.msg_access_to_contacts),
                        (dialog, which) -> onContactsPermissionConfirmed(dialog, which));


            } else {

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.READ_CONTACTS},
                        9);

            }
        } else {
            startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI), 106);
        }
    }


    /**
     * Sends the referral notice in two async steps: a time-sync call to obtain the server time,
     * then a sendQuickSMS call carrying the message. Returns early for a null record; failures of
     * either call are only logged.
     */
    public final void sendReferralSms(final ReferralLetter vr2, final String recipient, final String inviteDate, final String patientName, final String doctorName) {

        if (vr2 == null) {
            return;
        }


        // The message text is fixed English, filled with patient name, visit date and the doctor's
        // titled name.
        final String message = "Dear Doctor, I have referred " + patientName + " under your care on " + inviteDate + ". Kindly let me know if you need more information. Thank you. - " + doctorName;
        final ApiInterface apiService = ApiClient.getClient().create(ApiInterface.class);

        Call<ResponseObject> call = apiService.doServerTimeSync(AppUtils.buildTimeSyncRequest());
        call.enqueue(new Callback<ResponseObject>() {
            @Override
            public void onResponse(Call<ResponseObject> call, Response<ResponseObject> response) {
                if (response.body() != null) {

                    // The server's TTL value is taken from a successful time-sync response; a
                    // non-success status or empty body ends the flow with no SMS sent.
                    if (response.body().getStatus().equalsIgnoreCase("SUCCESS")) {
                        long serverTime = response.body().getRespJsonObject().get("TTL").getAsLong();

                        JsonObject interactJson = new JsonObject();
                        // The doctor's email, mobile number and server id go into the request
                        // alongside the message and recipient.
                        interactJson.addProperty("EMAIL_ADDRESS", getDoctor(ReferralLetterActivity.this).getEmailAddress());
                        interactJson.addProperty("MOBILE_NUMBER", getDoctor(ReferralLetterActivity.this).getMobileNumber());
                        interactJson.addProperty("DOCTOR_SERVER_ID", getDoctor(ReferralLetterActivity.this).getServerId());
                        interactJson.addProperty("SMS_TEXT", message);
                        interactJson.addProperty("RECIPIENT", recipient);

                        RequestObject req = new RequestObject();
                        req.setOpCode("sendReferralSMS");
                        req.setVersionNumber("119");
                        // The SMS request's time to live is the server time plus 90, for example a
                        // server time of 1000 gives 1090.
                        req.setTimeToLive(serverTime + 90);
                        req.setReqJsonObject(interactJson);

                        Call<ResponseObject> appEventCall = apiService.sendQuickSMS(req);
                        appEventCall.enqueue(new Callback<ResponseObject>() {
                            @Override
                            public void onResponse(Call<ResponseObject> call, Response<ResponseObject> response) {
                                if (response.body() != null) {
                                    // A successful SMS response needs no further handling, so both
                                    // outcomes leave the screen unchanged.
                                    if (response.body().getStatus().equalsIgnoreCase("SUCCESS")) {

                                    }
                                }
                            }

                            @Override
                            public void onFailure(Call<ResponseObject> call, Throwable t) {
                                t.printStackTrace();

                            }
                        });
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseObject> call, Throwable t) {
                t.printStackTrace();

            }
        });

    }

    /**
     * Generic confirm dialog: the positive button runs the given listener, the negative button
     * only closes it, and tapping outside does nothing.
     */
    public final void showConfirmDialog(String messageText, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(messageText)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.action_ok), listener)
                .setNegativeButton(getString(R.string.action_cancel), null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
