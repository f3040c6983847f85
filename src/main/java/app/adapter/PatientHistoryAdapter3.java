/*
 * Shows a Realm list of patient history entries in a RecyclerView, one row per entry. Each row has
 * a two-letter initials icon and the entry's name, a usage count line, and a remove button that is
 * hidden. Tapping a row hands its entry to the HistoryClickListener given at construction. The
 * adapter keeps the list reference and reads it on every count and bind.
 */
package app.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.clinic3.PatientHistoryType;

import in.lanbemex.android.R;
import com.github.ivbaranov.mli.MaterialLetterIcon;

import io.realm.RealmList;

import java.util.Locale;

public class PatientHistoryAdapter3 extends RecyclerView.Adapter<PatientHistoryAdapter3.PatientHistoryViewHolder> {

    private final RealmList<PatientHistoryType> items;
    private final HistoryClickListener listener;

    public PatientHistoryAdapter3(RealmList<PatientHistoryType> items,
                                  HistoryClickListener listener) {
        this.items = items;
        this.listener = listener;
    }

    @NonNull
    @Override
    public PatientHistoryAdapter3.PatientHistoryViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int position) {
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.item_patient_history, viewGroup, false);

        return new PatientHistoryAdapter3.PatientHistoryViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull PatientHistoryAdapter3.PatientHistoryViewHolder parentViewHolder, int modelPosition) {
        // The row's entry is fetched by position first, because the icon, the name, the click
        // handler and the usage text below all use it.
        final PatientHistoryType history = items.get(modelPosition);

        // Initials mode with two letters at size 18, so the icon draws the first letters of the
        // name set below.
        parentViewHolder.icon.setInitials(true);
        parentViewHolder.icon.setInitialsNumber(2);
        parentViewHolder.icon.setLetterSize(18);

        if (items.isEmpty()) {
            parentViewHolder.icon.setLetter("NA");

            parentViewHolder.nameText.setText(parentViewHolder.nameText.getContext().getString(R.string.text_no_history_available));
        } else {
            parentViewHolder.icon.setLetter(history.getHistoryName());

            parentViewHolder.nameText.setText(history.getHistoryName());
        }

        // Each bind replaces the listener, so a click reports the entry most recently bound to
        // this row.
        parentViewHolder.itemView.setOnClickListener(v -> onRowClick(history, v));

        // Removal is not offered in this list, so the button is hidden on every bind.
        parentViewHolder.removeButton.setVisibility(View.GONE);

        // Formatted with the default locale; for example, a count of 3 gives "Used 3 times".
        parentViewHolder.detailText.setText(String.format(Locale.getDefault(), "Used %d times", history.getCount()));
    }

    private void onRowClick(PatientHistoryType history, View view) {
        listener.onHistoryClick(history);
    }

    @Override
    public int getItemCount() {
        // Returns the list size, which is 0 for an empty list, so no row is bound then.
        if (items.isEmpty()) {
            return 0;
        } else {
            return items.size();
        }
    }


    /**
     * Looks up the row's icon, both texts and the remove button once for each view inflated from
     * item_patient_history.
     */
    public static class PatientHistoryViewHolder extends RecyclerView.ViewHolder {
        private final MaterialLetterIcon icon;
        private final TextView nameText, detailText;
        private final ImageButton removeButton;


        public PatientHistoryViewHolder(View itemView) {
            super(itemView);

            icon = itemView.findViewById(R.id.iconPatientHistory);

            nameText = itemView.findViewById(R.id.textPatientHistoryName);

            detailText = itemView.findViewById(R.id.textPatientHistoryDetail);

            removeButton = itemView.findViewById(R.id.buttonPatientHistoryRemove);

        }
    }

    /**
     * Receives the entry of the row that was tapped.
     */
    public interface HistoryClickListener {
        void onHistoryClick(PatientHistoryType history);
    }



}
