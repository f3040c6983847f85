/*
 * Base for full-screen search-and-pick dialogs: a subclass supplies the list through loadItems and
 * builds new entries through createItem. onCreateView loads the items, finds the views, and shows
 * or hides the template controls from neutralLabel, then setupSearch and setupList attach the
 * SearchView and an ItemAdapter over that same list. Typing filters the adapter and can reveal an
 * add button whose confirm dialog calls createItem and adds the result as checked. OK hands the
 * adapter's selection to selectionListener, which onAttach or setSelectionListener sets and
 * onDetach clears. showAddNewItem, multiSelect and neutralLabel are read while the view is built,
 * so their setters must run before the dialog is shown.
 */
package app.clinic;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.ItemAdapter;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import app.clinic2.ListItem;

import in.lanbemex.android.R;

import java.util.List;

/**
 * The class is its own listener for the SearchView, every button and the switch, so onClick and
 * onCheckedChanged tell sources apart by view id.
 */
public abstract class BaseSearchDialog extends DialogFragment implements SearchView.OnQueryTextListener, View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    public static String listTag = "S-LIST";

    public Button cancelButton;
    public Button okButton;
    public Button neutralButton;
    /**
     * Null until setupList runs; of the methods that read it, only getSelectedCount checks for
     * null first.
     */
    public ItemAdapter adapter;
    /**
     * The list from loadItems; the adapter is given this same reference, and containsItem scans it
     * for duplicates.
     */
    public List<ListItem> items;
    public ImageButton addItemButton;
    public RecyclerView recyclerView;
    public boolean showAddNewItem = false;
    public boolean multiSelect = false;
    /**
     * The adapter receives true as its third argument only when showAddNewItem and multiSelect are
     * both true.
     */
    public SearchView searchView;
    public SelectionListener selectionListener;
    public SwitchMaterial saveTemplateSwitch;
    public TextInputLayout templateNameLayout = null;
    public TextInputEditText templateNameInput = null;
    /**
     * An empty label hides the template switch, the name field and the neutral button; a non-empty
     * one shows the switch and becomes the neutral button's text.
     */
    public String neutralLabel = "";
    /**
     * Written only by updateSelectedCount; getSelectedCount reads the adapter directly and ignores
     * this field.
     */
    public int selectedCount = 0;

    public BaseSearchDialog() {
    }

    /**
     * Update the selected count from adapter when a template name is entered
     */
    public void updateSelectedCount() {
        // With an empty template name the count keeps its previous value, so a neutral click with
        // no name changes nothing.
        if (templateNameInput.length() > 0) {
            selectedCount = adapter.getSelectedItems().size();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_custom_dialog, container);

        // Items must be loaded before setupList at the end of this method, which hands them to the
        // adapter.
        items = loadItems();
        new StringBuilder().append("onCreateView: dataList size : ").append(items.size())
                .append(" | showLayoutAddNewItem: ").append(showAddNewItem);

        searchView = view.findViewById(R.id.searchViewCustomDialog);
        addItemButton = view.findViewById(R.id.btnDialogAddNewItem);
        cancelButton = view.findViewById(R.id.btnDialogCancel);
        okButton = view.findViewById(R.id.btnDialogOkay);
        neutralButton = view.findViewById(R.id.btnDialogNeutral);
        recyclerView = view.findViewById(R.id.recyclerviewDialogItems);
        templateNameInput = view.findViewById(R.id.editTextCreateTemplateName);
        saveTemplateSwitch = view.findViewById(R.id.switchSaveSelectionAsTemplate);
        templateNameLayout = view.findViewById(R.id.editTextInputLayoutHolder);
        templateNameInput = view.findViewById(R.id.editTextCreateTemplateName);

        if (neutralLabel.length() > 0) {
            saveTemplateSwitch.setVisibility(View.VISIBLE);
            templateNameLayout.setVisibility(View.VISIBLE);
            templateNameInput.setVisibility(View.VISIBLE);
            neutralButton.setVisibility(View.VISIBLE);
            neutralButton.setText(neutralLabel);
            neutralButton.setOnClickListener(this);
            // The switch's initial state comes from the layout; when it is off, the name field and
            // neutral button stay hidden until onCheckedChanged shows them.
            if (saveTemplateSwitch.isChecked() == false) {
                templateNameLayout.setVisibility(View.GONE);
                templateNameInput.setVisibility(View.GONE);
                neutralButton.setVisibility(View.GONE);
            }
        } else {
            saveTemplateSwitch.setVisibility(View.GONE);
            templateNameLayout.setVisibility(View.GONE);
            templateNameInput.setVisibility(View.GONE);
            neutralButton.setVisibility(View.GONE);
        }

        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        addItemButton.setOnClickListener(this);
        saveTemplateSwitch.setOnCheckedChangeListener(this);
        // The add button starts hidden; onQueryTextChange shows it only when adding is allowed and
        // the query is not empty.
        addItemButton.setVisibility(View.GONE);

        // Both setups rely on the views found above, and setupList also needs items from
        // loadItems.
        setupSearch();
        setupList();

        return view;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submit to the SearchView's default handling; filtering already
        // happens on every change.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {

        // Example: with adding allowed, the query "abc" shows the button and an empty query hides
        // it again below; with adding off it stays hidden for any query.
        if (showAddNewItem) {
            addItemButton.setVisibility(View.VISIBLE);
        } else {
            addItemButton.setVisibility(View.GONE);
        }
        if (newText.isEmpty()) {
            addItemButton.setVisibility(View.GONE);
        }
        // The flag is passed on so the adapter can take adding into account while filtering.
        adapter.setFilter(newText, showAddNewItem);
        return true;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // The empty RelativeLayout is only placeholder content; the real view comes from
        // onCreateView.
        RelativeLayout rl = new RelativeLayout(getActivity());
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        rl.setLayoutParams(params);
        // requestFeature must run before setContentView, or the window throws.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(rl);

        dialog.getWindow().setGravity(Gravity.TOP);
        // Not cancelable, so back and outside taps do nothing; the dialog closes only through
        // dismiss().
        dialog.setCancelable(false);
        // The fragment flag is set as well, because the DialogFragment applies its own cancelable
        // setting to the dialog.
        setCancelable(false);
        // With TOP gravity and MATCH_PARENT in both directions, the dialog fills the screen from
        // the top.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return dialog;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only the template switch is registered, but the id check keeps other compound buttons
        // from toggling the template controls.
        if (buttonView.getId() == R.id.switchSaveSelectionAsTemplate) {
            if (isChecked) {
                templateNameLayout.setVisibility(View.VISIBLE);
                templateNameInput.setVisibility(View.VISIBLE);
                neutralButton.setVisibility(View.VISIBLE);
            } else {
                templateNameLayout.setVisibility(View.GONE);
                templateNameInput.setVisibility(View.GONE);
                neutralButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnDialogCancel) {
            dismiss();
        } else if (v.getId() == R.id.btnDialogOkay) {
            // The listener is set in onAttach when the host context implements SelectionListener, or
            // through setSelectionListener. When it is null, OK just closes the dialog.
            if (adapter.getSelectedItems() != null && selectionListener != null) {
                selectionListener.onItemsSelected(adapter.getSelectedItems());
            }
            dismiss();
        } else if (v.getId() == R.id.btnDialogAddNewItem) {
            // The query is trimmed, so a query of only spaces counts as empty and just moves focus
            // back to the search field.
            String newItemName = searchView.getQuery().toString().trim();
            if (newItemName.isEmpty()) {
                searchView.requestFocus();
                return;
            } // show dialog to the user

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getString(R.string.app_name));
            builder.setIcon(R.mipmap.ic_launcher);
            builder.setCancelable(false);
            builder.setNegativeButton(getString(R.string.action_cancel), null);

            // The duplicate check ignores case; for a duplicate the alert has only a Cancel
            // button, so nothing can be added.
            if (containsItem(newItemName)) {
                builder.setMessage(newItemName + " " + getString(R.string.msg_item_present));
            } else {
                builder.setMessage(getString(R.string.msg_would_you_like_to_add) + " " + newItemName + "?");
                // Yes runs onNewItemConfirmed with the same trimmed name; that method skips the
                // duplicate check because it was made here.
                builder.setPositiveButton(getString(R.string.action_yes), (dialog1, which) -> onNewItemConfirmed(newItemName, dialog1, which));
            }
            AlertDialog dialog = builder.create();
            dialog.show();
        } else if (v.getId() == R.id.btnDialogNeutral) {
            // The neutral button only refreshes selectedCount; it does not close the dialog.
            updateSelectedCount();
        }
    }

    /**
     * Returns 0 before the adapter exists, so it can be called before the view is created.
     */
    public int getSelectedCount() {
        if (adapter == null) {
            return 0;
        }
        return adapter.getSelectedItems().size();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A host context that does not implement SelectionListener only prints the stack trace
            // and leaves the field unchanged, which can keep a listener set through
            // setSelectionListener.
            selectionListener = (SelectionListener) context;
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    private void onNewItemConfirmed(String newItemName, DialogInterface dialog1, int which) {
        ListItem newItem = createItem(newItemName);
        // createItem returns null on failure; the new item is marked checked before being
        // added to the adapter.
        if (newItem != null) {
            // An item from the add flow starts selected, so it is part of what OK returns.
            newItem.setChecked(true);
            adapter.addItem(newItem);
        } else {
            Toast.makeText(getActivity(), getString(R.string.msg_error_saving_new_item), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Passed to the adapter as its item-click callback; confirming creates a new item from the
     * edited text through createItem, and data itself is not changed here.
     */
    public final void showEditDialog(final ListItem data) {
        if (data == null) {
            return;
        }

        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_input_box, null);
        TextView tvTitle = view.findViewById(R.id.textViewInputBox);
        final TextInputEditText etInput = view.findViewById(R.id.editTextInputBox);
        etInput.setGravity(Gravity.TOP);
        etInput.setPadding(8, 8, 8, 8);
        etInput.setText(data.getName());
        etInput.setHint(R.string.label_quick_add);
        tvTitle.setText(R.string.label_quick_add);
        etInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        etInput.setSingleLine(true);
        etInput.setLines(5);
        etInput.setHorizontallyScrolling(false);

        // The positive button gets no listener here: the real one is attached in
        // onNewItemDialogShown so that a failed check leaves the dialog open instead of it closing
        // on click.
        final AlertDialog dialogAddItem = new AlertDialog.Builder(getActivity(), R.style.CustomDialogStyle)
                .setView(view)
                .setPositiveButton(R.string.action_set, null)
                .setNegativeButton(R.string.action_close, null)
                .create();

        dialogAddItem.setOnShowListener(dialog ->
                onNewItemDialogShown(etInput, dialogAddItem, dialog));

        dialogAddItem.show();
    }

    private void onNewItemDialogShown(TextInputEditText etNewItem, AlertDialog dialogAddItem, DialogInterface dialog) {
        // Puts the cursor after the pre-filled name before showing the keyboard.
        etNewItem.setSelection(etNewItem.getText().length());
        etNewItem.requestFocus();
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(etNewItem, InputMethodManager.SHOW_IMPLICIT);

        // getButton returns the button only once the dialog is shown, which is why this is done in
        // the show listener.
        Button positiveButton = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
        positiveButton.setOnClickListener(v -> onAddItemConfirmed(etNewItem, dialogAddItem, v));
    }

    private void onAddItemConfirmed(TextInputEditText etNewItem, AlertDialog dialogAddItem, View v) {
        // Empty or whitespace-only text and names already in items, compared ignoring case, set an
        // error on the field and keep the dialog open.
        if (etNewItem.getText().toString().trim().length() == 0) {
            etNewItem.setError(getString(R.string.empty_msg));
            return;
        }

        String str = etNewItem.getText().toString().trim();

        if (containsItem(str)) {
            etNewItem.setError(str + " " + getString(R.string.msg_item_present));
            return;
        }

        ListItem newItem = createItem(str);
        if (newItem != null) {
            newItem.setChecked(true);
            adapter.addItem(newItem);
            // Only a successful createItem closes the edit dialog; on failure the toast appears
            // and the text stays for another try.
            dialogAddItem.dismiss();
        } else {
            Toast.makeText(getActivity(), getString(R.string.msg_error_saving_new_item), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Checks against items, the loaded list, so entries added only through adapter.addItem are not seen
     * unless the adapter shares this list. A null name in the list throws.
     */
    public final boolean containsItem(String search) {
        for (ListItem dat : items) {
            if (dat.getName().equalsIgnoreCase(search)) {
                return true;
            }
        }
        return false;
    }

    /**
     * onAttach overwrites this value when the host context implements SelectionListener, so a
     * listener set earlier is replaced on attach.
     */
    public void setSelectionListener(SelectionListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    public abstract List<ListItem> loadItems();

    public abstract ListItem createItem(String itemName);

    public void setShowAddNewItem(boolean show) {
        this.showAddNewItem = show;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the listener means a late OK click after detach only closes the dialog; the
        // next onAttach sets it again.
        this.selectionListener = null;
    }

    @Override
    public void dismiss() {
        // Every close, including Cancel and OK, goes through here and is allowed even after the
        // host has saved its state.
        dismissAllowingStateLoss();
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    public final void setupList() {
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        llm.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(llm);
        // Item clicks open showEditDialog for the clicked item.
        adapter = new ItemAdapter(getActivity(), items, showAddNewItem && multiSelect, item -> showEditDialog(item));
        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    public final void setupSearch() {
        // Keeps the search field expanded instead of collapsed to an icon.
        searchView.setIconifiedByDefault(false);
        searchView.setOnQueryTextListener(this);
        searchView.setSubmitButtonEnabled(true);
        if (showAddNewItem) {
            searchView.setQueryHint(getString(R.string.action_search_or_add_new));
        } else {
            searchView.setQueryHint(getString(R.string.action_search_here));
        }
    }

    public List<ListItem> getSelectedItems() {
        // Calls the adapter without a null check, so it needs the view to have been created.
        return adapter.getSelectedItems();
    }

    public void setNeutralLabel(String neutralLabel) {
        this.neutralLabel = neutralLabel;
    }

    public interface SelectionListener {
        void onItemsSelected(List<ListItem> selectedItems);
    }
}
