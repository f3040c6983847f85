/*
 * Shows a RealmResults list of Patient rows as follow-up items, each with a two-letter initials
 * icon, the name and an id line, and reports a tapped row's Patient to FollowUpClickListener.
 * onCreateViewHolder inflates item_follow_up and caches its views in FollowUpViewHolder.
 * onBindViewHolder then fills those views by position and attaches a new click listener.
 */
package app.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.clinic3.Patient;

import in.lanbemex.android.R;
import com.github.ivbaranov.mli.MaterialLetterIcon;

import io.realm.RealmResults;

import java.util.Locale;

public class FollowUpListAdapter extends
        RecyclerView.Adapter<FollowUpListAdapter.FollowUpViewHolder> {
    /**
     * A null value makes getItemCount return 0, so onBindViewHolder is never asked for a row.
     */
    public final RealmResults<Patient> followUps;
    public final FollowUpClickListener listener;


    public interface FollowUpClickListener {
        void onFollowUpClick(Patient patient);
    }

    public FollowUpListAdapter(RealmResults<Patient> realmResults,
                               FollowUpClickListener clickListener) {
        this.followUps = realmResults;
        this.listener = clickListener;
    }

    /**
     * Finds the icon and text views once per inflated item, so each bind only changes their
     * content.
     */
    public static class FollowUpViewHolder extends RecyclerView.ViewHolder {
        public final View itemView;
        public final MaterialLetterIcon letterIcon;
        public final TextView nameText;
        public final TextView idText;

        public FollowUpViewHolder(View view) {
            super(view);
            this.itemView = view;
            this.letterIcon = (MaterialLetterIcon) view
                    .findViewById(R.id.listLetterIcon);
            this.nameText = (TextView) view
                    .findViewById(R.id.textViewPatientName);
            this.idText = (TextView) view.findViewById(R.id.textViewPatientId);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + this.nameText.getText() + "'";
        }
    }

    @Override
    public FollowUpViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(
                R.layout.item_follow_up, viewGroup, false);
        FollowUpViewHolder viewHolder = new FollowUpViewHolder(view);
        return viewHolder;
    }

    @Override
    public int getItemCount() {
        return this.followUps != null ? this.followUps.size() : 0;
    }

    @Override
    public void onBindViewHolder(FollowUpViewHolder followUpViewHolder, int i) {
        final Patient patient = this.followUps.get(i);
        // The icon draws up to two initials taken from the name, at letter size 18.
        followUpViewHolder.letterIcon.setInitials(true);
        followUpViewHolder.letterIcon.setInitialsNumber(2);
        followUpViewHolder.letterIcon.setLetterSize(18);
        followUpViewHolder.letterIcon.setLetter(patient.getPatientName());
        followUpViewHolder.nameText.setText(patient.getPatientName());
        // A mobile value of "0" stands for no number and leaves the suffix empty. Otherwise the id
        // line reads "# <updated-at value> | <gender> | <number>".
        String mobileText = patient.getMobileNumber().equalsIgnoreCase("0") ? "" : " | " +
                patient.getMobileNumber();
        followUpViewHolder.idText.setText(String.format(
                Locale.getDefault(), "# %d | %s%s", patient.getUpdatedAtValue(), patient.getGender(), mobileText));

        // The anonymous listener holds the final patient from this bind. A recycled holder gets a
        // fresh listener on each bind, so a tap reports the row it currently shows.
        followUpViewHolder.itemView.setOnClickListener (new View.OnClickListener() {
            @Override
            public void onClick(View view2) {
                listener.onFollowUpClick(patient);
            }
        });
    }
}
