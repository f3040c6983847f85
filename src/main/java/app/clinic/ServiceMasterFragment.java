/*
 * Manages the list of service categories and their priced services, and lets the user add or edit
 * a service through a dialog. onCreateView takes the realm, builds the adapter, starts a
 * background sync when the subscription allows it, and calls rebuildServiceCategories. That method
 * moves services out of unnamed categories, and services in no category, into a "Miscellaneous"
 * category. Edits run showServiceDialog, then validateAndSave, then saveService inside a realm
 * transaction, after which the rows are rebuilt. The categories field, loaded by refreshAdapter,
 * backs findCategoryById and buildListItems, so refreshAdapter must run before either.
 */
package app.clinic;

import app.adapter.ExpandableListAdapter;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.base.BaseFragment;

import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import app.data.RealmController;

import app.clinic3.Doctor;
import app.clinic3.ServiceCategory;
import app.clinic3.ServiceCharge;

import in.lanbemex.android.R;
import in.lanbemex.android.firebase.FirestoreManager;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.clinic2.LineItem;

import app.util.AppUtils;
import app.util.SubscriptionManager;

public class ServiceMasterFragment extends BaseFragment implements ExpandableListAdapter.ActionListener {

    public ExpandableListAdapter serviceAdapter;
    public RecyclerView serviceListView;
    /**
     * Service categories loaded by refreshAdapter; null until its first call.
     */
    public RealmResults<ServiceCategory> categories;
    /**
     * Realm from RealmController, set in onCreateView; every write here except the background sync
     * goes through it.
     */
    public Realm realm;

    /**
     * Runs on a background thread, so it opens its own default Realm instead of using the field,
     * because a Realm instance belongs to the thread that opened it; it closes that instance at
     * the end.
     */
    private void syncUnlinkedServices() {
        Realm current = Realm.getDefaultInstance();
        RealmList<ServiceCharge> unlinkedList = findUnlinkedServices(current);
        for (ServiceCharge myService: unlinkedList) {
            // Only services whose current updated-by user has a Firestore id are downloaded; the
            // rest are skipped. A failed download is printed, and the loop moves on to the next
            // service.
            if(myService.getCurrentUpdatedByUser() != null
                    && myService.getCurrentUpdatedByUser().getFirestoreId() != null) {
                try {
                    myService = FirestoreManager.getInstance()
                            .downloadService(current, myService.getCurrentUpdatedByUser().getFirestoreId());
                    new StringBuilder().append("run: myService updated: ").append(myService.getServiceNameValue());
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
            else
                new StringBuilder().append("run: Skipping: ").append(myService.getServiceNameValue());
        }
        current.close();
    }

    private void onAddButtonClicked(View v) {
        // Finds the "Miscellaneous" category and creates it in its own transaction if absent, so a
        // new service has a parent before the dialog opens.
        ServiceCategory serviceCategory = realm.where(ServiceCategory.class)
                .equalTo("categoryName", "Miscellaneous")
                .findFirst();

        if(serviceCategory == null) {
            realm.beginTransaction();
            serviceCategory = realm.createObject(ServiceCategory.class,
                    RealmController.getInstance().generateNextId(ServiceCategory.class));
            serviceCategory.setCategoryNameValue("Miscellaneous");
            realm.commitTransaction();
        }
        // A level 0 row holding the category id. validateAndSave later passes this row's
        // getStartMillis as the category id and getEndMillis as the service id to saveService.
        showServiceDialog(new LineItem(0,
                        serviceCategory.getServiceCategoryIdValue(),
                        serviceCategory.getCategoryNameOrDefault()),
                ExpandableListAdapter.ActionType.ACTION_ADD_SERVICE);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {

        View view = inflater.inflate(in.lanbemex.android.R.layout.fragment_service_master, container, false);
        setHasOptionsMenu(true);
        getActivity().setTitle(getActivity().getApplicationContext().getString(in.lanbemex.android.R.string.nav_services));

        // Must be set before rebuildServiceCategories, which reads and writes through it.
        realm = RealmController.getInstance().getRealm();
        serviceListView = (RecyclerView) view.findViewById(in.lanbemex.android.R.id.service_master_list);
        // Loads categories and fills the list now; rebuildServiceCategories refreshes it again
        // after its changes.
        refreshAdapter();

        ExtendedFloatingActionButton fab = view.findViewById(in.lanbemex.android.R.id.fab);
        fab.setOnClickListener(v -> onAddButtonClicked(v));

        // The sync runs on a background thread and may overlap the rebuild that follows on this
        // thread.
        syncIfConnected();
        rebuildServiceCategories();
        return view;
    }

    @Override
    public void onAccessDenied() {
        super.onAccessDenied();
        // The dialog cannot be cancelled, and its only button leads to openClinicAddress.
        AlertDialog alertDialog = new AlertDialog.Builder(getActivity(), in.lanbemex.android.R.style.CustomDialogStyle)
                .setCancelable(false)
                .setTitle(R.string.app_name)
                .setMessage(in.lanbemex.android.R.string.error_access_denied_receptionist)
                .setPositiveButton(in.lanbemex.android.R.string.action_close, (dialog, which) -> openClinicAddress(dialog, which))
                .create();
        alertDialog.show();
    }

    @Override
    public void onAction(LineItem lineItem, ExpandableListAdapter.ActionType actionType) {
        // Only these four action types open the dialog; any other is ignored.
        if(actionType == ExpandableListAdapter.ActionType.ACTION_ADD_SERVICE
                || actionType == ExpandableListAdapter.ActionType.ACTION_MODIFY_SERVICE
                || actionType == ExpandableListAdapter.ActionType.ACTION_ADD_CATEGORY
                || actionType == ExpandableListAdapter.ActionType.ACTION_MODIFY_CATEGORY) {
            showServiceDialog(lineItem, actionType);
        }
    }

    /**
     * All writes happen in one transaction. With a service id above 0, it updates that service
     * only if it is in the given category's list; if it is not found, the transaction commits with
     * no change and null is returned. Otherwise it creates a service with the next id and appends
     * it to the category. Any exception, including a category id missing from categories, rolls
     * back, shows a toast and returns null.
     */
    public final ServiceCharge saveService(long categoryId, long myServiceId, String name, double charges) {
        ServiceCharge myService = null;
        try {
            realm.beginTransaction();
            ServiceCategory myParent = findCategoryById(categoryId);
            if(myServiceId > 0) {
                //Search for myService
                for (ServiceCharge service: myParent.getServicesList()) {
                    // Example: service id 7 in category 2 is renamed, gets the new charges and is
                    // marked applicable; the loop stops at the first match.
                    if(service.getServiceIdValue() == myServiceId) {
                        myService = service;
                        //Update myService
                        myService.setServiceNameAndSave(name);
                        myService.setServiceChargesAndSave(charges);
                        myService.setApplicableAndSave(true);
                        break;
                    }
                }

            } else {
                //Create new myService
                myService = realm.createObject(ServiceCharge.class,
                        RealmController.getInstance().generateNextId(ServiceCharge.class));
                myService.setServiceNameAndSave(name);
                myService.setServiceChargesAndSave(charges);
                myService.setApplicableAndSave(true);
                //Add myService to category
                myParent.getServicesList().add(myService);
            }
            realm.commitTransaction();
        }
        catch (Exception e) {
            e.printStackTrace();
            // Rolling back drops any partial writes made before the failure.
            realm.cancelTransaction();
            Toast.makeText(getActivity(),
                    this.getString(in.lanbemex.android.R.string.msg_error_saving_service),
                    Toast.LENGTH_SHORT).show();
            myService = null;
        }

        return myService;
    }
    
    public final void syncIfConnected() {
        // Nothing is started unless the subscription has sync enabled.
        if(!SubscriptionManager.getInstance().isSyncEnabled())
            return;
        
        AsyncTask.execute(() -> {
            syncUnlinkedServices();
        });
    }

    public final void rebuildServiceCategories() {
        // Unnamed categories are queried before the transaction opens; their services are moved
        // and the categories deleted below.
        RealmResults<ServiceCategory> realmResults = realm.where(ServiceCategory.class)
                .isNull("categoryName")
                .findAll();

        ServiceCategory serviceCategory = realm.where(ServiceCategory.class)
                .equalTo("categoryName", "Miscellaneous")
                .findFirst();

        try {
            realm.beginTransaction();

            // Creates the target category inside the same transaction, with an id from
            // generateNextIdIn on this realm.
            if(serviceCategory == null) {
                serviceCategory = realm.createObject(ServiceCategory.class, RealmController.getInstance()
                        .generateNextIdIn(ServiceCategory.class, realm));
                serviceCategory.setCategoryNameValue("Miscellaneous");
            }

            RealmList<ServiceCharge> catSvcList = serviceCategory.getServicesList();
            // Holds the service ids already appended in this run. It stops a service shared by two
            // unnamed categories, or one that is also unlinked, from being added twice.
            Map<Long, ServiceCharge> map = new HashMap<>();

            //Add the services of the queried categories to the 'Miscellaneous' category
            if(!realmResults.isEmpty()) {
                // Example: unnamed category A with services 4 and 5, and B with 5 and 6, plus an
                // unlinked service 9, append 4, 5, 6 and 9 to Miscellaneous in that order.
                for (ServiceCategory category : realmResults) {
                    RealmList<ServiceCharge> serviceChargeList = category.getServicesList();
                    for(ServiceCharge myService: serviceChargeList) {
                        if(map.containsKey(myService.getServiceIdValue()))
                            continue;
                        catSvcList.add(myService);
                        map.put(myService.getServiceIdValue(), myService);
                    }
                }
            }

            //Find all unlinked services
            RealmList<ServiceCharge> unlinkedList = findUnlinkedServices(realm);
            // Unlinked services are looked up inside the open transaction, through the same realm.
            if(unlinkedList.size() > 0) {
                for(ServiceCharge myService: unlinkedList) {
                    if(map.containsKey(myService.getServiceIdValue()))
                        continue;

                    catSvcList.add(myService);
                    map.put(myService.getServiceIdValue(), myService);
                }
            }
            serviceCategory.setServicesList(catSvcList);
            // Deleting the unnamed categories removes only those objects, because Realm does not
            // delete linked objects. Their services stay, now listed under Miscellaneous.
            realmResults.deleteAllFromRealm();
            realm.commitTransaction();
        }
        catch (Exception e) {
            e.printStackTrace();
            // On failure the open transaction is rolled back; the adapter is still
            // refreshed in finally.
            if(realm.isInTransaction())
                realm.cancelTransaction();
        }
        finally {
            refreshAdapter();
        }
    }

    /**
     * Linear scan of categories by id; returns null when none matches. categories must already be
     * loaded by refreshAdapter.
     */
    public final ServiceCategory findCategoryById(long id) {
        for (ServiceCategory category: categories) {
            if(category.getServiceCategoryIdValue() == id)
                return category;
        }
        return null;
    }

    /**
     * Runs one query per service for a category whose serviceRealmList holds an entry with
     * realmObjectId equal to the service id. Services with no such category go into a new
     * unmanaged list. It takes the realm to query, so the background sync can use it with its own
     * instance.
     */
    public final RealmList<ServiceCharge> findUnlinkedServices(Realm current) {
        RealmList<ServiceCharge> realmList = new RealmList<>();
        RealmResults<ServiceCharge> chargeList = current.where(ServiceCharge.class)
                .findAll();
        for (ServiceCharge service: chargeList) {
            ServiceCategory category = current.where(ServiceCategory.class)
                    .equalTo("serviceRealmList.realmObjectId", service.getServiceIdValue())
                    .findFirst();
            if(category == null)
                realmList.add(service);
        }
        return realmList;
    }

    /**
     * With includeChildren, services are nested in each category's children; without it the list
     * is flat, with each category row followed by its service rows. Example: category 2 with
     * services 7 and 8 gives, flat, the category at level 0, then services 7 and 8 at level 1.
     */
    public final List<LineItem> buildListItems(boolean includeChildren) {
        List<LineItem> lineItemList = new ArrayList<>();
        for (ServiceCategory category: categories) {
            LineItem lineItem = new LineItem(0,
                    category.getServiceCategoryIdValue(),
                    category.getCategoryNameOrDefault());
            lineItemList.add(lineItem);

            if(includeChildren)
                lineItem.setChildren(new ArrayList<>());
            for(ServiceCharge myService: category.getServicesList()) {
                if(includeChildren) {
                    // Service rows carry level 1, the parent category id, the service id, the name
                    // and the charges.
                    LineItem child = new LineItem(1,
                            category.getServiceCategoryIdValue(),
                            myService.getServiceIdValue(),
                            myService.getServiceNameValue(),
                            myService.getServiceChargesValue());
                    lineItem.getChildren().add(child);
                }
                else {
                    LineItem child = new LineItem(1,
                            category.getServiceCategoryIdValue(),
                            myService.getServiceIdValue(),
                            myService.getServiceNameValue(),
                            myService.getServiceChargesValue());
                    lineItemList.add(child);
                }
            }
        }
        return lineItemList;
    }

    public final void refreshAdapter() {
        // Reloads categories and replaces both the layout manager and the adapter on each call.
        categories = RealmController.getInstance().getServiceCategories();
        List<LineItem> lineItemList = buildListItems(false);
        serviceListView.setLayoutManager(new LinearLayoutManager(getActivity()));
        serviceAdapter = new ExpandableListAdapter(getActivity(), lineItemList, this);
        serviceListView.setAdapter(serviceAdapter);
    }

    public final void showServiceDialog(LineItem lineItem, ExpandableListAdapter.ActionType actionType) {
        //Inflate dialog view
        View dialogView = LayoutInflater.from(getActivity())
                .inflate(R.layout.dialog_service_details, null);

        AlertDialog.Builder aBuilder = new AlertDialog.Builder(getActivity(),
                in.lanbemex.android.R.style.CustomDialogStyle);
        aBuilder.setView(dialogView);

        final EditText editTextName = (EditText) dialogView.findViewById(R.id.editTextServiceName);
        final EditText editTextCharges = (EditText) dialogView.findViewById(R.id.editTextServiceCharges);
        final TextView textViewName = (TextView) dialogView.findViewById(R.id.textViewServiceName);
        final TextView textViewCharges = (TextView) dialogView.findViewById(R.id.textViewServiceCharges);

        // Category actions hide the charges label and field, leaving only the name.
        if(actionType == ExpandableListAdapter.ActionType.ACTION_ADD_CATEGORY) {
            //Set category name
            textViewCharges.setVisibility(View.GONE);
            editTextCharges.setVisibility(View.GONE);

            aBuilder.setTitle(this.getString(R.string.label_new_service_category));
            textViewName.setText(this.getString(R.string.label_category_name));
            editTextName.setHint(this.getString(R.string.label_new_categoty));
        }
        else if(actionType == ExpandableListAdapter.ActionType.ACTION_MODIFY_CATEGORY) {
            //Set category name
            textViewCharges.setVisibility(View.GONE);
            editTextCharges.setVisibility(View.GONE);

            aBuilder.setTitle(this.getString(R.string.label_modify_service_category));
            textViewName.setText(this.getString(R.string.label_category_name));
            editTextName.setHint(this.getString(R.string.label_set_category));
            editTextName.setText(lineItem.getLabel());
        }
        else if(actionType == ExpandableListAdapter.ActionType.ACTION_ADD_SERVICE) {
            //Set child service Category name as heading
            aBuilder.setTitle(lineItem.getLabel());
            textViewName.setText(String.format("%s %s",  this.getString(R.string.label_add_new_service_under), lineItem.getLabel()));
        }
        else if(actionType == ExpandableListAdapter.ActionType.ACTION_MODIFY_SERVICE) {
            //Set child service name for editing
            aBuilder.setTitle(lineItem.getTitle());
            editTextName.setText(lineItem.getTitle());
            // A zero charge shows an empty field instead of a formatted zero.
            if(lineItem.getAmount() == 0.00)
                editTextCharges.setText("");
            else
                editTextCharges.setText(AppUtils.getTwoDecimalFormat().format(lineItem.getAmount()));
            editTextCharges.requestFocus();
        }

        aBuilder.setCancelable(false);

        // The no-op listener only makes the Save button exist; its real handler is set after show
        // below.
        aBuilder.setPositiveButton(getActivity().getResources().getString(R.string.action_save),
                ServiceMasterFragment::ignoreDialogClick);

        aBuilder.setNegativeButton(getActivity().getResources().getString(R.string.action_cancel),
                null);

        final AlertDialog alertDialog = aBuilder.create();
        alertDialog.show();

        // Replacing the button's click listener after show stops AlertDialog from closing on its
        // own, so the dialog stays open until validateAndSave dismisses it after a successful
        // save.
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(view ->
        {
            validateAndSave(editTextName, actionType, editTextCharges, lineItem, alertDialog, view);
        });
    }

    public static void ignoreDialogClick(DialogInterface dialog, int which) {

    }

    /**
     * Returns early with a field error, leaving the dialog open, when the name is blank or, for
     * service actions, the charges are blank or not a number. Service actions save the amount
     * rounded half-up to two decimals. Category actions only show a toast, so valid stays false
     * and the dialog stays open.
     */
    private void validateAndSave(EditText editTextName, ExpandableListAdapter.ActionType actionType,
                                 EditText editTextCharges, LineItem lineItem, AlertDialog alertDialog, View button) {
        boolean valid = false;
        String name = editTextName.getText().toString().trim();
        if (name.isEmpty()) {
            editTextName.setError(this.getString(R.string.msg_value_required));
            return;
        }

        if (actionType == ExpandableListAdapter.ActionType.ACTION_ADD_SERVICE
                || actionType == ExpandableListAdapter.ActionType.ACTION_MODIFY_SERVICE) {
            String charges = editTextCharges.getText().toString().trim();
            if (charges.isEmpty()) {
                editTextCharges.setError(this.getString(R.string.msg_value_required));
                return;
            }

            // Non-numeric input is reported on the charges field and the dialog stays open.
            double amount;
            try {
                amount = Double.parseDouble(charges);
            } catch (NumberFormatException e) {
                editTextCharges.setError(this.getString(R.string.msg_value_required));
                return;
            }
            ServiceCharge newService = saveService(lineItem.getStartMillis(),
                    lineItem.getEndMillis(),
                    name,
                    AppUtils.roundHalfUp(2, amount));
            // A null service from saveService, whether from a failed write or a service id not
            // found, leaves the dialog open.
            valid = (newService != null);
        }
        else if(actionType == ExpandableListAdapter.ActionType.ACTION_ADD_CATEGORY
                || actionType == ExpandableListAdapter.ActionType.ACTION_MODIFY_CATEGORY) {
                        Toast.makeText(getActivity(),
                                "Cannot Add Or Modify Service",
                                Toast.LENGTH_SHORT).show();
        }

        if (valid) {
            Snackbar snackBar = Snackbar.make(this.getView(), name + " " + this.getString(R.string.msg_saved_successfully), Snackbar.LENGTH_LONG);
            TextView tv = (TextView) snackBar.getView().findViewById(in.lanbemex.android.R.id.snackbar_text);
            tv.setGravity(Gravity.CENTER_HORIZONTAL);
            snackBar.show();
            alertDialog.dismiss();

            // Rows are rebuilt from the categories already loaded. Their service lists are managed
            // Realm lists, so the saved change shows without a reload.
            List<LineItem> lineItemList = buildListItems(false);
            serviceAdapter.updateItems(lineItemList);
        }
    }

    private void openClinicAddress(DialogInterface dialog, int which) {
        try {
            // Opens PatientListFragment in flContent, with the doctor's City, State and Pincode as
            // arguments. Any failure here is only printed.
            Doctor doctor = RealmController.getInstance().getDoctor();
            Fragment newFragment = new PatientListFragment();
            Bundle args = new Bundle();
            args.putString("City", doctor.getCity());
            args.putString("State", doctor.getState());
            args.putString("Pincode", doctor.getPincode());
            newFragment.setArguments(args);
            
            androidx.fragment.app.FragmentTransaction transaction = getFragmentManager()
                    .beginTransaction();

            // Replace whatever is in the flContent view with this fragment
            transaction.replace(R.id.flContent, newFragment);

            // Commit the transaction
            transaction.commit();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Request code 103 re-checks access before the base class handles the result.
        if(requestCode == 103) {
            checkAccess();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

}
