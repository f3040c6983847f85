/*
 * Shows a patient's history records as a RecyclerView list, one row per record in the given
 * RealmList. Each bind draws a two-initial letter icon and the name from the record's history
 * entry. Surgical entries also get a place and date line. Taps on the row and on its remove button
 * are passed, with the bound record, to the HistoryActionListener given to the constructor, which
 * decides what happens next.
 */
package app.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.clinic3.PatientHistoryRecord;
import app.util.AppUtils;

import in.lanbemex.android.PatientHistoryActivity;
import in.lanbemex.android.R;
import com.github.ivbaranov.mli.MaterialLetterIcon;

import io.realm.RealmList;

import java.util.Locale;

public class PatientHistoryAdapter extends RecyclerView.Adapter<PatientHistoryAdapter.PatientHistoryViewHolder> {
    /**
     * Backing list read on every bind and count. The adapter keeps the reference itself, so
     * changes to this list appear only after the adapter is notified.
     */
    public final RealmList<PatientHistoryRecord> records;
    public final HistoryActionListener listener;

    /**
     * Callbacks for the two row actions. Each receives the record bound to the tapped row, and the
     * adapter does nothing else with the tap.
     */
    public interface HistoryActionListener {
        void onItemClick(PatientHistoryRecord record);
        void onRemoveClick(PatientHistoryRecord record);
    }

    public PatientHistoryAdapter(RealmList<PatientHistoryRecord> records, HistoryActionListener listener) {
        this.records = records;
        this.listener = listener;
    }

    @NonNull
    @Override
    public PatientHistoryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_patient_history, parent, false);
        return new PatientHistoryViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull PatientHistoryViewHolder holder, int position) {
        PatientHistoryRecord record = records.get(position);
        // Icon letters come from the history name: initials mode is on, with up to two initials at
        // letter size 18.
        holder.icon.setInitials(true);
        holder.icon.setInitialsNumber(2);
        holder.icon.setLetterSize(18);

        if (records.isEmpty()) {
            holder.icon.setLetter("NA");
            holder.nameText.setText(holder.nameText.getContext().getString(R.string.text_no_history_available));
        } else {
            holder.icon.setLetter(record.getHistory().getHistoryName());

            // Only surgical history gets a detail line; every other type sets just the name.
            if (record.getHistory().getHistoryType() == PatientHistoryActivity.HistoryType.SURGICAL_HISTORY) {
                holder.nameText.setText(record.getHistory().getHistoryName());
                // The default texts stay when the record has no usable value: a null or empty
                // place, or a date of 0, which counts as unset.
                String place = "Surgery place not set";
                if (record.getPlace() != null && !record.getPlace().isEmpty()) {
                    place = record.getPlace();
                }
                String date = "Surgery date not set";
                if (record.getDate() != 0) {
                    date = AppUtils.formatIntDate(record.getDate());
                }

                // With place "City Hospital" and date 0, the detail reads "Place: City Hospital"
                // and then, on a second line, "Date: Surgery date not set".
                String placeDate = String.format(Locale.getDefault(), "Place: %s\nDate: %s", place, date);
                holder.detailText.setText(placeDate);
            } else {
                holder.nameText.setText(record.getHistory().getHistoryName());
            }
        }

        // Listeners are set again on each bind so a recycled row reports the record it now shows,
        // not the one it showed before.
        holder.itemView.setOnClickListener(v -> onHistoryClick(record, v));
        holder.removeButton.setOnClickListener(v -> onRemoveClick(record, v));
    }

    private void onHistoryClick(PatientHistoryRecord record, View view) {
        listener.onItemClick(record);
    }

    private void onRemoveClick(PatientHistoryRecord record, View view) {
        listener.onRemoveClick(record);
    }

    @Override
    public int getItemCount() {
        // An empty list gives 0 rows, so no bind happens then.
        return records.isEmpty() ? 0 : records.size();
    }

    /**
     * Caches the four child views, found by id once per inflated row, so binding does no lookups.
     */
    public static class PatientHistoryViewHolder extends RecyclerView.ViewHolder {

        public final MaterialLetterIcon icon;
        public final TextView nameText;
        public final TextView detailText;
        public final ImageButton removeButton;

        public PatientHistoryViewHolder(@NonNull View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.iconPatientHistory);
            nameText = itemView.findViewById(R.id.textPatientHistoryName);
            detailText = itemView.findViewById(R.id.textPatientHistoryDetail);
            removeButton = itemView.findViewById(R.id.buttonPatientHistoryRemove);
        }
    }
}
