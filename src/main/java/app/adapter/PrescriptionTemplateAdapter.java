/*
 * Lists consultation templates. Each row shows the template name, its medicine count and a sync
 * icon tinted by whether the template's audit is synced. Tapping a row hands the template to the
 * listener. The info button opens a read-only preview dialog that reuses the create-template
 * layout with a PrescriptionAdapter, fed by items that buildPrescriptionItems converts to
 * PaymentRecord objects. The delete button asks for confirmation, deletes through RealmController,
 * and on success removes the entry from the adapter's own templates list and redraws every row.
 */
package app.adapter;

import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputEditText;

import app.clinic2.PaymentRecord;
import app.clinic3.ConsultationTemplate;
import app.clinic3.PrescriptionItem;
import app.data.RealmController;

import in.lanbemex.android.R;
import in.lanbemex.android.helper.LanbeMexException;

import io.realm.RealmList;

import java.util.ArrayList;
import java.util.Locale;

import androidx.core.widget.ImageViewCompat;

public class PrescriptionTemplateAdapter extends RecyclerView.Adapter<PrescriptionTemplateAdapter.PrescriptionTemplateViewHolder> {

    /**
     * Mutated by onDeleteClick, which removes entries from this list in place.
     */
    public RealmList<ConsultationTemplate> templates;
    public OnTemplateInfoListener listener;

    public PrescriptionTemplateAdapter(RealmList<ConsultationTemplate> templates, OnTemplateInfoListener listener) {
        this.templates = templates;
        this.listener = listener;
    }

    @Override
    public PrescriptionTemplateViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_prescription_template,
                parent, false /* attachToRoot */);

        return new PrescriptionTemplateViewHolder(view);
    }

    @Override
    public void onBindViewHolder(PrescriptionTemplateViewHolder holder, int position) {
        // The position argument indexes directly into templates.
        final ConsultationTemplate template = templates.get(position);

        holder.getNameText().setText(template.getTemplateNameValue());
        // The count is the number of prescription items in the template; for example, 3 items read
        // "3 Medicines".
        holder.getMedicineCountText().setText(String.format(Locale.getDefault(),
                "%d Medicines", template.getPrescriptionsValue().size()));

        // A null audit is treated like a synced one and gets the divider colour; only an unsynced
        // audit gets the primary dark colour. Both branches set a tint, so a recycled row never
        // keeps an earlier row's colour.
        if(template.getAuditValue() == null ||
                template.getAuditValue().isSynced()) {
            ImageViewCompat.setImageTintList(holder.getSyncIcon(),
                    ColorStateList.valueOf(androidx.core.content.ContextCompat.getColor(holder.getSyncIcon().getContext(),
                            R.color.colorDivider)));
        } else {
            ImageViewCompat.setImageTintList(holder.getSyncIcon(),
                    ColorStateList.valueOf(androidx.core.content.ContextCompat.getColor(holder.getSyncIcon().getContext(),
                            R.color.colorPrimaryDark)));
        }

        // Three click targets per row: the row body opens template info, the info button shows the
        // preview, and the delete button starts the confirmation.
        holder.itemView.setOnClickListener(v -> onInfoClick(template, v));
        holder.getInfoButton().setOnClickListener(v -> onPreviewClick(template, v));
        // The delete lambda captures the position from this bind, and onDeleteClick later removes
        // by that index.
        holder.getDeleteButton().setOnClickListener(v -> onDeleteClick(holder, template, position, v));
    }

    @Override
    public int getItemCount() {
        return templates.size();
    }

    /**
     * Holds the sync icon, the name and count texts and the two action buttons of one template
     * row.
     */
    public static class PrescriptionTemplateViewHolder extends RecyclerView.ViewHolder {
        public final ImageView syncIcon;
        public final TextView nameText;
        public final TextView medicineCountText;
        public final ImageButton infoButton;
        public final ImageButton deleteButton;

        public PrescriptionTemplateViewHolder(View v) {
            super(v);
            syncIcon = v.findViewById(R.id.imageViewFirebaseSync);
            nameText = v.findViewById(R.id.textTemplateName);
            medicineCountText = v.findViewById(R.id.textTemplateMedicineCount);
            infoButton = v.findViewById(R.id.buttonPrescriptionTemplateInfo);
            deleteButton = v.findViewById(R.id.buttonDeletePrescriptionTemplate);
        }

        public TextView getNameText() {
            return nameText;
        }

        public TextView getMedicineCountText() {
            return medicineCountText;
        }

        public ImageView getSyncIcon() {
            return syncIcon;
        }

        public ImageButton getInfoButton() {
            return infoButton;
        }

        public ImageButton getDeleteButton() {
            return deleteButton;
        }
    }

    /**
     * Only forwards the template; the view argument is unused.
     */
    private void onInfoClick(ConsultationTemplate template, View v) {
        listener.onTemplateInfo(template);
    }

    private void onPreviewClick(ConsultationTemplate template, View v) {
        // Template items are converted first because the preview adapter takes a list of
        // PaymentRecord objects.
        ArrayList<PaymentRecord> selectedMedicines = buildPrescriptionItems(template.getPrescriptionsValue());
        // The layout is inflated with a null parent because the dialog supplies its own container
        // through setView.
        View layout = LayoutInflater.from(v.getContext())
                .inflate(R.layout.dialog_create_prescription_template, null, false);
        TextInputEditText editTextName = layout.findViewById(R.id.editTextPrescriptionTemplateName);
        // Built from the button's context, with the converted items as its data.
        PrescriptionAdapter adapter = new PrescriptionAdapter(v.getContext(), null, 0L,
                selectedMedicines, true);
        RecyclerView recyclerSelectedMedicines = layout.findViewById(R.id.recyclerViewPrescriptionTemplatePreview);
        recyclerSelectedMedicines.setAdapter(adapter);

        ((View)editTextName.getParent()).setVisibility(View.GONE);
        // The name field's parent and the "selected medicines" label are hidden, leaving only the
        // medicine list. This makes the create-template layout serve as a view-only preview.
        layout.findViewById(R.id.text_template_selected_medicines).setVisibility(View.GONE);
        // The dialog has only a close button with a null listener, so tapping it just dismisses
        // the dialog.
        AlertDialog dialogPreview = new AlertDialog.Builder(v.getContext(), R.style.CustomDialogStyle)
                .setTitle(template.getTemplateNameValue())
                .setView(layout)
                .setNegativeButton(R.string.action_close, null)
                .create();
        dialogPreview.show();
    }

    /**
     * Asks for confirmation before deleting; the list changes only when the controller reports
     * success, and a thrown LanbeMexException leaves the list unchanged and shows a short toast.
     */
    private void onDeleteClick(PrescriptionTemplateViewHolder holder, ConsultationTemplate template,
                               int position, View v) {
        // Uses the delete button's context to build the dialog.
        AlertDialog deleteDialog = new AlertDialog.Builder(holder.getDeleteButton().getContext(),
                R.style.CustomDialogStyle)
                .setTitle(R.string.text_are_you_sure)
                .setMessage(String.format(Locale.getDefault(), "Delete template '%s' with %d medicines",
                        template.getTemplateNameValue(), template.getPrescriptionsValue().size()))
                .setPositiveButton(R.string.action_delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // A false result leaves the list and screen unchanged with no message;
                            // only an exception shows the toast.
                            boolean success = RealmController.getInstance().deleteTemplate(template);
                            if(success) {
                                // Removes the entry by the index captured at bind time, then
                                // notifyDataSetChanged rebinds every row so the positions captured
                                // by the lambdas are refreshed.
                                templates.remove(position);
                                notifyDataSetChanged();
                            }
                        } catch (LanbeMexException e) {
                            e.printStackTrace();
                            Toast.makeText(v.getContext(),
                                    v.getResources().getString(R.string.error_deleting_template),
                                    Toast.LENGTH_SHORT)
                                    .show();
                        }
                    }
                })
                .setNegativeButton(R.string.action_close, null)
                .create();
        deleteDialog.show();
    }

    /**
     * Converts template items into PaymentRecord objects in input order; an empty list gives an
     * empty result. getMedicine() is read without a null check, so each item must have a medicine.
     * The medicine's local id, name and note, its composition and company names, and its form and
     * therapy-area labels fill recordId, guardianName, chequeNumber, paymentDate, paymentMode,
     * receiptNumber and bankName. Optional parts that are null are skipped, and those fields keep
     * the defaults of a new PaymentRecord.
     */
    public final ArrayList<PaymentRecord> buildPrescriptionItems(RealmList<PrescriptionItem> dataList) {
        ArrayList<PaymentRecord> newDataList = new ArrayList<>();

        for(PrescriptionItem item : dataList) {
            // Copy each template item into a PaymentRecord for the preview adapter
            PaymentRecord temp = new PaymentRecord();
            temp.setRecordId(item.getMedicine().getLocalId());
            temp.setGuardianName(item.getMedicine().getMedicineName());
            if(item.getMedicine().getComposition() != null) {
                temp.setPaymentDate(item.getMedicine().getComposition().getName());
            }
            if(item.getMedicine().getPharmaCompany() != null) {
                temp.setPaymentMode(item.getMedicine().getPharmaCompany().getName());
            }
            if(item.getMedicine().getForm() != null) {
                temp.setReceiptNumber(item.getMedicine().getForm().getLabel());
            }
            if(item.getMedicine().getTherapyArea() != null) {
                temp.setBankName(item.getMedicine().getTherapyArea().getLabel());
            }
            if(item.getMedicine().getNote() != null) {
                temp.setChequeNumber(item.getMedicine().getNote());
            }
            // The morning, afternoon, evening and night values go to treatmentOnDate,
            // treatmentFromDate, treatmentToDate and receiptJson. Unit, duration and duration unit
            // go to chequeDate, amountWords and patientId, all without null checks.
            temp.setTreatmentOnDate(item.getMorning());
            temp.setTreatmentFromDate(item.getAfternoon());
            temp.setTreatmentToDate(item.getEvening());
            temp.setReceiptJson(item.getNight());
            temp.setChequeDate(item.getUnit());
            temp.setAmountWords(item.getDuration());
            temp.setPatientId(item.getDurationUnit());
            // Special conditions are copied only when present, so a null leaves receiptList at its
            // default.
            if(item.getSpecialConditions() != null) {
                temp.setReceiptList(item.getSpecialConditions());
            }

            newDataList.add(temp);
        }

        return newDataList;
    }

    /**
     * Receives the template whose row body was tapped.
     */
    public interface OnTemplateInfoListener {
        void onTemplateInfo(ConsultationTemplate template);
    }
}
