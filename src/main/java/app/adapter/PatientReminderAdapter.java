/*
 * Lists patients for payment reminders, one row per PatientReminderItem, showing an avatar or
 * initials, the name, an outstanding amount and when a reminder was last sent. The selected flag
 * lives in each PatientReminderItem rather than in the row's checkbox, so the selection survives
 * view recycling and binding simply copies it to the checkbox. Tapping a row toggles that flag and
 * notifies the listener, unless the patient has no usable mobile number, in which case a dialog is
 * shown and nothing changes. The avatar is decoded from a stored file when the patient has a
 * location record; any read or decode failure falls back to the initials icon.
 */
package app.adapter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.imageview.ShapeableImageView;

import app.clinic2.FileManager;
import app.clinic3.AppointmentReminder;
import app.clinic3.Patient;
import app.clinic3.VisitRecord;
import app.data.RealmController;
import app.util.AppUtils;

import in.lanbemex.android.R;
import in.lanbemex.android.helper.LanbeMexException;
import com.github.ivbaranov.mli.MaterialLetterIcon;

import java.io.FileInputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class PatientReminderAdapter extends RecyclerView.Adapter<PatientReminderAdapter.PatientReminderViewHolder> {

    /**
     * Caller-owned list; each entry carries its own checked state, which the listener can read
     * after a toggle.
     */
    public final ArrayList<PatientReminderItem> items;
    public final PatientReminderListener clickListener;

    public PatientReminderAdapter(final ArrayList<PatientReminderItem> items, PatientReminderListener listener) {
        this.items = items;
        clickListener = listener;
    }

    @Override
    public PatientReminderAdapter.PatientReminderViewHolder onCreateViewHolder(ViewGroup parent,
                                                                               int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_patient_reminder, parent, false);
        return new PatientReminderAdapter.PatientReminderViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final PatientReminderAdapter.PatientReminderViewHolder holder, int position) {
        final int itemPosition = position;
        final PatientReminderItem item = items.get(itemPosition);
        final VisitRecord entry = item.getPatient();
        final Patient patientItem = entry.getPatientRecord();
        final AppointmentReminder paymentItem = entry.getPaymentRecord();
        // Set when an image file is expected but cannot be read or decoded, sending the row to the
        // initials branch below.
        boolean isDefaultProfileImageUsed = false;

        // Debug message that is built but never logged
        new StringBuilder().append("onBindViewHolder: position: ").append(itemPosition);

        if (patientItem.getLocation() != null) {
            try {
                FileManager fManager = FileManager.getInstance();
                String imagePath = fManager.getFilePath(holder.avatar.getContext(), patientItem.getLocation().getFileName());
                Bitmap profileImageBitmap;

                BitmapFactory.Options options = new BitmapFactory.Options();
                // RGB_565 stores 2 bytes per pixel instead of the 4 of ARGB_8888, halving memory
                // per avatar at the cost of transparency.
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                FileInputStream fileIn = new FileInputStream(imagePath);
                // decodeStream returns null if the file is not a decodable image. That null falls
                // back to the initials icon below.
                profileImageBitmap = BitmapFactory.decodeStream(fileIn, null, options);
                fileIn.close();

                if (profileImageBitmap == null) {
                    isDefaultProfileImageUsed = true;
                } else {
                    // Both visibilities are set explicitly because a recycled holder may still
                    // show the initials icon from an earlier patient.
                    holder.avatar.setImageBitmap(profileImageBitmap);
                    holder.avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    holder.avatar.setVisibility(View.VISIBLE);
                    holder.letterIcon.setVisibility(View.GONE);
                }
            } catch (IOException e) {
                e.printStackTrace();
                isDefaultProfileImageUsed = true;
            }
        }
        // Covers both cases: no location record at all, or a location whose image could not be
        // used.
        if (patientItem.getLocation() == null || isDefaultProfileImageUsed) {
            holder.letterIcon.setInitials(true);
            // The icon shows up to two initials taken from the patient name instead of a single
            // letter.
            holder.letterIcon.setInitialsNumber(2);
            holder.letterIcon.setLetterSize(18);
            holder.letterIcon.setLetter(patientItem.getPatientName());
            holder.avatar.setVisibility(View.GONE);
            holder.letterIcon.setVisibility(View.VISIBLE);
        }

        holder.nameText.setText(patientItem.getPatientName());
        // Copied from the item, not kept in the view, so a recycled checkbox never shows another
        // patient's selection.
        holder.checkBox.setChecked(PatientReminderItem.isItemChecked(item));

        // Prints at most two decimals and drops trailing zeros: 1250.5 gives "1250.5", 3.456 gives
        // "3.46", 7.0 gives "7".
        final NumberFormat formatter = new DecimalFormat("##.##");
        // The text placed between "Outstanding" and the amount is the configured doctor's
        // getAddress value.
        holder.outstandingText.setText(String.format(Locale.getDefault(), "Outstanding %s %s",
                RealmController.getInstance().getConfig().getDoctor().getAddress(),
                formatter.format(entry.getClinicRecord().getNewBalance())));

        if (paymentItem == null) {
            holder.reminderSentText.setText(R.string.text_no_reminder_sent);
        } else {
            // The timestamp is treated as epoch milliseconds by new Date(long).
            holder.reminderSentText.setText(String.format(Locale.getDefault(),
                    "Reminder Sent On: %s",
                    AppUtils.formatDateTime(new Date(paymentItem.getTimestamp()))
            ));
        }
        // The lambda captures this bind's holder and item, so a click always toggles the item
        // currently shown in the row.
        holder.itemView.setOnClickListener(view -> onItemClick(entry, holder, item, view));
    }

    /**
     * Both a null number and the string "0" count as missing; such a tap only shows a dialog and
     * leaves the item unchanged.
     */
    private void onItemClick(final VisitRecord entry, final PatientReminderViewHolder holder,
                             final PatientReminderItem p, final View v) {
        // Patients without a mobile number cannot be selected
        if (entry.getPatientRecord().getMobileNumber() == null || entry.getPatientRecord()
                .getMobileNumber()
                .equalsIgnoreCase("0")) {
            new AlertDialog.Builder(holder.checkBox.getContext(), R.style.CustomDialogStyle)
                    .setTitle(R.string.app_name).setMessage(R.string.text_error_no_mobile)
                    .setPositiveButton(R.string.action_close, null).create().show();
        } else {
            // The stored flag is flipped first and the checkbox then mirrors it, so the item stays
            // the source of truth and the listener sees the new state.
            PatientReminderItem.setItemChecked(p, !PatientReminderItem.isItemChecked(p));
            holder.checkBox.setChecked(PatientReminderItem.isItemChecked(p));
            // A null listener is allowed; the toggle still happens without notification.
            if (clickListener != null) {
                clickListener.onCheckChanged(p);
            }
        }
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    public interface PatientReminderListener {
        void onCheckChanged(final PatientReminderItem item);
    }

    public static class PatientReminderViewHolder extends RecyclerView.ViewHolder {
        public CheckBox checkBox;
        public MaterialLetterIcon letterIcon;
        public ShapeableImageView avatar;

        public TextView nameText;
        public TextView outstandingText;
        public TextView reminderSentText;

        public PatientReminderViewHolder(@NonNull View view) {
            super(view);
            checkBox = view.findViewById(R.id.checkBoxPatientReminder);
            letterIcon = view.findViewById(R.id.materialIconPatient);
            avatar = view.findViewById(R.id.imageViewPatientAvatar);
            nameText = view.findViewById(R.id.textViewPatientName);
            outstandingText = view.findViewById(R.id.textViewOutstandingPayment);
            reminderSentText = view.findViewById(R.id.textViewReminderSMSSent);
        }

        @NonNull
        @Override
        public String toString() {
            // Appends the shown name so a logged holder can be identified.
            return super.toString() + " '" + nameText.getText() + "'";
        }
    }

    /**
     * Pairs a VisitRecord with its selection flag; the static helpers read and write that flag for
     * the adapter.
     */
    public static class PatientReminderItem {
        public VisitRecord patient;
        public boolean checked;

        public PatientReminderItem(final VisitRecord p, final boolean isChecked) {
            this.patient = p;
            this.checked = isChecked;
        }

        /**
         * Returns the value just assigned, which is the new state.
         */
        public static boolean setItemChecked(final PatientReminderItem p, final boolean bool) {
            return p.checked = bool;
        }

        public static boolean isItemChecked(final PatientReminderItem p) {
            return p.checked;
        }

        public VisitRecord getPatient() {
            return this.patient;
        }

        public boolean isChecked() {
            return this.checked;
        }
    }
}
