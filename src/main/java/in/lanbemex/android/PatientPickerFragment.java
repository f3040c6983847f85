/*
 * Shows a bottom sheet that lists the clinic's patients, filters the list as the user types, and
 * hands the picked patient to a listener. onCreateView loads the full patient list once from
 * RealmController. Each text change searches within that list and rebuilds the adapter through
 * populateList, which also passes duplicates of initialPatient when one was given. A click with a
 * patient delivers it once and clears the listener. A click with no patient opens
 * PatientDetailsActivity under request code 102, and a successful result reruns the search. If the
 * sheet is destroyed while the listener is still set, the listener receives null.
 */
package in.lanbemex.android;

import app.adapter.PatientPickerAdapter;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.textfield.TextInputEditText;

import app.data.RealmController;

import io.realm.RealmResults;

import java.util.Locale;

import app.clinic3.Patient;

import app.util.AppUtils;

public class PatientPickerFragment extends BottomSheetDialogFragment {

    /**
     * Receives the chosen patient, or null when the sheet is destroyed before anything was
     * delivered.
     */
    public interface OnPatientSelectListener {
        void onPatientSelected(Patient patient);
    }


    public final String initialName;
    /**
     * Optional starting patient: when set, it drives the hint chips, the duplicate query passed to
     * the adapter, and the values prefilled for a new patient.
     */
    public final Patient initialPatient;
    /**
     * Stays null until setOnPatientSelectListener2 is called; while it is null, row clicks only
     * log an error and onDestroy reports nothing.
     */
    public OnPatientSelectListener patientSelectListener;
    public TextInputEditText searchEditText;
    public RecyclerView patientRecyclerView;
    /**
     * Passed unchanged to every adapter that populateList builds.
     */
    public boolean selectMode = false;
    public LinearLayout hintLayout;
    public ChipGroup hintChipGroup;


    public PatientPickerFragment(String initialName, Patient initialPatient, boolean selectMode) {
        this.initialName = initialName;
        this.initialPatient = initialPatient;
        this.selectMode = selectMode;
    }

    /**
     * Leaves initialName and initialPatient null and selectMode false, so no alert is shown, the
     * hint chips are hidden and no duplicate lookup runs.
     */
    public PatientPickerFragment() {
        this(null, null, false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_patient_picker, container, false);

        Toolbar patientPickerToolbar = rootView.findViewById(R.id.toolbar);
        patientPickerToolbar.setTitle(R.string.text_select_patient);
        patientPickerToolbar.setNavigationIcon(R.drawable.ic_expand_more_white);
        // Closes the sheet through the dismiss override, which allows state loss.
        patientPickerToolbar.setNavigationOnClickListener(view -> onNavigationClicked(view));


        // Get a reference to the LinearLayout in the inflated file
        hintLayout = rootView.findViewById(R.id.layoutPatientPickerHint);
        // The chip group is looked up inside hintLayout, and updateHintChips needs both fields set
        // before it runs.
        hintChipGroup = hintLayout.findViewById(R.id.chipGroupSearchHint);



        patientRecyclerView = rootView.findViewById(R.id.recyclerViewPatient);

        // Loaded once. The watcher below always searches inside this result, so each keystroke
        // filters the full clinic list rather than the previous search result.
        RealmResults<Patient> realmAllPatients = RealmController.getInstance().getPatientsForClinic(null, true);
        // Empty text means the sheet opens showing every patient in realmAllPatients.
        populateList("", realmAllPatients, patientRecyclerView);

        searchEditText = rootView.findViewById(R.id.editTextSearchPatient);
        searchEditText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable editable) {
            }

            public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {
            }

            // Fires on every edit, including setText from the hint chips, so tapping a chip also
            // reruns the search.
            public void onTextChanged(CharSequence sequence, int start, int before, int count) {

                String patientName = sequence.toString();
                // The Realm search receives the untrimmed text. Only populateList trims it for the
                // adapter and the click handler.
                RealmResults<Patient> realmSearchedPatients = RealmController.getInstance().searchPatients(realmAllPatients, patientName, false);
                // The static helpers only forward to populateList on this fragment's RecyclerView,
                // so a new adapter is built on each keystroke.
                searchPatients(PatientPickerFragment.this, patientName, realmSearchedPatients, getRecyclerView(PatientPickerFragment.this));
            }
        });
        // Must run after hintLayout, hintChipGroup and searchEditText are assigned, because the
        // chips' click handlers write into searchEditText.
        updateHintChips();

        // Set here, after getDialog() has a dialog, so the sheet can be expanded once its view exists.
        getDialog().setOnShowListener(dialog -> onDialogShow(dialog));
        return rootView;
    }

    private void onDialogShow(DialogInterface dialog) {
        // The cast holds because BottomSheetDialogFragment builds its dialog as a
        // BottomSheetDialog.
        BottomSheetDialog d = (BottomSheetDialog) dialog;

        // design_bottom_sheet is the material library's sheet container, and its behavior controls
        // whether the sheet is collapsed or expanded.
        BottomSheetBehavior behavior = BottomSheetBehavior.from(d.findViewById(R.id.design_bottom_sheet));
        // 3 = expanded
        behavior.setState(3);

        // A null or empty initialName shows nothing. Otherwise the name appears in an OK-only
        // alert over the sheet each time the dialog is shown.
        if (this.initialName != null && this.initialName.length() > 0) {
            new com.google.android.material.dialog.MaterialAlertDialogBuilder(d.getContext())
                    .setTitle(R.string.text_select_patient)
                    .setMessage(this.initialName)
                    .setPositiveButton(R.string.action_ok, null)
                    .create()
                    .show();
        }
    }

    public static RecyclerView getRecyclerView(PatientPickerFragment patientPickerFragment) {
        return patientPickerFragment.patientRecyclerView;
    }

    public static void searchPatients(PatientPickerFragment patientPickerFragment, String patientName, RealmResults<Patient> realmSearchedPatients, RecyclerView patientRecyclerView) {
        patientPickerFragment.populateList(patientName, realmSearchedPatients, patientRecyclerView);
    }

    /**
     * Must be called before the user taps a row. Setting it also means onDestroy will report null
     * if no patient is delivered.
     */
    public void setOnPatientSelectListener2(OnPatientSelectListener onPatientSelectListener) {
        this.patientSelectListener = onPatientSelectListener;
    }

    /**
     * patientName is the trimmed search text captured when the current adapter was built.
     */
    private void onPatientClicked(String patientName, Patient patient) {
        if (patientSelectListener == null) {
            Log.e("PatientPickerFragment", "onClick: call setOnPatientSelectListener() before you can use listener");
        } else {
            // A null patient is taken as a request to create one, so the details screen opens in
            // create mode.
            if (patient == null) {
                Intent intent = new Intent(PatientPickerFragment.this.getActivity(), PatientDetailsActivity.class);
                Bundle args = new Bundle();
                args.putBoolean("ModifyMode", false);
                // Without initialPatient, the trimmed search text becomes the proposed name; for
                // example, typing " abc " proposes "abc".
                args.putString("PatientName", patientName);
                //If initial patient available, copy values
                if (initialPatient != null) {
                    // Overwrites the typed name, so the search text is not used whenever a
                    // starting patient was given.
                    args.putString("PatientName", initialPatient.getPatientName());
                    args.putString("PatientMobile", initialPatient.getMobileNumber());
                    args.putString("PatientAlternateMobile", initialPatient.getAlternateMobileOrEmpty());
                    args.putString("PatientUId", initialPatient.getPatientUid());
                    args.putString("PatientGender", initialPatient.getGender());
                    args.putDouble("PatientAgeInYears", initialPatient.getBirthDate());
                }
                intent.putExtras(args);
                // 102 is the code onActivityResult checks. Nothing here dismisses the sheet or
                // clears the listener, so the picker is still open when the result arrives.
                startActivityForResult(intent, 102);
            } else {
                patientSelectListener.onPatientSelected(patient);
                // Cleared after one delivery so onDestroy does not report a second, null selection when
                // the sheet closes.
                patientSelectListener = null;
            }
        }
    }

    /**
     * Builds a fresh adapter on every call instead of updating the old one. The duplicate query is
     * repeated each time, and the click lambda captures this call's trimmed text.
     */
    public final void populateList(String patientName, RealmResults<Patient> realmSearchedPatients, RecyclerView patientRecyclerView) {
        // patientName must not be null. The trimmed value is what the adapter highlights and what
        // a new patient is named.
        String patientSearchText = patientName.trim();
        RealmResults realmDuplicatePatients = null;
        // With no initialPatient, the adapter receives null for the duplicates.
        if (this.initialPatient != null) {
            realmDuplicatePatients = RealmController.getInstance().findDuplicatePatients(initialPatient);
        }
        PatientPickerAdapter patientPickerAdapter = new PatientPickerAdapter(realmDuplicatePatients, realmSearchedPatients, this.selectMode, patientSearchText, (patient) -> onPatientClicked(patientSearchText, patient));
        patientRecyclerView.setAdapter(patientPickerAdapter);
    }

    /**
     * Start initial hint chips for quick information on search related criteria
     */
    public final void updateHintChips() {
        // Cleared first so that repeated calls do not stack duplicate chips.
        hintChipGroup.removeAllViews();

        Context context = hintChipGroup.getContext();
        if (this.initialPatient == null) {
            hintLayout.setVisibility(View.GONE);
        } else {
            hintLayout.setVisibility(View.VISIBLE);
            // One chip per non-null field, so the layout can be visible with zero, one or two
            // chips.
            if (this.initialPatient.getPatientName() != null) {
                Chip chipName = (Chip) this.getLayoutInflater().inflate(R.layout.item_chip_choice, hintChipGroup, false);
                chipName.setText(AppUtils.boldMatchingText(String.format(Locale.getDefault(), "By Name: %s", this.initialPatient.getPatientName()), initialPatient.getPatientName()));
                chipName.setChipIconResource(R.drawable.ic_menu_patients);
                chipName.setChipBackgroundColorResource(R.color.colorAccent);
                chipName.setTextColor(androidx.core.content.ContextCompat.getColor(context, R.color.colorWhite));
                chipName.setChipIconTintResource(R.color.colorWhite);
                // Sets the search box to the full name, which fires the TextWatcher and narrows
                // the list.
                chipName.setOnClickListener(view -> onNameChipClicked(view));
                hintChipGroup.addView(chipName);
            }
            if (this.initialPatient.getMobileNumber() != null) {
                Chip chipPhone = (Chip) this.getLayoutInflater().inflate(R.layout.item_chip_choice, hintChipGroup, false);
                chipPhone.setText(AppUtils.boldMatchingText(String.format(Locale.getDefault(), "By Phone: %s", this.initialPatient.getMobileNumber()), initialPatient.getMobileNumber()));
                chipPhone.setChipIconResource(R.drawable.ic_action_phone);
                chipPhone.setChipBackgroundColorResource(R.color.colorAccent);
                chipPhone.setTextColor(androidx.core.content.ContextCompat.getColor(context, R.color.colorWhite));
                chipPhone.setChipIconTintResource(R.color.colorWhite);
                chipPhone.setOnClickListener(view -> onPhoneChipClicked(view));
                hintChipGroup.addView(chipPhone);
            }
        }
    }
    private void onNameChipClicked(View view) {
        searchEditText.setText(this.initialPatient.getPatientName());
    }

    private void onPhoneChipClicked(View view) {
        searchEditText.setText(this.initialPatient.getMobileNumber());
    }
    private void onNavigationClicked(View view) {
        dismiss();
    }

    @Override
    public void onSaveInstanceState(Bundle arg0) {
    }

    @Override
    public void onStart() {
        super.onStart();
        // getDialog is null when the fragment is not shown as a dialog, and the resize is skipped
        // then.
        if (getDialog() != null) {
            Context context = getDialog().getContext();
            int width = context.getResources().getDimensionPixelSize(R.dimen.bottom_sheet_width);
            // A non-positive dimension means full width. For example, 0 gives MATCH_PARENT, while
            // 600 px gives a window 600 px wide and full height.
            getDialog().getWindow().setLayout(width <= 0 ? ViewGroup.LayoutParams.MATCH_PARENT : width, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    //Dismiss fragment
    @Override
    public void dismiss() {
        // Allowing state loss keeps a dismiss that happens after the state is saved from throwing.
        dismissAllowingStateLoss();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A listener still set here means no patient was delivered, so the caller is told null.
        // Clearing it stops a second report.
        if (patientSelectListener != null) {
            patientSelectListener.onPatientSelected(null);
            patientSelectListener = null;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A missing extra and a false value both skip the refresh, as does a cancelled result or a
        // different request code.
        if ((102 == requestCode) && (Activity.RESULT_OK == resultCode) && (data.hasExtra("newPatientCreated")) && (data.getBooleanExtra("newPatientCreated", false))) {
            // Re-run the current search so the list includes the newly created patient
            RealmResults<Patient> realmAllPatients = RealmController.getInstance().searchPatients(null, searchEditText.getText().toString(), false);
            // Falls back to the full clinic list when the search returns null.
            if (realmAllPatients == null) {
                realmAllPatients = RealmController.getInstance().getPatientsForClinic(null, true);
            }
            populateList(searchEditText.getText().toString(), realmAllPatients, patientRecyclerView);
        }
    }
}
