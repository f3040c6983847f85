/*
 * Turns a patient's invoice into a stored receipt through a form dialog, then drives printing,
 * emailing or previewing it. show2 fills the form with today's date and the patient's name, wires
 * the radio groups and date fields to static helpers that show, hide or focus sections, and for a
 * completed online payment first loads the payment date remotely. Each date field shows its text
 * but keeps an integer from AppUtils.dateToInt in its tag, and onSaveClicked reads only the tags.
 * A successful save writes a PaymentReceipt in a Realm transaction, links it to the invoice, then prints
 * or opens the share chooser, which leads back through showEmailOrPreview.
 */
package app.clinic2;

import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentSnapshot;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.widget.NestedScrollView;

import app.adapter.ReceiptReport;
import app.clinic3.Invoice;
import app.clinic3.Patient;
import app.clinic3.PaymentReceipt;
import app.data.RealmController;
import androidx.appcompat.app.AppCompatActivity;
import app.util.AppUtils;

import com.google.android.material.datepicker.MaterialDatePicker;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import in.lanbemex.android.PDFManager.PDFPaymentReceiptPreviewActivity;
import in.lanbemex.android.R;
import in.lanbemex.android.firebase.FirestoreManager;
import in.lanbemex.android.helper.LanbeMexException;

import io.realm.Realm;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.TimeZone;

import org.json.JSONObject;

public class PaymentReceiptDialog implements View.OnClickListener, View.OnFocusChangeListener {
    public final Context context;
    public final Patient patient;
    public final Invoice receipt;
    /**
     * Chooses both the positive button's label and what follows a save: true prints the receipt,
     * false offers share options.
     */
    public final boolean printAfterSave;

    /**
     * Used for the receipt-number query and the write in onSaveClicked, so it must be open on the
     * thread that shows the dialog.
     */
    public final Realm realm;

    public PaymentReceiptDialog(Context context, Realm realm, Patient patient, Invoice receipt, boolean printAfterSave) {
        this.context = context;
        this.receipt = receipt;
        this.patient = patient;
        this.printAfterSave = printAfterSave;
        this.realm = realm;
    }

    public void show2() {
        @SuppressLint("InflateParams") View dialogLayout = LayoutInflater.from(context).inflate(R.layout.dialog_payment_receipt, null);

        // Truncated to midnight so the default dates and their tags describe the start of today;
        // the same instance is later passed to onSaveClicked.
        final Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        // Day-month-year with two-digit day and month, the same pattern applyPaymentDate and
        // setDateField use, so every date field reads alike.
        final SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
        final String currentDate = dateFormat.format(calendar.getTime());

        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.CustomDialogStyle);
        builder.setView(dialogLayout);

        final LinearLayout layoutLoading = dialogLayout.findViewById(R.id.layoutLoading);
        final NestedScrollView layoutReceiptDetail = dialogLayout.findViewById(R.id.layoutReceiptDetail);

        final LinearLayout layoutChequeDetails = layoutReceiptDetail.findViewById(R.id.layoutChequeDetails);
        final LinearLayout layoutTreatmentDuration = layoutReceiptDetail.findViewById(R.id.layoutTreatmentDuration);

        // spinner salutation
        final Spinner spinnerGuardianName = dialogLayout.findViewById(R.id.spinnerSalutation);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(context, R.array.salutations,
                android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerGuardianName.setAdapter(adapter);
        // A female patient preselects the salutation at index 1; anyone else keeps the adapter's
        // first entry. getGender must not return null here.
        if (patient.getGender().equalsIgnoreCase(context.getString(R.string.prompt_female))) {
            spinnerGuardianName.setSelection(1);
        }

        // edittext guardian name
        final EditText editTextGuardianName = dialogLayout.findViewById(R.id.editTextGuardianName);
        // Only the bare name is prefilled; onSaveClicked prepends the chosen salutation.
        editTextGuardianName.setText(patient.getPatientName());

        // payment date
        final EditText editTextPaymentDate = dialogLayout.findViewById(R.id.editTextPaymentDate);
        // Both a click and gaining focus open the picker, so it appears whether a tap delivers a
        // click or only moves focus into the field.
        editTextPaymentDate.setOnClickListener(this);
        editTextPaymentDate.setOnFocusChangeListener(this);
        editTextPaymentDate.setText(currentDate);
        // The tag, not the text, is what onSaveClicked parses, so any code that changes the text
        // must also update the tag.
        editTextPaymentDate.setTag(AppUtils.dateToInt(calendar.getTime()));

        // mode of payment
        final RadioGroup radioGroupPaymentMode = dialogLayout.findViewById(R.id.radioGroupPaymentMode);
        final EditText editTextBankName = dialogLayout.findViewById(R.id.editTextBankName);
        final EditText editTextChequeNumber = dialogLayout.findViewById(R.id.editTextChequeNumber);
        final EditText editTextChequeDate = dialogLayout.findViewById(R.id.editTextChequeDate);
        editTextChequeDate.setOnClickListener(this);
        editTextChequeDate.setOnFocusChangeListener(this);
        // Defaults to today even while the cheque section is hidden; it is only read when cheque
        // mode is chosen.
        editTextChequeDate.setText(currentDate);
        editTextChequeDate.setTag(AppUtils.dateToInt(calendar.getTime()));

        // duration of treatment
        final RadioGroup radioGroupTreatmentDuration = dialogLayout.findViewById(R.id.radioGroupTreatmentDuration);
        final EditText editTextTreatmentOnDate = dialogLayout.findViewById(R.id.editTextTreatmentOnDate);
        editTextTreatmentOnDate.setOnClickListener(this);
        editTextTreatmentOnDate.setOnFocusChangeListener(this);
        editTextTreatmentOnDate.setText(currentDate);
        editTextTreatmentOnDate.setTag(AppUtils.dateToInt(calendar.getTime()));

        // From and to dates start with no text and no tag; onSaveClicked checks the text first,
        // which keeps it from parsing a missing tag.
        final EditText editTextTreatmentFromDate = dialogLayout.findViewById(R.id.editTextTreatmentFromDate);
        editTextTreatmentFromDate.setOnClickListener(this);
        editTextTreatmentFromDate.setOnFocusChangeListener(this);

        final EditText editTextTreatmentToDate = dialogLayout.findViewById(R.id.editTextTreatmentToDate);
        editTextTreatmentToDate.setOnClickListener(this);
        editTextTreatmentToDate.setOnFocusChangeListener(this);

        final CheckBox checkboxTreatmentToDate = dialogLayout.findViewById(R.id.checkboxTreatmentToDate);
        // Stays disabled until the checkbox is ticked; bindChequeEnabler then enables it and moves
        // focus there, which in turn opens the picker through onFocusChange.
        editTextTreatmentToDate.setEnabled(false);
        checkboxTreatmentToDate.setOnClickListener(view -> bindChequeEnabler(checkboxTreatmentToDate, editTextTreatmentToDate, view));

        // Only cheque mode shows the bank, number and date fields.
        radioGroupPaymentMode.setOnCheckedChangeListener((radioGroup, i) -> updateChequeVisibility(layoutChequeDetails, editTextBankName, radioGroup, i));

        // Switching between a single date and a from-date swaps which section is visible and
        // focuses the shown field, opening its picker.
        radioGroupTreatmentDuration.setOnCheckedChangeListener((radioGroup, i) -> updateDateVisibility(layoutTreatmentDuration, editTextTreatmentOnDate, editTextTreatmentFromDate, radioGroup, i));

        // setup VIEW
        if (receipt.getPaymentAccount() != null) {
            RadioButton paymentOnline = radioGroupPaymentMode.findViewById(R.id.radioButtonOnline);
            paymentOnline.setChecked(true);
            if (receipt.getPaymentAccount().isActive()) {
                // The form is hidden behind the loading layout until applyPaymentDate fills in the
                // fetched payment date and reveals it again.
                layoutLoading.setVisibility(View.VISIBLE);
                layoutReceiptDetail.setVisibility(View.GONE);

                FirestoreManager.getInstance().fetchInvoiceAsync(receipt.getPaymentAccount().getCode(), task -> applyPaymentDate(editTextPaymentDate, editTextTreatmentOnDate, layoutLoading, layoutReceiptDetail, task));
            } else {
                // An unfinished payment only raises a warning; the form stays usable and a receipt
                // can still be saved.
                Toast.makeText(context, "Payment is not completed yet, are you sure you want to create receipt.", Toast.LENGTH_LONG).show();
            }
        }

        // setting up dialog box
        builder.setTitle(patient.getPatientName());
        builder.setCancelable(false);
        // the positive button's listener is replaced after show() so that validation errors keep the dialog open
        builder.setPositiveButton(context.getString(printAfterSave ? R.string.action_save_and_print : R.string.action_save_and_proceed), (dialogInterface, i) -> ignoreClick(dialogInterface, i));
        builder.setNegativeButton(context.getString(R.string.action_cancel), null);

        final AlertDialog dialog = builder.create();
        dialog.show();

        // onSaveClicked closes the dialog itself only after a successful save, so a failed check
        // leaves every entry in place.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(view -> onSaveClicked(editTextGuardianName, spinnerGuardianName, editTextPaymentDate, radioGroupPaymentMode, editTextBankName, editTextChequeDate, editTextChequeNumber, radioGroupTreatmentDuration, editTextTreatmentOnDate, editTextTreatmentFromDate, checkboxTreatmentToDate, editTextTreatmentToDate, calendar, dialog, view));
    }

    /**
     * Validates the form in order (guardian name, then cheque fields, then treatment dates) and
     * returns at the first gap, marking that field with an error. It then assigns the next receipt
     * number, writes a PaymentReceipt with the payment JSON and treatment dates, links it to the invoice
     * and hands off to printing or sharing. Any exception, such as a non-numeric tag, is caught at
     * the end and reported with a failure toast.
     */
    private void onSaveClicked(
            EditText editTextGuardianName,
            Spinner spinnerGuardianName,
            EditText editTextPaymentDate,
            RadioGroup radioGroupPaymentMode,
            EditText editTextBankName,
            EditText editTextChequeDate,
            EditText editTextChequeNumber,
            RadioGroup radioGroupTreatmentDuration,
            EditText editTextTreatmentOnDate,
            EditText editTextTreatmentFromDate,
            CheckBox checkboxTreatmentToDate,
            EditText editTextTreatmentToDate,
            Calendar calendar,
            AlertDialog dialogSimpleReceipt,
            View view) {
        try {
            String guardianName = editTextGuardianName.getText().toString().trim();
            // Checked after trimming, so a name of only spaces counts as empty.
            if (guardianName.isEmpty()) {
                editTextGuardianName.setError(context.getString(R.string.msg_value_required));
                return;
            }

            // get selected salutation from spinner
            String salutation = spinnerGuardianName.getSelectedItem().toString();

            // prepend salutation to guardian name
            String finalGuardianName = salutation + " " + guardianName;

            // The payment date always has a tag, set in show2 and replaced by applyPaymentDate or
            // setDateField.
            int paymentDate = Integer.parseInt(editTextPaymentDate.getTag().toString());

            JSONObject paymentInfo = new JSONObject();

            // Only the checked button adds a mode; if none is checked the JSON stays empty and is
            // stored as "{}".
            if (radioGroupPaymentMode.getCheckedRadioButtonId() == R.id.radioButtonCheque) {
                // registering payment info
                paymentInfo.put("mode", ReminderTemplates.PaymentMode.CHEQUE);

                String bankName = editTextBankName.getText().toString().trim();
                if (bankName.isEmpty()) {
                    editTextBankName.setError(context.getString(R.string.msg_value_required));
                    return;
                }
                // Read from its tag, which show2 always sets to today, so the cheque date needs no
                // required-value check.
                int chequeDate = Integer.parseInt(editTextChequeDate.getTag().toString());

                String cheque = editTextChequeNumber.getText().toString().trim();
                if (cheque.isEmpty()) {
                    editTextChequeNumber.setError(context.getString(R.string.msg_value_required));
                    return;
                }

                // Bank, date and number are added only after both text checks pass, so a cheque
                // entry in the JSON always carries all three.
                paymentInfo.put("bankName", bankName);
                paymentInfo.put("chequeDate", chequeDate);
                paymentInfo.put("chequeNumber", cheque);
            } else if (radioGroupPaymentMode.getCheckedRadioButtonId() == R.id.radioButtonCash) {
                paymentInfo.put("mode", ReminderTemplates.PaymentMode.CASH);
            } else if (radioGroupPaymentMode.getCheckedRadioButtonId() == R.id.radioButtonOnline) {
                paymentInfo.put("mode", ReminderTemplates.PaymentMode.ONLINE);
            }

            // Get the treatment given date
            int onDate = 0;
            // All three default to 0 and only the chosen option overwrites them, so an on-date
            // receipt stores fromDate and toDate as 0, and a from-date receipt without the
            // checkbox stores toDate as 0.
            int fromDate = 0;
            int toDate = 0;

            if (radioGroupTreatmentDuration.getCheckedRadioButtonId() == R.id.radioButtonOnDate) {
                onDate = Integer.parseInt(editTextTreatmentOnDate.getTag().toString());
            } else if (radioGroupTreatmentDuration.getCheckedRadioButtonId() == R.id.radioButtonFromDate) {
                if (editTextTreatmentFromDate.getText().toString().isEmpty()) {
                    editTextTreatmentFromDate.setError(context.getString(R.string.msg_value_required));
                    return;
                }
                fromDate = Integer.parseInt(editTextTreatmentFromDate.getTag().toString());
                if (checkboxTreatmentToDate.isChecked()) {
                    if (editTextTreatmentToDate.getText().toString().isEmpty()) {
                        editTextTreatmentToDate.setError(context.getString(R.string.msg_value_required));
                        return;
                    }
                    toDate = Integer.parseInt(editTextTreatmentToDate.getTag().toString());
                }
            }

            final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM");
            String dateKey = dateFormat.format(calendar.getTime());

            String receiptNumber = "";
            long numericReceipt;
            final Random random = new Random();

            // receipt numbers start at 10001 and continue from the highest stored one
            Number currentIdNum = realm.where(PaymentReceipt.class).max("numericReceiptNumber");

            // Worked cases: no receipts yet gives a null max and 10001; a highest stored value of
            // 500 is below the floor, so 10001; a highest of 10005 gives 10006.
            if (currentIdNum == null || realm.where(PaymentReceipt.class).max("numericReceiptNumber").longValue() < 10001) {
                numericReceipt = 10001;
            } else {
                numericReceipt = realm.where(PaymentReceipt.class).max("numericReceiptNumber").longValue() + 1;
            }

            // The text receipt number holds the same digits as the numeric one, e.g. 10006 becomes
            // "10006".
            receiptNumber = String.valueOf(numericReceipt);

            // Everything from here to commitTransaction is one Realm write; an exception in
            // between is rolled back by the catch block.
            realm.beginTransaction();
            PaymentReceipt paymentReceipt = new PaymentReceipt();
            // The record id comes from RealmController.generateNextId and is separate from the receipt
            // number.
            paymentReceipt.setId(RealmController.getInstance().generateNextId(PaymentReceipt.class));
            paymentReceipt.setGuardianName(finalGuardianName);
            paymentReceipt.setReceiptNumber(receiptNumber);
            paymentReceipt.setNumericReceiptNumber(numericReceipt);
            paymentReceipt.setReceiptDate(paymentDate);
            paymentReceipt.setPaymentInfoJSON(paymentInfo.toString());
            paymentReceipt.setTreatmentGivenOnDate(onDate);
            paymentReceipt.setTreatmentGivenFromDate(fromDate);
            paymentReceipt.setTreatmentGivenToDate(toDate);

            // copyToRealm stores the unmanaged paymentReceipt and returns the managed copy, and that
            // copy is what gets linked to the invoice before the commit.
            receipt.setReceipt(realm.copyToRealm(paymentReceipt));
            realm.commitTransaction();

            // Reached only after the commit, so the dialog closes only once the receipt is stored.
            dialogSimpleReceipt.dismiss();

            Toast.makeText(context, context.getString(R.string.msg_create_receipt_success), Toast.LENGTH_SHORT).show();

            // printAfterSave picks the path: a ReceiptReport generated straight away, or the
            // chooser between email and other apps.
            if (printAfterSave) new ReceiptReport(context, patient, receipt).generate();
            else showShareOptions(context);
        } catch (Exception e) {
            // Failures before beginTransaction leave no open transaction, hence the check;
            // otherwise cancelling drops the half-built receipt and its invoice link.
            if (realm.isInTransaction()) {
                realm.cancelTransaction();
            }
            e.printStackTrace();
            Toast.makeText(context, context.getString(R.string.msg_create_receipt_failed), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * context must be a AppCompatActivity, because the picker is shown through its fragment manager
     * under the tag "DialogPaymentReceipt". The picked value is passed to setDateField together
     * with the EditText that opened the picker.
     */
    public final void showDatePicker(final EditText editText) {
        final Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        MaterialDatePicker<Long> picker = MaterialDatePicker.Builder.datePicker().setSelection(new Date().getTime()).build();
        picker.addOnPositiveButtonClickListener(selection -> setDateField(editText, selection));

        picker.show(((AppCompatActivity) context).getSupportFragmentManager(), "DialogPaymentReceipt");
    }

    /**
     * Shared by every date field wired in show2, so the view is always one of those EditTexts and
     * the cast holds.
     */
    @Override
    public void onClick(View view) {
        showDatePicker((EditText) view);
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        // Losing focus does nothing; only gaining it opens the picker, so moving away from a field
        // never reopens it.
        if (!hasFocus) return;
        showDatePicker((EditText) view);
    }

    /**
     * Enables the field when the checkbox is ticked and moves focus to it, which opens the date
     * picker through onFocusChange; unticking disables it but keeps any date already chosen, and
     * onSaveClicked then ignores that date.
     */
    public static void bindChequeEnabler(CheckBox toChk, EditText toTxt, View v) {
        if (toChk.isChecked()) {
            toTxt.setEnabled(true);
            toTxt.requestFocus();
        } else {
            toTxt.setEnabled(false);
        }
    }

    /**
     * i is the id of the newly checked button; only the cheque id reveals the cheque section and
     * focuses the bank name, and every other mode hides it.
     */
    public static void updateChequeVisibility(LinearLayout layoutChequeDetails, EditText editTextBankName, RadioGroup radioGroupPaymentMode, final int i) {
        if (i == R.id.radioButtonCheque) {
            layoutChequeDetails.setVisibility(View.VISIBLE);
            editTextBankName.requestFocus();
        } else {
            layoutChequeDetails.setVisibility(View.GONE);
        }
    }

    /**
     * The from-date option shows the range section and hides the single on-date field; any other
     * choice does the reverse. Focusing the shown date field opens the picker through
     * onFocusChange.
     */
    public static void updateDateVisibility(LinearLayout layoutTreatmentDuration, EditText editTextTreatmentOnDate, EditText editTextTreatmentFromDate, RadioGroup radioGroupTreatmentDuration, final int i) {
        if (i == R.id.radioButtonFromDate) {
            layoutTreatmentDuration.setVisibility(View.VISIBLE);
            editTextTreatmentOnDate.setVisibility(View.GONE);
            editTextTreatmentFromDate.requestFocus();
        } else {
            layoutTreatmentDuration.setVisibility(View.GONE);
            editTextTreatmentOnDate.setVisibility(View.VISIBLE);
            editTextTreatmentOnDate.requestFocus();
        }
    }

    /**
     * Fills in the payment date from the fetched invoice's paymentJson, whose created_at holds
     * seconds since the epoch, and copies it to the treatment on-date as well. The payment date
     * field is then disabled so the fetched value is kept. The else branch only reveals the form,
     * leaving today's defaults.
     */
    public static void applyPaymentDate(EditText editTextPaymentDate, EditText editTextTreatmentOnDate, LinearLayout layoutLoading, NestedScrollView layoutReceiptDetail, Task task) {
        if (task.isSuccessful()) {
            DocumentSnapshot response = (DocumentSnapshot) task.getResult();
            if (response != null && response.exists()) {
                String paymentJson = response.getString("paymentJson");
                if (paymentJson != null && !paymentJson.isEmpty()) {
                    // Parse the paymentJson to retrieve the payment date
                    JsonObject paymentObject = JsonParser.parseString(paymentJson).getAsJsonObject();
                    long paymentTimestamp = paymentObject.get("created_at").getAsLong();

                    Date paymentDate = new Date(paymentTimestamp * 1000); // Convert to milliseconds
                    String formattedPaymentDate = new SimpleDateFormat("dd-MM-yyyy").format(paymentDate);

                    editTextPaymentDate.setText(formattedPaymentDate);
                    // Text and tag are both updated so onSaveClicked saves the fetched date rather
                    // than today.
                    editTextPaymentDate.setTag(AppUtils.dateToInt(paymentDate));
                    editTextPaymentDate.setEnabled(false);

                    editTextTreatmentOnDate.setText(formattedPaymentDate);
                    editTextTreatmentOnDate.setTag(AppUtils.dateToInt(paymentDate));
                }
            }
            layoutLoading.setVisibility(View.GONE);
            layoutReceiptDetail.setVisibility(View.VISIBLE);
        } else {
            layoutLoading.setVisibility(View.GONE);
            layoutReceiptDetail.setVisibility(View.VISIBLE);
        }
    }

    /**
     * selection is the picker's value in epoch milliseconds; it becomes the same text-plus-tag
     * pair show2 sets. A null selection would fail on unboxing.
     */
    public static void setDateField(EditText editText, Long selection) {
        final Calendar utcCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        utcCalendar.setTimeInMillis(selection);
        final Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(utcCalendar.get(Calendar.YEAR), utcCalendar.get(Calendar.MONTH), utcCalendar.get(Calendar.DAY_OF_MONTH));
        final SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
        editText.setText(dateFormat.format(calendar.getTime()));
        editText.setTag(AppUtils.dateToInt(calendar.getTime()));
    }

    /**
     * Two outcomes: when an email prompt is wanted and the patient has no email, a small form asks
     * for one; otherwise the invoice either gets a fresh receipt dialog, if it has no receipt yet,
     * or opens its stored receipt in the PDF preview activity. A null receipt does nothing.
     */
    public final void showEmailOrPreview(@NonNull final Context context, final boolean promptSetPatientEmail) {
        if (promptSetPatientEmail && (patient.getEmail() == null || patient.getEmail().isEmpty())) {
            TextView message = new TextView(context);
            LinearLayout.LayoutParams messageParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Margins and padding in this form are raw pixel values, not dp.
            messageParam.setMargins(15, 0, 15, 0);
            message.setLayoutParams(messageParam);
            message.setTextColor(androidx.core.content.ContextCompat.getColor(context, R.color.colorBlack));
            message.setTextSize(16f);
            message.setText(R.string.text_patient_no_email);

            View separator = new View(context);
            // The separator is a view one pixel high.
            LinearLayout.LayoutParams separatorParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
            separatorParam.setMargins(0, 15, 0, 5);
            separator.setLayoutParams(separatorParam);

            final EditText editTextPatientEmail = new EditText(context);
            LinearLayout.LayoutParams linearParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            editTextPatientEmail.setLayoutParams(linearParam);
            editTextPatientEmail.setTextColor(androidx.core.content.ContextCompat.getColor(context, R.color.colorBlack));
            editTextPatientEmail.setHint(R.string.text_enter_patient_email);
            editTextPatientEmail.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

            LinearLayout linearLayout = new LinearLayout(context);
            linearParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            linearLayout.setLayoutParams(linearParam);
            linearLayout.setPadding(20, 20, 20, 20);
            linearLayout.setOrientation(LinearLayout.VERTICAL);

            linearLayout.addView(message);
            linearLayout.addView(separator);
            linearLayout.addView(editTextPatientEmail);

            // Set hands the entry to sendEmailIfValid, which calls back into this method; Close
            // only dismisses.
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(context, R.style.CustomDialogStyle)
                    .setView(linearLayout)
                    .setPositiveButton(R.string.action_set, (dialog, which) -> sendEmailIfValid(editTextPatientEmail, context, promptSetPatientEmail, dialog, which))
                    .setNegativeButton(R.string.action_close, (dialog, which) -> dismissDialog(dialog, which));
            alertDialog.create().show();
        } else {
            if (receipt != null) {
                if (receipt.getReceipt() == null) {
                    // A new dialog with printAfterSave false, so a save there ends in the share
                    // chooser again.
                    PaymentReceiptDialog dialog = new PaymentReceiptDialog(context, realm, patient, receipt, false);
                    dialog.show2();
                } else {
                    Intent intent = new Intent(context, PDFPaymentReceiptPreviewActivity.class);
                    // The preview activity receives the patient id and the invoice's local id
                    // under these extra keys.
                    intent.putExtra("extraPatientId", patient.getUpdatedAtValue());
                    intent.putExtra("extraPatientPaymentId", receipt.getLocalId());
                    context.startActivity(intent);
                }
            }
        }
    }

    public final void showShareOptions(final Context context) {
        // The order matters: handleEmailChoice maps position 0 to email and 1 to other apps.
        final String[] choices = new String[]{context.getString(R.string.text_share_via_email), context.getString(R.string.text_share_via_other_apps)};

        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, choices) {
            @NonNull
            @Override
            public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                // simple_list_item_1 inflates a single TextView, so the cast holds; text is forced
                // black and padding is set in pixels.
                View view = super.getView(position, convertView, parent);
                ((TextView) view).setTextColor(Color.BLACK);
                view.setPadding(48, 16, 48, 16);
                return view;
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.CustomDialogStyle);
        builder.setAdapter(arrayAdapter, (dialog, which) -> handleEmailChoice(context, dialog, which));
        builder.create().show();
    }

    /**
     * Both choices go through showEmailOrPreview; only email asks for a missing address, while
     * other apps go straight to the receipt dialog or the preview. Any other position does
     * nothing.
     */
    private void handleEmailChoice(Context context, DialogInterface dialog, int which) {
        switch (which) {
            case 0: {
                showEmailOrPreview(context, true);
                break;
            }
            case 1: {
                showEmailOrPreview(context, false);
                break;
            }
        }
    }

    /**
     * Closes the email prompt without saving anything.
     */
    public static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Rejects blank or malformed addresses with a toast; a valid one goes to
     * RealmController.updatePatientEmail with the patient, and its exception is printed and shown.
     * Either way the method re-enters showEmailOrPreview with the same flag, so the prompt
     * reappears while the patient's email is still empty.
     */
    private void sendEmailIfValid(EditText editTextPatientEmail, Context context, boolean promptSetPatientEmail, DialogInterface dialog, int which) {
        String patientEmail = editTextPatientEmail.getText().toString().trim();
        if (TextUtils.isEmpty(patientEmail) || !Patterns.EMAIL_ADDRESS.matcher(patientEmail).matches()) {
            Toast.makeText(context, R.string.error_invalid_email, Toast.LENGTH_SHORT).show();
        } else {
            try {
                RealmController.getInstance().updatePatientEmail(patient, patientEmail);
            } catch (LanbeMexException e) {
                e.printStackTrace();
                Toast.makeText(context, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
            }
        }
        showEmailOrPreview(context, promptSetPatientEmail);
    }

    /**
     * Has no body, so a click routed here changes nothing.
     */
    public static void ignoreClick(DialogInterface dialog, int which) {
    }
}
