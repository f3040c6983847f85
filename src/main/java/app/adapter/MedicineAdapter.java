/*
 * Binds a Realm query result of medicines to list rows, showing the medicine name, a letter icon
 * built from the composition name, and the composition and company with a "not available" fallback
 * when either is missing. Hidden medicines stay in the data set and in getItemCount, but are
 * collapsed to gone, zero-size rows unless showHidden is true. A row click reports the holder's
 * current adapter position and the bound medicine to the listener. The view holder hides the
 * dosage and info sections when it is created, so rows from this adapter never show them.
 */
package app.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.clinic3.Medicine;

import in.lanbemex.android.R;
import com.github.ivbaranov.mli.MaterialLetterIcon;

import io.realm.RealmResults;

import java.util.Locale;

public class MedicineAdapter extends RecyclerView.Adapter<MedicineAdapter.MedicineViewHolder> {

    /**
     * Live query results. getItemCount treats null as an empty list, but onBindViewHolder reads
     * from it directly.
     */
    public final RealmResults<Medicine> medicines;
    public final OnMedicineClickListener listener;
    /**
     * When true, every medicine is shown, including those marked hidden; when false, hidden ones
     * collapse to empty rows.
     */
    public final boolean showHidden;

    public MedicineAdapter(RealmResults<Medicine> medicines, boolean showHidden,
                           OnMedicineClickListener listener) {
        this.medicines = medicines;
        this.listener = listener;
        this.showHidden = showHidden;
    }

    @Override
    public MedicineViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; the parent is passed
        // only so the row's layout params are resolved.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_medicine,
                parent, false /* attachToRoot */);

        return new MedicineViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MedicineViewHolder holder, int position) {
        // Reads the item at the holder's layout position rather than the position argument.
        final Medicine medicine = medicines.get(holder.getLayoutPosition());

        // The icon is set up again on every bind because holders are reused across medicines. It
        // shows up to three letters in a rounded rectangle.
        holder.getLetterIcon().setInitials(false);
        holder.getLetterIcon().setLettersNumber(3);
        holder.getLetterIcon().setLetterSize(18);
        holder.getLetterIcon().setShapeType(MaterialLetterIcon.Shape.ROUND_RECT);
        // Falls back to an empty letter when the medicine has no generic name with a value.
        holder.getLetterIcon().setLetter(medicine.getComposition() != null
                && medicine.getComposition().getName() != null
                ? medicine.getComposition().getName().toUpperCase() : "");
        holder.getNameText().setText(medicine.getMedicineName());
        // With no composition, the text becomes "<composition prompt>: <not available>", joined
        // with the "%s: %s" format.
        if(medicine.getComposition() != null) {
            holder.getCompositionText().setText(medicine.getComposition().getName());
        } else {
            holder.getCompositionText()
                    .setText(String.format(Locale.getDefault(),"%s: %s",
                            holder.itemView.getContext().getString(R.string.prompt_medicine_composition),
                            holder.itemView.getContext().getString(R.string.label_not_available)));
        }
        // Unlike the composition branch, this one also falls back when the company exists but has
        // a null name.
        if(medicine.getPharmaCompany() != null && medicine.getPharmaCompany().getName() != null) {
            holder.getCompanyText().setText(medicine.getPharmaCompany().getName());
        } else {
            holder.getCompanyText().setText(String.format(Locale.getDefault(),"%s: %s",
                    holder.itemView.getContext().getString(R.string.prompt_company_name),
                    holder.itemView.getContext().getString(R.string.label_not_available)));
        }

        // Set again on each bind so the lambda captures the medicine now shown, not one from an
        // earlier use of this holder.
        holder.itemView.setOnClickListener(v -> onMedicineClick(holder, medicine, v));

        // The visible branch must restore full-width, wrap-content params, because a recycled
        // holder may have been collapsed to 0x0 for a hidden medicine earlier.
        if(showHidden || !medicine.isHidden()) {
            holder.itemView.setVisibility(View.VISIBLE);
            holder.itemView.setLayoutParams(new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        } else {
            // GONE plus 0x0 params keep a hidden medicine's row from taking any space while its
            // position still counts in the adapter.
            holder.itemView.setVisibility(View.GONE);
            holder.itemView.setLayoutParams(new RecyclerView.LayoutParams(0, 0));
        }
    }

    @Override
    public int getItemCount() {
        return medicines != null ? medicines.size() : 0;
    }

    /**
     * Reads the adapter position at click time, so it can differ from the position at bind time if
     * the data changed since.
     */
    private void onMedicineClick(MedicineViewHolder holder, Medicine medicine, View v) {
        listener.onMedicineClick(holder.getAdapterPosition(), medicine);
    }

    public static class MedicineViewHolder extends RecyclerView.ViewHolder {
        /**
         * Both layouts are hidden once here and never made visible again by this adapter.
         */
        public final LinearLayout dosageInfoLayout;
        public final LinearLayout infoLayout;
        public final TextView nameText;
        public final MaterialLetterIcon letterIcon;
        public final TextView compositionText;
        public final TextView companyText;

        public MedicineViewHolder(View v) {
            super(v);
            dosageInfoLayout = v.findViewById(R.id.layoutMedicineDosageInfo);
            dosageInfoLayout.setVisibility(View.GONE);
            infoLayout = v.findViewById(R.id.layoutMedicineInfo);
            infoLayout.setVisibility(View.GONE);
            nameText = v.findViewById(R.id.textViewMedicineName);
            letterIcon = v.findViewById(R.id.materialIconMedicine);
            compositionText = v.findViewById(R.id.textViewComposition);
            companyText = v.findViewById(R.id.textViewCompanyName);
        }

        public MaterialLetterIcon getLetterIcon() {
            return letterIcon;
        }

        public TextView getNameText() {
            return nameText;
        }

        public TextView getCompositionText() {
            return compositionText;
        }

        public TextView getCompanyText() {
            return companyText;
        }
    }

    /**
     * Gets the clicked row's adapter position and its Medicine.
     */
    public interface OnMedicineClickListener {
        void onMedicineClick(int position, Medicine medicine);
    }
}
