/*
 * Runs a multi-select search dialog over stored patient history entries of the one type given to
 * the constructor, and it can also add new entries. Items chosen earlier arrive as a serialized
 * list in the fragment arguments; loadItems lists them first, then every stored entry of that type
 * whose id is not among them. createItem saves a typed name as a new entry and wraps it as an
 * unselected list item.
 */
package app.clinic;

import android.os.Bundle;
import android.widget.Toast;

import app.clinic2.ListItem;
import app.clinic2.SelectableListItem;

import app.clinic3.PatientHistoryType;

import app.data.RealmController;

import in.lanbemex.android.PatientHistoryActivity;
import in.lanbemex.android.R;

import java.util.ArrayList;
import java.util.List;

public class PatientServiceListFragment extends BaseSearchDialog {

    public final PatientHistoryActivity.HistoryType activityCallback;
    public List<SelectableListItem> selectedServices = null;

    public PatientServiceListFragment(PatientHistoryActivity.HistoryType activityCallback){
        super();
        this.activityCallback = activityCallback;
        // Adding new items and choosing several at once are both switched on before the dialog is
        // shown.
        this.setShowAddNewItem(true);
        this.setMultiSelect(true);
    }

    /**
     * Saves the name as a new entry of this type. If saving fails the stack trace is printed and
     * null is returned instead of an item.
     */
    @Override
    public ListItem createItem(String name) {
        SelectableListItem listItem = null;

        try {
            PatientHistoryType patientHistory = RealmController.getInstance().addPatientHistory(name, activityCallback);
            listItem = new SelectableListItem();
            listItem.setId(patientHistory.getLocalId());
            listItem.setName(patientHistory.getHistoryName());
            listItem.setSelected(false);
            listItem.setData(patientHistory);

        }catch (Exception e){
            e.printStackTrace();
            listItem = null;
        }

        return listItem;
    }

    /**
     * Reads the earlier selection from the arguments; until this runs, selectedServices stays null
     * and loadItems lists only stored entries.
     */
    @Override
    public void onCreate(Bundle fragmentArguments) {
        super.onCreate(fragmentArguments);
        Bundle b = getArguments();
        if (b != null) {
            this.selectedServices = (List<SelectableListItem>) b.getSerializable(BaseSearchDialog.listTag);
            new StringBuilder().append("onStart: selectedServiceList => ").append(this.selectedServices.size());
        }
    }

    @Override
    public List<ListItem> loadItems() {

        List<ListItem> listItems = new ArrayList<>();

        try {

            if (this.selectedServices != null) {
                new StringBuilder().append("loadListItems: selectedTagList => ").append(this.selectedServices.size());
                listItems.addAll(this.selectedServices);
            }

            for (PatientHistoryType ph : RealmController.getInstance().getHistoriesByType(activityCallback)) {
                SelectableListItem listItem = new SelectableListItem();
                if(isAlreadySelected(ph.getLocalId())){
                    continue;
                }
                listItem.setId(ph.getLocalId());
                listItem.setName(ph.getHistoryName());
                listItem.setSelected(false);
                listItem.setData(ph);
                listItems.add(listItem);
            }
        } catch (Exception e){
            Toast.makeText(this.getActivity(), this.getString(R.string.msg_error_reading_groups), Toast.LENGTH_SHORT).show();
        }
        return listItems;
    }

    /**
     * Matches by id with a linear scan; with no earlier selection, nothing counts as selected.
     */
    public boolean isAlreadySelected(long serviceId){
        boolean isSelected = false;

        if(this.selectedServices == null) return false;

        for(ListItem selectableListItem : selectedServices){
            if(selectableListItem.getId() == serviceId){
                return true;
            }
        }

        return isSelected;
    }

}
