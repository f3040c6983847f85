/*
 * Shows a multi-select, searchable list of stored tags. onCreate reads the tags already chosen
 * from the arguments. loadItems returns every stored tag, with those chosen ones marked selected,
 * and keeps them in stored order. createItem stores a new tag through RealmController and wraps it
 * as an unselected TagItem.
 */
package app.clinic;

import android.os.Bundle;
import android.widget.Toast;

import app.clinic2.ListItem;
import app.clinic2.TagItem;
import app.clinic3.Tag;
import app.data.RealmController;

import in.lanbemex.android.R;
import in.lanbemex.android.helper.LanbeMexException;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;

public class TagListFragment extends BaseSearchDialog {
    public static final String TAG = TagListFragment.class.getSimpleName();
    public final Realm db;
    public List<TagItem> selectedTags = null;
    public TagListFragment() {
        super();
        setShowAddNewItem(false);
        // Multi-select allows several tags to be picked in one session, unlike the single-pick
        // lists.
        setMultiSelect(true);
        this.db = RealmController.getInstance().getRealm();
    }

    @Override
    public ListItem createItem(String name) {


        // The tag is stored through addTag. A null result or a LanbeMexException produces no item.
        try {
            Tag tag = RealmController.getInstance().addTag(name);
            if(tag == null){
                return null;
            }
            TagItem item = new TagItem();
            item.setId(tag.getRecordId());
            item.setName(tag.getName());
            item.setSelected(false);
            item.setTag(tag);
            return item;
        } catch (LanbeMexException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if(args != null) {
            selectedTags = (List<TagItem>) args.getSerializable(BaseSearchDialog.listTag);
            // Debug message is built but never logged
            new StringBuilder().append("onStart: selectedTagList => ").append(selectedTags.size());
        }
    }

    @Override
    public List<ListItem> loadItems() {
        List<ListItem> temp = new ArrayList<>();
        try {

            // Unlike the service list, chosen tags are not moved to the front or removed. Each tag
            // appears once, with its selected flag set from isTagSelected.
            for (Tag s : RealmController.getInstance().getTags()) {
                TagItem item = new TagItem();
                if(isTagSelected(s.getRecordId())){
                    item.setSelected(true);
                }else{
                    item.setSelected(false);
                }
                item.setId(s.getRecordId());
                item.setName(s.getName());
                item.setTag(s);
                temp.add(item);
            }
        } catch (Exception e) {
            Toast.makeText(getActivity(),
                    getString(R.string.msg_error_reading_groups),
                    Toast.LENGTH_SHORT)
                    .show();
        }
        return temp;
    }

    /**
     * Matches by record id against the chosen items. A null list means nothing is selected.
     */
    public boolean isTagSelected(long tagId){
        if(selectedTags == null){
            return false;
        }
        for (ListItem listItem : selectedTags) {
            if(listItem.getId() == tagId){
                return true;
            }
        }
        return false;
    }



}
