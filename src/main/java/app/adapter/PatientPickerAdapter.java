/*
 * Lists patients for picking in up to three sections: suggested matches, the main patient list,
 * and an optional trailing add-patient row. getItemCount lays the sections out and stores where
 * each one starts in the three index fields. onBindViewHolder reads those fields to decide which
 * list a position maps to, so binding relies on getItemCount having run first. Each patient row
 * shows a decoded avatar file or, failing that, letter initials. A tap hands the patient to the
 * PatientSelectListener, or null for the add row.
 */
package app.adapter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.clinic2.FileManager;
import app.clinic3.Patient;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.imageview.ShapeableImageView;

import in.lanbemex.android.R;
import in.lanbemex.android.helper.LanbeMexException;
import com.github.ivbaranov.mli.MaterialLetterIcon;

import io.realm.RealmResults;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Locale;

public class PatientPickerAdapter extends RecyclerView.Adapter<PatientPickerAdapter.PatientViewHolder> {

    public final RealmResults<Patient> patients;
    public final RealmResults<Patient> suggestedPatients;
    public final PatientSelectListener listener;
    public final boolean showAddItem;
    public final String query;
    /**
     * Start positions of each section; -1 means getItemCount has not laid that section out.
     */
    public int suggestedHeaderIndex = -1;
    public int patientsHeaderIndex = -1;
    public int addPatientIndex = -1;


    public PatientPickerAdapter(RealmResults<Patient> suggestedPatients, RealmResults<Patient> patients, boolean showAddItem, String query, PatientSelectListener listener) {
        this.suggestedPatients = suggestedPatients;
        this.patients = patients;
        this.listener = listener;
        this.showAddItem = showAddItem;
        this.query = query;
    }

    /**
     * Passes the tapped patient straight to the listener.
     */
    private void onPatientClicked(Patient patient, View view) {
        listener.onPatientSelected(patient);
    }

    @NonNull
    @Override
    public PatientViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_patient_picker, parent, false);
        return new PatientViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull PatientViewHolder holder, int position) {

        // Rows are recycled, so visibility changed by an earlier bind (a hidden row, a shown
        // header, a hidden id line) is reset before this position is drawn.
        holder.itemView.setVisibility(View.VISIBLE);
        holder.listHeader.setVisibility(View.GONE);
        holder.idText.setVisibility(View.VISIBLE);
        Patient p = null;
        // The add row is tested first because its index lies after patientsHeaderIndex; tested
        // later, it would fall into the patients branch and index past the end of that list.
        if (position == addPatientIndex) {
            holder.nameText.setText(R.string.text_add_patient);
            holder.letterIcon.setInitials(true);
            holder.letterIcon.setInitialsNumber(2);
            holder.letterIcon.setLetterSize(18);
            holder.letterIcon.setLetter("*");
            holder.avatarImage.setVisibility(View.GONE);
            holder.letterIcon.setVisibility(View.VISIBLE);
            // A blank or whitespace-only query hides the second line; otherwise it reads, for
            // example, "Add 'Ann'".
            if (query.trim().isEmpty())
                holder.idText.setVisibility(View.GONE);
            else
                holder.idText.setText(String.format(Locale.getDefault(), "Add '%s'", query));
            holder.mobileText.setVisibility(View.GONE);
            holder.cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Null tells the listener that the add row was chosen rather than an existing
                    // patient.
                    listener.onPatientSelected(null);
                }
            });
        } else if (patientsHeaderIndex != -1 && position >= patientsHeaderIndex) {
            // Positions are offset by the section start: with 3 suggestions and 5 patients the
            // patients start at 3, so position 4 shows patients.get(1).
            p = patients.get(position - patientsHeaderIndex);
            // Only the first row of a section shows the header text, above that row's own patient.
            if (position == patientsHeaderIndex) {
                holder.listHeader.setVisibility(View.VISIBLE);
                if (query.isEmpty())
                    holder.listHeader.setText(R.string.text_show_all_patients);
                else
                    holder.listHeader.setText(String.format(Locale.getDefault(), "Searching For %s", query));
            }
        } else if (position >= suggestedHeaderIndex) {
            // Suggestions start at position 0, so the position indexes suggestedPatients directly.
            p = suggestedPatients.get(position);
            if (position == suggestedHeaderIndex) {
                holder.listHeader.setVisibility(View.VISIBLE);
                holder.listHeader.setText(R.string.text_suggested_matching_patients);
            }
        } else {
            holder.itemView.setVisibility(View.GONE);
            return;
        }
        if (p == null) return;
        boolean error = false;
        if (p.getLocation() != null) {
            try {
                String filePath = FileManager.getInstance().getFilePath(holder.avatarImage.getContext(), p.getLocation().getFileName());
                BitmapFactory.Options options = new BitmapFactory.Options();
                // RGB_565 stores 2 bytes per pixel instead of 4, halving the avatar's memory at
                // the cost of alpha and some colour depth.
                options.inPreferredConfig = Bitmap.Config.RGB_565;

                FileInputStream in = new FileInputStream(filePath);
                Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
                in.close();
                // A file that decodes to nothing is turned into an IOException so it takes the
                // same initials fallback as an unreadable file.
                if (bitmap == null) throw new IOException("Unable to decode avatar image");
                holder.avatarImage.setImageBitmap(bitmap);
                holder.avatarImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                holder.avatarImage.setVisibility(View.VISIBLE);
                holder.letterIcon.setVisibility(View.GONE);
            } catch (IOException e) {
                e.printStackTrace();
                error = true;
            }
        }
        // Initials are shown when there is no stored image or loading it failed; up to two letters
        // are taken from the patient name.
        if (p.getLocation() == null || error) {
            holder.letterIcon.setInitials(true);
            holder.letterIcon.setInitialsNumber(2);
            holder.letterIcon.setLetterSize(18);
            holder.letterIcon.setLetter(p.getPatientName());
            holder.avatarImage.setVisibility(View.GONE);
            holder.letterIcon.setVisibility(View.VISIBLE);
        }
        holder.nameText.setText(p.getPatientName());
        // The second line reads like "# 42 | Female", using getUpdatedAtValue as the shown number.
        holder.idText.setText(String.format(Locale.getDefault(), "# %d | %s", p.getUpdatedAtValue(), p.getGender()));
        // A stored mobile number of "0" hides the mobile line.
        if (p.getMobileNumber().equalsIgnoreCase("0")) {
            holder.mobileText.setVisibility(View.GONE);
        } else {
            holder.mobileText.setText(p.getMobileNumber());
            holder.mobileText.setVisibility(View.VISIBLE);
        }
        // p is reassigned above, so a final copy is needed for the lambda to capture it.
        final Patient selected = p;
        holder.cardView.setOnClickListener(view -> onPatientClicked(selected, view));
    }


    @Override
    public int getItemCount() {
        // Records where each section starts: suggestions, then patients, then the add item
        int items = 0;
        // Suggestions are laid out only when there is no search query and at least one suggestion
        // exists; they always start at 0.
        if (query.isEmpty() && suggestedPatients != null && suggestedPatients.size() > 0) {
            suggestedHeaderIndex = 0;
            items += suggestedPatients.size();
        }
        // Example: 3 suggestions, 5 patients and the add row give patients at 3, the add row at 8
        // and a count of 9.
        if (patients.size() > 0) {
            patientsHeaderIndex = items;
            items += patients.size();
        }
        if (showAddItem) {
            addPatientIndex = items;
            items += 1;
        }
        return items;
    }

    /**
     * Looks up the row's child views once per inflated layout so each bind reuses them.
     */
    public static class PatientViewHolder extends RecyclerView.ViewHolder {

        public final MaterialCardView cardView;
        public final TextView nameText;
        public final TextView idText;
        public final TextView listHeader;
        public final ShapeableImageView avatarImage;
        public final MaterialLetterIcon letterIcon;
        public final TextView mobileText;

        public PatientViewHolder(@NonNull View itemView) {
            super(itemView);
            cardView = itemView.findViewById(R.id.cardViewPatient);
            letterIcon = itemView.findViewById(R.id.listLetterIcon);
            avatarImage = itemView.findViewById(R.id.imageViewPatientAvatar);
            listHeader = itemView.findViewById(R.id.textViewListHeader);
            nameText = itemView.findViewById(R.id.textViewPatientName);
            idText = itemView.findViewById(R.id.textViewPatientId);
            mobileText = itemView.findViewById(R.id.textViewMobileNo);
        }
    }

    /**
     * Receives the chosen patient, or null when the add row is tapped.
     */
    public interface PatientSelectListener {
        void onPatientSelected(Patient patient);
    }
}
