/*
 * Binds a list of Firestore document snapshots to patient cards, looking each one up in the local
 * Realm store by its "patientId" field. Name, id, phone, last visit and diagnosis come from the
 * Realm Patient, while the snapshot supplies queue state (visitDate, visitTime, isVisited). Rows
 * whose patient is not in Realm become a tap-to-refresh placeholder, and labels differ for doctor
 * and non-doctor users through AppUtils.isDoctor(). Button and text taps become
 * PatientListFragment.PatientAction values passed to the single PatientActionListener; calling and
 * SMS are handled here directly, and the expand button toggles the card's sections through
 * setExpanded.
 */
package app.adapter;


import com.google.firebase.firestore.DocumentSnapshot;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.imageview.ShapeableImageView;

import app.clinic.PatientListFragment;

import app.clinic3.Patient;
import app.clinic3.Visit;

import app.data.RealmController;

import in.lanbemex.android.R;
import com.github.ivbaranov.mli.MaterialLetterIcon;

import io.realm.RealmResults;
import io.realm.Sort;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import app.util.AppUtils;

/**
 * Patient list adapter driven by DocumentSnapshot rows; each row is matched to a local Realm Patient
 * through its "patientId" field.
 */
public class PatientListAdapter4 extends RecyclerView.Adapter<PatientListAdapter4.PatientViewHolder> {

    /**
     * Rows in display order, where the position also gives the queue number. A null list is shown
     * as empty by getItemCount.
     */
    public final List<DocumentSnapshot> patients;
    public final PatientActionListener listener;

    public interface PatientActionListener {
        /**
         * Single sink for row actions. The patient is null for ACTION_REFRESH_LIST, which comes
         * from a row whose patient is missing from Realm.
         */
        void onPatientAction(Patient patient, DocumentSnapshot firestorePatient, PatientListFragment.PatientAction action);
    }

    public PatientListAdapter4(List<DocumentSnapshot> patients, PatientActionListener listener) {
        this.patients = patients;
        this.listener = listener;
    }

    @NonNull
    @Override
    public PatientViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.patientlist_item, parent, false);
        return new PatientViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull PatientViewHolder holder, int position) {
        DocumentSnapshot firestorePatient = patients.get(position);
        // A row without "patientId" has the holder's previous contents cleared and is otherwise
        // left unbound.
        String firestoreId = firestorePatient.getString("patientId");
        if (firestoreId == null) {
            clearHolder(holder);
            return;
        }
        // A null result means the patient has not yet been downloaded into the local Realm store.
        Patient patient = RealmController.getInstance().getPatientByFirestoreId(firestoreId);

        if (patient == null) {
            clearHolder(holder);
            // The placeholder text replaces the cleared name and is the only tappable part of the
            // row. Its tap asks the listener to refresh the list, passing a null patient.
            holder.nameText.setText("Patient Not Downloaded, Tap to refresh list.");
            holder.nameText.setOnClickListener(v -> onRefreshClick(patient, firestorePatient, v));
            return;
        }

        // Missing snapshot fields fall back to 0 or false. The Long values are narrowed to int for
        // the comparison with Visit dates below.
        int visitDate = AppUtils.firstNonNull(firestorePatient.getLong("visitDate"), 0).intValue();
        int visitTime = AppUtils.firstNonNull(firestorePatient.getLong("visitTime"), 0).intValue();
        boolean isVisited = AppUtils.firstNonNull(firestorePatient.getBoolean("isVisited"), false);

        Context context = holder.cardView.getContext();

        holder.callButton.setVisibility(View.VISIBLE);
        // Call and SMS are made visible on every matched row because clearHolder hides them, and a
        // recycled holder may come from a placeholder row.
        holder.callButton.setOnClickListener(v -> onCallClick(patient, v));

        holder.smsButton.setVisibility(View.VISIBLE);
        holder.smsButton.setOnClickListener(v -> onSendSmsClick(patient, v));

        // One listener instance for the letter icon, which opens the patient just as the name, id
        // and phone taps do.
        View.OnClickListener clickListener = v -> onAvatarClick(patient, firestorePatient, v);

        // the letter icon shows the position in the list
        holder.letterIcon.setLettersNumber(2);
        holder.letterIcon.setLetterSize(18);
        // Position 0 shows "01" and position 8 shows "09". From position 99 on, the number has
        // three digits, as in "100".
        String queueNumber = String.format(Locale.getDefault(), "%02d", position + 1);
        holder.letterIcon.setLetter(queueNumber);
        holder.letterIcon.setOnClickListener(clickListener);
        // The avatar image is never shown in this list; the letter icon always takes its place.
        holder.avatar.setVisibility(View.GONE);
        holder.letterIcon.setVisibility(View.VISIBLE);

        holder.addGroupButton.setVisibility(View.GONE);
        holder.overflowButton.setVisibility(View.GONE);

        holder.printRxButton.setVisibility(View.VISIBLE);
        holder.printRxButton.setOnClickListener(v -> onPrintRxClick(patient, firestorePatient, v));

        holder.newVisitButton.setVisibility(View.VISIBLE);
        // Doctors get a new-visit label and other users an add-to-queue label. Both fire
        // ACTION_ADD_VISIT, so the listener decides what the action means.
        if (AppUtils.isDoctor())
        holder.newVisitButton.setText(R.string.action_new_visit);
        else holder.newVisitButton.setText(R.string.text_add_to_queue);
        holder.newVisitButton.setOnClickListener(v -> onAddVisitClick(patient, firestorePatient, v));
        holder.paymentButton.setVisibility(View.VISIBLE);
        holder.paymentButton.setOnClickListener(v -> onPaymentClick(patient, firestorePatient, v));

        holder.photosButton.setVisibility(View.VISIBLE);
        // The same button opens documents for doctors and an appointment for other users, each
        // with its own action.
        if (AppUtils.isDoctor()) {
            holder.photosButton.setText(R.string.action_view_documents);
            holder.photosButton.setOnClickListener(v -> onDocumentsClick(patient, firestorePatient, v));
        }
        else {
            holder.photosButton.setText(R.string.text_appointment);
            holder.photosButton.setOnClickListener(v -> onAppointmentClick(patient, firestorePatient, v));
        }

        // patient name
        holder.nameText.setText(patient.getPatientName());

        String patientAge = patient.formatAge(context);

        // patient id
        String idFormat;
        // A non-zero indexed id is shown as "UID"; otherwise the patient's updated-at value is
        // shown as "ID". For indexed id 42, gender "M" and age "30", the line reads "UID: 42 | M |
        // 30". With a null or empty age, the last part and its separator are left out.
        if (patient.getFirebaseIndexedId() != 0L) {
            idFormat = "UID: %d";
            holder.idText.setText(String.format(Locale.getDefault(), "%s | %s%s", String.format(Locale.getDefault(), idFormat, patient.getFirebaseIndexedId()),
                    patient.getGender(), patientAge == null || patientAge.isEmpty() ? "" : " | " + patientAge));
        } else {
            idFormat = "ID: %d";
            holder.idText.setText(String.format(Locale.getDefault(), "%s | %s%s", String.format(Locale.getDefault(), idFormat, patient.getUpdatedAtValue()),
                    patient.getGender(), patientAge == null || patientAge.isEmpty() ? "" : " | " + patientAge));
        }

        // phone number
        String phone = patient.getMobileNumber();
        // "0" stands for no number on record. The phone line is hidden, and the call and SMS
        // handlers refuse with a toast.
        if (phone.equalsIgnoreCase("0")) {
            holder.mobileText.setVisibility(View.GONE);
        } else {
            if (AppUtils.isDoctor()) {
                holder.mobileText.setText(patient.getMobileNumber());
            }
            else {
                // keep only the first two and last four digits visible
                String maskedPhone = patient.getMobileNumber().replaceAll("\\b(\\d{2})\\d+(\\d{4})", "$1*******$2");
                holder.mobileText.setText(maskedPhone);
            }
            holder.mobileText.setVisibility(View.VISIBLE);
        }

        // Name, id and phone taps all open the patient; tapping the phone text does not dial it.
        holder.nameText.setOnClickListener(v -> onNameClick(patient, firestorePatient, v));
        holder.idText.setOnClickListener(v -> onPatientIdClick(patient, firestorePatient, v));
        holder.mobileText.setOnClickListener(v -> onDetailsClick(patient, firestorePatient, v));

        // last visited
        Visit lastVisit = patient.getPrescriptionList().where()
                .sort(new String[]{"visitDate", "visitTime"},
                        new Sort[]{Sort.DESCENDING, Sort.DESCENDING})
                .findFirst();

        if (lastVisit != null) {
            holder.lastVisitText.setTypeface(null, Typeface.ITALIC);
            // Accent colour marks a last visit on or after the snapshot's visitDate, and secondary
            // text colour marks an earlier one. For non-doctors this colour is overwritten below.
            if (lastVisit.getVisitDate() < visitDate) {
                holder.lastVisitText.setTextColor(ContextCompat.getColor(context, R.color.colorSecondaryText));
            } else {
                holder.lastVisitText.setTextColor(ContextCompat.getColor(context, R.color.colorAccent));
            }
            int lastVisitDate = lastVisit.getVisitDate();
            Calendar calendar = Calendar.getInstance();
            // Both dates are compared as AppUtils int dates. Equal values give the today label, a
            // difference of exactly 1 gives the yesterday label, and anything else is formatted
            // with AppUtils.formatIntDate.
            int today = AppUtils.dateToInt(calendar.getTime());
            String dateString;
            if (today == lastVisitDate) {
                dateString = context.getString(R.string.label_today);
            } else if (today - lastVisitDate == 1) {
                dateString = context.getString(R.string.label_yesterday);
            } else {
                dateString = AppUtils.formatIntDate(lastVisitDate);
            }
            // Doctors see the last visit date from Realm. Other users see only the snapshot's
            // isVisited flag, shown as "Visited" plus the today label, or an empty line.
            if (AppUtils.isDoctor())
                holder.lastVisitText.setText(String.format("✔ %s %s", context.getString(R.string.label_last_visited_on), dateString));
            else if (isVisited) {
                holder.lastVisitText.setTextColor(ContextCompat.getColor(context, R.color.colorAccent));
                holder.lastVisitText.setText(String.format(Locale.getDefault(), "✔  Visited %s", context.getString(R.string.label_today)));
            }
            else {
                holder.lastVisitText.setTextColor(ContextCompat.getColor(context, R.color.colorSecondaryText));
                holder.lastVisitText.setText("");
            }

            // The diagnosis summary is built only for doctors and stays empty otherwise, so
            // groupsText is cleared for non-doctors as well.
            StringBuilder diagnosis = new StringBuilder();
            if (AppUtils.isDoctor()) {
                if (patient.getPrescriptionList() != null && patient.getPrescriptionList().size() > 0) {
                    // Only visits with a non-empty diagnosis list qualify, newest first. The
                    // summary can therefore name a diagnosis from an older visit than the one
                    // shown as the last visit.
                    RealmResults<Visit> visitResult = patient.getPrescriptionList().where()
                            .isNotEmpty("diagnosisRealmList")
                            .sort(
                                    new String[]{"visitDate", "visitTime"},
                                    new Sort[]{Sort.DESCENDING, Sort.DESCENDING})
                            .findAll();
                    Visit lastVisitByDiagnosis = null;
                    if (!visitResult.isEmpty()) {
                        lastVisitByDiagnosis = visitResult.first();
                    }
                    if (lastVisitByDiagnosis != null) {
                        // lastVisitDate and dateString are reused here for the diagnosed visit.
                        // The last-visit text was already set above, so it does not change.
                        lastVisitDate = lastVisitByDiagnosis.getVisitDate();
                        if (today == lastVisitDate) {
                            dateString = context.getString(R.string.label_today);
                        } else if (today - lastVisitDate == 1) {
                            dateString = context.getString(R.string.label_yesterday);
                        } else {
                            dateString = AppUtils.formatIntDate(lastVisitDate);
                        }
                        // The resource string is the format pattern. It receives the name of that
                        // visit's first diagnosis and the visit's date label.
                        diagnosis.append(String.format(Locale.getDefault(), context.getString(R.string.text_diagnosis_recorded_on),
                                lastVisitByDiagnosis.getDiagnoses().first().getDiagnosisName(), dateString));
                    }
                }
            }

            holder.groupsText.setText(diagnosis.toString());
        } else {
            // With no visits at all, doctors get the last-visit label and an empty diagnosis line,
            // while other users get the visited-today state from the snapshot.
            if (AppUtils.isDoctor()) {
                holder.lastVisitText.setTextColor(ContextCompat.getColor(context, R.color.colorSecondaryText));
                holder.groupsText.setText("");
                holder.lastVisitText.setText(holder.groupsText.getContext().getString(R.string.label_last_visit_time));
            } else {
                if (isVisited) {
                    holder.lastVisitText.setTextColor(ContextCompat.getColor(context, R.color.colorAccent));
                    holder.lastVisitText.setText(String.format(Locale.getDefault(), "✔  Visited %s", context.getString(R.string.label_today)));
                }
                else {
                    holder.lastVisitText.setTextColor(ContextCompat.getColor(context, R.color.colorSecondaryText));
                    holder.lastVisitText.setText("");
                }
            }
        }

        holder.expandButton.setVisibility(View.VISIBLE);
        holder.addGroupButton.setVisibility(View.GONE);
        // A true argument collapses the card, so rows marked visited in the snapshot start
        // collapsed and all others start expanded.
        setExpanded(isVisited, holder);
    }

    /**
     * Undoes a previous bind's texts and tap targets and hides the action buttons, so a recycled
     * holder shows nothing and fires no action for another patient. The bind code makes these
     * buttons visible again for matched rows.
     */
    private void clearHolder(PatientViewHolder holder) {
        holder.nameText.setText("");
        holder.idText.setText("");
        holder.mobileText.setText("");
        holder.groupsText.setText("");
        holder.lastVisitText.setText("");
        holder.nameText.setOnClickListener(null);
        holder.idText.setOnClickListener(null);
        holder.mobileText.setOnClickListener(null);
        holder.letterIcon.setOnClickListener(null);
        holder.callButton.setVisibility(View.GONE);
        holder.smsButton.setVisibility(View.GONE);
        holder.printRxButton.setVisibility(View.GONE);
        holder.newVisitButton.setVisibility(View.GONE);
        holder.paymentButton.setVisibility(View.GONE);
        holder.photosButton.setVisibility(View.GONE);
    }

    /**
     * Passing the negated state makes setExpanded install a listener that holds the new state, so
     * each tap flips the card once.
     */
    private void onToggleExpandClick(boolean isExpanded, PatientViewHolder holder, View view) {
        setExpanded(!isExpanded, holder);
    }

    /**
     * Static, so it needs no adapter instance. Checks run in order: a device without telephony
     * gets a toast, then a "0" number gets a toast naming the patient. Only after both checks is
     * AppUtils.sendSms given a greeting that names the patient.
     */
    public static void onSendSmsClick(Patient patient, View v) {
        if (!AppUtils.hasSystemFeature(v.getContext(), PackageManager.FEATURE_TELEPHONY)) {
            Toast.makeText(v.getContext(), v.getContext().getString(R.string.msg_telephony_feature_missing), Toast.LENGTH_SHORT).show();
            return;
        }
        if (patient.getMobileNumber().equalsIgnoreCase("0")) {
            Toast.makeText(v.getContext(), v.getContext().getString(R.string.msg_mobile_number_missing) + " " + patient.getPatientName(), Toast.LENGTH_SHORT).show();
            return;
        }
        String message = "Hi " + patient.getPatientName() + ", ";

        AppUtils.sendSms(message, patient.getMobileNumber());
    }

    /**
     * Called only from the placeholder row, so the patient is always null here.
     */
    private void onRefreshClick(Patient patient, DocumentSnapshot firestorePatient, View view) {
        listener.onPatientAction(patient, firestorePatient, PatientListFragment.PatientAction.ACTION_REFRESH_LIST);
    }

    /**
     * Uses the same two guards as onSendSmsClick, in the same order, before handing the number to
     * AppUtils.dialNumber.
     */
    public static void onCallClick(Patient patient, View view) {
        if (!AppUtils.hasSystemFeature(view.getContext(), PackageManager.FEATURE_TELEPHONY)) {
            Toast.makeText(view.getContext(), view.getContext().getString(R.string.msg_telephony_feature_missing), Toast.LENGTH_SHORT).show();
            return;
        }

        if (patient.getMobileNumber().equalsIgnoreCase("0")) {
            Toast.makeText(view.getContext(), view.getContext().getString(R.string.msg_mobile_number_missing) + " " + patient.getPatientName(), Toast.LENGTH_SHORT).show();
            return;
        }

        AppUtils.dialNumber(patient.getMobileNumber());
    }

    /**
     * The name, letter icon, phone text and id each map to ACTION_VIEW_PATIENT through their own
     * handlers; the View argument is not used.
     */
    private void onNameClick(Patient patient, DocumentSnapshot firestorePatient, View view) {
        listener.onPatientAction(patient, firestorePatient, PatientListFragment.PatientAction.ACTION_VIEW_PATIENT);
    }

    private void onAvatarClick(Patient patient, DocumentSnapshot firestorePatient, View view) {
        listener.onPatientAction(patient, firestorePatient, PatientListFragment.PatientAction.ACTION_VIEW_PATIENT);
    }

    private void onAddVisitClick(Patient patient, DocumentSnapshot firestorePatient, View v) {
        listener.onPatientAction(patient, firestorePatient, PatientListFragment.PatientAction.ACTION_ADD_VISIT);
    }

    private void onPrintRxClick(Patient patient, DocumentSnapshot firestorePatient, View v) {
        listener.onPatientAction(patient, firestorePatient, PatientListFragment.PatientAction.ACTION_PRINT_LATEST_RX);
    }

    private void onPaymentClick(Patient patient, DocumentSnapshot firestorePatient, View v) {
        listener.onPatientAction(patient, firestorePatient, PatientListFragment.PatientAction.ACTION_MAKE_PAYMENT);
    }

    private void onDocumentsClick(Patient patient, DocumentSnapshot firestorePatient, View v) {
        listener.onPatientAction(patient, firestorePatient, PatientListFragment.PatientAction.ACTION_VIEW_DOCUMENTS);
    }

    private void onAppointmentClick(Patient patient, DocumentSnapshot firestorePatient, View v) {
        listener.onPatientAction(patient, firestorePatient, PatientListFragment.PatientAction.ACTION_ADD_APPOINTMENT);
    }

    private void onDetailsClick(Patient patient, DocumentSnapshot firestorePatient, View view) {
        listener.onPatientAction(patient, firestorePatient, PatientListFragment.PatientAction.ACTION_VIEW_PATIENT);
    }

    private void onPatientIdClick(Patient patient, DocumentSnapshot firestorePatient, View v) {
        listener.onPatientAction(patient, firestorePatient, PatientListFragment.PatientAction.ACTION_VIEW_PATIENT);
    }

    /**
     * A true argument hides the details, actions and quick-actions sections and shows the
     * expand-more icon. A false argument shows those sections with the up icon.
     */
    public final void setExpanded(boolean isExpanded, PatientViewHolder holder) {
        if (isExpanded) {
            holder.detailsLayout.setVisibility(View.GONE);
            holder.actionsLayout.setVisibility(View.GONE);
            holder.quickActionsLayout.setVisibility(View.GONE);
            holder.expandButton.setImageResource(R.drawable.ic_expand_more_white);
        } else {
            holder.detailsLayout.setVisibility(View.VISIBLE);
            holder.actionsLayout.setVisibility(View.VISIBLE);
            holder.quickActionsLayout.setVisibility(View.VISIBLE);
            holder.expandButton.setImageResource(R.drawable.ic_action_up_white);
        }

        // The listener captures this call's state. Re-registering it on every call keeps the
        // toggle in step with what is shown.
        holder.expandButton.setOnClickListener(v -> onToggleExpandClick(isExpanded, holder, v));
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty instead of throwing.
        return patients != null ? patients.size() : 0;
    }

    /**
     * Child views are found once per inflated card. idText, mobileText and groupsText are looked
     * up inside detailsLayout; the call, SMS, group and print buttons inside quickActionsLayout;
     * and the visit, payment, photos and overflow buttons inside actionsLayout. Those ids must
     * therefore sit in those sections of patientlist_item.
     */
    public static class PatientViewHolder extends RecyclerView.ViewHolder {

        public final MaterialLetterIcon letterIcon;
        public final ShapeableImageView avatar;
        public final CardView cardView;
        public final TextView nameText;
        public final TextView idText;
        public final TextView mobileText;
        public final TextView groupsText;
        public final TextView lastVisitText;
        public final ImageButton expandButton;
        public final ImageButton callButton;
        public final ImageButton smsButton;
        public final View detailsLayout;
        public final Button newVisitButton;
        public final Button paymentButton;
        public final Button photosButton;
        public final View actionsLayout;
        public final View quickActionsLayout;
        public final ImageButton addGroupButton;
        public final ImageButton overflowButton;
        public final ImageButton printRxButton;
        /**
         * Same view as the inherited itemView, assigned again in the constructor.
         */
        public final View itemView;

        public PatientViewHolder(View itemView) {
            super(itemView);

            this.itemView = itemView;
            letterIcon = itemView.findViewById(R.id.listLetterIcon);
            avatar = itemView.findViewById(R.id.imageViewPatientAvatar);
            cardView = itemView.findViewById(R.id.cardview_patient);
            nameText = itemView.findViewById(R.id.textViewPatientName);
            detailsLayout = itemView.findViewById(R.id.layoutPatientDetails);
            idText = detailsLayout.findViewById(R.id.textViewPatientId);
            mobileText = detailsLayout.findViewById(R.id.textViewMobileNo);
            groupsText = detailsLayout.findViewById(R.id.textViewPatientGroups);
            lastVisitText = itemView.findViewById(R.id.textViewLastVisitTime);
            expandButton = itemView.findViewById(R.id.buttonResizePatientCard);
            quickActionsLayout = itemView.findViewById(R.id.layoutPatientActionsQuick);
            callButton = quickActionsLayout.findViewById(R.id.buttonCallPatient);
            smsButton = quickActionsLayout.findViewById(R.id.buttonSendSMS);
            addGroupButton = quickActionsLayout.findViewById(R.id.buttonAddPatientGroup);
            printRxButton = quickActionsLayout.findViewById(R.id.buttonPrintLatestRx);
            actionsLayout = itemView.findViewById(R.id.layoutPatientActions);
            newVisitButton = actionsLayout.findViewById(R.id.btnPatientNewVisit);
            paymentButton = actionsLayout.findViewById(R.id.btnPatientPayment);
            photosButton = actionsLayout.findViewById(R.id.btnPatientPhotos);
            overflowButton = actionsLayout.findViewById(R.id.buttonOverflowMenu);
        }

        @Override
        public String toString() {
            // Appends the name text currently shown, so a placeholder or cleared row prints its
            // placeholder or empty text.
            return super.toString() + " '" + nameText.getText() + "'";
        }
    }
}
