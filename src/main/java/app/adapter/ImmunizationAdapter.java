/*
 * Lists a patient's immunization records from a RealmList in a RecyclerView, one row per record.
 * Each row shows the vaccine name, its recommended age (or "Not Set"), and the date given. A given
 * date later than today is flagged "Advanced". Tapping a row asks the optional listener to edit
 * that record, while the remove button deletes the record from the list itself and then tells the
 * listener. The view holder caches the row's views once per inflated item.
 */
package app.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import in.lanbemex.android.R;

import io.realm.RealmList;

import java.util.Date;
import java.util.Locale;

import app.clinic3.ImmunizationRecord;

import app.util.AppUtils;

public class ImmunizationAdapter extends RecyclerView.Adapter<ImmunizationAdapter.ImmunizationViewHolder> {

  public final RealmList<ImmunizationRecord> immunizations;
  public final ImmunizationListener listener;

  public ImmunizationAdapter(RealmList<ImmunizationRecord> immunizations, ImmunizationListener listener) {
    this.immunizations = immunizations;
    this.listener = listener;
  }

  @Override
  public ImmunizationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_patient_immunization, parent, false);
    return new ImmunizationViewHolder(view);
  }

  @Override
  public void onBindViewHolder(ImmunizationViewHolder holder, int position) {

    final ImmunizationRecord patientImmunization = immunizations.get(position);

    ImmunizationViewHolder.getNameView(holder).setText(patientImmunization.getImmunizationValue().getTextValue());

    // Both null checks guard the call chain: a missing age range, or one with no age string, falls
    // through to the "Not Set" text.
    if(patientImmunization.getAgeRangeValue() != null && patientImmunization.getAgeRangeValue().getRecommendedAgeInString() != null) {
      if(patientImmunization.getAgeRangeValue() != null && patientImmunization.getAgeRangeValue().getRecommendedAgeInString() != null) {
        // The label is passed as the text to match, so the formatted line "Recommended Age: <age>"
        // is built with that prefix singled out.
        CharSequence timeAgoText = AppUtils.boldMatchingText(String.format(Locale.getDefault(), "Recommended Age: %s", patientImmunization.getAgeRangeValue().getRecommendedAgeInString()), "Recommended Age:");
        // The recommended-age text goes into the view held as dateView, while the given-date text
        // below goes into ageView.
        ImmunizationViewHolder.getDateView(holder).setText(timeAgoText);
      }
    }
    else {
      CharSequence timeAgoText = AppUtils.boldMatchingText(String.format(Locale.getDefault(), "Recommended Age: %s", "Not Set"), "Recommended Age:");
      ImmunizationViewHolder.getDateView(holder).setText(timeAgoText);
    }

    // A given date after today is marked "Advanced". When the date is 0 the text is cleared,
    // so a recycled view does not keep the previous row's text.
    if(patientImmunization.getDateGivenDays() > 0) {
      String displayDate;
      int today = AppUtils.dateToInt(new Date());
      // Both values are ints from AppUtils, so the stored given date is compared directly with
      // today's converted date.
      boolean isAdvanced = patientImmunization.getDateGivenDays() > today;
      displayDate = AppUtils.formatIntDate(patientImmunization.getDateGivenDays()) + (isAdvanced ? " / Advanced" : "");
      CharSequence timeAgoText = AppUtils.boldMatchingText(String.format(Locale.getDefault(), "Given On Date: %s", displayDate), "Given On Date:");
      ImmunizationViewHolder.getAgeView(holder).setText(timeAgoText);
    }
    else {
      ImmunizationViewHolder.getAgeView(holder).setText("");
    }

    // Both click handlers are reset on each bind so a recycled row acts on the record it now
    // shows.
    holder.itemView.setOnClickListener(view -> this.onEditClicked(patientImmunization, view));
    ImmunizationViewHolder.getRemoveButton(holder).setOnClickListener(view -> this.onRemoveClicked(patientImmunization, view));

  }

  private void onRemoveClicked(ImmunizationRecord patientImmunization, View view) {
    // Removes the record from the same RealmList passed to the constructor, which getItemCount
    // also reads. If that list is managed by Realm, this call has to run inside a write
    // transaction.
    immunizations.remove(patientImmunization);

    // onRemoved carries no record, and the adapter issues no change notification of its own, so
    // the listener is where the display gets refreshed.
    if(listener != null)
      listener.onRemoved();
  }

  private void onEditClicked(ImmunizationRecord patientImmunization, View view) {
    // Editing is only forwarded; the adapter changes nothing itself.
    if(listener != null)
      listener.onEdit(patientImmunization);
  }

  @Override
  public int getItemCount() {
    return immunizations.size();
  }

  public static class ImmunizationViewHolder extends RecyclerView.ViewHolder {
    public final TextView nameView;
    public final TextView dateView;
    public final TextView ageView;
    public final ImageButton removeButton;

    public ImmunizationViewHolder(View itemView) {
      super(itemView);
      nameView = itemView.findViewById(R.id.textViewImmunizationName);
      // The view with id textViewImmunizationAge is stored as ageView and the one with
      // textViewImmunizationDate as dateView; bind writes into them by these field names.
      ageView = itemView.findViewById(R.id.textViewImmunizationAge);
      dateView = itemView.findViewById(R.id.textViewImmunizationDate);
      removeButton = itemView.findViewById(R.id.btnRemoveImmunization);
    }

    public static TextView getNameView(ImmunizationViewHolder holder) {
      return holder.nameView;
    }

    public static TextView getDateView(ImmunizationViewHolder holder) {
      return holder.dateView;
    }

    public static TextView getAgeView(ImmunizationViewHolder holder) {
      return holder.ageView;
    }

    public static ImageButton getRemoveButton(ImmunizationViewHolder holder) {
      return holder.removeButton;
    }
  }

  public interface ImmunizationListener {
    void onRemoved();

    void onEdit(ImmunizationRecord immunization);
  }

}
