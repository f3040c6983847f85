/*
 * Shows a non-cancelable dialog that records one immunization given to a patient, then hands the
 * filled ImmunizationRecord to a listener. The arguments must carry a "patientId" and an
 * "immunizationName". If either is missing, or the patient is not found, the dialog closes at
 * once. onViewCreated wires a spinner of stored age recommendations, with a final "Custom" entry,
 * and a date picker that defaults to today. The age, date and note views all write into one
 * ImmunizationRecord shared through lambdas. A custom age dialog turns min/max day counts into
 * text with formatAgeRange. The Done button checks the name and date before calling the listener.
 */
package app.clinic;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.datepicker.MaterialDatePicker;

import app.clinic3.AgeRecommendation;
import app.clinic3.Immunization;
import app.clinic3.ImmunizationRecord;
import app.clinic3.Patient;
import app.data.RealmController;
import app.util.AppUtils;

import in.lanbemex.android.R;

import io.realm.RealmResults;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class ImmunizationDialogFragment extends DialogFragment {

    /**
     * The listener is optional: saveImmunization skips the callback when it is null but still
     * dismisses.
     */
    public ImmunizationSelectListener listener;
    public enum AgeUnit {
        DAYS,
        WEEKS,
        MONTHS,
        YEARS
    }

    // Placeholder; the positive button gets its own click listener once the dialog is shown
    public static void doNothing(DialogInterface dialog, int which) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this fragment instance across configuration changes instead of building a new one.
        setRetainInstance(true);
    }

    /**
     * Builds a readable age range from day counts, where zero or negative means unbounded. The
     * unit comes from minDays when it is positive, otherwise from maxDays, and both bounds share
     * it. Examples: (60, 180) gives "2 months, 6 months"; (14, -1) gives "After 2 weeks"; (-1, 3)
     * gives "Before 3 days"; (0, 0) gives an empty string. Values are rounded to whole numbers by
     * DecimalFormat("#").
     */
    public final String formatAgeRange(int minDays, int maxDays) {
        StringBuilder ageRangeBuilder = new StringBuilder();
        AgeUnit ageUnit = null;

        // Check if min and max values are valid
        if (minDays > 0 || maxDays > 0) {
            // Determine the largest applicable time unit (years > months > weeks > days)
            if (minDays > 0) {
                float minValue = 0;
                // The thresholds take years past 365 days, months past 30 and weeks past 6. So 7
                // days becomes 1 week, and 31 days becomes 1.03 months, shown as "1".
                if (minDays > 365) {
                    minValue = minDays / 365.0f;
                    ageUnit = AgeUnit.YEARS;
                } else if (minDays > 30) {
                    minValue = minDays / 30.0f;
                    ageUnit = AgeUnit.MONTHS;
                } else if (minDays > 6) {
                    minValue = minDays / 7.0f;
                    ageUnit = AgeUnit.WEEKS;
                } else {
                    ageUnit = AgeUnit.DAYS;
                    minValue = (float) minDays;
                }
                if (minValue > 1) {
                    ageRangeBuilder.append(String.format(Locale.getDefault(), "%s %s", new DecimalFormat("#").format(minValue), ageUnit.name().toLowerCase()));
                } else {

                    // When the value is 1 or less, the last letter of the unit name is dropped to
                    // make it singular. For example, 7 days gives 1.0, which is not > 1, so the
                    // text is "1 week".
                    ageRangeBuilder.append(String.format(Locale.getDefault(), "%s %s", new DecimalFormat("#").format(minValue), ageUnit.name().toLowerCase().substring(0, ageUnit.name().length() - 1)));

                }
            }

            if (maxDays > 0) {
                float maxValue = 0.0f;
                // No minimum set the unit, so the maximum picks its own unit and the text starts
                // with "Before". The following format string supplies the leading space.
                if (ageUnit == null) {
                    if (maxDays > 365) {
                        maxValue = maxDays / 365.0f;
                        ageUnit = AgeUnit.YEARS;
                    } else if (maxDays > 30) {
                        maxValue = maxDays / 30.0f;
                        ageUnit = AgeUnit.MONTHS;
                    } else if (maxDays > 6) {
                        maxValue = maxDays / 7.0f;
                        ageUnit = AgeUnit.WEEKS;
                    } else {
                        ageUnit = AgeUnit.DAYS;
                        maxValue = maxDays;
                    }
                    ageRangeBuilder.append("Before");
                } else {
                    // The maximum is expressed in the minimum's unit so both numbers read alike,
                    // even if that gives a large count. For example, (400, 3650) gives "1 years,
                    // 10 years".
                    if (ageUnit == AgeUnit.YEARS) {
                        maxValue = maxDays / 365.0f;
                    } else if (ageUnit == AgeUnit.MONTHS) {
                        maxValue = maxDays / 30.0f;
                    } else if (ageUnit == AgeUnit.WEEKS) {
                        maxValue = maxDays / 7.0f;
                    } else {
                        maxValue = maxDays;
                    }
                    ageRangeBuilder.append(",");
                }
                if (maxValue > 1) {
                    ageRangeBuilder.append(String.format(Locale.getDefault(), " %s %s", new DecimalFormat("#").format(maxValue), ageUnit.name().toLowerCase()));
                } else {
                    ageRangeBuilder.append(String.format(Locale.getDefault(), " %s %s", new DecimalFormat("#").format(maxValue), ageUnit.name().toLowerCase().substring(0, ageUnit.name().length() - 1)));
                }
            }else{
                // Only a minimum was given, so the range reads as "After <min>".
                ageRangeBuilder.insert(0, "After ");
            }
        }

        return ageRangeBuilder.toString();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dialog_immunization, null);

        return view;
    }

    public void setImmunizationSelectListener(ImmunizationSelectListener listener) {
        this.listener = listener;
    }



    /**
     * Validates the input, then completes the shared record. A blank name or an unset given date
     * (days <= 0) shows a toast and leaves the dialog open. A new Immunization holding only the
     * trimmed name is created when no stored one matched the name.
     */
    private void saveImmunization(String immName, ImmunizationRecord immunizationRecord, Immunization immunization, Patient patient, EditText extraNote, View view) {
        if (immName.trim().isEmpty()) {
            Toast.makeText(getActivity(), R.string.error_empty_immunization, Toast.LENGTH_SHORT).show();
            return;
        }

        if (immunizationRecord.getDateGivenDays() <= 0) {
            Toast.makeText(getActivity(), R.string.error_immunization_given_date_not_set, Toast.LENGTH_SHORT).show();
            return;
        }
        if (immunization == null) {
            immunization = new Immunization();
            immunization.setTextValue(immName.trim());
        }
        immunizationRecord.setImmunizationValue(immunization);
        immunizationRecord.setPatientValue(patient);
        immunizationRecord.setExtraNote(extraNote.getText().toString().trim());
        if (listener != null) {
            listener.onImmunizationSelected(immunizationRecord);
        }
        getDialog().dismiss();
    }

    private void onCancelClicked(View view) {
        getDialog().dismiss();
    }

    public interface ImmunizationSelectListener {
        void onImmunizationSelected(ImmunizationRecord immunizationRecord);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A single record is filled in by the spinner, the date picker and the custom age dialog,
        // and it is read when Done is pressed.
        final ImmunizationRecord immunizationRecord = new ImmunizationRecord();

        Bundle args = getArguments();
        // A missing or negative id closes the dialog before any view is bound.
        long patientId = args.getLong("patientId", -1);
        if (patientId < 0) {
            getDialog().dismiss();
            return;
        }
        Patient patient = RealmController.getInstance().getPatientById(patientId);
        if (patient == null) {
            getDialog().dismiss();
            return;
        }

        TextView textViewImmNameLabel = view.findViewById(R.id.textViewImmunizationName);
        String immNameArg = args.getString("immunizationName");
        if (immNameArg == null || immNameArg.trim().isEmpty()) {
            getDialog().dismiss();
            return;
        }
        String immName = immNameArg.trim();
        Spinner spinnerAge = view.findViewById(R.id.spinnerImmunizationAge);
        final TextView textAgeString = view.findViewById(R.id.textViewImmunizationAgeString);
        final TextView textViewDateGiven = view.findViewById(R.id.textViewImmunizationDateGiven);
        EditText extraNote = view.findViewById(R.id.editTextImmunizationExtraNote);

        RealmResults<AgeRecommendation> ageRanges = RealmController.getInstance().getAgeRecommendations();
        // An existing immunization fixes the age range, so the spinner is disabled. Its index is
        // recomputed below against the filtered list.
        Immunization immunization = RealmController.getInstance().getImmunizationByText(immName);
        int selectedIndex;
        if (immunization != null) {
            selectedIndex = ageRanges.indexOf(immunization.getAgeRangeValue());
            spinnerAge.setEnabled(false);
        } else {
            selectedIndex = 0;
        }
        textViewImmNameLabel.setText(immName);

        List<String> ageRangeAdapterList = new ArrayList<String>();
        List<AgeRecommendation> shownAgeRanges = new ArrayList<>();

        // Age recommendations without display text are skipped. shownAgeRanges is kept parallel to
        // the adapter strings, so a spinner position maps straight to its AgeRecommendation.
        for(AgeRecommendation ageRange: ageRanges){
            if(ageRange.getRecommendedAgeInString() != null && !ageRange.getRecommendedAgeInString().isEmpty()) {
                ageRangeAdapterList.add(ageRange.getRecommendedAgeInString());
                shownAgeRanges.add(ageRange);
            }
        }
        if (immunization != null) {
            // indexOf returns -1 when the stored range is not among the shown ones. The guard
            // before setSelection then leaves the spinner's default position.
            selectedIndex = shownAgeRanges.indexOf(immunization.getAgeRangeValue());
        }

        // "Custom" is always the last adapter entry. When no recommendation has text, it is the
        // only entry, at position 0.
        ageRangeAdapterList.add("Custom");

        ArrayAdapter<String> adapter = new ArrayAdapter<>(view.getContext(), android.R.layout.simple_list_item_1, ageRangeAdapterList);
        spinnerAge.setAdapter(adapter);
        spinnerAge.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Any new selection hides the custom age text. It only reappears after a custom
                // range is applied.
                textAgeString.setVisibility(View.GONE);

                if (position == ageRangeAdapterList.size() - 1) {
                    openCustomAgeDialog(ImmunizationDialogFragment.this, immunizationRecord, textAgeString);
                } else {
                    // The spinner position is used directly as an index into shownAgeRanges.
                    final AgeRecommendation ageRecommendation = shownAgeRanges.get(position);
                    immunizationRecord.setAgeRangeValue(ageRecommendation);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        if (selectedIndex >= 0) {
            spinnerAge.setSelection(selectedIndex);
        }
        // The given date defaults to today, so Done works without opening the picker.
        textViewDateGiven.setText(AppUtils.formatIntDate(AppUtils.dateToInt(new Date())));
        textViewDateGiven.setOnClickListener(v -> showDatePicker(immunizationRecord, textViewDateGiven, v));
        immunizationRecord.setDateGivenDays(AppUtils.dateToInt(new Date()));
        Button buttonImmunizationDone = view.findViewById(R.id.buttonImmunizationDone);
        buttonImmunizationDone.setOnClickListener(v -> saveImmunization(immName, immunizationRecord, immunization, patient, extraNote, v));
        Button buttonImmunizationCancel = view.findViewById(R.id.buttonImmunizationCancel);
        buttonImmunizationCancel.setOnClickListener(this::onCancelClicked);

    }

    /**
     * Opens the date picker at the record's current date, or at now if none is set. The picker is
     * shown only while the fragment is attached to an activity.
     */
    private void showDatePicker(ImmunizationRecord immunizationRecord, TextView textViewDateGiven, View view) {
        final Calendar dateGiven = Calendar.getInstance();
        if(immunizationRecord.getDateGivenDays() > 0){
            dateGiven.setTime(AppUtils.intToDate(immunizationRecord.getDateGivenDays()));
        }
        MaterialDatePicker<Long> monthDatePicker = MaterialDatePicker.Builder.datePicker()
                .setSelection(dateGiven.getTimeInMillis()).build();

        monthDatePicker.addOnPositiveButtonClickListener(selection -> onDateSelected(immunizationRecord, textViewDateGiven, selection));
        if(getActivity() != null){
            monthDatePicker.show(getActivity().getSupportFragmentManager(), "ImmunizationDialogFragm");
        }
    }

    /**
     * Reads the custom min/max fields as day counts, with -1 meaning empty, and stores a new
     * AgeRecommendation on the record. On error, the method sets a field error and returns, so
     * ageDialog stays open. Text too long for an int, such as "99999999999", also fails parsing
     * and is reported as "Invalid number".
     */
    private void applyAgeRange(EditText editTextAgeMin, EditText editTextAgeMax, ImmunizationRecord immunizationRecord, TextView textAgeString, AlertDialog ageDialog, View v) {
        AgeRecommendation ageRecommendation = new AgeRecommendation();
        String ageMin = editTextAgeMin.getText().toString().trim();
        String ageMax = editTextAgeMax.getText().toString().trim();

        if (ageMin.isEmpty() && ageMax.isEmpty()) {
            editTextAgeMin.setError(getString(R.string.error_max_min_both_cannot_be_empty));
            return;
        } else {
            int recommendedDaysMin = -1;
            if (!ageMin.isEmpty()) {
                try {
                    recommendedDaysMin = Integer.parseInt(ageMin);
                } catch (NumberFormatException e) {
                    editTextAgeMin.setError("Invalid number");
                    return;
                }
            }
            int recommendedDaysMax = -1;
            if (!ageMax.isEmpty()) {
                try {
                    recommendedDaysMax = Integer.parseInt(ageMax);
                } catch (NumberFormatException e) {
                    editTextAgeMax.setError("Invalid number");
                    return;
                }
            }
            ageRecommendation.setRecommendedDaysMin(recommendedDaysMin);
            ageRecommendation.setRecommendedDaysMax(recommendedDaysMax);
            String recommendedAgeString = formatAgeRange(recommendedDaysMin, recommendedDaysMax);
            ageRecommendation.setRecommendedAgeInString(String.format(Locale.getDefault(), "%s", recommendedAgeString));
            immunizationRecord.setAgeRangeValue(ageRecommendation);
            textAgeString.setVisibility(View.VISIBLE);
            textAgeString.setText(ageRecommendation.getRecommendedAgeInString());
            // Tapping the shown age text reopens the same dialog, which still holds the values
            // typed earlier.
            textAgeString.setOnClickListener(v1 -> showAgeDialog(ageDialog, v1));
            ageDialog.dismiss();
        }
    }

    public static void openCustomAgeDialog(ImmunizationDialogFragment fragment, ImmunizationRecord immunizationRecord, TextView textAgeString) {
        fragment.showCustomAgeDialog(immunizationRecord, textAgeString);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // requestFeature must be called before setContentView, or the window throws. That is why
        // the no-title request comes first.
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        RelativeLayout frame = new RelativeLayout(getActivity());
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        frame.setLayoutParams(layoutParams);

        Window window = dialog.getWindow();
        window.requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(frame);
        window.setGravity(Gravity.CENTER);
        // Both the Dialog and the DialogFragment are made non-cancelable, so back presses and
        // outside touches do not close it. Only Done or Cancel can.
        dialog.setCancelable(false);
        setCancelable(false);
        window.setLayout(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        return dialog;
    }

    /**
     * The picker returns UTC-midnight millis. The fields are read in UTC and rebuilt as a local
     * date, so zones west of UTC don't shift the day back. For example, at UTC−5, UTC midnight is
     * 19:00 on the previous local day.
     */
    public static void onDateSelected(ImmunizationRecord immunizationRecord, TextView textViewDateGiven, Long selection) {
        final Calendar utcDate = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        utcDate.setTimeInMillis(selection);
        final Calendar dateGiven = Calendar.getInstance();
        dateGiven.clear();
        dateGiven.set(utcDate.get(Calendar.YEAR), utcDate.get(Calendar.MONTH), utcDate.get(Calendar.DAY_OF_MONTH));
        int days = AppUtils.dateToInt(dateGiven.getTime());
        immunizationRecord.setDateGivenDays(days);
        textViewDateGiven.setText(AppUtils.formatIntDate(days));
    }

    /**
     * Builds the min/max day input form in code and shows it as an AlertDialog.
     */
    public final void showCustomAgeDialog(ImmunizationRecord immunizationRecord, TextView textAgeString) {
        LinearLayout linearLayout = new LinearLayout(getActivity());
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setPadding(20, 20, 20, 20);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        linearLayout.setLayoutParams(layoutParams);

        TextView minAgeLabel = new TextView(getActivity());
        String minAgeString = getString(R.string.text_min_age_days);
        minAgeLabel.setText(AppUtils.boldMatchingText(minAgeString, minAgeString));

        TextView maxAgeLabel = new TextView(getActivity());
        String maxAgeString = getString(R.string.text_max_age_days);
        maxAgeLabel.setText(AppUtils.boldMatchingText(maxAgeString, maxAgeString));

        EditText editTextAgeMin = new EditText(getActivity());
        editTextAgeMin.setInputType(InputType.TYPE_CLASS_NUMBER);
        editTextAgeMin.setHint("No Minimum Age");
        editTextAgeMin.setLayoutParams(layoutParams);
        EditText editTextAgeMax = new EditText(getActivity());
        editTextAgeMax.setInputType(InputType.TYPE_CLASS_NUMBER);
        editTextAgeMax.setHint("No Maximum Age");
        editTextAgeMax.setLayoutParams(layoutParams);

        linearLayout.addView(minAgeLabel);
        linearLayout.addView(editTextAgeMin);
        linearLayout.addView(maxAgeLabel);
        linearLayout.addView(editTextAgeMax);

        AlertDialog ageDialog = new AlertDialog.Builder(getActivity(), R.style.CustomDialogStyle)
                .setView(linearLayout)
                .setPositiveButton(R.string.action_set, ImmunizationDialogFragment::doNothing)
                .setNegativeButton(R.string.action_cancel, null)
                .create();
        ageDialog.show();

        // The positive listener is replaced after show(), because getButton returns null before
        // then. Once replaced, the button no longer closes the dialog on its own, which lets
        // applyAgeRange keep it open on bad input.
        ageDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> applyAgeRange(editTextAgeMin, editTextAgeMax, immunizationRecord, textAgeString, ageDialog, v));
    }

    public static void showAgeDialog(AlertDialog ageDialog, View v1) {
        ageDialog.show();
    }
}
