/*
 * Binds a click to a static save routine on the activity. The constructor stores the activity and
 * twenty-one widgets: edit texts, spinners, date text views, check boxes and three buttons.
 * onClick hands all of them, plus the clicked view, to
 * MedicalCertificateActivity.saveFromActivity. The listener does no reading or checking of its
 * own, so what gets saved, and any effect on the buttons passed in, is decided by that method
 * alone.
 */
package app.ui;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import in.lanbemex.android.MedicalCertificateActivity;

/**
 * The medical certificate's Create button: reads the whole form and saves the certificate
 * (MedicalCertificateActivity.saveFromActivity).
 */
public class SaveClickListener implements View.OnClickListener {
    /**
     * Each field is final and public and is set once in the constructor, so every click saves from
     * the same widget instances that existed when the listener was built.
     */
    public final MedicalCertificateActivity activity;
    public final EditText editTextPatientName;
    public final EditText editTextMedicalCertificateTreatment;
    public final Spinner spinnerPatientSalutation;
    public final Spinner spinnerTreatmentDate;
    public final TextView textViewTreatmentFromDate;
    public final CheckBox checkBoxTreatmentToDate;
    public final TextView textViewTreatmentToDate;
    public final CheckBox checkBoxPatientRestEssential;
    public final Spinner spinnerRestDate;
    public final TextView textViewRestFromDate;
    public final CheckBox checkBoxRestToDate;
    public final TextView textViewRestToDate;
    public final CheckBox checkBoxPatientFitFrom;
    public final Spinner spinnerPatientOccupation;
    public final TextView textViewWorkFromDate;
    public final EditText editTextAdditionalRemarks;
    public final CheckBox checkBoxIncludePatientSign;
    public final TextView textViewPatientRestEssentialTextHint;
    /**
     * The Create, Print and Share buttons are stored like the form fields and passed through, so
     * the save routine receives direct references to them in the same call.
     */
    public final Button buttonMedicalCertificateCreate;
    public final Button buttonMedicalCertificatePrint;
    public final Button buttonMedicalCertificateShare;

    /**
     * Takes every reference up front and keeps it unchanged. A null argument is stored as is,
     * because nothing here checks its parameters.
     */
    public SaveClickListener(MedicalCertificateActivity activity, EditText editTextPatientName, EditText editTextMedicalCertificateTreatment, Spinner spinnerPatientSalutation, Spinner spinnerTreatmentDate, TextView textViewTreatmentFromDate, CheckBox checkBoxTreatmentToDate, TextView textViewTreatmentToDate, CheckBox checkBoxPatientRestEssential, Spinner spinnerRestDate, TextView textViewRestFromDate, CheckBox checkBoxRestToDate, TextView textViewRestToDate, CheckBox checkBoxPatientFitFrom, Spinner spinnerPatientOccupation, TextView textViewWorkFromDate, EditText editTextAdditionalRemarks, CheckBox checkBoxIncludePatientSign, TextView textViewPatientRestEssentialTextHint, Button buttonMedicalCertificateCreate, Button buttonMedicalCertificatePrint, Button buttonMedicalCertificateShare) {
        this.activity = activity;
        this.editTextPatientName = editTextPatientName;
        this.editTextMedicalCertificateTreatment = editTextMedicalCertificateTreatment;
        this.spinnerPatientSalutation = spinnerPatientSalutation;
        this.spinnerTreatmentDate = spinnerTreatmentDate;
        this.textViewTreatmentFromDate = textViewTreatmentFromDate;
        this.checkBoxTreatmentToDate = checkBoxTreatmentToDate;
        this.textViewTreatmentToDate = textViewTreatmentToDate;
        this.checkBoxPatientRestEssential = checkBoxPatientRestEssential;
        this.spinnerRestDate = spinnerRestDate;
        this.textViewRestFromDate = textViewRestFromDate;
        this.checkBoxRestToDate = checkBoxRestToDate;
        this.textViewRestToDate = textViewRestToDate;
        this.checkBoxPatientFitFrom = checkBoxPatientFitFrom;
        this.spinnerPatientOccupation = spinnerPatientOccupation;
        this.textViewWorkFromDate = textViewWorkFromDate;
        this.editTextAdditionalRemarks = editTextAdditionalRemarks;
        this.checkBoxIncludePatientSign = checkBoxIncludePatientSign;
        this.textViewPatientRestEssentialTextHint = textViewPatientRestEssentialTextHint;
        this.buttonMedicalCertificateCreate = buttonMedicalCertificateCreate;
        this.buttonMedicalCertificatePrint = buttonMedicalCertificatePrint;
        this.buttonMedicalCertificateShare = buttonMedicalCertificateShare;
    }

    @Override
    public void onClick(View v) {
        // The arguments go in the exact order of saveFromActivity's parameters, with v last. Many
        // adjacent parameters share a widget type, such as date text views with check boxes
        // between them, so swapping a pair would compile and quietly save the wrong field.
        MedicalCertificateActivity.saveFromActivity(activity, editTextPatientName, editTextMedicalCertificateTreatment, spinnerPatientSalutation, spinnerTreatmentDate, textViewTreatmentFromDate, checkBoxTreatmentToDate, textViewTreatmentToDate, checkBoxPatientRestEssential, spinnerRestDate, textViewRestFromDate, checkBoxRestToDate, textViewRestToDate, checkBoxPatientFitFrom, spinnerPatientOccupation, textViewWorkFromDate, editTextAdditionalRemarks, checkBoxIncludePatientSign, textViewPatientRestEssentialTextHint, buttonMedicalCertificateCreate, buttonMedicalCertificatePrint, buttonMedicalCertificateShare, v);
    }
}
