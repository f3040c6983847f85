/*
 * Multi-select search dialog that lets the user pick advice entries and save them under a typed
 * name as a custom template. The arguments may carry a pre-selected list under listTag, which
 * onCreate reads. loadItems puts those entries first, then appends each stored advice counter
 * whose id is not among them, so every id appears once. Names the user types as new entries become
 * stored advice counters through createItem. Each call to updateSelectedCount either warns about a
 * missing name or too few items, or asks for confirmation and then saves the deduplicated labels
 * of the selected entries through RealmController.
 */
package app.clinic;

import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import app.clinic2.AdviceItem;
import app.clinic2.CustomTemplateItem;
import app.clinic2.ListItem;

import app.clinic3.Counter;

import in.lanbemex.android.R;
import in.lanbemex.android.helper.LanbeMexException;

import app.data.RealmController;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SaveTemplateFragment extends BaseSearchDialog {

    /**
     * Pre-selected advices from the arguments. When it is null, loadItems adds nothing up front
     * and isAdviceSelected reports every id as unselected.
     */
    public List<AdviceItem> selectedAdvices = null;
    public final Realm realm;

    public SaveTemplateFragment() {
        super();
        // Base dialog options: an add-new-item row, multiple selection, and a neutral button
        // labelled for saving.
        this.setShowAddNewItem(true);
        this.setMultiSelect(true);
        this.setNeutralLabel("SAVE TEMPLATE");

        realm = RealmController.getInstance().getRealm();
    }

    @Override
    public ListItem createItem(String itemName) {

        // Persists the typed name as an advice counter. A null counter means it could not be
        // added, and null is then passed back to the caller instead of a list item.
        Counter itemCounter = RealmController.getInstance().addAdvice(itemName);
        if (itemCounter == null) {
            return null;
        }

        AdviceItem itemData = new AdviceItem();
        itemData.setId(itemCounter.getRecordId());
        itemData.setLabel(itemCounter.getLabel());
        itemData.setSelected(false);
        itemData.setCounter(itemCounter);

        return itemData;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initialise selected advices
        Bundle args = getArguments();
        if (args != null) {
            // Stored so that loadItems can list these entries first and isAdviceSelected can skip
            // their ids in the full list.
            selectedAdvices = (List<AdviceItem>) args.getSerializable(listTag);
        }
    }

    @Override
    public List<ListItem> loadItems() {
        List<ListItem> itemDataList = new ArrayList<>();

        // Load available advice
        try {
            // Add selected advices first
            if (selectedAdvices != null) {
                // Pre-selected entries keep whatever selected state they already carry, while the
                // stored counters added below always start unselected.
                itemDataList.addAll(selectedAdvices);
            }

            List<Counter> allAdvices = RealmController.getInstance().getAdviceList();
            for (Counter advice : allAdvices) {
                AdviceItem itemData = new AdviceItem();
                // Linear scan of the pre-selected list for each counter. Example: with ids 3 and 7
                // pre-selected and counters 3, 5 and 7 stored, the resulting order is 3, 7, 5.
                boolean isInSelectedAdvices = isAdviceSelected(advice.getRecordId());
                if (isInSelectedAdvices) {
                    // Skip as this advice is already added in the selected list
                    continue;
                }
                itemData.setId(advice.getRecordId());
                itemData.setLabel(advice.getLabel());
                itemData.setSelected(false);
                itemData.setCounter(advice);

                itemDataList.add(itemData);
            }
        } catch (Exception e) {
            // Any failure while reading shows a toast, and the method returns what was collected
            // so far, which may be only the pre-selected entries.
            Toast.makeText(getActivity(), getString(R.string.msg_error_reading_visit_advices), Toast.LENGTH_SHORT).show();
        }

        return itemDataList;
    }

    @Override
    public void updateSelectedCount() {
        super.updateSelectedCount();

        // Read again on each call, so the current text decides the case. An empty name blocks
        // saving whatever the count.
        String templateName = templateNameInput.getEditableText().toString();

        // Case 1: Template name is empty or fewer than two items are selected, so show an error.
        if (templateName.length() == 0 || selectedCount <= 1) {

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getString(R.string.app_name));
            builder.setIcon(R.mipmap.ic_launcher);
            builder.setCancelable(false);
            // Message priority: a missing name first, then zero items, then one item.
            if (templateNameInput.length() == 0) {
                builder.setMessage("Template Name Missing. Please enter template name.");
            } else if (selectedCount == 0) {
                builder.setMessage("Cannot create template with 0 items.");
            } else if (selectedCount == 1) {
                builder.setMessage("Cannot create template with just 1 item.");
            }
            builder.setPositiveButton("OK", null);
            builder.create().show();
            return;
        }

        // Case 2: At least two items are selected and template name is non-empty. So look for cancel and proceed.
        if ((selectedCount > 1) && (templateName.length() != 0)) {

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.CustomDialogStyle)
                    .setTitle(R.string.text_are_you_sure)
                    .setMessage(String.format(Locale.getDefault(), "Create template '%s' with %d advices?", templateName, selectedCount))
                    .setPositiveButton(R.string.action_yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {

                            try {
                                if (selectedCount > 1) {
                                    // The template stores names, not ids. Duplicate labels
                                    // collapse in getSelectedAdviceNames, so the saved item count
                                    // can be lower than selectedCount.
                                    List<String> selectedAdviceNames = getSelectedAdviceNames();
                                    ArrayList<CustomTemplateItem> templateItems = new ArrayList<>();
                                    for (String adviceName: selectedAdviceNames) {
                                        CustomTemplateItem item = new CustomTemplateItem();
                                        item.setName(adviceName);
                                        templateItems.add(item);
                                    }

                                    // A null result from saveAdviceTemplate is reported as a plain
                                    // failure, while a thrown exception adds its message to the
                                    // toast.
                                    if (RealmController.getInstance().saveAdviceTemplate(templateName, templateItems) != null) {
                                        Toast.makeText(getActivity(), "Template created successfully!", Toast.LENGTH_LONG).show();
                                    } else {
                                        Toast.makeText(getActivity(), "Failed to save template.", Toast.LENGTH_LONG).show();
                                    }

                                }
                            } catch (LanbeMexException e) {
                                e.printStackTrace();
                                Toast.makeText(getActivity(), "Failed to save template. " + e.getMessage(), Toast.LENGTH_LONG).show();
                            }
                        }
                    })
                    .setNegativeButton(R.string.action_no, null)
                    .setIcon(R.mipmap.ic_launcher)
                    .setCancelable(false);
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
    }

    /**
     * Casts each selected ListItem to AdviceItem and collects each counter label once, in
     * selection order. For example, labels A, B, A give A, B. Any exception, including a failed
     * cast, shows a toast and returns the names gathered up to that point.
     */
    public List<String> getSelectedAdviceNames() {
        List<AdviceItem> selectedAdvices = new ArrayList<>();
        List<String> names = new ArrayList<>();
        try {
            if (getSelectedCount() > 0) {
                List<ListItem> selectedList = getSelectedItems();
                if ((selectedList != null) && (selectedList.size() > 0)) {
                    for (ListItem i: selectedList) {
                        selectedAdvices.add((AdviceItem) i);
                    }
                }
            }
            for (AdviceItem advice: selectedAdvices) {
                if (!names.contains(advice.getCounter().getLabel()))
                names.add(advice.getCounter().getLabel());
            }
        } catch (Exception e) {
            Toast.makeText(getActivity(), getString(R.string.msg_error_reading_visit_advices), Toast.LENGTH_SHORT).show();
        }
        return names;
    }

    /**
     * Matches by id only. Returns false when there is no pre-selected list.
     */
    public boolean isAdviceSelected(long adviceId) {
        if (selectedAdvices == null) {
            return false;
        }
        for (ListItem i: selectedAdvices) {
            if (i.getId() == adviceId) {
                return true;
            }
        }
        return false;
    }
}
