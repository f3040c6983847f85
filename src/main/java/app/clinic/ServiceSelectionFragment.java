/*
 * Offers clinical findings (tallies) for multi-selection in the base search dialog, with items
 * passed in as already selected listed first. loadItems merges that passed list with every stored
 * tally and skips ids already present. createItem stores a new finding when the user adds a name.
 * The passed selection arrives in the fragment's arguments under listTag and is read in onCreate.
 */
package app.clinic;

import android.os.Bundle;
import android.widget.Toast;

import app.clinic2.ListItem;
import app.clinic2.ClinicalFindingItem;

import app.clinic3.Tally;

import app.data.RealmController;

import in.lanbemex.android.R;
import in.lanbemex.android.helper.LanbeMexException;

import java.util.ArrayList;
import java.util.List;

public class ServiceSelectionFragment extends BaseSearchDialog {
    /**
     * Items passed in as already selected; stays null when no arguments were given.
     */
    public List<ClinicalFindingItem> selectedServiceList = null;

    public ServiceSelectionFragment() {
        setShowAddNewItem(true);
        setMultiSelect(true);
    }

    /**
     * Stores a new finding by name and wraps it as an unselected item. If storing throws
     * LanbeMexException, the stack trace is printed and null is returned.
     */
    @Override
    public ListItem createItem(String name) {
        ClinicalFindingItem cfi = null;
        try {
            Tally tag = RealmController.getInstance().addClinicalFinding(name);
            cfi = new ClinicalFindingItem();
            cfi.setId(tag.getRecordId());
            cfi.setLabel(tag.getLabel());
            cfi.setSelected(false);
            cfi.setTally(tag);
        } catch (LanbeMexException e) {
            e.printStackTrace();
        }

        return cfi;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if(args != null) {
            // The cast is unchecked, so the argument under listTag must be a serialized list of
            // ClinicalFindingItem.
            selectedServiceList = (List<ClinicalFindingItem>) args.getSerializable(listTag);
            new StringBuilder().append("onStart: selectedServiceList => ").append(selectedServiceList.size());
        }
    }

    @Override
    public List<ListItem> loadItems() {
        List<ListItem> itemsList = new ArrayList<>();

        try {
            if(selectedServiceList != null) {
                new StringBuilder().append("loadListItems: selectedTagList => ").append(selectedServiceList.size());
                itemsList.addAll(selectedServiceList);
            }

            List<Tally> tallies = RealmController.getInstance().getTallies();
            for (Tally tally : tallies) {
                ClinicalFindingItem cfi = new ClinicalFindingItem();
                // Tallies whose record id already appears in the selected list are skipped, so no
                // finding is listed twice.
                if(isServiceSelected(tally.getRecordId()))
                    continue;

                cfi.setId(tally.getRecordId());
                cfi.setLabel(tally.getLabel());
                cfi.setSelected(false);
                cfi.setTally(tally);
                itemsList.add(cfi);
            }
        } catch (Exception e) {
            Toast.makeText(getActivity(),
                    getString(R.string.msg_error_reading_groups),
                    Toast.LENGTH_SHORT
                    ).show();
        }

        return itemsList;
    }

    /**
     * Linear scan by id; returns false when no selected list was given.
     */
    public boolean isServiceSelected(long id) {
        if(selectedServiceList == null)
            return false;

        for(ListItem item : selectedServiceList) {
            if(item.getId() == id)
                return true;
        }

        return false;
    }
}
