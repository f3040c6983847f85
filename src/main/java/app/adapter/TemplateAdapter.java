/*
 * Lists AdviceTemplate records from a Realm list, showing each template's title, its advice count
 * and a sync-state tint. Tapping a row passes the template to TemplateListener. The info button
 * opens a read-only dialog that previews the template's advice labels through AdviceListAdapter.
 * The delete button asks for confirmation, deletes through RealmController and, when that returns
 * true, removes the template at its bind-time position. The Counter entries are turned into
 * CustomTemplateItem labels by toCustomItems just before each preview.
 */
package app.adapter;

import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import app.clinic2.CustomTemplateItem;
import app.clinic3.AdviceTemplate;
import app.clinic3.Counter;
import app.data.RealmController;

import com.google.android.material.textfield.TextInputEditText;

import in.lanbemex.android.R;
import in.lanbemex.android.helper.LanbeMexException;

import io.realm.RealmList;

import java.util.ArrayList;
import java.util.Locale;

import androidx.core.widget.ImageViewCompat;

public class TemplateAdapter extends RecyclerView.Adapter<TemplateAdapter.TemplateViewHolder> {

    public RealmList<AdviceTemplate> templates;
    public TemplateListener listener;

    public interface TemplateListener {
        void onTemplateSelected(AdviceTemplate template);
    }

    public TemplateAdapter(RealmList<AdviceTemplate> templates, TemplateListener listener) {
        this.templates = templates;
        this.listener = listener;
    }

    @Override
    public TemplateViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_custom_template, parent, false);

        return new TemplateViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final TemplateViewHolder holder, final int position) {
        final AdviceTemplate template = templates.get(position);

        holder.nameView.setText(template.getTitle());

        // For example, a template with three advices shows "3 Advices". The plural form is fixed,
        // so one advice shows "1 Advices".
        holder.countView.setText(String.format(Locale.getDefault(), "%d Advices", template.getAdviceList().size()));

        // The icon is tinted colorPrimaryDark when a last-update record exists and is not synced,
        // and colorDivider otherwise, including when the record is null.
        if(template.getLastUpdate() != null && !template.getLastUpdate().isSynced()) {
            ImageViewCompat.setImageTintList(holder.syncIcon, ColorStateList.valueOf(androidx.core.content.ContextCompat.getColor(holder.syncIcon.getContext(), R.color.colorPrimaryDark)));
        } else {
            ImageViewCompat.setImageTintList(holder.syncIcon, ColorStateList.valueOf(androidx.core.content.ContextCompat.getColor(holder.syncIcon.getContext(), R.color.colorDivider)));
        }

        holder.itemView.setOnClickListener(v -> onInfoClicked(template, v));

        holder.infoButton.setOnClickListener(v -> showTemplatePreview(template, v));

        // The position captured at bind time is passed on. Delete refreshes every row afterwards,
        // so the captured positions are renewed.
        holder.deleteButton.setOnClickListener(v -> confirmDelete(holder, template, position, v));
    }

    private void onInfoClicked(AdviceTemplate template, View view) {
        listener.onTemplateSelected(template);
    }

    /**
     * The preview reuses the template-editing dialog layout and hides the name field and the
     * selected-items label, so that only the list of advice labels remains.
     */
    private void showTemplatePreview(AdviceTemplate customTemplate, View v) {
        ArrayList<CustomTemplateItem> customItems =  toCustomItems(customTemplate.getAdviceList());

        View view = LayoutInflater.from(v.getContext()).inflate(R.layout.dialog_view_custom_template, null, false);

        TextInputEditText editTextTemplateName = view.findViewById(R.id.editTextCustomTemplateName);
        AdviceListAdapter cchAdapter = new AdviceListAdapter(v.getContext(), null, 0L, customItems, true);

        RecyclerView recyclerViewCustomTemplatePreview = view.findViewById(R.id.recyclerViewCustomTemplatePreview);
        recyclerViewCustomTemplatePreview.setAdapter(cchAdapter);

        // Hiding the field's parent rather than the field removes its surrounding container as
        // well.
        View textFieldContainer = (View)editTextTemplateName.getParent();
        textFieldContainer.setVisibility(View.GONE);

        view.findViewById(R.id.text_template_selected_items).setVisibility(View.GONE);

        new AlertDialog.Builder(v.getContext(), R.style.CustomDialogStyle)
                .setTitle(customTemplate.getTitle())
                .setView(view)
                .setNegativeButton(R.string.action_close, null)
                .create()
                .show();
    }

    /**
     * For example, the prompt reads "Delete template 'Fever' with 4 advices?" for a template
     * titled Fever that holds four advices.
     */
    private void confirmDelete(final TemplateViewHolder holder, final AdviceTemplate customTemplate, final int pos, final View view) {
        new AlertDialog.Builder(holder.deleteButton.getContext(), R.style.CustomDialogStyle)
                .setTitle(R.string.text_are_you_sure)
                .setMessage(String.format(Locale.getDefault(), "Delete template '%s' with %d advices?", customTemplate.getTitle(), customTemplate.getAdviceList().size()))
                .setPositiveButton(R.string.action_delete, (dialog, which) -> {
                    try {
                        // The list entry is removed only when deleteAdviceTemplate returns true.
                        // On false nothing changes and no message is shown.
                        if (RealmController.getInstance().deleteAdviceTemplate(customTemplate)) {
                            // The entry at the bind-time position is removed. notifyDataSetChanged
                            // then rebinds all rows, so the positions captured for later rows
                            // shift down by one.
                            templates.remove(pos);
                            notifyDataSetChanged();
                        }
                    } catch (LanbeMexException e) {
                        e.printStackTrace();
                        Toast.makeText(view.getContext(), view.getResources().getString(R.string.error_deleting_template), Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton(R.string.action_close, null)
                .create()
                .show();
    }

    @Override
    public int getItemCount() {
        return templates.size();
    }

    /**
     * Looks up each row's five views once per inflated row so that binding only sets their
     * content.
     */
    public static class TemplateViewHolder extends RecyclerView.ViewHolder {

        public final TextView nameView;
        public final TextView countView;
        public final ImageButton infoButton;
        public final ImageButton deleteButton;
        public final ImageView syncIcon;

        public TemplateViewHolder(View itemView) {
            super(itemView);

            syncIcon = itemView.findViewById(R.id.imageViewFirebaseSync);

            nameView = itemView.findViewById(R.id.textTemplateName);

            countView = itemView.findViewById(R.id.textTemplateItemCount);

            infoButton = itemView.findViewById(R.id.buttonTemplateInfo);

            deleteButton = itemView.findViewById(R.id.buttonDeleteTemplate);
        }
    }

    /**
     * Copies only the label of each Counter, in list order, into a new list. An empty RealmList
     * gives an empty ArrayList.
     */
    public final ArrayList<CustomTemplateItem> toCustomItems(RealmList<Counter> list) {
        ArrayList<CustomTemplateItem> items = new ArrayList<>();
        for(Counter c: list) {
            CustomTemplateItem t = new CustomTemplateItem();
            t.setLabel(c.getLabel());
            items.add(t);
        }
        return items;
    }
}
