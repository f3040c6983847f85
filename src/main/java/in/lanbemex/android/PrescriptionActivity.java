/*
 * Lets a doctor build a patient's prescription, edit it and save it, either for a new visit or for
 * an existing one. Medicines reach the in-memory `medicines` list from four places: search
 * suggestions, the add-medicine screen, a saved template, or an existing visit's stored items.
 * Each of these becomes a `PaymentRecord` and is confirmed through `PrescriptionItemDialog` or
 * `addPrescriptionItems`. `PrescriptionAdapter` displays that same list, so callers change the
 * list and then refresh the adapter. `savePrescription` and `createConsultationTemplate` turn the
 * list back into `PrescriptionItem` objects inside a Realm transaction. Before a template is
 * applied, its medicines are checked against the patient's allergies.
 */
package in.lanbemex.android;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.base.BaseActivity;

import app.adapter.MedicineSearchAdapter;
import app.adapter.PrescriptionAdapter;
import app.clinic.PrescriptionTemplateDialog;
import app.clinic2.PaymentRecord;
import app.clinic2.PrescriptionItemDialog;
import app.clinic3.ConsultationTemplate;
import app.clinic3.Diagnosis;
import app.clinic3.LevelEntry;
import app.clinic3.Medicine;
import app.clinic3.Patient;
import app.clinic3.PrescriptionItem;
import app.clinic3.PrescriptionRef;
import app.clinic3.Receipt;
import app.clinic3.Visit;
import app.data.RealmController;
import androidx.core.content.ContextCompat;
import uk.co.deanwild.materialshowcaseview.ShowcaseConfig;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence;
import app.util.AppUtils;

import com.google.android.material.textfield.TextInputEditText;

import in.lanbemex.android.helper.LanbeMexException;

import io.realm.Case;
import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class PrescriptionActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Static flag shared by every instance of this screen. It is set when a medicine is added
     * through the item dialog or a template, and cleared in `onCreate` and after a successful save. The back and
     * home actions read it to decide whether to ask before leaving.
     */
    public static boolean hasUnsavedChanges;
    public AutoCompleteTextView searchMedicineView;
    public ImageButton addMedicineButton;
    public RadioGroup categoryGroup;
    public SwitchCompat searchOnlyInMyMedicinesSwitch;
    public Realm realm;
    public RecyclerView recyclerView;
    public PrescriptionAdapter adapter;
    public Button chooseTemplateButton;
    public Button createTemplateButton;

    /**
     * Working copy of the prescription. The same list object is handed to `PrescriptionAdapter`,
     * so any change here must be followed by an adapter refresh to appear on screen.
     */
    public final ArrayList<PaymentRecord> medicines = new ArrayList<>();
    public Patient patient;
    public TextView allergyInfoView;
    /**
     * Zero means no visit id came in the extras, so a new `Visit` is created on save. After a save
     * it holds the saved visit's id, which is returned to the caller.
     */
    public long visitId = 0;
    public long clinicId = 0;
    public int visitDate = 0;
    public int visitTime = 0;
    /**
     * Stays null for a new visit until `savePrescription` creates it. The template dialog reads
     * its diagnoses when it is set.
     */
    public Visit visit = null;

    private void showTemplateCreateDialog(final View view) {
        // A template needs at least one medicine, so with an empty list only an explanatory dialog
        // is shown.
        if (medicines.size() == 0) {
            new AlertDialog.Builder(this, R.style.CustomDialogStyle)
                    .setTitle(getString(R.string.text_templates))
                    .setMessage(getString(R.string.error_create_template))
                    .setPositiveButton(R.string.action_close, null)
                    .create()
                    .show();
            return;
        }

        LayoutInflater inflater = LayoutInflater.from(this);
        // Inflate the custom layout
        final View dialogView = inflater.inflate(R.layout.dialog_create_prescription_template, null, false);

        // Get reference to the TextInputEditText within the inflated layout
        final TextInputEditText nameEditText = dialogView.findViewById(R.id.editTextPrescriptionTemplateName);

        // Set input filter to convert text to uppercase
        nameEditText.setFilters(new InputFilter[]{new InputFilter.AllCaps()});

        // Get reference to the RecyclerView and set up its adapter
        final RecyclerView recyclerView = dialogView.findViewById(R.id.recyclerViewPrescriptionTemplatePreview);
        // The preview adapter gets the live `medicines` list with `true` as its last argument,
        // unlike the screen's own adapter, which passes `false`.
        final PrescriptionAdapter adapter = new PrescriptionAdapter(this, getSupportFragmentManager(), patient.getUpdatedAtValue(), medicines, true);
        recyclerView.setAdapter(adapter);

        // Build the AlertDialog with the custom view
        final AlertDialog dialog = new AlertDialog.Builder(this, R.style.CustomDialogStyle)
                .setTitle(getString(R.string.text_create_template))
                .setView(dialogView)
                .setPositiveButton(R.string.action_save, null)
                .setNegativeButton(R.string.action_close, null)
                .create();

        dialog.show();
        // The save handler is attached after `show()`, replacing the builder's null handler. This
        // lets `saveTemplate` keep the dialog open on a validation error and dismiss it only
        // itself.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(view1 -> saveTemplate(nameEditText, dialog, view1));
    }

    /**
     * Starts the step-by-step review at the first flagged medicine. On this path only the flagged
     * medicines are offered, one per dialog.
     */
    private void reviewFromStart(final RealmList<PrescriptionItem> medicineList, DialogInterface dialogInterface, int which) {
        showReviewDialog(0, medicineList);
    }

    private void useTemplateAnyway(final ConsultationTemplate template, DialogInterface dialogInterface, int which) {
        applyTemplate(template);
    }

    /**
     * Runs when a template is picked. It collects template items whose medicine name or
     * composition contains any of the patient's allergy texts, ignoring case. Items are only
     * collected if the patient has allergies and the template has prescriptions; a template with
     * no prescriptions returns right after the toast. If anything is collected, the doctor chooses
     * to review, ignore or close. Otherwise the template is applied directly.
     */
    private void checkTemplateAllergies(final ConsultationTemplate template) {
        // Show a toast message indicating selected consultation template
        String message = template.getTemplateNameValue() + " selected";
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();

        // Initialize a list to hold prescriptions associated with allergies detected
        RealmList<PrescriptionItem> candidateMedicines = new RealmList<>();

        // Check if the template has prescriptions and if it's not empty
        if (template.getPrescriptionsValue() == null || template.getPrescriptionsValue().size() == 0) {
            return; // No prescriptions, nothing to check
        }

        // Flag to indicate if any prescription is associated with allergies
        boolean prescriptionAssociatedWithAllergies;

        // Check if the patient has any allergies
        if (patient.getAllergies().size() > 0) {
            // Loop through each allergy the patient has
            for (LevelEntry allergy : patient.getAllergies()) {
                // Check each prescription item in the template's prescriptions
                for (PrescriptionItem prescriptionItem : template.getPrescriptionsValue()) {
                    // The flag is reset per item, so one match never carries over to the next
                    // item. An item that matches several allergies is added only once.
                    prescriptionAssociatedWithAllergies = false; // Reset the flag for each prescription item

                    // Check if the medicine name in the prescription item contains the allergy text
                    if (prescriptionItem.getMedicine().getMedicineName().toUpperCase().contains(allergy.getText().trim().toUpperCase() + " ") ||
                            prescriptionItem.getMedicine().getMedicineName().toUpperCase().contains(" " + allergy.getText().trim().toUpperCase())) {
                        // The match needs a space after or before the allergy text. For example,
                        // allergy " penicillin " becomes "PENICILLIN", which matches "PENICILLIN V
                        // 250" through "PENICILLIN ".
                        prescriptionAssociatedWithAllergies = true; // Set the flag to true if the medicine contains the allergy
                    } else if (prescriptionItem.getMedicine().getComposition() != null) {
                        // Check if the composition of the medicine contains the allergy text
                        if (prescriptionItem.getMedicine().getComposition().getName().toUpperCase().contains(allergy.getText().trim().toUpperCase() + " ") ||
                                prescriptionItem.getMedicine().getComposition().getName().toUpperCase().contains((" " + allergy.getText().trim().toUpperCase()))) {
                            prescriptionAssociatedWithAllergies = true; // Set the flag to true if the composition contains the allergy
                        }
                    }

                    // If an allergy-associated prescription is found, add it to the candidate list
                    if (prescriptionAssociatedWithAllergies && !candidateMedicines.contains(prescriptionItem)) {
                        candidateMedicines.add(prescriptionItem);
                    }
                }
            }
        }

        // Check if there are any candidate medicines that could be allergens
        if (candidateMedicines.size() > 0) {
            // Builds entries such as "1. NAME\nCOMPOSITION\n". From the second entry on, a leading
            // newline is added, so the joined text has a blank line between entries.
            ArrayList<String> medicineNames = new ArrayList<>();
            // Build a numbered list of the candidate medicines
            for (int index = 0; index < candidateMedicines.size(); index++) {
                PrescriptionItem medicineItem = candidateMedicines.get(index);
                String currentMedicineEntry = "";
                if (index != 0) {
                    currentMedicineEntry += "" + "\n"; // Add a newline for each new entry
                }

                // Append the index, medicine name, and composition to the current entry
                currentMedicineEntry += (index + 1) + ". " + medicineItem.getMedicine().getMedicineName() + "\n" +
                        (medicineItem.getMedicine().getComposition() != null ? medicineItem.getMedicine().getComposition().getName() : "") + "\n";

                medicineNames.add(currentMedicineEntry); // Add the formatted entry to the list
            }

            // Show an alert dialog with the list of allergens and options to review or ignore
            PrescriptionActivity activity = this;
            // Review walks the flagged items through `showReviewDialog`. Ignore applies the whole
            // template through `applyTemplate`. Close does nothing, so no items are added.
            new AlertDialog.Builder(this, R.style.CustomDialogStyle)
                    .setTitle(R.string.text_warning)
                    .setMessage("Patient is allergic to following medicines:\n\n" + TextUtils.join("", medicineNames) + "\n\nReview every medicine now?")
                    .setPositiveButton(R.string.action_review_medicine, (dialogInterface, position) -> activity.reviewFromStart(candidateMedicines, dialogInterface, position))
                    .setNegativeButton(R.string.action_ignore_review, (dialogInterface, position) -> activity.useTemplateAnyway(template, dialogInterface, position))
                    .setNeutralButton(R.string.action_close, null)
                    .create()
                    .show();
        } else {
            // Apply the template if no allergens were found
            applyTemplate(template);
        }
    }

    /**
     * Opens the template list dialog. Every selection made there goes through the allergy check
     * before any medicine is added.
     */
    private void showTemplatePicker(View anchorView) {
        // Create a new instance of the PrescriptionTemplateDialog fragment
        final PrescriptionTemplateDialog templateDialog = new PrescriptionTemplateDialog();

        // Show the dialog using the FragmentManager
        templateDialog.show(getSupportFragmentManager(), PrescriptionTemplateDialog.class.getSimpleName());

        // Set the template selection listener to check for allergies when a template is selected
        templateDialog.setTemplateListener(this::checkTemplateAllergies);
    }

    /**
     * Handles a tapped search suggestion. The `PaymentRecord` is taken from the row view's tag and
     * the keyboard is hidden.
     */
    private void onMedicineSuggestionClicked(AdapterView<?> parent, View view, int i, long l) {
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(this.getWindow().getDecorView().getWindowToken(), 0);
        PaymentRecord paymentRecord = (PaymentRecord) view.getTag();
        Log.i("PrescriptionActivity", "onItemClick: Object: " + paymentRecord.getGuardianName());
        // A record id of 0 marks a suggestion with no stored medicine behind it. It opens the
        // add-medicine screen under request code 105, passing the record's `chequeNumber` as
        // `medicineName`.
        if (paymentRecord.getRecordId() == 0) {
            Intent intent = new Intent(this, AddMedicineActivity.class);
            Bundle extras = new Bundle();
            extras.putCharSequence("medicineName", paymentRecord.getChequeNumber());
            intent.putExtras(extras);
            startActivityForResult(intent, 105);
            searchMedicineView.setText("");
            return;
        }
        // The search box is cleared on both paths so the next search starts empty.
        showItemDialog(paymentRecord);
        searchMedicineView.setText("");
    }

    /**
     * Swaps in a fresh search adapter whenever the radio choice changes. The composition button
     * passes `true` to `MedicineSearchAdapter`; the medicine button passes `false`. Any other id
     * leaves the adapter unchanged.
     */
    private void onSearchCategoryChanged(RadioGroup radioGroup, int checkedId) {
        if (checkedId == R.id.radioButtonMedicine) {
            MedicineSearchAdapter adapter = new MedicineSearchAdapter(getApplicationContext(), R.layout.item_medicine, false);
            searchMedicineView.setAdapter(adapter);
        } else if (checkedId == R.id.radioButtonComposition) {
            MedicineSearchAdapter adapter = new MedicineSearchAdapter(getApplicationContext(), R.layout.item_medicine, true);
            searchMedicineView.setAdapter(adapter);
        }
    }

    /**
     * Writes the switch state into the stored config inside a transaction, so the choice persists
     * for later sessions.
     */
    private void onOnlyMyMedicinesChanged(CompoundButton buttonView, boolean isChecked) {
        try {
            realm.beginTransaction();
            RealmController.getInstance().getConfig().setSendToCloudAndSave(isChecked);
            realm.commitTransaction();
        } catch (Exception exception) {
            // On failure, `cancelTransaction()` is called on the realm and a toast is shown. The switch itself is
            // not reset, so it can disagree with the stored setting.
            Log.e("PrescriptionActivity", exception.getMessage());
            realm.cancelTransaction();
            Toast.makeText(this, R.string.error_cannot_update_settings, Toast.LENGTH_SHORT).show();
        }
    }

    private void closeScreen(DialogInterface dialogInterface, int i) {
        finish();
    }

    /**
     * Adds the template's items after the current ones, filling blank quantities with computed
     * defaults.
     */
    private void appendTemplate(final ConsultationTemplate template, DialogInterface dialogInterface, int which) {
        addPrescriptionItems(template.getPrescriptionsValue(), true);
        recyclerView.getAdapter().notifyDataSetChanged();
    }

    private void replaceWithTemplate(final ConsultationTemplate template, DialogInterface dialogInterface, int which) {
        // Clears the working list first, so only the template's items remain.
        medicines.clear();
        addPrescriptionItems(template.getPrescriptionsValue(), true);
        recyclerView.getAdapter().notifyDataSetChanged();
    }

    /**
     * Request code 109 makes `onActivityResult` refresh the allergy bar when the allergy screen
     * returns `RESULT_OK`.
     */
    private void openAllergyScreen(View view) {
        Intent intent = new Intent(PrescriptionActivity.this, AllergyActivity.class);
        intent.putExtra("patientId", patient.getUpdatedAtValue());
        startActivityForResult(intent, 109);
    }

    private void leaveScreen(DialogInterface dialogInterface, int i) {
        finish();
    }

    /**
     * Callback from `PrescriptionItemDialog`. It hands the confirmed record to the adapter and
     * marks the screen as changed, so leaving will ask for confirmation.
     */
    private void addMedicineFromResult(PaymentRecord paymentRecord) {
        adapter.addMedicine(paymentRecord);
        adapter.notifyDataSetChanged();
        hasUnsavedChanges = true;
    }

    /**
     * Static accessor used by the anonymous click listener in `setupAllergyInfo` to reach the
     * current patient.
     */
    public static Patient getPatient(PrescriptionActivity prescriptionActivity) {
        return prescriptionActivity.patient;
    }

    /**
     * Review "add" step. It adds the single approved item, refreshes the list and opens the next
     * medicine's dialog. The dialog is dismissed after the next one is opened.
     */
    private void onReviewAdd(final RealmList<PrescriptionItem> approvedItem, final int index, final RealmList<PrescriptionItem> medicineList, DialogInterface dialogInterface, int which) {
        addPrescriptionItems(approvedItem, true);
        recyclerView.getAdapter().notifyDataSetChanged();
        // Recursion through `index + 1` drives the review. `showReviewDialog` stops once the index
        // reaches the list size.
        showReviewDialog(index + 1, medicineList);
        dialogInterface.dismiss();
    }

    /**
     * Review "skip" step. It moves to the next medicine without adding the current one.
     */
    private void onReviewSkip(final int index, final RealmList<PrescriptionItem> medicineList, DialogInterface dialogInterface, int which) {
        showReviewDialog(index + 1, medicineList);
        dialogInterface.dismiss();
    }

    /**
     * Validates the typed name, then creates the template from the current medicines and the
     * visit's diagnoses.
     */
    private void saveTemplate(TextInputEditText nameEditText, AlertDialog dialog, View view) {
        String templateName = nameEditText.getText().toString().trim();
        // A blank or whitespace-only name is rejected on the field, and the dialog stays open.
        if (templateName.trim().length() == 0) {
            nameEditText.setError("Name cannot be empty.");
            return;
        }

        // For a visit not yet saved there are no diagnoses, so null is passed and stored on the
        // template.
        RealmList<Diagnosis> diagnosisList = null;
        if (visit != null) {
            diagnosisList = visit.getDiagnoses();
        }

        // Save template
        ConsultationTemplate consultationTemplate;
        try {
            consultationTemplate = createConsultationTemplate(templateName, medicines, diagnosisList);
        } catch (LanbeMexException exception) {
            exception.printStackTrace();
            // Only the duplicate-name message is shown on the field. Any `LanbeMexException` returns
            // without dismissing the dialog.
            if (exception.getMessage().equals(getString(R.string.text_template_already_exist)))
                nameEditText.setError(getString(R.string.text_template_already_exist));
            return;
        }

        // A null result means the transaction failed; `createConsultationTemplate` has already
        // shown its own toast.
        if (consultationTemplate != null) {
            Toast.makeText(this, R.string.text_template_saved_message, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, R.string.error_template_save, Toast.LENGTH_SHORT).show();
        }

        // The dialog closes after any attempt that did not throw, whether or not it succeeded.
        dialog.dismiss();
    }

    /**
     * Converts stored `PrescriptionItem` objects into `PaymentRecord` rows and appends them to
     * `medicines`, keeping existing rows. The caller must refresh the adapter afterwards.
     */
    public final void addPrescriptionItems(RealmList<PrescriptionItem> intialItems, boolean applyDefaultQuantity) {
        if (realm == null || realm.isClosed())
            realm = Realm.getDefaultInstance();
        // If `realm` is null or `isClosed()` reports true, a new instance from `Realm.getDefaultInstance()` is used for
        // the reads below.
        for (PrescriptionItem prs : intialItems) {
            PaymentRecord item = new PaymentRecord();
            // Each item is passed through `copyFromRealm` and the result is read for the fields. Special
            // conditions are still taken from the original `prs`.
            PrescriptionItem prescriptionItem = realm.copyFromRealm(prs);
            // Field mapping kept in step with `savePrescription`: medicine local id goes to
            // `recordId`, name to `guardianName`, composition to `paymentDate`, pharma company to
            // `paymentMode`, form to `receiptNumber`, therapy area to `bankName`, and note to
            // `chequeNumber`.
            item.setRecordId(prescriptionItem.getMedicine().getLocalId());
            item.setGuardianName(prescriptionItem.getMedicine().getMedicineName());
            if (prescriptionItem.getMedicine().getComposition() != null)
                item.setPaymentDate(prescriptionItem.getMedicine().getComposition().getName());
            if (prescriptionItem.getMedicine().getPharmaCompany() != null)
                item.setPaymentMode(prescriptionItem.getMedicine().getPharmaCompany().getName());
            if (prescriptionItem.getMedicine().getForm() != null)
                item.setReceiptNumber(prescriptionItem.getMedicine().getForm().getLabel());
            if (prescriptionItem.getMedicine().getTherapyArea() != null)
                item.setBankName(prescriptionItem.getMedicine().getTherapyArea().getLabel());
            if (prescriptionItem.getMedicine().getNote() != null)
                item.setChequeNumber(prescriptionItem.getMedicine().getNote());
            // The dose slots map as morning to `treatmentOnDate`, afternoon to
            // `treatmentFromDate`, evening to `treatmentToDate` and night to `receiptJson`. Unit
            // goes to `chequeDate`, duration to `amountWords` and duration unit to `patientId`.
            item.setTreatmentOnDate(prescriptionItem.getMorning());
            item.setTreatmentFromDate(prescriptionItem.getAfternoon());
            item.setTreatmentToDate(prescriptionItem.getEvening());
            item.setReceiptJson(prescriptionItem.getNight());
            item.setChequeDate(prescriptionItem.getUnit());
            item.setAmountWords(prescriptionItem.getDuration());
            item.setPatientId(prescriptionItem.getDurationUnit());
            // Templates pass `true`: a blank stored quantity is replaced by the value from
            // `AppUtils.calculateMedicineQuantity`, and a non-blank one is kept. An existing visit
            // passes `false`, so its stored quantity is kept exactly, even if it is null.
            if (applyDefaultQuantity) {
                String defaultQuantity = AppUtils.calculateMedicineQuantity(prescriptionItem.getQuantity(), prescriptionItem.getMedicine().getForm() != null ? prescriptionItem.getMedicine().getForm().getLabel() : "", prescriptionItem.getDurationUnit(), prescriptionItem.getMorning(), prescriptionItem.getAfternoon(), prescriptionItem.getEvening(), prescriptionItem.getNight(), prescriptionItem.getDuration());
                if (prescriptionItem.getQuantity() == null || prescriptionItem.getQuantity().trim().isEmpty())
                    item.setPaymentToken(defaultQuantity);
                else item.setPaymentToken(prescriptionItem.getQuantity());
            } else {
                item.setPaymentToken(prescriptionItem.getQuantity());
            }
            // The do-not-print flag is carried in `printed`, and the highlight flag in `synced`.
            item.setPrinted(prescriptionItem.isDoNotPrintOnPrescription());
            item.setSynced(prescriptionItem.isHighlightPrescription());
            if (prescriptionItem.getSpecialConditions() != null) {
                item.setReceiptList(prs.getSpecialConditions());
            }
            medicines.add(item);
            hasUnsavedChanges = true;
        }

        // Keeps the keyboard hidden after items are loaded.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    /**
     * Persists `medicines` as the visit's prescription. It returns `true` on success; on failure
     * it shows a toast and returns `false`.
     */
    public final boolean savePrescription() {
        try {
            //Set created time
            long time = Calendar.getInstance().getTimeInMillis();
            // Everything from visit creation to replacing the list runs in one transaction. A
            // failure partway leaves no half-saved visit behind.
            realm.beginTransaction();
            //Create a visit if this is new visit
            if (visit == null) {
                //Save the visit in Realm
                visit = realm.createObject(Visit.class, RealmController.getInstance().generateNextId(Visit.class));
                visit.setCreatedOn(time);
                new StringBuilder().append("savePrescription: New Visit Created -> ").append(visit.getId());
                // Increment today's counter for this device, creating the record if needed
                int date = AppUtils.dateToInt(new Date());
                // Per-device daily counter. The `Receipt` is looked up by device id and today's
                // date int, and created with that id and date if missing. Its paid-at value then
                // goes up by one for each new visit, so the first new visit of a day leaves it at
                // 1.
                Receipt receipt = realm.where(Receipt.class).equalTo("receiptNumber", AppUtils.getDeviceId()).equalTo("status", date).findFirst();
                if (receipt == null) {
                    receipt = realm.createObject(Receipt.class, RealmController.getInstance().generateNextId(Receipt.class));
                    receipt.setReceiptNumberValue(AppUtils.getDeviceId());
                    receipt.setStatusValue(date);
                }
                receipt.setPaidAtValue(receipt.getPaidAtValue() + 1);
            }
            // Every save creates new `PrescriptionItem` objects with freshly generated ids, even
            // for items loaded from the visit.
            RealmList<PrescriptionItem> realmList = new RealmList<>();
            //Add prescriptions to Visit
            for (PaymentRecord medicine : medicines) {
                new StringBuilder().append("savePrescription: Medicine: ").append(medicine.getGuardianName()).append(" | ").append(medicine.getChequeDate());
                PrescriptionItem prescriptionItem = realm.createObject(PrescriptionItem.class, RealmController.getInstance().generateNextId(PrescriptionItem.class));
                prescriptionItem.setMedicine(RealmController.getInstance().getMedicineById(medicine.getRecordId()));
                // A dose of "0" (any case) or null leaves that slot unset. For example, morning
                // "1", afternoon "0", night "1" stores only morning and night.
                if (medicine.getTreatmentOnDate() != null && !medicine.getTreatmentOnDate().equalsIgnoreCase("0")) {
                    prescriptionItem.setMorning(medicine.getTreatmentOnDate());
                }
                if (medicine.getTreatmentFromDate() != null && !medicine.getTreatmentFromDate().equalsIgnoreCase("0")) {
                    prescriptionItem.setAfternoon(medicine.getTreatmentFromDate());
                }
                if (medicine.getTreatmentToDate() != null && !medicine.getTreatmentToDate().equalsIgnoreCase("0")) {
                    prescriptionItem.setEvening(medicine.getTreatmentToDate());
                }
                if (medicine.getReceiptJson() != null && !medicine.getReceiptJson().equalsIgnoreCase("0")) {
                    prescriptionItem.setNight(medicine.getReceiptJson());
                }


                prescriptionItem.setUnit(medicine.getChequeDate());
                prescriptionItem.setDuration(medicine.getAmountWords());
                prescriptionItem.setDurationUnit(medicine.getPatientId());
                prescriptionItem.setDoNotPrintOnPrescription(medicine.isPrinted());
                prescriptionItem.setHighlightPrescription(medicine.isSynced());
                prescriptionItem.setSpecialConditions(medicine.getReceiptList());
                prescriptionItem.setQuantity(medicine.getPaymentToken());
                realmList.add(prescriptionItem);
            }

            // Any previous list is passed through `deleteAllFromRealm()` before the new list is
            // set, so the visit holds only the current medicines.
            if (visit.getPrescriptions() != null)
                visit.getPrescriptions().deleteAllFromRealm();
            visit.setPrescriptions(realmList);
            visit.setSyncedAt(time);

            // `hasUnsavedChanges` and `visitId` change only after the transaction call returns. A
            // thrown exception skips them and leaves the flag set.
            realm.commitTransaction();
            hasUnsavedChanges = false;
            visitId = visit.getId();

            // Syncing starts only after the data has been written, using the visit's newly set
            // prescription list.
            RealmController.getInstance().syncPrescriptions(realm, visit.getPrescriptions());
            return true;
        } catch (Exception exception) {
            // `cancelTransaction()` is called only when `isInTransaction()` reports true, so an exception thrown outside the
            // transaction does not reach it.
            if (realm.isInTransaction())
                realm.cancelTransaction();
            exception.printStackTrace();
            Toast.makeText(this, getString(R.string.msg_error_saving_prescription), Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    /**
     * Creates a new, non-archived template from the given rows and diagnoses. It throws
     * `LanbeMexException` with the already-exists text when an unarchived template has the same
     * trimmed name, ignoring case. It returns null if the write fails.
     */
    public final ConsultationTemplate createConsultationTemplate(String newTemplateName, ArrayList<PaymentRecord> mydata, RealmList<Diagnosis> diagnosesList) throws LanbeMexException {
        newTemplateName = newTemplateName.trim();
        // For example, "FEVER " is trimmed to "FEVER" and clashes with an existing "Fever". An
        // archived "Fever" does not block it.
        ConsultationTemplate template = realm.where(ConsultationTemplate.class).equalTo("templateName", newTemplateName, Case.INSENSITIVE).equalTo("archived", false).findFirst();
        ConsultationTemplate newTemplate = null;
        if (template != null) {
            throw new LanbeMexException(getString(R.string.text_template_already_exist));
        }

        // The same dose-slot rule as `savePrescription` applies: "0" or null slots are left unset.
        // Unlike the visit save, this loop does not copy the do-not-print or highlight flags.
        try {
            //Set created time
            long time = Calendar.getInstance().getTimeInMillis();
            realm.beginTransaction();
            RealmList<PrescriptionItem> realmList = new RealmList<>();
            // Add prescriptions to the template
            for (PaymentRecord medicine : mydata) {
                new StringBuilder().append("savePrescription: Medicine: ").append(medicine.getGuardianName()).append(" | ").append(medicine.getChequeDate());
                PrescriptionItem prescriptionItem = realm.createObject(PrescriptionItem.class, RealmController.getInstance().generateNextId(PrescriptionItem.class));
                prescriptionItem.setMedicine(RealmController.getInstance().getMedicineById(medicine.getRecordId()));
                if (medicine.getTreatmentOnDate() != null && !medicine.getTreatmentOnDate().equalsIgnoreCase("0")) {
                    prescriptionItem.setMorning(medicine.getTreatmentOnDate());
                }
                if (medicine.getTreatmentFromDate() != null && !medicine.getTreatmentFromDate().equalsIgnoreCase("0")) {
                    prescriptionItem.setAfternoon(medicine.getTreatmentFromDate());
                }
                if (medicine.getTreatmentToDate() != null && !medicine.getTreatmentToDate().equalsIgnoreCase("0")) {
                    prescriptionItem.setEvening(medicine.getTreatmentToDate());
                }
                if (medicine.getReceiptJson() != null && !medicine.getReceiptJson().equalsIgnoreCase("0")) {
                    prescriptionItem.setNight(medicine.getReceiptJson());
                }


                prescriptionItem.setUnit(medicine.getChequeDate());
                prescriptionItem.setDuration(medicine.getAmountWords());
                prescriptionItem.setDurationUnit(medicine.getPatientId());
                prescriptionItem.setQuantity(medicine.getPaymentToken());
                new StringBuilder().append(medicine.getGuardianName()).append(" : ").append(medicine.getReceiptList().size()).append("");
                prescriptionItem.setSpecialConditions(medicine.getReceiptList());
                realmList.add(prescriptionItem);
            }

            // The template is created only after all its items exist, within the same transaction.
            // A failure keeps neither the items nor the template.
            newTemplate = realm.createObject(ConsultationTemplate.class, RealmController.getInstance().generateNextId(ConsultationTemplate.class));
            newTemplate.setTemplateNameValue(newTemplateName);
            newTemplate.setPrescriptionsValue(realmList);
            newTemplate.setCreatedOnValue(time);
            newTemplate.setUpdatedOnValue(time);
            // `diagnosesList` may be null when no visit is loaded.
            newTemplate.setDiagnosesValue(diagnosesList);
            newTemplate.setArchivedValue(false);
            realm.commitTransaction();
        } catch (Exception exception) {
            if (realm.isInTransaction())
                realm.cancelTransaction();
            exception.printStackTrace();
            newTemplate = null;
            Toast.makeText(this, getString(R.string.msg_error_saving_prescription), Toast.LENGTH_SHORT).show();
        }

        // Null here means the catch block ran and the user has already seen an error toast.
        return newTemplate;
    }

    /**
     * Adds a template's items to the prescription. With an empty list the items go straight in;
     * otherwise the doctor picks append, replace or cancel.
     */
    public final void applyTemplate(final ConsultationTemplate template) {
        // The dialog is needed only when there is something that replace would discard.
        if (medicines.size() > 0) {
            PrescriptionActivity activity = this;
            new AlertDialog.Builder(this, R.style.CustomDialogStyle)
                    .setTitle(getString(R.string.text_prescription_template_append_or_replace))
                    .setPositiveButton(R.string.text_append_to_list, (dialog, which) -> activity.appendTemplate(template, dialog, which))
                    .setNegativeButton(R.string.text_replace_medicines, (dialog, which) -> activity.replaceWithTemplate(template, dialog, which))
                    .setNeutralButton(R.string.action_cancel, null)
                    .create()
                    .show();
        } else {
            addPrescriptionItems(template.getPrescriptionsValue(), true);
            recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Rebuilds the allergy bar from the patient's current allergy list. It is called at setup and
     * after the allergy screen returns.
     */
    public final void updateAllergyInfo() {
        RealmList<LevelEntry> alleries = patient.getAllergies();
        ArrayList<String> list = new ArrayList<>();
        for (LevelEntry allergy : alleries) {
            list.add(allergy.getText().trim());
        }
        String allergies = TextUtils.join(", ", list);

        // With allergies, the bar shows "Allergies: a, b" with the label in bold, white text, an
        // orange background and a white edit icon. With none, it shows the no-allergy text in grey
        // on a transparent background.
        if (alleries.size() > 0) {
            allergyInfoView.setText(AppUtils.boldMatchingText("Allergies: " + allergies, "Allergies: "));
            allergyInfoView.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorWhite));
            ((View) allergyInfoView.getParent()).setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.orange_800));
            ImageButton button = ((View) allergyInfoView.getParent()).findViewById(R.id.buttonEditPatientAllergy);
            button.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.colorWhite), PorterDuff.Mode.MULTIPLY);
        } else {
            allergyInfoView.setText(R.string.text_patient_no_allergy);
            allergyInfoView.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.grey_800));
            ((View) allergyInfoView.getParent()).setBackgroundColor(ContextCompat.getColor(getApplicationContext(), android.R.color.transparent));
            ImageButton button = ((View) allergyInfoView.getParent()).findViewById(R.id.buttonEditPatientAllergy);
            button.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.grey_800), PorterDuff.Mode.MULTIPLY);
        }
    }

    /**
     * Looks up the allergy views, fills them, and wires the text and the edit button to the
     * allergy screen under request code 109.
     */
    public final void setupAllergyInfo() {
        allergyInfoView = findViewById(R.id.textViewAllergyInfo);
        allergyInfoView.setSelected(true);
        ImageButton editButton = findViewById(R.id.buttonEditPatientAllergy);
        updateAllergyInfo();

        // Tapping the text opens the editor when there are no allergies, or lists them when there
        // are some.
        allergyInfoView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                RealmList<LevelEntry> alleries = PrescriptionActivity.getPatient(PrescriptionActivity.this).getAllergies();
                // The allergy list is read fresh on each tap, so changes saved in the allergy
                // screen are reflected.
                if (alleries.size() == 0) {
                    Intent intent = new Intent(PrescriptionActivity.this, AllergyActivity.class);
                    intent.putExtra("patientId", PrescriptionActivity.getPatient(PrescriptionActivity.this).getUpdatedAtValue());
                    PrescriptionActivity.this.startActivityForResult(intent, 109);
                } else {
                    ArrayList<String> list = new ArrayList<>();
                    for (LevelEntry allergy : alleries) {
                        list.add(allergy.getText().trim());
                    }
                    // The rows are forced to black text with padding, because the list uses the
                    // application context with the platform's simple item layout.
                    ArrayAdapter arrayAdapter = new ArrayAdapter<String>(PrescriptionActivity.this.getApplicationContext(), android.R.layout.simple_list_item_1, list) {
                        @Override
                        public View getView(int position, View convertView, ViewGroup parent) {
                            View view = super.getView(position, convertView, parent);
                            TextView textView = (TextView) view;
                            textView.setTextColor(Color.BLACK);
                            textView.setPadding(32, 16, 32, 32);
                            return textView;
                        }
                    };

                    new AlertDialog.Builder(PrescriptionActivity.this)
                            .setAdapter(arrayAdapter, null)
                            .setPositiveButton(R.string.action_edit, (dialogInterface, i) -> showAllergyEditor(dialogInterface, i))
                            .setNegativeButton(R.string.action_close, null)
                            .create()
                            .show();
                }
            }

            // Edit button of the list dialog. It opens the same allergy screen with the same
            // request code.
            private void showAllergyEditor(DialogInterface dialogInterface, int i) {
                Intent intent = new Intent(PrescriptionActivity.this, AllergyActivity.class);
                intent.putExtra("patientId", PrescriptionActivity.getPatient(PrescriptionActivity.this).getUpdatedAtValue());
                PrescriptionActivity.this.startActivityForResult(intent, 109);
            }
        });

        // The edit icon always opens the allergy screen, whatever the allergy count.
        editButton.setOnClickListener(view -> openAllergyScreen(view));
    }

    /**
     * Attaches the prescription list. The adapter is created only once, around the shared
     * `medicines` list.
     */
    public final void setupRecyclerView() {
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // `patient` must already be loaded here, because the adapter takes the patient's
        // `getUpdatedAtValue()`.
        if (adapter == null)
            adapter = new PrescriptionAdapter(this, getSupportFragmentManager(), patient.getUpdatedAtValue(), medicines, false);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Non-cancelable yes/no prompt. Yes finishes the screen without saving; No keeps it open.
     */
    public final void confirmExit() {
        PrescriptionActivity activity = this;
        new AlertDialog.Builder(this)
                .setTitle(getResources().getString(R.string.title_activity_main))
                .setIcon(R.mipmap.ic_launcher)
                .setMessage(getResources().getString(R.string.prompt_exit_confirmation))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.action_yes), (dialog, which) -> activity.leaveScreen(dialog, which))
                .setNegativeButton(getString(R.string.action_no), null)
                .show();
    }

    /**
     * Opens the item editor for a medicine. Rows from this medicine's earlier prescriptions, found
     * by `getPrescriptionsOfMedicine`, come first, and the new record is always last.
     */
    public final void showItemDialog(PaymentRecord paymentRecord) {
        // Prescriptions are looked up by the medicine's local id. A new medicine with no history
        // yields a one-element list.
        RealmResults<PrescriptionRef> visits = RealmController.getInstance().getPrescriptionsOfMedicine(paymentRecord.getRecordId(), realm);
        List<PaymentRecord> listofmedicine = new ArrayList<>();
        if (!visits.isEmpty()) {
            // History rows copy medicine details, dose slots, unit and special conditions.
            // Duration, duration unit, quantity and flags are not copied into them.
            for (PrescriptionRef prescriptionRef : visits) {
                PrescriptionItem model = prescriptionRef.getPrescriptionValue();
                PaymentRecord item = new PaymentRecord();
                PrescriptionItem prescriptionItem = realm.copyFromRealm(model);
                item.setRecordId(prescriptionItem.getMedicine().getLocalId());
                item.setGuardianName(prescriptionItem.getMedicine().getMedicineName());
                if (prescriptionItem.getMedicine().getComposition() != null)
                    item.setPaymentDate(prescriptionItem.getMedicine().getComposition().getName());
                if (prescriptionItem.getMedicine().getPharmaCompany() != null)
                    item.setPaymentMode(prescriptionItem.getMedicine().getPharmaCompany().getName());
                if (prescriptionItem.getMedicine().getForm() != null)
                    item.setReceiptNumber(prescriptionItem.getMedicine().getForm().getLabel());
                if (prescriptionItem.getMedicine().getTherapyArea() != null)
                    item.setBankName(prescriptionItem.getMedicine().getTherapyArea().getLabel());
                if (prescriptionItem.getMedicine().getNote() != null)
                    item.setChequeNumber(prescriptionItem.getMedicine().getNote());
                item.setTreatmentOnDate(prescriptionItem.getMorning());
                item.setTreatmentFromDate(prescriptionItem.getAfternoon());
                item.setTreatmentToDate(prescriptionItem.getEvening());
                item.setReceiptJson(prescriptionItem.getNight());
                item.setChequeDate(prescriptionItem.getUnit());
                if (prescriptionItem.getSpecialConditions() != null) {
                    item.setReceiptList(model.getSpecialConditions());
                }
                listofmedicine.add(item);
            }
            listofmedicine.add(paymentRecord);
        } else listofmedicine.add(paymentRecord);

        PrescriptionActivity activity = this;
        // The confirmed row comes back through `addMedicineFromResult`, which marks the screen as
        // changed.
        PrescriptionItemDialog dialog = new PrescriptionItemDialog(this, getSupportFragmentManager(), listofmedicine, patient.getUpdatedAtValue(), item -> activity.addMedicineFromResult(item));
        dialog.showDialog();
    }

    /**
     * Shows a non-cancelable dialog with the `error_access_denied_receptionist` message after the
     * base class handling. Its close button finishes the screen.
     */
    @Override
    public void onAccessDenied() {
        super.onAccessDenied();
        PrescriptionActivity activity = this;
        new AlertDialog.Builder(this, R.style.CustomDialogStyle)
                .setCancelable(false)
                .setTitle(R.string.app_name)
                .setMessage(R.string.error_access_denied_receptionist)
                .setPositiveButton(R.string.action_close, (dialogInterface, i) -> activity.closeScreen(dialogInterface, i))
                .create()
                .show();
    }

    /**
     * Handles returns from the add-medicine screen (105) and the allergy screen (109).
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        StringBuilder sb = new StringBuilder();
        sb.append("onActivityResult(");
        sb.append(requestCode);
        String separator = ",";
        sb.append(separator);
        sb.append(resultCode);
        sb.append(separator);
        sb.append(intent);
        sb.append(")");
        // The add-medicine path returns before calling super. Any other request code, including
        // 109, falls through to super.
        if (requestCode == 105) {
            if (resultCode == RESULT_OK) {
                // When a medicine was saved, it is loaded by id and sent to the item dialog like a
                // search pick. Its form is read without a null check.
                if (intent.hasExtra("medicineRealmId")) {
                    long medicineRealmId = intent.getLongExtra("medicineRealmId", 0);
                    Medicine medicine = RealmController.getInstance().getMedicineById(medicineRealmId);
                    PaymentRecord paymentRecord = new PaymentRecord();
                    paymentRecord.setGuardianName(medicine.getMedicineName());
                    paymentRecord.setReceiptNumber(medicine.getForm().getLabel());
                    if (medicine.getComposition() != null) {
                        paymentRecord.setPaymentDate(medicine.getComposition().getName());
                    }
                    if (medicine.getPharmaCompany() != null) {
                        paymentRecord.setPaymentMode(medicine.getPharmaCompany().getName());
                    }
                    if (medicine.getTherapyArea() != null) {
                        paymentRecord.setBankName(medicine.getTherapyArea().getLabel());
                    }
                    if (medicine.getNote() != null) {
                        paymentRecord.setChequeNumber(medicine.getNote());
                    }
                    paymentRecord.setRecordId(medicine.getLocalId());
                    showItemDialog(paymentRecord);
                } else {
                    // Without a saved id, the medicine search mode is selected and the typed name
                    // is put back in the search box, uppercased and trimmed, with the cursor at
                    // the end.
                    this.categoryGroup.check(R.id.radioButtonMedicine);
                    this.searchMedicineView.setText(intent.getCharSequenceExtra("medicineName").toString().toUpperCase().trim());
                    this.searchMedicineView.setSelection(this.searchMedicineView.getText().length());
                    this.searchMedicineView.requestFocus();
                }
            }
            return;
        } else if (requestCode == 109) {
            if (resultCode == RESULT_OK) {
                updateAllergyInfo();
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Back asks for confirmation only while there are unsaved changes.
     */
    @Override
    public void onBackPressed() {
        if (hasUnsavedChanges) {
            confirmExit();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The add button opens the add-medicine screen with the current search text as `medicineName`.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btnAddNewMedicine) {
            Intent intent = new Intent(this, AddMedicineActivity.class);
            Bundle extras = new Bundle();
            extras.putCharSequence("medicineName", searchMedicineView.getText());
            intent.putExtras(extras);
            startActivityForResult(intent, 105);
        }
    }

    /**
     * The order matters. Views are bound first, then the extras are read, then the visit's stored
     * items are loaded. The list, allergy bar and template buttons are set up only after
     * `medicines` and `patient` are filled.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_prescription);
        setupViews();

        // Without extras, `patient` stays null, and the setup steps below that use it would fail.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            visitId = extras.getLong("visitId");
            long patientId = extras.getLong("patientId");
            patient = RealmController.getInstance().getPatientById(patientId);
            visitDate = extras.getInt("visitDate");
            visitTime = extras.getInt("visitTime");
            clinicId = extras.getLong("clinicId");
        }

        realm = RealmController.getInstance().getRealm();
        // An existing visit id must resolve to a visit; otherwise the screen shows an error and
        // closes before any further setup.
        if (visitId > 0) {
            visit = RealmController.getInstance().getVisitById(visitId);
            if (visit == null) {
                Toast.makeText(this, getString(R.string.msg_error_loading_prescription), Toast.LENGTH_SHORT).show();
                finish();
                return;
            }

            // Stored items load with `applyDefaultQuantity` false, so saved quantities are shown
            // exactly as stored.
            if (visit.getPrescriptions() != null && visit.getPrescriptions().size() > 0)
                addPrescriptionItems(visit.getPrescriptions(), false);
        }

        // Search starts in medicine mode, matching the `false` argument used by the medicine radio
        // button.
        MedicineSearchAdapter adapter = new MedicineSearchAdapter(getApplicationContext(), R.layout.item_medicine, false);
        searchMedicineView.setAdapter(adapter);
        searchMedicineView.setOnItemClickListener((adapterView, view, position, id) -> onMedicineSuggestionClicked(adapterView, view, position, id));

        categoryGroup.setOnCheckedChangeListener((radioGroup, i) -> onSearchCategoryChanged(radioGroup, i));
        // The switch is set before its listener is attached, so restoring the saved state does not
        // write the config again.
        if (RealmController.getInstance().getConfig().isSendToCloudEnabled()) {
            searchOnlyInMyMedicinesSwitch.setChecked(true);
        }
        searchOnlyInMyMedicinesSwitch.setOnCheckedChangeListener((compoundButton, b) -> onOnlyMyMedicinesChanged(compoundButton, b));

        setupRecyclerView();
        // Cleared after loading, so an unchanged existing visit can be left without a prompt.
        hasUnsavedChanges = false;
        setupAllergyInfo();
        setupTemplateButtons();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_done, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Home leaves, or asks first if there are unsaved changes. Done first resolves any leftover
     * search text, then saves, then closes.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == android.R.id.home) {
            if (hasUnsavedChanges) {
                confirmExit();
                return false;
            }
            finish();
        } else if (menuItem.getItemId() == R.id.action_done) {
            // Text left in the search box is treated as a medicine not yet added, so it opens the
            // add-medicine screen instead of saving.
            if (searchMedicineView.getText() != null && !searchMedicineView.getText().toString().isEmpty()) {
                Intent intent = new Intent(this, AddMedicineActivity.class);
                Bundle extras = new Bundle();
                extras.putCharSequence("medicineName", searchMedicineView.getText());
                intent.putExtras(extras);
                startActivityForResult(intent, 105);
                return true;
            } else if (medicines != null && medicines.size() > 0) {
                //Save prescription and send result
                if (savePrescription()) {
                    // `RESULT_OK` with the visit, date, time and clinic ids is set only when the
                    // save succeeded. The screen finishes only then.
                    Intent intent = new Intent();
                    intent.putExtra("visitId", visitId);
                    intent.putExtra("visitDate", visitDate);
                    intent.putExtra("visitTime", visitTime);
                    intent.putExtra("clinicId", clinicId);
                    this.setResult(RESULT_OK, intent);
                    finish();
                }
            } else {
                // Saving an empty prescription is refused, and focus returns to the search box.
                Toast.makeText(this, getString(R.string.msg_select_medicines), Toast.LENGTH_SHORT).show();
                searchMedicineView.requestFocus();
                return true;
            }
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_action_close_white);
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Shows one flagged medicine, at `index`, next to the patient's numbered allergy list. The add
     * and skip buttons move to `index + 1`. When `index` reaches the list size, it returns without
     * showing anything, which ends the review.
     */
    public final void showReviewDialog(final int index, final RealmList<PrescriptionItem> medicines) {
        if (index >= medicines.size()) {
            return;
        }
        RealmList<PrescriptionItem> items = new RealmList<>();
        // A one-item list is built so the add step can reuse `addPrescriptionItems` with default
        // quantities.
        items.addAll(medicines.subList(index, index + 1));
        LayoutInflater inflater = LayoutInflater.from(this);
        final View dialogView = inflater.inflate(R.layout.dialog_prescription_allergy, null, false);

        TextView allergyTextView = dialogView.findViewById(R.id.textPatientAllergy);
        ArrayList<String> list = new ArrayList<>();
        // Allergies are numbered from 1, one per line, with no leading newline before the first.
        for (int i = 0; i < patient.getAllergies().size(); i++) {
            LevelEntry allergy = patient.getAllergies().get(i);
            list.add((i == 0 ? "" : "" + "\n") + (i + 1) + ". " + allergy.getText());
        }

        String patientAllergies = TextUtils.join("", list);
        allergyTextView.setText(patientAllergies);

        TextView medicineNameTextView = dialogView.findViewById(R.id.textViewAllergyMedicineName);
        TextView moleculeNameTextView = dialogView.findViewById(R.id.textViewAllergyMoleculeName);

        medicineNameTextView.setText(items.get(0).getMedicine().getMedicineName());
        if (items.get(0).getMedicine().getComposition() != null)
            moleculeNameTextView.setText(items.get(0).getMedicine().getComposition().getName());

        PrescriptionActivity activity = this;
        // The dialog cannot be cancelled from outside, so the review only advances through its
        // buttons. Cancel stops it with no further items added.
        new AlertDialog.Builder(this)
                .setTitle("Review Medicine #" + (index + 1) + " of " + medicines.size())
                .setView(dialogView)
                .setPositiveButton(R.string.text_add_to_prescription, (dialog, which) -> activity.onReviewAdd(items, index, medicines, dialog, which))
                .setNegativeButton(R.string.text_skip_medicine, (dialog, which) -> activity.onReviewSkip(index, medicines, dialog, which))
                .setNeutralButton(R.string.action_cancel, null)
                .setCancelable(false)
                .create()
                .show();
    }

    /**
     * Binds the choose and create template buttons. Choosing goes through the allergy check;
     * creating uses the current list.
     */
    public final void setupTemplateButtons() {
        chooseTemplateButton = findViewById(R.id.buttonChoosePrescriptionTemplate);
        createTemplateButton = findViewById(R.id.buttonCreatePrescriptionTemplate);

        chooseTemplateButton.setOnClickListener(view -> showTemplatePicker(view));
        createTemplateButton.setOnClickListener(view -> showTemplateCreateDialog(view));
    }

    /**
     * Sets up the toolbar with its up action, binds the search views, and starts a one-step tour
     * on the add button under the "SEARCH_MEDICINE" key. These views must exist before `onCreate`
     * uses them.
     */
    public final void setupViews() {
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        searchMedicineView = findViewById(R.id.textViewSearchMedicine);
        addMedicineButton = findViewById(R.id.btnAddNewMedicine);
        addMedicineButton.setOnClickListener(this);

        categoryGroup = findViewById(R.id.radioGroupMedicineCategory);
        searchOnlyInMyMedicinesSwitch = findViewById(R.id.switchSearchOnlyInMyMedicines);
        recyclerView = findViewById(R.id.recyclerViewPrescription);

        // The tour starts 200 ms after launch.
        ShowcaseConfig config = new ShowcaseConfig();
        config.setDelay(200L);
        MaterialShowcaseSequence sequence = new MaterialShowcaseSequence(this, "SEARCH_MEDICINE");
        sequence.setConfig(config);
        sequence.addSequenceItem(addMedicineButton, getString(R.string.hint_add_medicine), getString(R.string.action_got_it));
        sequence.start();
    }
}
