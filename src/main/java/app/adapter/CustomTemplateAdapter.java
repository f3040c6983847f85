/*
 * Shows saved investigation templates in a RecyclerView, one row per entry of the templates
 * RealmList, with the template name, its investigation count and a tinted sync icon. Each bind
 * wires three actions. Tapping the row passes the template to the TemplateSelectListener. The info
 * button opens a preview dialog built from the template's investigation names. The delete button
 * asks for confirmation, deletes through RealmController and, on success, drops the row from the
 * list. The list is held by reference, so removals here change the list the caller passed in.
 */
package app.adapter;

import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputEditText;

import app.clinic2.TemplateInvestigation;

import app.clinic3.InvestigationEntry;
import app.clinic3.InvestigationTemplate;

import in.lanbemex.android.R;
import in.lanbemex.android.helper.LanbeMexException;

import io.realm.RealmList;

import java.util.ArrayList;
import java.util.Locale;

import app.data.RealmController;

import androidx.core.widget.ImageViewCompat;

/**
 * Adapter for the RecyclerView of custom investigation templates.
 * The ViewHolder is a nested class that holds the views of one template row.
 */
public class CustomTemplateAdapter extends RecyclerView.Adapter<CustomTemplateAdapter.TemplateViewHolder> {

    /**
     * Backing list for the rows. getItemCount and onBindViewHolder read it directly, and a
     * successful delete removes from it.
     */
    public RealmList<InvestigationTemplate> templates;
    /**
     * Called without a null check when a row is tapped, so a listener must be supplied before rows
     * can be selected.
     */
    public TemplateSelectListener listener;

    public CustomTemplateAdapter(RealmList<InvestigationTemplate> templates, TemplateSelectListener listener) {
        this.templates = templates;
        this.listener = listener;
    }


    @Override
    public TemplateViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates with attachToRoot false because RecyclerView attaches the row view itself.
        final View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_custom_template, parent, false);
        return new TemplateViewHolder(view);
    }

    /**
     * Hands the tapped template straight to the listener; the clicked view is not used.
     */
    private void onTemplateSelected(InvestigationTemplate template, View v) {
        listener.onSelect(template);
    }

    /**
     * Reduces the template's investigations to their names with convertInvestigations and shows
     * them in a dialog titled with the template name, which has only a close button.
     */
    private void showTemplatePreview(InvestigationTemplate template, View v) {
        ArrayList<TemplateInvestigation> items = convertInvestigations(template.getInvestigationsValue());
        Log.d("CustomTemplateAdapter", "iTA:onBindViewHolder: got " + items.size() + " items");
        final View dialogView = LayoutInflater.from(v.getContext())
                .inflate(R.layout.dialog_view_custom_template, null, false);
        TextInputEditText nameEdit = (TextInputEditText) dialogView
                .findViewById(R.id.editTextCustomTemplateName);
        InvestigationListAdapter adapter = new InvestigationListAdapter(v.getContext(),
                null, 0L, items, true);
        RecyclerView recyclerView = (RecyclerView) dialogView.findViewById(
                R.id.recyclerViewCustomTemplatePreview);
        // After the adapter is set, the layout's name field (through its parent) and its
        // selected-items label are hidden, so the preview shows only the list.
        recyclerView.setAdapter(adapter);
        ((View) nameEdit.getParent()).setVisibility(View.GONE);
        dialogView.findViewById(R.id.text_template_selected_items).setVisibility(View.GONE);
        new androidx.appcompat.app.AlertDialog.Builder(v.getContext(), R.style.CustomDialogStyle)
                .setTitle(template.getTemplateNameValue())
                .setView(dialogView)
                .setNegativeButton(R.string.action_close, null)
                .create().show();
    }

    /**
     * Asks for confirmation, naming the template and its investigation count. Only the positive
     * button deletes, and the close button dismisses with no change.
     */
    private void confirmDeleteTemplate(TemplateViewHolder holder, final InvestigationTemplate template, final int position, View v) {
        new androidx.appcompat.app.AlertDialog.Builder(holder.getDeleteButton().getContext(), R.style.CustomDialogStyle)
                .setTitle(R.string.text_are_you_sure)
                .setMessage(String.format(Locale.getDefault(), "Delete template '%s' with %d investigations?",
                        template.getTemplateNameValue(), template.getInvestigationsValue().size()))
                .setPositiveButton(R.string.action_delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // The row is removed only when RealmController reports success. A
                            // false result leaves both the list and the screen unchanged.
                            if (RealmController.getInstance().deleteInvestigationTemplate(template)) {
                                templates.remove(position);
                                notifyDataSetChanged();
                            }
                        } catch (LanbeMexException e) {
                            // On LanbeMexException the row stays, and a toast reports the error.
                            e.printStackTrace();
                            Toast.makeText(v.getContext(), v.getResources()
                                    .getString(R.string.error_deleting_template), Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .setNegativeButton(R.string.action_close, null)
                .create().show();
    }

    /**
     * Copies only each entry's name into a new TemplateInvestigation and keeps the order. An empty
     * list gives an empty result, and the Realm entries are only read.
     */
    public final ArrayList<TemplateInvestigation> convertInvestigations(RealmList<InvestigationEntry> investigations) {
        ArrayList<TemplateInvestigation> items = new ArrayList<>();
        for (InvestigationEntry entry: investigations) {
            TemplateInvestigation item = new TemplateInvestigation();
            item.setName(entry.getNameValue());
            items.add(item);
        }
        return items;
    }

    @Override
    public void onBindViewHolder(TemplateViewHolder holder, final int position) {

        final InvestigationTemplate template = templates.get(position);
        final RealmList<InvestigationEntry> items = template.getInvestigationsValue();
        Log.d("CustomTemplateAdapter", "iTA: onBindViewHolder: " + template.getTemplateNameValue() +
                "pos: " + position);
        for (InvestigationEntry e : items) {
            Log.d("CustomTemplateAdapter", "iTA: onBindViewHolder: " + e.getNameValue());
        }
        holder.getNameView().setText(template.getTemplateNameValue());
        // With 3 entries the count reads "3 Investigations"; the word stays plural for 1.
        holder.getCountView().setText(String.format(Locale.getDefault(), "%d Investigations",
                template.getInvestigationsValue().size()));
        // A template whose audit exists and is not synced gets the dark primary tint, while a
        // missing or synced audit gets the divider tint. Both branches set a tint, so a reused
        // holder never keeps the previous row's color.
        if (template.getAuditValue() != null && !template.getAuditValue().isSynced()) {
            ImageViewCompat.setImageTintList(holder.getSyncIcon(), ColorStateList.valueOf(androidx.core.content.ContextCompat.getColor(
                    holder.getSyncIcon().getContext(), R.color.colorPrimaryDark)));
        } else {
            ImageViewCompat.setImageTintList(holder.getSyncIcon(), ColorStateList.valueOf(androidx.core.content.ContextCompat.getColor(
                    holder.getSyncIcon().getContext(), R.color.colorDivider)));
        }
        // Listeners are set again on every bind because holders are reused for other templates.
        holder.itemView.setOnClickListener((view) -> onTemplateSelected(template, view));
        holder.getInfoButton().setOnClickListener((view) -> showTemplatePreview(template, view));
        // The holder is passed so the confirmation dialog takes its context from the delete
        // button.
        holder.getDeleteButton().setOnClickListener((view) -> confirmDeleteTemplate(holder, template, position, view));
    }

    @Override
    public int getItemCount() {
        return templates.size();
    }

    /**
     * ViewHolder that holds the views of one template row.
     */
    public static class TemplateViewHolder extends RecyclerView.ViewHolder {

        public final TextView nameView;
        public final TextView countView;
        public final ImageButton infoButton;
        public final ImageButton deleteButton;
        public final ImageView syncIcon;

        /**
         * Looks up each child view once, so later binds reuse the references instead of searching
         * the layout.
         */
        public TemplateViewHolder(View itemView) {
            super(itemView);
            this.syncIcon = (ImageView) itemView.findViewById(R.id.imageViewFirebaseSync);
            this.nameView = (TextView) itemView.findViewById(R.id.textTemplateName);
            this.countView = (TextView) itemView.findViewById(R.id.textTemplateItemCount);
            this.infoButton = (ImageButton) itemView.findViewById(R.id.buttonTemplateInfo);
            this.deleteButton = (ImageButton) itemView.findViewById(R.id.buttonDeleteTemplate);
        }

        public TextView getNameView() {
            return nameView;
        }

        public TextView getCountView() {
            return countView;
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
     * Implemented by whoever builds the adapter; onSelect receives the template of the tapped row.
     */
    public interface TemplateSelectListener {
        void onSelect(InvestigationTemplate template);
    }
}
