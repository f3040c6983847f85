/*
 * Shows the stored special conditions in a searchable dialog and lets the user add a new one.
 * onCreate reads the items already chosen from the arguments under listTag. loadItems lists those
 * first, then each stored condition whose id none of them shares, so no condition appears twice.
 * createItem saves a new condition through RealmController and wraps it as an unselected item,
 * returning null when nothing was saved.
 */
package app.clinic;

import android.os.Bundle;
import android.widget.Toast;

import app.data.RealmController;

import app.clinic3.Category;

import in.lanbemex.android.helper.LanbeMexException;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;

import app.clinic2.ListItem;
import app.clinic2.SpecialConditionItem;

public class ConditionSelectionFragment extends BaseSearchDialog {

    /**
     * Items chosen before the dialog opened; stays null without arguments, which isSelected reads
     * as nothing chosen.
     */
    public List<SpecialConditionItem> selectedConditionList = null;
    public final Realm realm;

    public ConditionSelectionFragment() {
        // Turns on the base dialog's add-new option; createItem below builds the item for it.
        setShowAddNewItem(true);

        RealmController instance = RealmController.getInstance();
        realm = instance.getRealm();
    }

    /**
     * The controller can fail in two ways: LanbeMexException shows a generic message, and
     * IllegalStateException shows its own message. Either way null is returned and no item is
     * added.
     */
    @Override
    public ListItem createItem(String newItem) {
        final SpecialConditionItem listItem = new SpecialConditionItem();
        try {
            // Passes null as the first argument and the typed text as the second; a null result
            // means no condition was stored, so no item is made.
            Category category = RealmController.getInstance()
                    .addSpecialCondition(null, newItem);
            if(category == null)
                return null;

            // The item takes the category id, the same value isSelected compares in loadItems.
            listItem.setId(category.getId());
            listItem.setLabel(category.getTitle());
            listItem.setSelected(false);
            listItem.setSource(category);
            return listItem;
        }
        catch (LanbeMexException e) {
            Toast.makeText(getActivity(),
                    getString(in.lanbemex.android.R.string.msg_error_creating_sp_conditions),
                    Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
        catch (IllegalStateException e) {
            Toast.makeText(getActivity(),
                    e.getMessage(),
                    Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Bundle args = getArguments();
        if (args != null) {
            selectedConditionList = (List<SpecialConditionItem>) args
                    .getSerializable(listTag);

            new StringBuilder().append("onStart: selectedConditionList => ").append(selectedConditionList.size());
        }
    }

    @Override
    public List<ListItem> loadItems() {
        List<ListItem> conditionItems = new ArrayList<>();
        try {

            if(selectedConditionList != null) {
                new StringBuilder().append("loadListItems: selectedConditionList => ").append(selectedConditionList.size());
                // Chosen items go in first and unchanged, so they keep whatever selected flag they
                // carried.
                conditionItems.addAll(selectedConditionList);
            }

            final List<Category> categoryList = RealmController
                    .getInstance()
                    .getSpecialConditions();
            for (Category category : categoryList) {
                SpecialConditionItem listItem = new SpecialConditionItem();
                // Example: with chosen ids {3} and stored conditions 1, 3 and 5, the result is the
                // chosen item 3 followed by new unselected items for 1 and 5.
                if(isSelected(category.getId()))
                    continue;

                listItem.setId(category.getId());
                listItem.setLabel(category.getTitle());
                listItem.setSelected(false);
                listItem.setSource(category);
                conditionItems.add(listItem);
            }
        }
        catch (Exception e) {
            // Any failure while reading shows a toast; the list is still returned, holding
            // whatever was added before the failure.
            Toast.makeText(getActivity(), getString(in.lanbemex.android.R.string.msg_error_reading_sp_conditions), Toast.LENGTH_SHORT).show();
        }

        return conditionItems;
    }

    /**
     * Linear scan by id, so loadItems costs the number of stored conditions times the number of
     * chosen items.
     */
    public boolean isSelected(long localId) {
        if(selectedConditionList == null)
            return false;

        for (ListItem conditionItem: selectedConditionList) {
            if(conditionItem.getId() == localId)
                return true;
        }
        return false;
    }

}
