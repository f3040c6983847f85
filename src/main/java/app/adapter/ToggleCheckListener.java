/*
 * Forwards a compound button's check change to ClinicTimeAdapter.applySlotState along with eight
 * views captured when the listener was built, so the adapter can update those inputs and labels
 * for the toggled slot. The listener holds no other state; every event passes the same views in
 * the same order.
 */
package app.adapter;

import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

public final class ToggleCheckListener implements CompoundButton.OnCheckedChangeListener {
    public final ClinicTimeAdapter host;
    public final EditText firstInput;
    public final EditText secondInput;
    public final EditText thirdInput;
    public final EditText fourthInput;
    public final EditText fifthInput;
    public final TextView firstLabel;
    public final EditText sixthInput;
    public final TextView secondLabel;

    /**
     * Views are passed on positionally, so this argument order must match applySlotState;
     * swapping, for example, firstLabel and sixthInput would hand the wrong view types to it.
     */
    public ToggleCheckListener(ClinicTimeAdapter host, EditText firstInput, EditText secondInput, EditText thirdInput, EditText fourthInput, EditText fifthInput, TextView firstLabel, EditText sixthInput, TextView secondLabel) {
        this.host = host;
        this.firstInput = firstInput;
        this.secondInput = secondInput;
        this.thirdInput = thirdInput;
        this.fourthInput = fourthInput;
        this.fifthInput = fifthInput;
        this.firstLabel = firstLabel;
        this.sixthInput = sixthInput;
        this.secondLabel = secondLabel;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The button and its new state go last, after the captured views, as applySlotState
        // expects.
        this.host.applySlotState(this.firstInput, this.secondInput, this.thirdInput, this.fourthInput, this.fifthInput, this.firstLabel, this.sixthInput, this.secondLabel, buttonView, isChecked);
    }
}
