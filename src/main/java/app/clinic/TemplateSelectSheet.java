/*
 * Presents stored investigation templates in an expanded bottom sheet and reports the one tapped
 * to a listener. onCreateDialog defers setup to setupSheet, which runs once the dialog is shown
 * and the sheet views exist. setupSheet fills a RealmList and hands it to the adapter. The
 * radio-group filter clears and refills that same list in place, then notifies the adapter.
 * Picking a template calls the listener, or logs an error if none is set, and then closes the
 * sheet.
 */
package app.clinic;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.CustomTemplateAdapter;
import app.clinic3.InvestigationTemplate;
import app.data.RealmController;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import in.lanbemex.android.R;

import io.realm.RealmList;

public class TemplateSelectSheet extends BottomSheetDialogFragment {
    public TemplateSelectListener listener;

    public interface TemplateSelectListener{
        void onTemplateSelected(InvestigationTemplate template);
    }

    /**
     * Dismisses even when no listener is set, so a tap always closes the sheet.
     */
    private void onSelect(BottomSheetDialog dialog, InvestigationTemplate template){
        if(listener == null){
            Log.e("SelectInvTemplFrag", "onSelect: Set listener before you can use on template select listener [use setOnTemplateSelectListener(Listener)]");
        } else {
            listener.onTemplateSelected(template);
        }
        dialog.dismiss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_custom_template, container, false);

        final Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.text_select_template);
        toolbar.setNavigationIcon(R.drawable.ic_expand_more_white);
        toolbar.setNavigationOnClickListener(this::onNavigateBack);

        return view;
    }
    @Override
    public void onStart() {
        super.onStart();
        if (getDialog() != null) {
            int width = getResources().getDimensionPixelSize(R.dimen.bottom_sheet_width);
            // The sheet uses the bottom_sheet_width dimension when it is positive, otherwise full
            // width. The height is always full.
            getDialog().getWindow().setLayout(width > 0 ? width : ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    /**
     * Runs on show because the sheet container and the RecyclerView are only found in the dialog
     * after it has its content. If the material design_bottom_sheet view is missing, no list is
     * filled.
     */
    private void setupSheet(DialogInterface dialogInterface) {
        BottomSheetDialog dialog = (BottomSheetDialog) dialogInterface;

        View bottomSheetInternal = dialog.findViewById(R.id.design_bottom_sheet);
        if (bottomSheetInternal == null) {
            return;
        }
        BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheetInternal);
        // Starts fully expanded instead of half-open.
        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);

        RecyclerView recyclerView = dialog.findViewById(R.id.recyclerViewCustomTemplates);
        // This list object is shared with onFilterChanged. The adapter keeps a reference to it, so
        // later filters must mutate it rather than replace it.
        RealmList<InvestigationTemplate> templates = new RealmList<>();
        templates.addAll(RealmController.getInstance().getInvestigationTemplates(null));
        recyclerView.setAdapter(new CustomTemplateAdapter(templates, (template)-> onSelect(dialog, template)));

        RadioGroup rgOrderFilter = dialog.findViewById(R.id.radioGroupCustomTemplateFilter);
        ((RadioButton)rgOrderFilter.findViewById(R.id.radioButtonFilterCustomTemplateAll)).setChecked(true);
        rgOrderFilter.setOnCheckedChangeListener((rg, checkedId) -> onFilterChanged(templates, recyclerView, rg, checkedId));

    }

    /**
     * Each filter passes an array of starting letters to getInvestigationTemplates, with null
     * meaning all. It refills the shared list and redraws. An unknown checked id leaves the list
     * as it was.
     */
    public static void onFilterChanged(RealmList<InvestigationTemplate> templates, RecyclerView recyclerView, RadioGroup rgOrderFilter, int checkedId) {
        if (checkedId == R.id.radioButtonFilterCustomTemplateAll) {
            templates.clear();
            templates.addAll(RealmController.getInstance().getInvestigationTemplates(null));
            recyclerView.getAdapter().notifyDataSetChanged();

        } else if (checkedId == R.id.radioButtonFilterCustomTemplateAToF) {
            templates.clear();
            templates.addAll(RealmController.getInstance().getInvestigationTemplates(new String[]{"A","B", "C", "D","E","F"}));
            recyclerView.getAdapter().notifyDataSetChanged();

        } else if (checkedId == R.id.radioButtonFilterCustomTemplateGToL) {
            templates.clear();
            templates.addAll(RealmController.getInstance().getInvestigationTemplates(new String[]{"G","H", "I", "J","K","L"}));
            recyclerView.getAdapter().notifyDataSetChanged();

        }  else if (checkedId == R.id.radioButtonFilterCustomTemplateMToR) {
            templates.clear();
            templates.addAll(RealmController.getInstance().getInvestigationTemplates(new String[]{"M","N", "O", "P","Q","R"}));
            recyclerView.getAdapter().notifyDataSetChanged();

        } else if (checkedId == R.id.radioButtonFilterCustomTemplateSToZ) {
            templates.clear();
            // The last range has eight letters, S through Z, so no initial letter is left out of
            // the four letter filters.
            templates.addAll(RealmController.getInstance().getInvestigationTemplates(new String[]{"S","T", "U", "V","W","X", "Y", "Z"}));
            recyclerView.getAdapter().notifyDataSetChanged();

        }
    }

    @Override
    public void dismiss() {

        // Every dismiss goes through dismissAllowingStateLoss. This includes the toolbar and
        // selection paths, so closing after the activity has saved its state does not throw.
        dismissAllowingStateLoss();
    }




    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        BottomSheetDialog bottomSheetDialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);
        // Setup waits for the show event rather than running here, because the sheet's internal
        // views do not exist yet.
        bottomSheetDialog.setOnShowListener(this::setupSheet);
        return bottomSheetDialog;
    }


    public void setTemplateSelectListener(TemplateSelectListener listener){
        this.listener = listener;
    }

    private void onNavigateBack(View view) {
        dismiss();
    }


}
