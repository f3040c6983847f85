/*
 * Lets a user fill in a fitness certificate for one patient visit, save it through
 * RealmController, and then view it read-only with print and share actions. onCreate loads the
 * patient and visit from the intent ids and binds the views. It then fills each spinner from a
 * FitnessCertificate enum name list. If visit.getPayment() already returns a stored certificate,
 * onCreate writes the stored values back into the widgets and locks the form. saveCertificate
 * validates the required fields, reads every widget into a new FitnessCertificate and stores it,
 * using the same adapters that onCreate built so that selected positions map back to the same
 * strings. Checked illnesses are stored as one comma-separated string and turned back into
 * checkbox states by restoreIllnesses.
 */
package in.lanbemex.android;

import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Color;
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

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;

import app.base.BaseActivity;

import app.adapter.CertificatePrinter;

import app.clinic3.Patient;
import app.clinic3.Visit;

import app.data.RealmController;

import app.patient.FitnessCertificate;

import com.google.gson.Gson;

import in.lanbemex.android.helper.LanbeMexException;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * State lives in the bound widgets plus the patient and visit loaded once in onCreate. Every
 * handler checks visit.getPayment() to tell whether a certificate already exists for this visit,
 * and that decides whether the form is editable.
 */
public class FitnessCertificateActivity extends BaseActivity {

    /**
     * Free-text inputs. otherIllnessText and otherNoteText are shown only while the "other
     * illness" box is checked or the "Other" work duty is selected.
     */
    private EditText patientName, otherIllnessText, otherDiseasesText, otherNoteText;
    private TextView heOrSheText;
    /**
     * The nine illness boxes, from asthmaBox to otherIllnessBox, feed the comma-joined illness
     * list. The remaining boxes map one-to-one to boolean flags on the certificate, or switch on
     * an optional section.
     */
    private CheckBox asthmaBox, convulsionsBox, diabetesBox, physicalDisabilityBox,
            hypertensionBox, mentalDisabilityBox, allergyBox, covidBox, otherIllnessBox,
            underControlBox, vaccinesTakenBox, eyesightBox, colorBlindnessBox, readingConditionBox,
            hearingConditionBox, includeComplaintsBox, includeHistoryBox, includePatientSignBox;
    /**
     * Each spinner holds plain strings taken from a FitnessCertificate enum's names(), and those
     * strings are what get stored on save.
     */
    private Spinner salutationSpinner, sufferingConditionSpinner, eyesightCorrectionSpinner,
            colorBlindnessFirstSpinner, colorBlindnessSecondSpinner, readingConditionFirstSpinner,
            readingConditionSecondSpinner, hearingConditionFirstSpinner, hearingConditionSecondSpinner,
            healthConditionSpinner, fitUnfitSpinner, workDutySpinner;
    /**
     * createButton is visible only while the visit has no certificate. printButton replaces it
     * once one exists.
     */
    private Button shareButton, printButton, createButton;

    /**
     * Set in onCreate only when both intent extras are present. Every later method relies on them
     * having been set.
     */
    private Patient patient;
    private Visit visit;

    /**
     * Reports RESULT_OK whether the user leaves by back or by the up button (see
     * onOptionsItemSelected), so the caller gets the same result either way.
     */
    @Override
    public void onBackPressed() {
        setResult(RESULT_OK);
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fitness_certificate);
        // Keeps the keyboard closed on open even though the patient name field is editable.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        // Both ids are required. Without them the activity finishes before any view is bound or
        // listener attached, so no other method can run against null fields.
        if (!getIntent().hasExtra("extraPatientId") || !getIntent().hasExtra("extraVisitId")) {
            finish();
        } else {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // The 0 default is never used, because hasExtra has already confirmed both extras.
            patient = RealmController.getInstance().getPatientById(getIntent().getLongExtra("extraPatientId", 0));
            visit = RealmController.getInstance().getVisitById(getIntent().getLongExtra("extraVisitId", 0));

            // Must run before any widget field is touched below.
            bindViews();
            setTitle(patient.getPatientName());
            patientName.setText(patient.getPatientName());
            // The salutation list comes straight from the enum names, so the stored salutation is
            // one of these exact strings.
            final ArrayAdapter<String> salutationAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, FitnessCertificate.Salutation.names());
            salutationAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            salutationSpinner.setAdapter(salutationAdapter);
            salutationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Trims the item text and removes periods before valueOf, so an item written
                    // with trailing dots still resolves to its constant. Text that matches no
                    // constant after this makes valueOf throw IllegalArgumentException.
                    FitnessCertificate.Salutation spinnerSalutation = FitnessCertificate.Salutation.valueOf(salutationAdapter.getItem(position).trim().replace(".", ""));
                    // Only Mr and Master produce "He". Every other salutation produces "She".
                    if (spinnerSalutation == FitnessCertificate.Salutation.Mr || spinnerSalutation == FitnessCertificate.Salutation.Master) {
                        heOrSheText.setText("He");
                    } else {
                        heOrSheText.setText("She");
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
            // For a female patient the second salutation is preselected, and the selection
            // listener then sets the pronoun text. Other genders keep the first item.
            if (patient.getGender().equalsIgnoreCase(getString(R.string.prompt_female))) {
                salutationSpinner.setSelection(1);
            }

            final ArrayAdapter<String> sufferingAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, FitnessCertificate.SufferingCondition.names());
            sufferingAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            sufferingConditionSpinner.setAdapter(sufferingAdapter);
            sufferingConditionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // The under-control box applies only to the "Has" condition. Any other choice
                    // also unchecks it, so a hidden box can never carry a true value into
                    // saveCertificate.
                    if (sufferingAdapter.getItem(position).equalsIgnoreCase(FitnessCertificate.SufferingCondition.Has.getSufferingCondition())) {
                        underControlBox.setVisibility(View.VISIBLE);
                    } else {
                        underControlBox.setChecked(false);
                        underControlBox.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
            // Shows or hides the free-text field for an unlisted illness; see
            // toggleOtherIllnessInput.
            otherIllnessBox.setOnCheckedChangeListener((buttonView, isChecked) -> toggleOtherIllnessInput(buttonView, isChecked));

            final ArrayAdapter<String> eyesightAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, FitnessCertificate.WithOption.names());
            eyesightAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            eyesightCorrectionSpinner.setAdapter(eyesightAdapter);
            // The SufferingOption adapter is shared by the colour-blindness and hearing first
            // spinners. saveCertificate and the restore code below use the same pairing, so
            // changing one spinner's adapter means changing both places.
            final ArrayAdapter<String> colorBlindnessAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, FitnessCertificate.SufferingOption.names());
            colorBlindnessAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            colorBlindnessFirstSpinner.setAdapter(colorBlindnessAdapter);
            hearingConditionFirstSpinner.setAdapter(colorBlindnessAdapter);
            // Likewise the AbleOption adapter backs both second spinners, for colour
            // identification and hearing a voice.
            final ArrayAdapter<String> colorBlindnessSecondAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, FitnessCertificate.AbleOption.names());
            colorBlindnessSecondAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            colorBlindnessSecondSpinner.setAdapter(colorBlindnessSecondAdapter);
            hearingConditionSecondSpinner.setAdapter(colorBlindnessSecondAdapter);
            final ArrayAdapter<String> readingConditionFirstAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, FitnessCertificate.CanOption.names());
            readingConditionFirstAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            readingConditionFirstSpinner.setAdapter(readingConditionFirstAdapter);
            final ArrayAdapter<String> readingConditionSecondAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, FitnessCertificate.LanguageOption.names());
            readingConditionSecondAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            readingConditionSecondSpinner.setAdapter(readingConditionSecondAdapter);
            final ArrayAdapter<String> healthConditionAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, FitnessCertificate.FitnessParam.names());
            healthConditionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            healthConditionSpinner.setAdapter(healthConditionAdapter);
            final ArrayAdapter<String> fitUnfitAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, FitnessCertificate.FitnessOption.names());
            fitUnfitAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            fitUnfitSpinner.setAdapter(fitUnfitAdapter);
            final ArrayAdapter<String> workDutyAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, FitnessCertificate.WorkDuty.names());
            workDutyAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            workDutySpinner.setAdapter(workDutyAdapter);
            workDutySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Choosing "Other" reveals the note field and focuses it. Other choices only
                    // hide it, so any text already typed stays in the field.
                    if (workDutyAdapter.getItem(position).equalsIgnoreCase(FitnessCertificate.WorkDuty.Other.name())) {
                        otherNoteText.setVisibility(View.VISIBLE);
                        otherNoteText.requestFocus();
                    } else {
                        otherNoteText.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
            // A null payment means no certificate has been saved for this visit yet, so the form
            // starts editable with only the create action.
            if (visit.getPayment() == null) {
                //certificate has not been created yet
                createButton.setVisibility(View.VISIBLE);
                printButton.setVisibility(View.GONE);
            } else {
                final app.clinic3.FitnessCertificate fitnessCertificate = visit.getPayment();
                ImageView firebaseSyncIcon = findViewById(R.id.imageViewFirebaseSync);
                // The sync icon uses the darker tint only when sync metadata exists and reports
                // not synced. With no metadata, or when synced, it uses the divider colour.
                if (fitnessCertificate.getSyncMetadata() != null && !fitnessCertificate.getSyncMetadata().isSynced()) {
                    ImageViewCompat.setImageTintList(firebaseSyncIcon, ColorStateList.valueOf(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimaryDark)));
                } else {
                    ImageViewCompat.setImageTintList(firebaseSyncIcon, ColorStateList.valueOf(ContextCompat.getColor(getApplicationContext(), R.color.colorDivider)));
                }
                //just display the letter
                FitnessCertificate fitnessCertificateData = fitnessCertificate.getFitnessCertificateData();
                // Each stored string is looked up in the same adapter used to save it, so the
                // stored values must still equal the current item texts for the right position to
                // be found.
                int spinnerPosition = salutationAdapter.getPosition(fitnessCertificateData.getPatientSalutation());
                salutationSpinner.setSelection(spinnerPosition);
                patientName.setText(fitnessCertificateData.getPatientName());
                int sufferingConditionPosition = sufferingAdapter.getPosition(fitnessCertificateData.getSufferingCondition());
                sufferingConditionSpinner.setSelection(sufferingConditionPosition);

                String illnessNameListStr = fitnessCertificateData.getIllnessNameList();

                //Restore certificate
                if (illnessNameListStr != null && !illnessNameListStr.isEmpty()) {
                    // The regex splits on a comma followed by one whitespace character, matching
                    // the ", %s" separator used in saveCertificate. The limit -1 keeps trailing
                    // empty entries. For example "Asthma, Diabetes" becomes ["Asthma",
                    // "Diabetes"].
                    List<String> illnesses = Arrays.asList(illnessNameListStr.split(",\\s", -1));
                    restoreIllnesses(illnesses);

                    // This must come after restoreIllnesses. Checking the other-illness box fires
                    // toggleOtherIllnessInput, which clears this field, so setting the text
                    // earlier would lose it.
                    if (fitnessCertificateData.getOtherIllness() != null) {
                        otherIllnessText.setText(fitnessCertificateData.getOtherIllness());
                    }
                }

                if (fitnessCertificateData.isIllnessUnderControl()) {
                    underControlBox.setChecked(true);
                }
                if (fitnessCertificateData.isNecessaryVaccinationTaken()) {
                    vaccinesTakenBox.setChecked(true);
                }
                // Each optional section is restored only when its include flag was saved.
                // Otherwise its spinners keep their default first item.
                if (fitnessCertificateData.isIncludeVisionAbility()) {
                    eyesightBox.setChecked(true);
                    int correctionPosition = eyesightAdapter.getPosition(fitnessCertificateData.getWithVisionCorrection());
                    eyesightCorrectionSpinner.setSelection(correctionPosition);
                }
                if (fitnessCertificateData.isIncludeColorBlindness()) {
                    colorBlindnessBox.setChecked(true);
                    int position = colorBlindnessAdapter.getPosition(fitnessCertificateData.getSufferingFromColorBlindness());
                    colorBlindnessFirstSpinner.setSelection(position);
                    int position1 = colorBlindnessSecondAdapter.getPosition(fitnessCertificateData.getAbleToIdentifyColors());
                    colorBlindnessSecondSpinner.setSelection(position1);
                }
                if (fitnessCertificateData.isIncludeReadingAbility()) {
                    readingConditionBox.setChecked(true);
                    int position = readingConditionFirstAdapter.getPosition(fitnessCertificateData.getCanReadDisplay());
                    readingConditionFirstSpinner.setSelection(position);
                    int position1 = readingConditionSecondAdapter.getPosition(fitnessCertificateData.getReadingLanguage());
                    readingConditionSecondSpinner.setSelection(position1);
                }
                if (fitnessCertificateData.isIncludeHearingAbility()) {
                    hearingConditionBox.setChecked(true);
                    int position = colorBlindnessAdapter.getPosition(fitnessCertificateData.getSufferingFromHearingDefect());
                    hearingConditionFirstSpinner.setSelection(position);
                    int position1 = colorBlindnessSecondAdapter.getPosition(fitnessCertificateData.getAbleToHearVoice());
                    hearingConditionSecondSpinner.setSelection(position1);
                }
                if (fitnessCertificateData.getOtherMajorDiseases() != null) {
                    otherDiseasesText.setText(fitnessCertificateData.getOtherMajorDiseases());
                }
                int healthConditionPosition = healthConditionAdapter.getPosition(fitnessCertificateData.getHealthFitnessParams());
                healthConditionSpinner.setSelection(healthConditionPosition);
                int fitUnfitPosition = fitUnfitAdapter.getPosition(fitnessCertificateData.getFitForWork());
                fitUnfitSpinner.setSelection(fitUnfitPosition);
                int workDutyPosition = workDutyAdapter.getPosition(fitnessCertificateData.getWorkDutyType());
                workDutySpinner.setSelection(workDutyPosition);
                // The note field is shown whenever stored note text exists, independent of the
                // visibility the work-duty listener sets.
                if (fitnessCertificateData.getWorkDutyTypeOther() != null && !fitnessCertificateData.getWorkDutyTypeOther().isEmpty()) {
                    otherNoteText.setVisibility(View.VISIBLE);
                    otherNoteText.setText(fitnessCertificateData.getWorkDutyTypeOther());
                }
                if (fitnessCertificateData.isIncludeChiefComplaints()) {
                    includeComplaintsBox.setChecked(true);
                }
                if (fitnessCertificateData.isIncludePatientHistory()) {
                    includeHistoryBox.setChecked(true);
                }
                if (fitnessCertificateData.isIncludePatientSignature()) {
                    includePatientSignBox.setChecked(true);
                }

                // Locks the form and hides create, so a stored certificate cannot be edited or
                // saved twice from this screen.
                disableAllInputs();
                createButton.setVisibility(View.GONE);
                printButton.setVisibility(View.VISIBLE);

            }

            // The adapters are handed over so saveCertificate can turn selected positions back
            // into the exact strings that the restore path looks up.
            createButton.setOnClickListener((view) -> saveCertificate(workDutyAdapter, salutationAdapter, sufferingAdapter, eyesightAdapter, colorBlindnessAdapter, colorBlindnessSecondAdapter, readingConditionFirstAdapter, readingConditionSecondAdapter, healthConditionAdapter, fitUnfitAdapter, view));

            // Both print and share return early when no certificate is stored yet.
            printButton.setOnClickListener(view -> {
                printCertificate(view);
            });
            shareButton.setOnClickListener(view -> {
                shareCertificate(view);
            });
        }
    }

    /**
     * Checking the box clears the field and focuses it, so any previous text is discarded.
     * Unchecking only hides it, and saveCertificate reads the text only while the box is checked.
     */
    private void toggleOtherIllnessInput(final CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            otherIllnessText.setVisibility(View.VISIBLE);
            otherIllnessText.setText("");
            otherIllnessText.requestFocus();
        } else {
            otherIllnessText.setVisibility(View.GONE);
        }
    }

    private void saveCertificate(final ArrayAdapter<String> workDutyAdapter, final ArrayAdapter<String> salutationAdapter, final ArrayAdapter<String> sufferingAdapter, final ArrayAdapter<String> eyesightAdapter, final ArrayAdapter<String> colorBlindnessAdapter, final ArrayAdapter<String> colorBlindnessSecondAdapter, final ArrayAdapter<String> readingConditionFirstAdapter, final ArrayAdapter<String> readingConditionSecondAdapter, final ArrayAdapter<String> healthConditionAdapter, final ArrayAdapter<String> fitUnfitAdapter, View view) {
        // A stored certificate is final. The create button is hidden in that state, and this guard
        // also blocks a save if the handler is somehow reached.
        if (visit.getPayment() != null) return; //already saved, may not modify

        //check validity before save
        if (patientName.getText().toString().trim().isEmpty()) {
            patientName.requestFocus();
            patientName.setError(getString(R.string.error_field_required));
            return;
        }
        if (otherIllnessBox.isChecked() && otherIllnessText.getText().toString().trim().isEmpty()) {
            otherIllnessText.requestFocus();
            otherIllnessText.setError(getString(R.string.error_field_required));
            return;
        }
        // A note is required only when the selected work duty is "Other", matched by enum name
        // ignoring case.
        if ((workDutyAdapter.getItem(workDutySpinner.getSelectedItemPosition())).equalsIgnoreCase(FitnessCertificate.WorkDuty.Other.name()) && otherNoteText.getText().toString().trim().isEmpty()) {
            otherNoteText.setError(getString(R.string.error_field_required));
            otherNoteText.requestFocus();
            return;
        }

        final FitnessCertificate fitnessCertificateData = new FitnessCertificate();

        // The spinner values are stored as their displayed strings, not as enum constants.
        fitnessCertificateData.setPatientSalutation(salutationAdapter.getItem(salutationSpinner.getSelectedItemPosition()));
        fitnessCertificateData.setPatientName(patientName.getText().toString().trim());
        fitnessCertificateData.setSufferingCondition(sufferingAdapter.getItem(sufferingConditionSpinner.getSelectedItemPosition()));

        // Illness names are appended in a fixed order: asthma, hypertension, convulsions, mental
        // disability, diabetes, allergy, physical disability, COVID, other. The first name has no
        // prefix and each later one gets ", ". With asthma and diabetes checked, the result is the
        // asthma text, then ", ", then the diabetes text. The names come from string resources,
        // while restoreIllnesses matches literal names, so restore only finds them when the
        // resources resolve to those literals.
        StringBuilder illnessNameList = new StringBuilder();
        if (asthmaBox.isChecked()) {
            if (illnessNameList.length() == 0) {
                illnessNameList.append(getString(R.string.text_illness_asthama));
            }else{
                illnessNameList.append(String.format(Locale.getDefault(),", %s", getString(R.string.text_illness_asthama)));
            }
        }
        if (hypertensionBox.isChecked()) {
            if (illnessNameList.length() == 0) {
                illnessNameList.append(getString(R.string.text_illness_hypertension));
            }else{
                illnessNameList.append(String.format(Locale.getDefault(),", %s", getString(R.string.text_illness_hypertension)));
            }
        }
        if (convulsionsBox.isChecked()) {
            if (illnessNameList.length() == 0) {
                illnessNameList.append(getString(R.string.text_illness_convulsions));
            }else{
                illnessNameList.append(String.format(Locale.getDefault(),", %s", getString(R.string.text_illness_convulsions)));
            }
        }
        if (mentalDisabilityBox.isChecked()) {
            if (illnessNameList.length() == 0) {
                illnessNameList.append(getString(R.string.text_illness_mental_disability));
            }else{
                illnessNameList.append(String.format(Locale.getDefault(),", %s", getString(R.string.text_illness_mental_disability)));
            }
        }
        if (diabetesBox.isChecked()) {
            if (illnessNameList.length() == 0) {
                illnessNameList.append(getString(R.string.text_illness_diabetes));
            }else{
                illnessNameList.append(String.format(Locale.getDefault(),", %s", getString(R.string.text_illness_diabetes)));
            }
        }
        if (allergyBox.isChecked()) {
            if (illnessNameList.length() == 0) {
                illnessNameList.append(getString(R.string.text_illness_allergy));
            }else{
                illnessNameList.append(String.format(Locale.getDefault(),", %s", getString(R.string.text_illness_allergy)));
            }
        }
        if (physicalDisabilityBox.isChecked()) {
            if (illnessNameList.length() == 0) {
                illnessNameList.append(getString(R.string.text_illness_physical_disability));
            }else{
                illnessNameList.append(String.format(Locale.getDefault(),", %s", getString(R.string.text_illness_physical_disability)));
            }
        }
        if (covidBox.isChecked()) {
            if (illnessNameList.length() == 0) {
                illnessNameList.append(getString(R.string.text_illness_covid));
            }else{
                illnessNameList.append(String.format(Locale.getDefault(),", %s", getString(R.string.text_illness_covid)));
            }
        }
        // The list gets only the generic "other" label, and the user's own wording is stored
        // separately as the other-illness text.
        if (otherIllnessBox.isChecked()) {
            if (illnessNameList.length() == 0) {
                illnessNameList.append(getString(R.string.prompt_other));
            }else{
                illnessNameList.append(String.format(Locale.getDefault(),", %s", getString(R.string.prompt_other)));
            }
            fitnessCertificateData.setOtherIllness(otherIllnessText.getText().toString().trim());
        }
        // With nothing checked the list is an empty string, and the restore path skips empty
        // lists.
        fitnessCertificateData.setIllnessNameList(illnessNameList.toString());
        // Flags are only ever set to true here, so an unchecked box leaves whatever default the
        // FitnessCertificate object starts with.
        if (underControlBox.isChecked()) {
            fitnessCertificateData.setIllnessUnderControl(true);
        }
        if (vaccinesTakenBox.isChecked()) {
            fitnessCertificateData.setNecessaryVaccinationTaken(true);
        }

        // The values of an optional section are saved only when its include box is checked, which
        // matches the include-flag checks in the restore path.
        if (eyesightBox.isChecked()) {
            fitnessCertificateData.setIncludeVisionAbility(true);
            fitnessCertificateData.setWithVisionCorrection(eyesightAdapter.getItem(eyesightCorrectionSpinner.getSelectedItemPosition()));
        }
        if (colorBlindnessBox.isChecked()) {
            fitnessCertificateData.setIncludeColorBlindness(true);
            fitnessCertificateData.setSufferingFromColorBlindness(colorBlindnessAdapter.getItem(colorBlindnessFirstSpinner.getSelectedItemPosition()));
            fitnessCertificateData.setAbleToIdentifyColors(colorBlindnessSecondAdapter.getItem(colorBlindnessSecondSpinner.getSelectedItemPosition()));
        }
        if (readingConditionBox.isChecked()) {
            fitnessCertificateData.setIncludeReadingAbility(true);
            fitnessCertificateData.setCanReadDisplay(readingConditionFirstAdapter.getItem(readingConditionFirstSpinner.getSelectedItemPosition()));
            fitnessCertificateData.setReadingLanguage(readingConditionSecondAdapter.getItem(readingConditionSecondSpinner.getSelectedItemPosition()));
        }
        if (hearingConditionBox.isChecked()) {
            fitnessCertificateData.setIncludeHearingAbility(true);
            // The hearing values are read through the colour-blindness adapters because the
            // hearing spinners share them.
            fitnessCertificateData.setSufferingFromHearingDefect(colorBlindnessAdapter.getItem(hearingConditionFirstSpinner.getSelectedItemPosition()));
            fitnessCertificateData.setAbleToHearVoice(colorBlindnessSecondAdapter.getItem(hearingConditionSecondSpinner.getSelectedItemPosition()));
        }
        // Other diseases text is stored only when non-blank after trimming, so the restore path
        // sees null instead of whitespace.
        if (!otherDiseasesText.getText().toString().trim().isEmpty()) {
            fitnessCertificateData.setOtherMajorDiseases(otherDiseasesText.getText().toString().trim());
        }
        fitnessCertificateData.setHealthFitnessParams(healthConditionAdapter.getItem(healthConditionSpinner.getSelectedItemPosition()));
        fitnessCertificateData.setFitForWork(fitUnfitAdapter.getItem(fitUnfitSpinner.getSelectedItemPosition()));
        fitnessCertificateData.setWorkDutyType(workDutyAdapter.getItem(workDutySpinner.getSelectedItemPosition()));
        // The note is stored whenever it is non-blank, whatever work duty is selected, because
        // hiding the field does not clear it.
        if (!otherNoteText.getText().toString().trim().isEmpty()) {
            fitnessCertificateData.setWorkDutyTypeOther(otherNoteText.getText().toString().trim());
        }
        if (includeComplaintsBox.isChecked()) {
            fitnessCertificateData.setIncludeChiefComplaints(true);
        }
        if (includeHistoryBox.isChecked()) {
            fitnessCertificateData.setIncludePatientHistory(true);
        }
        if (includePatientSignBox.isChecked()) {
            fitnessCertificateData.setIncludePatientSignature(true);
        }

        final String fitnessCertificateJson = new Gson().toJson(fitnessCertificateData);

        try {
            // On success the form is locked and print replaces create, matching how an existing
            // certificate is shown on open. On LanbeMexException the form stays editable so the user
            // can try again.
            app.clinic3.FitnessCertificate savedMedicalCertificate = RealmController.getInstance().addFitnessCertificate(patient, visit, fitnessCertificateData);
            Toast toast = Toast.makeText(this, "Fitness Certificate Saved Successfully", Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();

            // These three steps repeat what onCreate does for an existing certificate, so both
            // paths end in the same locked state.
            disableAllInputs();
            createButton.setVisibility(View.GONE);
            printButton.setVisibility(View.VISIBLE);

        } catch (LanbeMexException e) {
            // On failure nothing is locked and the create button stays, so the same filled-in form
            // can be saved again.
            e.printStackTrace();
            Toast toast = Toast.makeText(this, "Failed to save Fitness Certificate", Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }

    }

    /**
     * Hands the stored certificate entity, not the form state, to CertificatePrinter, so the
     * printout reflects exactly what was saved.
     */
    private void printCertificate(View view) {
        if (visit.getPayment() == null) {
            return;
        }
        final CertificatePrinter certificatePrinter = new CertificatePrinter(this, visit.getPayment());
        certificatePrinter.printCertificate();
    }

    /**
     * Sharing needs a saved certificate; without one the tap has no effect.
     */
    private void shareCertificate(View view) {
        if (visit.getPayment() == null) {
            return;
        }
        showShareDialog();
    }

    private void showShareDialog() {
        // The option order fixes the indexes onShareOptionSelected switches on: 0 for email and 1
        // for other apps.
        String[] options = {getString(R.string.text_share_via_email), getString(R.string.text_share_via_other_apps)};
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, options) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Forces black text and extra padding on each row regardless of the dialog theme.
                // The padding values are in pixels.
                View view = super.getView(position, convertView, parent);
                TextView textView = (TextView) view;
                textView.setTextColor(Color.BLACK);
                textView.setPadding(48, 16, 48, 16);
                return view;
            }
        };

        new AlertDialog.Builder(this, R.style.CustomDialogStyle).setAdapter(adapter, (dialog, which) -> {
            onShareOptionSelected(dialog, which);
        }).create().show();
    }

    /**
     * "which" is the index of the tapped row in showShareDialog's options array.
     */
    private void onShareOptionSelected(DialogInterface dialog, int which) {
        switch (which) {
            case 0:
                // send via email
                promptForPatientEmail(true);
                break;
            case 1:
                // send via other apps
                promptForPatientEmail(false);
                break;
        }
    }

    /**
     * When email sharing is chosen and the patient has no stored email, builds a dialog asking for
     * one and saves it on the patient.
     */
    private void promptForPatientEmail(boolean shareViaEmail) {
        if (shareViaEmail && (patient.getEmail() == null || patient.getEmail().isEmpty())) {
            TextView certDescTextView = new TextView(FitnessCertificateActivity.this);
            {//render textbox
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.setMargins(15, 0, 15, 0);
                certDescTextView.setLayoutParams(params);
                certDescTextView.setTextColor(ContextCompat.getColor(FitnessCertificateActivity.this, R.color.colorBlack));
                certDescTextView.setTextSize(16);
                certDescTextView.setText(R.string.text_patient_no_email);
            }
            View topDivider = new View(FitnessCertificateActivity.this);
            {//render divider
                // A one-pixel-high view used as a horizontal spacer between the message and the
                // input.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
                params.setMargins(0, 15, 0, 5);
                topDivider.setLayoutParams(params);
            }
            EditText patientEmailEditText = new EditText(FitnessCertificateActivity.this);
            {//render textbox
                patientEmailEditText.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                patientEmailEditText.setTextColor(ContextCompat.getColor(FitnessCertificateActivity.this, R.color.colorBlack));
                patientEmailEditText.setHint(R.string.text_enter_patient_email);
                // Email variation with suggestions turned off, so the keyboard offers no
                // autocorrect on the address.
                patientEmailEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            }
            LinearLayout certDescDlgLayout = new LinearLayout(FitnessCertificateActivity.this);
            certDescDlgLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            certDescDlgLayout.setPadding(20, 20, 20, 20);
            certDescDlgLayout.setOrientation(LinearLayout.VERTICAL);
            certDescDlgLayout.addView(certDescTextView);
            certDescDlgLayout.addView(topDivider);
            certDescDlgLayout.addView(patientEmailEditText);

            AlertDialog alertDialog = new AlertDialog.Builder(FitnessCertificateActivity.this, R.style.CustomDialogStyle)
                    .setView(certDescDlgLayout)
                    // Set up the buttons
                    .setPositiveButton(R.string.action_set, (dialog1, which) -> {
                        String enteredEmail = patientEmailEditText.getText().toString().trim();
                        // Only non-empty text matching Android's built-in EMAIL_ADDRESS pattern is
                        // saved. Anything else shows an invalid-email toast.
                        if (!TextUtils.isEmpty(enteredEmail) && Patterns.EMAIL_ADDRESS.matcher(enteredEmail).matches()) {
                            try {
                                RealmController.getInstance().updatePatientEmail(patient, enteredEmail);
                            } catch (LanbeMexException e) {
                                e.printStackTrace();
                                Toast.makeText(FitnessCertificateActivity.this, "Failed to save patient email", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(FitnessCertificateActivity.this, R.string.error_invalid_email, Toast.LENGTH_SHORT).show();
                        }
                        // Re-enters after every attempt. Once an email is stored the condition at
                        // the top is false and no dialog opens. After invalid input or a failed
                        // save the dialog reappears, until the user enters a valid address or
                        // closes it.
                        promptForPatientEmail(shareViaEmail);
                    })
                    .setNegativeButton(R.string.action_close, (dialog1, which) -> dialog1.dismiss())
                    .create();

            alertDialog.show();
        }
    }

    /**
     * Matches each name exactly and case-sensitively. Both spellings "Asthama" and "Asthma" check
     * the asthma box, and names not listed are ignored. "Other" checks otherIllnessBox, whose
     * listener shows and clears the text field.
     */
    private void restoreIllnesses(List<String> illnesses) {
        if (!illnesses.isEmpty()) {
            for (String illnessName : illnesses) {
                switch (illnessName) {
                    case "Asthama": {
                        asthmaBox.setChecked(true);
                        break;
                    }
                    case "Asthma": {
                        asthmaBox.setChecked(true);
                        break;
                    }
                    case "Fits/Convulsions": {
                        convulsionsBox.setChecked(true);
                        break;
                    }
                    case "Mental Disability": {
                        mentalDisabilityBox.setChecked(true);
                        break;
                    }
                    case "Diabetes": {
                        diabetesBox.setChecked(true);
                        break;
                    }
                    case "Allergy": {
                        allergyBox.setChecked(true);
                        break;
                    }
                    case "Physical Disability": {
                        physicalDisabilityBox.setChecked(true);
                        break;
                    }
                    case "Hypertension": {
                        hypertensionBox.setChecked(true);
                        break;
                    }
                    case "Covid 19": {
                        covidBox.setChecked(true);
                        break;
                    }
                    case "Other": {
                        otherIllnessBox.setChecked(true);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Disables every spinner, every checkbox and all four text inputs. The buttons are left alone,
     * and callers hide createButton separately.
     */
    private void disableAllInputs() {
        salutationSpinner.setEnabled(false);
        patientName.setEnabled(false);
        sufferingConditionSpinner.setEnabled(false);
        eyesightCorrectionSpinner.setEnabled(false);
        colorBlindnessFirstSpinner.setEnabled(false);
        colorBlindnessSecondSpinner.setEnabled(false);
        readingConditionFirstSpinner.setEnabled(false);
        readingConditionSecondSpinner.setEnabled(false);
        hearingConditionFirstSpinner.setEnabled(false);
        hearingConditionSecondSpinner.setEnabled(false);
        healthConditionSpinner.setEnabled(false);
        fitUnfitSpinner.setEnabled(false);
        workDutySpinner.setEnabled(false);

        asthmaBox.setEnabled(false);
        convulsionsBox.setEnabled(false);
        diabetesBox.setEnabled(false);
        physicalDisabilityBox.setEnabled(false);
        hypertensionBox.setEnabled(false);
        mentalDisabilityBox.setEnabled(false);
        allergyBox.setEnabled(false);
        covidBox.setEnabled(false);
        otherIllnessBox.setEnabled(false);
        underControlBox.setEnabled(false);
        vaccinesTakenBox.setEnabled(false);
        eyesightBox.setEnabled(false);
        colorBlindnessBox.setEnabled(false);
        readingConditionBox.setEnabled(false);
        hearingConditionBox.setEnabled(false);
        includeComplaintsBox.setEnabled(false);
        includeHistoryBox.setEnabled(false);
        includePatientSignBox.setEnabled(false);

        otherIllnessText.setEnabled(false);
        otherDiseasesText.setEnabled(false);
        otherNoteText.setEnabled(false);
    }

    /**
     * Each cast assumes the layout uses that widget type for the id. Must be called after
     * setContentView.
     */
    private void bindViews() {
        patientName = (EditText) findViewById(R.id.editTextPatientName);
        otherIllnessText = (EditText) findViewById(R.id.editTextOtherIllness);
        otherDiseasesText = (EditText) findViewById(R.id.editTextOtherDiseases);
        otherNoteText = (EditText) findViewById(R.id.editTextOtherNote);
        heOrSheText = (TextView) findViewById(R.id.textViewHeOrShe);
        asthmaBox = (CheckBox) findViewById(R.id.checkBoxIllnessAsthama);
        convulsionsBox = (CheckBox) findViewById(R.id.checkBoxIllnessConvulsions);
        diabetesBox = (CheckBox) findViewById(R.id.checkBoxIllnessDiabetes);
        physicalDisabilityBox = (CheckBox) findViewById(R.id.checkBoxIllnessPhysicalDisability);
        hypertensionBox = (CheckBox) findViewById(R.id.checkBoxIllnessHypertension);
        mentalDisabilityBox = (CheckBox) findViewById(R.id.checkBoxIllnessMentalDisability);
        allergyBox = (CheckBox) findViewById(R.id.checkBoxIllnessAllergy);
        covidBox = (CheckBox) findViewById(R.id.checkBoxIllnessCovid19);
        otherIllnessBox = (CheckBox) findViewById(R.id.checkBoxIllnessOther);
        underControlBox = (CheckBox) findViewById(R.id.checkBoxIllnessUnderControl);
        vaccinesTakenBox = (CheckBox) findViewById(R.id.checkBoxVaccinesTaken);
        eyesightBox = (CheckBox) findViewById(R.id.checkBoxEyesight);
        colorBlindnessBox = (CheckBox) findViewById(R.id.checkBoxColorBlindness);
        readingConditionBox = (CheckBox) findViewById(R.id.checkBoxReadingCondition);
        hearingConditionBox = (CheckBox) findViewById(R.id.checkBoxHearingCondition);
        includeComplaintsBox = (CheckBox) findViewById(R.id.checkBoxIncludeComplaints);
        includeHistoryBox = (CheckBox) findViewById(R.id.checkBoxIncludeHistory);
        includePatientSignBox = (CheckBox) findViewById(R.id.checkBoxIncludePatientSign);

        salutationSpinner = (Spinner) findViewById(R.id.spinnerPatientSalutation);
        sufferingConditionSpinner = (Spinner) findViewById(R.id.spinnerSufferingCondition);
        eyesightCorrectionSpinner = (Spinner) findViewById(R.id.spinnerEyesightCorrection);
        colorBlindnessFirstSpinner = (Spinner) findViewById(R.id.spinnerColorBlindness1);
        colorBlindnessSecondSpinner = (Spinner) findViewById(R.id.spinnerColorBlindness2);
        readingConditionFirstSpinner = (Spinner) findViewById(R.id.spinnerReadingCondition1);
        readingConditionSecondSpinner = (Spinner) findViewById(R.id.spinnerReadingCondition2);
        hearingConditionFirstSpinner = (Spinner) findViewById(R.id.spinnerHearingCondition1);
        hearingConditionSecondSpinner = (Spinner) findViewById(R.id.spinnerHearingCondition2);
        healthConditionSpinner = (Spinner) findViewById(R.id.spinnerHealthCondition);
        fitUnfitSpinner = (Spinner) findViewById(R.id.spinnerFitUnfit);
        workDutySpinner = (Spinner) findViewById(R.id.spinnerWorkDuty);

        shareButton = (Button) findViewById(R.id.buttonFitnessCertificateShare);
        printButton = (Button) findViewById(R.id.buttonFitnessCertificatePrint);
        createButton = (Button) findViewById(R.id.buttonFitnessCertificateCreate);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow gives the caller RESULT_OK and closes, the same as the back button.
        int id = item.getItemId();
        if (id == android.R.id.home) {
            setResult(RESULT_OK);
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Replaces the default up arrow with a close icon each time the menu is prepared.
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_action_close_white);
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Closes the activity from the access-denied dialog's button.
     */
    private void closeOnCancel(DialogInterface dialog, int which) {
        finish();
    }

    /**
     * After the base class's handling, shows a dialog that cannot be dismissed by back or by
     * tapping outside. Its only button finishes the activity.
     */
    @Override
    public void showAccessDenied() {
        super.showAccessDenied();
        AlertDialog alertDialog = new AlertDialog.Builder(FitnessCertificateActivity.this, R.style.CustomDialogStyle)
                .setCancelable(false)
                .setTitle(R.string.app_name)
                .setMessage(R.string.error_access_denied_receptionist)
                .setPositiveButton(R.string.action_close, this::closeOnCancel)
                .create();
        alertDialog.show();
    }
}
