/*
 * Builds and runs the dialog that edits one prescribed-medicine record. The record holds a dose
 * for each of four daily slots, a duration and its unit, a unit or injection route for some dosage
 * forms, special conditions and a total quantity. The finished record is handed to an
 * OnSaveListener. When several candidate records are passed in, a suggestion list is shown first,
 * and picking an entry switches the same dialog to edit mode for that record. Every click handler
 * and sub-dialog writes directly into the shared `medicine` record, then calls updateSummary to
 * recompute the quantity. savePrescription copies the radio-group choices and conditions into the
 * record before notifying the listener. showDialog must run first, because it binds every view
 * field the other methods use.
 */
package app.clinic2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.textfield.TextInputEditText;

import app.clinic.BaseSearchDialog;
import app.clinic.ConditionSelectionFragment;
import app.clinic3.Category;
import app.clinic3.LevelEntry;
import app.clinic3.Patient;
import app.data.RealmController;
import app.util.AppUtils;

import in.lanbemex.android.R;
import com.github.ivbaranov.mli.MaterialLetterIcon;

import io.realm.Sort;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Acts as the click listener for every interactive control in the dialog, and as the selection
 * callback of the special-condition picker, so one instance owns all the dialog state.
 */
public class PrescriptionItemDialog
        implements
        View.OnClickListener,
        BaseSearchDialog.SelectionListener {

    final public Context context;
    final public FragmentManager fragmentManager;
    /**
     * Candidate records passed to the constructor; in suggestion mode, list position i maps
     * directly to medicines.get(i).
     */
    final public List<PaymentRecord> medicines;
    /**
     * The record currently being edited; starts as the first candidate and is replaced when a
     * suggestion is clicked, and all setters in this class write into it.
     */
    public PaymentRecord medicine;
    public MaterialLetterIcon letterIcon;
    public TextView medicineNameText;
    public TextView allergyText;
    public TextView compositionText;
    public TextView companyText;
    public TextView therapyAreaText;
    public TextView noteText;
    public LinearLayout allergyLayout;
    public LinearLayout editLayout;
    public RadioGroup unitGroup;
    public RadioGroup injectionTypeGroup;
    public RadioGroup durationTypeGroup;
    public LinearLayout suggestionLayout;
    public ListView suggestionList;
    public ReminderTemplates.DosageForm dosageForm;
    public Button morningButton;
    public Button afternoonButton;
    public Button eveningButton;
    public Button nightButton;
    public Button durationButton;
    public LinearLayout quantityLayout;
    public TextView quantityText;
    public ImageButton quantityButton;
    /**
     * Dose choices for the current dosage form, assigned in changeViewMode; stays null for the
     * tick-mark form, whose buttons never open the dose list.
     */
    public String[] doseOptions = null;
    /**
     * Last dose value chosen or typed for any slot; a slot button still showing its initial letter
     * copies this value in on a single tap instead of opening the list.
     */
    public String selectedValue = null;
    /**
     * Index preselected in the dose list, shared by all four slot buttons, so the list opens on
     * whatever was last picked for any slot; -1 preselects nothing.
     */
    public int selectedDoseIndex = -1;
    /**
     * Index preselected in the duration list; -1 until a duration is picked in this dialog.
     */
    public int selectedDurationIndex = -1;
    /**
     * Set only for the TYPE_5 dosage form; slot buttons then toggle between a tick mark and their
     * initial letter, storing "1" or null.
     */
    public boolean tickMode = false;
    public PrescriptionItemDialog.EditMode mode;
    /**
     * Looked up through RealmController in showDialog to show the patient's allergies.
     */
    public final long medicineId; // patient id
    public final PrescriptionItemDialog.OnSaveListener listener;
    public TextView specialConditionsText;
    /**
     * Current special-condition selection, either rebuilt from the record in changeViewMode or
     * replaced by the picker; savePrescription turns it into the record's category list.
     */
    public List<ListItem> specialConditions = null;
    /**
     * Picker created on each tap of the special-condition controls; onItemsSelected only updates
     * the label while this is non-null.
     */
    public BaseSearchDialog specialConditionsDialog = null;
    public ImageButton specialConditionButton;

    /**
     * Mode is chosen from the list size: exactly one record opens directly for editing, more than
     * one opens the suggestion list. The list must hold at least one record, since get(0) throws
     * IndexOutOfBoundsException on an empty list.
     */
    public PrescriptionItemDialog(
            final Context context,
            final FragmentManager fragmentManager,
            final List<PaymentRecord> prescribedMedicines,
            final long patientId,
            final PrescriptionItemDialog.OnSaveListener listener
    ) {
        this.context = context;
        this.fragmentManager = fragmentManager;
        this.medicines = prescribedMedicines;
        this.medicine = prescribedMedicines.get(0);
        if (prescribedMedicines.size() == 1) {
            this.mode = PrescriptionItemDialog.EditMode.PRESCRIPTION_EDIT;
        } else {
            this.mode = PrescriptionItemDialog.EditMode.PRESCRIPTION_SUGGEST;
        }
        this.medicineId = patientId; // patient id
        this.listener = listener;
    }

    public void showDialog() {
        // No parent is passed because the AlertDialog attaches the view itself once setView is
        // applied.
        @SuppressLint("InflaterParams") final View view = LayoutInflater.from(context).inflate(R.layout.item_medicine, null);

        final AlertDialog.Builder builder =
                new AlertDialog.Builder(
                        context,
                        R.style.CustomDialogStyle
                );

        builder.setView(view);

        builder.setTitle(null);
        // Neither the back key nor a touch outside closes the dialog, so only the Done and Cancel
        // buttons end it.
        builder.setCancelable(false);
        // The no-op listener only makes the Done button appear; changeViewMode later replaces the
        // Button's own click listener, which stops the automatic dismiss, so the dialog closes
        // only when savePrescription succeeds.
        builder.setPositiveButton(context.getString(R.string.action_done), PrescriptionItemDialog::onNoOpClick);
        // A null listener still lets Cancel dismiss the dialog, and nothing is written back
        // through the listener.
        builder.setNegativeButton(context.getString(R.string.action_cancel), null);

        final AlertDialog dialog = builder.create();


        // DO NOT dismiss the dialog when pressed POSITIVE_BUTTON.
        dialog.show();
        // We can only get Button instance after calling AlertDialog.show() method.

        bindViews(view);

        // Must follow bindViews, because it fills the bound views and needs the shown dialog's
        // Done button.
        changeViewMode(dialog, mode);

        // The icon shows at most three letters, as set in bindViews, of the upper-cased receipt
        // number.
        letterIcon.setLetter(medicine.getReceiptNumber().toUpperCase());

        medicineNameText.setText(medicine.getGuardianName());

        // The allergy row is filled only when the patient exists and has at least one allergy;
        // each entry's text is collected once and reused both for the comma-joined label and for
        // the tap-to-expand list.
        final Patient patient = RealmController.getInstance().getPatientById(medicineId);
        if (patient != null && patient.getAllergies() != null && !patient.getAllergies().isEmpty()) {
            final ArrayList<String> brandNameList = new ArrayList<>();
            for (final LevelEntry allergy : patient.getAllergies()) {
                brandNameList.add(allergy.getText());
            }
            allergyText.setText(TextUtils.join(", ", brandNameList));
            allergyLayout.setVisibility(View.VISIBLE);
            allergyLayout.setOnClickListener(v -> showBrandNames(brandNameList, v));
        }

        // Each of the following detail fields falls back to a "label: not available" text when
        // null, so the row never shows blank.
        if (medicine.getPaymentDate() != null) {
            compositionText.setText(medicine.getPaymentDate());
        }
        else {
            compositionText.setText(context.getString(R.string.prompt_medicine_composition) + ": " + context.getString(R.string.label_not_available));
        }

        if (medicine.getPaymentMode() != null) {
            companyText.setText(medicine.getPaymentMode());
        }
        else {
            companyText.setText(context.getString(R.string.prompt_company_name) + ": " + context.getString(R.string.label_not_available));
        }

        // The therapy-area line is hidden rather than filled with placeholder text when the value
        // is null.
        if (medicine.getBankName() != null) {
            therapyAreaText.setText(medicine.getBankName());
            therapyAreaText.setVisibility(View.VISIBLE);
        }
        else {
            therapyAreaText.setVisibility(View.GONE);
        }

        // The note line is shown only for a non-null, non-empty value; an empty string hides it
        // just as null does.
        if (medicine.getChequeNumber() != null && medicine.getChequeNumber().length() > 0
        ) {
            noteText.setText(medicine.getChequeNumber());
            noteText.setVisibility(View.VISIBLE);
        }
        else {
            noteText.setVisibility(View.GONE);
        }
    }

    /**
     * Must run after the dialog view is inflated and before any handler fires, since every field
     * read elsewhere is assigned here. Each clickable control routes to onClick on this instance.
     */
    public final void bindViews(final View view) {
        // BIND VIEWS TO CONTROLS
        // The following code will bind our layout views to controls.

        // Symbol
        letterIcon = view.findViewById(R.id.materialIconMedicine);
        // Shows up to three raw letters of the text given to setLetter, drawn in a rounded
        // rectangle, instead of computing initials.
        letterIcon.setInitials(false);
        letterIcon.setLettersNumber(3);
        letterIcon.setLetterSize(18);
        letterIcon.setShapeType(MaterialLetterIcon.Shape.ROUND_RECT);

        // Name
        medicineNameText = view.findViewById(R.id.textViewMedicineName);

        // Allergy
        allergyText = view.findViewById(R.id.textViewPatientAllergicError);

        // Allergy Layout - <LinearLayout> container
        allergyLayout = view.findViewById(R.id.layoutPatientAllergicError);

        // Composition
        compositionText = view.findViewById(R.id.textViewComposition);

        // Company
        companyText = view.findViewById(R.id.textViewCompanyName);

        // Therapy area
        therapyAreaText = view.findViewById(R.id.textViewTherapyArea);

        // Note
        noteText = view.findViewById(R.id.textViewMedicineNote);

        // Edit Layout - <LinearLayout> container
        editLayout = view.findViewById(R.id.layoutMedicineItemEdit);

        specialConditionsText = view.findViewById(R.id.textViewSpecialConditions);
        specialConditionsText.setOnClickListener(PrescriptionItemDialog.this);

        // Morning Dose Button
        morningButton = view.findViewById(R.id.btnMorning);
        morningButton.setOnClickListener(PrescriptionItemDialog.this);

        // Afternoon Dose Button
        afternoonButton = view.findViewById(R.id.btnAfternoon);
        afternoonButton.setOnClickListener(PrescriptionItemDialog.this);

        // Evening Dose Button
        eveningButton = view.findViewById(R.id.btnEvening);
        eveningButton.setOnClickListener(PrescriptionItemDialog.this);

        // Night Dose Button
        nightButton = view.findViewById(R.id.btnNight);
        nightButton.setOnClickListener(PrescriptionItemDialog.this);

        // Duration Button
        durationButton = view.findViewById(R.id.btnDuration);
        durationButton.setOnClickListener(PrescriptionItemDialog.this);

        // The unit and injection-route groups start hidden by changeViewMode and are made visible
        // only for their dosage form.
        unitGroup = view.findViewById(R.id.radioGroupMedicineUnit);
        injectionTypeGroup = view.findViewById(R.id.radioGroupInjectionType);
        durationTypeGroup = view.findViewById(R.id.radioGroupDurationType);

        specialConditionButton = view.findViewById(R.id.btnSetSpecialCondition);
        specialConditionButton.setOnClickListener(PrescriptionItemDialog.this);

        // Suggestion Layout - <LinearLayout> container
        suggestionLayout = view.findViewById(R.id.layoutMedicineItemSuggestion);

// Suggestion List
        suggestionList = view.findViewById(R.id.listViewMedicineItemSuggestion);

        // The quantity label and its button are looked up inside their own container, which
        // updateSummary and changeViewMode hide or show as a whole.
        quantityLayout = view.findViewById(R.id.layoutPrescriptionDialogQuantity);
        quantityText = quantityLayout.findViewById(R.id.textViewQuantity);
        quantityText.setOnClickListener(PrescriptionItemDialog.this);
        quantityButton = quantityLayout.findViewById(R.id.btnSetQuantity);
        quantityButton.setOnClickListener(PrescriptionItemDialog.this);
    }

    /**
     * Opens a plain list of the allergy texts with only a Close button; the adapter has no click
     * listener, so tapping a row does nothing.
     */
    private void showBrandNames(ArrayList<String> brandNameList, View v) {
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(
                context,
                android.R.layout.simple_list_item_1,
                brandNameList
        );

        new AlertDialog.Builder(v.getContext())
                .setAdapter(dataAdapter, null)
                .setNegativeButton(R.string.action_close, null)
                .create()
                .show();
    }

    /**
     * Called by the condition picker with the full new selection. The list is stored even if no
     * picker is tracked, but the label is refreshed only for a ConditionSelectionFragment picker.
     * Every item must be a SpecialConditionItem or the cast throws ClassCastException.
     */
    @Override
    public void onItemsSelected(List<ListItem> listItemList) {
        new StringBuilder().append("OnComplete: dataList : ").append(listItemList.size());
        specialConditions = listItemList;

        if (specialConditionsDialog == null) {
            return;
        }

        if (specialConditionsDialog instanceof ConditionSelectionFragment) {
            // An empty selection restores the prompt text instead of leaving the previous titles
            // on screen.
            if (listItemList.isEmpty()) {
                specialConditionsText.setText(context.getString(R.string.prompt_add_special_condition));
            } else {
                StringBuilder stringBuilder = new StringBuilder();
                for (ListItem listItem : listItemList) {
                    SpecialConditionItem dataItem = (SpecialConditionItem) listItem;
                    new StringBuilder().append("Item => ").append(dataItem.getTitle()).append(" | ").append(dataItem.getId());
                    // Titles are joined with ", ", so selecting "Fever" then "Cough" shows "Fever,
                    // Cough".
                    if (stringBuilder.length() == 0) {
                        stringBuilder.append(listItem.getTitle());
                    } else {
                        stringBuilder.append(", " + listItem.getTitle());
                    }
                }
                specialConditionsText.setText(stringBuilder.toString());
            }
            // Recomputes the quantity after conditions change and also rewrites the record's
            // duration unit from the radio group.
            updateSummary(null);

        }
    }

    /**
     * Placeholder for the Done button; the real save handler is attached to the Button in
     * changeViewMode.
     */
    static public void onNoOpClick(@NonNull final DialogInterface dialogInterface, int i) {
        // do nothing
    }

    /**
     * Dispatches by view id. Each dose slot writes to its own record field: morning to
     * treatmentOnDate, afternoon to treatmentFromDate, evening to treatmentToDate and night to
     * receiptJson. The duration, special-condition and quantity controls open their own dialogs.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnMorning) {
            // In tick mode, a tap toggles the slot. A tick clears the field back to the initial
            // letter and null, and any other text becomes a tick storing "1".
            if (tickMode) {
                String tickMark = context.getString(R.string.symbol_tick_mark);
                if (morningButton.getText().toString().equalsIgnoreCase(tickMark)) {
                    morningButton.setText(context.getString(R.string.label_morning_initial));
                    medicine.setTreatmentOnDate(null);
                } else {
                    morningButton.setText(tickMark);
                    medicine.setTreatmentOnDate("1");
                }
                updateSummary(null);
            } else {
                // Quick fill: if a value was already chosen, for example "1/2" for the evening
                // slot, tapping a morning button that still shows its initial letter sets "1/2"
                // without opening the list. A slot that already holds a value opens the list
                // instead.
                if (selectedValue != null
                        && morningButton.getText().toString().equalsIgnoreCase(
                        context.getString(R.string.label_morning_initial)
                )) {
                    morningButton.setText(selectedValue);
                    medicine.setTreatmentOnDate(selectedValue);
                    updateSummary(null);
                } else {
                    showDoseDialog((Button) v, context.getString(R.string.label_morning_dose));
                }
            }
        } else if (v.getId() == R.id.btnAfternoon) {
            if (tickMode) {
                String tickMark = context.getString(R.string.symbol_tick_mark);
                if (afternoonButton.getText().toString().equalsIgnoreCase(tickMark)) {
                    afternoonButton.setText(context.getString(R.string.label_afternoon_initial));
                    medicine.setTreatmentFromDate(null);
                } else {
                    afternoonButton.setText(tickMark);
                    medicine.setTreatmentFromDate("1");
                }
                updateSummary(null);
            } else {
                if (selectedValue != null
                        && afternoonButton.getText().toString().equalsIgnoreCase(
                        context.getString(R.string.label_afternoon_initial)
                )) {
                    afternoonButton.setText(selectedValue);
                    medicine.setTreatmentFromDate(selectedValue);
                    updateSummary(null);
                } else {
                    showDoseDialog((Button) v, context.getString(R.string.label_afternoon_dose));
                }
            }
        } else if (v.getId() == R.id.btnEvening) {
            if (tickMode) {
                String tickMark = context.getString(R.string.symbol_tick_mark);
                if (eveningButton.getText().toString().equalsIgnoreCase(tickMark)) {
                    eveningButton.setText(context.getString(R.string.label_evening_initial));
                    medicine.setTreatmentToDate(null);
                } else {
                    eveningButton.setText(tickMark);
                    medicine.setTreatmentToDate("1");
                }
                updateSummary(null);
            } else {
                if (selectedValue != null
                        && eveningButton.getText().toString().equalsIgnoreCase(
                        context.getString(R.string.label_evening_initial)
                )) {
                    eveningButton.setText(selectedValue);
                    medicine.setTreatmentToDate(selectedValue);
                    updateSummary(null);
                } else {
                    showDoseDialog((Button) v, context.getString(R.string.label_evening_dose));
                }
            }
        } else if (v.getId() == R.id.btnNight) {
            if (tickMode) {
                String tickMark = context.getString(R.string.symbol_tick_mark);
                if (nightButton.getText().toString().equalsIgnoreCase(tickMark)) {
                    nightButton.setText(context.getString(R.string.label_night_initial));
                    medicine.setReceiptJson(null);
                } else {
                    nightButton.setText(tickMark);
                    medicine.setReceiptJson("1");
                }
                updateSummary(null);
            } else {
                if (selectedValue != null
                        && nightButton.getText().toString().equalsIgnoreCase(
                        context.getString(R.string.label_night_initial)
                )) {
                    nightButton.setText(selectedValue);
                    medicine.setReceiptJson(selectedValue);
                    updateSummary(null);
                } else {
                    showDoseDialog((Button) v, context.getString(R.string.label_night_dose));
                }
            }
        } else if (v.getId() == R.id.btnDuration) {
            showDurationDialog();
        } else if (v.getId() == R.id.textViewSpecialConditions
                || v.getId() == R.id.btnSetSpecialCondition) {
            // A fresh picker is created on every tap, so earlier selections reach it only through
            // the arguments bundle below.
            specialConditionsDialog = new ConditionSelectionFragment();
            specialConditionsDialog.setSelectionListener(PrescriptionItemDialog.this);
            // The current selection is passed only when it is non-empty; the cast to Serializable
            // relies on the stored list implementation being serializable, as ArrayList is.
            if (specialConditions != null && specialConditions.size() > 0) {
                Bundle bundle = new Bundle();
                bundle.putSerializable(
                        BaseSearchDialog.listTag,
                        (Serializable) specialConditions
                );
                specialConditionsDialog.setArguments(bundle);
            }

            specialConditionsDialog.show(fragmentManager, "C_DIALOG");
        } else if (v.getId() == R.id.textViewQuantity || v.getId() == R.id.btnSetQuantity) {
            showQuantityDialog();
        }
    }

    /**
     * Lists the fixed duration choices with the last pick preselected; selecting an item triggers
     * onDurationSelected, which stores it or opens a free-text prompt.
     */
    public final void showDurationDialog() {
        final String[] durationOptions = ReminderTemplates.QuantityOption.DURATION.getValues();

        AlertDialog.Builder alertDialogBuilder =
                new AlertDialog.Builder(
                        context,
                        R.style.CustomDialogStyle
                );

        alertDialogBuilder.setTitle(context.getString(R.string.label_set_duration));
        // Touching outside or pressing back does not close the list; only a selection or Cancel
        // does.
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setSingleChoiceItems(
                durationOptions,
                selectedDurationIndex,
                (dialogInterface, which) -> onDurationSelected(
                        durationOptions,
                        dialogInterface,
                        which
                )
        );
        alertDialogBuilder.setNegativeButton(context.getString(R.string.action_cancel), (dialogInterface, i) -> dismissDurationDialog(dialogInterface, i));

        AlertDialog alert = alertDialogBuilder.create();
        alert.show();
    }

    /**
     * Cancel handler shared shape with the other list dialogs; it only closes the list and leaves
     * the record unchanged.
     */
    public static void dismissDurationDialog(
            @NonNull final DialogInterface dialogInterface,
            final int i
    ) {
        dialogInterface.dismiss();
    }

    /**
     * Prompts for a free-text total quantity. The Set button's behaviour is installed in
     * onQuantityDialogShown, because dialog buttons exist only once the dialog is shown.
     */
    public final void showQuantityDialog() {
        @SuppressLint("InflaterParams") final View editTextDialog =
                LayoutInflater.from(context).inflate(R.layout.dialog_input_box, null);
        final TextView message = editTextDialog.findViewById(R.id.textViewInputBox);
        final TextInputEditText input = editTextDialog.findViewById(R.id.editTextInputBox);
        input.setLines(1);
        input.setGravity(Gravity.TOP);
        input.setPadding(8, 8, 8, 8);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setHint(R.string.prompt_set_quantity);
        message.setText(R.string.prompt_set_quantity);

        AlertDialog.Builder alertDialogBuilder =
                new AlertDialog.Builder(
                        context,
                        R.style.CustomDialogStyle
                );

        alertDialogBuilder.setView(editTextDialog);
        // A null listener here only creates the button; its click handler is replaced after
        // showing so that an empty entry can keep the dialog open.
        alertDialogBuilder.setPositiveButton(R.string.action_set, null);
        alertDialogBuilder.setNegativeButton(R.string.action_close, null);

        final AlertDialog alert = alertDialogBuilder.create();
        alert.setOnShowListener(dialogInterface -> onQuantityDialogShown(
                input,
                alert,
                dialogInterface
        ));

        alert.show();
    }

    /**
     * Shows the current form's dose options with the last chosen index preselected, and passes the
     * tapped slot button through so onDoseSelected knows which record field to write.
     */
    public final void showDoseDialog(final Button button, final String title) {
        AlertDialog.Builder alertDialogBuilder =
                new AlertDialog.Builder(
                        context,
                        R.style.CustomDialogStyle
                );
        alertDialogBuilder.setTitle(title);

        // This will prevent dismissing the dialog when the following event is triggered --> Touch outside of dialog
        alertDialogBuilder.setCancelable(false);
        // doseOptions must be non-null here; changeViewMode assigns it for every form except the
        // tick-mark one, which never reaches this dialog.
        alertDialogBuilder.setSingleChoiceItems(
                doseOptions,
                selectedDoseIndex,
                (dialogInterface, which) -> onDoseSelected(
                        button,
                        title,
                        dialogInterface,
                        which
                )
        );
        alertDialogBuilder.setNegativeButton(context.getString(R.string.action_cancel), (dialogInterface, i) -> dismissDoseDialog(dialogInterface, i));

        AlertDialog alert = alertDialogBuilder.create();
        alert.show();
    }

    public static void dismissDoseDialog(
            @NonNull final DialogInterface dialogInterface,
            final int i
    ) {
        dialogInterface.dismiss();
    }

    /**
     * Changing Days, Weeks or Months re-runs the quantity calculation, which also stores the new
     * unit name in the record.
     */
    private void onDurationTypeChanged(final RadioGroup radioGroup, final int i) {
        updateSummary(null);
    }

    /**
     * Picking suggestion i makes medicines.get(i) the edited record, including the last entry
     * labelled as a new dose, then rebuilds the same dialog in edit mode.
     */
    private void onSuggestionClicked(
            final AlertDialog dialog,
            final AdapterView<?> adapterView,
            final View view,
            final int i,
            final long l
    ) {
        medicine = medicines.get(i);
        mode = PrescriptionItemDialog.EditMode.PRESCRIPTION_EDIT;
        changeViewMode(dialog, mode);
    }

    /**
     * Runs once the quantity prompt is visible. It prefills the current quantity token, puts the
     * cursor at its end, raises the keyboard and takes over the Set button.
     */
    private void onQuantityDialogShown(
            final TextInputEditText input,
            final AlertDialog alert,
            final DialogInterface dialogInterface
    ) {
        input.setText(medicine.getPaymentToken());

        input.setSelection(input.getText().length());
        input.requestFocus();
        final InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);

        // Setting the listener on the Button itself replaces the dialog's default handler, so Set
        // no longer closes the dialog on its own.
        final Button button = ((AlertDialog) dialogInterface).getButton(DialogInterface.BUTTON_POSITIVE);
        button.setOnClickListener(view -> onQuantityEntered(input, alert, view));
    }

    /**
     * A blank or whitespace-only entry shows an inline error and keeps the prompt open. Otherwise
     * the trimmed text goes to updateSummary, which stores it only when the calculated quantity is
     * non-empty; when that result is empty, the entry is dropped and the quantity row hidden.
     */
    private void onQuantityEntered(
            final TextInputEditText input,
            final AlertDialog alert,
            final View view1
    ) {
        String quantity = input.getText().toString().trim();
        if (quantity.isEmpty()) {
            input.setError("Quantity cannot be empty.");
            return;
        }
        updateSummary(quantity);
        alert.dismiss();
    }

    private void onDoseSelected(
            final Button button,
            final String title,
            final DialogInterface dialogInterface,
            final int which
    ) {
        selectedDoseIndex = which;
        new StringBuilder().append("Selected Value: ").append(doseOptions[which]);
        // The last option means "enter a value". Its own text is not written. A value
        // confirmed in the entry dialog then sets the button and the record.
        if (which == doseOptions.length - 1) {
            showEnterValueDialog(button, title);
            dialogInterface.dismiss();
            return;
        }

        // The chosen text becomes both the slot's label and the remembered quick-fill value, then
        // is written to the field that matches the button id.
        button.setText(doseOptions[selectedDoseIndex]);
        selectedValue = doseOptions[selectedDoseIndex];
        if (button.getId() == R.id.btnMorning) {
            medicine.setTreatmentOnDate(selectedValue);
        } else if (button.getId() == R.id.btnAfternoon) {
            medicine.setTreatmentFromDate(selectedValue);
        } else if (button.getId() == R.id.btnEvening) {
            medicine.setTreatmentToDate(selectedValue);
        } else if (button.getId() == R.id.btnNight) {
            medicine.setReceiptJson(selectedValue);
        }
        updateSummary(null);
        dialogInterface.dismiss();
    }

    /**
     * Free-text prompt shared by the four dose slots and the duration button; the target button's
     * id decides which record field receives the value, and the title describes what is being
     * entered.
     */
    public final void showEnterValueDialog(final Button button, final String title) {
        @SuppressLint("InflaterParams") final View editTextDialog =
                LayoutInflater.from(context).inflate(R.layout.dialog_input_box, null);
        final TextView message = editTextDialog.findViewById(R.id.textViewInputBox);
        final TextInputEditText input = editTextDialog.findViewById(R.id.editTextInputBox);

        input.setHint(context.getString(R.string.label_enter_value));
        message.setText(context.getString(R.string.label_enter_value));

        input.setSingleLine(true);
        input.setMaxLines(1);
        final InputFilter[] filterArray = new InputFilter[1];
        // Entries are capped at eight characters as they are typed.
        filterArray[0] = new InputFilter.LengthFilter(8);
        input.setFilters(filterArray);
        input.setInputType(InputType.TYPE_CLASS_TEXT);

        final AlertDialog.Builder alertDialogBuilder =
                new AlertDialog.Builder(
                        context,
                        R.style.CustomDialogStyle
                );

        alertDialogBuilder.setMessage(title);

        alertDialogBuilder.setView(editTextDialog);
        alertDialogBuilder.setPositiveButton(R.string.action_set, null);
        alertDialogBuilder.setNegativeButton(R.string.action_cancel, (dialogInterface, i) -> dismissInputDialog(dialogInterface, i));

        final AlertDialog alert = alertDialogBuilder.create();
        // The Set button's handler is attached after show, when getButton returns it, and it
        // replaces the default dismiss so only onTypedDoseConfirmed closes the prompt.
        alert.show();

        final Button positiveButton = alert.getButton(DialogInterface.BUTTON_POSITIVE);
        positiveButton.setOnClickListener(view -> onTypedDoseConfirmed(
                button,
                input,
                alert,
                view
        ));
    }

    public static void dismissInputDialog(
            @NonNull final DialogInterface dialogInterface,
            final int i
    ) {
        dialogInterface.dismiss();
    }

    /**
     * Static accessor used by the suggestion adapter's getView to reach this dialog's list for its
     * context.
     */
    static public ListView getSuggestionList(final PrescriptionItemDialog prescriptionItemDialog) {
        return prescriptionItemDialog.suggestionList;
    }

    /**
     * Switches the single dialog view between the suggestion list and the edit form. Edit mode
     * also installs the save handler, chooses dose options by dosage form and fills every control
     * from `medicine`. It can be called a second time, after a suggestion click, on the same shown
     * dialog.
     */
    public final void changeViewMode(
            final AlertDialog dialog,
            final PrescriptionItemDialog.EditMode mode
    ) {
        // Comparing enum names gives the same result as comparing the constants directly.
        if (mode.name().equals(PrescriptionItemDialog.EditMode.PRESCRIPTION_SUGGEST.name())) {
            suggestionLayout.setVisibility(View.VISIBLE);
            editLayout.setVisibility(View.GONE);
            final ArrayList<String> medicineDoseList = new ArrayList<>();
            for (int i = 0; i < medicines.size(); i++) {
                final PaymentRecord medicine = medicines.get(i);
                // The last candidate is always shown as a new-dose entry rather than as its dose
                // summary.
                if (i == medicines.size() - 1) {
                    medicineDoseList.add(suggestionList.getContext().getString(R.string.label_new_dose));
                } else {
                    final String guardianName = medicine.getGuardianName();
                    // Missing slot doses print as "0". A record named "X" with morning "1",
                    // evening "1" and no afternoon or night dose reads "X 1-0-1-0 " followed by
                    // its condition titles, which are sorted ascending by the specialCondition
                    // field.
                    String treatmentOnDate = medicine.getTreatmentOnDate() != null
                            ? medicine.getTreatmentOnDate()
                            : "0";
                    String treatmentFromDate = medicine.getTreatmentFromDate() != null
                            ? medicine.getTreatmentFromDate()
                            : "0";
                    String treatmentToDate = medicine.getTreatmentToDate() != null
                            ? medicine.getTreatmentToDate()
                            : "0";
                    String receiptJson = medicine.getReceiptJson() != null
                            ? medicine.getReceiptJson()
                            : "0";
                    List<String> stringList = new ArrayList<>();
                    if (medicine.getReceiptList() != null) {
                        for (Category category : medicine.getReceiptList().sort("specialCondition", Sort.ASCENDING)) {
                            stringList.add(category.getTitle().trim());
                        }
                    }
                    medicineDoseList.add(
                            String.format(
                                    Locale.getDefault(),
                                    "%s %s-%s-%s-%s %s",
                                    guardianName,
                                    treatmentOnDate,
                                    treatmentFromDate,
                                    treatmentToDate,
                                    receiptJson,
                                    TextUtils.join(", ", stringList)
                            )
                    );
                }
            }
            new StringBuilder().append("changeViewMode: medicineDoseList 1: ").append(medicineDoseList.size());
            ArrayAdapter<String> medicineDoseArray = new ArrayAdapter<String>(suggestionList.getContext(), android.R.layout.simple_list_item_single_choice, medicineDoseList) {
                @NonNull
                @Override
                public View getView(final int position, final View convertView, @NonNull final ViewGroup parent) {
                    View view = super.getView(position, convertView, parent);
                    final CheckedTextView itemView = (CheckedTextView) view;
                    itemView.setTextColor(Color.DKGRAY);
                    itemView.setTextSize(14);
                    itemView.setMinHeight(0);
                    // The dp values are converted to pixels for the current screen; at a density
                    // of 2.0, 16dp becomes 32px and 8dp becomes 16px, and the cast truncates any
                    // fraction.
                    final int padding2DP = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getSuggestionList(PrescriptionItemDialog.this).getContext().getResources().getDisplayMetrics());
                    final int padding1DP = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getSuggestionList(PrescriptionItemDialog.this).getContext().getResources().getDisplayMetrics());
                    itemView.setPadding(padding2DP, padding1DP, padding1DP, padding1DP); // padding of 16dp at start, but 8dp at the other ends of the edge
                    return view;
                }
            };
            suggestionList.setAdapter(medicineDoseArray);
            new StringBuilder().append("changeViewMode: medicineDoseList 2: ").append(suggestionList.getAdapter().getCount());
            suggestionList.setOnItemClickListener((adapterView, view, i, l) -> onSuggestionClicked(
                    dialog,
                    adapterView,
                    view,
                    i,
                    l
            ));
            // Done stays disabled until a suggestion is picked, because nothing has been chosen to
            // save.
            Button buttonPositive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            buttonPositive.setEnabled(false);
        } else if (mode.name().equals(PrescriptionItemDialog.EditMode.PRESCRIPTION_EDIT.name())) {
            suggestionLayout.setVisibility(View.GONE);
            editLayout.setVisibility(View.VISIBLE);

            // Done is enabled and wired to savePrescription before the validity check below, so
            // the dialog is closed explicitly when that check fails.
            Button buttonPositive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            buttonPositive.setEnabled(true);

            buttonPositive.setOnClickListener(view -> savePrescription(
                    dialog,
                    view
            ));

            // A Realm list that is no longer valid, for example because its realm was closed or
            // its owner deleted, cannot be read, so the dialog shows an error toast and closes
            // instead of filling the form.
            if (medicine.getReceiptList() != null && !medicine.getReceiptList().isValid()) {
                Toast.makeText(context, context.getString(R.string.msg_error_loading_medicine), Toast.LENGTH_SHORT).show();
                dialog.dismiss();
                return;
            }

            // Both optional groups are hidden first, so only the group that belongs to the matched
            // dosage form becomes visible.
            unitGroup.setVisibility(View.GONE);
            injectionTypeGroup.setVisibility(View.GONE);
            dosageForm = ReminderTemplates.DosageForm.find(medicine.getReceiptNumber());
            switch (dosageForm) {
                case TYPE_1:
                    doseOptions =
                            ReminderTemplates.QuantityOption.TYPE_1.getValues();
                    break;
                case TYPE_2:
                    unitGroup.setVisibility(View.VISIBLE);
                    doseOptions =
                            ReminderTemplates.QuantityOption.TYPE_2.getValues();

                    // The stored unit text is matched case-insensitively against the localized ml
                    // and teaspoon labels; any other value leaves both radios unchecked.
                    if (medicine.getChequeDate() != null) {
                        if (medicine.getChequeDate().equalsIgnoreCase(context.getString(R.string.label_ml))) {
                            unitGroup.check(R.id.radioButtonML);
                        } else if (medicine.getChequeDate().equalsIgnoreCase(context.getString(R.string.label_teaspoon))) {
                            unitGroup.check(R.id.radioButtonTSP);
                        }
                    }
                    break;
                case TYPE_3:
                    doseOptions =
                            ReminderTemplates.QuantityOption.TYPE_3.getValues();
                    break;
                case TYPE_4:
                    injectionTypeGroup.setVisibility(View.VISIBLE);
                    doseOptions =
                            ReminderTemplates.QuantityOption.TYPE_4.getValues();
                    // Any stored route text other than IV, IM or SC checks the None radio; a null
                    // value leaves the group as it is.
                    if (medicine.getChequeDate() != null) {
                        if (medicine.getChequeDate().equalsIgnoreCase(context.getString(R.string.label_inj_iv))) {
                            injectionTypeGroup.check(R.id.radioButtonIV);
                        } else if (medicine.getChequeDate().equalsIgnoreCase(context.getString(R.string.label_inj_im))) {
                            injectionTypeGroup.check(R.id.radioButtonIM);
                        } else if (medicine.getChequeDate().equalsIgnoreCase(context.getString(R.string.label_inj_sc))) {
                            injectionTypeGroup.check(R.id.radioButtonSC);
                        } else {
                            injectionTypeGroup.check(R.id.radioButtonNone);
                        }
                    }
                    break;
                case TYPE_5:
                    // Tick mode leaves doseOptions unset, because slot buttons in this mode toggle
                    // instead of opening the dose list.
                    tickMode = true;
                    break;

                default:
                    doseOptions =
                            ReminderTemplates.QuantityOption.TYPE_1.getValues();
                    break;
            }

            // Each slot button shows either a tick or the stored dose text, but only when the
            // field is non-null; null slots keep their layout label.
            if (medicine.getTreatmentOnDate() != null) {
                if (tickMode) {
                    morningButton.setText(context.getString(R.string.symbol_tick_mark));
                } else {
                    morningButton.setText(medicine.getTreatmentOnDate());
                }
            }

            if (medicine.getTreatmentFromDate() != null) {
                if (tickMode) {
                    afternoonButton.setText(context.getString(R.string.symbol_tick_mark));
                } else {
                    afternoonButton.setText(medicine.getTreatmentFromDate());
                }
            }

            if (medicine.getTreatmentToDate() != null) {
                if (tickMode) {
                    eveningButton.setText(context.getString(R.string.symbol_tick_mark));
                } else {
                    eveningButton.setText(medicine.getTreatmentToDate());
                }
            }

            if (medicine.getReceiptJson() != null) {
                if (tickMode) {
                    nightButton.setText(context.getString(R.string.symbol_tick_mark));
                } else {
                    nightButton.setText(medicine.getReceiptJson());
                }
            }

            if (medicine.getAmountWords() != null) {
                durationButton.setText(medicine.getAmountWords());

                // The duration unit is kept in the record's patientId as a DurationUnit name, such
                // as "WEEKS", and is matched without regard to case; this is read only when a
                // duration text is present.
                if (medicine.getPatientId().equalsIgnoreCase(DurationUnit.DAYS.name())) {
                    RadioButton radioButton = durationTypeGroup.findViewById(R.id.radioButtonDays);
                    radioButton.setChecked(true);
                } else if (medicine.getPatientId().equalsIgnoreCase(DurationUnit.WEEKS.name())) {
                    RadioButton radioButton = durationTypeGroup.findViewById(R.id.radioButtonWeeks);
                    radioButton.setChecked(true);
                } else if (medicine.getPatientId().equalsIgnoreCase(DurationUnit.MONTHS.name())) {
                    RadioButton radioButton = durationTypeGroup.findViewById(R.id.radioButtonMonths);
                    radioButton.setChecked(true);
                }
            }

            // Each stored Category is wrapped as a selected SpecialConditionItem that keeps the
            // Category itself, so savePrescription can rebuild the Realm list from the picker's
            // items.
            if (medicine.getReceiptList() != null && medicine.getReceiptList().size() > 0) {
                specialConditions = new ArrayList<>();
                StringBuilder builder = new StringBuilder();
                for (Category category : medicine.getReceiptList()) {
                    SpecialConditionItem dataItem = new SpecialConditionItem();
                    dataItem.setId(category.getId());
                    dataItem.setTitle(category.getTitle());
                    dataItem.setSelected(true);
                    dataItem.setCategory(category);

                    if (builder.length() == 0) {
                        builder.append(category.getTitle());
                    } else {
                        builder.append(String.format(Locale.getDefault(), ", %s", category.getTitle()));
                    }
                    specialConditions.add(dataItem);
                }
                if (builder.length() > 0) {
                    specialConditionsText.setText(builder.toString());
                }
            }

            String quantityValue = "";
            try {
                // A whole-number token is shown with the receipt number, for example "15" with
                // "TAB" gives "Total: 15 TAB". A non-numeric token, such as "2 bottles", is shown
                // unchanged. A null token makes parseInt throw and leaves the value empty.
                int quantity = Integer.parseInt(medicine.getPaymentToken());
                quantityValue = String.format(Locale.getDefault(), "Total: %d %s", quantity, medicine.getReceiptNumber());
            } catch (Exception e) {
                if (medicine.getPaymentToken() != null) {
                    quantityValue = medicine.getPaymentToken();
                }
            }
            // The quantity row is hidden only when there is no value and Days is not checked;
            // otherwise it is shown, possibly with empty text.
            if (quantityValue.isEmpty() && !((RadioButton) durationTypeGroup.findViewById(R.id.radioButtonDays)).isChecked()) {
                quantityLayout.setVisibility(View.GONE);
            } else {
                quantityLayout.setVisibility(View.VISIBLE);
                quantityText.setText(quantityValue);
            }
            // The listener is attached after the radios are restored, so restoring the saved unit
            // does not trigger a recalculation.
            durationTypeGroup.setOnCheckedChangeListener((group, checkedId) -> onDurationTypeChanged(
                    group,
                    checkedId
            ));
        }
    }

    /**
     * Copies the radio-group choices and the condition selection into `medicine`, hands it to the
     * listener and closes the dialog. Any exception keeps the dialog open and shows an error
     * toast.
     */
    private void savePrescription(
            final AlertDialog dialog,
            final View view
    ) {
        try {
            String unit = null;
            // For TYPE_2 the unit is always overwritten, with null when neither ml nor teaspoon is
            // checked. For TYPE_4 the route is written only when IV, IM or SC is checked, so None
            // keeps the earlier value.
            if (dosageForm == ReminderTemplates.DosageForm.TYPE_2) {
                int option = unitGroup.getCheckedRadioButtonId();
                if (option == R.id.radioButtonML) {
                    unit = context.getString(R.string.label_ml);
                } else if (option == R.id.radioButtonTSP) {
                    unit = context.getString(R.string.label_teaspoon);
                }
                medicine.setChequeDate(unit);
            } else if (dosageForm == ReminderTemplates.DosageForm.TYPE_4) {
                int option = injectionTypeGroup.getCheckedRadioButtonId();
                if (option == R.id.radioButtonIV) {
                    unit = context.getString(R.string.label_inj_iv);
                } else if (option == R.id.radioButtonIM) {
                    unit = context.getString(R.string.label_inj_im);
                } else if (option == R.id.radioButtonSC) {
                    unit = context.getString(R.string.label_inj_sc);
                }
                if (unit != null) {
                    medicine.setChequeDate(unit);
                }
            }

            // With no duration radio checked, the unit defaults to DAYS.
            PrescriptionItemDialog.DurationUnit durationUnit = PrescriptionItemDialog.DurationUnit.DAYS;
            int option = durationTypeGroup.getCheckedRadioButtonId();
            if (option == R.id.radioButtonDays) {
                durationUnit = PrescriptionItemDialog.DurationUnit.DAYS;
            } else if (option == R.id.radioButtonWeeks) {
                durationUnit = PrescriptionItemDialog.DurationUnit.WEEKS;
            } else if (option == R.id.radioButtonMonths) {
                durationUnit = PrescriptionItemDialog.DurationUnit.MONTHS;
            }

            medicine.setPatientId(durationUnit.name());

            // A new Realm list replaces the record's conditions on every save; an empty selection
            // stores an empty list rather than null.
            io.realm.RealmList<Category> allCategories = new io.realm.RealmList<>();
            if (specialConditions != null && specialConditions.size() > 0) {
                for (ListItem listItem : specialConditions) {
                    allCategories.add(((SpecialConditionItem) listItem).getCategory());
                }
            }

            medicine.setReceiptList(allCategories);

            new StringBuilder().append("onClick: ").append(medicine.getChequeDate()).append(", ").append(medicine.getPatientId()).append(", ").append(medicine.getReceiptList());

            listener.onSaved(medicine);
            dialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context, context.getString(R.string.msg_error_adding_medicine), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Recomputes the total quantity from the record's doses, duration and unit, and stores it as
     * the record's payment token. A non-empty `input` overrides the calculated value. The duration
     * unit is re-read from the radios and written to the record first, because the calculation
     * uses it.
     */
    public final void updateSummary(String input) {
        PrescriptionItemDialog.DurationUnit durationUnit = PrescriptionItemDialog.DurationUnit.DAYS;
        int option = durationTypeGroup.getCheckedRadioButtonId();
        if (option == R.id.radioButtonDays) {
            durationUnit = PrescriptionItemDialog.DurationUnit.DAYS;
        } else if (option == R.id.radioButtonWeeks) {
            durationUnit = PrescriptionItemDialog.DurationUnit.WEEKS;
        } else if (option == R.id.radioButtonMonths) {
            durationUnit = PrescriptionItemDialog.DurationUnit.MONTHS;
        }

        medicine.setPatientId(durationUnit.name());

        // The current token is passed in as well, and a null receipt number is replaced by an
        // empty string.
        String quantity = AppUtils.calculateMedicineQuantity(
                medicine.getPaymentToken(),
                medicine.getReceiptNumber() != null ? medicine.getReceiptNumber() : "",
                medicine.getPatientId(),
                medicine.getTreatmentOnDate(),
                medicine.getTreatmentFromDate(),
                medicine.getTreatmentToDate(),
                medicine.getReceiptJson(),
                medicine.getAmountWords()
        );

        // An empty calculation hides the quantity row and clears the stored token, ignoring any
        // typed input.
        if (quantity.isEmpty()) {
            quantityLayout.setVisibility(View.GONE);
            medicine.setPaymentToken(quantity);
        } else {
            quantityLayout.setVisibility(View.VISIBLE);
            if (input != null && !input.isEmpty()) {
                medicine.setPaymentToken(input);
            } else {
                medicine.setPaymentToken(quantity);
            }
            if (medicine.getPaymentToken().isEmpty()) {
                quantityText.setText(context.getString(R.string.prompt_set_quantity));
            } else {
                // A whole-number token such as "10" with receipt number "TAB" shows "Total: 10
                // TAB"; a token that does not parse is shown as is.
                try {
                    Integer.parseInt(medicine.getPaymentToken());
                    quantityText.setText(String.format(Locale.getDefault(), "Total: %s %s", medicine.getPaymentToken(), medicine.getReceiptNumber()));
                } catch (Exception e) {
                    quantityText.setText(String.format(Locale.getDefault(), "%s", medicine.getPaymentToken()));
                }
            }
        }
    }

    /**
     * Writes the trimmed typed text to the button label, to the quick-fill value and to the field
     * chosen by the button id; the duration button maps to amountWords. It then recomputes the
     * quantity and closes the prompt.
     */
    private void onTypedDoseConfirmed(
            final Button button,
            final TextInputEditText input,
            final AlertDialog alert,
            final View view1
    ) {
        button.setText(input.getText().toString().trim());
        selectedValue = input.getText().toString().trim();
        if (button.getId() == R.id.btnMorning) {
            medicine.setTreatmentOnDate(selectedValue);
        } else if (button.getId() == R.id.btnAfternoon) {
            medicine.setTreatmentFromDate(selectedValue);
        } else if (button.getId() == R.id.btnEvening) {
            medicine.setTreatmentToDate(selectedValue);
        } else if (button.getId() == R.id.btnNight) {
            medicine.setReceiptJson(selectedValue);
        } else if (button.getId() == R.id.btnDuration) {
            medicine.setAmountWords(selectedValue);
        }
        updateSummary(null);
        alert.dismiss();
    }

    /**
     * Remembers the picked index for the next opening. The last option opens a free-text prompt
     * whose title names the unit checked in the radio group, defaulting to days. Any other option
     * is stored as the duration text directly.
     */
    private void onDurationSelected(
            final String[] durationOptions,
            final DialogInterface dialogInterface,
            final int which
    ) {
        selectedDurationIndex = which;
        new StringBuilder().append("Selected Value: ").append(durationOptions[which]);
        if (which == durationOptions.length - 1) {
            int option = durationTypeGroup.getCheckedRadioButtonId();
            String durationUnit = context.getString(R.string.option_days);
            if (option == R.id.radioButtonDays) {
                durationUnit = context.getString(R.string.option_days);
            } else if (option == R.id.radioButtonWeeks) {
                durationUnit = context.getString(R.string.option_weeks);
            } else if (option == R.id.radioButtonMonths) {
                durationUnit = context.getString(R.string.label_months);
            }
            showEnterValueDialog(
                    durationButton,
                    context.getString(R.string.label_set_duration_in) + " " + durationUnit
            );
            dialogInterface.dismiss();
            return;
        }
        // The last option's text is not stored. A custom value is stored once confirmed.
        String duration = durationOptions[selectedDurationIndex];
        durationButton.setText(duration);
        medicine.setAmountWords(duration);
        updateSummary(null);
        dialogInterface.dismiss();
    }

    /**
     * Which half of the dialog is shown: the edit form or the list of candidate records.
     */
    public enum EditMode {
        PRESCRIPTION_EDIT,
        PRESCRIPTION_SUGGEST,
    }

    /**
     * Duration units stored by name in the record's patientId field and matched against the Days,
     * Weeks and Months radios.
     */
    public enum DurationUnit {
        DAYS,
        WEEKS,
        MONTHS,
    }

    /**
     * Receives the edited record when Done succeeds, just before the dialog closes.
     */
    public interface OnSaveListener {
        void onSaved(final PaymentRecord prescription);
    }
}
