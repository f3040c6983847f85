/*
 * Lists template investigations by name, one row each, with a divider under every row except the
 * last. Binding compares each position with the one bound before it and runs HighlightAnimator
 * only when the list is moving forward, so the adapter keeps that position as shared state between
 * binds. Every row gets the same static click handler, and in read-only mode the row is then made
 * non-clickable.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import app.clinic2.TemplateInvestigation;
import app.util.HighlightAnimator;

import in.lanbemex.android.R;

import java.util.List;

@SuppressWarnings("unused")
public class InvestigationListAdapter extends RecyclerView.Adapter<InvestigationListAdapter.InvestigationViewHolder> {

    public final List<TemplateInvestigation> investigations;
    public final Context context;
    public final FragmentManager host;
    public final long patientId;
    public boolean readOnly = false;
    public int lastBoundPosition = -1;
    /**
     * Position bound most recently, compared at the next bind. Starting at 0 means position 0 is
     * never animated; binding 0, 1, 2 animates 1 and 2, while going back from 2 to 1 does not
     * animate 1.
     */
    public int previousPosition = 0;

    public InvestigationListAdapter(Context context, FragmentManager fm, long id, List<TemplateInvestigation> investigations, boolean readOnly) {
        this.context = context;
        this.host = fm;
        this.investigations = investigations;
        this.patientId = id;
        this.readOnly = readOnly;
    }

    @Override
    public void onBindViewHolder(final InvestigationViewHolder holder, int position) {

        // Debug message that is built but never logged
        new StringBuilder().append("InvestigationListAdapter:onBindViewHolder: called with pos ").append(position);

        if (position > previousPosition) {
            HighlightAnimator.animate(holder, true);
        }
        // Both branches are needed because holders are recycled: a holder last used for the final
        // row would otherwise keep its divider hidden when reused for a middle row.
        if (position == investigations.size() - 1) holder.divider.setVisibility(View.GONE);
        else holder.divider.setVisibility(View.VISIBLE);

        final TemplateInvestigation investigation = investigations.get(position);

        new StringBuilder().append("onBindViewHolder: setting investigation to: ").append(investigation.getName());

        holder.nameText.setText(investigation.getName());
        // setOnClickListener also makes the view clickable, so in editable mode this restores
        // clickability on a recycled holder that was disabled earlier.
        holder.layout.setOnClickListener(InvestigationListAdapter::onItemClick);
        // Must come after setOnClickListener, which would otherwise turn clickability back on.
        if (readOnly) {
            holder.layout.setClickable(false);
        }
        // Updated only after the comparison above, so the next bind compares against this
        // position.
        previousPosition = position;
    }

    public static void onItemClick(final View view) {
    }

    @NonNull
    @Override
    public InvestigationViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The inflater comes from the parent's context, so the row picks up the parent's theme.
        final LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        final View view = inflater.inflate(R.layout.item_custom_item, parent, false);
        return new InvestigationViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return this.investigations.size();
    }

    public static class InvestigationViewHolder extends RecyclerView.ViewHolder {
        public final TextView nameText;
        public final View divider;
        public final LinearLayout layout;

        public InvestigationViewHolder(View view) {
            super(view);
            layout = view.findViewById(R.id.layoutCustomItem);
            nameText = view.findViewById(R.id.textViewItemName);
            divider = view.findViewById(R.id.viewDivider);
        }
    }
}
