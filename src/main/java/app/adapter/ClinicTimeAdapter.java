/*
 * Shows one editable row per DaySchedule in slots, where the user sets morning and evening opening
 * times and a slot count for each day, and writes every change straight back into those
 * DaySchedule objects. onBindViewHolder fills each row from its schedule and tags every input with
 * the row position. The shared click and focus handlers, the time picker, the slot-count picker
 * and the day switch read that tag into selectedPosition just before they write, so they edit the
 * right schedule. Times are kept as minutes after midnight, with -1 meaning unset, and
 * formatMinutesOfDay turns them back into 12-hour text. The day switch, the clear buttons and time
 * picks report through SlotChangeListener.onSlotsChanged, and slot counts are offered only to
 * subscribed users.
 */
package app.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.clinic2.ReminderTemplates;
import app.clinic3.DaySchedule;
import app.util.SubscriptionManager;

import com.google.android.material.timepicker.MaterialTimePicker;

import androidx.appcompat.app.AppCompatActivity;

import in.lanbemex.android.R;
import in.lanbemex.android.in_app_billing.InAppBillingActivity2;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * The adapter registers itself as the click and focus listener for all four time fields of every
 * row, so one instance serves them all and tells them apart by the view it is handed.
 */
public class ClinicTimeAdapter extends RecyclerView.Adapter<ClinicTimeAdapter.ClinicTimeViewHolder> implements View.OnClickListener, View.OnFocusChangeListener {

    public final int defaultSlotMinutes = 60;
    /**
     * Held by reference, as the constructor stores it: every edit made in the rows mutates these
     * DaySchedule objects, so the owner of the list sees the new values directly.
     */
    public final List<DaySchedule> slots;
    /**
     * Decides the row layout: only IN_PERSON shows the evening section, and any other mode leaves
     * just the morning fields.
     */
    public final ReminderTemplates.ConsultationType consultationMode;
    /**
     * Also used as the host for the time picker, so it must be of the type showTimePicker casts it
     * to, or opening a time field throws ClassCastException.
     */
    public final Context context;
    public final SlotChangeListener changeListener;
    /**
     * Row index of the schedule being edited. Each handler re-reads it from the tag of the touched
     * view before writing, so its value between events has no meaning of its own.
     */
    public int selectedPosition = 0;

    public ClinicTimeAdapter(Context context, ReminderTemplates.ConsultationType consultationMode, List<DaySchedule> slots, SlotChangeListener changeListener) {
        this.slots = slots;
        this.context = context;
        this.consultationMode = consultationMode;
        this.changeListener = changeListener;
    }


    @Override
    public ClinicTimeAdapter.ClinicTimeViewHolder onCreateViewHolder(ViewGroup parent,
                                                                     int viewType) {
        View rootView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.clinic_time_item, parent, false);
        return new ClinicTimeAdapter.ClinicTimeViewHolder(rootView);
    }

    @Override
    public void onBindViewHolder(final ClinicTimeAdapter.ClinicTimeViewHolder holder, int position) {

        // The schedule is looked up by bind position. The clear-button lambdas below capture this
        // object directly, while the other handlers find it again through the position tag.
        final DaySchedule ct = slots.get(position);
        holder.dayLabel.setText(ct.getDay());
        // Compares enum names ignoring case, so only IN_PERSON gets the evening block. Other modes
        // hide it with GONE, so it also takes no space.
        if (consultationMode.name().equalsIgnoreCase(ReminderTemplates.ConsultationType.IN_PERSON.name())) {
            holder.morningLayout.setVisibility(View.VISIBLE);
            holder.eveningLayout.setVisibility(View.VISIBLE);
        } else {
            holder.morningLayout.setVisibility(View.VISIBLE);
            holder.eveningLayout.setVisibility(View.GONE);
        }
        // The tag is rewritten on every bind because holders are reused for other rows and the
        // shared listener reads the position from it. Click and focus both open the picker, so
        // moving focus into a field works like tapping it.
        holder.morningFromField.setTag(position);
        holder.morningFromField.setOnClickListener(this);
        holder.morningFromField.setOnFocusChangeListener(this);
        holder.morningToField.setTag(position);
        holder.morningToField.setOnClickListener(this);
        holder.morningToField.setOnFocusChangeListener(this);
        holder.eveningFromField.setTag(position);
        holder.eveningFromField.setOnClickListener(this);
        holder.eveningFromField.setOnFocusChangeListener(this);
        holder.eveningToField.setTag(position);
        holder.eveningToField.setOnClickListener(this);
        holder.eveningToField.setOnFocusChangeListener(this);

        holder.morningSlotCount.setTag(position);
        // Slot-count fields get their own listeners, since they open the slot-count picker and
        // pass the matching duration label along so the label can be refreshed after a pick.
        holder.morningSlotCount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSlotCountPicker(holder.morningSlotCount.getContext(), holder.morningSlotCount , holder.morningSlotDuration);
            }
        });

        // Losing focus is ignored; only gaining focus opens the picker.
        holder.morningSlotCount.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean selected) {
                if (!selected) {
                    return;
                }
                showSlotCountPicker(holder.morningSlotCount.getContext(), holder.morningSlotCount , holder.morningSlotDuration);
            }
        });

        holder.eveningSlotCount.setTag(position);
        holder.eveningSlotCount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSlotCountPicker(holder.eveningSlotCount.getContext(), holder.eveningSlotCount, holder.eveningSlotDuration);
            }
        });
        holder.eveningSlotCount.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean selected) {
                if (!selected) {
                    return;
                }
                showSlotCountPicker(holder.eveningSlotCount.getContext(), holder.eveningSlotCount, holder.eveningSlotDuration);
            }
        });
        // -1 marks an unset time and shows as an empty field. Any other value is minutes after
        // midnight, e.g. 1080 shows as 06:00 PM.
        if (ct.getMorningTimeFrom() == -1) {
            holder.morningFromField.setText("");
        } else {
            holder.morningFromField.setText(formatMinutesOfDay(ct.getMorningTimeFrom()));
        }
        if (ct.getMorningTimeTo() == -1) {
            holder.morningToField.setText("");
        } else {
            holder.morningToField.setText(formatMinutesOfDay(ct.getMorningTimeTo()));
        }
        if (ct.getEveningTimeFrom() == -1) {
            holder.eveningFromField.setText("");
        } else {
            holder.eveningFromField.setText(formatMinutesOfDay(ct.getEveningTimeFrom()));
        }
        if (ct.getEveningTimeTo() == -1) {
            holder.eveningToField.setText("");
        } else {
            holder.eveningToField.setText(formatMinutesOfDay(ct.getEveningTimeTo()));
        }

        // Counts of zero or below are displayed as 0.
        if (ct.getMorningSlotCount() <= 0) {
            holder.morningSlotCount.setText("0");
        } else {
            holder.morningSlotCount.setText(String.format(Locale.getDefault(), "%d", ct.getMorningSlotCount()));
        }

        if (ct.getEveningSlotCount() <= 0) {
            holder.eveningSlotCount.setText("0");
        } else {
            holder.eveningSlotCount.setText(String.format(Locale.getDefault(), "%d", ct.getEveningSlotCount()));
        }

        // The per-slot duration line is shown only when the session has at least one slot; the
        // duration number itself comes from DaySchedule.
        if (ct.getMorningSlotCount() > 0) {
            holder.morningSlotDuration.setVisibility(View.VISIBLE);
            holder.morningSlotDuration.setText(String.format(Locale.getDefault(), "~ %d Min per Slot",ct.getMorningSlotDuration()));
        } else {
            holder.morningSlotDuration.setVisibility(View.GONE);
        }

        if (ct.getEveningSlotCount() > 0) {
            holder.eveningSlotDuration.setVisibility(View.VISIBLE);
            holder.eveningSlotDuration.setText(String.format(Locale.getDefault(), "~ %d Min per Slot",ct.getEveningSlotDuration()));
        } else {
            holder.eveningSlotDuration.setVisibility(View.GONE);
        }

        // Inputs of an inactive day are disabled, so their pickers cannot be opened until the
        // switch is turned on.
        holder.slotSwitch.setOnCheckedChangeListener(null);
        holder.slotSwitch.setChecked(ct.isSelected());
        if (!ct.isSelected()) {
            holder.morningFromField.setEnabled(false);
            holder.morningToField.setEnabled(false);
            holder.eveningFromField.setEnabled(false);
            holder.eveningToField.setEnabled(false);
            holder.morningSlotCount.setEnabled(false);
            holder.eveningSlotCount.setEnabled(false);
        } else {
            holder.morningFromField.setEnabled(true);
            holder.morningToField.setEnabled(true);
            holder.eveningFromField.setEnabled(true);
            holder.eveningToField.setEnabled(true);
            holder.morningSlotCount.setEnabled(true);
            holder.eveningSlotCount.setEnabled(true);
        }

        // One listener per bind holds this row's views, so applySlotState can reset or fill
        // exactly those views when the switch flips.
        holder.slotSwitch.setOnCheckedChangeListener(new ToggleCheckListener(this, holder.morningFromField, holder.morningToField, holder.eveningFromField, holder.eveningToField, holder.morningSlotCount, holder.morningSlotDuration, holder.eveningSlotCount, holder.eveningSlotDuration));

        // Clearing resets this session in both the fields and the captured schedule, then notifies
        // the listener. The other session of the day is untouched.
        holder.morningClearButton.setOnClickListener(v -> clearMorningSlots(holder.morningFromField,ct,holder.morningToField, holder.morningSlotCount, holder.morningSlotDuration, v));

        holder.eveningClearButton.setOnClickListener(v -> clearEveningSlots(holder.eveningFromField,ct,holder.eveningToField, holder.eveningSlotCount, holder.eveningSlotDuration, v));
    }

    /**
     * Resets the morning session to its unset state: both times to -1 and the count to 0, mirrored
     * in the row's fields. The duration label is given the no-slot text rather than being hidden.
     */
    private void clearMorningSlots(EditText morningFromField, DaySchedule ct, EditText morningToField, EditText morningSlotCount, TextView morningSlotDuration, View v) {
        morningFromField.setText("");
        ct.setMorningTimeFrom(-1);
        morningToField.setText("");
        ct.setMorningTimeTo(-1);
        morningSlotCount.setText("0");
        ct.setMorningSlotCount(0);
        morningSlotDuration.setText(R.string.text_no_slot_added);
        changeListener.onSlotsChanged();
    }

    /**
     * Same reset as clearMorningSlots, applied to the evening times and count of the schedule.
     */
    private void clearEveningSlots(EditText eveningFromField, DaySchedule ct, EditText eveningToField, EditText eveningSlotCount, TextView eveningSlotDuration, View v) {
        eveningFromField.setText("");
        ct.setEveningTimeFrom(-1);
        eveningToField.setText("");
        ct.setEveningTimeTo(-1);
        eveningSlotCount.setText("0");
        ct.setEveningSlotCount(0);
        eveningSlotDuration.setText(R.string.text_no_slot_added);
        changeListener.onSlotsChanged();
    }

    @Override
    public int getItemCount() {
        return slots.size();
    }

    /**
     * Only the four time fields are registered with this listener, which is why the cast to
     * EditText holds.
     */
    @Override
    public void onClick(View view) {
        this.showTimePicker((EditText) view);
    }


    @Override
    public void onFocusChange(View view, boolean hasfocus) {
        if (!hasfocus) {
            return;
        }
        this.showTimePicker((EditText) view);
    }

    /**
     * Opens a time picker for one time field. calendar is set to today's midnight and is handed on
     * to onTimeSelected, which uses it as the base for converting the chosen time into minutes.
     */
    public final void showTimePicker(final EditText view) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        // Both values are 0 here because calendar was just set to midnight, so the picker starts
        // at 00:00.
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        final MaterialTimePicker picker =
                new MaterialTimePicker.Builder()
                        .setHour(hour)
                        .setMinute(minute)
                        .build();
        picker.addOnPositiveButtonClickListener(v -> onTimeSelected(picker, calendar, view,v));
        picker.show(((AppCompatActivity) this.context).getSupportFragmentManager(), "time picker");
    }

    /**
     * Gets minutes since midnight by subtracting today's midnight from c, which is today with its
     * hour and minute set from the picker. c keeps the current seconds and milliseconds, which the
     * integer divisions drop. The field id decides which of the row's four times is written.
     */
    private void onTimeSelected(MaterialTimePicker picker, Calendar calendar, EditText view, View v) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, picker.getHour());
        c.set(Calendar.MINUTE, picker.getMinute());
        // Worked example: picker at 14:30 and the clock at 10:15:42.500 gives c = 14:30:42.500, so
        // the difference is 52242 s and dividing by 60 gives 870 minutes.
        long secsFromMidNight = ((c.getTimeInMillis() - calendar.getTimeInMillis()) / 1000);
        int minutesFromModnight = (int) secsFromMidNight / 60;
        // Same 12-hour pattern as formatMinutesOfDay, so a freshly picked time and a rebound time
        // look the same.
        SimpleDateFormat sdf = new SimpleDateFormat("hh:mm aaa");
        String timeString = sdf.format(c.getTime());
        view.setText(timeString);
        // The tag set in onBindViewHolder tells which row's schedule to update.
        this.selectedPosition = (int) view.getTag();
        if (view.getId() == R.id.editTextClinicTimeMorningFrom) {
            this.slots.get(this.selectedPosition).setMorningTimeFrom(minutesFromModnight);
        } else if (view.getId() == R.id.editTextClinicTimeMorningTo) {
            this.slots.get(this.selectedPosition).setMorningTimeTo(minutesFromModnight);
        } else if (view.getId() == R.id.editTextClinicTimeEveningFrom) {
            this.slots.get(this.selectedPosition).setEveningTimeFrom(minutesFromModnight);
        } else if (view.getId() == R.id.editTextClinicTimeEveningTo) {
            this.slots.get(this.selectedPosition).setEveningTimeTo(minutesFromModnight);
        }
        changeListener.onSlotsChanged();
    }

    // Picker values are steps of five slots.
    public static String formatMinutes(int slotInterval) {
        return String.valueOf(slotInterval * 5);
    }

    /**
     * Non-subscribers get a dialog that can open the billing screen, and the method returns before
     * touching selectedPosition. Otherwise a NumberPicker opens at the row's current count, in
     * steps of five.
     */
    public final void showSlotCountPicker(final Context context, EditText editText, TextView durationTextView) {
        if (!SubscriptionManager.getInstance().isSubscribed()) {
            new AlertDialog.Builder(context, R.style.CustomDialogStyle)
                    .setTitle(R.string.app_name)
                    .setMessage(R.string.text_appointment_feature_not_available)
                    .setPositiveButton(R.string.text_subscribe_now, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            context.startActivity(new Intent(context, InAppBillingActivity2.class));
                        }
                    })
                    .setNegativeButton(R.string.action_close, null)
                    .create()
                    .show();
            return;
        }
        // Stops when the tag holds a row index beyond the end of the current list.
        this.selectedPosition = (int) editText.getTag();
        if (this.selectedPosition >= this.slots.size()) {
            return;
        }

        final NumberPicker numberPicker = new NumberPicker(context);
        numberPicker.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                return formatMinutes(value);
            }
        });
        // Picker indexes 0 to 60 are shown through formatMinutes as 0 to 300 slots. The current
        // count is divided by 5 to find the start index, so a stored 23 opens at index 4, shown as
        // 20.
        numberPicker.setMinValue(0);
        numberPicker.setMaxValue(60);
        if (editText.getId() == R.id.editTextMorningSlotCount) {
            numberPicker.setValue(this.slots.get(this.selectedPosition).getMorningSlotCount() / 5);
        } else if (editText.getId() == R.id.editTextEveningSlotCount) {
            numberPicker.setValue(this.slots.get(this.selectedPosition).getEveningSlotCount() / 5);
        }

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        dialogBuilder.setTitle("Choose Number Of Slots");
        // The pick is applied only through the set button; cancel leaves the schedule unchanged.
        dialogBuilder.setPositiveButton(R.string.action_set, (dialog, which) -> onSlotCountPicked(editText, numberPicker, durationTextView, dialog, which));
        dialogBuilder.setNegativeButton(R.string.action_cancel, null);
        dialogBuilder.setView(numberPicker);
        dialogBuilder.create().show();
    }

    /**
     * Multiplies the index back by 5, e.g. index 6 stores 30. The count goes into the row chosen
     * in showSlotCountPicker through selectedPosition, and the duration label is then refreshed
     * from that schedule.
     */
    private void onSlotCountPicked(EditText editText , NumberPicker numberPicker, TextView durationTextView , DialogInterface dialog, int which) {
        int selectedValue = numberPicker.getValue() * 5;
        editText.setText(String.format(Locale.getDefault(), "%d", selectedValue));
        if (selectedValue > 0) {
            durationTextView.setVisibility(View.VISIBLE);
        }
        if (editText.getId() == R.id.editTextMorningSlotCount) {
            this.slots.get(this.selectedPosition).setMorningSlotCount(Integer.parseInt(editText.getText().toString()));
            durationTextView.setText(String.format(Locale.getDefault(), "~ %d min Per Appointment", this.slots.get(this.selectedPosition).getMorningSlotDuration()));
        } else if (editText.getId() == R.id.editTextEveningSlotCount) {
            this.slots.get(this.selectedPosition).setEveningSlotCount(Integer.parseInt(editText.getText().toString()));
            durationTextView.setText(String.format(Locale.getDefault(), "~ %d min Per Appointment", this.slots.get(this.selectedPosition).getEveningSlotDuration()));
        }
    }

    /**
     * Looks up every row view once. The morning and evening inputs are searched inside their own
     * section layouts rather than the whole row.
     */
    public static class ClinicTimeViewHolder extends RecyclerView.ViewHolder {

        public final TextView dayLabel;
        public final View morningLayout;
        public final EditText morningFromField;
        public final EditText morningToField;
        public final ImageButton morningClearButton;
        public final View morningSlotLayout;
        public final EditText morningSlotCount;
        public final TextView morningSlotDuration;
        public final View eveningLayout;
        public final EditText eveningFromField;
        public final EditText eveningToField;
        public final ImageButton eveningClearButton;
        public final View eveningSlotLayout;
        public final EditText eveningSlotCount;
        public final TextView eveningSlotDuration;

        public final SwitchCompat slotSwitch;

        public ClinicTimeViewHolder(View itemView) {
            super(itemView);
            this.dayLabel = itemView.findViewById(R.id.txtClinicTimeDay);
            this.morningLayout = itemView.findViewById(R.id.layoutClinicTimeSlotMorning);
            this.morningFromField = this.morningLayout.findViewById(R.id.editTextClinicTimeMorningFrom);
            this.morningToField = this.morningLayout.findViewById(R.id.editTextClinicTimeMorningTo);
            this.morningClearButton = this.morningLayout.findViewById(R.id.buttonClearMorningClinicTime);
            this.morningSlotLayout = this.morningLayout.findViewById(R.id.layoutClinicMorningSlotCount);
            this.morningSlotCount = this.morningSlotLayout.findViewById(R.id.editTextMorningSlotCount);
            this.morningSlotDuration = this.morningSlotLayout.findViewById(R.id.textViewMorningSlotDuration);
            this.eveningLayout = itemView.findViewById(R.id.layoutClinicTimeSlotEvening);
            this.eveningFromField = this.eveningLayout.findViewById(R.id.editTextClinicTimeEveningFrom);
            this.eveningToField = this.eveningLayout.findViewById(R.id.editTextClinicTimeEveningTo);
            this.eveningClearButton = this.eveningLayout.findViewById(R.id.buttonClearEveningClinicTime);
            this.eveningSlotLayout = this.eveningLayout.findViewById(R.id.layoutClinicEveningSlotCount);
            this.eveningSlotCount = this.eveningSlotLayout.findViewById(R.id.editTextEveningSlotCount);
            this.eveningSlotDuration = this.eveningSlotLayout.findViewById(R.id.textViewEveningSlotDuration);
            this.slotSwitch = itemView.findViewById(R.id.switchClinicTime);
        }
    }

    /**
     * Holds one row's views so a switch change is applied to exactly those views. The row itself
     * is identified inside applySlotState from the tag on morningFrom.
     */
    public static class ToggleCheckListener implements CompoundButton.OnCheckedChangeListener {

        private final ClinicTimeAdapter adapter;
        private final EditText morningFrom;
        private final EditText morningTo;
        private final EditText eveningFrom;
        private final EditText eveningTo;
        private final EditText morningCount;
        private final TextView morningDuration;
        private final EditText eveningCount;
        private final TextView eveningDuration;

        ToggleCheckListener(ClinicTimeAdapter adapter, EditText morningFrom, EditText morningTo, EditText eveningFrom, EditText eveningTo, EditText morningCount, TextView morningDuration, EditText eveningCount, TextView eveningDuration) {
            this.adapter = adapter;
            this.morningFrom = morningFrom;
            this.morningTo = morningTo;
            this.eveningFrom = eveningFrom;
            this.eveningTo = eveningTo;
            this.morningCount = morningCount;
            this.morningDuration = morningDuration;
            this.eveningCount = eveningCount;
            this.eveningDuration = eveningDuration;
        }

        @Override
        public void onCheckedChanged(CompoundButton view, boolean isChecked) {
            adapter.applySlotState(morningFrom, morningTo, eveningFrom, eveningTo, morningCount, morningDuration, eveningCount, eveningDuration, view, isChecked);
        }
    }

    // Resets the day's times; when switched on, copies the previous day's schedule.
    void applySlotState(EditText morningFrom, EditText morningTo, EditText eveningFrom, EditText eveningTo, EditText morningCount, TextView morningDuration, EditText eveningCount, TextView eveningDuration, CompoundButton view, boolean isChecked) {
        // The row position again comes from the tag written during binding.
        this.selectedPosition = (int) morningFrom.getTag();
        this.slots.get(this.selectedPosition).setSelected(isChecked);
        this.slots.get(this.selectedPosition).setMorningTimeFrom(-1);
        this.slots.get(this.selectedPosition).setMorningTimeTo(-1);
        this.slots.get(this.selectedPosition).setEveningTimeFrom(-1);
        this.slots.get(this.selectedPosition).setEveningTimeTo(-1);
        // Switching off resets the displayed counts and duration labels; the stored slot counts of
        // the schedule are not changed here.
        if (!isChecked) {
            morningFrom.setText("");
            morningTo.setText("");
            eveningFrom.setText("");
            eveningTo.setText("");
            morningCount.setText("0");
            morningDuration.setText(R.string.text_no_slot_added);
            eveningCount.setText("0");
            eveningDuration.setText(R.string.text_no_slot_added);

            morningFrom.setEnabled(false);
            morningTo.setEnabled(false);
            eveningFrom.setEnabled(false);
            eveningTo.setEnabled(false);
            morningCount.setEnabled(false);
            eveningCount.setEnabled(false);
        } else {
            // The first row has no previous day, so turning it on leaves all four times at -1 and
            // its fields as they were. Any later row copies every time and count from the row
            // above, e.g. turning on row 3 copies row 2.
            if (this.selectedPosition > 0) {
                this.slots.get(this.selectedPosition).setMorningTimeFrom(this.slots.get(this.selectedPosition - 1).getMorningTimeFrom());
                this.slots.get(this.selectedPosition).setMorningTimeTo(this.slots.get(this.selectedPosition - 1).getMorningTimeTo());
                this.slots.get(this.selectedPosition).setMorningSlotCount(this.slots.get(this.selectedPosition - 1).getMorningSlotCount());
                this.slots.get(this.selectedPosition).setEveningTimeFrom(this.slots.get(this.selectedPosition - 1).getEveningTimeFrom());
                this.slots.get(this.selectedPosition).setEveningTimeTo(this.slots.get(this.selectedPosition - 1).getEveningTimeTo());
                this.slots.get(this.selectedPosition).setEveningSlotCount(this.slots.get(this.selectedPosition - 1).getEveningSlotCount());
                // The fields mirror the copied values: unset times show empty, and a count of 0 or
                // less gets the no-slot text for its duration.
                if (this.slots.get(this.selectedPosition - 1).getMorningTimeFrom() > -1) {
                    morningFrom.setText(this.formatMinutesOfDay(this.slots.get(this.selectedPosition - 1).getMorningTimeFrom()));
                } else {
                    morningFrom.setText("");
                }
                if (this.slots.get(this.selectedPosition - 1).getMorningTimeTo() > -1) {
                    morningTo.setText(this.formatMinutesOfDay(this.slots.get(this.selectedPosition - 1).getMorningTimeTo()));
                } else {
                    morningTo.setText("");
                }
                if (this.slots.get(this.selectedPosition - 1).getEveningTimeFrom() > -1) {
                    eveningFrom.setText(this.formatMinutesOfDay(this.slots.get(this.selectedPosition - 1).getEveningTimeFrom()));
                } else {
                    eveningFrom.setText("");
                }
                if (this.slots.get(this.selectedPosition - 1).getEveningTimeTo() > -1) {
                    eveningTo.setText(this.formatMinutesOfDay(this.slots.get(this.selectedPosition - 1).getEveningTimeTo()));
                } else {
                    eveningTo.setText("");
                }
                if (this.slots.get(this.selectedPosition - 1).getMorningSlotCount() > -1) {
                    morningCount.setText(String.format(Locale.getDefault(), "%d", this.slots.get(this.selectedPosition - 1).getMorningSlotCount()));
                } else {
                    morningCount.setText("0");
                }
                if (this.slots.get(this.selectedPosition - 1).getMorningSlotCount() > 0) {
                    morningDuration.setText(String.format(Locale.getDefault(), "~ %d Min per Slot",this.slots.get(this.selectedPosition - 1).getMorningSlotDuration()));
                } else {
                    morningDuration.setText(R.string.text_no_slot_added);
                }

                if (this.slots.get(this.selectedPosition - 1).getEveningSlotCount() > -1) {
                    eveningCount.setText(String.format(Locale.getDefault(), "%d", this.slots.get(this.selectedPosition - 1).getEveningSlotCount()));
                } else {
                    eveningCount.setText("0");
                }
                if (this.slots.get(this.selectedPosition - 1).getEveningSlotCount() > 0) {
                    eveningDuration.setText(String.format(Locale.getDefault(), "~ %d Min per Slot",this.slots.get(this.selectedPosition - 1).getEveningSlotDuration()));
                } else {
                    eveningDuration.setText(R.string.text_no_slot_added);
                }
            }
            // Inputs are enabled for every row turned on, including the first.
            morningFrom.setEnabled(true);
            morningTo.setEnabled(true);
            eveningFrom.setEnabled(true);
            eveningTo.setEnabled(true);
            morningCount.setEnabled(true);
            eveningCount.setEnabled(true);
        }
        this.changeListener.onSlotsChanged();
    }

    /**
     * Adds the minutes to today's midnight and formats the result as 12-hour time with AM/PM, e.g.
     * 570 gives 09:30 AM. Values of 1440 or more roll into the next day and show that day's clock
     * time.
     */
    public String formatMinutesOfDay(int minutesOfDay) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.add(Calendar.MINUTE, minutesOfDay);
        SimpleDateFormat sdf = new SimpleDateFormat("hh:mm aaa");
        String timeString = sdf.format(calendar.getTime());
        return timeString;
    }

    /**
     * Callback for the owner of slots to react to edits. It is called after switch changes, clears
     * and time picks.
     */
    public interface SlotChangeListener {
        void onSlotsChanged();
    }
}
