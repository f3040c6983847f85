/*
 * Shows a list of allergies in a RecyclerView, one row per Allergy with its name and a remove
 * button. The adapter keeps the caller's list reference rather than a copy, so getItemCount and
 * binding reflect whatever the caller does to that list, provided the caller notifies the adapter.
 * Tapping remove hands the bound position and the item to the AllergyRemoveListener; the adapter
 * itself never changes the list.
 */
package app.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.clinic2.Allergy;

import in.lanbemex.android.R;

import java.util.ArrayList;

public class AllergyListAdapter extends RecyclerView.Adapter<AllergyListAdapter.AllergyViewHolder> {

    /**
     * Same list object the caller passed in; rows are read from it on every bind and count.
     */
    public final ArrayList<Allergy> allergies;
    public final AllergyRemoveListener removeListener;

    public AllergyListAdapter(final ArrayList<Allergy> allergies, AllergyRemoveListener listener) {
        this.allergies = allergies;
        removeListener = listener;
    }

    @NonNull
    @Override
    public AllergyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_patient_allergy, parent, false);
        return new AllergyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull AllergyViewHolder holder, int position) {
        int itemPosition = position;
        // Debug message that is built but never logged
        new StringBuilder().append("onBindViewHolder: position: ").append(position).append(", itemPosition: ").append(itemPosition);
        Allergy item = allergies.get(itemPosition);
        holder.allergyText.setText(item.getName());

        // The position is captured when the row is bound, so if rows shift without a rebind it can
        // be stale; the Allergy object itself is passed alongside it.
        holder.removeButton.setOnClickListener(view -> onRemoveClick(itemPosition, item, view));
    }

    private void onRemoveClick(int itemPosition, final Allergy item, final View v) {
        removeListener.onAllergyRemove(itemPosition, item);
    }

    @Override
    public int getItemCount() {
        return allergies.size();
    }

    @Override
    public void registerAdapterDataObserver(@NonNull RecyclerView.AdapterDataObserver observer) {
        super.registerAdapterDataObserver(observer);
    }

    public interface AllergyRemoveListener {
        void onAllergyRemove(int position, final Allergy item);
    }

    public static class AllergyViewHolder extends RecyclerView.ViewHolder {

        public TextView allergyText;
        public ImageButton removeButton;

        /**
         * Views are looked up once per inflated row, so later binds reuse these references instead
         * of searching the view tree again.
         */
        public AllergyViewHolder(@NonNull View view) {
            super(view);
            allergyText = view.findViewById(R.id.textViewItemAllergyText);
            removeButton = view.findViewById(R.id.buttonItemRemoveAllergy);
        }
    }
}
