/*
 * Binds each ComplaintItem to the holder and layout of ComplaintSuggestionAdapter, filling the
 * letter icon, the name and the duration line on every bind. The click handler is set on each bind
 * and reports only when the adapter was built editable with a non-null listener.
 */
package app.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.clinic2.ComplaintItem;

import in.lanbemex.android.R;
import com.github.ivbaranov.mli.MaterialLetterIcon;

import java.text.DecimalFormat;
import java.util.List;

/**
 * Lists a visit's complaints with a one-letter circular icon and how long each has lasted
 * ("3 Days"), in ComplaintSuggestionAdapter's rows. When editable and a listener is given, tapping a
 * row reports that complaint.
 */
public class ComplaintAdapter extends RecyclerView.Adapter<ComplaintSuggestionAdapter.ComplaintViewHolder> {
    /**
     * The list is kept as passed, not copied, so the caller's later edits show here and should be
     * followed by the usual notify calls.
     */
    public final List<ComplaintItem> complaints;
    public final boolean editable;
    public final ComplaintListener listener;

    public interface ComplaintListener {
        void onComplaintSelected(int position, ComplaintItem complaint);
    }

    public ComplaintAdapter(List<ComplaintItem> complaints, boolean editable, ComplaintListener listener) {
        this.complaints = complaints;
        this.editable = editable;
        this.listener = listener;
    }

    @Override
    public ComplaintSuggestionAdapter.ComplaintViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_patient_complaint_suggestion, parent, false);
        return new ComplaintSuggestionAdapter.ComplaintViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return complaints.size();
    }

    @Override
    public void onBindViewHolder(ComplaintSuggestionAdapter.ComplaintViewHolder holder, int position) {
        final ComplaintItem complaint = complaints.get(position);

        // The icon is set up again on every bind because holders are recycled across rows.
        holder.iconView.setInitials(false);
        holder.iconView.setLettersNumber(1);
        holder.iconView.setLetterSize(18);
        holder.iconView.setShapeType(MaterialLetterIcon.Shape.CIRCLE);
        holder.iconView.setLetter(complaint.getName());

        holder.suggestionText.setText(complaint.getName());
        // A complaint stored without a unit shows no duration.
        if (complaint.getDurationUnit() != null) {
            // The "#.##" pattern keeps at most two decimals and drops trailing zeros, so 3.0 shows
            // as "3" and 2.25 as "2.25", followed by the unit's constant name as declared.
            holder.frequencyText.setText(new DecimalFormat("#.##").format(complaint.getDuration()) + " " + complaint.getDurationUnit().name());
        } else {
            // This is cleared explicitly so that a recycled holder doesn't keep the previous row's
            // duration.
            holder.frequencyText.setText("");
        }

        holder.itemView.setOnClickListener(v -> {
            // The position is read at click time, so it reflects moves since binding, while the
            // complaint is the one captured when the row was bound.
            if (editable && listener != null) listener.onComplaintSelected(holder.getAdapterPosition(), complaint);
        });
    }
}
