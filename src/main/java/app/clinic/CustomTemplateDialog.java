/*
 * Shows a full-height bottom sheet listing advice templates loaded through RealmController,
 * filters them by five letter-range radio buttons, and passes the tapped template to a
 * TemplateSelectListener. The sheet's views are reached only after the dialog is shown:
 * onCreateDialog registers a show listener, and setupSheet then expands the sheet, fills one
 * RealmList, and wires both the adapter and the filter to it. The filter refills that same list in
 * place, so the adapter needs only a change notification. The listener must be set before a
 * template is tapped, or the choice is logged and dropped.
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.TemplateAdapter;

import app.clinic3.AdviceTemplate;

import app.data.RealmController;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import in.lanbemex.android.R;

import io.realm.RealmList;

public class CustomTemplateDialog extends BottomSheetDialogFragment {
    /**
     * Receives the chosen template; it stays null unless setListener is called, and
     * onTemplateChosen checks for that.
     */
    public TemplateSelectListener listener;

    public interface TemplateSelectListener {
        void onSelect(AdviceTemplate template);
    }

    public void setListener(TemplateSelectListener listener) {
        this.listener = listener;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_custom_template, container, false);
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.text_select_template);
        toolbar.setNavigationIcon(R.drawable.ic_expand_more_white);
        toolbar.setNavigationOnClickListener(v -> onBackClicked(v));
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        if (getDialog() != null) {
            // A dimension that resolves to 0 pixels or less falls back to MATCH_PARENT, so the
            // sheet goes full width; the height is always MATCH_PARENT.
            int width = getResources().getDimensionPixelSize(R.dimen.bottom_sheet_width);
            getDialog().getWindow().setLayout(width > 0 ? width : ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        com.google.android.material.bottomsheet.BottomSheetDialog dialog =
                (com.google.android.material.bottomsheet.BottomSheetDialog) super.onCreateDialog(savedInstanceState);
        // setupSheet runs on show rather than here, because the bottom sheet view and the inflated
        // content can only be found in the dialog once it is shown.
        dialog.setOnShowListener(dialogInterface -> setupSheet(dialogInterface));
        return dialog;
    }

    private void onBackClicked(View v) {
        this.dismiss();
    }

    @Override
    public void dismiss() {
        // Back navigation from the toolbar goes through this override to dismissAllowingStateLoss.
        this.dismissAllowingStateLoss();
    }

    /**
     * Called when the dialog is shown. Expands the bottom sheet and sets up the template list and filter.
     *
     * @param dialogInterface reference to current dialog interface
     */
    private void setupSheet(DialogInterface dialogInterface) {
        com.google.android.material.bottomsheet.BottomSheetDialog bottomSheetDialog =
                (com.google.android.material.bottomsheet.BottomSheetDialog) dialogInterface;

        // This is gotten from the library that implemented bottom sheet in android
        View bottomSheetInternal =
                bottomSheetDialog.findViewById(R.id.design_bottom_sheet);

        // Without the sheet view the method stops here, so no adapter or filter is attached and
        // the list stays empty.
        if (bottomSheetInternal == null) return;


        // Now we get the bottom sheet behavior and set its state to expanded
        BottomSheetBehavior bottomSheetBehavior =
                BottomSheetBehavior.from(bottomSheetInternal);

        bottomSheetBehavior.setState(
                BottomSheetBehavior.STATE_EXPANDED);

        RecyclerView recyclerView = bottomSheetDialog.findViewById(R.id.recyclerViewCustomTemplates);
        RealmList<AdviceTemplate> customTemplates = new RealmList<>();
        // Passing null loads every template, the same query as the "All" filter branch, so the
        // initial list matches the checked radio button.
        customTemplates.addAll(RealmController.getInstance().getAdviceTemplates(null));

        // The adapter keeps this list instance, and onFilterChanged clears and refills it in
        // place.
        TemplateAdapter adapter = new TemplateAdapter(customTemplates, template -> onTemplateChosen(bottomSheetDialog, template));
        recyclerView.setAdapter(adapter);

        RadioGroup radioGroup = bottomSheetDialog.findViewById(R.id.radioGroupCustomTemplateFilter);
        RadioButton radioAll = radioGroup.findViewById(R.id.radioButtonFilterCustomTemplateAll);
        // Checked before the change listener is attached, so this does not start a second load of
        // the list filled above.
        radioAll.setChecked(true);

        radioGroup.setOnCheckedChangeListener((group, checkedId) -> onFilterChanged(customTemplates, recyclerView, group, checkedId));
    }

    /**
     * Returns the chosen template to the listener and closes the dialog
     *
     * @param bottomSheetDialog dialog reference
     * @param template          chosen template
     */
    private void onTemplateChosen(com.google.android.material.bottomsheet.BottomSheetDialog bottomSheetDialog, AdviceTemplate template) {
        // With no listener the dialog stays open and the tap has no effect beyond the log entry.
        if (this.listener == null) {
            Log.e("SelectAdviceTemplFrag", "onSelect: Set listener before you can use on template select listener [use setOnTemplateSelectListener(Listener)]");
            return;
        }

        // The listener is called before the dialog is dismissed, so it runs while the sheet is
        // still attached.
        this.listener.onSelect(template);
        bottomSheetDialog.dismiss();
    }

    /**
     * Filter templates by first character in name
     *
     * @param customTemplates RealmList of AdviceTemplate that will be filtered
     * @param recyclerView    reference to RecyclerView
     * @param group           reference to RadioGroup
     * @param checkedId       ID of the checked radio button
     */
    public static void onFilterChanged(RealmList<AdviceTemplate> customTemplates, RecyclerView recyclerView, RadioGroup group, int checkedId) {
        // Each branch clears the shared list, refills it from the letters of its range, and
        // notifies the adapter. For example, G to L passes six letters, G through L. S to Z passes
        // eight. Any other checked id leaves the list and adapter unchanged.
        if (checkedId == R.id.radioButtonFilterCustomTemplateAll) {
            customTemplates.clear();
            customTemplates.addAll(RealmController.getInstance().getAdviceTemplates(null));
            recyclerView.getAdapter().notifyDataSetChanged();
        } else if (checkedId == R.id.radioButtonFilterCustomTemplateAToF) {
            customTemplates.clear();
            customTemplates.addAll(RealmController.getInstance().getAdviceTemplates(new String[]{"A", "B", "C", "D", "E", "F"}));
            recyclerView.getAdapter().notifyDataSetChanged();
        } else if (checkedId == R.id.radioButtonFilterCustomTemplateGToL) {
            customTemplates.clear();
            customTemplates.addAll(RealmController.getInstance().getAdviceTemplates(new String[]{"G", "H", "I", "J", "K", "L"}));
            recyclerView.getAdapter().notifyDataSetChanged();
        } else if (checkedId == R.id.radioButtonFilterCustomTemplateMToR) {
            customTemplates.clear();
            customTemplates.addAll(RealmController.getInstance().getAdviceTemplates(new String[]{"M", "N", "O", "P", "Q", "R"}));
            recyclerView.getAdapter().notifyDataSetChanged();
        } else if (checkedId == R.id.radioButtonFilterCustomTemplateSToZ) {
            customTemplates.clear();
            customTemplates.addAll(RealmController.getInstance().getAdviceTemplates(new String[]{"S", "T", "U", "V", "W", "X", "Y", "Z"}));
            recyclerView.getAdapter().notifyDataSetChanged();
        }
    }
}
