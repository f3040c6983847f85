/*
 * Shows one patient's immunization history and lets the user add records, change a record's given
 * date, save, print or share it. On create, the patient is loaded by the id extra, and its
 * immunizations are copied into the local immunizations list, which the adapter displays and every
 * edit changes. Each edit sets hasUnsavedChanges, and only a successful saveImmunizations clears
 * it. Print and share both lead into showPrintDialog, which first asks to save pending edits, then
 * collects optional next-vaccine details before printing directly or opening
 * PDFImmunizationActivity. Leaving by back or home asks for confirmation only while edits are
 * unsaved.
 */
package in.lanbemex.android;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import app.base.BaseActivity;
import app.adapter.ImmunizationAdapter;
import app.adapter.ImmunizationDocument;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.datepicker.MaterialDatePicker;
import com.google.android.material.datepicker.MaterialPickerOnPositiveButtonClickListener;

import app.clinic.ImmunizationDialogFragment;

import app.clinic3.Immunization;
import app.clinic3.ImmunizationRecord;
import app.clinic3.Patient;

import in.lanbemex.android.PDFManager.PDFImmunizationActivity;
import in.lanbemex.android.helper.LanbeMexException;

import io.realm.RealmList;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import app.data.RealmController;
import app.util.AppUtils;

/**
 * Screen for one patient's immunizations, with the patient id passed in the "PatientId" intent
 * extra.
 */
public class ImmunizationHistoryActivity extends BaseActivity {

    public RecyclerView recyclerView;
    public AutoCompleteTextView searchView;
    public MaterialButton addButton;
    public Button printButton;
    public Button shareButton;

    /**
     * Loaded once in onCreate, then read by the save, print, share and e-mail paths.
     */
    public Patient patient = null;
    /**
     * Working copy that the adapter shows; records added or edited here reach storage only through
     * saveImmunizations.
     */
    public final RealmList<ImmunizationRecord> immunizations = new RealmList<>();

    /**
     * Decides whether exit, print and share must ask first; true after any add or date change,
     * false again after a successful save.
     */
    public boolean hasUnsavedChanges = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_immunization_history);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // A missing extra reads as 0L, which is treated as no patient selected.
        long patientId = getIntent().getLongExtra("PatientId", 0L);
        if (patientId == 0L) {
            Toast.makeText(this, "Patient is not selected", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        StringBuilder sb = new StringBuilder();
        sb.append("onCreate: ");
        sb.append("patientId").append(" = ").append(patientId);

        patient = RealmController.getInstance().getPatientById(patientId);
        // Copies the stored records, so adding to this list does not change the patient until the
        // save.
        immunizations.addAll(patient.getImmunizations());
        searchView = findViewById(R.id.textViewSearchImmunization);
        addButton = findViewById(R.id.btnAddNewImmunization);
        recyclerView = findViewById(R.id.recyclerViewPatientImmunizationHistory);
        printButton = findViewById(R.id.buttonPatientImmunizationPrint);
        shareButton = findViewById(R.id.buttonPatientImmunizationShare);

        // Adapter callbacks: a change made in the list marks the screen as having unsaved changes,
        // and a click opens a summary dialog with a date editor.
        final ImmunizationAdapter adapter = new ImmunizationAdapter(immunizations, new ImmunizationAdapter.ImmunizationListener() {
            @Override
            public void onRemoved() {
                recyclerView.getAdapter().notifyDataSetChanged();
                hasUnsavedChanges = true;
            }

            @Override
            public void onEdit(final ImmunizationRecord immunizationRecord) {

                TextView messageView = new TextView(ImmunizationHistoryActivity.this);
                messageView.setText(getImmunizationSummary(immunizationRecord));
                int p = 50;
                // Padding is 50 on the left, top and right, and 50 / 5 = 10 at the bottom, so the
                // text sits close to the buttons.
                messageView.setPadding(p, p, p, p / 5);
                // The change-date button gets doNothing as its build-time listener; its real click
                // handler is attached after show() below.
                final androidx.appcompat.app.AlertDialog materialDialog = new androidx.appcompat.app.AlertDialog.Builder(ImmunizationHistoryActivity.this, R.style.CustomDialogStyle)
                        .setPositiveButton(R.string.action_close, null)
                        .setNeutralButton(R.string.text_change_date, ImmunizationHistoryActivity::doNothing)
                        .setView(messageView)
                        .create();

                // create the datePicker dialog here, but show later
                final MaterialDatePicker datePickerDialog = MaterialDatePicker.Builder.datePicker()
                        .setSelection(new Date().getTime())
                        .build();
                // add selection listener
                datePickerDialog.addOnPositiveButtonClickListener((MaterialPickerOnPositiveButtonClickListener<Long>) selection -> {
                    // The selection is a time in milliseconds, which updateImmunizationDate turns
                    // into the app's int date form.
                    updateImmunizationDate(immunizationRecord, messageView, selection);
                });

                materialDialog.show();
                // the neutral button opens the date picker without closing the dialog
                materialDialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(view1 -> {
                    openDatePickerDialog(datePickerDialog, view1);
                });
            }

            // Converts the picked milliseconds through a Calendar into AppUtils.dateToInt form,
            // then writes the new date in one of two ways depending on whether the record is
            // already stored.
            private void updateImmunizationDate(ImmunizationRecord immunizationRecord, TextView messageView, Long selection) {
                Calendar utcDate = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                utcDate.setTimeInMillis(selection);
                Calendar calendar = Calendar.getInstance();
                calendar.clear();
                calendar.set(utcDate.get(Calendar.YEAR), utcDate.get(Calendar.MONTH), utcDate.get(Calendar.DAY_OF_MONTH));
                int newDate = AppUtils.dateToInt(calendar.getTime());
                try {
                    // stored records are updated through the controller, new ones directly
                    if (immunizationRecord.isManaged()) {
                        RealmController.getInstance().setImmunizationDateGiven(immunizationRecord, newDate);
                    } else {
                        immunizationRecord.setDateGivenDays(newDate);
                    }
                    hasUnsavedChanges = true;
                    // Refreshes the summary inside the still-open dialog, so the new date shows
                    // without reopening it.
                    messageView.setText(getImmunizationSummary(immunizationRecord));
                    // update the adapter here
                    recyclerView.getAdapter().notifyDataSetChanged();
                } catch (LanbeMexException e) {
                    e.printStackTrace();
                    Toast.makeText(ImmunizationHistoryActivity.this, "Cannot change date", Toast.LENGTH_SHORT).show();
                }
            }

            private void openDatePickerDialog(MaterialDatePicker datePickerDialog, View v) {
                // The picker is created once per clicked record and can be shown again on every
                // click of the change-date button.
                datePickerDialog.show(getSupportFragmentManager(), "ImmunizationHistoryActi");
            }
        });
        recyclerView.setAdapter(adapter);

        // Suggestions come from every saved Immunization's text, in the order the query returns
        // them.
        RealmResults<Immunization> savedImmunizations = RealmController.getInstance().getAllImmunizations();
        ArrayList<String> immunizationText = new ArrayList<>();
        for (Immunization immunization :
                savedImmunizations) {
            immunizationText.add(immunization.getTextValue());
        }
        searchView.setAdapter(new ArrayAdapter<String>(getApplicationContext(), android.R.layout.simple_list_item_1, immunizationText) {
            // Forces black text on a white background with fixed padding, so each suggestion row
            // looks the same whatever the theme.
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                // Cast the received View to a TextView
                ((TextView) v).setTextColor(Color.BLACK);
                v.setBackgroundColor(Color.WHITE);
                v.setPadding(32, 16, 32, 32);
                return v;
            }
        });
        searchView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Picking a suggestion fills the search field first, so the non-empty check in
                // showAddImmunizationDialog passes.
                showAddImmunizationDialog();
            }
        });

        addButton.setOnClickListener(this::onAddClicked);
        printButton.setOnClickListener(this::onPrintClicked);
        shareButton.setOnClickListener(this::onShareClicked);
    }

    private void onAddClicked(View view) {
        showAddImmunizationDialog();
    }

    private void onShareClicked(View view) {
        showShareDialog();
    }

    private void onPrintClicked(View view) {
        showPrintDialog(false);
    }

    /**
     * After the base handling, shows a dialog whose only button closes this screen.
     */
    @Override
    public void onAccessDenied() {
        super.onAccessDenied();
        new androidx.appcompat.app.AlertDialog.Builder(this, R.style.CustomDialogStyle)
                .setCancelable(false)
                .setTitle(R.string.app_name)
                .setMessage(R.string.error_access_denied_receptionist)
                .setPositiveButton(R.string.action_close, this::onAccessDeniedClosed)
                .create()
                .show();
    }

    private void onAccessDeniedClosed(DialogInterface dialogInterface, int i) {
        // finish this activity.
        finish();
    }

    @Override
    public void onBackPressed() {
        confirmExit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_done, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home arrow goes through the same confirmation as back, and Done saves and closes
        // without asking.
        if (item.getItemId() == android.R.id.home) {
            confirmExit();
        } else if (item.getItemId() == R.id.action_done) {
            // saveImmunizations reports its own failure with a toast, so finish runs after it in
            // both cases.
            saveImmunizations();
            finish();
        }

        // The base handler still runs after the item-specific branch has acted.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_action_close_white);
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * With no pending edits the screen closes at once; otherwise it closes only when the user
     * answers yes, and no keeps the screen with its edits.
     */
    public final void confirmExit() {
        if (hasUnsavedChanges) {
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.title_activity_main))
                    .setIcon(R.mipmap.ic_launcher)
                    .setMessage(getResources().getString(R.string.prompt_exit_confirmation))
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.action_yes), this::onExitConfirmed)
                    .setNegativeButton(getString(R.string.action_no), null);
            builder.show();
        } else {
            finish();
        }
    }

    private void onExitConfirmed(DialogInterface dialogInterface, int i) {
        finish();
    }

    /**
     * Needs text in the search field, which becomes the trimmed immunization name for the
     * fragment.
     */
    public final void showAddImmunizationDialog() {

        if (searchView.getText().toString().isEmpty()) {
            Toast.makeText(this, R.string.error_empty_immunization, Toast.LENGTH_SHORT).show();
            searchView.requestFocus();
            return;
        }

        FragmentManager fm = getSupportFragmentManager();
        ImmunizationDialogFragment dialog = new ImmunizationDialogFragment();
        Bundle arguments = new Bundle();
        arguments.putString("immunizationName", searchView.getText().toString().trim());
        // The patient's getUpdatedAtValue result is what the fragment receives under the
        // "patientId" key.
        arguments.putLong("patientId", patient.getUpdatedAtValue());
        dialog.setArguments(arguments);
        dialog.show(fm, ImmunizationDialogFragment.class.getSimpleName());

        // The record created in the fragment comes back through addImmunization.
        dialog.setImmunizationSelectListener(this::addImmunization);
    }

    private void addImmunization(ImmunizationRecord immunization) {
        // Only the local list grows here; storage is untouched until saveImmunizations.
        immunizations.add(immunization);
        recyclerView.getAdapter().notifyDataSetChanged();
        // Clearing the search text lets the user type the next immunization at once.
        searchView.setText("");
        hasUnsavedChanges = true;
    }

    /**
     * Writes the patient together with the whole local list; the flag is cleared only when no
     * exception occurs.
     */
    public final void saveImmunizations() {
        try {
            RealmController.getInstance().savePatientImmunizations(patient, immunizations);
            hasUnsavedChanges = false;
        } catch (LanbeMexException e) {
            e.printStackTrace();
            // On failure the exception is also passed to FirebaseCrashlytics.getInstance().d, and the flag stays set so
            // later prompts ask again.
            FirebaseCrashlytics.getInstance().recordException(e);
            Toast.makeText(this, "Cannot save immunization", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Works in three stages: settle unsaved edits, refuse an empty history, then ask for optional
     * next-vaccine details; isSharing only changes the confirm label and what happens after
     * confirming.
     */
    public final void showPrintDialog(boolean isSharing) {

        if (hasUnsavedChanges) { // If there are unsaved changes, alert the user to save or cancel the changes.

            new androidx.appcompat.app.AlertDialog.Builder(this, R.style.CustomDialogStyle)
                    .setMessage(R.string.prompt_save_confirmation)
                    .setPositiveButton(R.string.action_save_and_continue, (dialogInterface, i) -> saveThenShowPrintDialog(isSharing, dialogInterface, i))
                    .setNegativeButton(R.string.action_cancel, null)
                    .create()
                    .show();
            return;
        }
        // Reads the patient's stored list, not the local copy, which is why pending edits are
        // saved before this check.
        if (patient.getImmunizations().isEmpty()) {
            androidx.appcompat.app.AlertDialog.Builder alertInner = new androidx.appcompat.app.AlertDialog.Builder(this, R.style.CustomDialogStyle);
            alertInner.setMessage(R.string.prompt_empty_immunization_history)
                    .setPositiveButton(R.string.action_close, null)
                    .create()
                    .show();

            return;
        }

        // Before calling PDFImmunizationActivity, have fields for next vaccination date, and details.
        // On saving values for these fields, pass them to the called activity through the intent-bundle.
        LinearLayout rootView = new LinearLayout(this);
        rootView.setOrientation(LinearLayout.VERTICAL);

        int padding = getResources().getDimensionPixelOffset(R.dimen.margin_large);
        rootView.setPadding(padding, padding, padding, padding);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        rootView.setLayoutParams(layoutParams);

        TextView headingView = new TextView(this);
        headingView.setText(AppUtils.boldMatchingText("Add Next Vaccine Details (optional)", "Add Next Vaccine Details"));

        TextView dateLabelView = new TextView(this);
        String text = getString(R.string.text_next_milestone);
        dateLabelView.setText(AppUtils.boldMatchingText(text, text));

        TextView valueLabelView = new TextView(this);
        text = getString(R.string.text_vaccine_details);
        valueLabelView.setText(AppUtils.boldMatchingText(text, text));

        TextView valueDateView = new TextView(this);
        // The next-vaccine date starts as today and is shown in AppUtils.formatIntDate form.
        final int todayIntRepresentation = AppUtils.dateToInt(new Date());
        valueDateView.setText(AppUtils.formatIntDate(todayIntRepresentation));
        valueDateView.setLayoutParams(layoutParams);

        valueDateView.setClickable(true);
        TypedValue outValue = new TypedValue();
        getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
        valueDateView.setBackgroundResource(outValue.resourceId);
        valueDateView.setPadding(10, 20, 10, 20);

        // One mutable Date is shared by the picker callback and the confirm handler; setTime
        // updates it in place, because a captured local cannot be reassigned.
        final Date dateGiven = new Date();

        // a new date picker is created and shown on every click
        valueDateView.setOnClickListener(view -> {
            final MaterialDatePicker datePickerDialog = MaterialDatePicker.Builder.datePicker()
                    .setSelection(new Date().getTime())
                    .build();
            // add selection listener
            datePickerDialog.addOnPositiveButtonClickListener((MaterialPickerOnPositiveButtonClickListener<Long>) selection -> {
                Calendar utcDate = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                utcDate.setTimeInMillis(selection);
                Calendar calendar = Calendar.getInstance();
                calendar.clear();
                calendar.set(utcDate.get(Calendar.YEAR), utcDate.get(Calendar.MONTH), utcDate.get(Calendar.DAY_OF_MONTH));
                // Both the shared Date and the shown text are updated, so the value confirmed
                // always matches what is on screen.
                dateGiven.setTime(calendar.getTimeInMillis());
                valueDateView.setText(AppUtils.formatIntDate(AppUtils.dateToInt(calendar.getTime())));
            });
            datePickerDialog.show(getSupportFragmentManager(), "ImmunizationHistoryActi");
        });

        EditText valueView = new EditText(this);
        valueView.setHint(R.string.text_optional);
        valueView.setLayoutParams(layoutParams);

        rootView.addView(headingView);
        rootView.addView(dateLabelView);
        rootView.addView(valueDateView);
        rootView.addView(valueLabelView);
        rootView.addView(valueView);

        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this, R.style.CustomDialogStyle)
                .setView(rootView);

        // Sharing labels the button as next and printing labels it as print; both go to
        // onPrintOrShareConfirmed with the same detail field and date.
        if (isSharing) {
            builder.setPositiveButton(getString(R.string.action_next), (dialogInterface, i) -> onPrintOrShareConfirmed(isSharing, valueView, dateGiven, dialogInterface, i));
        } else {
            builder.setPositiveButton(getString(R.string.action_print), (dialogInterface, i) -> onPrintOrShareConfirmed(isSharing, valueView, dateGiven, dialogInterface, i));
        }
        // The extra button opens printer settings instead of printing.
        builder.setNeutralButton(R.string.title_activity_printer_settings, this::openPrinterSettings)
                .create()
                .show();
    }

    /**
     * Sharing opens PDFImmunizationActivity for the patient; printing builds an
     * ImmunizationDocument right away with the chosen date and the raw detail text.
     */
    private void onPrintOrShareConfirmed(boolean isSharing, EditText input, Date dateGiven, DialogInterface dialogInterface, int i) {
        if (isSharing) {
            Intent intent = new Intent(ImmunizationHistoryActivity.this, PDFImmunizationActivity.class);
            intent.putExtra("extraPatientId", patient.getUpdatedAtValue());

            // With blank details no next-date extras are sent, even if a date was picked, so the
            // PDF carries only the patient.
            if (input.getText().toString().trim().length() > 0) { // only set the next date and details when details are provided.
                intent.putExtra("extraNextImmunizationDate", AppUtils.dateToInt(dateGiven));
                intent.putExtra("extraNextImmunizationDetail", input.getText().toString().trim());
            }
            startActivity(intent);
        } else {
            // Unlike the sharing path, the date and the untrimmed text are always passed, even
            // when the detail field is empty.
            new ImmunizationDocument(ImmunizationHistoryActivity.this, patient, dateGiven, input.getText().toString()).printImmunization();
        }
    }

    /**
     * Save first, so the repeated showPrintDialog call gets past its unsaved-changes check.
     */
    private void saveThenShowPrintDialog(boolean isSharing, DialogInterface dialogInterface, int i) {
        saveImmunizations();
        showPrintDialog(isSharing);
    }

    private void openPrinterSettings(DialogInterface dialogInterface, int i) {
        Intent intent = new Intent(this, PrinterSettingsActivity.class);
        startActivity(intent);
    }

    /**
     * Uses the same save-then-retry and empty-history checks as printing, then offers two share
     * options; the option index goes to onShareOptionSelected.
     */
    public final void showShareDialog() {

        if (hasUnsavedChanges) { // If there are unsaved changes, alert the user to save or cancel the changes.

            new androidx.appcompat.app.AlertDialog.Builder(this, R.style.CustomDialogStyle)
                    .setMessage(R.string.prompt_save_confirmation)
                    .setPositiveButton(R.string.action_save_and_continue, this::saveThenShare)
                    .setNegativeButton(R.string.action_cancel, null)
                    .create()
                    .show();

            return;
        }
        if (patient.getImmunizations().isEmpty()) {
            new androidx.appcompat.app.AlertDialog.Builder(this, R.style.CustomDialogStyle)
                    .setMessage(R.string.prompt_empty_immunization_history)
                    .setPositiveButton(R.string.action_save, null)
                    .create()
                    .show();

            return;
        }
        new androidx.appcompat.app.AlertDialog.Builder(this, R.style.CustomDialogStyle)
                .setAdapter(
                        new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new String[]{
                                getString(R.string.text_share_via_email),
                                getString(R.string.text_share_via_other_apps)
                        }), this::onShareOptionSelected)
                .create()
                .show();
    }

    /**
     * After a successful save the flag is clear, so calling again moves on to the share options.
     */
    private void saveThenShare(DialogInterface dialogInterface, int i) {
        saveImmunizations();
        showShareDialog();
    }

    /**
     * Index i follows the order of the option array: 0 is e-mail and 1 is other apps, and both end
     * in showPrintDialog(true).
     */
    private void onShareOptionSelected(DialogInterface dialogInterface, int i) {
        switch (i) {
            case 0: { // email
                // A null or empty patient e-mail must be entered and checked before sharing by
                // e-mail; an existing one skips straight to the details dialog.
                if (patient.getEmail() == null || patient.getEmail().isEmpty()) {
                    TextView emailLabel = new TextView(this);

                    LinearLayout.LayoutParams rootParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    rootParams.setMargins(15, 0, 15, 0);
                    emailLabel.setLayoutParams(rootParams);
                    emailLabel.setTextColor(androidx.core.content.ContextCompat.getColor(this, R.color.colorBlack));
                    emailLabel.setTextSize(16f);
                    emailLabel.setText(R.string.text_patient_no_email);

                    // A height of 1 pixel with top and bottom margins makes a thin divider between
                    // the label and the input.
                    LinearLayout.LayoutParams horizontalLineParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
                    horizontalLineParams.setMargins(0, 15, 0, 5);

                    View lineView = new View(this);
                    lineView.setLayoutParams(horizontalLineParams);

                    final EditText editTextEmail = new EditText(this);
                    editTextEmail.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    editTextEmail.setTextColor(androidx.core.content.ContextCompat.getColor(this, R.color.colorBlack));
                    editTextEmail.setHint(R.string.text_enter_patient_email);
                    // Sets an e-mail keyboard and turns off suggestions for the address field.
                    editTextEmail.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

                    LinearLayout linearLayout = new LinearLayout(this);
                    linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    int padding = 20;
                    linearLayout.setPadding(padding, padding, padding, padding);
                    linearLayout.setOrientation(LinearLayout.VERTICAL);
                    linearLayout.addView(emailLabel);
                    linearLayout.addView(lineView);
                    linearLayout.addView(editTextEmail);

                    final androidx.appcompat.app.AlertDialog materialDialog = new androidx.appcompat.app.AlertDialog.Builder(this, R.style.CustomDialogStyle)
                            .setView(linearLayout)
                            .setPositiveButton(R.string.action_set, ImmunizationHistoryActivity::doNothing)
                            .setNegativeButton(R.string.action_close, ImmunizationHistoryActivity::dismissDialog)

                            .create();
                    materialDialog.show();
                    // the positive button validates the e-mail before the dialog closes
                    materialDialog.getButton(DialogInterface.BUTTON_POSITIVE)
                            .setOnClickListener(view -> saveEmailAndDismiss(editTextEmail, materialDialog, view));
                } else {
                    showPrintDialog(true);
                }
                break;
            }
            case 1: { // other apps
                showPrintDialog(true);
                break;
            }
        }
    }

    /**
     * Empty click listener, used where a button needs a listener when the dialog is built but gets
     * its working handler later.
     */
    public static void doNothing(DialogInterface dialogInterface, int i) {
    }

    /**
     * Closes the dialog it is given; used for the e-mail dialog's close button.
     */
    public static void dismissDialog(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
    }

    /**
     * Accepts only a trimmed value matching Patterns.EMAIL_ADDRESS; invalid input sets an error
     * and keeps the dialog open, while a valid one is stored, then the dialog is dismissed and the
     * share details dialog opens.
     */
    private void saveEmailAndDismiss(final EditText editTextEmail, final androidx.appcompat.app.AlertDialog dialogInterface, View ignoredView) {
        String email = editTextEmail.getText().toString().trim();
        if (!TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            try {
                RealmController.getInstance().updatePatientEmail(patient, email);
                dialogInterface.dismiss();
                showPrintDialog(true);
            } catch (LanbeMexException e) {
                e.printStackTrace();
                Toast.makeText(this, "Cannot save e-mail", Toast.LENGTH_SHORT).show();
            }
        } else {
            editTextEmail.setError(getString(R.string.error_invalid_email));
        }
    }

    /**
     * Builds one line per known field, joins them with newlines and bolds each label; the name and
     * recommended age are always present, and the date and note lines only when set.
     */
    public final SpannableStringBuilder getImmunizationSummary(ImmunizationRecord immunizationRecord) {
        ArrayList<String> summary = new ArrayList<>();

        summary.add(String.format("Immunization: %s", immunizationRecord.getImmunizationValue().getTextValue()));
        summary.add(String.format("Recommended Age: %s", immunizationRecord.getAgeRangeValue().getRecommendedAgeInString()));

        // A date of 0 or less counts as not given, so no date line is added.
        if (immunizationRecord.getDateGivenDays() > 0) {
            Date currentDate = new Date();
            int today = AppUtils.dateToInt(currentDate);
            // A given-date value greater than today's int form marks the dose as given ahead, so a
            // record dated tomorrow shows the date followed by " / Advanced".
            String advancedText = (immunizationRecord.getDateGivenDays() > today) ? " / Advanced" : "";
            summary.add(String.format("Date Given: %s", AppUtils.formatIntDate(immunizationRecord.getDateGivenDays()) + advancedText));
        }

        if (immunizationRecord.getExtraNoteText() != null && !immunizationRecord.getExtraNoteText().isEmpty()) {
            summary.add(String.format("Extra Note: %s", immunizationRecord.getExtraNoteText()));
        }

        return AppUtils.boldMatchingText(TextUtils.join("\n", summary), "Immunization:", "Recommended Age:", "Date Given:", "Extra Note:");
    }
}
