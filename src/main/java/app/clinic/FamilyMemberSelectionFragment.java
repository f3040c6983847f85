/*
 * Lists the other members of a family group so the user can pick some, each with its latest
 * balance. onCreate reads the chosen members, familyId and patientId from the arguments. loadItems
 * puts the chosen members first, then every group member except the one matching patientId and
 * those already chosen. Adding new items is off, and createItem always returns null.
 */
package app.clinic;

import android.os.Bundle;
import android.widget.Toast;

import app.data.RealmController;

import app.clinic3.Patient;

import io.realm.Realm;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.List;

import app.clinic2.FamilyCharge;
import app.clinic2.ListItem;

import app.util.AppUtils;

public class FamilyMemberSelectionFragment extends BaseSearchDialog {

    public List<FamilyCharge> selectedMemberList = null;
    /**
     * Both stay 0 without arguments, and Bundle.getLong also gives 0 when a key is absent.
     */
    public long familyId = 0;
    public long patientId = 0;
    public final Realm realm;

    public FamilyMemberSelectionFragment() {
        setShowAddNewItem(false);
        RealmController controller = RealmController.getInstance();
        realm = controller.getRealm();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Bundle args = getArguments();
        if (args != null) {
            // Without the key the list stays null, which isSelected reads as nothing chosen.
            if(args.containsKey(listTag))
                selectedMemberList = (List<FamilyCharge>) args.getSerializable(listTag);

            familyId = args.getLong("familyId");
            patientId = args.getLong("patientId");
        }
    }

    @Override
    public List<ListItem> loadItems() {
        List<ListItem> memberItems = new ArrayList<>();
        try {

            if(selectedMemberList != null) {
                new StringBuilder().append("loadListItems: selectedMemberList => ").append(selectedMemberList.size());
                memberItems.addAll(selectedMemberList);
            }

            // Members come from getAppointments of the group found by familyId. A missing group or
            // any other failure ends in the catch below, which returns the items gathered so far.
            for (Patient patient : RealmController.getInstance()
                    .getFamilyGroupById(familyId).getAppointments()) {
                FamilyCharge listItem = new FamilyCharge();
                // Members are matched by getUpdatedAtValue, both for the excluded patientId and
                // for the chosen ones.
                if(patient.getUpdatedAtValue() == patientId || isSelected(patient.getUpdatedAtValue()))
                    continue;

                listItem.setId(patient.getUpdatedAtValue());
                listItem.setLabel(patient.getPatientName());
                double balance = 0.00;
                // Balance is the newBalance of the appointment with the latest dateTime, or 0.00
                // when there are no appointments; for example, balances of 50 and then 20 on a
                // later date give 20.
                if(patient.getAppointmentList() != null && patient.getAppointmentList().size() > 0)
                    balance = patient.getAppointmentList()
                            .sort("dateTime", Sort.DESCENDING)
                            .first().getNewBalance();
                // The subtitle joins the doctor's getAddress value and the two-decimal balance
                // with a space.
                listItem.setSubtitle(String.format("%s %s",
                        RealmController.getInstance().getConfig().getDoctor().getAddress(),
                        AppUtils.getTwoDecimalFormat().format(balance)));

                listItem.setSelected(false);
                listItem.setBalance(balance);
                listItem.setPatient(patient);
                memberItems.add(listItem);
            }
        }
        catch (Exception e) {
            Toast.makeText(getActivity(), getString(in.lanbemex.android.R.string.msg_error_reading_family_members), Toast.LENGTH_SHORT).show();
        }

        return memberItems;
    }

    public boolean isSelected(long localId) {
        if(selectedMemberList == null)
            return false;

        for (ListItem memberItem: selectedMemberList) {
            if(memberItem.getId() == localId)
                return true;
        }
        return false;
    }

    @Override
    public ListItem createItem(String newItem) {
        return null;
    }
}
