/*
 * Records one payment for a patient. It gathers the visit's service charges, the unpaid balance
 * from the patient's latest invoice and, optionally, balances owed by relatives, then lets the
 * user choose full, part or reception-based payment and an optional discount. onCreate loads the
 * patient and any saved payment, and onCreateView works out the earlier balances and wires the
 * widgets. updateTotals derives totalDue and grandTotal, which validation, the UPI QR code and
 * saving all read. Dialog selections and edits in the service list come back through
 * onItemsSelected and onChargeChanged, which recompute the totals. validatePayment must run before
 * savePayment because it sets paymentAmount; once saved, the form is disabled and the print, share
 * and payment-link actions take over.
 */
package app.clinic;


import com.google.firebase.firestore.DocumentSnapshot;
import app.base.BaseFragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.PaymentServiceListAdapter;
import app.adapter.ReceiptReport;

import app.clinic2.FamilyCharge;
import app.clinic2.ListItem;
import app.clinic2.PaymentCharge;
import app.clinic2.PaymentReceiptDialog;

import app.clinic3.AppointmentGroup;
import app.clinic3.Clinic;
import app.clinic3.ClinicSettings;
import app.clinic3.Doctor;
import app.clinic3.Invoice;
import app.clinic3.Patient;
import app.clinic3.Receipt;
import app.clinic3.ServiceCharge;
import app.clinic3.ServiceCharge2;
import app.clinic3.VisitRecord;

import app.data.RealmController;

import app.patient.PrescriptionPrintSettings;

import app.util.AppUtils;
import app.util.SubscriptionManager;

import com.google.android.material.datepicker.CalendarConstraints;
import com.google.android.material.datepicker.CompositeDateValidator;
import com.google.android.material.datepicker.DateValidatorPointBackward;
import com.google.android.material.datepicker.DateValidatorPointForward;
import com.google.android.material.datepicker.MaterialDatePicker;
import com.google.android.material.datepicker.MaterialPickerOnPositiveButtonClickListener;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.zxing.WriterException;

import in.lanbemex.android.PDFManager.PDFPaymentReceiptPreviewActivity;
import in.lanbemex.android.PaymentLinkActivity;
import in.lanbemex.android.R;
import in.lanbemex.android.firebase.FirestoreManager;
import in.lanbemex.android.firebase.SyncFirestoreJobService;
import in.lanbemex.android.helper.LanbeMexException;

import io.realm.RealmList;
import io.realm.Realm;
import io.realm.Sort;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicReference;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence;
import uk.co.deanwild.materialshowcaseview.ShowcaseConfig;

/**
 * Implements the adapter's charge-change callback and the search dialog's selection callback, so
 * edits in the service list and choices made in the service and family dialogs both return to this
 * fragment and end in updateTotals.
 */
public class PaymentMasterFragment extends BaseFragment implements PaymentServiceListAdapter.ServiceChargeListener, BaseSearchDialog.SelectionListener {
    /**
     * These flags are static, so they are shared by every instance and outlive this fragment. Only
     * onPaymentTypeChanged writes them. onCreateView reads receptionistPayment to pre-select the
     * reception option, and showDatePicker reads it to refuse date changes.
     */
    public static boolean receptionistPayment;
    public static boolean partPayment;
    /**
     * Set true only by showUpiQr after a bitmap is drawn, and cleared by resetQrPreview and
     * onGenerateQrClick. savePayment reads it to decide whether to offer the payment-link button.
     */
    public static boolean qrGenerated;

    /**
     * Holds the visit's charges. Every reader casts the items to PaymentCharge, so no other
     * ListItem type may be stored here. onItemsSelected replaces the whole list with the service
     * dialog's result.
     */
    public List<ListItem> chargesList = new ArrayList<>();
    /**
     * Holds one FamilyCharge per relative whose latest invoice still shows a positive balance.
     * onCreateView builds it, the family dialog replaces it, and savePayment turns each entry into
     * a settling invoice.
     */
    public List<ListItem> familyChargesList = new ArrayList<>();
    public PaymentServiceListAdapter serviceAdapter;

    public View rootView;
    public TextView patientNameView;
    public EditText paymentDateInput;
    public TextView currentChargesView;
    public TextView previousBalanceView;
    public TextView totalPaymentView;
    public TextView paymentNoteView;
    public ExtendedFloatingActionButton addServicesFab;
    public ExtendedFloatingActionButton paymentLinkFab;
    public Spinner clinicSpinner;
    public LinearLayout familyBalanceLayout;
    public TextView familyBalanceCaption;
    public TextView familyBalanceView;

    /**
     * currentCharges is the sum of the charge rates, and previousUnpaid is the new balance on the
     * latest invoice. updateTotals derives the rest: totalDue = currentCharges + previousUnpaid,
     * and grandTotal = totalDue + familyBalanceAmount. Example: charges 300, previous 200, family
     * 150 give totalDue 500 and grandTotal 650. updateTotals also resets paymentAmount to
     * totalDue, and validatePayment overwrites it later.
     */
    public double currentCharges = 0;
    public double previousUnpaid = 0;
    public double totalDue = 0;
    public double familyBalanceAmount = 0;
    public double paymentAmount = 0;
    public double grandTotal = 0;

    public RadioGroup paymentTypeGroup;

    /**
     * The dialog opened most recently. onItemsSelected checks its runtime type to decide which
     * list a selection belongs to, and ignores the callback while this is null.
     */
    public BaseSearchDialog chargeDialog = null;

    public EditText paidAmountInput;
    public Button generateQrButton;
    public CheckBox discountCheckBox;
    public EditText discountInput;
    /**
     * totalDue minus the discount, but only when that is not negative; otherwise the discount
     * watcher leaves it at totalDue. It only applies while discountCheckBox is checked, which
     * every reader tests first.
     */
    public double discountedAmount = 0;
    public TextView afterDiscountLabel;
    public double discountValue = 0;
    public TextView afterDiscountView;
    public ImageView qrImageView;
    public LinearLayout qrLayout;
    public Patient patient = null;
    /**
     * Non-null means a payment has been saved for this screen, either loaded from the
     * "patientPaymentId" argument or set by savePayment. Print, share and the payment link all
     * require it.
     */
    public Invoice currentPayment = null;
    public TextView upiIdView;
    public Button makePaymentButton;
    public Button printPaymentButton;
    public Button sharePaymentButton;

    /**
     * Supplies the stored UPI ID through getQrCodeDuringPayment. An empty trimmed value means no
     * ID is stored locally, which sends fetchUpiQr to the remote reception config.
     */
    public PrescriptionPrintSettings upiConfig = null;
    /**
     * The patient's newest invoice by dateTime, captured once in onCreateView. It supplies
     * previousUnpaid, sets the earliest date the picker allows, and decides whether
     * onPaymentLinkClick can reuse an open link.
     */
    public Invoice previousPayment = null;
    public AppointmentGroup familyRecord = null;
    public RecyclerView serviceList;
    /**
     * The default clinic sits first, followed by the others, in the same order as the spinner
     * entries. This lets the spinner position index the list directly.
     */
    public final ArrayList<Clinic> clinicList = new ArrayList<Clinic>();
    public Clinic selectedClinic = null;
    /**
     * Provides the firebase UId, titled display name, country and clinic list that the QR,
     * payment-link and spinner code read.
     */
    public Doctor clinicSettings = null;
    public Realm realm;
    /**
     * The chosen payment date. It starts at now and only the date picker changes it. savePayment
     * stamps it on every invoice and charge it writes.
     */
    public Calendar paymentCalendar = Calendar.getInstance();


    private void onPaymentDateClick(View v) {
        showDatePicker();
    }

    private void onTotalPaymentClick(View v) {
        showChargesDetails();
    }

    /**
     * Runs on a worker thread started by onGenerateQrClick, so every view change is handed to
     * runOnUiThread. The remote reception config is consulted only when no UPI ID is stored
     * locally; a null config shows the hint and stops. Otherwise its "paymentQRCode" and
     * "doctorName" values replace the defaults held in the atomic references.
     */
    private void fetchUpiQr(String docFirebaseId, final ProgressDialogFragment pDialog, AtomicReference<Object> upiId, AtomicReference<Object> doctorName, double pAmount) {
        if (upiConfig.getQrCodeDuringPayment().trim().length() == 0) {
            DocumentSnapshot receptionAppConfig = FirestoreManager.getInstance().getReceptionAppConfig(docFirebaseId);
            if (receptionAppConfig == null) {
                getActivity().runOnUiThread(() -> {
                    showPaymentDetailsHint(pDialog);
                });
                return;
            } else {
                upiId.set(receptionAppConfig.getString("paymentQRCode"));
                doctorName.set(receptionAppConfig.getString("doctorName"));
            }
        }
        // Both values are cast to String. The ID is rejected when it is blank or has no "@": for
        // example, "clinicpay" fails while "clinic@bank" passes.
        String upiIdStr = upiId.get() == null ? "" : ((String) upiId.get());
        String doctorNameStr = ((String) doctorName.get());
        if (upiIdStr.trim().length() == 0 || !upiIdStr.contains("@")) {
            getActivity().runOnUiThread(() -> {
                showInvalidUpiDialog(upiIdStr, pDialog);
            });
        } else {
            getActivity().runOnUiThread(() -> {
                showUpiQr(upiIdStr, doctorNameStr, pAmount, pDialog);
            });
        }
    }

    /**
     * Clears the image and hides the QR image and UPI label, then marks that no QR is shown. Every
     * amount change calls this, so a QR code for an older amount never stays on screen.
     * pHideLayout also hides the whole QR section.
     */
    public final void resetQrPreview(boolean pHideLayout) {
        qrImageView.setImageResource(android.R.color.transparent);
        qrImageView.setVisibility(View.GONE);
        upiIdView.setVisibility(View.GONE);
        qrGenerated = false;
        if (pHideLayout)
            qrLayout.setVisibility(View.GONE);
    }

    /**
     * The QR code is for totalDue, or for discountedAmount when the discount box is checked;
     * family balances are not included. Example: totalDue 500 with a discount of 50 gives a QR
     * code for 450. The progress dialog cannot be cancelled, so the user cannot trigger a second
     * lookup while one is running.
     */
    private void onGenerateQrClick(View v) {
        //Added QR Code reset
        qrGenerated = false;
        double pAmount;

        if (discountCheckBox.isChecked()) {
            pAmount = discountedAmount;
        } else {
            pAmount = totalDue;
        }
        if (pAmount > 0) {
            if (pAmount > 0) {
                String docFirebaseId = clinicSettings.getFirebaseUId();
                AtomicReference<Object> doctorName = new AtomicReference<>(clinicSettings.getTitledDisplayName());
                AtomicReference<Object> upiId = new AtomicReference<>(upiConfig.getQrCodeDuringPayment().trim());
                final ProgressDialogFragment pDialog = ProgressDialogFragment.createWithMessage(getString(R.string.msg_please_wait_working));
                pDialog.setCancelable(false);
                pDialog.show(getParentFragmentManager());
                // The lambda below needs an effectively final copy of the amount chosen above.
                double finalPAmount = pAmount;
                AsyncTask.execute(() -> {
                    fetchUpiQr(docFirebaseId, pDialog, upiId, doctorName, finalPAmount);
                });
            }
        } else {
            // When nothing is due, the whole QR section is hidden rather than showing a code for
            // zero.
            qrImageView.setImageResource(android.R.color.transparent);
            qrImageView.setVisibility(View.GONE);
            qrLayout.setVisibility(View.GONE);
            upiIdView.setVisibility(View.GONE);
        }
    }

    /**
     * A discount is refused when totalDue is 0. Unchecking the box calls this listener again with
     * isChecked false, which hides the input. Unchecking keeps the typed discount and
     * discountedAmount; they are simply ignored while the box is off. The QR preview is reset in
     * both directions because the payable amount may have changed.
     */
    private void onDiscountToggled(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            if (totalDue == 0) {
                Toast.makeText(getActivity(), R.string.msg_no_discount_zero_charges, Toast.LENGTH_SHORT).show();
                discountCheckBox.setChecked(false);
                return;
            }
            discountInput.setVisibility(View.VISIBLE);
            discountInput.setHint(R.string.prompt_enter_discount);
            discountInput.requestFocus();
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(discountInput, InputMethodManager.SHOW_IMPLICIT);
        } else {
            discountInput.setVisibility(View.GONE);
            discountInput.setHint("");
            afterDiscountView.setVisibility(View.GONE);
            afterDiscountLabel.setVisibility(View.GONE);
        }
        resetQrPreview(false);
    }

    /**
     * Part and reception payments are allowed only when the payment date is today. The dates are
     * compared as dd-MMM-yyyy strings, so time of day is ignored. clearCheck calls this listener
     * again with -1, which matches none of the branches below, so the static flags keep their
     * earlier values.
     */
    private void onPaymentTypeChanged(SimpleDateFormat dateFormat, RadioGroup pPaymentTypeGroup, int checkedId) {
        if (checkedId == R.id.radioButtonPartPayment || checkedId == R.id.radioButtonReceptionistPayment) {
            //Check date for other than today
            long today = Calendar.getInstance().getTimeInMillis();
            String currentDate = dateFormat.format(today);
            String paymentDate = paymentDateInput.getText().toString();
            if (!paymentDate.equals(currentDate)) {
                Toast.makeText(getActivity(), "Option not available for old date", Toast.LENGTH_SHORT).show();
                paymentTypeGroup.clearCheck();
                paidAmountInput.setVisibility(View.GONE);
                paidAmountInput.setText("0");
                paidAmountInput.setHint("");
                return;
            }
        }
        // Each branch sets both static flags, so at most one of them is true after any selection.
        if (checkedId == R.id.radioButtonFullPayment) {
            receptionistPayment = false;
            partPayment = false;
            paidAmountInput.setVisibility(View.GONE);
            paidAmountInput.setHint("");
        } else if (checkedId == R.id.radioButtonPartPayment) {
            receptionistPayment = false;
            partPayment = true;
            paidAmountInput.setVisibility(View.VISIBLE);
            paidAmountInput.setHint(R.string.prompt_new_payment);
            paidAmountInput.requestFocus();
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(paidAmountInput, InputMethodManager.SHOW_IMPLICIT);
        } else if (checkedId == R.id.radioButtonReceptionistPayment) {
            // The paid field is set to "0", so validatePayment parses 0 as paymentAmount and the
            // saved invoice keeps the whole due amount as its new balance.
            receptionistPayment = true;
            partPayment = false;
            paidAmountInput.setVisibility(View.GONE);
            paidAmountInput.setText("0");
            paidAmountInput.setHint("");
        }
    }


    /**
     * The current selection is passed so the dialog opens with it pre-checked; the result comes
     * back through onItemsSelected. The Serializable cast requires the list in chargesList to be
     * serializable at runtime.
     */
    private void onAddServicesClick(View v) {
        FragmentManager fm = getFragmentManager();
        chargeDialog = new ServiceListFragment();
        chargeDialog.setSelectionListener(this);
        if (chargesList != null && chargesList.size() > 0) {
            Bundle b = new Bundle();
            b.putSerializable(BaseSearchDialog.listTag, (Serializable) chargesList);
            chargeDialog.setArguments(b);
        }
        chargeDialog.show(fm, "C_DIALOG");
    }

    private void onMakePaymentClick(View v) {
        // validatePayment runs first because it sets paymentAmount, which savePayment writes into
        // the invoice.
        if (!validatePayment(false))
            return;

        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(makePaymentButton.getWindowToken(), 0);
        // The generic prompt is used only when no payment type is checked; savePayment then
        // refuses with its own message.
        String alertText = getString(R.string.msg_save_payment) + " " + patient.getPatientName() + "?";
        if (paymentTypeGroup.getCheckedRadioButtonId() == R.id.radioButtonFullPayment)
            alertText = String.format(Locale.getDefault(), "You are accepting Full Payment from %s. Proceed?", patient.getPatientName());
        else if (paymentTypeGroup.getCheckedRadioButtonId() == R.id.radioButtonPartPayment)
            alertText = String.format(Locale.getDefault(), "You are accepting Part Payment from %s. Remaining amount will keep showing as Balance. Proceed?", patient.getPatientName());
        else if (paymentTypeGroup.getCheckedRadioButtonId() == R.id.radioButtonReceptionistPayment)
            alertText = "Your Reception staff will accept this payment. Till then the amount will keep showing as Balance. Proceed?";

        new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.title_lanbemex_for_android))
                .setIcon(R.mipmap.ic_launcher)
                .setMessage(alertText)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.action_yes), (dialog, which) -> {
                    // Passing false keeps the check for an active payment link inside savePayment.
                    savePayment(false);
                })
                .setNegativeButton(getString(R.string.action_no), null)
                .show();
    }

    /**
     * Does nothing until a payment is saved. A payment without a receipt opens the receipt dialog;
     * one that has a receipt generates the report directly.
     */
    private void onPrintClick(View v) {
        if (currentPayment != null) {
            //Show custom print options
            if (currentPayment.getReceipt() == null) {
                PaymentReceiptDialog paymentReceiptDialog = new PaymentReceiptDialog(getActivity(), realm, patient, currentPayment, true);
                paymentReceiptDialog.show2();
            } else {
                ReceiptReport receiptReport = new ReceiptReport(getActivity(), patient, currentPayment);
                receiptReport.generate();
            }
        }
    }

    private void onShareClick(View v) {
        showShareDialog();
    }

    private void onChargesDetailsClick(View v) {
        showChargesDetails();
    }

    /**
     * Only premium users can proceed. The first branch reopens the latest invoice's unpaid link
     * when nothing new has been charged: with previousUnpaid 400 and currentCharges 0, totalDue is
     * also 400, so no new payment is created. Otherwise the payment is saved first if needed, with
     * validatePayment(true) capping the due amount at 1000.
     */
    private void onPaymentLinkClick(View v) {

        if (!SubscriptionManager.getInstance().isPremium())
            return;
        //If Payment link already exists for this patient
        //Had payment during this visit
        //Go to Payment link activity, but do not add new payment
        if (previousUnpaid == totalDue && previousPayment != null &&
                previousPayment.getPaymentAccount() != null &&
                previousPayment.getPaymentAccount().getCode() != null &&
                !previousPayment.getPaymentAccount().isActive()) {
            Intent paymentIntent = new Intent(getActivity(), PaymentLinkActivity.class);
            paymentIntent.putExtra("patientId", patient.getUpdatedAtValue());
            paymentIntent.putExtra("patientPaymentId", previousPayment.getLocalId());
            startActivity(paymentIntent);
        } else {
            //If Payment link does not exist for this patient
            //Did not have payment during this visit
            //Validate if there is due payment amount
            if (currentPayment == null) {
                if (!validatePayment(true))
                    return;
                // A failed save, or the active-link dialog, returns here so no link is opened for
                // an unsaved payment.
                if (!savePayment(false))
                    return;
            }
            // This is the same 1000 limit that validatePayment(true) applies to totalDue, now
            // checked against a payment that has already been saved.
            if (currentPayment.getPaidAmount() > 1000) {
                Toast.makeText(getActivity(), getString(R.string.label_payment_higher_value), Toast.LENGTH_SHORT).show();
            } else {
                Intent paymentIntent = new Intent(getActivity(), PaymentLinkActivity.class);
                paymentIntent.putExtra("patientId", patient.getUpdatedAtValue());
                paymentIntent.putExtra("patientPaymentId", currentPayment.getLocalId());
                startActivity(paymentIntent);
            }
        }
    }

    /**
     * The patient and family ids are always passed; the earlier selection is added only when it is
     * not empty, so the dialog starts fresh the first time.
     */
    private void onFamilyBalanceClick(View v) {
        FragmentManager fm = getFragmentManager();
        chargeDialog = new FamilyMemberSelectionFragment();
        chargeDialog.setSelectionListener(this);
        Bundle b = new Bundle();
        if (familyChargesList != null && familyChargesList.size() > 0) {
            b.putSerializable(BaseSearchDialog.listTag, (Serializable) familyChargesList);
        }
        b.putLong("patientId", patient.getUpdatedAtValue());
        b.putLong("familyId", patient.getFirebaseIndexedId());
        chargeDialog.setArguments(b);
        chargeDialog.show(fm, "C_DIALOG");
    }

    //Show the invalid UPI ID message
    private void showInvalidUpiMessage(String upiIdStr, final ProgressDialogFragment pDialog) {
        resetQrPreview(true);
        String msg = String.format(getString(R.string.msg_incorrect_upi_id), upiIdStr);
        pDialog.dismiss();
        new AlertDialog.Builder(getActivity(), R.style.CustomDialogStyle)
                .setTitle(R.string.label_payment_details)
                .setMessage(msg)
                .setPositiveButton(R.string.action_close, null)
                .create()
                .show();
    }

    /**
     * Unlike fetchUpiQr, this always queries the remote reception config, even when an ID is
     * stored locally, so tapping the UPI label refreshes the stored ID. No amount is involved and
     * no QR code is drawn.
     */
    private void onUpiIdClick(View v) {
        String docFirebaseId = clinicSettings.getFirebaseUId();
        AtomicReference<Object> doctorName = new AtomicReference<>(clinicSettings.getTitledDisplayName());
        AtomicReference<Object> upiId = new AtomicReference<>(upiConfig.getQrCodeDuringPayment().trim());
        final ProgressDialogFragment pDialog = ProgressDialogFragment.createWithMessage(getString(R.string.msg_please_wait_working));
        pDialog.setCancelable(false);
        pDialog.show(getParentFragmentManager());
        AsyncTask.execute(() -> {
            DocumentSnapshot receptionAppConfig = FirestoreManager.getInstance().getReceptionAppConfig(docFirebaseId);
            if (receptionAppConfig == null) {
                getActivity().runOnUiThread(() -> {
                    showPaymentDetailsHint(pDialog);
                });
                return;
            } else {
                upiId.set(receptionAppConfig.getString("paymentQRCode"));
                doctorName.set(receptionAppConfig.getString("doctorName"));
            }
            String upiIdStr = ((String) upiId.get());
            String doctorNameStr = ((String) doctorName.get());
            if (upiIdStr.trim().length() == 0 || !upiIdStr.contains("@")) {
                getActivity().runOnUiThread(() -> {
                    showInvalidUpiMessage(upiIdStr, pDialog);
                });
            } else {
                getActivity().runOnUiThread(() -> {
                    onUpiIdResolved(pDialog, upiIdStr);
                });
            }
        });
    }

    //Auto fetch UPI ID and display on screen
    private void onUpiIdResolved(ProgressDialogFragment pDialog, String upiIdStr) {
        // The progress dialog closes first. The ID is written back, and the label updated, only
        // when it differs from the stored one.
        pDialog.dismiss();
        if (!upiConfig.getQrCodeDuringPayment().equals(upiIdStr)) {
            upiConfig.setQrCodeDuringPayment(upiIdStr);
            RealmController.getInstance().savePrescriptionPrintSettings(upiConfig);
            upiIdView.setText(String.format(getString(R.string.msg_upi_id), upiIdStr));
        }
    }

    /**
     * Closes the progress dialog and hides the QR section. Only receptionists get the explanatory
     * dialog; other users simply see the section disappear.
     */
    private void showPaymentDetailsHint(final ProgressDialogFragment pDialog) {
        resetQrPreview(true);
        pDialog.dismiss();
        if (AppUtils.isReceptionist()) {
            new AlertDialog.Builder(getActivity(), R.style.CustomDialogStyle)
                    .setTitle(R.string.label_payment_details)
                    .setMessage(R.string.msg_enable_show_qrcode_at_payment)
                    .setPositiveButton(R.string.action_close, null)
                    .create()
                    .show();
        }
    }

    /**
     * Stores the resolved ID so later taps skip the remote lookup. The URI puts in the payee ID,
     * payee name, INR currency and amount. The amount is appended as a Java double, so 450 becomes
     * "am=450.0".
     */
    private void showUpiQr(String upiIdStr, String doctorNameStr, double pAmount, final ProgressDialogFragment pDialog) {
        //Save UPI ID for future use
        if (!upiConfig.getQrCodeDuringPayment().equals(upiIdStr)) {
            upiConfig.setQrCodeDuringPayment(upiIdStr);
            RealmController.getInstance().savePrescriptionPrintSettings(upiConfig);
        }
        //Dynamic QR code for UPI
        String upiString = "upi://pay?pa=" + upiIdStr
                + "&pn=" + doctorNameStr
                + "&cu=INR&am=" + pAmount;
        com.google.zxing.qrcode.QRCodeWriter qrEncoder = new com.google.zxing.qrcode.QRCodeWriter();
        try {
            // Each cell of the 512 by 512 matrix becomes one pixel: black when the cell query
            // returns true, white otherwise. RGB_565 is enough because only these two colours are
            // used.
            com.google.zxing.common.BitMatrix bitMatrix = qrEncoder.encode(upiString, com.google.zxing.BarcodeFormat.QR_CODE, 512, 512);
            int width = bitMatrix.getWidth();
            int height = bitMatrix.getHeight();
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
            for (int x = 0; x < width; x++) {
                for (int y = 0; y < height; y++) {
                    // Set pixel color in position x and y
                    bitmap.setPixel(x, y, bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE);
                }
            }
            // Set bitmap in image view
            qrImageView.setImageBitmap(bitmap);
            qrImageView.setVisibility(View.VISIBLE);
            upiIdView.setText(String.format(getString(R.string.msg_upi_id), upiIdStr));
            upiIdView.setVisibility(View.VISIBLE);
            qrGenerated = true;
        } catch (WriterException e) {
            e.printStackTrace();
        } finally {
            pDialog.dismiss();
        }
    }

    /**
     * Used by the QR generation path. It hides the whole QR section, closes the progress dialog
     * and shows the rejected ID.
     */
    private void showInvalidUpiDialog(String upiIdStr, final ProgressDialogFragment pDialog) {
        resetQrPreview(true);
        String msg = String.format(getString(R.string.msg_incorrect_upi_id), upiIdStr);
        pDialog.dismiss();
        new AlertDialog.Builder(getActivity(), R.style.CustomDialogStyle)
                .setTitle(R.string.label_payment_details)
                .setMessage(msg)
                .setPositiveButton(R.string.action_close, null)
                .create()
                .show();
    }

    /**
     * The payment date is moved to the picked day, and the tag keeps the AppUtils.dateToInt form
     * of it. A date other than today forces the full-payment option; that setChecked goes through
     * onPaymentTypeChanged, which clears both static flags.
     */
    private void onPaymentDateSelected(Calendar today, Long aLong) {
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        utc.setTimeInMillis(aLong);
        paymentCalendar.clear();
        paymentCalendar.set(utc.get(Calendar.YEAR), utc.get(Calendar.MONTH), utc.get(Calendar.DAY_OF_MONTH));
        SimpleDateFormat format = new SimpleDateFormat("dd-MMM-yyyy");
        String formattedDate = format.format(paymentCalendar.getTime());
        paymentDateInput.setText(formattedDate);
        paymentDateInput.setTag(AppUtils.dateToInt(paymentCalendar.getTime()));
        String currentDate = format.format(today.getTimeInMillis());
        if (!formattedDate.equals(currentDate)) {
            ((RadioButton) rootView.findViewById(R.id.radioButtonFullPayment)).setChecked(true);
            Toast.makeText(getActivity(), "Only full Payment can be accepted while entering backdated payment", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The user chose to continue despite an active link, so the save skips the link check.
     */
    private void onProceedPayment(DialogInterface dialog, int which) {
        savePayment(true);
    }

    /**
     * The patient comes from the "PatientId" long and is required: when it is not found, onCreate
     * returns before loading any payment. A non-zero "patientPaymentId" reloads a payment saved
     * earlier, which savePayment also writes under that key.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        long pid = getArguments().getLong("PatientId", 0);
        patient = RealmController.getInstance().getPatientById(pid);
        if (patient == null) {
            getActivity().finish();
            return;
        }
        long paymentId = getArguments().getLong("patientPaymentId", 0);
        if (paymentId != 0) {
            currentPayment = RealmController.getInstance().getBillById(paymentId);
        }
        setRetainInstance(true);
    }

    /**
     * Order matters here. previousUnpaid and the family balances are computed before updateTotals,
     * and upiConfig and clinicSettings are loaded before the total's text watcher is attached.
     * updateTotals sets that text, so the watcher fires straight away and reads both values.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_new_payment, container, false);
        realm = RealmController.getInstance().getRealm();
        realm.refresh();
        clinicSettings = RealmController.getInstance().getDoctor();


        // With no invoices, previousPayment stays null and previousUnpaid stays 0.
        if (patient.getAppointmentList() != null && patient.getAppointmentList().size() > 0) {
            //Apply sorting first
            //Then take the most recent one
            previousPayment = patient.getAppointmentList()
                    .sort("dateTime", Sort.DESCENDING).first();
            previousUnpaid = previousPayment.getNewBalance();
        }

        // Each relative's newest invoice is checked, skipping the patient by comparing
        // getUpdatedAtValue. Only positive balances count: relatives owing 100 and 50 give
        // familyBalanceAmount 150 and two FamilyCharge entries. Each display name is the
        // getProfileImage text followed by the two-decimal amount.
        if (patient.getFirebaseIndexedId() > 0 && familyRecord == null) {
            familyRecord = RealmController.getInstance().getFamilyGroupById(patient.getFirebaseIndexedId());
            for (Patient relative : familyRecord.getAppointments()) {
                if (relative.getUpdatedAtValue() == patient.getUpdatedAtValue())
                    continue;
                if (relative.getAppointmentList() != null && relative.getAppointmentList().size() > 0) {
                    Invoice payment = relative.getAppointmentList()
                            .sort("dateTime", Sort.DESCENDING).first();
                    if (payment.getNewBalance() > 0) {
                        familyBalanceAmount += payment.getNewBalance();
                        FamilyCharge charge = new FamilyCharge();
                        charge.setPatientId(relative.getUpdatedAtValue());
                        charge.setPatientName(relative.getPatientName());
                        charge.setDisplayName(String.format(Locale.getDefault(), "%s %s",
                                RealmController.getInstance().getConfig().findDoctor().getAddress(),
                                AppUtils.getTwoDecimalFormat().format(payment.getNewBalance())
                        ));
                        charge.setEditable(true);
                        charge.setAmount(payment.getNewBalance());
                        charge.setPatient(relative);
                        familyChargesList.add(charge);
                    }
                }
            }
        }

        patientNameView = (TextView) rootView.findViewById(R.id.textViewPatientName);
        patientNameView.setText(patient.getPatientName());
        // Loaded here because the total's text watcher below reads it.
        upiConfig = RealmController.getInstance().getPrescriptionPrintSettings();

        paymentDateInput = (EditText) rootView.findViewById(R.id.editTextChargesPaymentDate);
        // The same format is passed to the payment-type listener, so both date comparisons use
        // identical strings.
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy");
        String currentDate = dateFormat.format(paymentCalendar.getTime());
        paymentDateInput.setText(currentDate);
        paymentDateInput.setOnClickListener(v -> {
            onPaymentDateClick(v);
        });

        currentChargesView = (TextView) rootView.findViewById(R.id.textViewCurrentCharges);
        previousBalanceView = (TextView) rootView.findViewById(R.id.textViewPreviousBalance);
        familyBalanceCaption = (TextView) rootView.findViewById(R.id.textViewCaptionFamilyBalance);
        familyBalanceView = (TextView) rootView.findViewById(R.id.textViewFamilyBalance);
        totalPaymentView = (TextView) rootView.findViewById(R.id.textViewTotalPayment);
        afterDiscountLabel = (TextView) rootView.findViewById(R.id.textViewAfterDiscountLabel);
        afterDiscountLabel.setVisibility(View.GONE);
        afterDiscountView = (TextView) rootView.findViewById(R.id.textViewAfterDiscount);
        afterDiscountView.setVisibility(View.GONE);
        totalPaymentView.setSelected(true);

        qrImageView = (ImageView) rootView.findViewById(R.id.imagePaymentQRCode);
        qrLayout = (LinearLayout) rootView.findViewById(R.id.layoutPaymentQRCode);
        upiIdView = (TextView) rootView.findViewById(R.id.textUPIID);
        // The QR section is shown only when a UPI ID is stored, the amount is positive and the
        // clinic country is India. The preview is reset on every change, so the user must
        // regenerate the code after any total change.
        totalPaymentView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String displayNameAmount = s.toString();
                if (upiConfig.getQrCodeDuringPayment().trim().length() != 0 && displayNameAmount.trim().length() != 0) {
                    // The text is "<currency> <amount>"
                    String displayAmountString = displayNameAmount.substring(displayNameAmount.indexOf(" ") + 1);
                    if (displayAmountString.trim().length() == 0) {
                        resetQrPreview(true);
                    } else {
                        double pAmount = Double.parseDouble(displayAmountString);
                        if (pAmount > 0) {
                            resetQrPreview(true);
                            if(clinicSettings.getCountry().equalsIgnoreCase("India")) {
                                qrLayout.setVisibility(View.VISIBLE);
                            }
                        } else {
                            resetQrPreview(true);
                        }
                    }
                } else {
                    resetQrPreview(true);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        generateQrButton = (Button) rootView.findViewById(R.id.buttonGeneratePaymentQR);

        discountInput = (EditText) rootView.findViewById(R.id.editTextDiscountAmount);
        discountInput.setVisibility(View.GONE);
        //Handle discount text changes
        discountInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                afterDiscountView.setVisibility(View.GONE);
                afterDiscountLabel.setVisibility(View.GONE);
                discountedAmount = totalDue;
                discountValue = 0;
                String value = s.toString();
                if (value.trim().length() == 0) {
                    value = "0";
                }
                discountValue = Double.parseDouble(value);
                if (discountValue > 0 && totalDue > 0) {
                    double afterDiscount = totalDue - discountValue;
                    if (afterDiscount >= 0) {
                        afterDiscountView.setText(String.valueOf(afterDiscount));
                        afterDiscountView.setVisibility(View.VISIBLE);
                        afterDiscountLabel.setVisibility(View.VISIBLE);
                        discountedAmount = afterDiscount;
                        resetQrPreview(true);
                        if (upiConfig.getQrCodeDuringPayment().trim().length() > 0 && clinicSettings.getCountry().equalsIgnoreCase("India")) {
                            qrLayout.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (discountCheckBox.isChecked())
                            afterDiscountView.setText(String.valueOf(totalDue));
                        else
                            afterDiscountView.setVisibility(View.GONE);
                        resetQrPreview(true);
                    }
                } else {
                    if (discountCheckBox.isChecked())
                        afterDiscountView.setText(String.valueOf(totalDue));
                    else {
                        afterDiscountView.setVisibility(View.GONE);
                        afterDiscountLabel.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // This lookup comes after the discount watcher is attached; that works because the watcher
        // only reads the checkbox when the text changes later.
        discountCheckBox = (CheckBox) rootView.findViewById(R.id.checkBoxPaymentDiscount);

        paidAmountInput = (EditText) rootView.findViewById(R.id.editTextPaidAmount);
        paidAmountInput.setVisibility(View.GONE);

        paymentTypeGroup = (RadioGroup) rootView.findViewById(R.id.radioGroupPaymentType);
        // The listener is registered before the programmatic check below, so restoring the static
        // reception choice goes through onPaymentTypeChanged. The date is still today at this
        // point, so the check passes.
        paymentTypeGroup.setOnCheckedChangeListener((pPaymentTypeGroup, checkedId) -> {
            onPaymentTypeChanged(dateFormat, pPaymentTypeGroup, checkedId);
        });
        if (receptionistPayment)
            ((RadioButton) rootView.findViewById(R.id.radioButtonReceptionistPayment)).setChecked(true);

        serviceList = (RecyclerView) rootView.findViewById(R.id.payment_service_list);
        // Needs serviceList to be assigned first because setupServiceList attaches the layout
        // manager and adapter to it.
        setupServiceList();

        addServicesFab = (ExtendedFloatingActionButton) rootView.findViewById(R.id.fab);
        paymentLinkFab = (ExtendedFloatingActionButton) rootView.findViewById(R.id.fabPaymentLink);
        // The link button starts hidden; only savePayment can show it, once the conditions for an
        // online link are met.
        paymentLinkFab.setVisibility(View.GONE);
        if (!SubscriptionManager.getInstance().isPremium())
            paymentLinkFab.setVisibility(View.GONE);

        makePaymentButton = (Button) rootView.findViewById(R.id.btnMakePayment);
        printPaymentButton = (Button) rootView.findViewById(R.id.btnPrintPayment);
        sharePaymentButton = (Button) rootView.findViewById(R.id.btnSharePayment);
        upiIdView.setOnClickListener(v -> {
            onUpiIdClick(v);
        });
        generateQrButton.setOnClickListener(v -> {
            onGenerateQrClick(v);
        });
        totalPaymentView.setOnClickListener(v -> {
            onTotalPaymentClick(v);
        });
        discountCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            onDiscountToggled(buttonView, isChecked);
        });
        addServicesFab.setOnClickListener(v -> {
            onAddServicesClick(v);
        });
        makePaymentButton.setOnClickListener(v -> {
            onMakePaymentClick(v);
        });
        printPaymentButton.setOnClickListener(v -> {
            onPrintClick(v);
        });
        sharePaymentButton.setOnClickListener(v -> {
            onShareClick(v);
        });
        AppCompatTextView textViewChargedDetails = rootView.findViewById(R.id.textViewChargedDetails);
        textViewChargedDetails.setOnClickListener(v -> {
            onChargesDetailsClick(v);
        });
        paymentLinkFab.setOnClickListener(v -> {
            onPaymentLinkClick(v);
        });

        paymentNoteView = (TextView) rootView.findViewById(R.id.textViewPaymentNote);
        paymentNoteView.setVisibility(View.VISIBLE);
        clinicSpinner = rootView.findViewById(R.id.spinnerClinicList);
        familyBalanceLayout = rootView.findViewById(R.id.layoutFamilyBalance);
        // Without a family id, no relatives were scanned, so the family row and caption are
        // hidden.
        if (patient.getFirebaseIndexedId() <= 0) {
            familyBalanceCaption.setVisibility(View.GONE);
            familyBalanceLayout.setVisibility(View.GONE);
        }
        familyBalanceLayout.setOnClickListener(v -> {
            onFamilyBalanceClick(v);
        });

        // These calls come last because they need every view found. setupClinicSpinner also sets
        // selectedClinic, which savePayment dereferences.
        updateTotals();
        setupClinicSpinner();
        showAddServicesTutorial();
        return rootView;
    }

    /**
     * Builds a sequence keyed "ADD_PAYMENT_SERVICES", anchored on the add-services button, with
     * the hint and got-it strings. The config gets the 500 value before the sequence takes it.
     */
    public final void showAddServicesTutorial() {

        ShowcaseConfig config = new ShowcaseConfig();
        config.setDelay(500L);

        MaterialShowcaseSequence sequence = new MaterialShowcaseSequence(getActivity(), "ADD_PAYMENT_SERVICES");
        sequence.setConfig(config);
        sequence.addSequenceItem(addServicesFab, getString(R.string.hint_add_payment_services), getString(R.string.action_got_it));
        sequence.start();
    }

    /**
     * Runs on every resume, so the link button and the reception option are hidden again even if
     * savePayment had shown the button before the user left the screen.
     */
    @Override
    public void onResume() {
        super.onResume();
        paymentLinkFab.setVisibility(View.GONE);
        RadioButton button = paymentTypeGroup.findViewById(R.id.radioButtonReceptionistPayment);
        button.setVisibility(View.GONE);
    }

    @Override
    public void onChargeChanged(int position, double value) {
        PaymentCharge galleryCaption = (PaymentCharge) chargesList.get(position);
        ClinicSettings config = RealmController.getInstance().getConfig();
        galleryCaption.setRate(value);
        galleryCaption.setDisplayName(config.findDoctor().getAddress() + " " + AppUtils.roundHalfUp(2, value));
        double chargeTotal = 0;
        for (ListItem item : chargesList) {
            chargeTotal += ((PaymentCharge) item).getRate();
        }
        currentCharges = chargeTotal;
        updateTotals();
    }

    /**
     * The type of chargeDialog shows which dialog produced the list. Services replace chargesList,
     * push the new rows to the adapter and hide the empty-state note. A family selection replaces
     * familyChargesList and re-sums the amounts; an empty family selection gives 0, which lets
     * updateTotals show part payment again.
     */
    @Override
    public void onItemsSelected(List<ListItem> pChargesList) {

        if (chargeDialog == null)
            return;
        if (chargeDialog instanceof ServiceListFragment) {
            chargesList = pChargesList;
            double chargeTotal = 0;
            List<PaymentCharge> selectedServices = new ArrayList<>();
            for (ListItem item : pChargesList) {
                PaymentCharge mappedVistCharge = (PaymentCharge) item;
                selectedServices.add(mappedVistCharge);
                chargeTotal += mappedVistCharge.getRate();
            }
            currentCharges = chargeTotal;
            serviceAdapter.setServices(selectedServices);
            serviceAdapter.notifyDataSetChanged();
            updateTotals();
            if (pChargesList.size() > 0)
                paymentNoteView.setVisibility(View.GONE);
            else
                paymentNoteView.setVisibility(View.VISIBLE);
        } else if (chargeDialog instanceof FamilyMemberSelectionFragment) {
            familyChargesList = pChargesList;
            familyBalanceAmount = 0;
            for (ListItem item : pChargesList) {
                FamilyCharge mappedVistCharge = (FamilyCharge) item;
                familyBalanceAmount += mappedVistCharge.getAmount();
            }
            updateTotals();
        }
    }

    //Don't let user change date if another day payment exists
    public final void showDatePicker() {
        if (familyBalanceAmount > 0) {
            Toast.makeText(getActivity(), "This patient has Family balance. Cannot change date.", Toast.LENGTH_SHORT).show();
            return;
        }
        //Do not let user to change paymentdate if Part payment was accepted
        if (paymentTypeGroup.getCheckedRadioButtonId() == R.id.radioButtonPartPayment) {
            Toast.makeText(getActivity(), "Cannot change date for Part Payment.", Toast.LENGTH_SHORT).show();
            return;
        }
        //Do not let user change payment date if receptionist payment was accepted
        if (receptionistPayment) {
            Toast.makeText(getActivity(), "Cannot change date for Reception based Payment.", Toast.LENGTH_SHORT).show();
            return;
        }

        // Midnight values are used so the limits and the "today" comparison ignore the current
        // time of day.
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.set(Calendar.HOUR_OF_DAY, 0);
        tomorrow.set(Calendar.MINUTE, 0);
        tomorrow.set(Calendar.SECOND, 0);
        tomorrow.set(Calendar.MILLISECOND, 0);
        tomorrow.add(Calendar.DATE, 1);
        Calendar patientCal = Calendar.getInstance();
        //Limit Min and Max Date by last date
        CalendarConstraints.Builder constraintBuilder = new CalendarConstraints.Builder();
        ArrayList<CalendarConstraints.DateValidator> list = new ArrayList<>();
        if (previousPayment == null) {
            patientCal.add(Calendar.DAY_OF_YEAR, -365);
            CalendarConstraints.DateValidator min = DateValidatorPointForward.from(patientCal.getTimeInMillis());
            CalendarConstraints.DateValidator max = DateValidatorPointBackward.before(tomorrow.getTimeInMillis());
            list.add(min);
            list.add(max);
        } else {
            //Show error if last date was today
            SimpleDateFormat format = new SimpleDateFormat("dd-MMM-yyyy");
            String lastDate = format.format(previousPayment.getDateTime());
            String todayDate = format.format(today.getTimeInMillis());
            // A payment already made today leaves no earlier day after the last invoice to move
            // to.
            if (lastDate.equals(todayDate)) {
                Toast.makeText(getActivity(), "This patient's last payment was today. Cannot change date.", Toast.LENGTH_SHORT).show();
                return;
            }
            patientCal.setTime(new Date(previousPayment.getDateTime()));
            CalendarConstraints.DateValidator min = DateValidatorPointForward.from(patientCal.getTimeInMillis());
            CalendarConstraints.DateValidator max = DateValidatorPointBackward.before(tomorrow.getTimeInMillis());
            list.add(min);
            list.add(max);
        }
        // The forward and backward validators are combined so that both the lower and upper limits
        // apply.
        constraintBuilder.setValidator(CompositeDateValidator.allOf(list));
        MaterialDatePicker datePicker =
                MaterialDatePicker.Builder.datePicker()
                        .setCalendarConstraints(constraintBuilder.build())
                        .setSelection(new Date().getTime()).build();
        // today is passed through so onPaymentDateSelected compares against the same day that set
        // the limits.
        datePicker.addOnPositiveButtonClickListener((MaterialPickerOnPositiveButtonClickListener<Long>) selection -> {
            onPaymentDateSelected(today, selection);
        });
        datePicker.show(getFragmentManager(), "PaymentMasterFragment");
    }

    /**
     * Returns true only after every write has finished. Unless pAllowMultiple is set, an unpaid
     * link that has not expired blocks the save and offers a Proceed option that calls back with
     * true. The newest invoice is looked up again here rather than reusing previousPayment.
     */
    public final boolean savePayment(boolean pAllowMultiple) {
        if (paymentTypeGroup.getCheckedRadioButtonId() == -1) {
            Toast.makeText(getActivity(), "Please select Payment Type", Toast.LENGTH_SHORT).show();
            return false;
        }
        //Show dialog when there is pending payment link
        Invoice lastPayment = null;
        if (patient.getAppointmentList() != null && patient.getAppointmentList().size() > 0) {
            //Apply sorting first
            //Then take the most recent one
            lastPayment = patient.getAppointmentList()
                    .sort("dateTime", Sort.DESCENDING).first();
        }
        if (pAllowMultiple == false) {
            if (lastPayment != null && lastPayment.getPaymentAccount() != null) {
                // expiresAt is multiplied by 1000, so it is read as seconds and compared with the
                // current time in milliseconds.
                long paymentStatusExpiryTime = lastPayment.getPaymentAccount().getSortOrder() * 1000L;
                boolean isPaid = lastPayment.getPaymentAccount().isActive();
                String paymentExpiredAtString = AppUtils.formatDateTime(new Date(paymentStatusExpiryTime));
                boolean isPaymentExpired = System.currentTimeMillis() > paymentStatusExpiryTime;
                if (!isPaid && !isPaymentExpired) {
                    new AlertDialog.Builder(getActivity(), R.style.CustomDialogStyle)
                            .setCancelable(false)
                            .setTitle(R.string.text_pending_online_payment)
                            .setMessage(String.format(Locale.getDefault(), getString(R.string.text_payment_link_active_warning), paymentExpiredAtString))
                            .setPositiveButton(R.string.text_proceed, (dialog, which) -> {
                                onProceedPayment(dialog, which);
                            })
                            .setNegativeButton(R.string.action_cancel, null)
                            .create().show();
                    return false;
                }
            }
        }
        //Save a new payment
        try {
            // Each charge is stamped with the payment date, so backdated payments date their line
            // items the same way.
            RealmList<ServiceCharge2> applicableCharges = new RealmList<>();
            for (ListItem item : chargesList) {
                PaymentCharge mappedVistCharge = (PaymentCharge) item;
                ServiceCharge2 wrapperCharge = new ServiceCharge2();
                wrapperCharge.setService(mappedVistCharge.getTax());
                wrapperCharge.setApplicableCharges(mappedVistCharge.getRate());
                wrapperCharge.setUsageDateTime(paymentCalendar.getTimeInMillis());
                applicableCharges.add(wrapperCharge);
            }

            Invoice payment = new Invoice();
            payment.setLocalId(RealmController.getInstance().generateNextId(Invoice.class));
            payment.setDateTime(paymentCalendar.getTimeInMillis());
            payment.setPreviousBalance(previousUnpaid);
            payment.setCurrentTotal(currentCharges);
            payment.setPaidAmount(paymentAmount);
            // New balance is the payable amount minus what was paid. Example: totalDue 500 with a
            // 50 discount gives 450; a full payment of 450 leaves 0. A part payment of 200 without
            // a discount leaves 300.
            if (discountCheckBox.isChecked())
                payment.setNewBalance(discountedAmount - paymentAmount);
            else
                payment.setNewBalance(totalDue - paymentAmount);
            payment.setDiscountAmount(discountCheckBox.isChecked() ? discountValue : 0);
            payment.setParticulars(applicableCharges);
            // selectedClinic is set by setupClinicSpinner, which must have run first.
            payment.setClinicId(selectedClinic.getUploadedAt());
            // Everything from here up to the write at the end of the block happens inside the
            // transaction started by beginTransaction, including the relatives' invoices, the
            // VisitRecord and the receipt counter.
            realm.beginTransaction();
            payment = realm.copyToRealmOrUpdate(payment);
            if(patient.getAppointmentList()==null) {
                RealmList<Invoice> patientBillRealmList = new RealmList<>();
                patientBillRealmList.add(payment);
                patient.setAppointments(patientBillRealmList);
            }
            else {
                patient.getAppointmentList().add(payment);
            }

            // Every selected relative is settled in full: previous balance and paid amount both
            // equal the relative's balance, and the new balance is 0. Entries with no positive
            // balance are skipped.
            if (familyBalanceAmount > 0) {
                for (ListItem item : familyChargesList) {
                    FamilyCharge familyPayment = (FamilyCharge) item;
                    Patient relative = familyPayment.getPatient();
                    double relativeBalance = familyPayment.getAmount();
                    if (relativeBalance <= 0)
                        continue;
                    Invoice paymentNow = new Invoice();
                    paymentNow.setLocalId(RealmController.getInstance().generateNextId(Invoice.class));
                    paymentNow.setDateTime(paymentCalendar.getTimeInMillis());
                    paymentNow.setPreviousBalance(relativeBalance);
                    paymentNow.setCurrentTotal(0);
                    paymentNow.setPaidAmount(relativeBalance);
                    paymentNow.setNewBalance(0);
                    paymentNow.setParticulars(new RealmList<>());
                    paymentNow.setClinicId(selectedClinic.getUploadedAt());
                    relative.getAppointmentList().add(paymentNow);
                }
            }
            //Save VisitRecord
            VisitRecord visitRecord = realm.where(VisitRecord.class).equalTo("patient.updatedAt", patient.getUpdatedAtValue()).findFirst();
            if (visitRecord == null && payment.getNewBalance() != 0) {
                visitRecord = realm.createObject(VisitRecord.class, RealmController.getInstance().generateNextId(VisitRecord.class));
                visitRecord.setPatient(patient);
                visitRecord.setClinic(payment);
                visitRecord.setTimestamp(payment.getDateTime());
            } else if (visitRecord != null && payment.getNewBalance() == 0) {
                visitRecord.deleteFromRealm();
            } else if (visitRecord != null && payment.getNewBalance() != 0) {
                visitRecord.setClinic(payment);
                visitRecord.setTimestamp(payment.getDateTime());
            }

            //Save Receipt
            int todaysDate = AppUtils.dateToInt(new Date());
            Receipt receipt = realm.where(Receipt.class)
                    .equalTo("receiptNumber", AppUtils.getDeviceId())
                    .equalTo("status", todaysDate)
                    .findFirst();
            if (receipt == null) {
                receipt = realm.createObject(Receipt.class, RealmController.getInstance().generateNextId(Receipt.class));
                receipt.setReceiptNumberValue(AppUtils.getDeviceId());
                receipt.setStatusValue(todaysDate);
            }
            receipt.setClosedAtValue(receipt.getClosedAtValue() + 1);

            realm.commitTransaction();
            // currentPayment is set only after the write block finishes, so a failed save leaves
            // the screen editable and payment-dependent actions stay unavailable.
            currentPayment = payment;
            //Store the saved payment id in the arguments
            getArguments().putLong("patientPaymentId", currentPayment.getLocalId());
            Snackbar.make(rootView, getActivity().getResources().getString(R.string.msg_save_payment_success), Snackbar.LENGTH_SHORT).show();

            //Disable Form
            for (int x = 0; x < paymentTypeGroup.getChildCount(); x++) {
                paymentTypeGroup.getChildAt(x).setEnabled(false);
            }
            makePaymentButton.setVisibility(View.GONE);
            addServicesFab.setVisibility(View.GONE);
            printPaymentButton.setVisibility(View.VISIBLE);
            sharePaymentButton.setVisibility(View.VISIBLE);
            addServicesFab.setVisibility(View.GONE);
            if (paidAmountInput.getVisibility() == View.VISIBLE)
                paidAmountInput.setEnabled(false);
            //Online Payment only available in India
            if (AppUtils.isDoctor() && clinicSettings.getCountry().equalsIgnoreCase("India")) {
                Log.e("PaymentMasterFragment", "onCreate: Online Payment only available in India");
                SimpleDateFormat format = new SimpleDateFormat("dd-MMM-yyyy");
                String paymentDate = format.format(currentPayment.getDateTime());
                String todayDate = format.format(Calendar.getInstance().getTimeInMillis());
                if (!qrGenerated && currentPayment.getNewBalance() == 0 && paymentDate.equals(todayDate)) {
                    paymentLinkFab.setVisibility(View.VISIBLE);
                    paymentLinkFab.requestFocus();
                }
            } else {
                sharePaymentButton.requestFocus();
            }

            // Sync the saved payment to Firestore
            SyncFirestoreJobService.runSyncAsync(getActivity());
            return true;
        } catch (Exception e) {
            if (realm.isInTransaction())
                realm.cancelTransaction();
            e.printStackTrace();
            Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.msg_save_payment_failed), Toast.LENGTH_SHORT).show();
        }
        return false;
    }


    //rv init
    public final void setupServiceList() {
        PaymentCharge defaultService = null;
        if (chargesList == null || chargesList.size() == 0) {
            chargesList = new ArrayList<>();
            for (ServiceCharge service : RealmController.getInstance().getServices()) {
                if (service.getServiceNameValue().equals("Consultation Charges")) {
                    defaultService = new PaymentCharge();
                    defaultService.setServiceId(service.getServiceIdValue());
                    defaultService.setServiceName(service.getServiceNameValue());
                    defaultService.setDisplayName(String.format("%s %s",
                            RealmController.getInstance().getConfig().findDoctor().getAddress(), AppUtils.getTwoDecimalFormat().format(service.getServiceChargesValue())
                    ));
                    defaultService.setEditable(true);
                    defaultService.setRate(service.getServiceChargesValue());
                    defaultService.setTax(service);
                    chargesList.add(defaultService);
                    currentCharges += defaultService.getRate();
                }
            }
        }
        serviceList.setLayoutManager(new LinearLayoutManager(getActivity()));
        if (serviceAdapter == null) {
            List<PaymentCharge> applicableChargesList = new ArrayList<>();
            if (AppUtils.isDoctor() && defaultService != null)
                applicableChargesList.add(defaultService);
            serviceAdapter = new PaymentServiceListAdapter(getActivity(), applicableChargesList, this);
        }
        serviceList.setAdapter(serviceAdapter);
    }

    public void showChargesDetails() {
        if (getActivity() == null) {
            return;
        }
        ClinicSettings config = RealmController.getInstance().getConfig();
        StringBuilder stringBuilder = new StringBuilder();
        if (currentPayment != null && currentPayment.getParticulars().size() > 0) {
            stringBuilder.append("<b>This Visit Charges:</b><br/>");
            // This local list shadows the field, which is why the next branch iterates
            // this.chargesList explicitly.
            ArrayList<String> chargesList = new ArrayList<>();
            int index = 1;
            for (ServiceCharge2 charge : currentPayment.getParticulars()) {
                String string = String.format(Locale.getDefault(), "%d: %s for %s %.2f", index,
                        charge.getService().getServiceNameValue(), config.findDoctor().getAddress(), charge.getApplicableCharges());
                chargesList.add(string);
                index++;
            }
            stringBuilder.append(TextUtils.join("<br/>", chargesList));
            stringBuilder.append("<br/><br/>");
        } else if (chargesList != null && chargesList.size() > 0) {
            stringBuilder.append("<b>This Visit Charges (Unsaved):</b><br/>");
            ArrayList<String> chargesList = new ArrayList<>();
            int index = 1;
            for (ListItem charge : this.chargesList) {
                PaymentCharge paymentCharge = (PaymentCharge) charge;
                String string = String.format(Locale.getDefault(), "%d: %s for %s %.2f", index, paymentCharge.getTax().getServiceNameValue(),
                        config.findDoctor().getAddress(), paymentCharge.getRate());
                chargesList.add(string);
                index++;
            }
            stringBuilder.append(TextUtils.join("<br/>", chargesList));
            stringBuilder.append("<br/><br/>");
        }
        if (previousPayment != null &&
                previousPayment.getNewBalance() > 0 && previousPayment.getParticulars().size() > 0) {
            stringBuilder.append("<b>Previous Unpaid Charges:</b><br/>");
            List<String> chargesList = new ArrayList<>();
            int index = 1;
            for (ServiceCharge2 charge : previousPayment.getParticulars()) {
                String string = String.format(Locale.getDefault(), "%d: %s for %s%.2f", index,
                        charge.getService().getServiceNameValue(), config.findDoctor().getAddress(), charge.getApplicableCharges());
                chargesList.add(string);
                index++;
            }
            if (previousPayment.getPreviousBalance() > 0)
                chargesList.add(String.format(Locale.getDefault(), "%d: Previous Unpaid Balance for %s%.2f", chargesList.size() + 1,
                        config.findDoctor().getAddress(), previousPayment.getPreviousBalance()));

            stringBuilder.append(TextUtils.join("<br/>", chargesList));
            stringBuilder.append("<br/><br/>");
        }
        String message = stringBuilder.toString().isEmpty() ? "No Charges added yet." : stringBuilder.toString();
        new AlertDialog.Builder(getActivity(), R.style.CustomDialogStyle)
                .setTitle(R.string.label_payment_details)
                .setMessage(androidx.core.text.HtmlCompat.fromHtml(message, 0))
                .setPositiveButton(R.string.action_close, null)
                .create()
                .show();
    }

    /**
     * Offers two share options whose positions onShareOptionSelected maps to email and other apps.
     * getView forces black text and extra padding on each row.
     */
    public final void showShareDialog() {

        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_list_item_1,
                new String[]{
                        getString(R.string.text_share_via_email),
                        getString(R.string.text_share_via_other_apps)
                }
        ) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);

                TextView textView = (TextView) view;

                textView.setTextColor(Color.BLACK);
                textView.setPadding(48, 16, 48, 16);
                return view;
            }
        };
        new AlertDialog.Builder(getActivity(), R.style.CustomDialogStyle)
                .setAdapter(arrayAdapter, (dialog, which) -> {
                    onShareOptionSelected(dialog, which);
                })
                .create().show();
    }

    /**
     * Position 0 asks for an email address if the patient lacks one; position 1 goes straight to
     * the receipt.
     */
    private void onShareOptionSelected(DialogInterface dialog, int which) {
        switch (which) {
            case 0:
                showEmailOrReceipt(true);
                break;
            case 1:
                showEmailOrReceipt(false);
                break;
        }
    }

    /**
     * The checks run in order and stop at the first failure. They also set paymentAmount, which
     * savePayment relies on. Full payment pays totalDue, or the discounted amount when the box is
     * checked; part and reception payments use the typed amount. Example: with totalDue 500, a
     * part payment of 200 passes and 600 fails as overpaid. With a discounted 450, typing 480
     * fails the second check.
     */
    public final boolean validatePayment(boolean pCheckUPI) {
        if (totalDue == 0) {
            Toast.makeText(getActivity(), getString(R.string.label_payment_note), Toast.LENGTH_SHORT).show();
            return false;
        }

        // pCheckUPI applies the online-link cap of 1000 to totalDue before any saving starts.
        if (pCheckUPI && totalDue > 1000) {
            Toast.makeText(getActivity(), getString(R.string.label_payment_higher_value), Toast.LENGTH_SHORT).show();
            return false;
        }

        // A charge with a rate of zero or less blocks the payment, and the message names it.
        for (ListItem charge : chargesList) {
            PaymentCharge galleryCaption = (PaymentCharge) charge;
            if (galleryCaption.getRate() <= 0) {
                Toast.makeText(getActivity(), String.format(Locale.getDefault(), "%s %s", getString(R.string.msg_service_charges_empty), galleryCaption.getDisplayName()),
                        Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        if (paymentTypeGroup.getCheckedRadioButtonId() == R.id.radioButtonPartPayment ||
                paymentTypeGroup.getCheckedRadioButtonId() == R.id.radioButtonReceptionistPayment) {
            // An empty paid field is marked with an error on the field itself instead of a toast.
            if (paidAmountInput.getText().length() <= 0) {
                paidAmountInput.setError(getString(R.string.msg_value_required));
                return false;
            }
            paymentAmount = Double.parseDouble(paidAmountInput.getText().toString());
        } else {
            paymentAmount = totalDue;
            if (discountCheckBox.isChecked()) {
                if (discountedAmount >= 0)
                    paymentAmount = discountedAmount;
            }
        }
        if (paymentAmount < 0) {
            Toast.makeText(getActivity(), getString(R.string.msg_invalid_payment_amount), Toast.LENGTH_SHORT).show();
            return false;
        }
        if (paymentAmount > totalDue) {
            Toast.makeText(getActivity(), getString(R.string.msg_amount_overpaid), Toast.LENGTH_SHORT).show();
            return false;
        }

        if (discountCheckBox.isChecked() && discountedAmount >= 0) {
            if (paymentAmount > discountedAmount) {
                Toast.makeText(getActivity(), getString(R.string.msg_amount_overpaid), Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        return true;
    }

    //Show dialog to ask for Email
    public final void showEmailOrReceipt(boolean pPromptForEmail) {
        if (pPromptForEmail && (patient.getEmail() == null || patient.getEmail().isEmpty())) {
            final TextView message = new TextView(getActivity());
            final LinearLayout.LayoutParams lprams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT
                    , LinearLayout.LayoutParams.WRAP_CONTENT);
            lprams.setMargins(15, 0, 15, 0);
            message.setLayoutParams(lprams);
            message.setTextColor(androidx.core.content.ContextCompat.getColor(getActivity(), R.color.colorBlack));
            message.setTextSize(16f);
            message.setText(R.string.text_patient_no_email);

            View linePrimary = new View(getActivity());
            LinearLayout.LayoutParams lpLine = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, 1);
            lpLine.setMargins(0, 15, 0, 5);
            linePrimary.setLayoutParams(lpLine);

            final EditText input = new EditText(getActivity());
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            input.setLayoutParams(lp);
            input.setTextColor(androidx.core.content.ContextCompat.getColor(getActivity(), R.color.colorBlack));
            input.setHint(R.string.text_enter_patient_email);
            input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

            LinearLayout wrapper = new LinearLayout(getActivity());
            LinearLayout.LayoutParams wrapperParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            wrapper.setLayoutParams(wrapperParams);
            wrapper.setPadding(20, 20, 20, 20);
            wrapper.setOrientation(LinearLayout.VERTICAL);
            wrapper.addView(message);
            wrapper.addView(linePrimary);
            wrapper.addView(input);

            new AlertDialog.Builder(getActivity(), R.style.CustomDialogStyle)
                    .setView(wrapper)
                    .setPositiveButton(R.string.action_set, (dialog, which) -> {
                        String email = input.getText().toString().trim();
                        if (TextUtils.isEmpty(email) || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                            Toast.makeText(getActivity(), R.string.error_invalid_email, Toast.LENGTH_SHORT).show();
                        } else {
                            try {
                                RealmController.getInstance().updatePatientEmail(patient, email);
                            } catch (LanbeMexException e) {
                                e.printStackTrace();
                                Toast.makeText(getActivity(), e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                            }
                        }
                        showEmailOrReceipt(pPromptForEmail);
                    })
                    .setNegativeButton(R.string.action_close, (dialog, which) -> {
                        dialog.dismiss();
                    })
                    .create()
                    .show();
        } else {
            if (currentPayment != null) {
                // A payment without a receipt opens the receipt dialog; one with a receipt goes
                // straight to the PDF preview.
                if (currentPayment.getReceipt() == null) {
                    PaymentReceiptDialog paymentReceiptDialog = new PaymentReceiptDialog(getActivity(), realm, patient, currentPayment, false);
                    paymentReceiptDialog.show2();
                } else {
                    Intent n = new Intent(getActivity(), PDFPaymentReceiptPreviewActivity.class);
                    n.putExtra("extraPatientId", patient.getUpdatedAtValue());
                    n.putExtra("extraPatientPaymentId", currentPayment.getLocalId());
                    startActivity(n);
                }
            }
        }
    }

    //Add clinic spinner
    public final void setupClinicSpinner() {
        RealmList<Clinic> clinicRealmList = clinicSettings.getClinics();
        clinicList.clear();
        selectedClinic = RealmController.getInstance().getClinicById(AppUtils.customerId);
        clinicList.add(selectedClinic);
        for (Clinic clinic : clinicRealmList) {
            if (clinic.getUploadedAt() != AppUtils.customerId) {
                clinicList.add(clinic);
            }
        }
        ArrayList<String> temp = new ArrayList<>();
        for (Clinic clinic : clinicList) {
            temp.add(clinic.getDisplayName());
        }
        ArrayAdapter adapter = new ArrayAdapter(getActivity(), android.R.layout.simple_spinner_item, temp);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        clinicSpinner.setAdapter(adapter);
        clinicSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position <= clinicList.size() && clinicList.get(position) != null) {
                    selectedClinic = clinicList.get(position);
                    // Re-selecting the current default changes nothing and shows no toast.
                    if (AppUtils.customerId == selectedClinic.getUploadedAt()) {
                        return;
                    } else {
                        AppUtils.customerId = selectedClinic.getUploadedAt();
                        SharedPreferences prefs = getActivity().getSharedPreferences("LanbeMexPreferences", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putLong("CID", AppUtils.customerId);
                        editor.commit();
                        Toast.makeText(getActivity(), String.format(Locale.getDefault(), "Default clinic changed to %s", selectedClinic.getDisplayName()), Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        clinicSpinner.setSelection(0);
    }

    /**
     * Recomputes the derived amounts from currentCharges, previousUnpaid and familyBalanceAmount,
     * and resets paymentAmount to totalDue, so any earlier validation result is dropped. Example:
     * 300, 200 and 150 show totalDue 500 and grandTotal 650 in the total field. Its text watcher
     * then refreshes the QR section.
     */
    public final void updateTotals() {
        ClinicSettings config = RealmController.getInstance().getConfig();
        currentChargesView.setText(String.format("%s %s", config.findDoctor().getAddress(), AppUtils.getTwoDecimalFormat().format(currentCharges)));
        previousBalanceView.setText(String.format("%s %s", config.findDoctor().getAddress(), AppUtils.getTwoDecimalFormat().format(previousUnpaid)));
        familyBalanceView.setText(String.format("%s %s", config.findDoctor().getAddress(), AppUtils.getTwoDecimalFormat().format(familyBalanceAmount)));
        totalDue = currentCharges + previousUnpaid;
        discountedAmount = (totalDue - discountValue >= 0) ? totalDue - discountValue : totalDue;
        paymentAmount = totalDue;
        grandTotal = totalDue + familyBalanceAmount;
        totalPaymentView.setText(String.format("%s %s", config.findDoctor().getAddress(), AppUtils.getTwoDecimalFormat().format(grandTotal)));
        // Part payment is not offered while relatives' balances are included, because savePayment
        // settles those in full. INVISIBLE keeps the option's space in the layout.
        if (familyBalanceAmount > 0)
            paymentTypeGroup.findViewById(R.id.radioButtonPartPayment).setVisibility(View.INVISIBLE);
        else
            paymentTypeGroup.findViewById(R.id.radioButtonPartPayment).setVisibility(View.VISIBLE);
    }


}
