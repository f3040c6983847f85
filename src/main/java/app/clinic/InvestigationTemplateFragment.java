/*
 * A multi-select search dialog built on BaseSearchDialog for picking investigations and saving
 * them as a named template. It first lists the items passed in the arguments under listTag, then
 * every stored investigation whose row id is not among them. Names typed as new items are stored
 * through RealmController and added as unselected items. The updateSelectedCount override checks
 * the template name and the selection size, asks for confirmation, and then saves the distinct
 * selected names through saveInvestigationTemplate. templateNameInput, selectedCount and listTag
 * come from the base dialog.
 */
package app.clinic;

import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import app.clinic2.InvestigationItem;
import app.clinic2.ListItem;
import app.clinic2.TemplateInvestigation;

import app.clinic3.InvestigationEntry;

import app.data.RealmController;

import in.lanbemex.android.R;
import in.lanbemex.android.helper.LanbeMexException;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class InvestigationTemplateFragment extends BaseSearchDialog {

    /**
     * Items preselected by the caller. This stays null when no arguments are given, and then
     * isSelected returns false for every id.
     */
    public List<InvestigationItem> selectedInvestigations = null;

    // DB
    public final Realm realm;

    /**
     * Sets up the base dialog with an add-new row, multiple selection and a neutral "SAVE
     * TEMPLATE" label, and takes the Realm instance from RealmController.
     */
    public InvestigationTemplateFragment() {
        super();
        setShowAddNewItem(true);

        setMultiSelect(true);

        setNeutralLabel("SAVE TEMPLATE");

        realm = RealmController.getInstance().getRealm();
    }

    @Override
    public ListItem createItem(String text) {
        // When addInvestigation returns null, null is handed back to the base dialog instead of an
        // item.
        InvestigationEntry entry = RealmController.getInstance().addInvestigation(text);
        if (entry == null) {
            return null;
        }

        InvestigationItem item = new InvestigationItem();
        item.setId(entry.getRowIdValue());
        item.setName(entry.getNameValue());
        item.setSelected(false);
        item.setEntry(entry);
        return item;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            // This cast from getSerializable is unchecked, so the argument must hold a List of
            // InvestigationItem.
            selectedInvestigations = (List<InvestigationItem>) args.getSerializable(listTag);
        }

    }

    @Override
    public List<ListItem> loadItems() {

        // Preselected items come first and stored entries follow, so the caller's selection stays
        // at the top of the list. If reading throws, a toast is shown and the items collected so
        // far are returned.
        List<ListItem> items = new ArrayList<>();

        try {

            if (selectedInvestigations != null) {
                items.addAll(selectedInvestigations);
            }

            for (InvestigationEntry entry : RealmController.getInstance().getInvestigations()) {
                InvestigationItem item = new InvestigationItem();
                // Skipping entries whose row id is already preselected keeps an investigation from
                // appearing twice.
                if (!isSelected(entry.getRowIdValue())) {
                    item.setId(entry.getRowIdValue());
                    item.setName(entry.getNameValue());
                    item.setSelected(false);
                    item.setEntry(entry);
                    items.add(item);
                }
            }

        } catch (Exception e) {
            Toast.makeText(getActivity(), getString(R.string.msg_error_reading_investigations), Toast.LENGTH_SHORT).show();
        }
        return items;
    }


    @Override
    public void updateSelectedCount() {

        // The base count is updated first, so selectedCount reflects the current selection before
        // it is checked.
        super.updateSelectedCount();

        String templateName = templateNameInput.getEditableText().toString();
        // A save is blocked when the name is empty or fewer than two items are selected. For
        // example, name "Lipid" with 1 item shows the "just 1 item" message, and an empty name
        // with 3 items shows the missing-name message, because that check comes first.
        if (templateName.length() == 0 || selectedCount <= 1) {

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            builder.setTitle(getString(R.string.app_name));
            builder.setIcon(R.mipmap.ic_launcher);
            builder.setCancelable(false);

            if (templateNameInput.length() == 0) {
                builder.setMessage("Template Name Missing. Please enter template name.");
            } else if (selectedCount == 0) {
                builder.setMessage("Cannot create template with 0 items.");
            } else if (selectedCount == 1) {
                builder.setMessage("Cannot create template with just 1 item.");
            }

            builder.setPositiveButton("OK", null);
            AlertDialog dialog = builder.create();
            dialog.show();
            return;
        }

        AlertDialog alertDialog = new AlertDialog.Builder(getActivity(), R.style.CustomDialogStyle)
                .setTitle(R.string.text_are_you_sure)
                .setMessage(String.format(Locale.getDefault(), "Create template '%s' with %d investigations?",
                        templateName, selectedCount))
                .setPositiveButton(R.string.action_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // The save runs only if more than one item is selected when Yes is
                            // clicked.
                            if (selectedCount > 1) {

                                List<String> templateInvestigations = getVisitInvestigationNames();
                                ArrayList<TemplateInvestigation> tmpList = new ArrayList<>();

                                for (String name : templateInvestigations) {
                                    TemplateInvestigation templateInvestigation = new TemplateInvestigation();
                                    templateInvestigation.setName(name);
                                    tmpList.add(templateInvestigation);
                                }
                                // A non-null result from saveInvestigationTemplate counts as
                                // success. A LanbeMexException is caught below and its message is
                                // added to the failure toast.
                                if (RealmController.getInstance().saveInvestigationTemplate(templateName, tmpList) != null) {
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
                .setCancelable(false)
                .create();
        alertDialog.show();

    }

    /**
     * Collects the entry names of the selected items, dropping duplicates and keeping first-seen
     * order; selections named A, B, A give [A, B]. Each selected item is cast to
     * InvestigationItem. Any exception produces a toast and returns the names gathered so far.
     */
    public List<String> getVisitInvestigationNames() {
        List<InvestigationItem> investigationItemList = new ArrayList<>();
        List<String> templateInvestigations = new ArrayList<>();
        try {

            if (getSelectedCount() > 0) {
                List<ListItem> items = getSelectedItems();
                if (items != null && items.size() > 0) {
                    for (ListItem item : items) {
                        investigationItemList.add((InvestigationItem) item);
                    }
                }
            }

            for (InvestigationItem investigationItem : investigationItemList) {
                if (!templateInvestigations.contains(investigationItem.getEntry().getNameValue())) {
                    templateInvestigations.add(investigationItem.getEntry().getNameValue());
                }
            }

        } catch (Exception e) {
            Toast.makeText(getActivity(), getString(R.string.msg_error_reading_visit_investigations), Toast.LENGTH_SHORT).show();
        }

        return templateInvestigations;
    }

    /**
     * Performs a linear scan comparing the id with each preselected item's getId().
     */
    public boolean isSelected(long id) {
        if (selectedInvestigations == null) {
            return false;
        }
        for (ListItem item : selectedInvestigations) {
            if (item.getId() == id) {
                return true;
            }
        }
        return false;
    }

}
