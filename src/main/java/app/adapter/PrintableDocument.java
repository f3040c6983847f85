/*
 * Turns an HTML body from a subclass into a complete printable page, then prints it or writes it
 * to a file. buildHtml chooses prescription or receipt settings by DocumentType and wraps the body
 * with a header, @page margins and a footer. The header is a header image, or a table of doctor
 * details, clinic details and an optional logo. The footer holds a signature, a payment QR code,
 * an end message and a tele-consultation note. loadAndPrint renders the page in a WebView, and
 * when loading finishes, print sends it to PrintManager. Settings, doctor and clinic id are read
 * once at construction.
 */
package app.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.clinic2.FileManager;
import app.clinic3.Clinic;
import app.clinic3.Doctor;
import app.clinic3.Document;
import app.data.RealmController;
import app.patient.PrescriptionPrintSettings;
import app.patient.PrescriptionPrintSettings.LogoPosition;
import app.patient.PrescriptionPrintSettings.SignaturePosition;
import app.util.AppUtils;

import in.lanbemex.android.R;
import in.lanbemex.android.helper.LanbeMexException;

import io.realm.Realm;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Locale;

public abstract class PrintableDocument {


    /**
     * Matched against each clinic's uploadedAt in buildClinicInfo, and used to look up the clinic
     * whose logo is drawn.
     */
    private final long clinicId;
    /**
     * Package-private so that subclasses can read options such as the patient-id flag; the
     * header-image, scanned-signature and QR choices read it even for receipts.
     */
    PrescriptionPrintSettings prescriptionSettings;
    /**
     * Replaces prescriptionSettings only for RECEIPT documents, covering page size, font size,
     * margins, header flags, end message and signature position.
     */
    private PrescriptionPrintSettings receiptSettings;
    private final Realm realm;
    private final Context context;
    /**
     * May be null; every use in this class checks it first, and without a doctor the doctor and
     * clinic blocks come out empty.
     */
    final Doctor doctor;

    /**
     * Shared markup pieces that subclasses also use when building their bodies.
     */
    static final String HR = "<hr/>";
    static final String TABLE_ROW = "<tr>";
    /**
     * Holds the WebView from loadAndPrint until its page finishes loading; it is then printed and
     * set back to null.
     */
    private WebView webView;

    /**
     * Takes AppUtils.customerId as the clinic id, while the other constructor takes it from the
     * caller; both load the settings and the doctor from RealmController.
     */
    protected PrintableDocument(Context context) {
        this.prescriptionSettings = RealmController.getInstance().getPrescriptionPrintSettings();
        this.receiptSettings = RealmController.getInstance().getReceiptPrintSettings();
        this.context = context;
        this.clinicId = AppUtils.customerId;
        this.realm = RealmController.getInstance().getRealm();
        this.doctor = RealmController.getInstance().getDoctor();
    }

    protected PrintableDocument(Context context, long clinicId) {
        this.prescriptionSettings = RealmController.getInstance().getPrescriptionPrintSettings();
        this.receiptSettings = RealmController.getInstance().getReceiptPrintSettings();
        this.context = context;
        this.clinicId = clinicId;
        this.realm = RealmController.getInstance().getRealm();
        this.doctor = RealmController.getInstance().getDoctor();
    }

    /**
     * Builds the same full page that printing uses and writes its HTML text to the file that
     * FileManager creates for the subject. Returns null when writing throws LanbeMexException,
     * which is only logged.
     */
    public File savePdf(final Context context,
                        final String subject,
                        final String html,
                        final DocumentType documentType,
                        final boolean includeTeleConsultationNote){

        String htmlToDraft = buildHtml(html, documentType, includeTeleConsultationNote);
        FileManager fileManager = FileManager.getInstance();
        // FileManager is initialised with the caller's context before any file is created.
        fileManager.init(context);
        File sourceFile = fileManager.createFile(context, subject, false);

        File resultFile = null;

        try {
            resultFile = fileManager.writeFile(sourceFile, htmlToDraft);
        } catch (LanbeMexException e) {
            e.printStackTrace();
        }

        return resultFile;

    }

    public void loadAndPrint(final String html,
                             final DocumentType documentType,
                             final boolean includeTeleConsultationNote){


        // This WebView is not added to any layout here; it only loads the page so that a print
        // adapter can be made from it.
        final WebView webView = new WebView(context);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Log.i("ClinicDeskPrintDocument", "page finished loading " + url);

                // Prints the WebView held in the field, then clears the field so the document no
                // longer holds it.
                printView(PrintableDocument.this, getWebView(), documentType);
                setWebView(PrintableDocument.this, null);
            }
        });

        String htmlToDraft = buildHtml(html, documentType, includeTeleConsultationNote);
        // With no base URL, images load only from inline data; the header and footer images are
        // embedded as base64 data URIs.
        webView.loadDataWithBaseURL(null, htmlToDraft, "text/HTML", "UTF-8", null);

        // Assigned right after loading starts; onPageFinished is delivered later on the main
        // thread and reads this field through getWebView.
        this.webView = webView;

    }

    private void printView(PrintableDocument printableDocument,
                           WebView webView,
                           DocumentType documentType) {
        printableDocument.print(webView, documentType);
    }

    private WebView getWebView() {
        return webView;
    }

    private WebView setWebView(PrintableDocument printableDocument, WebView webView) {
        printableDocument.webView = webView;
        return webView;
    }

    private void print(WebView webView, DocumentType documentType) {


        PrintManager printManager = (PrintManager) context.getSystemService(Context.PRINT_SERVICE);

        // The job name is the app name followed by the document label, both taken from string
        // resources.
        String jobName = context.getString(R.string.app_name) + " " + context.getString(R.string.label_document);

        PrintDocumentAdapter printAdapter =  webView.createPrintDocumentAdapter(jobName);

        PrescriptionPrintSettings settings = null;

        // Every DocumentType constant falls into one of these two branches, so settings is set
        // after them. Comparing names works the same as comparing the constants.
        if (documentType.name().equals(DocumentType.PRESCRIPTION.name()) ||
                documentType.name().equals(DocumentType.IMMUNIZATION.name()) ||
                documentType.name().equals(DocumentType.MEDICAL_CERTIFICATE.name()) ||
                documentType.name().equals(DocumentType.REFERRAL.name()) ||
                documentType.name().equals(DocumentType.EMPTY.name())){
            settings = prescriptionSettings;
        }
        else if (documentType.name().equals(DocumentType.RECEIPT.name())){
            settings = receiptSettings;
        }

        PrintAttributes.Builder builder = new PrintAttributes.Builder();

        // Only A4 and A5 set a media size; any other page size leaves it to the print system's
        // default.
        if (settings.getPageSize().equals(PrescriptionPrintSettings.PageSize.A4)){
            builder.setMediaSize(PrintAttributes.MediaSize.ISO_A4);
        }
        else if (settings.getPageSize().equals(PrescriptionPrintSettings.PageSize.A5)){
            builder.setMediaSize(PrintAttributes.MediaSize.ISO_A5);
        }

        // Printer minimum margins are set to none, and the page's own margins come from the @page
        // rule built in buildHtml.
        builder.setMinMargins(PrintAttributes.Margins.NO_MARGINS);

        PrintAttributes printAttrs = builder.build();

        // If the context is an Activity that is finishing, no print job is started.
        if (context instanceof Activity && ((Activity) context).isFinishing())
            return;

        printManager.print(jobName, printAdapter, printAttrs);

    }

    /**
     * Returns an empty string when there is no doctor, no clinic list or no clinic whose
     * uploadedAt equals clinicId; otherwise it renders the first matching clinic.
     */
    String buildClinicInfo(PrescriptionPrintSettings settings) {

        StringBuilder clinicInfo = new StringBuilder();

        if (doctor == null || doctor.getClinics() == null)
            return clinicInfo.toString();

        for (Clinic clinic : doctor.getClinics()) {
            if (clinic.getUploadedAt() == clinicId) {
                clinicInfo.append("<h3 style='color: " + settings.getClinicNameColor() + ";'>" + htmlText(clinic.getDisplayName())
                        + "</h3>");

                clinicInfo.append("<p style='font-size: 12px'>");
                // Blank parts are skipped. For example, address A and city C give "A, C.", and
                // with no city the text ends in ", ".
                if (clinic.getAddress() != null && clinic.getAddress().trim().length() > 0)
                    clinicInfo.append(htmlText(clinic.getAddress()) + ", ");

                if (clinic.getCity() != null && clinic.getCity().trim().length() > 0)
                    clinicInfo.append(htmlText(clinic.getCity()) + ".");

                if (clinic.getPhoneNumber() != null && clinic.getPhoneNumber().trim().length() > 0)
                    clinicInfo.append("<br/>" + context.getString(R.string.prompt_clinic_phone)
                            + " : " + htmlText(clinic.getPhoneNumber()));

                // The timings go on their own line after the phone line.
                if (clinic.getPrintableClinicTimings() != null && clinic.getPrintableClinicTimings().trim().length() > 0)
                    clinicInfo.append("<br/>" + ((clinic.getPrintableClinicTimings())));

                clinicInfo.append("</p>");
                // Stops at the first clinic with a matching id.
                break;
            }
        }

        return clinicInfo.toString();
    }

    /**
     * Returns an empty string when there is no doctor. Otherwise it gives the bold titled name in
     * the configured colour, then the degree and the registration number; a null degree or number
     * shows as the text "null" through string concatenation.
     */
    String buildDoctorInfo(PrescriptionPrintSettings settings) {

        StringBuilder doctorInfo = new StringBuilder();

        if (doctor == null)
            return doctorInfo.toString();

        doctorInfo.append("<h3 style='color: " + settings.getDoctorNameColor() + ";'><b>" + htmlText(doctor.getTitledDisplayName()) + "</b></h3>");
        doctorInfo.append("<p style='font-size: 12px'>");
        doctorInfo.append("<span>" + htmlText(doctor.getDegree()) + "</span><br/><span>Reg. No: "
                + htmlText(doctor.getMedicalRegistrationNumber()) + "</span>");
        doctorInfo.append("</p>");

        return doctorInfo.toString();

    }


    private String buildHtml(String htmlPage,
                                     DocumentType documentType,
                                     boolean includeTeleConsultationNote) {

        PrescriptionPrintSettings settings = null;

        // Uses the same type-to-settings mapping as print: RECEIPT takes the receipt settings, and
        // every other type takes the prescription settings.
        if (documentType.name().equals(DocumentType.PRESCRIPTION.name()) ||
                documentType.name().equals(DocumentType.IMMUNIZATION.name()) ||
                documentType.name().equals(DocumentType.REFERRAL.name()) ||
                documentType.name().equals(DocumentType.MEDICAL_CERTIFICATE.name()) ||
                documentType.name().equals(DocumentType.EMPTY.name())){
            settings = prescriptionSettings;
        }
        else if (documentType.name().equals(DocumentType.RECEIPT.name())){
            settings = receiptSettings;
        }

        float fontSize = settings.getFontSizeFactor();
        // The font size factor is written as an em value, for example 1.2 gives "font-size:
        // 1.200000em;". Locale.US keeps the decimal separator a dot, as CSS requires.
        String fontSizeText = String.format(Locale.US, "font-size: %fem;", fontSize);

        // The thermal layout stacks the doctor and clinic blocks in centred rows and leaves out
        // the logo.
        boolean thermal = settings.getThermalFormat();

        StringBuilder content = new StringBuilder();
        Document scanDoctorSignature = doctor != null ? doctor.getStamp() : null;

        // The header-image choice always comes from the prescription settings, even for receipts.
        boolean useDrawnHeader = prescriptionSettings.getIncludeHeaderImage();

        // The doctor's stamp document serves as the header image and replaces the text header
        // entirely. If loading it fails, the error is logged and no header is written, because the
        // text header is only an else branch.
        if (useDrawnHeader && scanDoctorSignature != null) {

            try {
                String imagePath = FileManager.getInstance().getFilePath(context, scanDoctorSignature.getFileName());
                File imgFile = new File(imagePath);
                FileInputStream fis = new FileInputStream(imgFile);

                BitmapFactory.Options options = new BitmapFactory.Options();
                // RGB_565 decodes without alpha at two bytes per pixel, so it uses half the memory
                // of ARGB_8888.
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                Bitmap yourSelectedImage = BitmapFactory.decodeStream(fis, null, options);
                fis.close();
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                yourSelectedImage.compress(Bitmap.CompressFormat.PNG, 100, baos);

                // The image is stretched to full width at a fixed 120px height and embedded as a
                // base64 PNG data URI.
                content.append("<div>" + "<img style='width:100%; height:120px;' " +
                        "src='data:image/png;base64," +
                        Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT) +
                        "'>" + "</div>");

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        else if (settings.getIncludeDoctorName() || settings.getIncludeClinicName()) {
            content.append("<table style='width: 100%;' cellpadding='4px'><tbody>");

            if (!thermal) {
                content.append(TABLE_ROW);

                /* Clinic Logo  */
                String encodedImage = "";
                Bitmap yourSelectedImage = null;
                // The clinic's location document is used as the source of the logo image.
                Document scanClinicLogo = RealmController.getInstance().getClinicById(clinicId).getLocation();

                // Unless the position is NONE, the logo is the clinic's file when one exists, else
                // the built-in caduceus drawable, which is also the fallback when reading the file
                // fails.
                if (! settings.getAddClinicLogo().equalsIgnoreCase(LogoPosition.NONE.name())) {

                    try {

                        if (scanClinicLogo != null) {
                            String imagePath = FileManager.getInstance().getFilePath(context, scanClinicLogo.getFileName());
                            File imgFile = new File(imagePath);
                            FileInputStream fis = new FileInputStream(imgFile);

                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inPreferredConfig = Bitmap.Config.RGB_565;
                            yourSelectedImage = BitmapFactory.decodeStream(fis, null, options);
                            fis.close();
                        } else {
                            yourSelectedImage =
                                    BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_caduceus);
                        }


                    } catch (Exception e) {
                        e.printStackTrace();

                        yourSelectedImage =
                                BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_caduceus);
                    }


                    try {
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        // The quality argument has no effect on PNG, which is lossless.
                        yourSelectedImage.compress(Bitmap.CompressFormat.PNG, 50, baos);

                        encodedImage = "<img style='height: 1in' src='data:image/png;base64," +
                                Base64.encodeToString(baos.toByteArray(),
                                        Base64.DEFAULT) + "'>";

                        baos.close();
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }

                }

                // The logo cell's place follows its position: LEFT comes before the doctor cell,
                // MIDDLE between doctor and clinic, and RIGHT after the clinic cell. The cells
                // take 10%, 45% and 45% of the width.
                if (settings.getAddClinicLogo().equalsIgnoreCase(LogoPosition.LEFT.name())) {
                    content.append("<td style='width: 10%;'>");
                    content.append(encodedImage);
                    content.append("</td>"); // For Image
                }

                if (settings.getIncludeDoctorName()) {
                    content.append("<td align='left' valign='top' style='width: 45%;'>");
                    content.append(buildDoctorInfo(settings));
                    if (doctor != null && doctor.getDisplayPracticeAs() != null && doctor.getDisplayPracticeAs().length() > 0) {
                        // The practice text is HTML-encoded first and its newlines are then turned
                        // into line breaks, so the inserted <br/> tags stay unescaped.
                        content.append("<span>" + htmlText(doctor.getDisplayPracticeAs()).replaceAll("\n", "<br/>") + "</span>");
                    }
                    content.append("</td>"); // For doctor row
                }

                if (settings.getAddClinicLogo().equalsIgnoreCase(LogoPosition.MIDDLE.name())) {
                    content.append("<td style='width: 10%;'>");
                    content.append(encodedImage);
                    content.append("</td>"); // For Image
                }

                if (settings.getIncludeClinicName()) {
                    content.append("<td align='right' valign='top' style='width: 45%; font-size: 11px;'>");
                    content.append(buildClinicInfo(settings));
                    content.append("</td>"); // For clinic row
                }

                if (settings.getAddClinicLogo().equalsIgnoreCase(LogoPosition.RIGHT.name())) {
                    content.append("<td style='width: 10%;'>");
                    content.append(encodedImage);
                    content.append("</td>"); // For Image
                }

                content.append("</tr>"); // For both row
            } else {

                // In thermal format, each enabled block gets its own full-width centred row.
                if (settings.getIncludeDoctorName()) {
                    /***
                     * 1. Doctor Name Info
                     */
                    content.append(TABLE_ROW);
                    content.append("<td align='center' valign='top' style='width: 100%;'>");
                    content.append(buildDoctorInfo(settings));
                    if (doctor != null && doctor.getDisplayPracticeAs() != null && doctor.getDisplayPracticeAs().length() > 0) {
                        content.append("<span>" + htmlText(doctor.getDisplayPracticeAs()).replaceAll("\n", "<br/>") + "</span>");
                    }
                    content.append("</td>"); // For doctor row
                    content.append("</tr>"); // For both row
                }


                if (settings.getIncludeClinicName()) {
                    content.append(TABLE_ROW);
                    content.append("<td align='center' valign='top' style='width: 100%;'>");
                    /***
                     * 2. Clinic Info
                     */
                    content.append(buildClinicInfo(settings));
                    content.append("</td>"); // For clinic row
                    content.append("</tr>"); // For both row
                }

            }

            content.append("</tbody></table>");

            /***
             * 3. Horizontal Line
             */
            content.append(HR);
        }

        StringBuilder paperMargin = new StringBuilder();

        // Margins are stored in thousandths of an inch; for example, 500 gives 500 / 1000f = 0.5,
        // written as "margin-top: 0.50in;". Locale.US keeps a dot as the decimal separator.
        paperMargin.append(String.format(Locale.US, "margin-top: %.2fin;",
                settings.getPaperMarginTop() / 1000f));

        paperMargin.append(String.format(Locale.US, "margin-bottom: %.2fin;",
                settings.getPaperMarginBottom() / 1000f));

        paperMargin.append(String.format(Locale.US, "margin-right: %.2fin;",
                settings.getPaperMarginRight() / 1000f));

        paperMargin.append(String.format(Locale.US, "margin-left: %.2fin;",
                settings.getPaperMarginLeft() / 1000f));





        StringBuilder signatures = new StringBuilder();

        // The scanned-signature flag and the QR flag below come from the prescription settings for
        // every document type.
        Document scanDoctorSignatures = doctor != null ? doctor.getSignature() : null;

        String encodedImage = "";

        // A scanned signature is embedded 160px wide, and without one a 100px blank block sits
        // above the name. If loading fails, encodedImage stays empty and no blank block is added.
        if (prescriptionSettings.getUseScannedSignature() && scanDoctorSignatures != null) {

            try {
                String imagePath = FileManager.getInstance().getFilePath(context, scanDoctorSignatures.getFileName());
                File imgFile = new File(imagePath);
                FileInputStream fis = new FileInputStream(imgFile);

                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                Bitmap yourSelectedImage = BitmapFactory.decodeStream(fis, null, options);
                fis.close();
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                yourSelectedImage.compress(Bitmap.CompressFormat.PNG, 100, baos);

                encodedImage = "<div>" + "<img style='width: 160px;' " +
                        "src='data:image/png;base64," +
                        Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT) +
                        "'>" + "</div>";

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            encodedImage = "<div style='height: 100px;'></div>";
        }



        /* Payment QR code */

        String scanPay = "";

        // The doctor's letterhead document supplies the payment QR image, shown 200px wide with a
        // caption.
        Document scanDoctorPay = doctor != null ? doctor.getLetterhead() : null;

        if (prescriptionSettings.getIncludePaymentQr() && scanDoctorPay != null){
            try {

                String imagePath = FileManager.getInstance().getFilePath(context, scanDoctorPay.getFileName());
                File imgFile = new File(imagePath);
                FileInputStream fis = new FileInputStream(imgFile);

                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                Bitmap yourSelectedImage = BitmapFactory.decodeStream(fis, null, options);
                fis.close();
                ByteArrayOutputStream baos =  new ByteArrayOutputStream();
                yourSelectedImage.compress(Bitmap.CompressFormat.PNG, 100, baos);

                String encodedPayQrImage = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
                baos.close();

                scanPay = "<div>" + "<img style='width: 200px;' " +
                        "src='data:image/png;base64," +
                        encodedPayQrImage +
                        "'>" +
                        "<br /><span>&nbsp;Scan And Pay</span>" +
                        "</div>";

            }
            catch (Exception e){e.printStackTrace();}

        }

        // Doctor-signed types get a footer row with two cells, while EMPTY gets no footer.
        if (documentType.name().equals(DocumentType.PRESCRIPTION.name()) ||
                documentType.name().equals(DocumentType.IMMUNIZATION.name()) ||
                documentType.name().equals(DocumentType.MEDICAL_CERTIFICATE.name())
                || documentType.name().equals(DocumentType.REFERRAL.name())){

            signatures.append("<table style='width: 100%; margin-top: 8px;'><tbody>");
            signatures.append(TABLE_ROW);

            // LEFT puts the signature and the doctor details in the left cell and the QR on the
            // right, and RIGHT mirrors this. NONE writes cells only when a QR exists, and any
            // other value leaves the row empty.
            if (prescriptionSettings.getAddDoctorSignature().equals(SignaturePosition.LEFT.name())) {
                signatures.append("<td style='width: 50%;'>");

                /* Signature */

                signatures.append(encodedImage);


                /* Doctor Name */
                if (doctor != null) {
                    signatures.append("<b>" + htmlText(doctor.getTitledDisplayName())
                            + "</b>");
                    signatures.append("<br/>");
                    // The degree is shown in brackets, with the registration number on the next
                    // line.
                    signatures.append(String.format("(%s)<br/>%s", htmlText(doctor.getDegree()),
                            htmlText(doctor.getMedicalRegistrationNumber())));
                }
                signatures.append("</td>");

                signatures.append("<td style='text-align: right; width: 50%;'>" + scanPay + "</td>");
            }
            else if (prescriptionSettings.getAddDoctorSignature().equals(SignaturePosition.RIGHT.name())) {
                signatures.append("<td style='width: 50%;'>");

                signatures.append(scanPay);
                signatures.append("</td>");

                signatures.append("<td style='text-align: right; width: 50%;'>" + encodedImage);


                /* Doctor Name */
                if (doctor != null) {
                    signatures.append("<b>" + htmlText(doctor.getTitledDisplayName())
                            + "</b>");
                    signatures.append("<br/>");
                    signatures.append(String.format("(%s)<br/>%s", htmlText(doctor.getDegree()), htmlText(doctor.getMedicalRegistrationNumber())));
                }
                signatures.append("</td>"); // End of right detail cell
            }
            else if (prescriptionSettings.getAddDoctorSignature().equals(SignaturePosition.NONE.name())){
                if (scanPay.length() > 0){
                    signatures.append("<td style='width: 50%;'>" + scanPay + "</td>");

                    signatures.append("<td style='text-align: right; width: 50%;'>" + "</td>");
                }
            }

            signatures.append("</tr></tbody></table>");
            // While AppUtils.syncInProgress is set, prescriptions and referrals get a fixed
            // centred web-address line, and the end message is skipped.
            if (AppUtils.syncInProgress &&
                    (documentType.name().equals(DocumentType.PRESCRIPTION.name()) ||
                            documentType.name().equals(DocumentType.REFERRAL.name()))){
                signatures.append("<div style='width: 100%; text-align: center;'> <br/> www.clinicdesk.example </div>");
            } else if (documentType.name().equals(DocumentType.PRESCRIPTION.name())
                    && settings.getIncludeEndMessage() && ! settings.getEndMessage().isEmpty()){
                // The end message needs its include flag and non-empty text; it is HTML-encoded,
                // and its newlines are then turned into <br/>.
                signatures.append("<div style='width: 100%; text-align: center;'>" + htmlText(settings.getEndMessage()).replace("\n", "<br/>") + "</div>");
            }

            // Only prescriptions get the tele-consultation note, in small type, and only when the
            // caller asks for it.
            if (documentType.name().equals(DocumentType.PRESCRIPTION.name())
                    && includeTeleConsultationNote){

                signatures.append("<div style='width: 100%; font-size: small;'><br/><br/>Note:<br/>" +
                        htmlText(settings.getTeleConsultationMessage()).replaceAll("\n", "<br/>") +
                        "</div>");
            }

        } else if (documentType.name().equals(DocumentType.RECEIPT.name())) {

            String signatoryText;

            // Receipts show a signatory label instead of the doctor's name, using the shorter
            // label when the user is a doctor.
            if (AppUtils.isDoctor()) {
                signatoryText = "Authorized Sign";
            }
            else {
                signatoryText = "Authorized Signatory";
            }

            signatures.append("<table style='width: 100%; margin-top: 8px;'><tbody>");
            signatures.append(TABLE_ROW);

            // Receipts take the signature position from the receipt settings, while the signature
            // image still follows the prescription settings.
            if (settings.getAddDoctorSignature().equals(SignaturePosition.LEFT.name())) {
                signatures.append("<td style='width: 50%;'>");

                /* Signature */
                signatures.append(encodedImage);

                signatures.append("<b>" + (signatoryText) + "</b>");

                signatures.append("</td>");

                signatures.append("<td style='text-align: right; width: 50%;'>" + scanPay + "</td>");
            }
            else if (settings.getAddDoctorSignature().equals(SignaturePosition.RIGHT.name())) {
                signatures.append("<td style='width: 50%;'>");

                signatures.append(scanPay);
                signatures.append("</td>");

                signatures.append("<td style='text-align: right; width: 50%;'>" + encodedImage);


                signatures.append("<b>" + (signatoryText)
                        + "</b>");
                signatures.append("</td>"); // End of right detail cell
            }
            else if (settings.getAddDoctorSignature().equals(SignaturePosition.NONE.name())){
                if (scanPay.length() > 0){
                    signatures.append("<td style='width: 50%;'>" + scanPay + "</td>");

                    signatures.append("<td style='text-align: right; width: 50%;'>" + "</td>");
                }
            }

            signatures.append("</tr></tbody></table>");
        }
        else if (documentType.name().equals(DocumentType.EMPTY.name())
        && false){
        }

        // The title is the same for every type. The head carries the @page margin rule, and the
        // body carries the font size around the header, the subclass body and the footer.
        return (
                "<!DOCTYPE html>" +
                        "<html>" +
                        "<head> " +
                        "<title>Prescription to Print</title>" +
                        "<meta http-equiv='Content-Type' content='text/html; charset=utf-8'>" +
                        String.format(Locale.getDefault(), "<style>@page{%s}</style>", paperMargin) +
                        "</head>" +
                        "<body style='" + fontSizeText + "' onload='window.print()'>"
                        + content.toString() + htmlPage + signatures.toString() +
                        "</body>" +
                        "</html>");

    }

    /**
     * A null stays null; other text has its HTML special characters encoded by
     * TextUtils.htmlEncode.
     */
    private static String htmlText(String text) {
        return text == null ? null : TextUtils.htmlEncode(text);
    }

    /**
     * RECEIPT selects the receipt settings and the rest use the prescription settings; EMPTY gets
     * the header but no footer row.
     */
    public enum DocumentType {
        PRESCRIPTION,
        RECEIPT,
        IMMUNIZATION,
        REFERRAL,
        MEDICAL_CERTIFICATE,
        EMPTY,
    }

}
