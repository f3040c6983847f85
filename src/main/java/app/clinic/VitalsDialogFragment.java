/*
 * Shows a full-screen dialog where the user picks vitals from a searchable list and types blood
 * pressure, then hands the result to a VitalsSelectionListener. onCreateView reads any earlier
 * selection and BP values from the arguments. loadListItems then merges that selection with the
 * vitals stored in Realm and feeds the list to a VitalParamAdapter. Typing a query filters the
 * adapter and shows or hides the BP fields. OK checks the BP pair and passes the BP params and the
 * list entries with a nonzero amount to the listener. Doctors can also define a new vital in a
 * nested dialog, which saves it through RealmController and puts it at the top of the list.
 */
package app.clinic;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.VitalParamAdapter;
import app.clinic2.PaymentAmount;
import app.clinic3.VitalThreshold;
import app.data.RealmController;
import app.util.AppUtils;

import in.lanbemex.android.R;
import in.lanbemex.android.R.id;
import in.lanbemex.android.helper.LanbeMexException;

import io.realm.Realm;
import io.realm.RealmList;

import java.util.ArrayList;
import java.util.List;

public class VitalsDialogFragment extends DialogFragment implements SearchView.OnQueryTextListener, View.OnClickListener {
    /**
     * Argument keys, read as Serializable values in onCreateView. The two BP keys also double as
     * the vital names that loadListItems matches case-insensitively to route BP rows to their own
     * fields.
     */
    public static String KEY_SELECTED_PARAMS = "P-LIST";
    public static String KEY_BP_SYS_PARAM = "BP-SYS";
    public static String KEY_BP_DIA_PARAM = "BP-DIA";
    public Button okayButton;
    public Button cancelButton;
    public Button createNewVitalButton;
    public SearchView searchView;
    public ImageButton addNewItemButton;
    /**
     * List handed to the adapter in setupRecyclerView. saveNewVital inserts into it and then
     * notifies the adapter.
     */
    public List<PaymentAmount> dataList;
    public final boolean showLayoutAddNewItem=false;
    public VitalParamAdapter vitalsAdapter;
    public RecyclerView itemsRecyclerView;

    public LinearLayout bpLayout;
    public EditText bpSysInput;
    public EditText bpDiaInput;

    /**
     * Taken from the arguments when present, otherwise from the Realm vital whose name matches a
     * BP key. onClick writes the typed values into their amounts.
     */
    public PaymentAmount bpSysParam;
    public PaymentAmount bpDiaParam;
    public Realm savedVitals=null;
    /**
     * Holds the last result of getVitalsByUsage, assigned in loadListItems.
     */
    public RealmList<VitalThreshold> allParams=null;
    /**
     * Earlier selection from the arguments. Its entries lead the list, and isParamSelected uses
     * their timestamps to skip the same Realm rows.
     */
    public List<PaymentAmount> selectedParams=null;
    public VitalsSelectionListener listener;
    /**
     * Receives the two BP params separately from the other chosen vitals, and only vitals with a
     * nonzero amount go in the list.
     */
    public interface VitalsSelectionListener
    {
        void onVitalsSelected(PaymentAmount paramBPSys,PaymentAmount paramBPDia,List<PaymentAmount> paramList);
    };
    public VitalsDialogFragment() {
        allParams=null;
        selectedParams=null;
    }

    public void setListener(VitalsSelectionListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Because the instance is retained across configuration changes, fields such as dataList
        // and the BP params outlive a recreated view.
        super.onCreate(savedInstanceState);
        // true is passed to setRetainInstance when the fragment is created.
        setRetainInstance(true);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // A host that attaches again must call setListener before OK is pressed, or OK only shows
        // an error toast.
        this.listener = null;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        // The slide animation is applied here, in onStart, because the dialog window exists by
        // this point.
        dialog.getWindow().setWindowAnimations(R.style.dialog_slide_animation);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        RelativeLayout layout = new RelativeLayout(getActivity());
        layout.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
                ));
        // Window.requestFeature must run before setContentView, or Android throws. So the title is
        // removed before the placeholder layout is set.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(layout);
        dialog.getWindow().setGravity(Gravity.TOP);
        // Both the dialog and the fragment are made non-cancelable, so back presses and outside
        // taps do nothing. Only Cancel or OK closes it.
        dialog.setCancelable(false);
        setCancelable(false);
        // The window is stretched to full width and height and pinned to the top, so the dialog
        // covers the screen.
        dialog.getWindow().setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        return dialog;
    }

    /**
     * Hides the zero hint while the field has focus and restores it when focus leaves.
     * updateDiaHint does the same for the diastolic field.
     */
    private void updateSysHint(View v, boolean hasFocus) {

        if (hasFocus)
            bpSysInput.setHint(null);
        else
            bpSysInput.setHint(getString(R.string.label_zero));
    }
    private void updateDiaHint(View v, boolean hasFocus) {

        if (hasFocus)
            bpDiaInput.setHint(null);
        else
            bpDiaInput.setHint(getString(R.string.label_zero));
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_dialog_vitals, container);

        searchView = root.findViewById(id.searchViewCustomDialog);
        addNewItemButton = root.findViewById(id.btnDialogAddNewItem);
        cancelButton = root.findViewById(id.btnDialogCancel);
        okayButton = root.findViewById(id.btnDialogOkay);
        createNewVitalButton=root.findViewById(id.btnDialogCreateNewVital);
        itemsRecyclerView = root.findViewById(id.recyclerviewDialogItems);
        // Only doctors see the button that opens the create-vital dialog.
        if(AppUtils.isDoctor())
            createNewVitalButton.setVisibility(View.VISIBLE);
        else
            createNewVitalButton.setVisibility(View.GONE);
        okayButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        createNewVitalButton.setOnClickListener(this);
        addNewItemButton.setOnClickListener(this);
        // The add-item button gets the shared click listener, but it is hidden and onClick has no
        // branch for its id.
        addNewItemButton.setVisibility(View.GONE);
        bpLayout = root.findViewById(id.layoutParamBP);
        bpSysInput = root.findViewById(id.editTextBPSys);
        bpDiaInput = root.findViewById(id.editTextBPDia);
        bpSysInput.setOnFocusChangeListener((view, hasFocus) -> updateSysHint(view, hasFocus));
        bpDiaInput.setOnFocusChangeListener((view, hasFocus) -> updateDiaHint(view, hasFocus));
        savedVitals = RealmController.getInstance().getRealm();
        Bundle bundle = getArguments();
        // Arguments are optional. Without them, the BP params and the selection come only from
        // Realm.
        if(bundle!=null)
        {
            selectedParams = (List<PaymentAmount>) bundle.getSerializable(KEY_SELECTED_PARAMS);
            bpSysParam = (PaymentAmount) bundle.getSerializable(KEY_BP_SYS_PARAM);
            bpDiaParam = (PaymentAmount) bundle.getSerializable(KEY_BP_DIA_PARAM);
            new StringBuilder().append("this.selectedParamList: ").append(selectedParams)
                    .append(" | this.paramBPSys: ").append(bpSysParam)
                    .append(" | this.paramBPDia: ").append(bpDiaParam);
            // The BP fields are prefilled only when both params were passed, so one field is never
            // filled without the other.
            if(bpSysParam!=null && bpDiaParam!=null)
            {
                bpSysInput.setText(bpSysParam.formatAmount());
                bpDiaInput.setText(bpDiaParam.formatAmount());
            }
            // The keys are removed once read because getArguments returns the same Bundle. A later
            // onCreateView of this retained instance then does not load the old selection again.
            bundle.remove(KEY_SELECTED_PARAMS);
            bundle.remove(KEY_BP_SYS_PARAM);
            bundle.remove(KEY_BP_DIA_PARAM);
        }
        // Must run after selectedParams is read, because loadListItems and isParamSelected filter
        // the Realm rows against it.
        dataList = loadListItems();
        new StringBuilder().append("onCreateView: dataList size : ").append(dataList.size())
                .append(" | showLayoutAddNewItem: ")
                .append(showLayoutAddNewItem);
        setupSearchView();
        setupRecyclerView();
        return root;
    }

    public final void setupSearchView() {
        // The search field starts expanded. The submit button is shown, but onQueryTextSubmit
        // returns false, so a submit is left to SearchView's default handling.
        searchView.setIconifiedByDefault(false);
        searchView.setOnQueryTextListener(this);
        searchView.setSubmitButtonEnabled(true);
        searchView.setQueryHint(getString(R.string.action_search_here));
    }

    public final void setupRecyclerView()
    {
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        itemsRecyclerView.setLayoutManager(linearLayoutManager);
        vitalsAdapter = new VitalParamAdapter(getActivity(), dataList);
        itemsRecyclerView.setAdapter(vitalsAdapter);
        vitalsAdapter.notifyDataSetChanged();
    }

    /**
     * The nested dialog's views come from dialogLayout, which was inflated here, so the lookups
     * work whether or not the dialog is showing. Cancel only dismisses it. OK runs saveNewVital,
     * which leaves the dialog open when a check fails.
     */
    public final void showCreateVitalDialog()
    {
        View dialogLayout;
        LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
        dialogLayout = layoutInflater.inflate(R.layout.fragment_dialog_create_vitals, null);
        AlertDialog createVitalDialog = new AlertDialog.Builder(createNewVitalButton.getContext())
                .setCancelable(false)
                .setView(dialogLayout)
                .create();
        createVitalDialog.show();
        EditText editTextVitalName=dialogLayout.findViewById(id.editTextVitalName);
        EditText editTextVitalUnit=dialogLayout.findViewById(id.editTextVitalUnit);
        EditText editTextVitalMinValue=dialogLayout.findViewById(id.editTextVitalMinValue);
        EditText editTextVitalMaxValue=dialogLayout.findViewById(id.editTextVitalMaxValue);
        Button buttonCreateNewVitalCancel=dialogLayout.findViewById(id.buttonCreateNewVitalCancel);
        Button buttonCreateNewVitalOk=dialogLayout.findViewById(id.buttonCreateNewVitalOk);
        buttonCreateNewVitalCancel.setOnClickListener( (view) -> {
            dismissDialog(createVitalDialog,view);
        });
        buttonCreateNewVitalOk.setOnClickListener( (view) -> {
            saveNewVital(editTextVitalName,editTextVitalUnit,editTextVitalMinValue,editTextVitalMaxValue,createVitalDialog,view);
        });

    }
    /**
     * Only dismisses the given dialog.
     */
    public static void dismissDialog(AlertDialog createVitalDialog,View view)
    {
        createVitalDialog.dismiss();
    }
    private void saveNewVital(EditText editTextVitalName,EditText editTextVitalUnit,EditText editTextVitalMinValue,EditText editTextVitalMaxValue,AlertDialog createVitalDialog,View view)
    {
        // The country value is used only to pick the unit text through resolveUnit.
        String settingsId=RealmController.getInstance().getDoctorCountry(null);
        String vitalName=editTextVitalName.getText().toString().trim();
        String vitalUnit=editTextVitalUnit.getText().toString().trim();
        String vitalMinValueString=editTextVitalMinValue.getText().toString().trim();
        // An empty min or max becomes 0, and unparseable text such as "abc" is logged while the
        // value stays 0. Either way the save goes on with that number.
        double vitalMinValue=0;
        try{
            if(vitalMinValueString.isEmpty())
                vitalMinValueString="0";
            vitalMinValue = Double.parseDouble(vitalMinValueString);
        } catch (Exception exp)
        {
            exp.printStackTrace();
        }
        String vitalMaxValueString=editTextVitalMaxValue.getText().toString().trim();
        double vitalMaxValue = 0;
        try{
            if(vitalMaxValueString.isEmpty())
                vitalMaxValueString="0";
            vitalMaxValue = Double.parseDouble(vitalMaxValueString);
        } catch (Exception exp)
        {
            exp.printStackTrace();
        }
        // The name is checked before the unit. The first empty field gets an error, focus and a
        // toast, and the method returns with the dialog still open.
        if(vitalName.isEmpty())
        {
            editTextVitalName.setError(getString(R.string.error_vital_name_cannot_be_empty));
            editTextVitalName.requestFocus();
            Toast.makeText(getActivity(),R.string.error_vital_name_cannot_be_empty,Toast.LENGTH_SHORT).show();
            return;
        }
        if(vitalUnit.isEmpty())
        {
            editTextVitalUnit.setError(getString(R.string.error_vital_unit_cannot_be_empty));
            editTextVitalUnit.requestFocus();
            Toast.makeText(getActivity(),R.string.error_vital_unit_cannot_be_empty,Toast.LENGTH_SHORT).show();
            return;
        }
        // A LanbeMexException from addVital is shown to the user as "vital already available", and
        // the dialog stays open.
        VitalThreshold newVitalData=null;
        try {
            newVitalData = RealmController.getInstance().addVital(vitalName, vitalUnit, vitalMinValue, vitalMaxValue);
        }catch (LanbeMexException exp)
        {
            exp.printStackTrace();
            editTextVitalName.setError(getString(R.string.error_vital_already_available));
            Toast.makeText(getActivity(),R.string.error_vital_already_available,Toast.LENGTH_SHORT).show();
            return;
        }
        // The new row is built the same way as in loadListItems. The timestamp holds the Realm
        // record id, which isParamSelected compares against.
        PaymentAmount newVital=new PaymentAmount();
        newVital.setTimestamp(newVitalData.getRecordId());
        newVital.setName(newVitalData.getParamName());
        newVital.setDescription(newVitalData.resolveUnit(settingsId));
        newVital.setCategory(newVitalData);
        // Inserting at index 0 puts the new vital first. Setting the query to its name without
        // submitting fires onQueryTextChange, which filters the list down to it.
        dataList.add(0,newVital);
        createVitalDialog.dismiss();
        itemsRecyclerView.getAdapter().notifyDataSetChanged();
        searchView.setQuery(newVitalData.getParamName(),false);
    }

    /**
     * Builds the rows in two steps: first the earlier selection as given, then each Realm vital
     * not already selected by record id. For example, with selection [Pulse id 7] and Realm rows
     * [Pulse 7, BP-SYS 3, Temp 9], the result is [Pulse, Temp], and if bpSysParam was null it
     * becomes the row for id 3. Any exception shows a toast and returns the rows built so far.
     */
    public final List<PaymentAmount> loadListItems() {
        String settingsId=RealmController.getInstance().getDoctorCountry(null);
        RealmList<VitalThreshold> allVitals;
        List<PaymentAmount> vitalsPA = new ArrayList<>();
        try {
            if(selectedParams!=null)
            {
                new StringBuilder().append("loadListItems: selectedParamList => ").append(selectedParams.size());
                vitalsPA.addAll(selectedParams);
            }
            allVitals = RealmController.getInstance().getVitalsByUsage(null);
            allParams = allVitals;

            PaymentAmount tmpVital;
            for (VitalThreshold vital : allVitals) {
                // Skipping selected ids keeps a vital from appearing twice, once with its earlier
                // amount and once blank.
                if (isParamSelected(vital.getRecordId())) {
                    new StringBuilder().append("param ").append(vital.getParamName()).append(" is already added");
                } else {
                    tmpVital = new PaymentAmount();
                    tmpVital.setTimestamp(vital.getRecordId());
                    tmpVital.setName(vital.getParamName());

                    tmpVital.setDescription(vital.resolveUnit(settingsId));
                    tmpVital.setCategory(vital);
                    // BP parameters are entered through their own fields, not through the list
                    if (vital.getParamName().equalsIgnoreCase(KEY_BP_SYS_PARAM)) {
                        if (bpSysParam == null) bpSysParam = tmpVital;
                    } else if (vital.getParamName().equalsIgnoreCase(KEY_BP_DIA_PARAM)) {
                        if (bpDiaParam == null) bpDiaParam = tmpVital;
                    } else {
                        vitalsPA.add(tmpVital);
                    }
                }
            }
        }catch (Exception exp)
        {
            Toast.makeText(getActivity(),getString(R.string.msg_error_reading_vitals),Toast.LENGTH_SHORT).show();
        }


        return vitalsPA;
    }

    @Override
    public boolean onQueryTextChange(String s) {
        // The BP fields stay visible for an empty query or a case-insensitive prefix of the
        // blood-pressure label. With the label "Blood Pressure", "blo" keeps them visible and
        // "temp" hides them.
        if(s.isEmpty() || getString(R.string.label_blood_pressure).toLowerCase().startsWith(s.toLowerCase()))
            bpLayout.setVisibility(View.VISIBLE);
        else
            bpLayout.setVisibility(View.GONE);

        vitalsAdapter.setFilter(s);
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        return false;
    }

    @Override
    public void onClick(View v) {

        // One listener serves every button, so the branch is chosen by view id.
        if (v.getId() == id.btnDialogCancel) {
            dismiss() ;
        } else if(v.getId()==id.btnDialogCreateNewVital){
            showCreateVitalDialog();
        } else if (v.getId() == id.btnDialogOkay) {

            List<PaymentAmount> vitals = new ArrayList<>();
            List<PaymentAmount> selectedVitals = vitalsAdapter.getParams();
            // Both readings default to 0, so leaving both fields empty sends BP amounts of 0.
            double bpSys=0,bpDia=0;
            // The two fields must be filled together. If one has text and the other is empty, the
            // empty field is flagged and the method returns. For example, systolic "120" with
            // diastolic empty marks the diastolic field.
            if(bpSysInput.getText().length()>0)
            {
                // Text that Double.parseDouble rejects marks the field with an error and keeps
                // the dialog open.
                try {
                    bpSys= Double.parseDouble(bpSysInput.getText().toString().trim());
                } catch (NumberFormatException exp) {
                    bpSysInput.setError(getString(R.string.msg_value_required));
                    return;
                }
                if(bpDiaInput.getText().length()==0){
                    bpDiaInput.setError(getString(R.string.msg_value_required));
                    return;
                }
            }
            if(bpDiaInput.getText().length()>0) {
                try {
                    bpDia = Double.parseDouble(bpDiaInput.getText().toString().trim());
                } catch (NumberFormatException exp) {
                    bpDiaInput.setError(getString(R.string.msg_value_required));
                    return;
                }
                if(bpSysInput.getText().length()==0){
                    bpSysInput.setError(getString(R.string.msg_value_required));
                    return;
                }
            }
            // The amounts are written even when both fields were empty, which resets any value
            // passed in through the arguments to 0.
            bpSysParam.setAmount(bpSys);
            bpDiaParam.setAmount(bpDia);

            // Only list entries with a nonzero amount are passed on. The BP params are always
            // passed, whatever their value.
            for (PaymentAmount vital : selectedVitals) {
                if(vital.getAmount()!=0)
                {
                    vitals.add(vital);
                }
            }
            // The listener is cleared in onDetach, so a detached dialog reports an error instead of
            // delivering the vitals. The dialog closes in both cases.
            if (listener != null)
                listener.onVitalsSelected(bpSysParam,bpDiaParam,vitals);
            else
                Toast.makeText(v.getContext().getApplicationContext(),"Error, cannot add vitals, please try again.",Toast.LENGTH_SHORT).show();
            dismiss() ;
        }
    }

    /**
     * Checks the earlier selection one entry at a time, comparing each timestamp with the record
     * id. A null selection counts as nothing selected.
     */
    public final boolean isParamSelected(long recordId) {
        if(selectedParams==null)
            return false;
        for (PaymentAmount pa:selectedParams)
            if(pa.getTimestamp()==recordId)
                return true;
        return false;
    }


}
