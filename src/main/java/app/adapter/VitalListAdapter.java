/*
 * Lists PaymentAmount entries as name and value rows and, when both a positive Height and a
 * positive Weight are present, appends a computed BMI row. The constructor scans the list once to
 * build bmiItem, getItemCount counts it as one extra position, and onBindViewHolder maps that last
 * position to it. Values are shown as the formatted amount followed by the description in
 * parentheses. lastPosition carries over between binds, so rows bound at a higher position than
 * the previous bind are animated.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.clinic2.PaymentAmount;
import app.util.HighlightAnimator;

import in.lanbemex.android.R;

import java.util.List;
import java.util.Locale;

public class VitalListAdapter extends RecyclerView.Adapter<VitalListAdapter.ItemViewHolder> {

    public final List<PaymentAmount> items;
    /**
     * The extra row shown after all items, or null when no BMI could be computed; it is set only
     * in the constructor.
     */
    public PaymentAmount bmiItem = null;
    public int lastPosition = 0;

    public VitalListAdapter(List<PaymentAmount> items) {
        double height = (double) 0;
        double weight = (double) 0;

        // Names are matched case-insensitively, and a later Height or Weight entry overrides an
        // earlier one.
        for (PaymentAmount item: items) {
            if (item.getName().equalsIgnoreCase("Height"))
                height = item.getAmount();
            if (item.getName().equalsIgnoreCase("Weight"))
                weight = item.getAmount();
        }
        if (height > (double) 0 && weight > (double) 0) {
            bmiItem = new PaymentAmount();
            bmiItem.setTimestamp(0L);
            bmiItem.setName("BMI");
            bmiItem.setDescription("Kg/m^2");
            // Height is divided by 100, so it is taken in centimeters: height 170 and weight 68
            // give 68 / (1.7 * 1.7) ≈ 23.53.
            double heightInMeters  = height / 100;
            double bmiAmount = weight / (heightInMeters * heightInMeters);
            bmiItem.setAmount(bmiAmount);
        }
        // The list is held by reference, but the BMI row was computed above and does not follow
        // later changes to Height or Weight.
        this.items = items;
    }

    @Override
    public int getItemCount() {
        int count = items.size();
        if (bmiItem != null)
            count++;
        return count;
    }

    @Override
    public void onBindViewHolder(@NonNull ItemViewHolder holder, int position) {

        // Inject animation on list
        if (position > lastPosition) {
            HighlightAnimator.animate(holder, true);
        }

        PaymentAmount item;
        // Positions past the last list index map to bmiItem; getItemCount allows exactly one such
        // position, and only when bmiItem is set.
        if (position > items.size() - 1) {
            item = bmiItem;
        } else {
            item = items.get(position);
        }

        holder.keyView.setText(item.getName());
        holder.valueView.setText(String.format(Locale.getDefault(), "%s (%s)",
                item.formatAmount(),
                item.getDescription()));

        lastPosition = position;
    }

    @NonNull
    @Override
    public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = (LayoutInflater) parent.getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        View v = layoutInflater.inflate(R.layout.visit_content_item, parent, false);

        return new ItemViewHolder(v);
    }

    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        public final TextView keyView;
        public final TextView valueView;

        public ItemViewHolder(View itemView) {
            super(itemView);

            keyView = itemView.findViewById(R.id.textViewItemKey);
            valueView = itemView.findViewById(R.id.textViewItemValue);
        }
    }
}
