/*
 * Lists stored diagnoses in a searchable dialog, with multi-select and adding new entries turned
 * on. loadItems puts the diagnoses passed in as chosen first, then every stored diagnosis whose
 * local id none of them shares. createItem stores a new diagnosis through RealmController and
 * wraps it as an unselected item.
 */
package app.clinic;

import android.os.Bundle;
import android.widget.Toast;

import app.data.RealmController;

import app.clinic3.Diagnosis;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;

import app.clinic2.DiagnosisItem;
import app.clinic2.ListItem;

public class DiagnosisSelectionFragment extends BaseSearchDialog {

    public List<DiagnosisItem> selectedDiagnosisList = null;
    public final Realm realm;

    public DiagnosisSelectionFragment() {
        setShowAddNewItem(true);
        // Turns on multi-select in the base dialog, which the special-condition dialog leaves as
        // it is.
        setMultiSelect(true);

        RealmController instance = RealmController.getInstance();
        realm = instance.getRealm();
    }

    @Override
    public ListItem createItem(String newItem) {
        //Create new diagnosis in the realm database
        Diagnosis diagnosis = RealmController.getInstance().addDiagnosis(newItem);
        // A null diagnosis means nothing was stored, and the caller gets null. Unlike the
        // special-condition dialog, nothing here catches exceptions from addDiagnosis, so they
        // reach the caller.
        if(diagnosis == null)
            return null;

        DiagnosisItem diagnosisItem = new DiagnosisItem();
        // Ids use the diagnosis local id, the value isSelected checks in loadItems.
        diagnosisItem.setId(diagnosis.getLocalId());
        diagnosisItem.setLabel(diagnosis.getDiagnosisName());
        diagnosisItem.setSelected(false);
        diagnosisItem.setSource(diagnosis);
        return diagnosisItem;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Items passed in under listTag are taken as already chosen. If args exist but hold no
        // list, nothing counts as chosen.
        final Bundle args = getArguments();
        if (args != null) {
            selectedDiagnosisList = (List<DiagnosisItem>) args
                    .getSerializable(listTag);

            if (selectedDiagnosisList != null)
                new StringBuilder().append("onStart: selectedDiagnosisList => ").append(selectedDiagnosisList.size());
        }
    }

    @Override
    public List<ListItem> loadItems() {
        List<ListItem> diagnosisItems = new ArrayList<>();
        try {

            if(selectedDiagnosisList != null) {
                new StringBuilder().append("loadListItems: selectedDiagnosisList => ").append(selectedDiagnosisList.size());
                // Chosen items are kept as passed, ahead of the stored ones.
                diagnosisItems.addAll(selectedDiagnosisList);
            }

            final List<Diagnosis> diagnosisList = RealmController
                    .getInstance()
                    .getDiagnoses();
            for (Diagnosis diagnosis : diagnosisList) {
                DiagnosisItem listItem = new DiagnosisItem();
                // Example: chosen local ids {2, 4} with stored diagnoses 1, 2, 4 and 7 give the
                // two chosen items followed by new items for 1 and 7.
                if(isSelected(diagnosis.getLocalId()))
                    continue;

                listItem.setId(diagnosis.getLocalId());
                listItem.setLabel(diagnosis.getDiagnosisName());
                listItem.setSelected(false);
                listItem.setSource(diagnosis);
                diagnosisItems.add(listItem);
            }
        }
        catch (Exception e) {
            // On any failure a toast is shown and the items collected so far are returned.
            Toast.makeText(getActivity(), getString(in.lanbemex.android.R.string.msg_error_reading_investigations), Toast.LENGTH_SHORT).show();
        }

        return diagnosisItems;
    }

    public boolean isSelected(long localId) {
        if(selectedDiagnosisList == null)
            return false;

        for (ListItem diagnosisItem: selectedDiagnosisList) {
            if(diagnosisItem.getId() == localId)
                return true;
        }
        return false;
    }

}
