/*
 * Lists the medicines of a prescription in a RecyclerView, each held as a PaymentRecord whose
 * fields are reused for medicine data: name, form, four dosage values, a count and
 * special-condition categories. A row offers delete or replace, a print toggle, a highlight toggle
 * and, when a fragment manager and prescription id are present, an edit dialog. Delete and replace
 * also set PrescriptionActivity.hasUnsavedChanges. Replacing removes a medicine and stores its
 * position in replacePosition, so the next addMedicine call inserts at that spot instead of at the
 * end. In read-only mode the row controls are hidden.
 */
package app.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import app.clinic2.PaymentRecord;
import app.clinic2.PrescriptionItemDialog;
import app.clinic2.ReminderTemplates;

import app.clinic3.Category;

import in.lanbemex.android.PrescriptionActivity;
import in.lanbemex.android.R;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import app.util.HighlightAnimator;

public class PrescriptionAdapter extends RecyclerView.Adapter<PrescriptionAdapter.PrescriptionViewHolder> {

    public final Context context;
    public final FragmentManager fragmentManager;
    /**
     * Held by reference, so removals, inserts and replacements here change the caller's list.
     */
    public final List<PaymentRecord> medicines;
    /**
     * Together with a fragment manager, a non-zero id is needed before a row tap opens the edit
     * dialog.
     */
    public final long prescriptionId;
    /**
     * When true, each bind hides the row buttons and turns off the row click.
     */
    public boolean readOnly = false;
    /**
     * Index where the next added medicine goes, with -1 meaning append. A replace sets it and
     * addMedicine clears it.
     */
    public int replacePosition = -1;

    public PrescriptionAdapter(Context context,
                               FragmentManager fragmentManager,
                               long prescriptionId,
                               List<PaymentRecord> medicines,
                               boolean readOnly) {
        this.context = context;
        this.fragmentManager = fragmentManager;
        this.medicines = medicines;
        this.prescriptionId = prescriptionId;
        this.readOnly = readOnly;
    }

    private void onDeleteMedicine(PaymentRecord medicine, DialogInterface dialog, int which) {
        // The index is read before removing so that a pending replace slot after the deleted row
        // can move down. For example, with replacePosition 2, deleting index 0 moves it to 1,
        // which is still the gap left by the replaced medicine. A medicine not in the list gives
        // -1 and leaves the slot unchanged.
        int index = medicines.indexOf(medicine);
        medicines.remove(medicine);
        if (index >= 0 && index < replacePosition) {
            replacePosition--;
        }
        notifyDataSetChanged();
        PrescriptionActivity.hasUnsavedChanges = true;
    }

    private void onReplaceMedicine(PaymentRecord medicine, int position, DialogInterface dialog, int which) {
        // Removes by object and remembers the bound position as the insert point. For example,
        // replacing B in [A, B, C] leaves [A, C] with replacePosition 1, and the next addMedicine
        // of D gives [A, D, C].
        medicines.remove(medicine);
        notifyDataSetChanged();
        PrescriptionActivity.hasUnsavedChanges = true;
        replacePosition = position;
        Toast toast = Toast.makeText(context, R.string.text_replace_medicine_toast, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * A second confirmation before replacing; only its positive button starts the replace.
     */
    private void showReplaceDialog(PaymentRecord medicine, int position, DialogInterface dialog, int which) {
        new androidx.appcompat.app.AlertDialog.Builder(context)
                .setTitle(R.string.text_replace_medicines)
                .setMessage(String.format(Locale.getDefault(), context.getString(R.string.text_replace_medicine_message), medicine.getGuardianName()))
                .setPositiveButton(R.string.action_replace_medicine, (d, w) -> onReplaceMedicine(medicine, position, d, w))
                .setNegativeButton(R.string.action_cancel, null)
                .create()
                .show();
    }

    private void showMedicineOptions(PaymentRecord medicine, int position, View view) {
        // The dialog is not cancelable, so it closes only through one of its three buttons.
        new androidx.appcompat.app.AlertDialog.Builder(context)
                .setTitle(String.format(context.getString(R.string.msg_prescription_medicine_tasks), medicine.getGuardianName()))
                .setIcon(R.drawable.ic_action_prescription)
                .setCancelable(false)
                .setPositiveButton(context.getString(R.string.action_delete), (d, w) -> onDeleteMedicine(medicine, d, w))
                .setNegativeButton(R.string.action_replace_medicine, (d, w) -> showReplaceDialog(medicine, position, d, w))
                .setNeutralButton(context.getString(R.string.action_cancel), null)
                .show();
    }

    private void togglePrintFlag(PaymentRecord medicine, View view) {
        // Flips the flag, then redraws only the tapped button rather than rebinding the row. A
        // true flag gives the dimmed plain print icon and the no-printing toast, the same mapping
        // onBindViewHolder uses.
        medicine.setPrinted(!medicine.isPrinted());
        if (medicine.isPrinted()) {
            view.setAlpha(0.5f);
            ((ImageButton) view).setImageResource(R.drawable.ic_action_print);
            Toast toast = Toast.makeText(context, R.string.text_no_printing_medicine_toast, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        } else {
            view.setAlpha(1.0f);
            ((ImageButton) view).setImageResource(R.drawable.ic_action_print_green);
            Toast toast = Toast.makeText(context, R.string.text_printing_medicine_toast, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    private void toggleHighlightFlag(PaymentRecord medicine, View view) {
        // The synced field serves as the highlight flag. True shows the green icon at full alpha
        // and false dims it, matching onBindViewHolder.
        medicine.setSynced(!medicine.isSynced());
        if (medicine.isSynced()) {
            view.setAlpha(1.0f);
            ((ImageButton) view).setImageResource(R.drawable.ic_highliter_green);
            Toast toast = Toast.makeText(context, R.string.text_highlight_medicine_toast, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        } else {
            view.setAlpha(0.5f);
            ((ImageButton) view).setImageResource(R.drawable.ic_highliter);
            Toast toast = Toast.makeText(context, R.string.text_no_highlight_medicine_toast, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    /**
     * Used as the edit dialog's callback; it swaps the item and then redraws the whole list.
     */
    private void updateMedicineAt(int position, PaymentRecord medicine) {
        setMedicineAt(position, medicine);
        notifyDataSetChanged();
    }

    private void runMedicineTask(PaymentRecord medicine, int position, View view) {
        // Without a fragment manager or with a zero prescription id, a row tap does nothing. The
        // dialog is given a one-item list holding this medicine and the position of this bind.
        if (fragmentManager != null && prescriptionId != 0) {
            new PrescriptionItemDialog(
                    context, fragmentManager, Arrays.asList(new PaymentRecord[]{medicine}), prescriptionId,
                    (item) -> updateMedicineAt(position, item))
                    .showDialog();
        }
    }

    /**
     * Replaces the item in place; the index must lie within the list, or List.set throws.
     */
    public final void setMedicineAt(int index, PaymentRecord newItem) {
        medicines.set(index, newItem);
    }

    /**
     * Inserts at replacePosition when a slot is pending and appends otherwise. It then clears the
     * slot, so later adds append again. The adapter is not notified here.
     */
    public void addMedicine(PaymentRecord newItem) {
        Log.d("PrescriptionAdapter", "insertListItem: replacePosition: " + replacePosition);
        medicines.add(
                replacePosition <= -1 ? medicines.size() : replacePosition,
                newItem
        );
        if (replacePosition > -1) {
            replacePosition = -1;
        }
    }

    @Override
    public int getItemCount() {
        return medicines.size();
    }

    @Override
    public void onBindViewHolder(PrescriptionViewHolder holder, int position) {

        // A row is animated only when it is bound at a higher position than the previous bind, so
        // scrolling down highlights incoming rows and scrolling up does not. Because lastPosition
        // starts at 0, row 0 is not animated on its first bind.
        if (position > lastPosition) {
            HighlightAnimator.animate(holder, true);
        }
        // The last row hides its divider. Other rows show it again, since holders are reused.
        if (position == medicines.size() - 1) {
            holder.dividerView.setVisibility(View.GONE);
        } else {
            holder.dividerView.setVisibility(View.VISIBLE);
        }

        PaymentRecord medicine = medicines.get(position);
        // Upper-cased for display only; the stored name is unchanged.
        holder.nameView.setText(medicine.getGuardianName().toUpperCase());
        holder.formView.setText(medicine.getReceiptNumber());

        StringBuilder medicineDetails = new StringBuilder();

        boolean isTick = false;
        String tf = "";

        // The form text chooses the dosage style. For TYPE_2, each value gets a space and the
        // chequeDate value appended. For TYPE_5, each present value is shown as the tick symbol.
        // Any other form shows the values as they are.
        ReminderTemplates.DosageForm dosageForm = ReminderTemplates.DosageForm
                .find(medicine.getReceiptNumber());
        if (dosageForm == ReminderTemplates.DosageForm.TYPE_2) {
            isTick = false;
            tf = " " + medicine.getChequeDate();
        } else if (dosageForm == ReminderTemplates.DosageForm.TYPE_5) {
            isTick = true;
        }

        // The four values are joined as "a - b - c - d ", and a missing one shows as 0. For
        // example, values 1, null, 1, 1 on a plain form give "1 - 0 - 1 - 1 ", and on TYPE_5 the
        // present ones become ticks.
        if (medicine.getTreatmentOnDate() != null) {
            if (isTick) {
                medicineDetails.append(context.getString(R.string.symbol_tick_mark) + " - ");
            } else {
                medicineDetails.append(medicine.getTreatmentOnDate() + tf + " - ");
            }
        } else {
            medicineDetails.append("0 - ");
        }

        if (medicine.getTreatmentFromDate() != null) {
            if (isTick) {
                medicineDetails.append(context.getString(R.string.symbol_tick_mark) + " - ");
            } else {
                medicineDetails.append(medicine.getTreatmentFromDate() + tf + " - ");
            }
        } else {
            medicineDetails.append("0 - ");
        }

        if (medicine.getTreatmentToDate() != null) {
            if (isTick) {
                medicineDetails.append(context.getString(R.string.symbol_tick_mark) + " - ");
            } else {
                medicineDetails.append(medicine.getTreatmentToDate() + tf + " - ");
            }
        } else {
            medicineDetails.append("0 - ");
        }

        if (medicine.getReceiptJson() != null) {
            if (isTick) {
                medicineDetails.append(context.getString(R.string.symbol_tick_mark) + " ");
            } else {
                medicineDetails.append(medicine.getReceiptJson() + tf + " ");
            }
        } else {
            medicineDetails.append("0 ");
        }

        // A count that is neither null nor "0" appends " X ", the count and the patientId value.
        // For example, amountWords "5" with patientId "P" adds " X 5 P".
        if (medicine.getAmountWords() != null && !medicine.getAmountWords().equalsIgnoreCase("0")) {
            medicineDetails.append(" X " + medicine.getAmountWords() + " " + medicine.getPatientId());
        }

        if (medicineDetails.length() > 0) {
            holder.dosageView.setText(medicineDetails.toString());
            holder.dosageView.setVisibility(View.VISIBLE);
        } else {
            holder.dosageView.setVisibility(View.GONE);
        }

        StringBuilder specialConditions = new StringBuilder();

        // Category titles are joined with ", " in list order, as in "A, B". With no categories the
        // view is hidden.
        if (medicine.getReceiptList() != null && medicine.getReceiptList().size() > 0) {
            for (Category category : medicine.getReceiptList()) {
                if (specialConditions.length() == 0) {
                    specialConditions.append(category.getTitle());
                } else {
                    specialConditions.append(", " + category.getTitle());
                }
            }
        }

        if (specialConditions.length() > 0) {
            holder.conditionsView.setText(specialConditions.toString());
            holder.conditionsView.setVisibility(View.VISIBLE);
        } else {
            holder.conditionsView.setVisibility(View.GONE);
        }

        // Each handler captures this bind's medicine and position and is replaced when the row is
        // bound again.
        holder.removeButton.setOnClickListener((v) -> showMedicineOptions(medicine, position, v));

        if (medicine.isPrinted()) {
            holder.printButton.setAlpha(0.5f);
            holder.printButton.setImageResource(R.drawable.ic_action_print);
        } else {
            holder.printButton.setAlpha(1.0f);
            holder.printButton.setImageResource(R.drawable.ic_action_print_green);
        }
        holder.printButton.setOnClickListener((v) -> togglePrintFlag(medicine, v));

        if (medicine.isSynced()) {
            holder.highlightButton.setAlpha(1.0f);
            holder.highlightButton.setImageResource(R.drawable.ic_highliter_green);
        } else {
            holder.highlightButton.setAlpha(0.5f);
            holder.highlightButton.setImageResource(R.drawable.ic_highliter);
        }
        holder.highlightButton.setOnClickListener((v) -> toggleHighlightFlag(medicine, v));

        holder.layoutPrescription.setOnClickListener((v) -> runMedicineTask(medicine, position, v));

        // The controls become INVISIBLE rather than GONE, so the row keeps its layout while
        // read-only.
        if (readOnly) {
            holder.removeButton.setVisibility(View.INVISIBLE);
            holder.printButton.setVisibility(View.INVISIBLE);
            holder.highlightButton.setVisibility(View.INVISIBLE);
            holder.layoutPrescription.setClickable(false);
        }

        // Stored for the animation check on the next bind.
        lastPosition = position;
    }

    @Override
    public PrescriptionAdapter.PrescriptionViewHolder onCreateViewHolder(
            ViewGroup parent, int viewType) {
        LayoutInflater inflater = (LayoutInflater) parent.getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflates with attachToRoot false because RecyclerView attaches the row view itself.
        View holder = inflater.inflate(R.layout.item_prescription, parent, false);
        return new PrescriptionViewHolder(holder);
    }

    /**
     * Position of the most recent bind, which onBindViewHolder compares against to decide whether
     * to animate.
     */
    public int lastPosition = 0;

    public static class PrescriptionViewHolder extends RecyclerView.ViewHolder {

        public final LinearLayout layoutPrescription;
        public final TextView nameView;
        public final TextView formView;
        public final TextView dosageView;
        public final TextView conditionsView;
        public final ImageButton printButton;
        public final ImageButton highlightButton;
        public final ImageButton removeButton;
        public final View dividerView;

        /**
         * Finds each child view once per holder, so binds reuse the references.
         */
        public PrescriptionViewHolder(View view) {
            super(view);
            layoutPrescription = (LinearLayout) view.findViewById(R.id.layoutPrescription);
            nameView = (TextView) view.findViewById(R.id.textViewMedicineName);
            formView = (TextView) view.findViewById(R.id.textViewMedicineForm);
            dosageView = (TextView) view.findViewById(R.id.textViewDosageInfo);
            conditionsView = (TextView) view.findViewById(R.id.textViewSpecialConditions);
            printButton = (ImageButton) view.findViewById(R.id.buttonPrintInPrescription);
            highlightButton = (ImageButton) view.findViewById(R.id.buttonHighlightInPrescription);
            removeButton = (ImageButton) view.findViewById(R.id.btnRemoveMedicine);
            dividerView = view.findViewById(R.id.viewDivider);
        }
    }
}
