package app.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.clinic2.ComplaintItem;

import in.lanbemex.android.R;
import com.github.ivbaranov.mli.MaterialLetterIcon;

import java.text.DecimalFormat;
import java.util.List;

/**
 * Lists a visit's complaints with a one-letter circular icon and how long each has lasted
 * ("3 Days"). When editable and a listener is given, tapping a row reports that complaint.
 */
public class ComplaintAdapter extends RecyclerView.Adapter<ComplaintAdapter.ComplaintViewHolder> {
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
    public ComplaintViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_patient_complaint_suggestion, parent, false);
        return new ComplaintViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return complaints.size();
    }

    @Override
    public void onBindViewHolder(ComplaintViewHolder holder, int position) {
        final ComplaintItem complaint = complaints.get(position);

        holder.iconView.setInitials(false);
        holder.iconView.setLettersNumber(1);
        holder.iconView.setLetterSize(18);
        holder.iconView.setShapeType(MaterialLetterIcon.Shape.CIRCLE);
        holder.iconView.setLetter(complaint.getName());

        holder.nameText.setText(complaint.getName());
        // A complaint stored without a unit shows no duration.
        if (complaint.getDurationUnit() != null) {
            holder.durationText.setText(new DecimalFormat("#.##").format(complaint.getDuration()) + " " + complaint.getDurationUnit().name());
        } else {
            holder.durationText.setText("");
        }

        holder.itemView.setOnClickListener(v -> {
            if (editable && listener != null) listener.onComplaintSelected(holder.getAdapterPosition(), complaint);
        });
    }

    public static class ComplaintViewHolder extends RecyclerView.ViewHolder {
        public final TextView nameText;
        public final TextView durationText;
        public final MaterialLetterIcon iconView;

        public ComplaintViewHolder(View itemView) {
            super(itemView);

            nameText = itemView.findViewById(R.id.textComplaintSuggestion);
            durationText = itemView.findViewById(R.id.textComplaintFrequency);
            iconView = itemView.findViewById(R.id.materialIconComplaint);
        }
    }
}
