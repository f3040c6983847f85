/*
 * Displays ListItem values as checkbox rows with optional detail text and a copy button, filtered
 * by search text and tracking which rows are checked. allItems holds the caller's list,
 * filteredItems holds the rows shown and selectedItems holds the checked ones. setFilter posts
 * filterItems to the UI thread; filterItems rebuilds filteredItems and then posts a full refresh.
 * When search text is present, filterItems appends a row with id -1 named after the text, which is
 * shown as an Add entry. Choosing that row or pressing a copy button reports the item to the
 * SelectionListener, while ordinary checkbox clicks update selectedItems and the item's checked
 * flag. The Context must be an Activity, since it is cast to one.
 */
package app.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.clinic2.ListItem;

import in.lanbemex.android.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ItemAdapter extends RecyclerView.Adapter<ItemAdapter.DialogItemViewHolder> {

    /**
     * This is the caller's list, held by reference; addItem prepends to it and findItemById
     * searches it.
     */
    public final List<ListItem> allItems;
    /**
     * Holds the currently checked items: seeded from isChecked in the constructor, topped up on
     * bind, changed by checkbox clicks, and returned as the live list by getSelectedItems.
     */
    public final List<ListItem> selectedItems;
    /**
     * These are the rows actually displayed; getItemCount and onBindViewHolder index into this
     * list, never into allItems.
     */
    public final List<ListItem> filteredItems;
    public boolean showCopy = false;
    public final SelectionListener listener;
    public final Context context;

    public ItemAdapter(Context context, List<ListItem> items, boolean showCopy, SelectionListener listener) {
        this.context = context;
        this.allItems = items;
        this.showCopy = showCopy;
        this.listener = listener;

        selectedItems = new ArrayList<>();
        filteredItems = new ArrayList<>();
        filteredItems.addAll(items);
        for (ListItem item: items) {
            if (item.isChecked()) {
                selectedItems.add(item);
            }
        }
    }

    private void notifyDataChanged() {
        this.notifyDataSetChanged();
    }

    /**
     * Rebuilds filteredItems from allItems with a case-insensitive substring match. For example,
     * "asp" keeps "Aspirin" and then appends an id -1 row named "asp". Empty or null text restores
     * every item with no extra row, and the extra row is added even when a name matches exactly.
     */
    private void filterItems(String searchText) {

        filteredItems.clear();
        if (TextUtils.isEmpty(searchText)) {
            filteredItems.addAll(allItems);
        } else{
            for (ListItem item : allItems) {
                if (item.getName().toLowerCase().contains(searchText.toLowerCase())) {
                    filteredItems.add(item);
                }
            }

            // Sentinel row: id -1 marks it for onBindViewHolder and the click handler, and a new
            // instance is made on each filter, so it never becomes part of allItems here.
            ListItem addNewItem = new ListItem();
            addNewItem.setId(-1);
            addNewItem.setName(searchText);
            filteredItems.add(addNewItem);
        }

        ((Activity) context).runOnUiThread(this::notifyDataChanged);
    }

    /**
     * Scans allItems linearly and returns the first item with that id, or null. Items hidden by
     * the filter are still found, but a sentinel is found only if it was passed to addItem.
     */
    public final ListItem findItemById(long itemId) {
        new StringBuilder().append("getItem: itemId => ").append(itemId);

        for (ListItem i : allItems) {
            if (i.getId() == itemId) {
                new StringBuilder().append("getItem: Got => ").append(i.getName()).append(" | ").append(i.getId());
                return i;
            }
        }

        return null;
    }

    public List<ListItem> getSelectedItems() {
        return selectedItems;
    }

    @Override
    public void onBindViewHolder(@NonNull DialogItemViewHolder holder, int position) {
        ListItem item = filteredItems.get(position);
        holder.checkBox.setText(item.getName());
        holder.checkBox.setChecked(item.isChecked());
        new StringBuilder().append("onBindViewHolder: ").append(item.getName()).append(" ").append(item.isChecked());

        if (item.getDetail() != null && !item.getDetail().isEmpty()) {
            holder.detailView.setVisibility(View.VISIBLE);
            holder.detailView.setText(item.getDetail());
        } else {
            holder.detailView.setVisibility(View.GONE);
        }

        // The sentinel's label is rebuilt from the checkbox text just set from its name, so search
        // text "asp" shows as Add 'asp'; the copy button is hidden for it.
        if (item.getId() == -1) {
            holder.checkBox.setText(String.format(Locale.getDefault(), "Add '%s'", holder.checkBox.getText()));
            holder.copyButton.setVisibility(View.GONE);
            holder.detailView.setEnabled(true);
        } else {
            holder.checkBox.setVisibility(View.VISIBLE);
            // Holders are recycled, so visibility is reset on every bind. A copy listener left
            // over from an earlier row matters only while showCopy is true, and in that case it is
            // replaced here.
            holder.copyButton.setVisibility(showCopy ? View.VISIBLE : View.GONE);
            if (showCopy) {
                holder.copyButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onItemChosen(item);
                    }
                });
            }
        }

        // Keeps selectedItems in step, once they are bound, with items marked checked outside this
        // adapter, such as ones passed to addItem.
        if (item.isChecked() && !selectedItems.contains(item)) {
            selectedItems.add(item);
        }

        holder.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox cb = (CheckBox) v;
                // The click already toggled the box, so the sentinel is unchecked again and handed
                // to the listener instead of being selected.
                if (item.getId() == -1) {
                    cb.setChecked(false);
                    listener.onItemChosen(item);
                } else {
                    if (cb.isChecked() && !selectedItems.contains(item)) {
                        selectedItems.add(item);
                    } else {
                        selectedItems.remove(item);
                    }

                    // Precondition: the item's id must be in allItems, because the lookup result
                    // is dereferenced. Both the item found there and the bound item receive the
                    // new checked state.
                    findItemById(item.getId()).setChecked(cb.isChecked());
                    item.setChecked(cb.isChecked());
                }
            }
        });
    }

    @NonNull
    @Override
    public ItemAdapter.DialogItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.dialog_list_item, parent, false);
        return new DialogItemViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return filteredItems != null ? filteredItems.size() : 0;
    }

    public void setFilter(String searchText, boolean selectable) {
        new StringBuilder().append("setFilter: searchText: ").append(searchText);
        // Filtering runs on the UI thread, in call order; the selectable argument is not used.
        ((Activity) context).runOnUiThread(() -> filterItems(searchText));
    }

    /**
     * Prepends to both lists unless the item is already present by equals, so a re-added item
     * keeps its old place; unlike filterItems, this refresh is not posted to the UI thread.
     */
    public void addItem(ListItem item) {
        if (!allItems.contains(item))
            allItems.add(0, item);
        if (!filteredItems.contains(item))
            filteredItems.add(0, item);

        notifyDataSetChanged();
    }

    /**
     * Receives either a sentinel row (id -1, name holding the search text) from a checkbox click,
     * or a real item from its copy button.
     */
    public interface SelectionListener {
        void onItemChosen(ListItem item);
    }

    public static class DialogItemViewHolder extends RecyclerView.ViewHolder {

        public final CheckBox checkBox;
        public final TextView detailView;
        public final ImageButton copyButton;

        public DialogItemViewHolder(@NonNull View itemView) {
            super(itemView);

            checkBox = itemView.findViewById(R.id.checkBoxDialogItem);
            detailView = itemView.findViewById(R.id.textViewDialogItem);
            copyButton = itemView.findViewById(R.id.buttonCopyDialogItem);
        }
    }
}
