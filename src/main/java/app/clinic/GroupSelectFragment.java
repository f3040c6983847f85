/*
 * Configures a multi-select search dialog over groups that also allows adding a new one. onCreate
 * reads the already selected groups from the arguments. loadItems puts those first and then every
 * stored group whose id is not among them, so each id appears once. createItem turns a newly
 * created group into an unselected list item.
 */
package app.clinic;

import android.os.Bundle;
import android.widget.Toast;

import androidx.annotation.NonNull;

import app.clinic2.GroupListItem;
import app.clinic2.ListItem;

import app.clinic3.Specialty;

import app.data.RealmController;

import in.lanbemex.android.R;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;

public class GroupSelectFragment extends BaseSearchDialog {

    /**
     * Taken from RealmController when the fragment is constructed.
     */
    public final Realm realm;
    public List<GroupListItem> selectedGroupList = null;

    public GroupSelectFragment() {
        super.setShowAddNewItem(true);
        super.setMultiSelect(true);
        realm = RealmController.getInstance().getRealm();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        if (bundle != null) {
            // Stays null when no arguments bundle is given, and loadItems and isGroupSelected then
            // treat nothing as selected.
            selectedGroupList = (List) bundle.getSerializable(BaseSearchDialog.listTag);
            new StringBuilder().append("onStart: selectedGroupList => ").append(selectedGroupList.size());
        }
    }

    @Override
    public ListItem createItem(String name) {
        Specialty newSpecialty = RealmController.getInstance().createGroup(name);
        if (newSpecialty == null) {
            // The null return tells the base dialog that no item was made.
            return null; // We have encountered a problem creating new group
        }

        GroupListItem item = new GroupListItem();
        item.setId(newSpecialty.getLocalId());
        item.setName(newSpecialty.getName());
        item.setSelected(false);
        item.setSpecialty(newSpecialty);
        return item;
    }

    @NonNull
    @Override
    public List<ListItem> loadItems() {
        // Example: with group 3 preselected and stored groups 1, 2 and 3, the result is 3 (keeping
        // its selection state), then 1 and 2 as unselected.
        List<ListItem> itemList = new ArrayList();

        try {
            if (selectedGroupList != null) {
                new StringBuilder().append("loadListItems: selectedGroupList => ").append(selectedGroupList.size());
                itemList.addAll(selectedGroupList);
            }

            for (Specialty specialty : RealmController.getInstance().getGroups()) {
                GroupListItem item = new GroupListItem();

                if (isGroupSelected(specialty.getLocalId())) {
                    // Skips groups already added from the preselected list, so none appears twice.
                    continue;
                }

                item.setId(specialty.getLocalId());
                item.setName(specialty.getName());
                item.setSelected(false);
                item.setSpecialty(specialty);

                itemList.add(item);
            }

        } catch (Exception ex) {
            // On any failure a toast is shown and the items gathered so far are still returned.
            Toast.makeText(getActivity(), getString(R.string.msg_error_reading_groups), Toast.LENGTH_SHORT).show();
        }

        return itemList;
    }

    /**
     * A linear scan comparing ids; a null selection list means no group is selected.
     */
    public boolean isGroupSelected(long specialtyId) {
        if (this.selectedGroupList == null) {
            return false;
        }

        for (ListItem item :
                this.selectedGroupList) {
            if (item.getId() == specialtyId) {
                return true;
            }
        }

        return false;
    }
}
