/*
 * Shows a list of named numeric entries with editable values, narrowed by a name filter, and
 * writes each edit back to the entry. params holds every entry and filteredParams holds the rows
 * on screen; rows are bound from filteredParams by position. Each holder owns one TextWatcher that
 * records the row it currently shows. The updating flag is raised while binding so that setting
 * the text does not count as a user edit. Filtering builds its result on a new thread and swaps it
 * into filteredParams on the UI thread.
 */
package app.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import in.lanbemex.android.R;

import app.clinic2.PaymentAmount;

import java.util.ArrayList;
import java.util.List;

public class VitalParamAdapter extends RecyclerView.Adapter<VitalParamAdapter.ParamViewHolder> {

    public final List<PaymentAmount> params;
    public final List<PaymentAmount> filteredParams;
    public final Context context;
    /**
     * True only while onBindViewHolder runs; the watcher ignores text changes while it is set.
     */
    public boolean updating = false;

    public VitalParamAdapter(Context context, List<PaymentAmount> params) {

        this.context = context;
        this.params = params;
        this.filteredParams = new ArrayList<>();

        // Starts with every entry shown, before any filter is applied.
        this.filteredParams.addAll(params);

    }

    @Override
    public ParamViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.vital_param_list_item, parent, false);
        // One watcher is made per holder and kept with it; binding only changes its position.
        return new ParamViewHolder(view, new ParamValueWatcher());
    }

    @Override
    public void onBindViewHolder(@NonNull final ParamViewHolder holder, final int pos) {

        updating = true;
        final int position = pos;
        final PaymentAmount param = filteredParams.get(position);

        new StringBuilder().append("onBindViewHolder: ").append(pos).append(", Name: ").append(param.getName()).append(" ").append(param.getAmount());

        holder.nameText.setText(param.getName());
        holder.unitText.setText(param.getDescription());

        // Zero or negative amounts show an empty field so the hint can show instead.
        if (param.getAmount() > 0) {
            holder.valueEdit.setText(param.formatAmount());
        } else {
            holder.valueEdit.setText("");
        }

        // Set after the text, while updating is still true, so the setText above cannot write into
        // the entry the watcher pointed to before.
        holder.watcher.setPosition(pos);

        updating = false;
    }

    @Override
    public int getItemCount() {
        return filteredParams != null ? filteredParams.size() : 0;
    }

    public void setFilter(String searchText) {

        new StringBuilder().append("setFilter: searchText: ").append(searchText);

        // Filtering runs on a new thread; filteredParams is replaced and notified on the UI thread,
        // and context must be an Activity for that cast.
        new Thread(() -> filter(searchText)).start();
    }

    /**
     * Keeps entries whose names start with the search text, ignoring case, e.g. "pu" keeps
     * "Pulse". Null or empty text keeps all of them.
     */
    private void filter(String searchText) {
        final List<PaymentAmount> result = new ArrayList<>();

        if (TextUtils.isEmpty(searchText)) {
            result.addAll(params);
        } else {
            for (PaymentAmount param : params) {
                if (param.getName().toLowerCase().startsWith(searchText.toLowerCase())) {
                    result.add(param);
                }
            }
        }

        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                filteredParams.clear();
                filteredParams.addAll(result);
                notifyDataSetChanged();
            }
        });
    }

    public List<PaymentAmount> getParams() {
        return params;
    }

    /**
     * Finds the entry by timestamp, used as its id; only the first match is updated.
     */
    public final void updateParamInMainList(long id, double value) {
        for (PaymentAmount param : params) {
            if (param.getTimestamp() == id) {
                param.setAmount(value);
                new StringBuilder().append("setValueInMainList: Param: ").append(param.getName()).append(" | ").append(param.getAmount());
                break;
            }
        }
    }

    public class ParamViewHolder extends RecyclerView.ViewHolder {
        public final TextView nameText;
        public final TextView unitText;
        public final EditText valueEdit;
        public ParamValueWatcher watcher;

        public ParamViewHolder(View view, ParamValueWatcher watcher) {
            super(view);

            nameText = view.findViewById(R.id.textViewParamName);
            unitText = view.findViewById(R.id.textViewParamUnit);
            valueEdit = view.findViewById(R.id.editTextParamValue);

            this.watcher = watcher;
            valueEdit.addTextChangedListener(this.watcher);

            valueEdit.setOnFocusChangeListener((v, hasFocus) -> {
                onFocusChanged(v, hasFocus);
            });
        }

        /**
         * The zero-value hint shows only while the field does not have focus.
         */
        private void onFocusChanged(View v, boolean hasFocus) {
            if (hasFocus) {
                valueEdit.setHint(null);
            } else {
                valueEdit.setHint(context.getString(R.string.label_charges_zero));
            }
        }
    }

    public class ParamValueWatcher implements TextWatcher {

        public int position;

        public void setPosition(int position) {
            this.position = position;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            try {

                if (updating) {
                    return;
                }

                double value;

                // An empty field stores 0. Text that Double.parseDouble rejects, such as a lone
                // ".", throws; the exception is caught and nothing is stored.
                if (s.length() == 0) {
                    value = 0;
                } else {
                    value = Double.parseDouble(s.toString().trim());
                }

                // Updates the shown row's entry first, then the matching entry in the full list,
                // so the value is kept when the filter changes.
                filteredParams.get(position).setAmount(value);

                updateParamInMainList(filteredParams.get(position).getTimestamp(), value);

                new StringBuilder().append("onTextChanged => Setting: ").append(filteredParams.get(position).getName()).append(" Value : ").append(value);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }

    }
}
