/*
 * Holds the options for printing a prescription as a Gson-mapped bean, so any key missing from the
 * JSON keeps the field's default. Each option is a public field with a @SerializedName key and a
 * setter, and most also have a getter. A few setters return this so that calls can be chained. The
 * logo, signature, medicine-name-style and page-size choices are stored as enum constant names, so
 * the JSON carries plain strings, and only getPageSize turns its string back into an enum. Two
 * options are bounded: the font size setter clamps the value when it is written, and the margin
 * getters raise low values when they are read.
 */
package app.patient;

import com.google.gson.annotations.SerializedName;
import app.util.AppUtils;

public class PrescriptionPrintSettings {

    @SerializedName("printDiagnosisInSeparateLine")
    public boolean printDiagnosisInSeparateLine = true;

    /**
     * The JSON key is clinicID, not the field name. The default copies AppUtils.customerId into
     * this long when the object is built, so later changes to that value do not reach existing
     * instances.
     */
    @SerializedName("clinicID")
    public long clinicId = AppUtils.customerId;

    public long getClinicId() {
        return clinicId;
    }

    public void setClinicId(long clinicId) {
        this.clinicId = clinicId;
    }

    public boolean getPrintDiagnosisInSeparateLine() {
        return printDiagnosisInSeparateLine;
    }

    public void setPrintDiagnosisInSeparateLine(boolean printDiagnosisInSeparateLine) {
        this.printDiagnosisInSeparateLine = printDiagnosisInSeparateLine;
    }


    @SerializedName("includeDoctorName")
    public boolean includeDoctorName = true;

    @SerializedName("includePatientId")
    public boolean includePatientId = true;

    /**
     * Returns this so the call can be chained, like setIncludeClinicName,
     * setIncludePatientAddress, setUseDescriptiveStyle and setAddDoctorSignature; the other
     * setters return void.
     */
    public PrescriptionPrintSettings setIncludeDoctorName(boolean includeDoctorName) {
        this.includeDoctorName = includeDoctorName;
        return this;
    }

    public void setIncludePatientId(boolean includePatientId) {
        this.includePatientId = includePatientId;
    }

    /**
     * The colour strings are stored exactly as given; neither this setter nor the clinic or
     * prescription colour setters check their format.
     */
    @SerializedName("doctorNameColor")
    public String doctorNameColor = "#000000";


    public void setDoctorNameColor(String doctorNameColor) {
        this.doctorNameColor = doctorNameColor;
    }

    @SerializedName("includeClinicName")
    public boolean includeClinicName = true;

    public PrescriptionPrintSettings setIncludeClinicName(boolean includeClinicName) {
        this.includeClinicName = includeClinicName;
        return this;
    }

    @SerializedName("clinicNameColor")
    public String clinicNameColor = "#000000";

    public void setClinicNameColor(String clinicNameColor) {
        this.clinicNameColor = clinicNameColor;
    }

    @SerializedName("includeVisitTime")
    public boolean includeVisitTime = true;

    public void setIncludeVisitTime(boolean includeVisitTime) {
        this.includeVisitTime = includeVisitTime;
    }

    @SerializedName("includePatientAddress")
    public boolean includePatientAddress = true;

    public PrescriptionPrintSettings setIncludePatientAddress(boolean includePatientAddress) {
        this.includePatientAddress = includePatientAddress;
        return this;
    }

    @SerializedName("includePatientAvatar")
    public boolean includePatientAvatar = false;

    public void setIncludePatientAvatar(boolean includePatientAvatar) {
        this.includePatientAvatar = includePatientAvatar;
    }

    @SerializedName("useDescriptiveStyle")
    public boolean useDescriptiveStyle = true;

    public PrescriptionPrintSettings setUseDescriptiveStyle(boolean useDescriptiveStyle) {
        this.useDescriptiveStyle = useDescriptiveStyle;
        return this;
    }

    @SerializedName("prescriptionColor")
    public String prescriptionColor = "#FFF59D";

    public void setPrescriptionColor(String prescriptionColor) {
        this.prescriptionColor = prescriptionColor;
    }

    /**
     * Stores the constant's name, for example LogoPosition.MIDDLE becomes "MIDDLE". A null
     * argument throws NullPointerException from name().
     */
    public void setAddClinicLogo(LogoPosition logoPosition) {
        this.addClinicLogo = logoPosition.name();
    }
    /**
     * Works like setAddClinicLogo, storing SignaturePosition's name, and also returns this for
     * chaining.
     */
    public PrescriptionPrintSettings setAddDoctorSignature(SignaturePosition signaturePosition) {
        this.addDoctorSignature = signaturePosition.name();
        return this;
    }

    /**
     * getAddClinicLogo returns this raw name string, not a LogoPosition, and the same holds for
     * addDoctorSignature and medicineNameStyle.
     */
    @SerializedName("addClinicLogo")
    public String addClinicLogo = LogoPosition.LEFT.name();


    @SerializedName("addDoctorSignature")
    public String addDoctorSignature = SignaturePosition.RIGHT.name();

    @SerializedName("includePaymentQr")
    public boolean includePaymentQr = false;

    public void setIncludePaymentQr(boolean includePaymentQr) {
        this.includePaymentQr = includePaymentQr;
    }

    @SerializedName("includeEndMessage")
    public boolean includeEndMessage = true;

    @SerializedName("endMessage")
    public String endMessage = "Get Well Soon.";

    public void setIncludeEndMessage(boolean includeEndMessage) {
        this.includeEndMessage = includeEndMessage;
    }

    public void setEndMessage(String endMessage) {
        this.endMessage = endMessage;
    }

    /**
     * The default is stored as the string "BRAND_PLUS_GENERIC", matching what setMedicineNameStyle
     * writes.
     */
    @SerializedName("medicineNameStyle")
    public String medicineNameStyle = MedicineNameStyle.BRAND_PLUS_GENERIC.name();

    public void setMedicineNameStyle(MedicineNameStyle style) {
        this.medicineNameStyle = style.name();
    }

    /**
     * The stored margins default to 0, but each getter raises anything below 400 to 400. An
     * untouched margin therefore reads back as 400.
     */
    @SerializedName("paperMarginTop")
    public int paperMarginTop = 0;
    @SerializedName("paperMarginRight")
    public int paperMarginRight = 0;
    @SerializedName("paperMarginBottom")
    public int paperMarginBottom = 0;
    @SerializedName("paperMarginLeft")
    public int paperMarginLeft = 0;


    /**
     * The margin setters accept any int, negatives included; the floor of 400 is applied only when
     * the value is read.
     */
    public void setPaperMarginTop(int paperMarginTop) {
        this.paperMarginTop = paperMarginTop;
    }

    public void setPaperMarginRight(int paperMarginRight) {
        this.paperMarginRight = paperMarginRight;
    }

    public void setPaperMarginLeft(int paperMarginLeft) {
        this.paperMarginLeft = paperMarginLeft;
    }

    public void setPaperMarginBottom(int paperMarginBottom) {
        this.paperMarginBottom = paperMarginBottom;
    }

    /**
     * The default of 1 lies inside the 0.5 to 2 range that setFontSizeFactor enforces.
     */
    @SerializedName("fontSizeFactor")
    public float fontSizeFactor = 1f;

    /**
     * Clamps to the range 0.5 to 2 before storing: 3 becomes 2, 0.2 becomes 0.5, and 1.25 is kept.
     * NaN fails both comparisons and is stored unchanged. Gson and direct writes set the public
     * field itself, so values loaded from JSON skip this clamp.
     */
    public void setFontSizeFactor(float fontSizeFactor) {
        // Log message is built but not emitted
        new StringBuilder().append("setFontSizeFactor: fontSizeFactor: ").append(fontSizeFactor);
        if (fontSizeFactor > 2) {
            fontSizeFactor = 2;
        } else if (fontSizeFactor < 0.5f) {
            fontSizeFactor = 0.5f;
        }
        new StringBuilder().append("setFontSizeFactor: fontSizeFactor: ").append(fontSizeFactor);
        this.fontSizeFactor = fontSizeFactor;
    }

    /**
     * Stored as the name "A4" so that getPageSize can parse it back with PageSize.valueOf.
     */
    @SerializedName("pageSize")
    public String pageSize = PageSize.A4.name();

    /**
     * A null argument throws NullPointerException from name().
     */
    public void setPageSize(PageSize pageSize) {
        this.pageSize = pageSize.name();
    }

    @SerializedName("useScannedSignature")
    public boolean useScannedSignature = false;

    public void setUseScannedSignature(boolean useScannedSignature) {
        this.useScannedSignature = useScannedSignature;
    }


    @SerializedName("printMedicineQuantity")
    public boolean printMedicineQuantity = false;

    public void setPrintMedicineQuantity(boolean printMedicineQuantity) {
        this.printMedicineQuantity = printMedicineQuantity;
    }

    @SerializedName("printMedicineSeparators")
    public boolean printMedicineSeparators = true;

    public void setPrintMedicineSeparators(boolean printMedicineSeparators) {
        this.printMedicineSeparators = printMedicineSeparators;
    }


    /**
     * The default is five numbered lines joined with newline characters. A JSON value or
     * setTeleConsultationMessage replaces the whole text.
     */
    @SerializedName("teleConsultationMessage")
    public String teleConsultationMessage = "1. This was a Teleconsultation Visit Done via Video Call.\n" +
            "2. Physical examination has not been conducted for this consultation.\n" +
            "3. Vitals like Weight, Temp, Blood Pressure etc are as per the readings given by instruments at Patient's end as conveyed to the Doctor.\n" +
            "4. Please review the Complaints noted by the Doctor as mentioned above. Let me know if there is a discrepancy.\n" +
            "5. In case of emergency, you are requested to visit nearest Physician's clinic / Hospital for Physical examination and emergency care.";

    public void setTeleConsultationMessage(String teleConsultationMessage) {
        this.teleConsultationMessage = teleConsultationMessage;
    }

    @SerializedName("includeHeaderImage")
    public boolean includeHeaderImage = false;

    public void setIncludeHeaderImage(boolean includeHeaderImage) {
        this.includeHeaderImage = includeHeaderImage;
    }

    @SerializedName("thermalFormat")
    public boolean thermalFormat = false;

    public void setThermalFormat(boolean thermalFormat) {
        this.thermalFormat = thermalFormat;
    }


    @SerializedName("qrCodeDuringPayment")
    public String qrCodeDuringPayment="";

    public void setQrCodeDuringPayment(String qrCodeDuringPayment) {
        this.qrCodeDuringPayment = qrCodeDuringPayment;
    }

    public boolean getIncludePatientId() {
        return includePatientId;
    }

    public boolean getPrintMedicineQuantity() {
        return printMedicineQuantity;
    }

    public boolean getThermalFormat() {
        return thermalFormat;
    }


    public boolean getUseDescriptiveStyle() {
        return useDescriptiveStyle;
    }
    public boolean getUseScannedSignature() {
        return useScannedSignature;
    }

    public boolean getPrintMedicineSeparators() {
        return printMedicineSeparators;
    }

    /**
     * The constant names in these enums are what gets saved to JSON. Renaming one means stored
     * strings no longer match the new name.
     */
    public enum MedicineNameStyle {
        ONLY_BRAND,
        ONLY_GENERIC,
        BRAND_PLUS_GENERIC
    }

    public enum LogoPosition {
        NONE, LEFT, RIGHT, MIDDLE
    }

    public enum SignaturePosition {
        NONE, LEFT, RIGHT
    }

    public boolean getIncludeDoctorName() {
        return includeDoctorName;
    }

    public String getDoctorNameColor() {
        return doctorNameColor;
    }

    public boolean getIncludeClinicName() {
        return includeClinicName;
    }

    public String getClinicNameColor() {
        return clinicNameColor;
    }

    public boolean getIncludeVisitTime() {
        return includeVisitTime;
    }

    public boolean getIncludePatientAddress() {
        return includePatientAddress;
    }

    public boolean getIncludePatientAvatar() {
        return includePatientAvatar;
    }



    public String getPrescriptionColor() {
        return prescriptionColor;
    }

    public String getAddClinicLogo() {
        return addClinicLogo;
    }

    public String getAddDoctorSignature() {
        return addDoctorSignature;
    }

    public boolean getIncludePaymentQr() {
        return includePaymentQr;
    }

    public boolean getIncludeEndMessage() {
        return includeEndMessage;
    }

    public String getEndMessage() {
        return endMessage;
    }

    public String getMedicineNameStyle() {
        return medicineNameStyle;
    }

    public int getPaperMarginTop() {
        // Returns whichever is larger, the stored value or 400: a stored 250 reads as 400, and a
        // stored 600 reads as 600.
        return Math.max(paperMarginTop,400);
    }

    public int getPaperMarginRight() {
        // Uses the same floor of 400 as the top margin.
        return Math.max(paperMarginRight,400);
    }

    public int getPaperMarginBottom() {
        // Uses the same floor of 400; a stored 0 reads as 400.
        return Math.max(paperMarginBottom,400);
    }

    public int getPaperMarginLeft() {
        // Uses the same floor of 400 as the other three margins.
        return Math.max(paperMarginLeft,400);
    }

    public float getFontSizeFactor() {
        return fontSizeFactor;
    }

    public PageSize getPageSize() {
        // valueOf throws IllegalArgumentException when the stored string, for example one read
        // from JSON, is neither "A4" nor "A5". It throws NullPointerException when the string is
        // null.
        return PageSize.valueOf(pageSize);
    }



    public boolean getIncludeHeaderImage() {
        return includeHeaderImage;
    }

    public String getTeleConsultationMessage() {
        return teleConsultationMessage;
    }

    public String getQrCodeDuringPayment() {
        return qrCodeDuringPayment;
    }



    /**
     * getPageSize parses these names exactly, including case, so a stored "a4" fails.
     */
    public enum PageSize {
        A4,A5
    }


}
