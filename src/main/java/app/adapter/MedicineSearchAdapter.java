/*
 * Supplies medicine suggestions for a filtered text field. It queries Realm on each constraint and
 * always ends the list with a row for creating a new medicine. MedicineFilter runs the query in
 * performFiltering and maps each Medicine onto a PaymentRecord by reusing that class's fields.
 * publishResults copies these records into filteredMedicines, which getCount, getItem and getView
 * read instead of the ArrayAdapter's own list. The searchByComposition flag chooses whether the
 * text is matched against the composition name or the medicine name.
 */
package app.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.clinic2.PaymentRecord;

import app.clinic3.ClinicSettings;
import app.clinic3.Medicine;

import in.lanbemex.android.R;
import com.github.ivbaranov.mli.MaterialLetterIcon;

import io.realm.Case;
import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The ArrayAdapter base is given no items; every row shown comes from filteredMedicines.
 */
public class MedicineSearchAdapter extends ArrayAdapter<PaymentRecord> {

    public final Context context;
    /**
     * Assigned anew by each performFiltering call and closed at the end of that call, so it holds
     * no open instance between filter runs.
     */
    public Realm realm;
    public final int itemLayoutId;
    /**
     * Fixed at construction: true matches composition.name, false matches medicineName. Both
     * searches sort by medicineName.
     */
    public final boolean searchByComposition;
    public final String tag = MedicineSearchAdapter.class.getSimpleName();
    /**
     * Rows on screen. publishResults replaces the whole list, and getItem and getView read it by
     * position.
     */
    public List<PaymentRecord> filteredMedicines = new ArrayList<>();

    public MedicineSearchAdapter(Context context, int itemLayoutId, boolean searchByComposition) {
        super(context, itemLayoutId);
        this.context = context;
        this.itemLayoutId = itemLayoutId;
        this.searchByComposition = searchByComposition;
    }

    @Override
    public PaymentRecord getItem(int position) {
        // Reads the filtered list, so positions match what getView draws.
        return filteredMedicines.get(position);
    }

    @Override
    public int getCount() {
        Log.i(tag, "getCount: Filter: " + filteredMedicines.size());
        return filteredMedicines.size();
    }

    @Override
    public Filter getFilter() {
        // Returns a new filter on each call; the filter keeps no state besides the adapter
        // reference.
        return new MedicineFilter(this);
    }

    public class MedicineFilter extends Filter {

        public MedicineSearchAdapter adapter;

        public MedicineFilter(MedicineSearchAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public FilterResults performFiltering(CharSequence constraint) {

            List<PaymentRecord> results = new ArrayList<>();
            // performFiltering runs on the Filter's worker thread, and a Realm instance is bound
            // to the thread that opens it. The instance is therefore opened here and closed in the
            // finally block on the same thread.
            realm = Realm.getDefaultInstance();
            try {
            FilterResults filterResults = new FilterResults();

            Log.d(tag, "performFiltering: constraint: " + constraint
                    + " | searchByComposition: " + searchByComposition);

            // Null or empty input skips the query entirely, leaving only the create row.
            if (constraint != null && constraint.length() > 0) {
                // The settings decide whether read-only medicines are left out, which happens when
                // sending to cloud is on.
                ClinicSettings settings = realm.where(ClinicSettings.class).findFirst();
                RealmResults<Medicine> medicines;
                if (searchByComposition) {
                    RealmQuery<Medicine> query = realm.where(Medicine.class);
                    // Matches the text at the start of the field or right after a space, so it
                    // finds the start of any word, ignoring case. For example, "para" matches
                    // "Paracetamol" and "Tab Paracetamol" but not "Asparagine", where no space
                    // comes before the match. Medicines hidden in search are always excluded.
                    query.beginGroup()
                            .beginsWith("composition.name", constraint.toString(), Case.INSENSITIVE)
                            .or()
                            .contains("composition.name", " " + constraint.toString(), Case.INSENSITIVE)
                            .endGroup()
                            .equalTo("isHiddenInSearch", false);
                    if (settings.isSendToCloudEnabled()) {
                        query.equalTo("readOnly", false);
                    }
                    medicines = query.sort("medicineName", Sort.ASCENDING).findAll();
                } else {
                    RealmQuery<Medicine> query = realm.where(Medicine.class);
                    query.beginGroup()
                            .beginsWith("medicineName", constraint.toString(), Case.INSENSITIVE)
                            .or()
                            .contains("medicineName", " " + constraint.toString(), Case.INSENSITIVE)
                            .endGroup()
                            .equalTo("isHiddenInSearch", false);
                    if (settings.isSendToCloudEnabled()) {
                        query.equalTo("readOnly", false);
                    }
                    medicines = query.sort("medicineName", Sort.ASCENDING).findAll();
                    // Only the name search has this fallback, and the composition search returns
                    // an empty result as it is. The fallback also drops the after-a-space match,
                    // so it finds only names that begin with the text.
                    if (settings.isSendToCloudEnabled() && medicines.size() == 0) {
                        // nothing found: search again on the name only, without the readOnly filter
                        RealmQuery<Medicine> query1 = realm.where(Medicine.class);
                        query1.beginsWith("medicineName", constraint.toString(), Case.INSENSITIVE)
                                .equalTo("isHiddenInSearch", false);
                        medicines = query1.sort("medicineName", Sort.ASCENDING).findAll();
                    }
                }

                Log.d(tag, "performFiltering: Found: " + medicines.size());
                // Each medicine becomes a PaymentRecord carrying its data. guardianName holds the
                // name, receiptNumber the form label, paymentMode the company, paymentDate the
                // composition, bankName the therapy area, chequeNumber the note and recordId the
                // local id. A missing company or composition stays null, which getView shows as
                // not available.
                for (Medicine medicine : medicines) {
                    PaymentRecord item = new PaymentRecord();
                    item.setGuardianName(medicine.getMedicineName());
                    item.setReceiptNumber(medicine.getForm().getLabel());
                    if (medicine.getPharmaCompany() != null) {
                        item.setPaymentMode(medicine.getPharmaCompany().getName());
                    }
                    if (medicine.getComposition() != null) {
                        item.setPaymentDate(medicine.getComposition().getName());
                    }
                    if (medicine.getTherapyArea() != null) {
                        item.setBankName(medicine.getTherapyArea().getLabel());
                    }
                    if (medicine.getNote() != null) {
                        item.setChequeNumber(medicine.getNote());
                    }
                    item.setRecordId(medicine.getLocalId());
                    results.add(item);
                }

            }
            // A create row is always appended after any matches, with recordId 0L and "+" as its
            // form. For "para" its title is "Add 'PARA'" and chequeNumber keeps the raw "para".
            // For empty input the title is just "Create New Medicine".
            PaymentRecord customMedicine;
            if (constraint != null && constraint.length() != 0)  {
                customMedicine = new PaymentRecord();
                customMedicine.setRecordId(0L);
                customMedicine.setGuardianName(String.format(Locale.getDefault(),
                        "Add '%s'", constraint.toString().toUpperCase()));
                customMedicine.setChequeNumber(constraint.toString());
                customMedicine.setReceiptNumber("+");
                customMedicine.setPaymentMode("Create New Medicine");
                customMedicine.setPaymentDate("");
                customMedicine.setBankName("");
                results.add(customMedicine);
            } else {
                customMedicine = new PaymentRecord();
                customMedicine.setRecordId(0L);
                customMedicine.setGuardianName("Create New Medicine");
                customMedicine.setChequeNumber("");
                customMedicine.setReceiptNumber("+");
                customMedicine.setPaymentMode("");
                customMedicine.setPaymentDate("");
                customMedicine.setBankName("");
                results.add(customMedicine);
            }

            // count is at least 1 because of the create row.
            filterResults.values = results;
            filterResults.count = results.size();
            return filterResults;
            } finally {
                realm.close();
            }
        }

        @Override
        public void publishResults(CharSequence constraint, FilterResults results) {
            if (results != null && results.count != 0) {
                Log.d(tag, "publishResults: results: " + results.count);
                adapter.filteredMedicines.clear();
                adapter.filteredMedicines.addAll((List) results.values);
                Log.d(tag, "publishResults: filteredMedicineList: " + filteredMedicines.size());
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
            convertView = layoutInflater.inflate(itemLayoutId, parent, false);
        }
        Log.d(tag, "getView: filteredMedicineList: " + filteredMedicines.size());
        // The dosage and info sections of the item layout are hidden, so a search row shows only
        // the name, icon, composition and company.
        LinearLayout layout = (LinearLayout) convertView.findViewById(R.id.layoutMedicineDosageInfo);
        layout.setVisibility(View.GONE);
        layout = (LinearLayout) convertView.findViewById(R.id.layoutMedicineInfo);
        layout.setVisibility(View.GONE);
        TextView textView = (TextView) convertView.findViewById(R.id.textViewMedicineName);
        textView.setText(filteredMedicines.get(position).getGuardianName());
        MaterialLetterIcon materialLetterIcon = (MaterialLetterIcon) convertView.findViewById(R.id.materialIconMedicine);
        materialLetterIcon.setInitials(false);
        // The icon draws up to three letters of its text rather than initials, inside a rounded
        // square.
        materialLetterIcon.setLettersNumber(3);
        materialLetterIcon.setLetterSize(18);
        materialLetterIcon.setShapeType(MaterialLetterIcon.Shape.ROUND_RECT);
        // The icon shows the receipt number field. For the create row it is "+"; otherwise it is
        // the medicine form. A medicine without a form would throw here.
        materialLetterIcon.setLetter(filteredMedicines.get(position).getReceiptNumber().toUpperCase());
        textView = (TextView) convertView.findViewById(R.id.textViewComposition);
        // The composition view shows the composition field, which is null when the medicine has
        // none. The create row sets it to "" and so shows blank.
        if (filteredMedicines.get(position).getPaymentDate() != null) {
            textView.setText(filteredMedicines.get(position).getPaymentDate());
        } else {
            textView.setText(String.format(Locale.getDefault(), "%s: %s",
                    context.getString(R.string.prompt_medicine_composition),
                    context.getString(R.string.label_not_available)));
        }
        textView = (TextView) convertView.findViewById(R.id.textViewCompanyName);
        // A null company shows the company prompt with the not-available label. The create row
        // sets this field to a string, so it shows that text or nothing.
        if (filteredMedicines.get(position).getPaymentMode()!= null) {
            textView.setText(filteredMedicines.get(position).getPaymentMode());
        } else {
            textView.setText(String.format(Locale.getDefault(), "%s: %s",
                    context.getString(R.string.prompt_company_name),
                    context.getString(R.string.label_not_available)));
        }
        // The record is stored as the row's tag, so click handlers can read it back from the view.
        convertView.setTag(filteredMedicines.get(position));
        return convertView;
    }
}
