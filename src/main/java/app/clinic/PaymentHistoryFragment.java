/*
 * Shows one patient's invoices, newest first, and handles printing, sharing and viewing their
 * receipts. onCreate looks up the patient from the "PatientId" argument and finishes the host
 * activity if none is found; in that case onCreateView returns no view. The adapter reports
 * actions through onReceiptAction. An invoice without a receipt opens PaymentReceiptDialog, with
 * its boolean true for printing and false otherwise. An invoice with a receipt is printed through
 * ReceiptReport or offered for sharing. Sharing by email first asks for an address when the
 * patient has none, stores it and calls openReceipt again.
 */
package app.clinic;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.PaymentListAdapter;
import app.adapter.ReceiptReport;
import app.clinic2.PaymentReceiptDialog;
import app.clinic3.Doctor;
import app.clinic3.Invoice;
import app.clinic3.Patient;
import app.data.RealmController;

import in.lanbemex.android.PDFManager.PDFPaymentReceiptPreviewActivity;
import in.lanbemex.android.R;
import in.lanbemex.android.helper.LanbeMexException;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

public class PaymentHistoryFragment extends Fragment implements PaymentListAdapter.ReceiptActionListener {

    // Debug Tag
    private static final String TAG = "PaymentHistoryFragment";

    // View Components
    public RecyclerView recyclerView;

    public Realm realm;
    /**
     * Realm results from patient.getAppointmentList(), sorted by "dateTime" in descending order.
     * They are replaced whenever reloadAdapter runs.
     */
    public RealmResults<Invoice> payments;
    public Patient patient;
    public Doctor profile;
    public PaymentListAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The fragment must have arguments. getLong returns 0 when "PatientId" is absent, and the
        // lookup below then decides what happens.
        long patientId = getArguments().getLong("PatientId");

        patient = RealmController.getInstance().getPatientById(patientId);
        // Returning right after finish() skips setHasOptionsMenu, and onCreateView then sees the
        // null patient.
        if (patient == null) {
            getActivity().finish();
            return;
        }

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Matches the onCreate bail-out: with no patient, no view is inflated.
        if (patient == null) {
            return null;
        }

        View rootView = inflater.inflate(R.layout.fragment_payment_history, container, false);

        recyclerView = rootView.findViewById(R.id.payment_list);

        TextView emptyView = rootView.findViewById(R.id.payment_history_empty_view);

        realm = RealmController.getInstance().getRealm();

        profile = RealmController.getInstance().getDoctor();

        // Visibility of the list and the empty view is decided only here, from this first query;
        // setupList and reloadAdapter do not change it.
        payments = patient.getAppointmentList().sort("dateTime", Sort.DESCENDING);

        Log.i(TAG, "Total Patient Count: " + payments.size());
        if (payments.size() == 0) {
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }
        // This must run after payments is assigned, because setupList hands this.payments to the
        // adapter.
        setupList();
        return rootView;
    }

    public final void printReceipt(Invoice payment) {
        new ReceiptReport(this.getActivity(), this.patient, payment).generate();
    }

    /**
     * Re-queries and sorts the invoices and attaches a new adapter, but keeps whatever layout
     * manager setupList installed.
     */
    public void reloadAdapter() {
        if (this.patient == null) {
            return;
        }
        this.payments = this.patient.getAppointmentList().sort("dateTime", Sort.DESCENDING);
        this.adapter = new PaymentListAdapter(getActivity(), this.profile, this.patient, this.payments, this);
        this.recyclerView.setAdapter(this.adapter);
    }

    /**
     * When email sharing is requested and the patient has no email, this shows an address prompt
     * and returns. Otherwise it opens the receipt: PaymentReceiptDialog if the invoice has no
     * receipt yet, else the PDF preview. The preview path is the same for both values of sendMail.
     */
    public final void openReceipt(Invoice payment, boolean sendMail) {



        // Both a null and an empty email count as missing.
        if (sendMail && (this.patient.getEmail() == null || this.patient.getEmail().isEmpty())) {

            TextView textView = new TextView(getActivity());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            // Margins here and below are raw pixel values, not dp.
            params.setMargins(15, 0, 15, 0);
            textView.setLayoutParams(params);
            textView.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorBlack));
            textView.setTextSize(16f);
            textView.setText(R.string.text_patient_no_email);

            // This 1-pixel-tall view, with top and bottom margins, separates the message from the
            // input.
            View dummyView = new View(getActivity());
            params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    1);
            params.setMargins(0, 15, 0, 5);
            dummyView.setLayoutParams(params);

            // Set up the input
            final EditText emailInput = new EditText(getActivity());
            emailInput.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            emailInput.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorBlack));

            emailInput.setHint(R.string.text_enter_patient_email);
            emailInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                    | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

            LinearLayout linearLayout = new LinearLayout(getActivity());
            linearLayout.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            linearLayout.setPadding(20, 20, 20, 20);
            linearLayout.setOrientation(LinearLayout.VERTICAL);

            linearLayout.addView(textView);
            linearLayout.addView(dummyView);
            linearLayout.addView(emailInput);

            AlertDialog alertDialog = new AlertDialog.Builder(getActivity(), R.style.CustomDialogStyle)
                    .setView(linearLayout)
                    .setPositiveButton(R.string.action_set, (dialogInterface, i) -> {
                        String email = emailInput.getText().toString().trim();
                        if (!TextUtils.isEmpty(email) &&
                                Patterns.EMAIL_ADDRESS.matcher(email).matches()) {

                            try {
                                // A failure here is printed and shown. Flow still continues to
                                // the retry below.
                                RealmController.getInstance().updatePatientEmail(this.patient, email);

                            } catch (LanbeMexException lanbeMexException) {
                                lanbeMexException.printStackTrace();
                                Toast.makeText(getActivity(), lanbeMexException.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(getActivity(), R.string.error_invalid_email, Toast.LENGTH_SHORT).show();
                        }

                        openReceipt(payment, sendMail);
                    })
                    .setNegativeButton(R.string.action_close, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    })
                    .create();
            alertDialog.show();

        } else {
            // show receipt
            if (payment != null) {
                // With no receipt, PaymentReceiptDialog opens with false. Otherwise the preview
                // activity receives the patient's getUpdatedAtValue() and the invoice's
                // getLocalId() as extras.
                if (payment.getReceipt() == null) {
                    PaymentReceiptDialog dialog = new PaymentReceiptDialog(getActivity(), realm, patient, payment, false);
                    dialog.show2();
                } else {
                    Intent intent = new Intent(getActivity(), PDFPaymentReceiptPreviewActivity.class);
                    intent.putExtra("extraPatientId", this.patient.getUpdatedAtValue());
                    intent.putExtra("extraPatientPaymentId", payment.getLocalId());
                    startActivity(intent);
                }
            }
        }
    }

    /**
     * Installs a vertical LinearLayoutManager and an adapter over the current payments, with this
     * fragment as the adapter's action listener.
     */
    public final void setupList() {

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        this.adapter = new PaymentListAdapter(getActivity(), profile, patient, this.payments, this);
        recyclerView.setAdapter(this.adapter);
    }

    @Override
    public void onReceiptAction(Invoice payment, ReceiptAction action) {
        // Print passes true to PaymentReceiptDialog and share passes false, so the dialog is told
        // which flow started it.
        if (action == ReceiptAction.ACTION_PRINT_RECEIPT) {

            if (payment.getReceipt() == null) {
                PaymentReceiptDialog dialog = new PaymentReceiptDialog(getActivity(), realm, patient, payment, true);
                dialog.show2();
            } else {
                printReceipt(payment);
            }

        } else if (action == ReceiptAction.ACTION_SHARE_RECEIPT) {

            // Sharing needs an existing receipt; without one, the receipt dialog opens first and
            // the share options are not offered.
            if (payment.getReceipt() == null) {
                PaymentReceiptDialog dialog = new PaymentReceiptDialog(getActivity(), realm, patient, payment, false);
                dialog.show2();
            } else {
                showShareDialog(payment);
            }
        }
    }

    /**
     * Shows a dialog offering "Share via Email" / "Share via Other Apps"
     * before opening the PDF receipt.
     */
    public final void showShareDialog(Invoice payment) {
        // Option 0 calls openReceipt with sendMail true and option 1 with false, so the array
        // order must match the branch in the click listener.
        String[] options = {
                getString(R.string.text_share_via_email),
                getString(R.string.text_share_via_other_apps)
        };

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                getActivity(),
                android.R.layout.simple_list_item_1,
                options) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // simple_list_item_1 inflates a TextView, so this cast holds. Forcing black text
                // and padding styles the rows inside the custom dialog.
                View view = super.getView(position, convertView, parent);
                TextView tv = (TextView) view;
                tv.setTextColor(Color.BLACK);
                tv.setPadding(48, 16, 48, 16);
                return view;
            }
        };

        new AlertDialog.Builder(getActivity(), R.style.CustomDialogStyle)
                .setAdapter(adapter, (dialog, which) -> {
                    if (which == 0) {
                        openReceipt(payment, true);
                    } else if (which == 1) {
                        openReceipt(payment, false);
                    }
                })
                .create()
                .show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 1 rebuilds the list; setupList replaces the adapter but leaves the
        // empty-view visibility as it was.
        if (requestCode == 1) {
            setupList();
        }
    }

    /**
     * Actions the payment adapter reports through onReceiptAction; any other value is ignored
     * there.
     */
    public enum ReceiptAction {
        ACTION_PRINT_RECEIPT,
        ACTION_SHARE_RECEIPT,
    }

}
