/*
 * Binds a RealmResults list of Patient rows into RecyclerView items that show a two-letter
 * initials icon, the name, an id line and a count of other family members. For each row,
 * onBindViewHolder looks up the patient's AppointmentGroup through the RealmController singleton.
 * It captures that group with the patient in a click lambda, so FamilyClickListener later receives
 * both objects as they were at bind time. The adapter keeps the results, listener and Context it
 * was given, and the Context supplies the localized family titles.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.clinic3.AppointmentGroup;
import app.clinic3.Patient;

import app.data.RealmController;

import in.lanbemex.android.R;
import com.github.ivbaranov.mli.MaterialLetterIcon;

import io.realm.RealmResults;

import java.util.Locale;

public class FamilyMemberListAdapter extends
        RecyclerView.Adapter<FamilyMemberListAdapter.FamilyViewHolder> {
    /**
     * Read by index in onBindViewHolder and by size in getItemCount. A null value makes the count
     * 0, so no row is ever bound.
     */
    public final RealmResults<Patient> families;
    public final FamilyClickListener listener;
    public final Context context;


    /**
     * Receives the tapped patient and the group found for it at bind time, which is null when the
     * lookup found nothing.
     */
    public interface FamilyClickListener {
        void onFamilyClick(Patient patient, AppointmentGroup appointmentGroup);
    }

    public FamilyMemberListAdapter(Context context, RealmResults<Patient> realmResults,
                                   FamilyClickListener clickListener) {
        this.context = context;
        this.families = realmResults;
        this.listener = clickListener;
    }

    private void onFamilyItemClick(Patient patient, AppointmentGroup familyGroup, View view) {
        listener.onFamilyClick(patient, familyGroup);
    }

    @Override
    public void onBindViewHolder(FamilyViewHolder familyViewHolder, int i) {
        final Patient patient = families.get(i);
        familyViewHolder.letterIcon.setInitials(true);
        familyViewHolder.letterIcon.setInitialsNumber(2);
        familyViewHolder.letterIcon.setLetterSize(18);
        familyViewHolder.letterIcon.setLetter(patient.getPatientName());
        familyViewHolder.nameText.setText(patient.getPatientName());
        // A stored mobile value of "0" means no number, so the suffix is dropped. For example,
        // updated-at value 42, gender F and mobile "0" give "# 42 | F", while a real number
        // appends " | " and the number.
        String mobileText = patient.getMobileNumber().equalsIgnoreCase("0") ? "" : " | " +
                patient.getMobileNumber();
        familyViewHolder.idText.setText(String.format(
                Locale.getDefault(), "# %d | %s%s", patient.getUpdatedAtValue(), patient.getGender(), mobileText));
        // getFamilyId is the AppointmentGroup id. When no group is found, the count is
        // hidden and the listener receives null.
        final AppointmentGroup familyGroup = RealmController.getInstance().getFamilyGroupById(patient.getFamilyId());
        if (familyGroup != null && familyGroup.getAppointments().size() > 1) {
            // The group size includes this patient, so the others number size minus one. For
            // example, a size of 4 shows "+3" with the plural title. A size of 2 shows "+1"
            // with the singular title, and sizes below 2 hide the count.
            int familyCount = familyGroup.getAppointments().size();
            if (familyCount <= 2)
                familyViewHolder.familyCountText.setText(String.format(Locale.getDefault(),
                        "+1 %s",
                        context.getString(R.string.title_family_member)));
            else
                familyViewHolder.familyCountText.setText(String.format(Locale.getDefault(),
                        "+%d %s",
                        familyCount - 1, context.getString(R.string.title_family_members)));
            // Visibility is set in both branches because a recycled holder may still carry the
            // count state of the row it showed before.
            familyViewHolder.familyCountText.setVisibility(View.VISIBLE);
        } else
            familyViewHolder.familyCountText.setVisibility(View.GONE);

        // The lambda captures this bind's patient and group, so a tap reports them without another
        // lookup.
        familyViewHolder.itemView.setOnClickListener (view -> onFamilyItemClick(patient, familyGroup, view));

    }

    @Override
    public FamilyMemberListAdapter.FamilyViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // attachToRoot is false because RecyclerView adds the item view to the parent itself.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(
                R.layout.family_patient_list_item, viewGroup, false);
        FamilyMemberListAdapter.FamilyViewHolder viewHolder = new FamilyViewHolder(view);
        return viewHolder;
    }

    @Override
    public int getItemCount() {
        return this.families != null ? this.families.size() : 0;
    }

    /**
     * Looks up the row's child views once when the item is created, so each bind only sets their
     * contents.
     */
    public static class FamilyViewHolder extends RecyclerView.ViewHolder {
        public final View itemView;
        public final MaterialLetterIcon letterIcon;
        public final TextView nameText;
        public final TextView idText;
        public final TextView familyCountText;

        public FamilyViewHolder(View view) {
            super(view);
            this.itemView = view;
            this.letterIcon = (MaterialLetterIcon) view
                    .findViewById(R.id.listLetterIcon);
            this.nameText = (TextView) view
                    .findViewById(R.id.textViewPatientName);
            this.idText = (TextView) view.findViewById(R.id.textViewPatientId);
            this.familyCountText = (TextView) view.findViewById(R.id.textViewFamilyCount);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + this.nameText.getText() + "'";
        }
    }
}
