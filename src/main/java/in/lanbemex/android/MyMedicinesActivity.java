/*
 * Shows the clinic's medicines in two swipeable tabs, one for the user's own medicines and one for
 * all medicines, and lets the user add, update or copy a medicine. The activity builds a pager
 * whose adapter creates one MedicinesPageFragment per tab and passes the list type through the
 * fragment's arguments. Each fragment queries RealmController for its list. Whenever the search
 * text or the hidden-medicines switch changes, it queries again and replaces the RecyclerView's
 * MedicineAdapter through setupMedicineList. Tapping a medicine opens a choice dialog, and the
 * chosen action starts AddMedicineActivity with the medicine's local id and a task value.
 */
package in.lanbemex.android;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import app.adapter.MedicineAdapter;

import app.base.BaseActivity;

import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputEditText;

import app.data.RealmController;

import io.realm.RealmResults;

import java.util.ArrayList;

import app.clinic3.Medicine;

public class MyMedicinesActivity extends BaseActivity {

    /**
     * Supplies the two tab fragments and their titles. Position 0 and any unexpected position map
     * to MY_MEDICINES, and position 1 maps to ALL_MEDICINES.
     */
    public static class MedicinesPagerAdapter extends FragmentPagerAdapter {
        public MedicinesPagerAdapter(FragmentManager fm) {
            // With this behavior only the visible tab's fragment is moved to the resumed state,
            // while a neighbouring page that is already created stays at started.
            super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @Override
        public Fragment getItem(int position) {
            switch ((position)){
                case 0:
                default:
                    return MedicinesPageFragment.newInstance(MedicinesPageFragment.MedicinesListType.MY_MEDICINES);
                case 1:
                    return MedicinesPageFragment.newInstance(MedicinesPageFragment.MedicinesListType.ALL_MEDICINES);
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    // Titles come from the enum names with underscores turned into spaces, so
                    // MY_MEDICINES shows as "MY MEDICINES". Renaming an enum constant therefore
                    // changes the visible tab label.
                    return MedicinesPageFragment.MedicinesListType.MY_MEDICINES.name().replace("_"," ");
                case 1:
                    return MedicinesPageFragment.MedicinesListType.ALL_MEDICINES.name().replace("_"," ");
                default:
                    return null;
            }
        }

        /**
         * Must equal the number of positions handled in getItem and getPageTitle. An extra
         * position would get the default fragment and a null title.
         */
        @Override
        public int getCount() {
            // Show 2 total pages.
            return 2;
        }
    }

    /**
     * One tab page. Its list type must be set through newInstance, because onCreateView reads it
     * from the arguments with no fallback.
     */
    public static class MedicinesPageFragment extends Fragment{

        public enum MedicinesListType {
            MY_MEDICINES,
            ALL_MEDICINES
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_my_medicines_page, container, false);

            // The key "currentMedicinePapge" must match the one written in newInstance exactly,
            // spelling included, or the cast yields null.
            MedicinesPageFragment.MedicinesListType currentType = (MedicinesPageFragment.MedicinesListType) getArguments().getSerializable("currentMedicinePapge");
            TextInputEditText editTextSearchMedicine = rootView.findViewById(R.id.editTextSearchMedicine);
            SwitchMaterial switchShowHiddenMedicines = rootView.findViewById(R.id.switchShowHiddenMedicines);

            // show hidden medicines switch is only visible on my-medicine list
            if(currentType.name().equalsIgnoreCase(MedicinesPageFragment.MedicinesListType.MY_MEDICINES.name())) {
                switchShowHiddenMedicines.setVisibility(View.VISIBLE);
            }
            else {
                switchShowHiddenMedicines.setVisibility(View.GONE);
            }

            RecyclerView recyclerViewMedicineList = rootView.findViewById(R.id.recyclerViewMedicineList);
            // Toggling the switch repeats whichever query the current search text calls for, so
            // the list keeps its search filter while hidden medicines are shown or hidden.
            switchShowHiddenMedicines.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    RealmResults<Medicine> medicines;
                    // search string entered
                    if(editTextSearchMedicine.getEditableText().length() > 0) {
                        // In both queries, MY_MEDICINES passes false and ALL_MEDICINES passes null
                        // as the second argument. That value is the only thing that gives the two
                        // tabs different data.
                        medicines = RealmController.getInstance().searchMedicines(
                                editTextSearchMedicine.getEditableText(),
                                currentType.name().equalsIgnoreCase(MedicinesListType.MY_MEDICINES.name()) ?
                                        false:
                                        null
                        );
                    }
                    // no search string entered
                    else {
                        medicines = RealmController.getInstance().getMedicines(
                                currentType.name().equalsIgnoreCase(MedicinesListType.MY_MEDICINES.name())?
                                        false:
                                        null
                        );
                    }
                    loadMedicines(MedicinesPageFragment.this, medicines, isChecked, recyclerViewMedicineList);
                }
            });

            // This is the tab's first list, built before any search text is typed, using the same
            // false-or-null argument as the later queries.
            RealmResults<Medicine> medicines = RealmController.getInstance().getMedicines(
                    currentType.name().equalsIgnoreCase(MedicinesPageFragment.MedicinesListType.MY_MEDICINES.name())?
                            false:
                            null
            );

            editTextSearchMedicine.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {}

                @Override
                public void afterTextChanged(Editable s) {
                    // Runs after every edit, including when the field is cleared. An empty field
                    // is therefore answered by searchMedicines with an empty string, not by
                    // getMedicines.
                    RealmResults<Medicine> searchMedicines = RealmController.getInstance().searchMedicines(
                            s.toString(),
                            currentType.name().equalsIgnoreCase(MedicinesPageFragment.MedicinesListType.MY_MEDICINES.name())?
                                    false:
                                    null
                    );
                    loadMedicines(MedicinesPageFragment.this, searchMedicines, switchShowHiddenMedicines.isChecked(), recyclerViewMedicineList);
                }
            });
            // The first list uses the switch's state as the layout creates it, the same way the
            // later reloads read it.
            setupMedicineList(medicines, switchShowHiddenMedicines.isChecked(), recyclerViewMedicineList);
            return rootView;
        }

        /**
         * Static entry point used by the listeners. It only forwards to the given fragment's
         * setupMedicineList.
         */
        public static void loadMedicines(MedicinesPageFragment medicinesPageFragment, RealmResults<Medicine> medicines, boolean isChecked,RecyclerView recyclerViewMedicineList) {
            medicinesPageFragment.setupMedicineList(medicines, isChecked, recyclerViewMedicineList);
        }

        /**
         * Every call builds a fresh MedicineAdapter and sets it in place of the previous one.
         * Nothing held by the old adapter carries over to the new list.
         */
        public final void setupMedicineList(RealmResults<Medicine> medicines, boolean showHiddenMedicines, RecyclerView recyclerViewMedicinesList) {
            recyclerViewMedicinesList.setAdapter(new MedicineAdapter(medicines, showHiddenMedicines, new MedicineAdapter.OnMedicineClickListener() {
                @Override
                public void onMedicineClick(int position, Medicine medicine) {
                    final ArrayList<String> choices = new ArrayList<>();
                    // A read-only medicine gets only the copy option. The list therefore holds
                    // either two entries or one, and a dialog position must be resolved against
                    // this list rather than a fixed index.
                    if(!medicine.isReadOnly())
                        choices.add(getString(R.string.text_update_medicine));
                    /* always add duplicate or make copy option */
                    choices.add(getString(R.string.text_make_copy_of_medicine));

                    ArrayAdapter<String> dialogAdapter = new ArrayAdapter<String>(MedicinesPageFragment.this.getActivity(), android.R.layout.simple_list_item_1, choices){
                        @NonNull
                        @Override
                        public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                            View view =  super.getDropDownView(position, convertView, parent);
                            //  Get the TextView from the view
                            TextView tv = (TextView) view;
                            tv.setTextColor(Color.DKGRAY);
                            // The padding values are in pixels, as setPadding expects, not
                            // density-independent units.
                            tv.setPadding(32, 16, 32, 32);
                            return view;
                        }
                    };

                    AlertDialog.Builder actionDialogBuilder = new AlertDialog.Builder(MedicinesPageFragment.this.getActivity());
                    // position1 indexes the same choices list that the adapter shows. For that
                    // reason onActionChosen receives the list and the index together.
                    actionDialogBuilder.setAdapter(dialogAdapter, (dialog, position1) -> this.onActionChosen(choices, medicine, dialog, position1));
                    AlertDialog actionDialog = actionDialogBuilder.create();
                    actionDialog.show();
                }

                /**
                 * Opens the add-medicine screen for the chosen action: update or duplicate the medicine.
                 */
                private void onActionChosen(ArrayList<String> choices, Medicine medicine, DialogInterface dialog, int which) {
                    /* update medicine request */
                    if(choices.get(which).equalsIgnoreCase(getString(R.string.text_update_medicine))) {
                        // The action is chosen by comparing the picked label with the string
                        // resource text, so the two labels must stay distinct. Both branches send
                        // the medicine's local id under "medicineRealmId" and differ only in the
                        // "medicineTask" value.
                        Intent startAddMedicineIntent = new Intent(getActivity(), AddMedicineActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putLong("medicineRealmId", medicine.getLocalId());
                        bundle.putSerializable("medicineTask", AddMedicineActivity.MedicineTask.UPDATE_MEDICINE);
                        startAddMedicineIntent.putExtras(bundle);
                        startActivity(startAddMedicineIntent);
                    }
                    /* duplicate medicine request */
                    else if(choices.get(which).equalsIgnoreCase(getString(R.string.text_make_copy_of_medicine))) {
                        Intent startAddMedicineIntent = new Intent(getActivity(), AddMedicineActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putLong("medicineRealmId", medicine.getLocalId());
                        bundle.putSerializable("medicineTask", AddMedicineActivity.MedicineTask.DUPLICATE_MEDICINE);
                        startAddMedicineIntent.putExtras(bundle);
                        startActivity(startAddMedicineIntent);
                    }
                }
            }));
        }

        /**
         * The list's results are live, but its adapter is not told of changes: redraw it on return
         * from the editor so an added or changed medicine shows.
         */
        @Override
        public void onResume() {
            super.onResume();
            RecyclerView recyclerViewMedicineList = getView().findViewById(R.id.recyclerViewMedicineList);
            if (recyclerViewMedicineList.getAdapter() != null) recyclerViewMedicineList.getAdapter().notifyDataSetChanged();
        }

        /**
         * Stores the list type in the arguments bundle, so the fragment can still read it when the
         * framework recreates it.
         */
        public static MedicinesPageFragment newInstance(MedicinesListType currentType) {
            MedicinesPageFragment fragment = new MedicinesPageFragment();
            Bundle args = new Bundle();
            args.putSerializable("currentMedicinePapge", currentType);
            fragment.setArguments(args);
            return fragment;
        }
    }

    /**
     * Starts the editor with no extras, unlike the update and copy paths, which send
     * "medicineRealmId" and "medicineTask".
     */
    private void openAddMedicine(View view) {
        Intent startAddMedicineIntent = new Intent(this, AddMedicineActivity.class);
        startActivity(startAddMedicineIntent);
    }

    /**
     * Runs the base behaviour first, then shows a dialog that cannot be cancelled. Its only button
     * finishes the activity.
     */
    @Override
    public void showAccessDeniedDialog() {
        super.showAccessDeniedDialog();
        new AlertDialog.Builder(
                this,
                R.style.CustomDialogStyle
        ).setCancelable(false)
                .setTitle(R.string.app_name)
                .setMessage(R.string.error_access_denied_receptionist)
                .setPositiveButton(R.string.action_close, this::closeOnDialogDismiss).create().show();
    }

    private void closeOnDialogDismiss(DialogInterface dialog, int which) {
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_medicines);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        //noinspection ConstantConditions
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        MedicinesPagerAdapter mSectionsPagerAdapter = new MedicinesPagerAdapter(getSupportFragmentManager());

        // Set up the ViewPager with the sections adapter.
        ViewPager mViewPager = findViewById(R.id.container);
        mViewPager.setAdapter(mSectionsPagerAdapter);

        TabLayout tabLayout = findViewById(R.id.tabs);

        // setupWithViewPager takes the tab labels from the adapter's getPageTitle.
        tabLayout.setupWithViewPager(mViewPager);

        ExtendedFloatingActionButton fabAddMedicine = findViewById(R.id.fab);
        fabAddMedicine.setOnClickListener(this::openAddMedicine);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // After finish, the switch still falls through to the default break, so
            // super.onOptionsItemSelected is also called.
            case android.R.id.home:
                finish();
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
