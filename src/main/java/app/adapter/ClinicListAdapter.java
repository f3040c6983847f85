/*
 * Shows each clinic from a Realm query as a card in a RecyclerView. onBindViewHolder fills the
 * name, initials, phone (or a prompt to add one), address, status chips and sync tint, and wires
 * three actions. Share fetches a message asynchronously and falls back to a locally built one on
 * failure. The QR button opens the clinic's share page. Tapping the card opens the details screen
 * in read-only mode, except for a teleconsultation clinic with no server id, which shows a sync
 * prompt instead. Every visibility and listener is set again on each bind, because a recycled row
 * keeps whatever its previous clinic left behind.
 */
package app.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.recyclerview.widget.RecyclerView;

import app.clinic2.ReminderTemplates.ConsultationType;

import app.clinic3.Clinic;
import app.clinic3.Doctor;

import app.data.RealmController;

import app.util.AppUtils;

import androidx.core.app.ShareCompat;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;

import in.lanbemex.android.ClinicDetailsActivity;
import in.lanbemex.android.R;
import in.lanbemex.android.firebase.SyncFirestoreJobService;
import com.github.ivbaranov.mli.MaterialLetterIcon;

import io.realm.RealmResults;

import java.util.Locale;

import androidx.core.widget.ImageViewCompat;

public class ClinicListAdapter extends RecyclerView.Adapter<ClinicListAdapter.ClinicViewHolder> {
    /**
     * The live query result that backs the list. A null value is treated as an empty list.
     */
    public final RealmResults<Clinic> clinics;
    /**
     * Used to inflate chips, to build dialogs and to start the details screen for a result.
     */
    public final Activity activity;

    public ClinicListAdapter(Activity activity, RealmResults<Clinic> clinics) {
        this.activity = activity;
        this.clinics = clinics;
    }

    @Override
    public void onBindViewHolder(@NonNull ClinicViewHolder holder, int position) {
        Clinic clinic = clinics.get(position);
        // The icon shows up to two initials taken from the display name, at a letter size of 18.
        holder.letterIcon.setInitials(true);
        holder.letterIcon.setInitialsNumber(2);
        holder.letterIcon.setLetterSize(18);
        holder.letterIcon.setLetter(clinic.getDisplayName());
        holder.nameText.setText(clinic.getDisplayName());
        // A null or empty phone number shows a hint string instead, so the row is never blank.
        if (clinic.getPhoneNumber() != null && clinic.getPhoneNumber().length() > 0) {
            holder.phoneText.setText(clinic.getPhoneNumber());
        } else {
            holder.phoneText.setText(activity.getResources().getString(R.string.note_add_clinic_phone));
        }
        if (clinic.getAddress() != null && clinic.getAddress().length() > 0) {
            holder.addressText.setText(clinic.getAddress());
            holder.placeIcon.setVisibility(View.VISIBLE);
            holder.addressText.setVisibility(View.VISIBLE);
        } else {
            // Views are recycled, so this branch hides the views and the other branch shows them
            // again for later clinics that have an address.
            holder.placeIcon.setVisibility(View.GONE);
            holder.addressText.setVisibility(View.GONE);
        }

        addChips(holder, clinic);

        // The sync icon always stays visible. Only its tint changes: the dark primary color marks
        // a clinic whose audit info says it is not synced, and the divider color covers both
        // synced clinics and clinics with no audit info.
        holder.syncIcon.setVisibility(View.VISIBLE);
        if (clinic.getAuditInfo() != null && !clinic.getAuditInfo().isSynced()) {
            ImageViewCompat.setImageTintList(holder.syncIcon, ColorStateList.valueOf(androidx.core.content.ContextCompat.getColor(holder.syncIcon.getContext(), R.color.colorPrimaryDark)));
        } else {
            ImageViewCompat.setImageTintList(holder.syncIcon, ColorStateList.valueOf(androidx.core.content.ContextCompat.getColor(holder.syncIcon.getContext(), R.color.colorDivider)));
        }
        // The QR button needs a server id and online booking enabled. Like the address views, it
        // is hidden here and made visible again on rebind for eligible clinics.
        if (clinic.getAuditInfo() == null || (clinic.getAuditInfo().getFirestoreId() == null || !clinic.isOnlineAppointmentEnabled()))
            holder.printButton.setVisibility(View.GONE);
        else
            holder.printButton.setVisibility(View.VISIBLE);
        // The spinner is reset to hidden so that a reused row does not keep the loading state from
        // an earlier share.
        holder.progressBar.hide();
        // While the share message loads, the button is hidden and the spinner shown. Both
        // callbacks undo this before opening the chooser, so the button comes back whether the
        // fetch succeeds or fails.
        holder.shareButton.setOnClickListener(view -> {
            Doctor settings = RealmController.getInstance().getDoctor();
            view.setVisibility(View.GONE);
            holder.progressBar.show();
            clinic.fetchShareMessage(settings)
                    .addOnSuccessListener(message -> {
                        holder.progressBar.hide();
                        view.setVisibility(View.VISIBLE);
                        new ShareCompat.IntentBuilder(view.getContext()).setType("text/plain").setText(message).startChooser();
                    }).addOnFailureListener(error -> {
                        holder.progressBar.hide();
                        view.setVisibility(View.VISIBLE);
                        // On failure, the text is built locally with a null second argument, so
                        // the user can still share something.
                        new ShareCompat.IntentBuilder(view.getContext()).setType("text/plain").setText(clinic.buildShareMessage(settings, null)).startChooser();
                    });
        });

        // Listeners are set again on every bind so that each one captures the clinic now in this
        // row.
        holder.printButton.setOnClickListener(v -> showQrDialog(clinic, v));
        holder.cardView.setOnClickListener(v -> {
            openClinicDetails(clinic, v);
        });
    }

    /**
     * Opens the details screen in read-only mode. A teleconsultation clinic with no server id is
     * stopped here, because it has not reached the server yet. Its dialog's OK button starts a
     * background sync, and nothing opens until the user taps again.
     */
    private void openClinicDetails(Clinic clinic, View v) {
        if (ConsultationType.TELECONSULTATION.name().equalsIgnoreCase(clinic.getClinicTypeOrDefault()) && (clinic.getAuditInfo() == null || clinic.getAuditInfo().getFirestoreId() == null)) {
            new AlertDialog.Builder(activity, R.style.CustomDialogStyle)
                    .setTitle(R.string.app_name)
                    .setMessage("Looks like this clinic is not yet synced with server, please connect to internet and try again.")
                    .setPositiveButton(R.string.action_ok, (dialog, which) -> {
                        SyncFirestoreJobService.runSyncAsync(activity);
                    })
                    .create().show();
            return;
        }
        Intent intent = new Intent(activity, ClinicDetailsActivity.class);
        Bundle args = new Bundle();
        args.putBoolean("ReadOnlyMode", true);
        // The clinic is identified to the details screen by its uploadedAt value under the key
        // "ClinicId".
        args.putLong("ClinicId", clinic.getUploadedAt());
        intent.putExtras(args);

        // Request code 101 lets the hosting activity's onActivityResult tell this return apart
        // from others.
        activity.startActivityForResult(intent, 101);
    }

    /**
     * Asks for confirmation before leaving the app. OK opens the clinic link followed by
     * "/share?clinicName=" and the display name. The name is URL-encoded, so "City Care" becomes
     * "City%20Care".
     */
    private void showQrDialog(Clinic clinic, View v) {
        Context context = v.getContext();
        new com.google.android.material.dialog.MaterialAlertDialogBuilder(context)
                .setIcon(R.drawable.ic_action_qr)
                .setTitle(R.string.text_print_share_qr)
                .setMessage(R.string.text_print_share_qr_clinic)
                .setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format(Locale.getDefault(),
                                "%s/share?clinicName=%s", clinic.buildClinicLink(null), Uri.encode(clinic.getDisplayName()))));
                        context.startActivity(intent);
                    }
                }).setNegativeButton(R.string.action_close, null)
                .create().show();
    }

    @Override
    @NonNull
    public ClinicViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The layout is inflated with attachToRoot false because the RecyclerView attaches the row
        // itself.
        View clinicView = LayoutInflater.from(parent.getContext()).inflate(R.layout.clinic_list_item, parent, false);
        return new ClinicViewHolder(clinicView);
    }

    /**
     * Rebuilds the chip row from scratch: an optional teleconsultation type chip, then an online
     * booking on/off chip, then a price chip, giving two or three chips. The chips are display
     * only, so each one is made non-focusable and non-clickable. The second argument to
     * boldMatchingText is the part of the label to emphasise.
     */
    public final void addChips(@NonNull ClinicViewHolder holder, Clinic clinic) {
        ChipGroup chipGroup = holder.tagGroup;
        // A recycled row still holds the chips of its previous clinic, so they are cleared before
        // any are added.
        chipGroup.removeAllViews();
        if (ConsultationType.TELECONSULTATION.name().equalsIgnoreCase(clinic.getClinicTypeOrDefault())) {
            final Chip chip = (Chip) activity.getLayoutInflater().inflate(R.layout.item_chip_choice, holder.tagGroup, false);
            chip.setChipIconResource(R.drawable.ic_clinic_black_24dp);
            chip.setText(AppUtils.boldMatchingText(String.format(Locale.getDefault(), "Type: %s", "Tele-Consultation"), "Tele-Consultation"));
            chip.setChipIconTintResource(R.color.colorPrimaryText);
            chip.setTextColor(androidx.core.content.ContextCompat.getColor(activity, R.color.colorPrimaryText));
            chipGroup.addView(chip);
            chip.setFocusable(false);
            chip.setClickable(false);
        }
        final Chip chip = (Chip) activity.getLayoutInflater().inflate(R.layout.item_chip_choice, holder.tagGroup, false);
        if (clinic.isOnlineAppointmentEnabled()) {
            chip.setChipIconResource(R.drawable.ic_web);
            chip.setText(AppUtils.boldMatchingText("Online Booking: On", " On"));
            chip.setChipIconTintResource(R.color.colorPrimaryText);
            chip.setTextColor(androidx.core.content.ContextCompat.getColor(activity, R.color.colorPrimaryText));
        } else {
            chip.setChipIconResource(R.drawable.ic_web);
            chip.setText(AppUtils.boldMatchingText("Online Booking: Off", " Off"));
            chip.setChipIconTintResource(R.color.colorPrimaryText);
            chip.setTextColor(androidx.core.content.ContextCompat.getColor(activity, R.color.colorPrimaryText));
        }
        chip.setFocusable(false);
        chip.setClickable(false);

        chipGroup.addView(chip);


        final Chip priceChip = (Chip) activity.getLayoutInflater().inflate(R.layout.item_chip_choice, holder.tagGroup, false);

        // Only an amount of exactly zero shows "Free". Any other amount is printed with two
        // decimals in the device locale, so 250 becomes "250.00", or "250,00" in a comma-decimal
        // locale.
        if (clinic.getOnlineBookingAmount() == 0.0) {
            priceChip.setChipIconResource(R.drawable.ic_action_payment);
            priceChip.setText(AppUtils.boldMatchingText("Booking Price: Free", "Free"));
            priceChip.setChipIconTintResource(R.color.colorPrimaryText);
            priceChip.setTextColor(androidx.core.content.ContextCompat.getColor(activity, R.color.colorPrimaryText));
        } else {
            String price = String.format(Locale.getDefault(), "%.2f", clinic.getOnlineBookingAmount());
            priceChip.setChipIconResource(R.drawable.ic_action_payment);
            priceChip.setText(AppUtils.boldMatchingText(String.format(Locale.getDefault(), "Booking Price: %s", price), price));
            priceChip.setChipIconTintResource(R.color.colorPrimaryText);
            priceChip.setTextColor(androidx.core.content.ContextCompat.getColor(activity, R.color.colorPrimaryText));
        }
        priceChip.setFocusable(false);
        priceChip.setClickable(false);
        chipGroup.addView(priceChip);
    }

    @Override
    public int getItemCount() {
        // Guards against a null result so that the RecyclerView sees zero rows instead of failing.
        return clinics != null ? clinics.size() : 0;
    }

    /**
     * Looks up each child view once when the row is created, so that binding only assigns values.
     */
    public static class ClinicViewHolder extends RecyclerView.ViewHolder {
        public final androidx.cardview.widget.CardView cardView;
        public final TextView nameText;
        public final TextView phoneText;
        public final TextView addressText;
        public final ChipGroup tagGroup;
        public final ImageView placeIcon;
        public final ImageView syncIcon;
        public final MaterialLetterIcon letterIcon;
        public final AppCompatImageButton shareButton;
        public final AppCompatImageButton printButton;
        public final ContentLoadingProgressBar progressBar;

        public ClinicViewHolder(View itemView) {
            super(itemView);
            this.cardView = itemView.findViewById(R.id.cardview_clinic);
            this.nameText = itemView.findViewById(R.id.txtCliniclistItemName);
            this.phoneText = itemView.findViewById(R.id.txtCliniclistPhoneNo);
            this.addressText = itemView.findViewById(R.id.txtClinicListAddress);
            this.tagGroup = itemView.findViewById(R.id.chipGroupClinicTags);
            this.placeIcon = itemView.findViewById(R.id.imageviewPlace);
            this.syncIcon = itemView.findViewById(R.id.imageViewFirebaseSync);
            this.letterIcon = itemView.findViewById(R.id.cliniclistLetterIcon);
            this.shareButton = itemView.findViewById(R.id.buttonShareClinicDetails);
            this.printButton = itemView.findViewById(R.id.buttonPrintClinicDetails);
            this.progressBar = itemView.findViewById(R.id.progressBarClinic);
        }
    }
}
