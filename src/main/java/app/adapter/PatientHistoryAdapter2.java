/*
 * Shows one row per patient history type for a single Patient, mapping positions 0 to 5 to family,
 * birth, risk, surgical, LMP and other history. Each row's icon and title come from the type's
 * display name, and its body text comes from the patient's list for that type. Surgical entries
 * render as multi-line blocks with place and date fallbacks; every other type lists only history
 * names, one per line. The item count follows the number of HistoryType values, and a row click
 * passes the row's type to the listener.
 */
package app.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.clinic3.Patient;
import app.clinic3.PatientHistoryRecord;
import app.util.AppUtils;

import in.lanbemex.android.PatientHistoryActivity;
import in.lanbemex.android.R;
import com.github.ivbaranov.mli.MaterialLetterIcon;

import io.realm.RealmList;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PatientHistoryAdapter2 extends RecyclerView.Adapter<PatientHistoryAdapter2.HistoryViewHolder> {

    /**
     * The Patient whose per-type history lists fill the rows; the adapter only reads from it.
     */
    public final Patient historyRepository;
    public final OnHistoryClickListener listener;

    public PatientHistoryAdapter2(Patient historyRepository, OnHistoryClickListener listener) {
        this.historyRepository = historyRepository;
        this.listener = listener;
    }

    @Override
    public HistoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_patient_history_detail,
                parent, false); /* attachToRoot */

        return new HistoryViewHolder(view);
    }

    @Override
    public void onBindViewHolder(HistoryViewHolder holder, int position) {
        PatientHistoryActivity.HistoryType type = null;
        // The case order here fixes the order of the rows on screen.
        switch(position) {
            case 0:
                type = PatientHistoryActivity.HistoryType.FAMILY_HISTORY;
                break;
            case 1:
                type = PatientHistoryActivity.HistoryType.BIRTH_HISTORY;
                break;
            case 2:
                type = PatientHistoryActivity.HistoryType.RISK_HISTORY;
                break;
            case 3:
                type = PatientHistoryActivity.HistoryType.SURGICAL_HISTORY;
                break;
            case 4:
                type = PatientHistoryActivity.HistoryType.LMP_HISTORY;
                break;
            case 5:
                type = PatientHistoryActivity.HistoryType.OTHER_HISTORY;
                break;
        }

        // With initials on and a count of 2, the icon is drawn from the display name's initials
        // rather than its leading letters.
        holder.getIconView().setInitials(true);
        holder.getIconView().setInitialsNumber(2);
        holder.getIconView().setLetterSize(18);
        holder.getIconView().setLetter(type.getDisplayName());
        holder.getNameText().setText(type.getDisplayName());

        // Get History List
        RealmList<PatientHistoryRecord> detailsList = new RealmList<>();
        // The list starts as a new empty RealmList, so a type matched by none of these branches
        // falls through to the "no history" text.
        if(type == PatientHistoryActivity.HistoryType.FAMILY_HISTORY) {
            detailsList = historyRepository.getFamilyHistory();
        } else if(type == PatientHistoryActivity.HistoryType.BIRTH_HISTORY) {
            detailsList = historyRepository.getBirthHistory();
        } else if(type == PatientHistoryActivity.HistoryType.RISK_HISTORY) {
            detailsList = historyRepository.getRiskHistory();
        } else if(type == PatientHistoryActivity.HistoryType.SURGICAL_HISTORY) {
            detailsList = historyRepository.getSurgicalHistory();
        } else if(type == PatientHistoryActivity.HistoryType.LMP_HISTORY) {
            detailsList = historyRepository.getLmpHistory();
        } else if(type == PatientHistoryActivity.HistoryType.OTHER_HISTORY) {
            detailsList = historyRepository.getOtherHistory();
        }

        // Set list text
        if(detailsList.isEmpty()) {
            // An empty list replaces the whole body with the no-history message, whatever the
            // type.
            holder.getTextView().setText(holder.getTextView().getContext().getString(R.string.text_no_history_available));
        } else if(type == PatientHistoryActivity.HistoryType.SURGICAL_HISTORY) {
            // Each surgical record becomes three lines, and records are separated by a blank line.
            // For example, a record with no place and date 0 renders as "Surgery: <name>\nPlace:
            // Surgery place not set\nDate: Surgery date not set".
            List<String> detailsStrings = new ArrayList<>();
            for(PatientHistoryRecord detail : detailsList) {
                String info = "Surgery place not set";
                if(detail.getPlace() != null && !detail.getPlace().isEmpty()) {
                    info = detail.getPlace();
                }
                String dateString = "Surgery date not set";
                // A date of 0 means unset; any other value is formatted by AppUtils.formatIntDate.
                if(detail.getDate() != 0) {
                    dateString = AppUtils.formatIntDate(detail.getDate());
                }
                String detailsText = String.format(Locale.getDefault(),
                        "Surgery: %s\nPlace: %s\nDate: %s", detail.getHistory().getHistoryName(),
                        info, dateString);
                detailsStrings.add(detailsText);
            }
            holder.getTextView().setText(TextUtils.join("\n\n", detailsStrings));
        } else {
            List<String> detailsStrings = new ArrayList<>();
            // Non-surgical types show only the history names, joined with single newlines.
            for(PatientHistoryRecord detail : detailsList) {
                detailsStrings.add(detail.getHistory().getHistoryName());
            }
            holder.getTextView().setText(TextUtils.join("\n", detailsStrings));
        }

        // type is reassigned in the switch, so it is copied into an effectively final local before
        // the lambda can capture it.
        PatientHistoryActivity.HistoryType finalType = type;
        holder.itemView.setOnClickListener(v -> onHistoryClick(finalType, v));
    }

    @Override
    public int getItemCount() {
        // Row count comes from the enum, so adding a type to HistoryType adds a row, which the
        // switch above must then map.
        return PatientHistoryActivity.HistoryType.values().length;
    }

    private void onHistoryClick(PatientHistoryActivity.HistoryType type, View v) {
        listener.onHistoryClick(type);
    }

    /**
     * Holds the icon, title and body views of one history row.
     */
    public static class HistoryViewHolder extends RecyclerView.ViewHolder {
        public final MaterialLetterIcon iconView;
        public final TextView nameText;
        public final TextView textView;

        public HistoryViewHolder(View v) {
            super(v);
            iconView = v.findViewById(R.id.iconPatientHistoryDetail);
            nameText = v.findViewById(R.id.textPatientHistoryDetailName);
            textView = v.findViewById(R.id.textPatientHistoryDetailText);
        }

        public MaterialLetterIcon getIconView() {
            return iconView;
        }

        public TextView getNameText() {
            return nameText;
        }

        public TextView getTextView() {
            return textView;
        }
    }

    /**
     * Receives the HistoryType of the tapped row.
     */
    public interface OnHistoryClickListener {
        void onHistoryClick(PatientHistoryActivity.HistoryType type);
    }
}
