/*
 * Edits one category of a patient's history, chosen by historyType, in a working list shown in a
 * RecyclerView. The list starts as a copy of the patient's records for that category; entries come
 * from the search field's autocomplete, its add button, the Done action, or a quick-add list in a
 * bottom sheet, and the adapter's remove callback deletes them. Each addition goes through
 * addHistoryItem, which appends at once except for surgical history, where a dialog first collects
 * a place and a date from a date picker. Only the Done action with an empty search field writes
 * the list through RealmController.savePatientHistory and then tells saveListener.
 */
package app.clinic;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.PatientHistoryAdapter;
import app.adapter.PatientHistoryAdapter3;

import app.clinic3.Patient;
import app.clinic3.PatientHistoryRecord;
import app.clinic3.PatientHistoryType;

import app.data.RealmController;

import app.util.AppUtils;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.datepicker.MaterialDatePicker;
import com.google.android.material.datepicker.MaterialPickerOnPositiveButtonClickListener;

import in.lanbemex.android.PatientHistoryActivity;
import in.lanbemex.android.R;

import io.realm.RealmList;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class PatientHistoryFragment extends Fragment {
    /**
     * Chooses which patient list is copied in, which stored history types are offered, and whether
     * additions open the surgical dialog.
     */
    public final PatientHistoryActivity.HistoryType historyType;
    public BottomSheetBehavior<View> sheetBehavior=null;
    public AutoCompleteTextView searchField;
    public Patient patient=null;
    public RecyclerView historyList;
    /**
     * Created with new, so it is a standalone list; edits stay here until the Done action passes
     * it to savePatientHistory.
     */
    public final RealmList<PatientHistoryRecord> historyItems = new RealmList<>();
    /**
     * Called right after saving, with no null check, so a listener must be supplied.
     */
    public SaveCompleteListener saveListener=null;
    public interface SaveCompleteListener{
        void onSaveComplete();
    }

    /**
     * Values are kept in fields and read in onCreateView, the menu handler and the add paths.
     */
    public PatientHistoryFragment(Patient currentPatient, PatientHistoryActivity.HistoryType historyType, SaveCompleteListener listener) {
        this.patient=currentPatient;
        this.historyType=historyType;
        saveListener=listener;
    }

    public static PatientHistoryFragment newInstance(Patient currentPatient, PatientHistoryActivity.HistoryType historyType, SaveCompleteListener listener) {

        return new PatientHistoryFragment(currentPatient,historyType,listener);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.patient_history_fragment, container, false);

        getActivity().setTitle(historyType.getDisplayName());

        searchField = view.findViewById(R.id.editTextHistorySearch);
        ImageButton addNewHistoryButton = view.findViewById(R.id.buttonAddNewHistory);
        historyList = view.findViewById(R.id.recyclerViewPatientHistory);
        RecyclerView quickAddList = view.findViewById(R.id.recyclerViewPatientHistoryQuickAdd);
        View bottomSheet = view.findViewById(R.id.layoutBottomSheetViewHistorySuggestion);
        View peekView = bottomSheet.findViewById(R.id.layoutBottomSheetViewHistorySuggestionPeek);
        ImageView indicatorImage = bottomSheet.findViewById(R.id.imageBottomSheetViewHistorySuggestionIndicator);
        ImageButton addIndicatorButton = bottomSheet.findViewById(R.id.imageBottomSheetViewHistoryAddIndicator);
        TextView sheetTitle = bottomSheet.findViewById(R.id.textSheetViewHistorySuggestionTitle);
        sheetBehavior = BottomSheetBehavior.from(bottomSheet);
        // Posted so it runs after layout; before that the peek view's measured height is 0. It
        // also sets the collapsed look, since the state callback only fires on later changes.
        peekView.post(new Runnable() {
            @Override
            public void run() {

                // Set the bottom sheet peek height to the peek view's measured height
                int v = peekView.getMeasuredHeight();
                sheetBehavior.setPeekHeight(v);
                indicatorImage.setImageResource(R.drawable.ic_action_up_white);
                Log.i("PatientHistoryFragment", "onStateChanged: STATE_COLLAPSED _OR_ STATE_HIDDEN");
                sheetTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                addIndicatorButton.setVisibility(View.INVISIBLE);
            }
        });
        sheetBehavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onSlide(@NonNull View sheet, float slideOffset) {

            }

            @Override
            public void onStateChanged(@NonNull View sheet, int newState) {
                // Hidden and collapsed share one look; expanded hides the keyboard, enlarges the
                // title and shows the add button inside the sheet.
                switch (newState) {
                    case BottomSheetBehavior.STATE_HIDDEN:
                    case BottomSheetBehavior.STATE_COLLAPSED:
                        indicatorImage.setImageResource(R.drawable.ic_action_up_white);
                        Log.i("PatientHistoryFragment", "onStateChanged: STATE_COLLAPSED _OR_ STATE_HIDDEN");
                        sheetTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                        addIndicatorButton.setVisibility(View.INVISIBLE);
                        break;
                    case BottomSheetBehavior.STATE_EXPANDED: {
                        Log.i("PatientHistoryFragment", "onStateChanged: STATE_EXPANDED");
                        InputMethodManager imm =
                                (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
                        indicatorImage.setImageResource(R.drawable.ic_expand_more_white);
                        sheetTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                        addIndicatorButton.setVisibility(View.VISIBLE);
                    }
                    break;
                    case BottomSheetBehavior.STATE_DRAGGING:
                        Log.i("PatientHistoryFragment", "onStateChanged: STATE_DRAGGING");
                        break;
                    case BottomSheetBehavior.STATE_SETTLING:
                        Log.i("PatientHistoryFragment", "onStateChanged: STATE_SETTLING");
                        break;
                }
            }
        });
        // Collapses the sheet and puts focus and the keyboard on the search field for typing a new
        // entry.
        addIndicatorButton.setOnClickListener(view1 -> {
            sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            searchField.requestFocus();
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(searchField, InputMethodManager.SHOW_IMPLICIT);
        });
        // Tapping the peek strip toggles between expanded and collapsed.
        peekView.setOnClickListener(view1 -> {
            if (sheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            } else {
                sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });
        searchField.setOnClickListener(view1 -> sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED));

        // A history type not listed here leaves the working list empty.
        if (historyType == PatientHistoryActivity.HistoryType.FAMILY_HISTORY)
            historyItems.addAll(patient.getFamilyHistory());
        else if (historyType == PatientHistoryActivity.HistoryType.BIRTH_HISTORY)
            historyItems.addAll(patient.getBirthHistory());
        else if (historyType == PatientHistoryActivity.HistoryType.RISK_HISTORY)
            historyItems.addAll(patient.getRiskHistory());
        else if (historyType == PatientHistoryActivity.HistoryType.SURGICAL_HISTORY)
            historyItems.addAll(patient.getSurgicalHistory());
        else if (historyType == PatientHistoryActivity.HistoryType.LMP_HISTORY)
            historyItems.addAll(patient.getLmpHistory());
        else if (historyType == PatientHistoryActivity.HistoryType.OTHER_HISTORY)
            historyItems.addAll(patient.getOtherHistory());

        PatientHistoryAdapter adapter = new PatientHistoryAdapter(historyItems, new PatientHistoryAdapter.HistoryActionListener() {
            @Override
            public void onRemoveClick(PatientHistoryRecord record) {
                // Removes by record object, then redraws the whole list.
                historyItems.remove(record);
                historyList.getAdapter().notifyDataSetChanged();
            }

            @Override
            public void onItemClick(PatientHistoryRecord record) {

            }
        });
        historyList.setAdapter(adapter);

        // The stored types for this category feed both the autocomplete names and the quick-add
        // list.
        RealmResults<PatientHistoryType> historyTypes = RealmController.
                getInstance().getHistoriesByType(historyType);
                
        ArrayList<String> suggestions = new ArrayList<>();
        for (PatientHistoryType type : historyTypes)
            suggestions.add(type.getHistoryName());

        ArrayAdapter<String> autoCompleteAdapter =
                new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, suggestions);

        searchField.setAdapter(autoCompleteAdapter);
        // Builds a new type from the chosen text rather than reusing the stored one, so the record
        // carries a fresh PatientHistoryType.
        searchField.setOnItemClickListener((parent, view1, position, id) -> {
            TextView selectedItemView = (TextView) view1;
            PatientHistoryRecord record = new PatientHistoryRecord();
            PatientHistoryType type = new PatientHistoryType();
            type.setHistoryType(historyType);
            type.setHistoryName(selectedItemView.getText().toString());
            record.setHistory(type);
            addHistoryItem(record);
        });

        // Quick-add passes the stored type object itself into the record, unlike the text-based
        // paths.
        RealmList<PatientHistoryType> quickHistoryItems=new RealmList<>();
        quickHistoryItems.addAll(historyTypes);
        PatientHistoryAdapter3 quickAddAdapter = new PatientHistoryAdapter3(quickHistoryItems, type -> {
            PatientHistoryRecord record = new PatientHistoryRecord();
            record.setHistory(type);
            addHistoryItem(record);
            // Collapses the sheet after a quick add so the updated list is visible.
            sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        });
        quickAddList.setAdapter(quickAddAdapter);

        addNewHistoryButton.setOnClickListener(view1 -> {
            // The field is trimmed in place first, so input of only spaces is rejected with an
            // error.
            searchField.setText(searchField.getText().toString().trim());
            if (searchField.getText().toString().isEmpty()) {
                searchField.setError(getString((R.string.empty_msg)));
                return;
            }
            PatientHistoryRecord record = new PatientHistoryRecord();
            PatientHistoryType type = new PatientHistoryType();
            type.setHistoryType(historyType);
            type.setHistoryName(searchField.getText().toString());
            record.setHistory(type);
            addHistoryItem(record);
        });

        return view;
    }
    @Override
    public void onDestroyView() {
        // Turns the menu off when the view goes; onCreate turns it on.
        setHasOptionsMenu(false);
        super.onDestroyView();
    }
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == R.id.action_done) {
            // Save happens only when the search field is blank. If text is present, the first
            // press adds it as a record instead of saving, and the field is then cleared.
            if (searchField.getText().toString().trim().isEmpty()) {
                // Saves the working list as it stands, including removals.
                RealmController.getInstance().savePatientHistory(patient, historyType, historyItems);
                saveListener.onSaveComplete();
            } else {
                PatientHistoryRecord record = new PatientHistoryRecord();
                PatientHistoryType type = new PatientHistoryType();
                type.setHistoryType(historyType);
                type.setHistoryName(searchField.getText().toString());
                record.setHistory(type);
                addHistoryItem(record);
                // For surgical history the text stays until saveHistoryEntry clears it after the
                // dialog is confirmed.
                if (historyType != PatientHistoryActivity.HistoryType.SURGICAL_HISTORY)
                    searchField.setText("");
            }
        }
        return super.onOptionsItemSelected(item);
    }
    @Override
    public void onPrepareOptionsMenu(@NonNull Menu menu) {
        // Shows the Done item, which onOptionsItemSelected handles.
        menu.findItem(R.id.action_done).setVisible(true);
        super.onPrepareOptionsMenu(menu);
    }
    /**
     * Non-surgical records are appended and shown at once; surgical ones are appended only when
     * the dialog's Add button is pressed, and Cancel adds nothing.
     */
    public final void addHistoryItem(PatientHistoryRecord record) {
        // Surgical history asks for place and date before the record is added
        if (record.getHistory().getHistoryType() == PatientHistoryActivity.HistoryType.SURGICAL_HISTORY) {
            View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_patient_history, null);
            AutoCompleteTextView textPatientHistoryName = dialogView.findViewById(R.id.textPatientHistoryDialogName);
            Button buttonPatientHistoryDate = dialogView.findViewById(R.id.buttonPatientHistoryDate);

            androidx.appcompat.app.AlertDialog dialog = new androidx.appcompat.app.AlertDialog.Builder(getActivity(), R.style.CustomDialogStyle)
                    .setTitle(String.format(Locale.getDefault(), "Add '%s'", record.getHistory().getHistoryName()))
                    .setView(dialogView)
                    .setNegativeButton(R.string.action_cancel, null)
                    .setPositiveButton(R.string.action_add, null)
                    .create();


            // Shown before getButton, since the dialog's buttons do not exist until then; the
            // positive listener is then set by hand so adding runs saveHistoryEntry.
            dialog.show();

            buttonPatientHistoryDate.setOnClickListener(view -> showDatePicker(buttonPatientHistoryDate, view));

            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(view -> saveHistoryEntry(record, textPatientHistoryName, buttonPatientHistoryDate, dialog, view));
        } else {
            historyItems.add(record);
            historyList.getAdapter().notifyDataSetChanged();
        }
    }
    /**
     * Place is the trimmed dialog text; the date is set only when the picker left an int in the
     * button's tag, otherwise the record keeps its default date.
     */
    private void saveHistoryEntry(PatientHistoryRecord record, AutoCompleteTextView textPatientHistoryName, Button buttonPatientHistoryDate, androidx.appcompat.app.AlertDialog dialog, View view) {
        record.setPlace(textPatientHistoryName.getText().toString().trim());
        if (buttonPatientHistoryDate.getTag() != null) {
            record.setDate((int) buttonPatientHistoryDate.getTag());
        }
        historyItems.add(record);
        historyList.getAdapter().notifyDataSetChanged();
        // Clears the search field so the added text is not added again by the Done action.
        searchField.setText("");
        // Dismiss the dialog
        dialog.dismiss();
    }
    /**
     * Opens the picker at the current time and shows it only while the fragment has an activity.
     */
    private void showDatePicker(Button buttonPatientHistoryDate, View view) {
        final Calendar calendar = Calendar.getInstance();
        MaterialDatePicker<Long> datePicker = MaterialDatePicker.Builder.datePicker().setSelection(calendar.getTimeInMillis()).build();
        datePicker.addOnPositiveButtonClickListener(new MaterialPickerOnPositiveButtonClickListener() {
            @Override
            public void onPositiveButtonClick(Object selection) {
                // The picker returns the chosen day as a Long of milliseconds.
                updateDateButton(calendar, buttonPatientHistoryDate, (Long) selection);
            }
        });
        if (getActivity() != null) {
            datePicker.show(getActivity().getSupportFragmentManager(), "PatientHistoryFragment");
        }
    }
    /**
     * The picker's millis mark midnight UTC of the chosen day, so year, month and day are read in
     * UTC; in a zone five hours behind UTC that instant is 19:00 on the previous day, which a
     * local read would report.
     */
    public static void updateDateButton(Calendar calendar, Button buttonPatientHistoryDate, Long selection) {
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        utc.setTimeInMillis(selection);
        // Only the date fields change; the time of day from Calendar.getInstance stays.
        calendar.set(utc.get(Calendar.YEAR), utc.get(Calendar.MONTH), utc.get(Calendar.DAY_OF_MONTH));
        // The tag holds the date as an int from AppUtils.dateToInt and is what saveHistoryEntry
        // later reads; the label is formatted from that same int.
        buttonPatientHistoryDate.setTag(AppUtils.dateToInt(calendar.getTime()));
        buttonPatientHistoryDate.setText(AppUtils.formatIntDate((int) buttonPatientHistoryDate.getTag()));
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the menu callbacks, and so the Done save, would not run.
        setHasOptionsMenu(true);
    }
}
