package app.adapter;

import android.text.TextUtils;
import android.view.View;

import app.data.RealmController;
import app.patient.PrescriptionPrintSettings;

import java.util.Locale;

/**
 * The prescription print switches, read from the stored prescription print settings
 * (RealmController.getPrescriptionPrintSettings) each time they are asked for, so a change in
 * the printer settings shows on the next print. isRtl follows the device language.
 */
public class FeatureFlags {

    public static PrescriptionPrintSettings settings() {
        return RealmController.getInstance().getPrescriptionPrintSettings();
    }

    public static boolean isRtl() {
        return TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL;
    }

    public static boolean showVisitTime() {
        return settings().getIncludeVisitTime();
    }

    public static boolean showPatientId() {
        return settings().getIncludePatientId();
    }

    public static boolean showContactDetails() {
        return settings().getIncludePatientAddress();
    }

    public static boolean showPatientAvatar() {
        return settings().includePatientAvatar;
    }

    public static boolean isDiagnosisOnSeparateLine() {
        return settings().getPrintDiagnosisInSeparateLine();
    }

    public static String getMedicineNameStyleSetting() {
        return settings().medicineNameStyle;
    }

    public static boolean showQuantity() {
        return settings().getPrintMedicineQuantity();
    }

    public static boolean isRowBordered() {
        return settings().getPrintMedicineSeparators();
    }

    public static String getHighlightColor() {
        return settings().prescriptionColor;
    }
}
