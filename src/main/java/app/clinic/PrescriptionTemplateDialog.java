/*
 * Shows consultation templates in a bottom sheet, filterable by first letter, and reports the
 * tapped template to a listener. onCreateDialog attaches a show listener, and only when the dialog is shown
 * does setupDialogContent find the sheet and fill one RealmList with all templates. That same list
 * is bound to the adapter and to the letter radio group, and filtering replaces its contents in
 * place so the adapter keeps showing it. A tap hands the template to templateListener and
 * dismisses the sheet.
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

import app.adapter.PrescriptionTemplateAdapter;

import app.clinic3.ConsultationTemplate;

import app.data.RealmController;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import in.lanbemex.android.R;

import io.realm.RealmList;

public class PrescriptionTemplateDialog extends BottomSheetDialogFragment {
    /**
     * Must be set through setTemplateListener before any template is picked.
     */
    public OnTemplateSelectListener templateListener;

    public PrescriptionTemplateDialog() {
        super();
    }

    /**
     * Logs when no listener is set, otherwise forwards the template; then dismisses the sheet.
     */
    private void onTemplateChosen(BottomSheetDialog dialog, ConsultationTemplate template) {
        if (templateListener == null)
            Log.e("PrescriptionTemplFrag", "onSelect: Set listener before you can use on template select listener [use setOnTemplateSelectListener(Listener)]");

        else
            templateListener.onTemplateSelected(template);
        dialog.dismiss();
    }

    /**
     * Each radio button selects a set of starting letters for getTemplatesByNames, and All passes
     * null. The list is cleared and refilled rather than replaced, because the adapter holds this
     * same list object.
     */
    public static void filterTemplates(RealmList<ConsultationTemplate> templates,
                                 RecyclerView recyclerView,
                                 RadioGroup filterGroup,
                                 int selectedId) {

    if (selectedId == R.id.radioButtonFilterPrescriptionTemplateAll) {
        templates.clear();
        templates.addAll(RealmController.getInstance().getTemplatesByNames(null));
        recyclerView.getAdapter().notifyDataSetChanged();
    } else if (selectedId == R.id.radioButtonFilterPrescriptionTemplateAToF) {
        templates.clear();
        templates.addAll(RealmController.getInstance().getTemplatesByNames(new String[]{"A", "B", "C", "D", "E", "F"}));
        recyclerView.getAdapter().notifyDataSetChanged();
    } else if (selectedId == R.id.radioButtonFilterPrescriptionTemplateGToL) {
        templates.clear();
        templates.addAll(RealmController.getInstance().getTemplatesByNames(new String[]{"G", "H", "I", "J", "K", "L"}));
        recyclerView.getAdapter().notifyDataSetChanged();
    } else if (selectedId == R.id.radioButtonFilterPrescriptionTemplateMToR) {
        templates.clear();
        templates.addAll(RealmController.getInstance().getTemplatesByNames(new String[]{"M", "N", "O", "P", "Q", "R"}));
        recyclerView.getAdapter().notifyDataSetChanged();
    } else if (selectedId == R.id.radioButtonFilterPrescriptionTemplateSToZ) {
        templates.clear();
        templates.addAll(RealmController.getInstance().getTemplatesByNames(new String[]{"S", "T", "U", "V", "W", "X", "Y", "Z"}));
        recyclerView.getAdapter().notifyDataSetChanged();
    }
}

    /**
     * Runs at show time, when the sheet view and recycler exist inside the dialog; if the sheet
     * view is absent, nothing is set up.
     */
    private void setupDialogContent(final DialogInterface dialog) {
        BottomSheetDialog bottomSheetDialog = (BottomSheetDialog) dialog;

        View bottomSheet = bottomSheetDialog.findViewById(
                R.id.design_bottom_sheet);
        if (bottomSheet == null)
            return;

        BottomSheetBehavior.from(bottomSheet).setState(BottomSheetBehavior.STATE_EXPANDED);

        RecyclerView templatesRecyclerView = (RecyclerView) bottomSheetDialog.findViewById(R.id.recyclerViewPrescriptionTemplates);

        final RealmList<ConsultationTemplate> templates = new RealmList<>();
        templates.addAll(RealmController.getInstance().getTemplatesByNames(null));

        PrescriptionTemplateAdapter templateAdapter = new PrescriptionTemplateAdapter(templates,
                template -> PrescriptionTemplateDialog.this.onTemplateChosen(bottomSheetDialog, template));
        templatesRecyclerView.setAdapter(templateAdapter);

        RadioGroup filterGroup = (RadioGroup) bottomSheetDialog.findViewById(R.id.radioGroupPrescriptionTemplateFilter);
        ((RadioButton)filterGroup.findViewById(R.id.radioButtonFilterPrescriptionTemplateAll)).setChecked(true);
        filterGroup.setOnCheckedChangeListener((radioGroup, id) -> filterTemplates(templates, templatesRecyclerView, radioGroup, id));
    }

    private void dismissSheetClick(View view) {
        dismiss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_prescription_template, container, false);

        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.text_select_template);
        toolbar.setNavigationIcon(R.drawable.ic_expand_more_white);
        toolbar.setNavigationOnClickListener(view1 -> dismissSheetClick(view1));

        return view;
    }

    public void setTemplateListener(OnTemplateSelectListener templateListener) {
        this.templateListener = templateListener;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getDialog() != null) {
            // A zero width resource falls back to full width; the height always fills the parent.
            int width = getResources().getDimensionPixelSize(R.dimen.bottom_sheet_width);

            getDialog().getWindow().setLayout(width > 0 ? width : ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    @Override
    public void dismiss() {
        dismissAllowingStateLoss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        BottomSheetDialog dialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);
        // Content setup waits for the show callback so the dialog's views can be found.
        dialog.setOnShowListener(di -> setupDialogContent(di));
        return dialog;
    }

    public interface OnTemplateSelectListener {
        void onTemplateSelected(ConsultationTemplate template);
    }
}
