/*
 * Shows a patient's invoices as rows with the total, paid and discount amounts, the services
 * given, the clinic and an online payment status button. onBindViewHolder fills each row and wires
 * its buttons. The services button opens a list dialog, and print and share go to the
 * ReceiptActionListener. The status button opens one of three dialogs, depending on whether the
 * payment link is completed, expired or pending. A completed payment's details are fetched through
 * FirestoreManager and shown when the task finishes; other dialogs can start PaymentLinkActivity,
 * a share chooser or the help page in a browser.
 */
package app.adapter;

import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentSnapshot;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Build;
import android.telephony.PhoneNumberUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;


import app.clinic.PaymentHistoryFragment;
import app.clinic2.ReminderTemplates;
import app.clinic3.Clinic;
import app.clinic3.Doctor;
import app.clinic3.Invoice;
import app.clinic3.Patient;
import app.clinic3.ServiceCharge2;
import app.data.RealmController;
import app.util.AppUtils;

import in.lanbemex.android.PaymentLinkActivity;
import in.lanbemex.android.R;
import in.lanbemex.android.firebase.FirestoreManager;

import io.realm.RealmResults;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;


public class PaymentListAdapter extends RecyclerView.Adapter<PaymentListAdapter.PaymentViewHolder> {
    /**
     * Invoices in display order; the row position indexes this directly.
     */
    public final RealmResults<Invoice> payments;
    public final Activity activity;
    public final ReceiptActionListener listener;
    public final Patient patient;
    /**
     * Holds a Doctor; its getClinics list resolves the clinic name for each row, and its country
     * and titled name feed the shared link text.
     */
    public final Doctor clinic;

    /**
     * Keeps the given references; the Activity is used to build dialogs, start activities and read
     * resources.
     */
    public PaymentListAdapter(Activity activity, Doctor clinic, Patient patient, RealmResults<Invoice> payments, ReceiptActionListener receiptActionListener) {
        this.activity = activity;
        this.payments = payments;
        this.listener = receiptActionListener;
        this.patient = patient;
        this.clinic = clinic;
    }

    /**
     * Click handler for the service list dialog; tapping an entry runs no action.
     */
    public static void onNoOpClick(DialogInterface dialogInterface, int i) {

    }

    /**
     * Skips the dialog when there are no particulars. Otherwise it lists one line per service,
     * such as "Cleaning : <label> 250.00", plus one discount line when the discount is non-zero.
     */
    private void showPaymentItems(Invoice charges, View view) {
        if (charges.getParticulars() == null || charges.getParticulars().size() == 0) return;

        ArrayAdapter<String> itemsAdapter =
                new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1);

        for (ServiceCharge2 serviceCharge : charges.getParticulars()) {
            // The label here is the same getAddress value that onBindViewHolder puts in front of
            // every amount.
            itemsAdapter.add(serviceCharge.getService().getServiceName() + " : " + RealmController.getInstance().getConfig().getDoctor().getAddress() + " " + AppUtils.getTwoDecimalFormat().format(serviceCharge.getApplicableCharges()));
        }
        if (charges.getDiscountAmount() != 0) {
            itemsAdapter.add(activity.getString(R.string.prompt_payment_discount) + " : " + RealmController.getInstance().getConfig().getDoctor().getAddress() + " " + AppUtils.getTwoDecimalFormat().format(charges.getDiscountAmount()));
        }

        AlertDialog.Builder builderSingle = new AlertDialog.Builder(activity, R.style.CustomDialogStyle);
        builderSingle.setTitle(null);
        // Not cancelable, so back presses and outside taps leave it open and only the Close button
        // dismisses it.
        builderSingle.setCancelable(false);
        builderSingle.setNegativeButton(activity.getString(R.string.action_close), null);
        builderSingle.setAdapter(itemsAdapter, (dialogInterface, i) -> onNoOpClick(dialogInterface, i));
        builderSingle.create().show();
    }

    /**
     * Chooses one of three dialogs: a completed link fetches and shows the payment details, an
     * expired unpaid link on the first row offers a new link, and anything else shows the link
     * name and expiry.
     */
    private void onStatusClicked(boolean completed, String paymentId, boolean isExpired, int position, String expiresAt, Invoice charges, View view) {
        if (completed) {
            AlertDialog progressDialog = new AlertDialog.Builder(activity).setMessage("Downloading payment details, please wait...").create();
            progressDialog.show();
            // The progress dialog is handed to the callback so it can be dismissed whatever the
            // result.
            FirestoreManager.getInstance().fetchInvoiceAsync(paymentId, task -> onPaymentStatusResult(progressDialog, task));
        } else if (!completed && isExpired && position == 0) {
            new AlertDialog.Builder(activity, R.style.CustomDialogStyle)
                    .setTitle(R.string.app_name)
                    .setMessage(String.format(Locale.getDefault(), "Payment link has expired on %s.\n\nDo you want to create new link?", expiresAt))
                    .setPositiveButton(R.string.action_create_new_link, (dialog, which) -> openPaymentLink(charges, dialog, which))
                    .setNeutralButton(R.string.text_help, (dialog, which) -> openExpiredLinkHelp(dialog, which))
                    .setNegativeButton(R.string.action_close, null)
                    .create()
                    .show();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.CustomDialogStyle)
                    .setTitle(R.string.app_name)
                    .setMessage(AppUtils.boldMatchingText(
                            String.format(Locale.getDefault(), "Payment Link: %s\nExpire On: %s", charges.getPaymentAccount().getName(), expiresAt),
                            "Payment Link", "Expire On"
                    ));
            // Sharing is offered only while the link is pending; an expired link on a later row
            // gets this dialog without it.
            if (!completed && !isExpired) {
                builder.setPositiveButton(R.string.text_share_link, (dialog, which) -> sharePaymentLink(charges, dialog, which));
            }
            builder.setNegativeButton(R.string.action_close, null)
                    .setNeutralButton(R.string.text_help, (dialog, which) -> openStatusHelp(dialog, which))
                    .create()
                    .show();
        }
    }

    private void printReceipt(Invoice invoice, View view) {
        // Printing and sharing receipts are left to the listener, which gets the invoice and the
        // requested action.
        listener.onReceiptAction(invoice, PaymentHistoryFragment.ReceiptAction.ACTION_PRINT_RECEIPT);
    }

    private void shareReceipt(Invoice invoice, View view) {
        listener.onReceiptAction(invoice, PaymentHistoryFragment.ReceiptAction.ACTION_SHARE_RECEIPT);
    }

    private void openPaymentHelp(DialogInterface dialog, int which) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(R.string.text_payment_help_url)));
        activity.startActivity(browserIntent);
    }

    private void onPaymentStatusResult(AlertDialog progressDialog, Task task) {
        // Dismissed first, so the progress dialog never stays up after an error.
        progressDialog.dismiss();
        // An unsuccessful task shows a connection error and stops.
        if (!task.isSuccessful()) {
            //There was some exception
            new AlertDialog.Builder(activity, R.style.CustomDialogStyle)
                    .setTitle(R.string.app_name)
                    .setMessage(R.string.msg_connection_error)
                    .setNegativeButton(R.string.action_close, null)
                    .create()
                    .show();
            return;
        }
        // The task is raw, so its result has to be cast to DocumentSnapshot.
        DocumentSnapshot response = (DocumentSnapshot) task.getResult();
        // A missing document or an empty paymentJson field shows nothing further.
        if (response != null && response.exists()) {
            String paymentJson = response.getString("paymentJson");
            if (paymentJson == null || paymentJson.isEmpty()) return;
            // Expects a JSON object holding id, method and created_at fields.
            JsonObject jsonObject = JsonParser.parseString(paymentJson).getAsJsonObject();
            String id = jsonObject.get("id").getAsString();
            String method = jsonObject.get("method").getAsString();
            long createdAt = jsonObject.get("created_at").getAsLong();
            method = method == null ? "" : method;
            method = method.toUpperCase();
            // created_at holds seconds while Date takes milliseconds, so 1500 becomes 1,500,000.
            Date createdAtDate = new Date(createdAt * 1000);
            // This format uses the default locale, unlike the row date, which is fixed to English.
            String createdAtString = new SimpleDateFormat("EEE, dd MMM yyyy, hh:mm aaa").format(createdAtDate);
            new AlertDialog.Builder(activity, R.style.CustomDialogStyle)
                    .setTitle(R.string.text_payment_completed)
                    .setMessage(AppUtils.boldMatchingText(
                            String.format(Locale.getDefault(), "Payment Id: %s\nPayment Method: %s\nPaid On: %s", id, method, createdAtString),
                            "Payment Id:", "Payment Method:", "Paid On:"
                    ))
                    .setNeutralButton(R.string.text_help, (dialog, which) -> openPaymentHelp(dialog, which))
                    .setNegativeButton(R.string.action_close, null)
                    .create()
                    .show();

        }
    }

    /**
     * Starts PaymentLinkActivity with the patient's getUpdatedAtValue and the invoice's local id;
     * request code 1 routes its result to the activity's onActivityResult.
     */
    private void openPaymentLink(Invoice invoice, DialogInterface dialog, int which) {
        Intent intent = new Intent(activity, PaymentLinkActivity.class);
        intent.putExtra("patientId", patient.getUpdatedAtValue());
        intent.putExtra("patientPaymentId", invoice.getLocalId());
        activity.startActivityForResult(intent, 1);
    }

    private void openExpiredLinkHelp(DialogInterface dialog, int which) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(R.string.text_payment_help_url)));
        activity.startActivity(browserIntent);
    }

    private void sharePaymentLink(Invoice invoice, DialogInterface dialog, int which) {
        dialog.dismiss();
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name));
        // The clinic is looked up by the invoice's clinic id so its name follows the doctor's
        // titled name in the message.
        String clinicName = RealmController.getInstance().getClinicById(invoice.getClinicId()).getDisplayName();
        String string = String.format(
                Locale.getDefault(),
                "Pay for your visit via %s\n\n%s/%s",
                invoice.getPaymentAccount().getName(),
                clinic.getTitledDisplayName(),
                clinicName
        );
        if (patient.getMobileNumber() != null && !patient.getMobileNumber().isEmpty()) {
            // Lets WhatsApp open the chat with the patient's number
            String mobileNumber = patient.getMobileNumber();
            // Country code and number are joined and stripped of separators, so "+1" and
            // "555-0100" become "+15550100".
            String completeNumber = PhoneNumberUtils.stripSeparators(ReminderTemplates.getCountryCode(clinic.getCountry()) + mobileNumber);
            sendIntent.putExtra("jid", completeNumber + "@s.whatsapp.net");
            sendIntent.putExtra("address", completeNumber);
        }
        sendIntent.putExtra(Intent.EXTRA_TEXT, string);
        // A chooser lets the user pick the app; the jid and address extras only matter to apps
        // that read them.
        activity.startActivity(Intent.createChooser(sendIntent, activity.getString(R.string.action_share_via)));
    }

    private void openStatusHelp(DialogInterface dialog, int which) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(R.string.text_payment_help_url)));
        activity.startActivity(browserIntent);
    }

    /**
     * Returns the display name of the doctor's clinic whose getUploadedAt equals the id, or null
     * when none matches.
     */
    public final String findPatientName(long id) {
        for (Clinic clinic : this.clinic.getClinics()) {
            if (clinic.getUploadedAt() == id) {
                return clinic.getDisplayName();
            }
        }
        return null;
    }


    @Override
    public void onBindViewHolder(PaymentViewHolder holder, int position) {

        Invoice payment = payments.get(position);

        // Label placed in front of every amount in this row.
        String currency = RealmController.getInstance().getConfig().getDoctor().getAddress();
        holder.totalPayment.setText(String.format("%s %s", currency, AppUtils.getTwoDecimalFormat().format(payment.getCurrentTotal())));

        Calendar calendar = Calendar.getInstance();
        // getDateTime is treated as epoch milliseconds; the date is formatted in English whatever
        // the device locale.
        calendar.setTimeInMillis(payment.getDateTime());
        String date = new SimpleDateFormat("EEE, dd MMM yyyy", Locale.ENGLISH).format(calendar.getTime());
        holder.paymentDate.setText(date);
        // Unsynced invoices have their date drawn in the primary dark colour, so they stand out
        // from synced ones.
        if (payment.getMetadata() != null && !payment.getMetadata().isSynced()) {
            holder.paymentDate.setTextColor(androidx.core.content.ContextCompat.getColor(holder.paymentDate.getContext(), R.color.colorPrimaryDark));
        } else {
            holder.paymentDate.setTextColor(androidx.core.content.ContextCompat.getColor(holder.paymentDate.getContext(), R.color.colorSecondaryText));
        }
        // A zero current total switches the caption to the paid-balance label; the amount shown is
        // the paid amount in both cases.
        if (payment.getCurrentTotal() == 0) {
            holder.captionPaid.setText(activity.getResources().getString(R.string.label_paid_balance));
            holder.paidAmount.setText(String.format("%s %s", currency, AppUtils.getTwoDecimalFormat().format(payment.getPaidAmount())));
        } else {
            holder.captionPaid.setText(activity.getResources().getString(R.string.label_paid_amount));
            holder.paidAmount.setText(String.format("%s %s", currency, AppUtils.getTwoDecimalFormat().format(payment.getPaidAmount())));
        }
        // The discount caption and value appear only for a non-zero discount.
        if (payment.getDiscountAmount() != 0) {
            holder.discountAmount.setText(String.format("%s %s", currency, AppUtils.getTwoDecimalFormat().format(payment.getDiscountAmount())));
            holder.captionDiscount.setVisibility(View.VISIBLE);
            holder.discountAmount.setVisibility(View.VISIBLE);
        } else {
            holder.captionDiscount.setVisibility(View.GONE);
            holder.discountAmount.setVisibility(View.GONE);
        }
        if (payment.getParticulars() != null && payment.getParticulars().size() > 0) {
            StringBuilder particularsText = new StringBuilder();
            for (ServiceCharge2 serviceCharge : payment.getParticulars()) {
                // Joins service names with ", ", so two services give "Cleaning, Filling".
                if (particularsText.length() == 0) {
                    particularsText.append(serviceCharge.getService().getServiceName());
                } else {
                    particularsText.append(", ").append(serviceCharge.getService().getServiceName());
                }
            }
            holder.givenServices.setText(particularsText.toString());
            holder.serviceInfoLayout.setVisibility(View.VISIBLE);
        } else {
            holder.serviceInfoLayout.setVisibility(View.GONE);
        }
        // The clinic row shows only for a positive clinic id that matches one of the doctor's
        // clinics.
        if (payment.getClinicId() > 0) {
            String patientName = findPatientName(payment.getClinicId());
            if (patientName != null) {
                holder.clinicName.setText(patientName);
                holder.clinicLayout.setVisibility(View.VISIBLE);
            } else {
                holder.clinicLayout.setVisibility(View.GONE);
            }
        } else {
            holder.clinicLayout.setVisibility(View.GONE);
        }
        holder.viewServicesButton.setOnClickListener(view -> showPaymentItems(payment, view));
        holder.printButton.setOnClickListener(view -> printReceipt(payment, view));
        holder.shareButton.setOnClickListener(view -> shareReceipt(payment, view));

        // Hidden first because a recycled row may have shown it for an earlier invoice that had a
        // payment account.
        holder.onlinePaymentButton.setVisibility(View.GONE);

        if (payment.getPaymentAccount() != null) {
            holder.onlinePaymentButton.setVisibility(View.VISIBLE);
            String paymentId = payment.getPaymentAccount().getCode();
            // getSortOrder holds the expiry in seconds, so 2000 becomes 2,000,000 ms; the link
            // counts as expired once the current time passes it.
            long expireAt = payment.getPaymentAccount().getSortOrder() * 1000L;
            // isActive marks the payment completed; completed takes precedence over expired, which
            // takes precedence over pending.
            boolean completed = payment.getPaymentAccount().isActive();
            String expiresAt = AppUtils.formatDateTime(new Date(expireAt));
            boolean isExpired = System.currentTimeMillis() > expireAt;
            String status;
            if (completed) {
                // setCompoundDrawableTintList exists only from API 23, so older devices get the
                // text colour alone.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    holder.onlinePaymentButton.setCompoundDrawableTintList(ColorStateList.valueOf(androidx.core.content.ContextCompat.getColor(activity, R.color.colorPrimaryDark)));
                }
                holder.onlinePaymentButton.setTextColor(androidx.core.content.ContextCompat.getColor(holder.onlinePaymentButton.getContext(), R.color.colorPrimaryDark));
                status = "Completed";
            } else if (isExpired) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    holder.onlinePaymentButton.setCompoundDrawableTintList(ColorStateList.valueOf(androidx.core.content.ContextCompat.getColor(activity, R.color.orange_800)));
                }
                holder.onlinePaymentButton.setTextColor(androidx.core.content.ContextCompat.getColor(holder.onlinePaymentButton.getContext(), R.color.orange_800));
                status = "Unpaid, Link Expired";
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    holder.onlinePaymentButton.setCompoundDrawableTintList(ColorStateList.valueOf(androidx.core.content.ContextCompat.getColor(activity, R.color.red_800)));
                }
                holder.onlinePaymentButton.setTextColor(androidx.core.content.ContextCompat.getColor(holder.onlinePaymentButton.getContext(), R.color.red_800));
                status = "Pending";
            }
            holder.onlinePaymentButton.setText(String.format(Locale.getDefault(), "Payment Status: %s", status));
            // The position captured here is the one at bind time, and it decides whether the
            // expired-link dialog offers a new link.
            holder.onlinePaymentButton.setOnClickListener(view -> onStatusClicked(completed, paymentId, isExpired, position, expiresAt, payment, view));
        }
    }

    @Override
    public PaymentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.payment_list_item, parent, false);
        return new PaymentViewHolder(v);
    }


    @Override
    public int getItemCount() {
        // A null result set counts as an empty list.
        return payments != null ? payments.size() : 0;
    }

    /**
     * Implemented by the host to print or share a receipt for a given invoice.
     */
    public interface ReceiptActionListener {
        void onReceiptAction(Invoice invoice, PaymentHistoryFragment.ReceiptAction receiptAction);
    }

    /**
     * Looks up the row's views once so every bind reuses them.
     */
    public static class PaymentViewHolder extends RecyclerView.ViewHolder {
        public final TextView totalPayment;
        public final TextView givenServices;
        public final TextView paymentDate;
        public final ImageButton printButton;
        public final ImageButton shareButton;
        public final ImageButton viewServicesButton;
        public final TextView captionTotal;
        public final TextView captionPaid;
        public final TextView paidAmount;
        public final TextView captionDiscount;
        public final TextView discountAmount;
        public final LinearLayout serviceInfoLayout;
        public final LinearLayout clinicLayout;
        public final TextView clinicName;
        public final Button onlinePaymentButton;


        public PaymentViewHolder(View itemView) {
            super(itemView);
            captionTotal = itemView.findViewById(R.id.textViewCaptionTotalAmount);
            totalPayment = itemView.findViewById(R.id.textViewTotalPayment);
            paymentDate = itemView.findViewById(R.id.textViewPaymentDate);
            captionPaid = itemView.findViewById(R.id.textViewCaptionPaidAmount);
            paidAmount = itemView.findViewById(R.id.textViewPaidAmount);
            captionDiscount = itemView.findViewById(R.id.textViewCaptionDiscountAmount);
            discountAmount = itemView.findViewById(R.id.textViewDiscountAmount);
            givenServices = itemView.findViewById(R.id.textViewGivenServices);
            serviceInfoLayout = itemView.findViewById(R.id.layoutServiceInfo);
            printButton = itemView.findViewById(R.id.buttonPrintReceipt);
            shareButton = itemView.findViewById(R.id.buttonShare);
            viewServicesButton = itemView.findViewById(R.id.buttonViewServices);
            clinicLayout = itemView.findViewById(R.id.layoutClinicView);
            clinicName = itemView.findViewById(R.id.textViewClinicName);
            onlinePaymentButton = itemView.findViewById(R.id.buttonOnlinePaymentDetails);
        }
    }
}
