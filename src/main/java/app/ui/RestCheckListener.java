/*
 * Adapts the check-change callback to a static activity method. The constructor captures the
 * activity and seven widgets once, and every onCheckedChanged call forwards those same references,
 * in the same order, together with the button that fired and its new checked state.
 */
package app.ui;

import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import in.lanbemex.android.MedicalCertificateActivity;

/**
 * The medical certificate's "rest to date" check box: on every change it refreshes the rest
 * to-date view and the salutation-based hint texts (MedicalCertificateActivity.refreshHintsFromActivity).
 */
public class RestCheckListener implements CompoundButton.OnCheckedChangeListener {
    /**
     * The fields are final and public, so every callback passes on exactly the references fixed at
     * construction; pointing the listener at different views means building a new listener.
     */
    public final MedicalCertificateActivity activity;
    public final TextView textViewRestToDate;
    public final ArrayAdapter<String> arrayAdapterSalutations;
    public final Spinner spinnerPatientSalutation;
    public final TextView textViewRestFromDate;
    public final CheckBox checkBoxPatientRestEssential;
    public final TextView textViewPatientRestEssentialTextHint;
    public final CheckBox checkBoxRestToDate;

    public RestCheckListener(MedicalCertificateActivity activity, TextView textViewRestToDate, ArrayAdapter<String> arrayAdapterSalutations, Spinner spinnerPatientSalutation, TextView textViewRestFromDate, CheckBox checkBoxPatientRestEssential, TextView textViewPatientRestEssentialTextHint, CheckBox checkBoxRestToDate) {
        this.activity = activity;
        this.textViewRestToDate = textViewRestToDate;
        this.arrayAdapterSalutations = arrayAdapterSalutations;
        this.spinnerPatientSalutation = spinnerPatientSalutation;
        this.textViewRestFromDate = textViewRestFromDate;
        this.checkBoxPatientRestEssential = checkBoxPatientRestEssential;
        this.textViewPatientRestEssentialTextHint = textViewPatientRestEssentialTextHint;
        this.checkBoxRestToDate = checkBoxRestToDate;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        // Nothing is kept here between calls. The argument order must match the static method's
        // parameter list exactly, because several neighbouring parameters share the TextView or
        // CheckBox type and a swapped pair would still compile.
        MedicalCertificateActivity.refreshHintsFromActivity(activity, textViewRestToDate, arrayAdapterSalutations, spinnerPatientSalutation, textViewRestFromDate, checkBoxPatientRestEssential, textViewPatientRestEssentialTextHint, checkBoxRestToDate, compoundButton, b);
    }
}
