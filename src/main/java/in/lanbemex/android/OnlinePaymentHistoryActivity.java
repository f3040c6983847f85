/*
 * Lists the online payment invoices for the logged-in doctor. onCreate first checks that
 * preferences hold a key source, loading them once if needed, and that the first settings record
 * names India as the country; otherwise it finishes the activity. It then shows a progress bar and
 * asks FirestoreManager for the doctor's invoices. The callback moves to the UI thread, hides the
 * progress bar, and either fills the RecyclerView with an InvoiceListAdapter or shows a dialog
 * that closes the screen. Each invoice row works out its date, amount and status from the
 * invoice's fields when it is bound.
 */
package in.lanbemex.android;


import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.base.BaseActivity;

import androidx.core.content.ContextCompat;

import app.data.RealmController;

import in.lanbemex.android.firebase.FirestoreManager;

import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.clinic3.Doctor;
import app.clinic3.Patient;


import app.util.AppUtils;

public class OnlinePaymentHistoryActivity extends BaseActivity {

    /**
     * Runs on the UI thread through postInvoiceResponse. The progress bar is hidden first so that
     * it disappears on every outcome, including the early return for a null snapshot, which leaves
     * the list empty.
     */
    private void handleInvoiceResponse(ProgressBar progressBarOnlinePaymentHistory, Task task, RecyclerView recyclerViewOnlinePaymentHistory) {
        progressBarOnlinePaymentHistory.setVisibility(View.GONE);
        if (task.isSuccessful()) {
            QuerySnapshot querySnapshot = (QuerySnapshot) task.getResult();
            if (querySnapshot == null) return;
            List<DocumentSnapshot> onlinePaymentInvoiceList = querySnapshot.getDocuments();
            Log.d("OnlinePaymentHistoryAct", "run: onlinePaymentInvoiceList.size(): " + onlinePaymentInvoiceList.size());
            recyclerViewOnlinePaymentHistory.setAdapter(new InvoiceListAdapter(onlinePaymentInvoiceList));
        }
        else {    // something is wrong with the connection
            new AlertDialog.Builder(
                    this,
                    R.style.CustomDialogStyle
            ).setTitle(R.string.app_name)
                    .setCancelable(false)
                    .setMessage(R.string.msg_connection_error)
                    .setPositiveButton(R.string.action_close, this::closeInfoDialog)
                    .create().show();
        }
    }

    private void postInvoiceResponse(ProgressBar progressBarOnlinePaymentHistory, RecyclerView recyclerViewOnlinePaymentHistory, Task task) {
        // View updates are posted to the UI thread, so the fetch callback can be delivered on any
        // thread.
        runOnUiThread(() -> {
            handleInvoiceResponse(progressBarOnlinePaymentHistory, task, recyclerViewOnlinePaymentHistory);
        });
    }

    /**
     * Dismisses the dialog and then finishes, so the screen closes instead of staying empty after
     * the dialog.
     */
    private void closeInfoDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
        finish();
    }

    private void closeAccessDeniedDialog(DialogInterface dialog, int which) {
        finish();
    }

    /**
     * Runs the base behaviour first, then shows a dialog that cannot be cancelled. Its close
     * button finishes the activity.
     */
    @Override
    public void showAccessDeniedDialog() {
        super.showAccessDeniedDialog();
        new AlertDialog.Builder(
                this,
                R.style.CustomDialogStyle
        ).setCancelable(false)
                .setTitle(R.string.app_name)
                .setMessage(R.string.error_access_denied_receptionist)
                .setPositiveButton(R.string.action_close, this::closeAccessDeniedDialog).create().show();
    }

    @Override
    public void onBackPressed() {
        // When this is the only activity in the task, back opens MainActivity instead of leaving
        // the app. CLEAR_TOP removes any activities above an existing MainActivity.
        if (isTaskRoot()) {
            Intent startMainActivityIntent = new Intent(this, MainActivity.class);
            startMainActivityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(startMainActivityIntent);
            finish();
        }
        else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_online_payment_history);

        // Preferences are loaded only when the key source is empty, and the key source is checked
        // again after loading. If it is still empty, the screen closes before the toolbar or list
        // is set up.
        if (AppUtils.keySource == null || AppUtils.keySource.isEmpty())
            AppUtils.loadPreferences(getApplicationContext());

        if (AppUtils.keySource == null || AppUtils.keySource.isEmpty()) {
            Log.e("OnlinePaymentHistoryAct", "onCreate: User not logged-in OR preference not set");
            finish();
            return;
        }

        Doctor doctor = RealmController.getInstance().getDoctor();

        // The country check ignores case, so "india" also passes. A missing settings record also
        // closes the screen.
        if(doctor == null || !doctor.getCountry().equalsIgnoreCase("India")) {
            Log.e("OnlinePaymentHistoryAct", "onCreate: Online Payment only available in India");
            finish();
            return;
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        //noinspection ConstantConditions
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ProgressBar progressBarOnlinePaymentHistory = findViewById(R.id.progressBarOnlinePaymentHistory);

        RecyclerView recyclerViewOnlinePaymentHistory = findViewById(R.id.recyclerViewOnlinePaymentHistory);
        recyclerViewOnlinePaymentHistory.setLayoutManager(new LinearLayoutManager(getApplicationContext()));

        FirestoreManager firebaseManager = FirestoreManager.getInstance();

        // The settings record is read again here, and the invoices are requested with its
        // getFirebaseUId value.
        doctor = RealmController.getInstance().getDoctor();
        Log.d("OnlinePaymentHistoryAct", "onCreate: doctor.getFirebaseUId(): " + doctor.getFirebaseUId());
        progressBarOnlinePaymentHistory.setVisibility(View.VISIBLE);
        // The progress bar is shown just before the request and hidden again in
        // handleInvoiceResponse.
        firebaseManager.fetchPatientPaymentInvoices(doctor.getFirebaseUId(), task -> postInvoiceResponse(progressBarOnlinePaymentHistory,recyclerViewOnlinePaymentHistory, task));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                // Home behaves like back: at the task root it opens MainActivity with CLEAR_TOP,
                // and otherwise it just finishes. Either way the switch falls through, so
                // super.onOptionsItemSelected is also called.
                if (isTaskRoot()) {
                    Intent startMainActivityIntent = new Intent(this, MainActivity.class);
                    startMainActivityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(startMainActivityIntent);
                    finish();
                }
                else {
                    finish();
                }
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Keeps the list it is given and reads it at bind time; the row count is the list's size.
     */
    public static class InvoiceListAdapter extends RecyclerView.Adapter<InvoiceListAdapter.InvoiceViewHolder> {

        public final List<DocumentSnapshot> invoices;
        /**
         * The currency symbol is read once in the constructor from the Realm config and put before
         * every amount.
         */
        public String currency = "";

        public static class InvoiceViewHolder extends RecyclerView.ViewHolder {
            public TextView paymentDate, totalPayment, patientName, paymentStatus, paymentType;
            public InvoiceViewHolder(View itemView) {
                super(itemView);

                paymentDate = itemView.findViewById(R.id.textViewPaymentDate);
                totalPayment = itemView.findViewById(R.id.textViewTotalPayment);
                patientName = itemView.findViewById(R.id.textViewPatientName);
                paymentStatus = itemView.findViewById(R.id.textViewPaymentStatus);
                paymentType = itemView.findViewById(R.id.textViewPaymentType);
            }
        }

        public InvoiceListAdapter(List<DocumentSnapshot> invoices) {
            this.invoices = invoices;
            this.currency = RealmController.getInstance().getConfig().getDoctor().getAddress();
        }

        @Override
        public int getItemCount() {
            return invoices.size();
        }

        @Override
        public void onBindViewHolder(@NonNull InvoiceViewHolder holder, int position) {
            Log.d("OnlinePaymentHistoryAct", "onBindViewHolder: position: " + position);
            String invoiceId, patientFirebaseId, patientPaymentId;
            long paymentCreatedOnSecond, paymentValidUntilSecond, paymentAmountPaisa;
            boolean paymentCompleted, paymentCanceled, paymentTransfered, payAsYouGo;
            DocumentSnapshot apiResponse = invoices.get(position);
            invoiceId = apiResponse.getString("invoiceId");
            patientFirebaseId = apiResponse.getString("patientId");
            Patient patient = RealmController.getInstance().getPatientByFirestoreId(patientFirebaseId);
            patientPaymentId = apiResponse.getString("patientPaymentId");
            // Each read is paired with a fallback for firstNonNull: 0 for the numbers and false
            // for the flags.
            paymentCreatedOnSecond = AppUtils.firstNonNull(apiResponse.getLong("createdOn"), (long) 0);
            paymentValidUntilSecond = AppUtils.firstNonNull(apiResponse.getLong("expireBy"), (long) 0);
            paymentAmountPaisa = AppUtils.firstNonNull(apiResponse.getLong("amount"), (long) 0);
            paymentCompleted = AppUtils.firstNonNull(apiResponse.getBoolean("isCompleted"), false);
            paymentCanceled = AppUtils.firstNonNull(apiResponse.getBoolean("isCanceled"), false);
            paymentTransfered = AppUtils.firstNonNull(apiResponse.getBoolean("isTransfered"), false);
            payAsYouGo = AppUtils.firstNonNull(apiResponse.getBoolean("isPayAsYouGo"), false);

            // Timestamps are in seconds and are multiplied by 1000 to get milliseconds, so an
            // expireBy of 1000 compares as 1,000,000 ms. A missing expireBy becomes 0, which makes
            // the link count as expired at any current time.
            boolean expiredPayment = System.currentTimeMillis() >= paymentValidUntilSecond*1000;
            String paymentCreatedOn = AppUtils.formatDateTime(new Date(paymentCreatedOnSecond * 1000));

            String paymentStatusText = "Paid";
            // The status is chosen in priority order. Transferred or completed gives "Paid" in the
            // primary dark colour; otherwise cancelled gives "Cancelled"; otherwise an expired
            // link gives "Unpaid, Link Expired"; otherwise "Pending". A cancelled invoice past its
            // expiry therefore still shows "Cancelled".
            holder.paymentStatus.setTextColor(ContextCompat.getColor(holder.paymentStatus.getContext(), R.color.colorPrimaryDark));
            if (paymentTransfered || paymentCompleted) {
                /*no op; already painted with the primary color*/
                paymentStatusText = "Paid";
            } else if (paymentCanceled) {
                holder.paymentStatus.setTextColor(ContextCompat.getColor(holder.paymentStatus.getContext(), R.color.colorSecondaryText));
                paymentStatusText = "Cancelled";
            } else if(expiredPayment){
                holder.paymentStatus.setTextColor(ContextCompat.getColor(holder.paymentStatus.getContext(), R.color.orange_800));
                paymentStatusText = "Unpaid, Link Expired";
            }
            else {
                holder.paymentStatus.setTextColor(ContextCompat.getColor(holder.paymentStatus.getContext(), R.color.red_800));
                paymentStatusText = "Pending";
            }

            holder.paymentDate.setText(paymentCreatedOn);
            // The amount is in paisa and is divided by 100.0 to print two decimals. For example,
            // 12345 with the symbol "Rs" prints "Rs123.45", with the decimal separator taken from
            // the default locale.
            holder.totalPayment.setText(String.format(Locale.getDefault(), "%s%.2f", currency, paymentAmountPaisa / 100.0));
            // The patient was looked up locally by the invoice's patientId. A match shows the
            // getUpdatedAtValue number, a dash and getPatientName; with no match the row shows
            // the unknown text.
            if (patient != null) {
                holder.patientName.setText(String.format(Locale.getDefault(), "%d - %s",patient.getUpdatedAtValue(), patient.getPatientName()));
            } else {
                holder.patientName.setText(R.string.text_unknown);
            }
            // Each line is passed to boldMatchingText together with its label prefix. When
            // payAsYouGo is false, the type is shown as "Unlimited".
            holder.paymentStatus.setText(AppUtils.boldMatchingText("Payment Status: " + paymentStatusText,"Payment Status"));
            holder.paymentType.setText(AppUtils.boldMatchingText(String.format(Locale.getDefault(), "Payment Type: %s", payAsYouGo? "Pay As You Go" : "Unlimited"),"Payment Type"));
        }

        @NonNull
        @Override
        public InvoiceViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // The row is inflated without attaching it to the parent, because RecyclerView
            // attaches rows itself.
            View invoiceCard = LayoutInflater.from(parent.getContext()).inflate(R.layout.online_payment_list_item, parent, false);
            return new InvoiceViewHolder(invoiceCard);
        }
    }
}
