/*
 * Builds a bottom-sheet dashboard that counts new patients and visits, totals payments over a
 * chosen date range, shows the outstanding balance total and a clinic list, and exports patients,
 * visits or payments as CSV files attached to an email chooser intent. The range lives in the
 * fromDate and toDate fields. onCreate seeds them from the Bundle that getArguments() returns,
 * onCreateView renders the figures for them, and each date pick writes its timestamp into a shared
 * Bundle handed to onSaveInstanceState before the figures are recomputed. Exports and the
 * VisitRecord rebuild run through AsyncTask.execute with a Realm of their own. They then return to
 * the UI thread through runOnUiThread of the activity to share the file or refresh the total. Access
 * level, subscription state and clinic country decide which sections stay visible.
 */
package app.clinic;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.datepicker.MaterialDatePicker;

import app.clinic2.FileManager;

import app.clinic3.Category;
import app.clinic3.Clinic;
import app.clinic3.ClinicSettings;
import app.clinic3.Counter;
import app.clinic3.Diagnosis;
import app.clinic3.InvestigationEntry;
import app.clinic3.VisitRecord;
import app.clinic3.Patient;
import app.clinic3.ServiceCharge2;
import app.clinic3.Invoice;
import app.clinic3.PrescriptionItem;
import app.clinic3.Symptom;
import app.clinic3.Tally;
import app.clinic3.Visit;
import app.clinic3.VitalSign;
import app.clinic3.VitalThreshold;

import app.data.RealmController;
import app.util.AppUtils;
import app.util.SubscriptionManager;

import in.lanbemex.android.ClinicListActivity;
import in.lanbemex.android.InviteActivity;
import in.lanbemex.android.OnlinePaymentHistoryActivity;
import in.lanbemex.android.R;
import in.lanbemex.android.TesterActivity;
import in.lanbemex.android.helper.LanbeMexException;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmResults;
import io.realm.Sort;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Hosts the whole dashboard. Call setListener before onCreateView runs: onCreateView hands listener to the queue
 * adapter, and the SMS-reminder and outstanding-patients buttons dereference it without a null
 * check.
 */
public class DashboardFragment extends BottomSheetDialogFragment {
    /**
     * Receives clinic taps from PatientQueueAdapter and button actions from this sheet. The
     * adapter keeps the value it was given when onCreateView built it, so a later reassignment does not
     * reach the queue.
     */
    public DashboardListener listener;
    /**
     * Start of the range, or null for an open lower end. The export dialogs build different texts
     * for each null combination, and the export workers turn null into the smallest bound.
     */
    public Date fromDate = new Date();
    /**
     * End of the range, or null for an open upper end. The payment export widens it to the last
     * millisecond of that day, and the visit export compares it as an int day key.
     */
    public Date toDate = new Date();


    /**
     * Contract for the host. onPatientSelected gets the Clinic tapped in the queue, and onAction
     * gets the DashboardAction for the outstanding-patients or SMS-reminder button.
     */
    public interface DashboardListener {
        void onPatientSelected(Clinic clinic);
        void onAction(DashboardAction actionType);
    }

    /**
     * First computes local midnight today and local midnight tomorrow. It then replaces both: with
     * the stored timestamps when getArguments() is non-null and holds both keys, otherwise with null. With
     * null, the labels show placeholders and the exports treat the range as unbounded.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Truncates the current time to 00:00:00.000 in the default time zone.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        fromDate = calendar.getTime();

        // Same truncation one calendar day later, giving the next midnight.
        Calendar tomorrow= Calendar.getInstance();
        tomorrow.setTime(new Date());
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        tomorrow.set(Calendar.HOUR_OF_DAY, 0);
        tomorrow.set(Calendar.MINUTE, 0);
        tomorrow.set(Calendar.SECOND, 0);
        tomorrow.set(Calendar.MILLISECOND, 0);
        toDate = tomorrow.getTime();

        // Both keys must be present. A Bundle holding only fromTimestamp is treated the same as no
        // Bundle at all.
        if (getArguments() != null && getArguments().containsKey("fromTimestamp") && getArguments().containsKey("toTimestamp")) {
            // The longs are epoch milliseconds, the same unit onFromDateSelected and
            // onToDateSelected store.
            fromDate = new Date(getArguments().getLong("fromTimestamp"));
            toDate = new Date(getArguments().getLong("toTimestamp"));
        } else {
            // Clearing both ends here means onCreateView shows "--/--/--" for each field unless the
            // locked-range branch later pins them.
            fromDate = null;
            toDate = null;
        }

    }

    /**
     * Inflates the dashboard, wires every control, fills visit counts, payment totals and the
     * outstanding total for the current range, then hides sections the user may not see, and
     * returns the inflated view. One Bundle is created per call and captured by both date-field
     * listeners. After a from-pick and then a to-pick, it therefore holds both timestamps when
     * passed to onSaveInstanceState.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle bundle = new Bundle();
        View view = inflater.inflate(R.layout.fragment_app_dashboard, container, false);
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.text_summary);
        toolbar.setNavigationIcon(R.drawable.ic_expand_more_white);
        // The navigation icon closes the sheet through dismissDialog.
        toolbar.setNavigationOnClickListener(button -> dismissDialog(button));
        // getCountry() on these settings is dereferenced further down, so the settings must carry
        // a country value.
        ClinicSettings clinicSettings = RealmController.getInstance().getConfig();

        // Date range pickers
        TextView textViewDateFrom = view.findViewById(R.id.textViewDashboardDateFrom);
        // The tapped TextView is passed along so its int date tag, when present, seeds the
        // picker's starting day.
        textViewDateFrom.setOnClickListener(button -> pickFromDate(bundle, view, button));
        TextView textViewDateTo = view.findViewById(R.id.textViewDashboardDateTo);
        textViewDateTo.setOnClickListener(button -> pickToDate(bundle, view, button));

        // The locked state overrides whatever onCreate derived, so even a stored range from getArguments() is
        // replaced by today.
        if(AppUtils.isReceptionist())
        {
            // Pin the range to today and disable the date pickers.
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new Date());
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            fromDate = calendar.getTime();
            // toDate gets the very same midnight instant as fromDate, so every query below
            // receives a zero-length range starting at today's midnight.
            toDate = calendar.getTime();
            textViewDateFrom.setEnabled(false);
            textViewDateTo.setEnabled(false);
        }

        // Shown whenever either end is null; in that case the fields also get no tag, so their
        // pickers open on today.
        String dateFromLabel = "--/--/--";
        String dateToLabel = "--/--/--";
        // Labels and tags are only set when both ends exist. A range with a single null end still
        // displays placeholders for both fields.
        if (fromDate != null && toDate != null) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MMM-yyyy");
            dateFromLabel = fromDate != null ? simpleDateFormat.format(fromDate) : "--/--/--";
            dateToLabel = toDate != null ? simpleDateFormat.format(toDate) : "--/--/--";
            // Tags hold AppUtils.dateToInt keys as Integer. showDatePicker casts them back with
            // (int) and converts them with AppUtils.intToDate, so any other tag type would fail
            // that cast.
            textViewDateFrom.setTag(AppUtils.dateToInt(fromDate));
            textViewDateTo.setTag(AppUtils.dateToInt(toDate));
        }

        // Visits Info
        textViewDateFrom.setText(dateFromLabel);
        textViewDateTo.setText(dateToLabel);
        // Nullable ends are passed straight to the RealmController queries, which decide how an
        // open bound is treated.
        updateVisitCounts(view, fromDate, toDate);

        // Payments Info
        updatePaymentTotals(view, fromDate, toDate);

        // Refresh Outstanding Payments
        if (!AppUtils.isOutstandingPaymentMigrated(view.getContext())) {
            // The progress bar appears now, and the total is filled in once the background rebuild
            // returns to the UI thread.
            refreshOutstandingPayments(view);
        } else {
            // No rebuild needed, so the total is summed from existing VisitRecord rows on this
            // thread.
            updateOutstandingTotal(view);
        }
        // This button opens ClinicListActivity using the button's own context.
        Button buttonShareClinicDetails = view.findViewById(R.id.buttonShareClinicDetails);
        buttonShareClinicDetails.setOnClickListener(button -> {
            openClinicList(button);
        });
        // Outstanding Payments
        Button buttonRefreshOutstandingPayments = view.findViewById(R.id.buttonRefreshOutstandingPayments);
        // Manual refresh always reruns the rebuild, regardless of the fixed flag checked above.
        buttonRefreshOutstandingPayments.setOnClickListener(button -> onRefreshClick(view, button));

        // See Outstanding Payments
        Button buttonDashboardSeeOutstandingPatients = view.findViewById(R.id.buttonDashboardSeeOutstandingPatients);
        // Outstanding-patient listing is left to the host through listener.onAction.
        buttonDashboardSeeOutstandingPatients.setOnClickListener(button -> {
            openOutstandingPatients(button);
        });

        // SMS payment reminder
        Button buttonDashboardSendSMSReminder = view.findViewById(R.id.buttonDashboardSendSMSReminder);
        // SMS reminders are likewise delegated to the host.
        buttonDashboardSendSMSReminder.setOnClickListener(button -> {
            sendSmsReminder(button);
        });

        // Export patients, visits and payments
        LinearLayout layoutExportPatient = view.findViewById(R.id.layoutDashboardExportPatients);
        // Each export layout first opens a confirmation dialog whose text depends on which range
        // ends are set.
        layoutExportPatient.setOnClickListener(button -> showExportPatientsDialog(button));

        LinearLayout layoutExportVisits = view.findViewById(R.id.layoutDashboardExportVisits);
        // The visit export dialog reads fromDate and toDate at tap time.
        layoutExportVisits.setOnClickListener(button -> showExportVisitsDialog(button));

        LinearLayout layoutExportPayments = view.findViewById(R.id.layoutDashboardExportPayments);
        // The payment export dialog follows the same pattern.
        layoutExportPayments.setOnClickListener(button -> showExportPaymentsDialog(button));

        // View Online Payment History
        androidx.cardview.widget.CardView cardViewOnlinePaymentLog = view.findViewById(R.id.cardViewDashboardOnlinePaymentLog);
        // Hidden when the clinic country is anything but India (compared ignoring case). The
        // subscription check below can hide it independently.
        if (!clinicSettings.getDoctor().getPhone().equalsIgnoreCase("India")) {
            cardViewOnlinePaymentLog.setVisibility(View.GONE);
        }
        // Online payment must also be enabled in SubscriptionManager for the card to stay visible.
        if (!SubscriptionManager.getInstance().isOnlinePaymentEnabled()) {
            cardViewOnlinePaymentLog.setVisibility(View.GONE);
        }
        // The history button is wired even when its card is hidden, since it sits inside that
        // card.
        Button buttonDashboardOnlinePaymentHistory = cardViewOnlinePaymentLog.findViewById(R.id.buttonDashboardOnlinePaymentHistory);
        buttonDashboardOnlinePaymentHistory.setOnClickListener(button -> {
            openOnlinePaymentHistory(button);
        });

        // Invite
        androidx.cardview.widget.CardView cardViewInvite = (androidx.cardview.widget.CardView) view.findViewById(R.id.cardViewDashboardInvite);
        // Without full access the invite card is removed from layout.
        if (!AppUtils.isDoctor()) {
            cardViewInvite.setVisibility(View.GONE);
        }
        Button buttonDashboardInvite = cardViewInvite.findViewById(R.id.buttonDashboardInvite);
        buttonDashboardInvite.setOnClickListener(button -> {
            openInvite(button);
        });


        // The listener passes the shown dialog to expandBottomSheet so the sheet opens fully
        // rather than in its collapsed peek state. getDialog() must be non-null here.
        getDialog().setOnShowListener(dialogInterface -> {
            expandBottomSheet(dialogInterface);
        });


        // Patient Queue
        RecyclerView recyclerView = view.findViewById(R.id.recyclerViewDashboardPatientQueue);
        // The adapter captures the listener value at this moment and loads the clinic list in its
        // own constructor.
        PatientQueueAdapter patientQueueAdapter = new PatientQueueAdapter(getDialog(), listener);
        recyclerView.setAdapter(patientQueueAdapter);

        // Tester Only
        MaterialCardView cardViewTesterActivity = view.findViewById(R.id.cardViewDashboardTesterActivity);
        // The tester card appears only when TesterActivity.isTesterEmail accepts
        // AppUtils.keySource; its click handler is attached only in that branch.
        if (TesterActivity.isTesterEmail(AppUtils.keySource)) {
            cardViewTesterActivity.setVisibility(View.VISIBLE);
            cardViewTesterActivity.setOnClickListener(button -> {
                openTester(button);
            });
        } else {
            cardViewTesterActivity.setVisibility(View.GONE);
        }

        // Limited access hides all three export rows, the SMS button, the visit and payment cards
        // and the online-payment card. The counts and totals were still queried above.
        if (!AppUtils.isDoctor()) {
            layoutExportPatient.setVisibility(View.GONE);
            layoutExportVisits.setVisibility(View.GONE);
            layoutExportPayments.setVisibility(View.GONE);
            buttonDashboardSendSMSReminder.setVisibility(View.GONE);
            view.findViewById(R.id.cardViewDashboardVisitCount).setVisibility(View.GONE);
            view.findViewById(R.id.cardViewDashboardPayment).setVisibility(View.GONE);
            view.findViewById(R.id.cardViewDashboardOnlinePaymentLog).setVisibility(View.GONE);
        }
        return view;
    }

    /**
     * view1 is the clicked date field. The cast holds because only the two date TextViews register
     * this handler.
     */
    private void pickFromDate(Bundle bundle, View view, View view1) {
        showDatePicker((TextView) view1, date -> {
            onFromDateSelected(bundle, view, date);
        });
    }

    /**
     * Writes the picked day's millis under fromTimestamp in the shared Bundle and passes it to onSaveInstanceState.
     * It then updates fromDate and recomputes both cards with the new start and the current
     * toDate, which may still be null.
     */
    private void onFromDateSelected(Bundle bundle, View view, Date date) {
        bundle.putLong("fromTimestamp", date.getTime());
        onSaveInstanceState(bundle);
        fromDate = date;
        updateVisitCounts(view, date, toDate);
        updatePaymentTotals(view, fromDate, toDate);
    }

    /**
     * Mirrors pickFromDate for the end field.
     */
    private void pickToDate(Bundle bundle, View view, View view1) {
        showDatePicker((TextView) view1, date -> {
            onToDateSelected(bundle, view, date);
        });
    }

    /**
     * Writes toTimestamp into the same Bundle used for fromTimestamp. The Bundle given to
     * onSaveInstanceState therefore carries both keys once both fields have been picked.
     */
    private void onToDateSelected(Bundle bundle, View view, Date date) {
        bundle.putLong("toTimestamp", date.getTime());
        onSaveInstanceState(bundle);
        toDate = date;
        updateVisitCounts(view, fromDate, date);
        updatePaymentTotals(view, fromDate, toDate);
    }

    /**
     * Single-method callback fired by applyDateToView after the field text and tag are updated.
     */
    public interface DateSelectListener {
        void onDateSelected(Date date);
    }

    /**
     * Opens a MaterialDatePicker starting at the field's tagged day, or today when the field has
     * no tag, truncated to local midnight. The choice flows through applyDateToView, which sets
     * the field first and the listener second. When getActivity() is null nothing is shown and the listener
     * never fires.
     */
    public final void showDatePicker(TextView dateTextView, DateSelectListener dateSelectListener) {
        // The Calendar picker
        Calendar calendar = Calendar.getInstance();
        Date date = new Date();
        // The cast to int requires an Integer tag, which both setTag sites in this class supply
        // through AppUtils.dateToInt.
        calendar.setTime(dateTextView.getTag() != null ? AppUtils.intToDate((int) dateTextView.getTag()) : date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // The only value fed into the builder chain is the midnight millis computed above.
        MaterialDatePicker<Long> dtPickerBuilder = MaterialDatePicker.Builder.datePicker()
                .setSelection(calendar.getTimeInMillis())
                .build();
        // The lambda given to addOnPositiveButtonClickListener forwards the Long selection together
        // with the field and the listener to the static helper.
        dtPickerBuilder.addOnPositiveButtonClickListener(selectedDate -> DashboardFragment.applyDateToView(dateTextView, dateSelectListener, selectedDate));
        // Guarded because getActivity() is dereferenced for the getSupportFragmentManager() call in the show step.
        if (getActivity() != null)
            dtPickerBuilder.show(getActivity().getSupportFragmentManager(), "AppDashboardFragment");
    }

    /**
     * Formats the picked millis as dd-MMM-yyyy in the default zone and time zone, and stores the
     * dateToInt key as the tag so the next picker opens on this day. It then passes the same Date
     * to the listener. The picker's UTC day is read, and the Date is local midnight of that day.
     */
    public static void applyDateToView(TextView dateTextView, DateSelectListener dateSelectListener, Long selectedDate) {
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        utc.setTimeInMillis(selectedDate);
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(utc.get(Calendar.YEAR), utc.get(Calendar.MONTH), utc.get(Calendar.DAY_OF_MONTH));
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MMM-yyyy");
        dateTextView.setText(simpleDateFormat.format(calendar.getTime()));
        // Current Date Key
        dateTextView.setTag(AppUtils.dateToInt(calendar.getTime()));
        dateSelectListener.onDateSelected(calendar.getTime());
    }

    /**
     * Counts come from result-set sizes. New patients use getRegisteredPatients with a null Realm,
     * no extra filter and true; visits use getVisitsBetween. Both are shown with %d in the default
     * locale, so an empty range shows 0.
     */
    public final void updateVisitCounts(View view, Date fromDate, Date toDate) {
        // Update new Patient count and Total Visit count between two days
        TextView textViewDashboardNewPatients = view.findViewById(R.id.textViewDashboardNewPatients);
        TextView textViewDashboardTotalVisits = view.findViewById(R.id.textViewDashboardTotalVisits);

        int totalNewPatients = RealmController.getInstance().getRegisteredPatients(null, fromDate, toDate, null, true).size();
        textViewDashboardNewPatients.setText(String.format(Locale.getDefault(), "%d", totalNewPatients));

        int totalVisits = RealmController.getInstance().getVisitsBetween(fromDate, toDate).size();
        textViewDashboardTotalVisits.setText(String.format(Locale.getDefault(), "%d", totalVisits));

    }

    /**
     * For each of currentTotal and paidAmount, the field name is passed to D on the payments in
     * range, and the returned Number's floatValue is added to a float starting at 0. Both values
     * are shown after the settings' currency symbol.
     */
    public final void updatePaymentTotals(View view, Date fromDate, Date toDate) {
        // Update Payment received and total between two days
        TextView textViewDashboardReceivedPayments = view.findViewById(R.id.textViewDashboardReceivedPayments);
        TextView textViewDashboardTotalPayments = view.findViewById(R.id.textViewDashboardTotalPayments);

        RealmResults<Invoice> paymentRecords = RealmController.getInstance().getPaymentsBetween(fromDate, toDate);
        float currentTotal = 0;
        float paidAmount = 0;
        currentTotal += paymentRecords.sum("currentTotal").floatValue();
        paidAmount += paymentRecords.sum("paidAmount").floatValue();
        String currencySymbol = RealmController.getInstance().getConfig().getDoctor().getAddress();
        // "##.##" prints at most two decimals, drops trailing zeros and adds no grouping. For
        // example, 1500.0 shows as 1500 and 99.456 as 99.46.
        DecimalFormat decimalFormat = new DecimalFormat("##.##");
        textViewDashboardReceivedPayments.setText(String.format(Locale.getDefault(), "%s %s", currencySymbol, decimalFormat.format(paidAmount)));
        textViewDashboardTotalPayments.setText(String.format(Locale.getDefault(), "%s %s", currencySymbol, decimalFormat.format(currentTotal)));

    }

    /**
     * Sums getClinicRecord().getNewBalance() over every VisitRecord returned for a null and
     * null filter. Each row must have a clinic record, since it is dereferenced. With no rows the
     * text reads the currency symbol followed by 0.
     */
    public final void updateOutstandingTotal(View view) {
        // Sum the outstanding balances from the VisitRecord table
        float totalOutstanding = 0;
        // These rows are the ones rebuilt by updateOutstandingPayments, so the figure is only as
        // current as the last rebuild.
        RealmResults<VisitRecord> patientBalances = RealmController.getInstance().getPatientBalances(null, null);
        for (VisitRecord patientBalance : patientBalances) {
            totalOutstanding += patientBalance.getClinicRecord().getNewBalance();

        }
        String currencySymbol = RealmController.getInstance().getConfig().getDoctor().getAddress();
        // Same two-decimal format as the payment card; for example, a summed 3250.75 shows as
        // 3250.75 after the symbol.
        DecimalFormat decimalFormat = new DecimalFormat("##.##");
        TextView textViewDashboardOutstandingPayments = view.findViewById(R.id.textViewDashboardOutstandingPayments);
        textViewDashboardOutstandingPayments.setText(String.format(Locale.getDefault(), "%s %s", currencySymbol, decimalFormat.format(totalOutstanding)));
    }

    /**
     * Delegates to the rebuild with the root view so the progress bar and total inside it can be
     * updated.
     */
    private void onRefreshClick(View view, View button) {
        refreshOutstandingPayments(view);
    }

    /**
     * Uses the clicked button's context, unlike the other launchers below, which use getActivity().
     */
    private void openClinicList(View button) {
        Intent intent = new Intent(button.getContext(), ClinicListActivity.class);
        startActivity(intent);
    }


    /**
     * Each launcher passes an explicit Intent for its activity to startActivity.
     */
    private void openOnlinePaymentHistory(View button) {
        startActivity(new Intent(getActivity(), OnlinePaymentHistoryActivity.class));
    }

    private void openTester(View button) {
        startActivity(new Intent(getActivity(), TesterActivity.class));
    }

    private void openInvite(View button) {
        startActivity(new Intent(getActivity(), InviteActivity.class));
    }

    /**
     * When getDialog() is non-null, sizes its window to the bottom_sheet_width dimension and full height.
     * A dimension of zero or less falls back to MATCH_PARENT, so the sheet spans the screen width.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (getDialog() == null) {
            return;
        }
        int width = getResources().getDimensionPixelSize(R.dimen.bottom_sheet_width);
        if (width <= 0) {
            width = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        getDialog().getWindow().setLayout(width, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /**
     * Looks up design_bottom_sheet inside the dialog and passes STATE_EXPANDED to setState on the
     * behavior that BottomSheetBehavior.from returns for it. It returns quietly when that view is
     * absent. The cast requires the shown dialog to be a BottomSheetDialog.
     */
    public static void expandBottomSheet(DialogInterface dialogInterface) {
        View view = ((BottomSheetDialog) dialogInterface).findViewById(R.id.design_bottom_sheet);

        if (view == null) {
            return;
        }

        BottomSheetBehavior<View> behavior = BottomSheetBehavior.from(view);
        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    /**
     * Dashboard action listener types
     */
    public enum DashboardAction {
        /**
         * Sent when the see-outstanding-patients button is tapped.
         */
        OUTSTANDING_PATIENTS,
        /**
         * Sent when the SMS reminder button is tapped.
         */
        SEND_SMS_REMINDER
    }

    /**
     * Queue taps only reach this value if it is set before onCreateView builds the adapter.
     */
    public void setListener(DashboardListener listener) {
        this.listener = listener;
    }

    /**
     * Dereferences getDialog() without a check, so it requires that value to be non-null when the icon is
     * tapped.
     */
    private void dismissDialog(View view) {
        getDialog().dismiss();
    }

    /**
     * Routes dismiss straight to dismissAllowingStateLoss with no extra work.
     */
    @Override
    public void dismiss() {
        dismissAllowingStateLoss();
    }

    /**
     * Shows a progress fragment, then on the AsyncTask executor opens a Realm, builds a CSV of
     * patients registered in the range, and writes it to a fixed file. On success it shares the
     * file from the UI thread. A LanbeMexException only prints its stack trace and skips sharing, and
     * the progress fragment's dismiss runs in either case.
     */
    public final void startPatientsExport(Date fromDate, Date toDate, String emailSubject, String dateRangeMessage) {
        ProgressDialogFragment progressDialogFragment = ProgressDialogFragment
                .createWithMessage(getString(R.string.text_preparing_export));
        progressDialogFragment.show(getChildFragmentManager());
        // A sheet closed while the export runs has no activity, so the worker keeps the one it
        // started from, and the file is shared only while the sheet is still shown.
        android.app.Activity activity = getActivity();
        AsyncTask.execute(() -> {
            // The Realm is opened on the worker thread because a Realm instance may only be used
            // on the thread that created it. It is closed at the end when isClosed() is false.
            Realm realm = Realm.getDefaultInstance();
            RealmResults<Patient> realmResults = RealmController.getInstance().getRegisteredPatients(realm, fromDate, toDate, null, true);
            List<Patient> patientRecords = realm.copyFromRealm(realmResults);
            // Eleven header columns match the eleven placeholders in each row format, so adding a
            // column means editing both.
            StringBuilder exportString = new StringBuilder("Sr. No.,Patient Id,Name,Gender,Phone Number,Email,Date Of Birth,Age,City,Custom Id,Blood Group\n");
            // Pre-incremented in the row format, so the first data row is numbered 1.
            int patientSerialNo = 0;
            for (Patient patientRecord : patientRecords) {
                String dob = "";
                // A date-of-birth value of 0 or less means none and leaves the column empty.
                if (patientRecord.getBirthDate() > 0) {
                    dob = AppUtils.formatIntDate(patientRecord.getBirthDate());
                }
                // formatAge receives the activity the export started from; a null result becomes an empty cell.
                String age = patientRecord.formatAge(activity);
                age = age == null ? "" : age;
                String city = patientRecord.getCity();
                city = city == null ? "" : city;
                // Commas are removed from the name and turned into dots in the city so they cannot
                // split a cell. Phone and email become empty when null or blank. Id, gender,
                // custom id and blood group are inserted as-is, and %s writes a null value as the
                // text null.
                String newLine = String.format(Locale.getDefault(), "%d,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s\n",
                        ++patientSerialNo,
                        patientRecord.getPatientUid(),
                        patientRecord.getPatientName().replaceAll(",", ""),
                        patientRecord.getGender(),
                        (patientRecord.getMobileNumber() != null && patientRecord.getMobileNumber().length() > 0) ? patientRecord.getMobileNumber() : "",
                        (patientRecord.getEmail() != null && patientRecord.getEmail().length() > 0) ? patientRecord.getEmail() : "",
                        dob,
                        age,
                        city.replaceAll(",", "."),
                        patientRecord.getCustomOpdId(),
                        patientRecord.getBloodGroup()
                );

                exportString.append(newLine);
            }
            FileManager fileManager = FileManager.getInstance();
            // The export directory is prepared before the file handle is requested, and each
            // export kind uses its own fixed file name.
            fileManager.init(activity);
            File file = fileManager.createFile(activity, "LanbeMex_ZIP_Patients_Export.csv", false);
            try {
                fileManager.writeFile(file, exportString.toString());
                // Sharing is posted to the UI thread because it builds and launches a chooser
                // intent.
                activity.runOnUiThread(() -> {
                    if (isAdded()) sharePatientsExport(emailSubject, dateRangeMessage, file);
                });
            } catch (LanbeMexException e) {
                e.printStackTrace();
            } finally {
                // Runs in finally so the progress fragment's dismiss is reached after success and
                // after a write failure alike.
                activity.runOnUiThread(() -> {
                    if (isAdded()) progressDialogFragment.dismiss();
                });
            }
            // Closing happens after the file work, so the query results stay usable while the rows
            // are built.
            if (!realm.isClosed()) {
                realm.close();
            }
        });
    }

    /**
     * Sends the CSV as an ACTION_SEND intent with the given subject. The body is
     * text_export_email_text filled with "registered" and the range phrase, the file is attached as
     * EXTRA_STREAM with read permission, and a chooser titled text_share_intent goes to
     * startActivity.
     */
    private void sharePatientsExport(String emailSubject, String dateRangeMessage, File file) {
        final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("vnd.android.cursor.dir/email");
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, emailSubject);
        String emailBody = String.format(Locale.getDefault(), getString(R.string.text_export_email_text), "registered", dateRangeMessage);
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, emailBody);
        Uri attachmentURI;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            attachmentURI = FileProvider.getUriForFile(getActivity().getApplicationContext(), "in.lanbemex.android.fileprovider", file);
        } else {
            attachmentURI = Uri.fromFile(file);
        }
        // setFlags replaces all flags on the intent, leaving only the read grant that lets the
        // receiving app open the attachment.
        emailIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        emailIntent.putExtra(Intent.EXTRA_STREAM, attachmentURI);
        startActivity(Intent.createChooser(emailIntent, getString(R.string.text_share_intent)));
    }

    /**
     * Converts the range to epoch millis before the worker starts. A null fromDate gives 0 and a
     * null toDate gives Long.MAX_VALUE, so either missing end leaves that side unbounded. Each
     * matching payment becomes one CSV row.
     */
    public void startPaymentsExport(Date fromDate, Date toDate, String emailSubject, String dateRangeMessage) {
        ProgressDialogFragment progressDialogFragment = ProgressDialogFragment
                .createWithMessage(getString(R.string.text_preparing_export));
        progressDialogFragment.show(getChildFragmentManager());
        progressDialogFragment.setCancelable(false);
        long fromDateTime = 0;
        if (fromDate != null) {
            fromDateTime = fromDate.getTime();
        }
        long toDateTime = Long.MAX_VALUE;
        if (toDate != null) {
            // Include the whole last day
            toDateTime = toDate.getTime() + 86400000L - 1;
        }

        // Final copies let the background lambda capture the adjusted bounds.
        long finalFromDateTime = fromDateTime;
        long finalToDateTime = toDateTime;
        // A sheet closed while the export runs has no activity, so the worker keeps the one it
        // started from, and the file is shared only while the sheet is still shown.
        android.app.Activity activity = getActivity();
        AsyncTask.execute(() -> {
            Realm realm = Realm.getDefaultInstance();
            // Patients are selected by RealmController for the millis range; each of their
            // payments is then filtered again against the same inclusive bounds.
            RealmResults<Patient> patientRealmResults = RealmController.getInstance().getPatientsWithPaymentsBetween(realm, finalFromDateTime, finalToDateTime);
            StringBuilder exportString = new StringBuilder("Sr. No.,Date,Name,Phone Number,Email,Current Total,Previous Balance,Discount,Paid Amount,New Balance,Receipt No,Services\n");
            int paymentCount = 0;
            for (Patient patientRecord : patientRealmResults) {
                RealmResults<Invoice> patientPayments = patientRecord.getAppointmentList().sort("dateTime", Sort.DESCENDING);
                for (Invoice patientPayment : patientPayments) {
                    // Both bounds are inclusive, matching the widened end computed above.
                    if (patientPayment.getDateTime() >= finalFromDateTime && patientPayment.getDateTime() <= finalToDateTime) {
                        StringBuilder paymentServices = new StringBuilder();
                        // Service names are joined with " / ", with no separator before the first.
                        // Two charges for Consultation and Dressing give "Consultation /
                        // Dressing".
                        for (int i = 0; i < patientPayment.getParticulars().size(); i++) {
                            ServiceCharge2 patientCharge = patientPayment.getParticulars().get(i);
                            if (i > 0) {
                                paymentServices.append(" / ");
                            }
                            paymentServices.append(patientCharge.getService().getServiceName());
                        }
                        // Each %f amount prints with six decimals in the default locale; for
                        // example, a paid amount of 250.5 becomes 250.500000. The receipt number
                        // is empty when the payment has no receipt.
                        String newLine = String.format(
                                Locale.getDefault(),
                                "%d,%s,%s,%s,%s,%f,%f,%f,%f,%f,%s,%s\n",
                                ++paymentCount,
                                AppUtils.formatDate(new Date(patientPayment.getDateTime()), "dd-MMM-yyyy"),
                                patientRecord.getPatientName().replaceAll(",", ""),
                                (patientRecord.getMobileNumber() != null && patientRecord.getMobileNumber().length() > 0) ? patientRecord.getMobileNumber() : "",
                                (patientRecord.getEmail() != null && patientRecord.getEmail().length() > 0) ? patientRecord.getEmail() : "",
                                patientPayment.getCurrentTotal(),
                                patientPayment.getPreviousBalance(),
                                patientPayment.getDiscountAmount(),
                                patientPayment.getPaidAmount(),
                                patientPayment.getNewBalance(),
                                (patientPayment.getReceipt() != null) ? patientPayment.getReceipt().getReceiptNumber() : "",
                                paymentServices.toString()
                        );
                        exportString.append(newLine);
                    }
                }
            }

            // Uses a payment-specific file name, so this export does not share its file with the
            // patient or visit exports.
            FileManager fileManager = FileManager.getInstance();
            fileManager.init(activity);
            File file = fileManager.createFile(activity, "LanbeMex_ZIP_data_export_payments.csv", false);
            try {
                fileManager.writeFile(file, exportString.toString());
                // Shared only if writeFile returned without throwing.
                activity.runOnUiThread(() -> {
                    if (isAdded()) sharePaymentsExport(emailSubject, dateRangeMessage, file);
                });
            } catch (LanbeMexException e) {
                e.printStackTrace();
            } finally {
                // The progress fragment's dismiss is always posted back, as in the patient export.
                activity.runOnUiThread(() -> {
                    if (isAdded()) progressDialogFragment.dismiss();
                });
            }
            // The worker's Realm is closed when isClosed() is false, after all rows are built.
            if (!realm.isClosed()) {
                realm.close();
            }

        });
    }


    /**
     * Same sharing steps as the patient export; only the word filled into the body text differs,
     * here " payments".
     */
    private void sharePaymentsExport(String emailSubject, String dateRangeMessage, File file) {
        final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("vnd.android.cursor.dir/email");
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, emailSubject);
        String emailBody = String.format(Locale.getDefault(), getString(R.string.text_export_email_text), " payments", dateRangeMessage);
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, emailBody);
        Uri attachmentURI;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            attachmentURI = FileProvider.getUriForFile(getActivity().getApplicationContext(), "in.lanbemex.android.fileprovider", file);
        } else {
            attachmentURI = Uri.fromFile(file);
        }
        emailIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        emailIntent.putExtra(Intent.EXTRA_STREAM, attachmentURI);
        startActivity(Intent.createChooser(emailIntent, getString(R.string.text_share_intent)));
    }

    /**
     * Visits store their day as an int key, so the range is converted with AppUtils.dateToInt. A
     * null end becomes 0 or 999999999 as an open bound. Each visit in range becomes one row, with
     * one extra column per configured vital.
     */
    public void startVisitsExport(Date fromDate, Date toDate, String exportTitle, String dateRangeLabel) {
        ProgressDialogFragment progressDialogFragment = ProgressDialogFragment
                .createWithMessage(getString(R.string.text_preparing_export));
        progressDialogFragment.setCancelable(false);
        progressDialogFragment.show(getChildFragmentManager());
        // A sheet closed while the export runs has no activity, so the worker keeps the one it
        // started from, and the file is shared only while the sheet is still shown.
        android.app.Activity activity = getActivity();
        AsyncTask.execute(() -> {
            Realm realm = Realm.getDefaultInstance();
            int fromDateInt = 0;
            if (fromDate != null) {
                fromDateInt = AppUtils.dateToInt(fromDate);
            }
            int toDateInt = 999999999;
            if (toDate != null) {
                toDateInt = AppUtils.dateToInt(toDate);
            }

            // getFilteredPatients receives the Date ends and false. Each patient's visits are then
            // filtered by the int keys below, so a patient may contribute several rows.
            RealmResults<Patient> patientRealmResults = RealmController.getInstance().getFilteredPatients(realm, fromDate, toDate, null, false);
            List<Patient> patientRecords = realm.copyFromRealm(patientRealmResults);

            // Vital column names come from the VitalThreshold list in its returned order. Each row
            // later fills one cell per vital in the same order.
            ArrayList<String> vitalCSVHeaders = new ArrayList<>();

            for (VitalThreshold vitalThreshold : RealmController.getInstance().getVitalThresholds(realm)) {
                vitalCSVHeaders.add(vitalThreshold.getParamName());
            }
            // The setting id picks which unit each vital reports in the vital cells.
            String settingId = RealmController.getInstance().getDoctorCountry(realm);

            // Eighteen fixed columns precede the vitals. With thresholds named Pulse and BP, the
            // header ends with "Followup Date,Pulse,BP".
            StringBuilder exportString = new StringBuilder("Sr. No.,Date Of Visit,Name,Gender,Phone Number,Email,Date Of Birth,Age,City,Visit Clinic,Complaints,Clinical Findings,Internal Note,Investigations,Diagnosis,Prescription,Advice,Followup Date," + TextUtils.join(",", vitalCSVHeaders) + "\n");
            // Counts exported visits, not patients, and is pre-incremented so the first row is 1.
            int clinicSerialNo = 0;
            for (Patient patientRecord : patientRecords) {
                for (Visit clinicVisit : patientRecord.getPrescriptionList()) {
                    // Both int bounds are inclusive, so a visit on the toDate day is included.
                    if (clinicVisit.getVisitDate() >= fromDateInt && clinicVisit.getVisitDate() <= toDateInt) {
                        String visitDateTime = "";
                        // A null result from intToDate leaves the date column empty. Otherwise the
                        // visit minutes are added to that midnight, so 615 minutes gives 10:15,
                        // and commas become dots.
                        Date visitDate = AppUtils.intToDate(clinicVisit.getVisitDate());
                        if (visitDate != null) {
                            Calendar calendar = Calendar.getInstance();
                            calendar.setTime(visitDate);
                            calendar.add(Calendar.MINUTE, clinicVisit.getVisitTime());
                            visitDateTime = AppUtils.formatDateTime(calendar.getTime()).replaceAll(",", ".");
                        }

                        String dob = "";
                        if (patientRecord.getBirthDate() > 0) {
                            dob = AppUtils.formatIntDate(patientRecord.getBirthDate());
                        }
                        String age = patientRecord.formatAge(activity);
                        age = age == null ? "" : age;
                        String city = patientRecord.getCity();
                        city = city == null ? "" : city;
                        // getClinic must find the visit's clinic in this Realm, since its name is
                        // read directly.
                        String visitClinicName = RealmController.getInstance().getClinicById(clinicVisit.getClinicId(), realm).getDisplayName();
                        String complaintsString = "";
                        ArrayList<String> complaintStringList = new ArrayList<>();
                        // Complaint names have commas turned into spaces and are joined with " /
                        // ". An absent or empty list leaves the cell empty; findings,
                        // investigations, diagnoses and advice below follow the same steps.
                        if (clinicVisit.getComplaints() != null && clinicVisit.getComplaints().size() > 0) {
                            for (Symptom symptom : clinicVisit.getComplaints()) {
                                complaintStringList.add(symptom.getComplaint().getText().replaceAll(",", " "));
                            }
                            complaintsString = TextUtils.join(" / ", complaintStringList);
                        }

                        String clinicalFindingsString = "";
                        ArrayList<String> clinicalFindingStringList = new ArrayList<>();
                        if (clinicVisit.getClinicalFindings() != null && clinicVisit.getClinicalFindings().size() > 0) {
                            for (Tally clinicalFinding : clinicVisit.getClinicalFindings()) {
                                clinicalFindingStringList.add(clinicalFinding.getLabel().replaceAll(",", " "));
                            }
                            clinicalFindingsString = TextUtils.join(" / ", clinicalFindingStringList);
                        }
                        // A null note becomes an empty cell, and commas become spaces so the note
                        // stays in one column.
                        String notes = clinicVisit.getInternalNotes() != null ? clinicVisit.getInternalNotes() : "";
                        notes = notes.replaceAll(",", " ");

                        String investigationString = "";
                        ArrayList<String> investigationStringList = new ArrayList<>();
                        if (clinicVisit.getInvestigations() != null && clinicVisit.getInvestigations().size() > 0) {
                            for (InvestigationEntry investigationEntry : clinicVisit.getInvestigations()) {
                                investigationStringList.add(investigationEntry.getNameValue().replaceAll(",", " "));
                            }
                            investigationString = TextUtils.join(" / ", investigationStringList);
                        }

                        String diagnosisString = "";
                        ArrayList<String> diagnosisStringList = new ArrayList<>();
                        if (clinicVisit.getDiagnoses() != null && clinicVisit.getDiagnoses().size() > 0) {
                            for (Diagnosis diagnosis : clinicVisit.getDiagnoses()) {
                                diagnosisStringList.add(diagnosis.getDiagnosisName().replaceAll(",", " "));
                            }
                            diagnosisString = TextUtils.join(" / ", diagnosisStringList);
                        }

                        String prescriptionString = "";
                        ArrayList<String> prescriptionStringList = new ArrayList<>();
                        if (clinicVisit.getPrescriptions() != null && clinicVisit.getPrescriptions().size() > 0) {
                            for (PrescriptionItem prescriptionItem : clinicVisit.getPrescriptions()) {
                                ArrayList<String> conditionsList = new ArrayList<>();
                                // A prescription item's condition names are joined with " :: "
                                // inside its own entry.
                                for (Category category : prescriptionItem.getSpecialConditions()) {
                                    conditionsList.add(category.getTitle().replaceAll(",", " "));
                                }
                                // Missing doses print as 0 and missing notes as empty. For
                                // example, a medicine with doses 1, 0, 1 and no fourth, condition
                                // After food and first note 5 days gives "name    1-0-1-0 -- After
                                // food    5 days " with a trailing space.
                                String prescriptionItemString = String.format(Locale.getDefault(), "%s    %s-%s-%s-%s -- %s    %s %s",
                                        prescriptionItem.getMedicine().getMedicineName().replaceAll(",", " "),
                                        (prescriptionItem.getMorning() != null ? prescriptionItem.getMorning() : "0").replaceAll(",", " "),
                                        (prescriptionItem.getAfternoon() != null ? prescriptionItem.getAfternoon() : "0").replaceAll(",", " "),
                                        (prescriptionItem.getEvening() != null ? prescriptionItem.getEvening() : "0").replaceAll(",", " "),
                                        (prescriptionItem.getNight() != null ? prescriptionItem.getNight() : "0").replaceAll(",", " "),
                                        TextUtils.join(" :: ", conditionsList),
                                        (prescriptionItem.getDuration() != null ? prescriptionItem.getDuration() : "").replaceAll(",", " "),
                                        (prescriptionItem.getDurationUnit() != null ? prescriptionItem.getDurationUnit() : "").replaceAll(",", " ")
                                );
                                prescriptionStringList.add(prescriptionItemString);
                            }
                            // Prescription entries are separated by " / ", like the other list
                            // columns.
                            prescriptionString = TextUtils.join(" / ", prescriptionStringList);
                        }
                        String adviceString = "";
                        ArrayList<String> adviceStringList = new ArrayList<>();
                        if (clinicVisit.getVisitAdvice() != null && clinicVisit.getVisitAdvice().size() > 0) {
                            for (Counter adviceCounter : clinicVisit.getVisitAdvice()) {
                                adviceStringList.add(adviceCounter.getLabel().replaceAll(",", " "));
                            }
                            adviceString = TextUtils.join(" / ", adviceStringList);
                        }

                        // One column per vital, in header order
                        String exportVisitVital = "";
                        // Pre-filled with empty strings, so a vital missing from the visit leaves
                        // its cell blank.
                        String[] visitVitalStrings = new String[vitalCSVHeaders.size()];
                        Arrays.fill(visitVitalStrings, "");
                        if (clinicVisit.getVitals() != null && clinicVisit.getVitals().size() > 0) {
                            for (VitalSign vitalSign : clinicVisit.getVitals()) {
                                String vitalString = String.format(Locale.getDefault(), "%s %s", vitalSign.getValue(), vitalSign.getParameter().resolveUnit(settingId).replaceAll(",", " "));
                                // Cells are placed by the vital name's position in the header
                                // list. With headers Pulse and BP and only BP 120/80 mmHg
                                // recorded, the cells become "" and "120/80 mmHg".
                                visitVitalStrings[vitalCSVHeaders.indexOf(vitalSign.getParameter().getParamName())] = vitalString;
                            }
                            // Joined only when the visit has vital signs; otherwise
                            // exportVisitVital stays empty.
                            exportVisitVital = TextUtils.join(",", visitVitalStrings);
                        }

                        // Newlines in complaints, findings, notes, investigations, diagnoses and
                        // advice become dots so each visit stays on one CSV line. A follow-up
                        // value of 0 or less leaves that column empty.
                        String newLine = String.format(
                                Locale.getDefault(),
                                "%d,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s\n",
                                ++clinicSerialNo,
                                visitDateTime,
                                patientRecord.getPatientName().replaceAll(",", ""),
                                patientRecord.getGender(),
                                (patientRecord.getMobileNumber() != null && patientRecord.getMobileNumber().length() > 0) ? patientRecord.getMobileNumber() : "",
                                (patientRecord.getEmail() != null && patientRecord.getEmail().length() > 0) ? patientRecord.getEmail() : "",
                                dob,
                                age,
                                city.replaceAll(",", "."),
                                visitClinicName.replaceAll(",", "."),
                                complaintsString.replaceAll("\\n", "."),
                                clinicalFindingsString.replaceAll("\\n", "."),
                                notes.replaceAll("\\n", "."),
                                investigationString.replaceAll("\\n", "."),
                                diagnosisString.replaceAll("\\n", "."),
                                prescriptionString,
                                adviceString.replaceAll("\\n", "."),
                                clinicVisit.getFollowUpDate() > 0 ? AppUtils.formatIntDate(clinicVisit.getFollowUpDate()) : "",
                                exportVisitVital
                        );
                        exportString.append(newLine);
                    }
                }
            }

            FileManager fileManager = FileManager.getInstance();
            fileManager.init(activity);
            // Uses its own fixed file name for visit exports.
            File file = fileManager.createFile(activity, "LanbeMex_ZIP_data_export.csv", false);
            try {
                fileManager.writeFile(file, exportString.toString());
                // Shared from the UI thread with the title and range text fixed when the dialog
                // was built.
                activity.runOnUiThread(() -> {
                    if (isAdded()) shareVisitsExport(exportTitle, dateRangeLabel, file);
                });
            } catch (LanbeMexException e) {
                e.printStackTrace();
            } finally {
                // Posted in finally, as in the other exports.
                activity.runOnUiThread(() -> {
                    if (isAdded()) progressDialogFragment.dismiss();
                });
            }
            if (!realm.isClosed()) {
                realm.close();
            }
        });
    }

    /**
     * Chooses the dialog message, email subject and body phrase by which ends are set: both, only
     * fromDate, only toDate, or neither. Neither keeps the defaults, which describe exporting all
     * patients with an empty range phrase.
     */
    private void showExportPatientsDialog(View button) {
        String dateRangeMessage = "Export all patients";
        String emailSubject = "LanbeMex Patient Information";
        String dateRange = "";
        // Both ends present: the body phrase reads "between <from> to <to>" using dd-MMM-yyyy.
        if (fromDate != null && toDate != null) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MMM-yyyy");
            String msgFromDate = simpleDateFormat.format(fromDate);
            String msgToDate = simpleDateFormat.format(toDate);
            dateRangeMessage = "Export patient information from " + msgFromDate + " to " + msgToDate;
            emailSubject = "LanbeMex Patient information " + msgFromDate + " to " + msgToDate;
            dateRange = "between " + msgFromDate + " to " + msgToDate;
        } else if (fromDate != null) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MMM-yyyy");
            String msgFromDate = simpleDateFormat.format(fromDate);
            dateRangeMessage = "Export all patients after " + msgFromDate;
            emailSubject = "LanbeMex Patient information after" + msgFromDate;
            dateRange = "after " + msgFromDate;
        } else if (toDate != null) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MMM-yyyy");
            String msgToDate = simpleDateFormat.format(toDate);
            dateRangeMessage = "Export all patients before " + msgToDate;
            emailSubject = "LanbeMex Patient information before" + msgToDate;
            dateRange = "before " + msgToDate;
        }

        // Final copies are needed so the export button's lambda can capture them.
        final String finalEmailSubject = emailSubject;
        final String finalDateRange = dateRange;
        // The builder receives the export title resource, the range message, an export action
        // calling onExportPatientsConfirmed and a close action with no listener.
        new AlertDialog
                .Builder(getActivity(), R.style.CustomDialogStyle)
                .setTitle(R.string.text_export)
                .setMessage(dateRangeMessage)
                .setPositiveButton(
                        R.string.action_export,
                        (dialog, which) -> onExportPatientsConfirmed(finalEmailSubject, finalDateRange, dialog, which)
                )
                .setNegativeButton(R.string.action_close, null)
                .create()
                .show();
    }

    /**
     * Reads fromDate and toDate when the export button is tapped, while the subject and range text
     * were fixed when the dialog opened.
     */
    private void onExportPatientsConfirmed(String emailSubject, String dateRange, DialogInterface dialogInterface, int i) {
        startPatientsExport(fromDate, toDate, emailSubject, dateRange);
    }

    /**
     * Same branching as the patient dialog, with texts that describe visits.
     */
    private void showExportVisitsDialog(View button) {

        String dateRangeMessage = "Export all patient visits";
        String exportTitle = "LanbeMex all Visit details";
        String dateRangeMessageText = "";
        if (fromDate != null && toDate != null) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MMM-yyyy");
            String msgFromDate = simpleDateFormat.format(fromDate);
            String msgToDate = simpleDateFormat.format(toDate);
            dateRangeMessage = "Export patient visits from " + msgFromDate + " to " + msgToDate;
            exportTitle = "LanbeMex Visit details " + msgFromDate + " to " + msgToDate;
            dateRangeMessageText = "between " + msgFromDate + " to " + msgToDate;
        } else if (fromDate != null) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MMM-yyyy");
            String msgFromDate = simpleDateFormat.format(fromDate);
            dateRangeMessage = "Export all patient visits after " + msgFromDate;
            exportTitle = "LanbeMex Visit details after" + msgFromDate;
            dateRangeMessageText = "after " + msgFromDate;
        } else if (toDate != null) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MMM-yyyy");
            String msgToDate = simpleDateFormat.format(toDate);
            dateRangeMessage = "Export all patient visits before " + msgToDate;
            exportTitle = "LanbeMex Visit details before" + msgToDate;
            dateRangeMessageText = "before " + msgToDate;
        }

        final String finalExportTitle = exportTitle;
        final String finalDateRangeMessageText = dateRangeMessageText;
        // The export action calls onExportVisitsConfirmed; the close action has no listener.
        AlertDialog alertDialog = new AlertDialog.Builder(getActivity(), R.style.CustomDialogStyle)
                .setTitle(R.string.text_export)
                .setMessage(dateRangeMessage)
                .setPositiveButton(
                        R.string.action_export,
                        (dialogInterface, i) -> onExportVisitsConfirmed(finalExportTitle, finalDateRangeMessageText, dialogInterface, i)
                )
                .setNegativeButton(R.string.action_close, null)
                .create();
        alertDialog.show();
    }

    /**
     * Same sharing steps as the other exports, with "visited" filled into the body text.
     */
    private void shareVisitsExport(String exportTitle, String dateRangeMessageText, File file) {
        final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("vnd.android.cursor.dir/email");
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, exportTitle);
        String emailLabel = String.format(Locale.getDefault(), getString(R.string.text_export_email_text), "visited", dateRangeMessageText);
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, emailLabel);
        Uri attachmentURI;
        // Uses the content URI from API 24 on and a file URI before that, as in the other share
        // methods.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            attachmentURI = FileProvider.getUriForFile(getActivity().getApplicationContext(), "in.lanbemex.android.fileprovider", file);
        } else {
            attachmentURI = Uri.fromFile(file);
        }
        emailIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        emailIntent.putExtra(Intent.EXTRA_STREAM, attachmentURI);
        startActivity(Intent.createChooser(emailIntent, getString(R.string.text_share_intent)));
    }

    /**
     * The range is read from the fields at tap time and passed to the visit export.
     */
    private void onExportVisitsConfirmed(String emailSubject, String mDateRangeMessageText, DialogInterface dialogInterface, int i) {
        startVisitsExport(fromDate, toDate, emailSubject, mDateRangeMessageText);
    }


    /**
     * Same branching as the other dialogs, with texts that describe payments.
     */
    private void showExportPaymentsDialog(View button) {

        String dateRangeMessage = "Export all patient payments";
        String exportTitle = "LanbeMex all Payment details";
        String dateRangeMessageText = "";
        if (fromDate != null && toDate != null) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MMM-yyyy");
            String msgFromDate = simpleDateFormat.format(fromDate);
            String msgToDate = simpleDateFormat.format(toDate);
            dateRangeMessage = "Export patient payments from " + msgFromDate + " to " + msgToDate;
            exportTitle = "LanbeMex Payment details " + msgFromDate + " to " + msgToDate;
            dateRangeMessageText = "between " + msgFromDate + " to " + msgToDate;
        } else if (fromDate != null) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MMM-yyyy");
            String msgFromDate = simpleDateFormat.format(fromDate);
            dateRangeMessage = "Export all patient payments after " + msgFromDate;
            exportTitle = "LanbeMex Payment details after" + msgFromDate;
            dateRangeMessageText = "after " + msgFromDate;
        } else if (toDate != null) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MMM-yyyy");
            String msgToDate = simpleDateFormat.format(toDate);
            dateRangeMessage = "Export all patient payments before " + msgToDate;
            exportTitle = "LanbeMex Payment details before" + msgToDate;
            dateRangeMessageText = "before " + msgToDate;
        }

        final String finalExportTitle = exportTitle;
        final String finalDateRangeMessageText = dateRangeMessageText;

        // The export action calls onExportPaymentsConfirmed; the close action has no listener.
        AlertDialog alertDialog = new AlertDialog.Builder(getActivity(), R.style.CustomDialogStyle)
                .setTitle(R.string.text_export)
                .setMessage(dateRangeMessage)
                .setPositiveButton(
                        R.string.action_export,
                        (dialogInterface, i) -> onExportPaymentsConfirmed(finalExportTitle, finalDateRangeMessageText, dialogInterface, i)
                )
                .setNegativeButton(R.string.action_close, null)
                .create();
        alertDialog.show();

    }

    /**
     * Starts the payment export, which widens toDate to the end of its day.
     */
    private void onExportPaymentsConfirmed(String mExportTitle, String mDateRangeMessageText, DialogInterface dialogInterface, int i) {
        startPaymentsExport(fromDate, toDate, mExportTitle, mDateRangeMessageText);
    }

    /**
     * Requires listener to be set, since it is called without a null check.
     */
    private void sendSmsReminder(View button) {
        listener.onAction(DashboardAction.SEND_SMS_REMINDER);
    }


    /**
     * Also requires a non-null listener.
     */
    private void openOutstandingPatients(View button) {
        listener.onAction(DashboardAction.OUTSTANDING_PATIENTS);
    }


    /**
     * Shows the progress bar on the UI thread, then runs the rebuild on the AsyncTask executor
     * with the context taken beforehand.
     */
    public final void refreshOutstandingPayments(View view) {
        Context context = view.getContext();
        view.findViewById(R.id.progressBarFixOutstandingPayments).setVisibility(View.VISIBLE);
        AsyncTask.execute(() -> updateOutstandingPayments(context, view));
    }

    /**
     * Rebuilds VisitRecord inside one transaction. It queries patients using the
     * patientPayments.newBalance path and 0.0, deletes every existing balance row, and adds one
     * row per patient whose lastPayment has a positive new balance. The fixed flag is set only
     * after commitTransaction() returns. On any exception, cancelTransaction() runs when isInTransaction() is true, the flag stays unset, and
     * the rebuild repeats on a later opening.
     */
    private void updateOutstandingPayments(Context context, View view) {
        Realm realm = Realm.getDefaultInstance();
        try {
            RealmResults<Patient> patientWithOutstandingBalance = realm
                    .where(Patient.class)
                    .greaterThan("appointments.newBalance",0.0)
                    .findAll();
            // The transaction begins only after the patient query, so the delete and inserts below
            // are grouped together.
            realm.beginTransaction();
            // Delete previous records of all balances
            realm.where(VisitRecord.class).findAll().deleteAllFromRealm();
            for (Patient currentPatient : patientWithOutstandingBalance) {
                // Only the single payment this chain selects is checked. A lastPayment with
                // newBalance 0 or less adds no row for that patient.
                Invoice lastPayment = currentPatient.getAppointmentList().where().sort("dateTime", Sort.DESCENDING).findFirst();
                if (lastPayment != null
                        && lastPayment.getNewBalance() > 0) {
                    // The id comes from generateNextIdIn within the same Realm. Each new row links the
                    // patient and that payment and copies its dateTime.
                    VisitRecord patientBalance = realm.createObject(VisitRecord.class, RealmController.getInstance().generateNextIdIn(VisitRecord.class, realm));
                    patientBalance.setPatient(currentPatient);
                    patientBalance.setClinic(lastPayment);
                    patientBalance.setTimestamp(lastPayment.getDateTime());
                }

            }
            realm.commitTransaction();
            // Reached only when every earlier step succeeded, so failed rebuilds are retried while
            // shouldFixOutstandingPayments still reports true.
            AppUtils.setOutstandingPaymentMigrated(context, true);
        } catch (Exception e) {
            if (realm.isInTransaction()) {
                realm.cancelTransaction();
            }
            e.printStackTrace();
        }
        // Closed on both the success and failure paths, before any UI work.
        realm.close();
        // When getActivity() is null, the object getDialog() returns is dismissed if present and the UI update is
        // skipped.
        if (getActivity() == null) {
            if (getDialog() != null) {
                getDialog().dismiss();
            }
            return;
        }
        // View changes are posted to the UI thread because this method runs on a worker.
        getActivity().runOnUiThread(() -> {
            hideOutstandingProgress(view);
        });
    }

    /**
     * Hides the progress bar and re-sums the freshly rebuilt rows into the outstanding total.
     */
    private void hideOutstandingProgress(View view) {
        // Update Outstanding Balance
        view.findViewById(R.id.progressBarFixOutstandingPayments).setVisibility(View.GONE);
        updateOutstandingTotal(view);
    }

    /**
     * Dashboard Patient queue adapter
     */
    public static class PatientQueueAdapter extends RecyclerView.Adapter<PatientQueueAdapter.QueueViewHolder> {
        /**
         * Dismissed before the listener is told about a tap; a null value turns taps into no-ops.
         */
        public final Dialog dialog;
        /**
         * Filled once from ClinicSettings in the constructor; the adapter never reloads it.
         */
        public final RealmList<Clinic> patients = new RealmList<>();
        /**
         * A null listener also turns taps into no-ops.
         */
        public final DashboardListener listener;

        /**
         * Loads every clinic from ClinicSettings at construction time.
         */
        public PatientQueueAdapter(Dialog dialog, DashboardListener listener) {
            this.dialog = dialog;
            this.listener = listener;
            patients.addAll(RealmController.getInstance().getDoctor().getClinics());
        }

        /**
         * Inflates item_dashboard_patient_queue into the parent without attaching it and wraps it
         * in a QueueViewHolder.
         */
        @Override
        public QueueViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater
                    .from(parent.getContext())
                    .inflate(R.layout.item_dashboard_patient_queue, parent, false);
            return new QueueViewHolder(view);
        }

        /**
         * Binds the clinic at this position. A null clinic returns early without touching the
         * holder. Missing phone and address parts show N.A. The index shown is position plus one,
         * so the first clinic reads 1.
         */
        @Override
        public void onBindViewHolder(QueueViewHolder holder, int position) {
            Clinic clinic = patients.get(position);
            if (clinic == null) {
                return;
            }
            String clinicName = clinic.getDisplayName();
            String clinicphone = clinic.getPhoneNumber();
            clinicphone = (clinicphone == null) ? "N.A" : clinicphone;
            String clinicAddress = clinic.getAddress();
            clinicAddress = (clinicAddress == null) ? "N.A" : clinicAddress;
            String clinicCity = clinic.getCity();
            clinicCity = (clinicCity == null) ? "N.A" : clinicCity;
            String clinicState = clinic.getState();
            clinicState = (clinicState == null) ? "N.A" : clinicState;
            String clinicCountry = clinic.getCountry();
            clinicCountry = (clinicCountry == null) ? "N.A" : clinicCountry;
            String clinicPincode = clinic.getPincode();
            clinicPincode = (clinicPincode == null) ? "N.A" : clinicPincode;

            QueueViewHolder.getIndexView(holder).setText(String.format(Locale.getDefault(), "%d", position + 1));
            QueueViewHolder.getNameView(holder).setText(clinicName);
            QueueViewHolder.getPhoneView(holder).setText(clinicphone);
            // Address parts are joined as "address, city, state, country - pincode". A clinic with
            // no city shows N.A in that slot.
            QueueViewHolder.getAddressView(holder).setText(String.format(Locale.getDefault(), "%s, %s, %s, %s - %s", clinicAddress, clinicCity, clinicState, clinicCountry, clinicPincode));
            // The click handler captures this position's clinic, so a tap reports the clinic bound
            // here.
            holder.itemView.setOnClickListener(button -> {
                onPatientClicked(clinic, button);
            });
        }

        /**
         * Needs both dialog and listener; if either is null the tap does nothing. Otherwise the
         * sheet is dismissed first and the clinic is passed on second.
         */
        private void onPatientClicked(Clinic clinic, View itemView) {
            if (dialog == null) {
                return;
            }
            if (listener == null) {
                return;
            }
            dialog.dismiss();
            listener.onPatientSelected(clinic);
        }

        /**
         * The item count is the size of the clinic list loaded in the constructor.
         */
        @Override
        public int getItemCount() {
            return patients.size();
        }

        /**
         * Caches the four TextViews of one queue row so binding does not repeat findViewById.
         */
        public static class QueueViewHolder extends RecyclerView.ViewHolder {
            public final TextView indexView;
            public final TextView nameView;
            public final TextView phoneView;
            public final TextView addressView;

            public QueueViewHolder(View itemView) {
                super(itemView);
                indexView = itemView.findViewById(R.id.textViewPatientQueueClinicIndex);
                nameView = itemView.findViewById(R.id.textViewPatientQueueClinicName);
                phoneView = itemView.findViewById(R.id.textViewPatientQueueClinicPhone);
                addressView = itemView.findViewById(R.id.textViewPatientQueueClinicAddress);
            }

            /**
             * Static accessors used by the adapter's bind step to reach each cached view.
             */
            public static TextView getIndexView(QueueViewHolder holder) {
                return holder.indexView;
            }

            public static TextView getNameView(QueueViewHolder holder) {
                return holder.nameView;
            }

            public static TextView getPhoneView(QueueViewHolder holder) {
                return holder.phoneView;
            }

            public static TextView getAddressView(QueueViewHolder holder) {
                return holder.addressView;
            }
        }
    }
}
