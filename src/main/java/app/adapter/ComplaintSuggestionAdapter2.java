/*
 * Shows complaint suggestions from a RealmList in a RecyclerView and reports a tapped row to an
 * optional listener. Each row has a circular letter icon, the complaint text and its usage count.
 * The adapter keeps a reference to the list and reads it on every size and bind call, so changes
 * to that list show up on the next refresh. The view holder looks its three views up once per
 * inflated row.
 */
package app.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.clinic3.Complaint;

import in.lanbemex.android.R;
import com.github.ivbaranov.mli.MaterialLetterIcon;

import io.realm.RealmList;

import java.util.Locale;

public class ComplaintSuggestionAdapter2 extends RecyclerView.Adapter<ComplaintSuggestionAdapter2.ComplaintViewHolder> {

  public final RealmList<Complaint> suggestions;
  public final ComplaintListener listener;

  public ComplaintSuggestionAdapter2(RealmList<Complaint> suggestions, ComplaintListener listener) {
    this.suggestions = suggestions;
    this.listener = listener;
  }

  @Override
  public ComplaintViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_patient_complaint_suggestion, parent, false);
    return new ComplaintViewHolder(view);
  }

  @Override
  public int getItemCount() {
    return this.suggestions.size();
  }

  @Override
  public void onBindViewHolder(ComplaintViewHolder holder, int position) {

    final Complaint complaint = suggestions.get(position);

    // Icon settings are reapplied on every bind, so a recycled row never keeps another row's look.
    // The icon is given the whole uppercased text but a letter count of 1.
    ComplaintViewHolder.getIconView(holder).setInitials(false);
    ComplaintViewHolder.getIconView(holder).setLettersNumber(1);
    ComplaintViewHolder.getIconView(holder).setLetterSize(18);
    ComplaintViewHolder.getIconView(holder).setShapeType(MaterialLetterIcon.Shape.CIRCLE);
    ComplaintViewHolder.getIconView(holder).setLetter(complaint.getText().toUpperCase());
    ComplaintViewHolder.getSuggestionView(holder).setText(complaint.getText());

    // The stored count is formatted with %d, e.g. a count of 4 shows "Used 4 times".
    ComplaintViewHolder.getFrequencyView(holder).setText(String.format(Locale.getDefault(), "Used %d times", complaint.getCount()));
    // A fresh listener is set on each bind so a recycled row reports the complaint now bound to
    // it, not the one it showed before.
    holder.itemView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // With no listener, taps are simply ignored.
        if(ComplaintSuggestionAdapter2.this.listener != null) {
          ComplaintSuggestionAdapter2.this.listener.onSelected(complaint);
        }
      }
    });
  }

  public static class ComplaintViewHolder extends RecyclerView.ViewHolder {
    public final MaterialLetterIcon iconView;
    public final TextView suggestionView;
    public final TextView frequencyView;

    public ComplaintViewHolder(View itemView) {
      super(itemView);
      // Views are looked up once per row; these IDs must exist in
      // item_patient_complaint_suggestion or the fields are null and binding fails.
      suggestionView = itemView.findViewById(R.id.textComplaintSuggestion);
      frequencyView = itemView.findViewById(R.id.textComplaintFrequency);
      iconView = itemView.findViewById(R.id.materialIconComplaint);
    }

    public static MaterialLetterIcon getIconView(ComplaintViewHolder holder) {
      return holder.iconView;
    }

    public static TextView getSuggestionView(ComplaintViewHolder holder) {
      return holder.suggestionView;
    }

    public static TextView getFrequencyView(ComplaintViewHolder holder) {
      return holder.frequencyView;
    }

  }

  public interface ComplaintListener {
    void onSelected(Complaint complaint);
  }
}
