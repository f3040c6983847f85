/*
 * Displays the text of each CustomTemplateItem as a row, with a divider below every row except the
 * last. RecyclerView calls onCreateViewHolder to inflate a row and cache its views in
 * ItemViewHolder, then onBindViewHolder to fill a holder for a given position. Each bind reads and
 * updates lastPosition, so the order in which positions are bound decides which rows get the
 * highlight animation. When readOnly is set, rows are left non-clickable.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import app.clinic2.CustomTemplateItem;
import app.util.HighlightAnimator;

import in.lanbemex.android.R;

import java.util.List;

/**
 * Represents an {@link androidx.recyclerview.widget.RecyclerView.Adapter}
 * implementation which shows a list of
 * {@link CustomTemplateItem} items.
 */
public class AdviceListAdapter extends RecyclerView.Adapter<AdviceListAdapter.ItemViewHolder> {

    public final Context context;
    public final FragmentManager fragmentManager;
    /**
     * Held by reference, not copied, so the caller's later edits to this list appear only after
     * the caller notifies the adapter; getItemCount and onBindViewHolder read it directly.
     */
    public final List<CustomTemplateItem> advices;
    public final long visitId;
    public int selectedPosition = -1;
    /**
     * Holds the position of the most recent bind, not the highest one; onBindViewHolder compares
     * against it, so rows appearing below the last one animate and rows revealed by scrolling back
     * do not.
     */
    public int lastPosition = 0;
    public boolean readOnly = false;

    public AdviceListAdapter(Context context,
                             FragmentManager fragmentManager,
                             long visitId,
                             List<CustomTemplateItem> advices,
                             boolean readOnly) {

        this.context = context;
        this.fragmentManager = fragmentManager;
        this.advices = advices;
        this.visitId = visitId;
        this.readOnly = readOnly;
    }

    @Override
    public void onBindViewHolder(final ItemViewHolder holder, final int position) {

        new StringBuilder().append("AdviceListAdapter:onBindViewHolder: called with pos ").append(position);

        // Inject animation on list
        if (position > lastPosition) {
            // After binding positions 0 to 4, binding 5 animates because 5 > 4; scrolling back and
            // binding 2 does not, since 2 < 5.
            HighlightAnimator.animate(holder, true);
        }

        // Both branches set visibility because a recycled holder may still carry the other state
        // from its previous row.
        if (position == advices.size() - 1) {
            // Hide divider
            holder.dividerView.setVisibility(View.GONE);
        } else {
            // Show divider
            holder.dividerView.setVisibility(View.VISIBLE);
        }

        CustomTemplateItem advice = advices.get(position);

        new StringBuilder().append("onBindViewHolder: setting advice to: ").append(advice.getText());

        // Set advice fields
        holder.nameView.setText(advice.getText());

        holder.layoutItem.setOnClickListener(AdviceListAdapter::onAdviceClick);

        // This must follow setOnClickListener, which turns clickable back on; in the reverse
        // order, read-only rows would stay clickable.
        if (readOnly)
            holder.layoutItem.setClickable(false);

        lastPosition = position;
    }

    @NonNull
    @Override
    public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = (LayoutInflater) parent.getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is false because RecyclerView adds the row to its parent itself; parent is
        // still passed so the row's layout params resolve against it.
        View v = layoutInflater.inflate(R.layout.item_custom_item, parent, false);

        return new ItemViewHolder(v);
    }

    public static void onAdviceClick(View v) {

    }

    @Override
    public int getItemCount() {
        return advices.size();
    }

    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        public final LinearLayout layoutItem;
        public final TextView nameView;
        public final View dividerView;

        public ItemViewHolder(View itemView) {
            super(itemView);

            layoutItem = itemView.findViewById(R.id.layoutCustomItem);
            nameView = itemView.findViewById(R.id.textViewItemName);
            dividerView = itemView.findViewById(R.id.viewDivider);
        }
    }
}
