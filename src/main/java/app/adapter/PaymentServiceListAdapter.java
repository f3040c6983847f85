/*
 * Lists payment charges, one row per PaymentCharge, each titled with its tax's service name.
 * Services with a positive fixed charge show a read-only line with the rate. The rest show an edit
 * field, and each change typed there is parsed and reported to the ServiceChargeListener with the
 * row's position. A row bound at a position past the previous bind gets a highlight animation.
 */
package app.adapter;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.clinic2.PaymentCharge;

import app.data.RealmController;

import app.util.AppUtils;
import app.util.HighlightAnimator;

import in.lanbemex.android.R;

import java.util.List;
import java.util.Locale;

public class PaymentServiceListAdapter extends RecyclerView.Adapter<PaymentServiceListAdapter.ServiceChargeViewHolder> {

    public final Context context;
    public List<PaymentCharge> services;
    /**
     * Position of the most recent bind. It starts at 0, so the animation runs only for rows below
     * the one bound last, as when scrolling down.
     */
    public int lastPosition = 0;
    public final String tag = "PaymentServiceListAdapter";
    public final ServiceChargeListener listener;

    public interface ServiceChargeListener {
        void onChargeChanged(int position, double charge);
    }

    public PaymentServiceListAdapter(Context context, List<PaymentCharge> services, ServiceChargeListener listener) {
        this.context = context;
        this.services = services;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ServiceChargeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.expandable_list_item, parent, false);
        return new ServiceChargeViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ServiceChargeViewHolder holder, int position) {

        if (position > lastPosition) {
            HighlightAnimator.animate(holder, true);
        }

        PaymentCharge charge = services.get(position);
        holder.titleView.setText(charge.getTax().getServiceName());
        holder.position = position;

        // A positive fixed service charge makes the row read-only. The subtitle shows the
        // configured doctor's getAddress value followed by the rate with two decimals, for example
        // "<address> 150.00" for a rate of 150.
        if (charge.getTax().getServiceCharges() > 0) {
            holder.chargeEdit.setVisibility(View.GONE);
            holder.subtitleView.setVisibility(View.VISIBLE);
            holder.subtitleView.setText(
                    String.format(
                            Locale.getDefault(),
                            "%s %s",
                            RealmController.getInstance().getConfig().getDoctor().getAddress(),
                            AppUtils.getTwoDecimalFormat().format(charge.getRate())
                    )
            );
        } else {
            holder.chargeEdit.setVisibility(View.VISIBLE);
            holder.subtitleView.setVisibility(View.GONE);
            // The watcher of the holder's earlier bind goes first, so filling the field below
            // reports nothing and each edit reaches the listener once.
            holder.chargeEdit.removeTextChangedListener(holder.chargeWatcher);
            // A zero or negative rate leaves the field empty instead of showing a number.
            if (charge.getRate() > 0) {
                holder.chargeEdit.setText(AppUtils.getTwoDecimalFormat().format(charge.getRate()));
            } else {
                holder.chargeEdit.setText("");
            }
            holder.chargeEdit.addTextChangedListener(holder.chargeWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                    try {
                        // Empty text reports 0.0, and "12.5" reports 12.5. Text that
                        // Double.parseDouble rejects, such as ".", shows a toast and the listener
                        // is not called.
                        double charge = s.length() <= 0 ? 0.0 : Double.parseDouble(s.toString());
                        // holder.position is read when the text changes, so the watcher reports
                        // the index the holder was last bound to.
                        getListener(PaymentServiceListAdapter.this).onChargeChanged(holder.position, charge);
                    } catch (Exception e) {
                        Toast.makeText(getContext(PaymentServiceListAdapter.this), getContext(PaymentServiceListAdapter.this).getString(R.string.msg_invalid_service_charges), Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
        }

        // Recorded after binding so the next bind compares its position against this row.
        lastPosition = position;
    }

    /**
     * Clears the list held so far before swapping in the new one, so a list the caller passed in
     * earlier is emptied too. No notify call is made here, so rows change only when the adapter is
     * notified.
     */
    public void setServices(List<PaymentCharge> services) {
        this.services.clear();
        this.services = services;
    }

    @Override
    public int getItemCount() {
        return services.size();
    }

    public static class ServiceChargeViewHolder extends RecyclerView.ViewHolder {

        public TextView titleView;
        public TextView subtitleView;
        public EditText chargeEdit;
        /**
         * Watcher from the latest bind, kept so the next bind can remove it before refilling the
         * field.
         */
        public TextWatcher chargeWatcher;
        /**
         * Adapter position from the latest bind, read by the watcher when the text changes.
         */
        public int position;

        public ServiceChargeViewHolder(@NonNull final View itemView) {
            super(itemView);

            titleView = itemView.findViewById(R.id.textViewListTitle);
            subtitleView = itemView.findViewById(R.id.textViewListSubtitle);
            chargeEdit = itemView.findViewById(R.id.editTextListSubtitle);
            // Hidden until a bind decides the row is editable.
            chargeEdit.setVisibility(View.GONE);
        }
    }

    /**
     * Static accessors that the anonymous watcher uses to reach the adapter's listener and
     * context.
     */
    public static ServiceChargeListener getListener(PaymentServiceListAdapter adapter) {
        return adapter.listener;
    }

    public static Context getContext(PaymentServiceListAdapter adapter) {
        return adapter.context;
    }
}
