/*
 * Shows and edits the signed-in doctor's SMS reminder settings and lets them buy SMS credits.
 * onCreate binds four switches to values read from RealmController's config. Each switch's click
 * handler writes the new state back through a RealmController setter. The credit balance is
 * fetched off the UI thread by loadSmsCredits and fetchSmsCredits, then posted back to
 * resetCreditsInfo or updateCreditsInfo. The nested bottom-sheet fragment keeps the chosen plan in
 * isOneYearPlanSelected, which sets the amount and link for both UPI and browser payments, and its
 * own onActivityResult reads the UPI app's reply; AppUtils.syncInProgress hides the extension
 * controls.
 */
package in.lanbemex.android;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import app.base.BaseActivity;
import app.data.RealmController;
import app.clinic3.ClinicSettings;
import app.clinic3.Doctor;
import app.util.AppUtils;

import in.lanbemex.android.helper.LanbeMexException;
import in.lanbemex.android.job_dispatcher.SMSReminderJobService;
import in.lanbemex.android.rest.LanbeMexApiManager;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/**
 * The view fields below are bound once in onCreate and read by the click handlers; they stay null
 * if onCreate finishes early for lack of a login key.
 */
public class SMSReminderSettingsActivity extends BaseActivity {

    /**
     * Package name passed to AppUtils.isPackageInstalled in onCreate, onSmsExtensionToggled and
     * onResume to decide whether the install link is shown.
     */
    private static final String EXTENSION_PACKAGE_NAME = "in.lanbemex.android.extension";

    // Toggle - 1 SMS Reminders
    public SwitchCompat smsReminderSwitch;

    // Toggle - 2 Welcome SMS
    public SwitchCompat welcomeSmsSwitch;

    // Toggle - 3 Include clinic Information
    public SwitchCompat includeClinicPhoneSwitch;

    // Toggle - SMS Extension Enabled
    public SwitchCompat smsExtensionSwitch;

    /**
     * Sum of unexpired package credits written by updateCreditsInfo, or 0 written by
     * resetCreditsInfo when the fetch gives nothing.
     */
    public TextView smsCreditsText;

    /**
     * Latest package validity formatted by AppUtils.formatIntDate, or "N.A." when no validity is
     * known or the fetch failed.
     */
    public TextView smsCreditsExpireText;

    /**
     * Follow-ups due within the next 30 days, set once in onCreate and not refreshed while the
     * screen stays open.
     */
    public TextView smsYetToSendCountText;

    // TextView - for extension installation link
    public TextView extensionNotInstalledText;

    /**
     * Visible while a credit fetch is running; both resetCreditsInfo and updateCreditsInfo hide it
     * again.
     */
    public ProgressBar creditProgressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_smsreminder_settings);
        // Sets RESULT_OK up front so the caller gets it however the screen closes, including the
        // early finish below.
        setResult(RESULT_OK);

        // load preferences if they are not loaded yet
        if (AppUtils.keySource == null || AppUtils.keySource.isEmpty()) {
            // Only reloads when the key is missing, so a key already held in memory is kept as is.
            AppUtils.loadPreferences(getApplicationContext());
        }

        // Checked again after loading: still null or empty means no stored login, so the screen
        // finishes before any view binding or database lookup.
        if (AppUtils.keySource == null || AppUtils.keySource.isEmpty()) {
            // User not logged-in => exit
            Log.e("SMSReminderSettingsAc", "onCreate: User not logged-in OR preference not set");
            finish();
            return;
        }

        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Show the Up button in the action bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        // The doctor's titled display name fills the name keyword in the welcome SMS sample below.
        Doctor doctor = RealmController.getInstance().getDoctor();

        smsReminderSwitch = findViewById(R.id.switchSmsReminderEnabled);
        smsReminderSwitch.setOnClickListener(this::onSmsReminderToggled);

        // Each switch starts from the stored config value; setChecked does not fire an
        // OnClickListener, so loading the value does not save it back.
        smsReminderSwitch.setChecked(RealmController.getInstance().getConfig().isShowPrescriptionEnabled());

        TextView welcomeSmsSampleTextView;
        welcomeSmsSampleTextView = findViewById(R.id.textWelcomeSMSSample);
        // String.replace swaps every occurrence of the doctor-name keyword in the sample, not just
        // the first.
        welcomeSmsSampleTextView.setText(getString(R.string.text_welcome_sms_content)
                .replace(getString(R.string.sms_keyword_my_name), doctor.getTitledDisplayName()));

        welcomeSmsSwitch = findViewById(R.id.switchWelcomeSmsEnabled);
        welcomeSmsSwitch.setOnClickListener(this::onWelcomeSmsToggled);

        welcomeSmsSwitch.setChecked(RealmController.getInstance().getConfig().isShowReceiptEnabled());

        includeClinicPhoneSwitch = findViewById(R.id.switchIncludeClinicPhone);
        includeClinicPhoneSwitch.setOnClickListener(this::onIncludeClinicPhoneToggled);

        includeClinicPhoneSwitch.setChecked(RealmController.getInstance().getConfig().isPrintPreviewEnabled());

        extensionNotInstalledText = findViewById(R.id.textSmsExtensionNotInstalled);
        // The link only gets a click listener when no sync is running; during a sync it is hidden
        // further down anyway.
        if (!AppUtils.syncInProgress) {
            extensionNotInstalledText.setOnClickListener(this::onExtensionLinkClick);
        }

        smsExtensionSwitch = findViewById(R.id.switchSmsExtensionEnabled);
        smsExtensionSwitch.setOnClickListener(this::onSmsExtensionToggled);

        ClinicSettings clinicSettings = RealmController.getInstance().getConfig();
        // The switch shows the stored choice even when the extension is absent; the visible link
        // below is what tells the user it is missing.
        smsExtensionSwitch.setChecked(clinicSettings.isAutoPrintEnabled());
        if (AppUtils.isPackageInstalled(getApplicationContext(), EXTENSION_PACKAGE_NAME)) {
            // APP installed and enabled
            extensionNotInstalledText.setVisibility(View.GONE);
        } else {
            // APP not installed
            extensionNotInstalledText.setVisibility(View.VISIBLE);
        }

        Button buySMSButton = findViewById(R.id.buttonBuySMSCredits);
        buySMSButton.setOnClickListener(this::onBuySmsCreditsClick);

        // SMS Credit configuration
        creditProgressBar = findViewById(R.id.progressSMSReminderCredit);
        smsCreditsText = findViewById(R.id.textViewSMSCredits);
        smsCreditsExpireText = findViewById(R.id.textViewSMSCreditsExpire);
        smsYetToSendCountText = findViewById(R.id.textViewSMSYetToSendCount);
        // count follow-ups due within the next 30 days
        final Date todayDate = new Date();
        // Adding 30 to Calendar.DATE rolls over month and year ends, so the cut-off is 30 calendar
        // days after now, keeping the current time of day.
        final Calendar date30days = Calendar.getInstance();
        date30days.setTime(todayDate);
        date30days.add(Calendar.DATE, 30);

        final Date allDueVisitsDate = date30days.getTime();
        // Counted synchronously on the UI thread, unlike the credit lookup below, which goes to
        // the server.
        final long dueCount = RealmController.getInstance().countFollowUpsDue(allDueVisitsDate);

        smsYetToSendCountText.setText(String.format(Locale.getDefault(), "%d", dueCount));

        // hide Extension related views
        if (AppUtils.syncInProgress) {
            // Runs after the installed check above, so a running sync overrides it; onResume also
            // skips its check while syncing.
            extensionNotInstalledText.setVisibility(View.GONE);
            smsExtensionSwitch.setVisibility(View.GONE);
        }

        // load SMS credits
        loadSmsCredits();

        // Started after the credit fetch is queued, and given the application context rather than
        // the activity.
        SMSReminderJobService.runInBackground(getApplicationContext());
    }

    /**
     * Reads the key, mobile number and server id on the UI thread, shows the spinner, then hands
     * them to fetchSmsCredits on AsyncTask's shared executor so the network call does not block
     * the UI.
     */
    public final void loadSmsCredits() {
        // run in background and update credit
        final String keySource = AppUtils.keySource;
        final String deviceId = RealmController.getInstance().getDoctorMobileNumber(null);
        final String feature = RealmController.getInstance().getDoctorServerId(null);
        // Today in AppUtils.dateToInt form; fetchSmsCredits compares it directly with each
        // package's VALIDITY, so both must use that int form.
        final int currentDate = AppUtils.dateToInt(new Date());

        creditProgressBar.setVisibility(View.VISIBLE);

        AsyncTask.execute(() -> fetchSmsCredits(keySource, deviceId, feature, currentDate));
    }

    /**
     * Failure view, posted to the UI thread when the server gives no response or the call throws.
     */
    private void resetCreditsInfo() {
        creditProgressBar.setVisibility(View.GONE);
        smsCreditsExpireText.setText("N.A.");
        smsCreditsText.setText(String.format(Locale.getDefault(), "%d", 0));
    }

    /**
     * Runs on the UI thread; validity stays 0 when the response held no packages, and that case is
     * shown as "N.A." instead of a formatted date.
     */
    private void updateCreditsInfo(final int validity, final int credits) {
        creditProgressBar.setVisibility(View.GONE);
        // validity is available
        if (validity == 0) {
            smsCreditsExpireText.setText("N.A.");
        } else {
            smsCreditsExpireText.setText(AppUtils.formatIntDate(validity));
        }
        smsCreditsText.setText(String.format(Locale.getDefault(), "%d", credits));
    }

    /**
     * Runs on a background thread, so every view change goes through runOnUiThread.
     */
    private void fetchSmsCredits(final String keySource, final String deviceId, final String feature, final int currentDate) {
        // query server
        JsonObject responseObject = null;
        try {
            // A thrown exception leaves responseObject null, so it is handled the same as a null
            // reply.
            responseObject = LanbeMexApiManager.getInstance().getAvailableSMSCredits(keySource, deviceId, feature);
        } catch (LanbeMexException mE) {
            // No response from server
            mE.printStackTrace();
        }
        if (null == responseObject) {
            // Returns here so the loop below never reads a null object.
            runOnUiThread(this::resetCreditsInfo);
            return;
        }

        String log;
        log = "run: responseObject: " + responseObject.toString();

        int validity = 0;
        int availableCredits = 0;
        // Each entry is one credit package; Integer.parseInt needs VALIDITY and AVAILABLE_CREDITS
        // to be numeric strings.
        for (Map.Entry<String, JsonElement> entry : responseObject.entrySet()) {
            JsonObject packageObject = entry.getValue().getAsJsonObject();
            int packageValidityInt = Integer.parseInt(packageObject.get("VALIDITY").getAsString());
            int packageCreditsInt = Integer.parseInt(packageObject.get("AVAILABLE_CREDITS").getAsString());
            // check validity
            if (packageValidityInt > validity) {
                // pick package with latest validity
                validity = packageValidityInt;
            }
            // Validity is raised before this check, so the shown expiry is the latest of all
            // packages, expired ones included, while only unexpired credits are summed. With
            // currentDate 500, packages (validity 400, 100 credits) and (600, 50) give validity
            // 600 and credits 50; a package expiring exactly at 500 still counts.
            if (packageValidityInt < currentDate) {
                // package is expired and should not be counted
                continue;
            }
            // add available if not expired
            availableCredits += packageCreditsInt;
        }
        // update UI
        final int finalValidity = validity;
        final int finalAvailableCredits = availableCredits;
        // Copied into final locals above because the lambda can only capture effectively final
        // variables.
        runOnUiThread(() -> updateCreditsInfo(finalValidity, finalAvailableCredits));
    }

    /**
     * A click listener rather than a checked-change listener, so only user taps reach this save; a
     * LanbeMexException shows a toast.
     */
    private void onSmsReminderToggled(View view) {
        boolean isEnabled = smsReminderSwitch.isChecked();
        // save to Config
        try {
            RealmController.getInstance().setSmsRemindersEnabled(isEnabled);
        } catch (LanbeMexException e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.error_cannot_update_settings, Toast.LENGTH_SHORT).show();
        }
    }

    private void onWelcomeSmsToggled(View view) {
        boolean isEnabled = welcomeSmsSwitch.isChecked();
        // save to Config
        try {
            RealmController.getInstance().setWelcomeSmsEnabled(isEnabled);
        } catch (LanbeMexException e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.error_cannot_update_settings, Toast.LENGTH_SHORT).show();
        }
    }

    private void onIncludeClinicPhoneToggled(View view) {
        boolean isEnabled = includeClinicPhoneSwitch.isChecked();
        // save to Config
        try {
            RealmController.getInstance().setClinicPhoneInSmsEnabled(isEnabled);
        } catch (LanbeMexException e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.error_cannot_update_settings, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onAccessDenied() {
        // The base class handles the denial first; the dialog cannot be cancelled, so its close
        // button, which finishes the activity, is the only way out.
        super.onAccessDenied();

        // access denied for this user, screen closes on dialog button
        new AlertDialog.Builder(this, R.style.CustomDialogStyle)
                .setCancelable(false)
                .setTitle(R.string.app_name)
                .setMessage(R.string.error_access_denied_receptionist)
                .setPositiveButton(R.string.action_close, this::onAccessDeniedOk)
                .create()
                .show();
    }

    // close activity
    private void onAccessDeniedOk(DialogInterface dialogInterface, int i) {
        finish();
    }

    /**
     * Sends an ACTION_VIEW intent for the extension download page to whatever app handles it.
     */
    private void onExtensionLinkClick(View view) {
        // open Extension download page
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.clinic-portal.example/dr/ZIPEXTDL"));
        startActivity(browserIntent);
    }

    // on install Extension App positive button
    private void onInstallExtensionPositive(DialogInterface dialogInterface, int i) {
        // open Extension download page
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.clinic-portal.example/dr/ZIPEXTDL"));
        // The same download page as onExtensionLinkClick, reached from the install prompt in
        // onSmsExtensionToggled.
        startActivity(browserIntent);
    }

    // SMS Extension Settings
    private void onSmsExtensionToggled(View view) {
        // The choice is saved before the install check, so enabling is stored even when the
        // extension is missing; this setter is not wrapped in a try like the other toggles.
        boolean isEnabled = smsExtensionSwitch.isChecked();
        // save to Config
        RealmController.getInstance().setSmsViaExtensionAppEnabled(isEnabled);

        // check installation status
        if (AppUtils.isPackageInstalled(getApplicationContext(), EXTENSION_PACKAGE_NAME)) {
            // APP installed and enabled
            extensionNotInstalledText.setVisibility(View.GONE);
        } else {
            // APP not installed
            extensionNotInstalledText.setVisibility(View.VISIBLE);
            // check if enabled
            if (smsExtensionSwitch.isChecked()) {
                // APP not installed but enabled on UI
                final AlertDialog alertDialog = new AlertDialog.Builder(this, R.style.CustomDialogStyle)
                        .setTitle(R.string.app_name)
                        .setMessage(R.string.text_extension_install_msg)
                        .setPositiveButton(R.string.action_yes, this::onInstallExtensionPositive)
                        .setNegativeButton(R.string.action_close, null)
                        .create();
                // Shown only when switching on while the package is absent; switching off just
                // updates the link's visibility.
                alertDialog.show();
            }
        }
    }

    /**
     * Tagged with its class name in the activity's fragment manager.
     */
    private void onBuySmsCreditsClick(View buySmsCreditsButton) {
        new SMSCreditsPurchaseFragment()
                .show(getSupportFragmentManager(),
                        SMSCreditsPurchaseFragment.class.getSimpleName());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 103 makes the base class's checkAccess run again; every result still goes
        // on to super.
        if (requestCode == 103) {
            checkAccess();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // When this screen is the task root there is nothing below it, so the main activity is
        // started with FLAG_ACTIVITY_CLEAR_TOP before finishing.
        if (this.isTaskRoot()) {
            // load home activity
            Intent drIntent = new Intent(this, MainActivity.class);
            drIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(drIntent);
            finish();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Up follows the same rule as onBackPressed, except that with other activities below it
        // finishes directly instead of calling super.onBackPressed.
        if (id == android.R.id.home) {

            if (this.isTaskRoot()) {
                // load home activity
                Intent drIntent = new Intent(this, MainActivity.class);
                drIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(drIntent);
                finish();
            } else {
                finish();
            }

        }
        // Reached even after handling Up, so the return value comes from the base class.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // refresh extension installation status
        if (smsExtensionSwitch != null && !AppUtils.syncInProgress) {
            // Rechecked each time the screen returns, so an install made while away hides the link
            // without reopening; smsExtensionSwitch is null only when onCreate finished early.
            if (AppUtils.isPackageInstalled(getApplicationContext(), EXTENSION_PACKAGE_NAME)) {
                extensionNotInstalledText.setVisibility(View.GONE);
            } else {
                extensionNotInstalledText.setVisibility(View.VISIBLE);
            }
        }
    }

    /* Bottom sheet for buying SMS credits */
    public static class SMSCreditsPurchaseFragment extends BottomSheetDialogFragment {

        /**
         * Matched in onActivityResult to pick out the reply from the UPI app.
         */
        public final int payRequestCode = 159;
        /**
         * Amounts passed to AppUtils.buildUpiPaymentUri and printed in the plan description; the
         * same plan choice also selects the browser payment link.
         */
        public final int oneYearPrice = 472;
        public final int threeYearPrice = 3300;

        /**
         * Starts true to match the one-year description set in onCreateView; every payment path
         * reads it at tap time.
         */
        public boolean isOneYearPlanSelected = true;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            // Inflated without attaching, as the dialog attaches the returned view itself.
            View fragmentView = inflater.inflate(R.layout.fragment_sms_credits_purchase, container, false);
            final Toolbar toolbar = fragmentView.findViewById(R.id.toolbar);
            toolbar.setTitle(R.string.text_sms_recharge);
            toolbar.setNavigationIcon(R.drawable.ic_expand_more_white);
            // The navigation icon closes the sheet through the dismiss override below.
            toolbar.setNavigationOnClickListener(this::onNavigationClick);

            // show expanded by default
            getDialog().setOnShowListener(SMSCreditsPurchaseFragment::expandBottomSheet);

            // credit card views
            View packageCard1Year = fragmentView.findViewById(R.id.cardViewSMSPayment1Year);
            View packageCard3Years = fragmentView.findViewById(R.id.cardViewSMSPayment3Years);

            // package description
            TextView packageDescription = fragmentView.findViewById(R.id.textSelectedSMSPlanDescription);

            // The initial text matches the default plan; the card listeners rewrite it on each
            // choice.
            packageDescription.setText(String.format(Locale.getDefault(),
                    "1 Year, 1000 SMS @ \u20B9 %d", oneYearPrice));

            // Each listener passes the tapped card first, so each select method highlights that
            // card and clears the other; the last tap wins.
            packageCard1Year.setOnClickListener(view -> selectOneYearPlan(packageCard1Year, packageCard3Years, packageDescription, view));
            packageCard3Years.setOnClickListener(view -> selectThreeYearPlan(packageCard3Years, packageCard1Year, packageDescription, view));

            // Pay with UPI button
            Button buttonPayWithUPI = fragmentView.findViewById(R.id.buttonSMSPayWIthUPI);
            // The mobile number is read once when the sheet is built and reused for every UPI tap.
            final String deviceId = RealmController.getInstance().getDoctorMobileNumber(null);
            buttonPayWithUPI.setOnClickListener(view -> payWithUpi(deviceId, view));

            // Pay with other methods
            Button buttonPayWithOther = fragmentView.findViewById(R.id.buttonSMSPayWIthOtherMethods);
            buttonPayWithOther.setOnClickListener(this::onPayWithOtherMethodsClick);

            return fragmentView;
        }

        /**
         * Runs when the dialog shows; the cast holds because BottomSheetDialogFragment creates a
         * BottomSheetDialog, and design_bottom_sheet is the Material container whose behavior is
         * forced to STATE_EXPANDED so the whole sheet shows at once.
         */
        public static void expandBottomSheet(DialogInterface dialogInterface) {
            BottomSheetDialog dialog = (BottomSheetDialog) dialogInterface;
            View bottomSheetInternal = dialog.findViewById(R.id.design_bottom_sheet);
            if (bottomSheetInternal == null) {
                return;
            }
            BottomSheetBehavior<View> behavior = BottomSheetBehavior.from(bottomSheetInternal);
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        }

        private void onNavigationClick(View navigationIcon) {
            dismiss();
        }

        private void selectOneYearPlan(View oneYearCard, View threeYearCard, TextView packageDescription,
                                       View oneYearPlanView) {
            isOneYearPlanSelected = true;
            oneYearCard.setBackground(androidx.core.content.ContextCompat.getDrawable(oneYearCard.getContext(), R.drawable.layout_round_corner_accent));
            threeYearCard.setBackground(null);

            packageDescription.setText(String.format(Locale.getDefault(),
                    "1 Year, 1000 SMS @ \u20B9 %d", oneYearPrice));
        }

        private void selectThreeYearPlan(View threeYearCard, View oneYearCard, TextView packageDescription,
                                         View threeYearsView) {
            isOneYearPlanSelected = false;
            // Either card's context works here, since both come from the same inflated view.
            threeYearCard.setBackground(androidx.core.content.ContextCompat.getDrawable(oneYearCard.getContext(), R.drawable.layout_round_corner_accent));
            oneYearCard.setBackground(null);

            packageDescription.setText(String.format(Locale.getDefault(),
                    "3 Year, 10000 SMS @ \u20B9 %d", threeYearPrice));
        }

        // Pay with UPI app
        private void payWithUpi(String deviceId, View view) {
            // pay for one year package
            if (isOneYearPlanSelected) {
                // The two branches differ only in amount; startActivityForResult on the fragment
                // routes the UPI app's reply to this fragment's onActivityResult.
                Uri uri = AppUtils.buildUpiPaymentUri(oneYearPrice, deviceId);
                Intent upiPaymentIntent = new Intent(Intent.ACTION_VIEW);
                upiPaymentIntent.setData(uri);

                final Intent chooser = Intent.createChooser(upiPaymentIntent, getString(R.string.title_pay_with));

                // check if intent resolves
                if (upiPaymentIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                    // resolveActivity is checked on the bare intent, not the chooser, so a device
                    // with no UPI app gets the dialog offering the browser link.
                    startActivityForResult(chooser, payRequestCode);
                } else {
                    // UPI app not found
                    showUpiAppNotFoundDialog();
                }
            } else {
                Uri uri = AppUtils.buildUpiPaymentUri(threeYearPrice, deviceId);
                Intent upiPaymentIntent = new Intent(Intent.ACTION_VIEW);
                upiPaymentIntent.setData(uri);

                final Intent chooser = Intent.createChooser(upiPaymentIntent, getString(R.string.title_pay_with));

                // check if intent resolves
                if (upiPaymentIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                    startActivityForResult(chooser, payRequestCode);
                } else {
                    // UPI app not found
                    showUpiAppNotFoundDialog();
                }
            }
        }

        // UPI not found dialog
        public final void showUpiAppNotFoundDialog() {
            // Uses getActivity(), which is non-null while the sheet is attached and handling a
            // tap.
            new AlertDialog.Builder(getActivity(), R.style.CustomDialogStyle)
                    .setMessage(R.string.text_upi_app_not_found)
                    .setPositiveButton(R.string.text_pay_with_other, this::onPayWithOtherPositive)
                    .setNegativeButton(R.string.action_cancel, null)
                    .create()
                    .show();
        }

        // Pay with other methods, opens link
        private void onPayWithOtherMethodsClick(View view) {
            openOtherPaymentLink();
        }

        // open link, called on positive button of dialog
        private void onPayWithOtherPositive(DialogInterface dialogInterface, int i) {
            openOtherPaymentLink();
        }

        // Open link to pay for sms recharge
        public final void openOtherPaymentLink() {
            // pay for one year package
            final Uri oneYearUri = Uri.parse("https://www.clinic-portal.example/dr/472SMSIN");
            final Uri threeYearUri = Uri.parse("https://www.clinic-portal.example/dr/3KSMSIN");

            // Picks the link for the selected plan; with no app to open it, the
            // ActivityNotFoundException becomes a long toast.
            if (isOneYearPlanSelected) {
                try {
                    Intent otherPaymentIntent = new Intent(Intent.ACTION_VIEW, oneYearUri);
                    startActivity(otherPaymentIntent);
                } catch (ActivityNotFoundException e) {
                    // no browser app found
                    Toast.makeText(getActivity(),
                            getString(R.string.text_browser_app_not_found),
                            Toast.LENGTH_LONG)
                            .show();
                    e.printStackTrace();
                }
            } else {
                try {
                    Intent otherPaymentIntent = new Intent(Intent.ACTION_VIEW, threeYearUri);
                    startActivity(otherPaymentIntent);
                } catch (ActivityNotFoundException e) {
                    // no browser app found
                    Toast.makeText(getActivity(),
                            getString(R.string.text_browser_app_not_found),
                            Toast.LENGTH_LONG)
                            .show();
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onStart() {
            super.onStart();
            // limit the sheet width on wide screens
            if (getDialog() != null) {
                // A non-positive bottom_sheet_width falls back to full width; a positive value
                // caps the sheet, so 600 gives a 600-pixel-wide sheet.
                int dialogWidth = getContext().getResources().getDimensionPixelSize(R.dimen.bottom_sheet_width);
                getDialog().getWindow().setLayout(dialogWidth <= 0 ? WindowManager.LayoutParams.MATCH_PARENT : dialogWidth, ViewGroup.LayoutParams.MATCH_PARENT);
            }
        }

        /**
         * Routes every dismiss, including the navigation icon, to dismissAllowingStateLoss, which
         * does not throw when the activity has already saved its state.
         */
        @Override
        public void dismiss() {
            // dismiss allowing state loss
            dismissAllowingStateLoss();
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);

            // Check which request we're responding to
            if (requestCode == payRequestCode) {
                String log;
                log = "onActivityResult: resultCode: " + resultCode;

                // Make sure the request was successful
                if (resultCode == Activity.RESULT_OK && data != null) {
                    String message;
                    // Only RESULT_OK with data is read. Status is matched case-insensitively:
                    // SUCCESS shows the txnId, SUBMITTED shows a pending note, and anything else,
                    // including a missing Status, shows the failure message.
                    if (data.hasExtra("Status") &&
                            data.getStringExtra("Status").equalsIgnoreCase("SUCCESS")) {
                        String txnId = data.getStringExtra("txnId");
                        log = "onActivityResult: txnId: " + txnId;
                        message = "Payment Completed, Your SMS will be credited to your account within 48 hrs.\n" +
                                "Transaction Id: " + txnId;
                    } else if (data.hasExtra("Status") &&
                            data.getStringExtra("Status").equalsIgnoreCase("SUBMITTED")) {
                        message = "Payment Submitted, when confirmed your SMS will be credited to" +
                                " your account within 48 hrs.";
                    } else {
                        message = "Payment failed, please try again later.";
                    }
                    // Built on getActivity(), so the sheet must still be attached when the payment
                    // reply arrives.
                    final AlertDialog alertDialog = new AlertDialog.Builder(getActivity(), R.style.CustomDialogStyle)
                            .setTitle(R.string.text_sms_recharge)
                            .setMessage(message)
                            .setNegativeButton(R.string.action_close, null)
                            .create();
                    alertDialog.show();

                    // extract all response params
                    log = "onActivityResult: responseCode: " + data.getStringExtra("responseCode");
                    log = "onActivityResult: ApprovalRefNo: " + data.getStringExtra("ApprovalRefNo");
                    log = "onActivityResult: Status: " + data.getStringExtra("Status");
                    log = "onActivityResult: txnRef: " + data.getStringExtra("txnRef");
                }
            }
        }
    }
}
