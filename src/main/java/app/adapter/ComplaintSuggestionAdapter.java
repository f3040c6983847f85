/*
 * Binds a Realm list of LevelEntry records to suggestion rows and reports the tapped entry back
 * through ComplaintListener. Each row shows a single-letter circular icon, the entry text and a
 * usage line built from the entry's level. The adapter keeps the list it is given and reads it on
 * every count and bind, so rows reflect that list's contents when they are drawn.
 */
package app.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.clinic3.LevelEntry;

import in.lanbemex.android.R;
import com.github.ivbaranov.mli.MaterialLetterIcon;

import io.realm.RealmList;

import java.util.Locale;

public class ComplaintSuggestionAdapter extends RecyclerView.Adapter<ComplaintSuggestionAdapter.ComplaintViewHolder> {
    public final RealmList<LevelEntry> complaints;
    public final ComplaintListener listener;

    /**
     * Called with the LevelEntry bound to the row that was tapped.
     */
    public interface ComplaintListener {
        void onComplaintSelected(LevelEntry entry);
    }

    public ComplaintSuggestionAdapter(RealmList<LevelEntry> complaints, ComplaintListener listener) {
        this.complaints = complaints;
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
        final LevelEntry complaint = complaints.get(position);

        holder.iconView.setInitials(false);
        holder.iconView.setLettersNumber(1);
        holder.iconView.setLetterSize(18);
        holder.iconView.setShapeType(MaterialLetterIcon.Shape.CIRCLE);
        // With setInitials(false) and setLettersNumber(1) applied just above, the icon draws one
        // letter taken from this text.
        holder.iconView.setLetter(complaint.getText());

        holder.suggestionText.setText(complaint.getText());
        // The level is written as an integer using the device locale, for example level 4 gives
        // "Used 4 times".
        holder.frequencyText.setText(String.format(Locale.getDefault(), "Used %d times", complaint.getLevel()));

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null listener is allowed, and taps then do nothing.
                if (listener != null) listener.onComplaintSelected(complaint);
            }
        });
    }

    /**
     * Looks up the three row views once per inflated row so that binding only sets their content.
     */
    public static class ComplaintViewHolder extends RecyclerView.ViewHolder {
        public final TextView suggestionText;
        public final TextView frequencyText;
        public final MaterialLetterIcon iconView;

        public ComplaintViewHolder(View itemView) {
            super(itemView);

            suggestionText = itemView.findViewById(R.id.textComplaintSuggestion);
            frequencyText = itemView.findViewById(R.id.textComplaintFrequency);
            iconView = itemView.findViewById(R.id.materialIconComplaint);
        }
    }
}
