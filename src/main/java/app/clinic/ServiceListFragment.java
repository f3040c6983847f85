/*
 * Shows a searchable list of billable services as PaymentCharge items, for picking services.
 * onCreate reads the services already chosen from the arguments under BaseSearchDialog.listTag.
 * loadItems puts those first, then adds every stored ServiceCharge whose id is not among them, so
 * no service appears twice. Adding new items is turned off, and createItem returns null.
 */
package app.clinic;

import android.os.Bundle;
import android.widget.Toast;

import app.clinic2.ListItem;
import app.clinic2.PaymentCharge;
import app.clinic3.ServiceCharge;
import app.data.RealmController;
import app.util.AppUtils;

import in.lanbemex.android.R;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;

public class ServiceListFragment extends BaseSearchDialog {
    public final Realm db;
    public List<PaymentCharge> selectedServices = null;
    public ServiceListFragment() {
        super();
        setShowAddNewItem(false);
        this.db = RealmController.getInstance().getRealm();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if(args != null) {
            // The arguments hold the previously chosen charges. When they are absent,
            // selectedServices stays null and every service is listed as unselected.
            selectedServices = (List<PaymentCharge>) args.getSerializable(BaseSearchDialog.listTag);
            // Debug message is built but never logged
            new StringBuilder().append("onStart: selectedServiceList => ").append(selectedServices == null ? 0 : selectedServices.size());
        }
    }


    @Override
    public ListItem createItem(String name) {
        return null;
    }

    @Override
    public List<ListItem> loadItems() {

        List<ListItem> temp = new ArrayList<>();
        try {
            if(selectedServices != null){
                // Debug message is built but never logged
                new StringBuilder().append("loadListItems: selectedServiceList => ").append(selectedServices.size());
                temp.addAll(selectedServices);
            }
            // Each stored service becomes a fresh, unselected charge whose rate is taken from the
            // service's charge. The ServiceCharge itself is passed to setTax.
            for (ServiceCharge serviceCharge : RealmController.getInstance().getServices()) {
                PaymentCharge paymentCharge = new PaymentCharge();
                if(isServiceSelected(serviceCharge.getServiceIdValue())){
                    continue;
                }
                paymentCharge.setId(serviceCharge.getServiceIdValue());
                paymentCharge.setName(serviceCharge.getServiceNameValue());
                // The display name is the configured currency symbol followed by the charge
                // formatted with AppUtils' two-decimal format.
                String serviceDisplayName = String.format("%s %s"
                        , RealmController.getInstance().getConfig().getDoctor().getAddress()
                        , AppUtils.getTwoDecimalFormat().format(serviceCharge.getServiceChargesValue()));
                paymentCharge.setDisplayName(serviceDisplayName);
                paymentCharge.setSelected(false);
                paymentCharge.setRate(serviceCharge.getServiceChargesValue());
                paymentCharge.setTax(serviceCharge);
                temp.add(paymentCharge);
            }
        } catch (Exception e) {
            Toast.makeText(getActivity(),
                    getString(R.string.msg_error_reading_groups),
                    Toast.LENGTH_SHORT)
                    .show();
        }
        return temp;
    }

    /**
     * A linear scan by id over the chosen charges, so loading n services against m chosen ones
     * costs n·m comparisons.
     */
    public boolean isServiceSelected(long serviceId){
        if(selectedServices == null){
            return false;
        }
        for (ListItem listItem: selectedServices) {
            if(listItem.getId() == serviceId){
                return true;
            }
        }
        return false;
    }




}
