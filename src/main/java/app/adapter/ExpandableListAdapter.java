/*
 * Shows a flat list of LineItem rows in which code 0 marks a category header and code 1 marks a
 * service row. A header collapses by moving the service rows that follow it into its children
 * list, and it expands by putting them back. The header's children field records its state: null
 * means expanded and a list means collapsed. Taps on a header toggle it, while the add button and
 * taps on service rows go to ActionListener with an ActionType. The items list is shared mutable
 * state that toggleCategory edits in place, and it tells RecyclerView the exact ranges that
 * changed.
 */
package app.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.clinic2.LineItem;
import app.clinic3.ServiceCharge;
import app.data.RealmController;

import in.lanbemex.android.R;

import java.util.ArrayList;
import java.util.List;

import app.util.AppUtils;

import androidx.core.widget.ImageViewCompat;

public class ExpandableListAdapter extends RecyclerView.Adapter<ExpandableListAdapter.ItemViewHolder> {

    public final Context context;
    public List<LineItem> items;
    public final ActionListener listener;
    /**
     * The click handlers below send ACTION_ADD_SERVICE, ACTION_MODIFY_SERVICE and
     * ACTION_MODIFY_CATEGORY.
     */
    public enum ActionType {
        ACTION_ADD_SERVICE,
        ACTION_MODIFY_SERVICE,
        ACTION_ADD_CATEGORY,
        ACTION_MODIFY_CATEGORY,
        ACTION_SET_CHARGES
    }

    public interface ActionListener {
        void onAction(final LineItem focusedItem, ActionType type);
    }

    /**
     * A header holder fills only titleView, expandButton, addButton, modifyButton and
     * headerLayout. A service holder fills only syncIcon, titleView, subtitleView and editText.
     * The other fields stay null, so binding code must match the row's code. The item field is set
     * on each bind so that toggleCategory can find the row's position in the list.
     */
    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout headerLayout;
        public TextView titleView;
        public ImageButton expandButton;
        public ImageButton addButton;
        public ImageButton modifyButton;
        public TextView subtitleView;
        public ImageView syncIcon;
        public EditText editText;
        public LineItem item;

        public ItemViewHolder(View itemView, boolean isHeader) {
            super(itemView);
            if (isHeader) {
                titleView = itemView.findViewById(R.id.textViewListHeader);
                expandButton = itemView.findViewById(R.id.buttonExpandToggle);
                addButton = itemView.findViewById(R.id.buttonAddItem);
                modifyButton = itemView.findViewById(R.id.buttonModify);
                headerLayout = itemView.findViewById(R.id.layoutHeader);
            } else {
                syncIcon  = itemView.findViewById(R.id.imageViewFirebaseSync);
                titleView = itemView.findViewById(R.id.textViewListTitle);
                subtitleView = itemView.findViewById(R.id.textViewListSubtitle);
                editText = itemView.findViewById(R.id.editTextListSubtitle);
                editText.setVisibility(View.GONE);
            }
        }
    }

    public ExpandableListAdapter(Context context, List<LineItem> items, final ActionListener listener) {
        this.context = context;
        this.items = items;
        this.listener = listener;
    }

    @Override
    public int getItemViewType(int position) {
        // The view type is the item's code, so creation and binding both branch on the same value.
        // onBindViewHolder handles only codes 0 and 1.
        return items.get(position).getCode();
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // view type 0 is a category header, anything else a service row
        if (viewType == 0) {
            View view = inflater.inflate(R.layout.expandable_list_header, parent, false);
            return new ItemViewHolder(view, true);
        }

        View view = inflater.inflate(R.layout.expandable_list_item, parent, false);
        return new ItemViewHolder(view, false);
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        LineItem item = items.get(position);

        holder.item = item;

        switch (item.getCode()) {
            case 1:
                // endMillis is passed as the lookup key, and the result is used without a null
                // check. Every service row must therefore match a stored ServiceCharge.
                final ServiceCharge serviceCharge = RealmController.getInstance().getServiceById(null, item.getEndMillis());

                // The icon is tinted colorPrimaryDark when a current updater record exists and is
                // not synced, and colorDivider otherwise.
                ImageViewCompat.setImageTintList(holder.syncIcon, ColorStateList.valueOf(serviceCharge.getCurrentUpdatedByUser() != null && !serviceCharge.getCurrentUpdatedByUser().isSynced() ?
                        androidx.core.content.ContextCompat.getColor(holder.syncIcon.getContext(), R.color.colorPrimaryDark) :
                        androidx.core.content.ContextCompat.getColor(holder.syncIcon.getContext(), R.color.colorDivider)));

                holder.titleView.setText(item.getTitle());

                // The subtitle puts the currency symbol before the amount, and the amount is formatted
                // to two decimals.
                holder.subtitleView.setText(String.format("%s %s", RealmController.getInstance().getConfig().getDoctor().getAddress(), AppUtils.getTwoDecimalFormat().format(item.getAmount())));

                // Tapping a service row asks the listener to modify that service.
                holder.itemView.setOnClickListener(view -> onModifyServiceClicked(item, view));

                break;

            case 0:
                holder.titleView.setText(item.getLabel());

                // Null children means the rows are in the list (expanded), so the expand-more icon
                // shows. A stored list means collapsed, so the chevron shows.
                if (item.getChildren() == null) {
                    holder.expandButton.setImageResource(R.drawable.ic_expand_more_white);

                } else
                    holder.expandButton.setImageResource(R.drawable.ic_chevron_right_white);

                holder.expandButton.setOnClickListener(view -> onExpandClicked(holder, item, view));

                holder.addButton.setOnClickListener(view -> onAddClicked(item, holder, view));

                // The modify button is hidden on every bind, so its listener below fires only if
                // other code makes the button visible.
                holder.modifyButton.setVisibility(View.GONE);

                holder.modifyButton.setOnClickListener(view -> onModifyCategoryClicked(item, view));

                // Tapping anywhere on the header toggles it, the same as the expand button.
                holder.itemView.setOnClickListener(view -> onItemClicked(holder, item, view));

                // The colour comes from the first two characters of the label, or the whole label
                // when it is shorter.
                int colorCode = AppUtils.getColorForName(item.getLabel().substring(0, Math.min(2, item.getLabel().length())));

                holder.itemView.setBackgroundColor(colorCode);

                // Every header except the one at position 0 gets a top margin of 4 pixels, which
                // separates it from the category above.
                if (position != 0) {
                    ViewGroup.MarginLayoutParams params = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    params.setMargins(0, 4, 0, 0);
                    holder.headerLayout.setLayoutParams(params);
                }
                break;
        }
    }

    private void onExpandClicked(ItemViewHolder holder, LineItem titem, View view) {
        toggleCategory(holder, titem);
    }

    /**
     * A collapsed category is expanded first so that its services are visible, and then the
     * listener is asked to add a service.
     */
    private void onAddClicked(LineItem item, ItemViewHolder holder, View view) {
        if (item.getChildren() != null)
            toggleCategory(holder, item);

        listener.onAction(item, ActionType.ACTION_ADD_SERVICE);
    }

    private void onModifyServiceClicked(LineItem item, View view) {
        listener.onAction(item, ActionType.ACTION_MODIFY_SERVICE);
    }

    private void onModifyCategoryClicked(LineItem item, View view) {
        listener.onAction(item, ActionType.ACTION_MODIFY_CATEGORY);
    }

    private void onItemClicked(ItemViewHolder holder, LineItem item, View view) {
        toggleCategory(holder, item);
    }

    /**
     * The position is found with items.indexOf(holder.item) rather than the adapter position, so
     * it depends on how LineItem defines equality. The collapse branch gathers only the unbroken
     * run of code-1 rows after the header and stops at the next header or at the end of the list.
     * For example, collapsing the header of [H0, S, S, H1, S] removes two rows at index 1, calls
     * notifyItemRangeRemoved(1, 2) and leaves [H0, H1, S].
     */
    public final void toggleCategory(ItemViewHolder holder, LineItem item) {
        // Collapse: move the rows following the header into its children list
        if (item.getChildren() == null) {
            int parentIndex = items.indexOf(holder.item);
            int childCount = 0;
            int index = parentIndex + 1;

            item.setChildren(new ArrayList<>());

            // The size check comes first so that get(index) never reads past the end. Each remove
            // shifts the next row into index, so index stays fixed.
            while (items.size() > index && items.get(index).getCode() == 1) {
                item.getChildren().add(items.remove(index));
                childCount++;
            }

            notifyItemRangeRemoved(index, childCount);

            holder.expandButton.setImageResource(R.drawable.ic_chevron_right_white);
            return;
        }

        // Expand: put the stored children back after the header
        int parentIndex = items.indexOf(holder.item);
        int index = parentIndex + 1;
        // Children go back in their stored order. For example, with parentIndex 0 and two
        // children, index ends at 3 and the insert notice covers positions 1 and 2.
        for (LineItem i : item.getChildren()) {
            items.add(index, i);
            index++;
        }

        notifyItemRangeInserted(parentIndex + 1, index - parentIndex - 1);

        holder.expandButton.setImageResource(R.drawable.ic_expand_more_white);

        // Setting children back to null marks the header as expanded, so the next toggle collapses
        // it again.
        item.setChildren(null);
    }

    /**
     * Update the list with new data,
     * @param items - new items list
     */
    public void updateItems(List<LineItem> items) {
        // The old list object is emptied before the reference is replaced, so any other holder of
        // that list sees it empty. Collapsed headers in the new list keep their stored children.
        this.items.clear();
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

}
