/*
 * Builds a two-tab screen where a clinic edits how prescriptions and receipts print, and saves
 * every change immediately. The pager creates one SettingsFragment per tab. Each fragment reads
 * its page from its arguments and loads the matching print-settings object plus the doctor record
 * that holds the image assets. It binds all controls to that object and saves through the
 * prescription or receipt call chosen by isPrescriptionPage. Picked or downloaded images are
 * written to storage on a worker thread, then stored as documents on the UI thread and redrawn by
 * the refresh methods. A change listener on the doctor record also runs those refreshes until the
 * view is destroyed.
 */
package in.lanbemex.android;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.adapter.PrintableDocument;
import app.adapter.PrescriptionPrinter;
import app.adapter.ReceiptReport;
import app.clinic2.DocumentFile;
import app.clinic2.FileManager;
import app.clinic2.NetworkUtils;
import app.clinic2.ReminderTemplates;
import app.clinic3.Clinic;
import app.clinic3.Doctor;
import app.clinic3.Document;
import app.clinic3.Invoice;
import app.clinic3.Patient;
import app.clinic3.PaymentDetails;
import app.clinic3.Visit;
import app.data.RealmController;
import app.patient.PrescriptionPrintSettings;
import app.util.AppUtils;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputEditText;
import com.tejpratapsingh.googledriverest.Helper.GDException;

import in.lanbemex.android.firebase.FirestoreManager;
import in.lanbemex.android.helper.LanbeMexException;

import io.realm.Realm;
import io.realm.RealmChangeListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.tejpratapsingh.googledriverest.api.GDApiManager;

import com.tejpratapsingh.googledriverest.modal.GDAuthResponse;
import com.tejpratapsingh.googledriverest.modal.GDDownloadFileResponse;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Reader;
import com.google.zxing.common.HybridBinarizer;

public class PrinterSettingsActivity extends androidx.appcompat.app.AppCompatActivity {
    /**
     * Sets the toolbar as the action bar with an up arrow and links the tab strip to the pager.
     * Tab titles come from SettingsPagerAdapter.getPageTitle, and swiping or tapping a tab
     * switches between the prescription and receipt fragments.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_printer_settings);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        SettingsPagerAdapter pagerAdapter = new SettingsPagerAdapter(getSupportFragmentManager());
        ViewPager viewPager = findViewById(R.id.container);
        viewPager.setAdapter(pagerAdapter);
        TabLayout tabLayout = findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes this activity directly instead of navigating to a parent. The super
        // call still runs, so other menu items keep their default handling, and its result is
        // returned for the home item too.
        if (item.getItemId() == android.R.id.home)
            finish();
        return super.onOptionsItemSelected(item);
    }

    /**
     * Supplies exactly two pages, both SettingsFragment instances that differ only in the
     * SettingPage passed to newInstance. Positions must stay aligned with getPageTitle, where 0 is
     * prescription and 1 is receipt.
     */
    public static class SettingsPagerAdapter extends FragmentPagerAdapter {

        public SettingsPagerAdapter(FragmentManager fm) {
            super(fm, 1);
        }

        @Override
        public Fragment getItem(int position) {
            // Any position other than 1, out-of-range values included, falls back to a
            // prescription page. Adding a page therefore means raising getCount, adding a case
            // here and adding a title in getPageTitle together.
            switch (position) {
                case 0:
                    return SettingsFragment.newInstance(SettingsFragment.SettingPage.PRESCRIPTION);
                case 1:
                    return SettingsFragment.newInstance(SettingsFragment.SettingPage.RECEIPT);
                default:
                    return SettingsFragment.newInstance(SettingsFragment.SettingPage.PRESCRIPTION);
            }
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles are fixed uppercase strings, not resources. A position beyond the two pages
            // returns null, which leaves that tab without a title.
            switch (position) {
                case 0:
                    return "PRESCRIPTION";
                case 1:
                    return "RECEIPT";
                default:
                    return null;
            }
        }
    }

    /**
     * One fragment class serves both tabs. Its switch, click, editor and margin callbacks all
     * change the single printerSettings object, and after each edit the whole object is saved with
     * the prescription or receipt save call. It also runs the image pipeline for four assets,
     * which are told apart by the request codes below.
     */
    public static class SettingsFragment extends Fragment implements CompoundButton.OnCheckedChangeListener, View.OnClickListener, TextView.OnEditorActionListener, FieldTextWatcher.EditableChangeListener {
        /**
         * Request codes passed to startActivityForResult. They are reused to route picked files,
         * download progress bars and refreshes, and every asset path compares against them, so the
         * four values must stay distinct.
         */
        private static final int REQUEST_IMAGE_SELECT_SIGNATURE = 99;
        private static final int REQUEST_IMAGE_SELECT_LOGO = 100;
        private static final int REQUEST_IMAGE_SELECT_PAYMENT_QR = 101;
        private static final int REQUEST_IMAGE_SELECT_HEADER_IMAGE = 102;

        /**
         * Settings object for this page, filled in onCreateView from either the prescription or
         * the receipt getter. Every handler changes it in place and then saves it, so it must be
         * non-null before any listener fires.
         */
        public PrescriptionPrintSettings printerSettings = null;
        public TextView prescriptionStyleExample, prescriptionEndMessageText;
        public TextView teleconsultationMessageText;
        public LinearLayout prescriptionEndMessageLayout;
        public LinearLayout logoSelectLayout, signatureSelectLayout, prescriptionColorLayout,
                doctorNameColorLayout, clinicNameColorLayout;
        public LinearLayout paymentQrSelectLayout;
        public LinearLayout headerImageSelectLayout;
        public View doctorNameColorView, clinicNameColorView, prescriptionColorView, doctorSignatureLayout;
        public Button selectLogoButton, selectSignatureButton;
        public RadioGroup logoGroup, signatureGroup;
        public RadioButton logoLeftRadio, logoMiddleRadio, logoRightRadio, signatureLeftRadio, signatureRightRadio;
        /**
         * Chooses between the two save calls in every handler. It is set in onCreateView from the
         * page argument and is true until then.
         */
        public boolean isPrescriptionPage = true;
        public ImageView clinicLogoImage, signatureImage, paymentQrImage;
        public ImageView headerImage;
        public SwitchMaterial useScannedSignatureSwitch;
        public SwitchMaterial showPaymentQrSwitch;
        public ProgressBar signatureProgress, clinicLogoProgress, paymentQrProgress;
        public ProgressBar headerImageProgress;

        /**
         * Doctor record holding the signature, the payment QR (read through getLetterhead) and the
         * header image (read through getStamp), plus the clinics whose first entry supplies the
         * logo. The change listener replaces it whenever the record changes.
         */
        public Doctor printAssets;
        /**
         * Kept in a field so onDestroyView can remove the same listener instance that onCreateView
         * added.
         */
        private RealmChangeListener<Doctor> printAssetsListener;

        public SettingsFragment() {
            // Required empty public constructor
        }

        /**
         * Page kinds passed through the fragment arguments. PRESCRIPTION is also what the pager
         * uses for any position it does not know.
         */
        public enum SettingPage {
            PRESCRIPTION,
            RECEIPT,
        }

        /**
         * The page travels as a serialized argument under the key setting_page because the
         * framework recreates fragments through the empty constructor and restores only their
         * arguments. onCreateView casts it back, so the key must match there.
         */
        public static SettingsFragment newInstance(SettingPage settingPage) {
            SettingsFragment fragment = new SettingsFragment();
            Bundle args = new Bundle();
            args.putSerializable("setting_page", settingPage);
            fragment.setArguments(args);
            return fragment;
        }

        /**
         * Called after every edit in any of the four margin fields, each wrapped in a
         * FieldTextWatcher, and the view id picks which margin to set. Input is in whole units and
         * is stored in thousandths: typing 1,25 becomes 1.25 after the comma swap and is saved as
         * 1250. An empty field falls back to 0.5, which is saved as 500.
         */
        @Override
        public void onEditableChanged(View view, Editable editable) {
            // A lone separator cannot be parsed, so a zero is put in front of it. Inserting into
            // the Editable fires this watcher again with 0. or 0, which parses to zero, before the
            // outer call carries on with the same text.
            if (editable.toString().trim().equals(".") || editable.toString().trim().equals(","))
                editable.insert(0, "0");
            float marginValue = 0.5f;
            if (editable.toString().trim().length() > 0)
                marginValue = Float.parseFloat(editable.toString().trim().replace(',', '.'));
            // Scaling before the int cast drops anything finer than a thousandth: 0.0125 becomes
            // 12.5 and is stored as 12.
            marginValue *= 1000;
            if (view.getId() == R.id.editTextPrinterLayoutMarginTop)
                printerSettings.setPaperMarginTop((int) marginValue);
            else if (view.getId() == R.id.editTextPrinterLayoutMarginRight)
                printerSettings.setPaperMarginRight((int) marginValue);
            else if (view.getId() == R.id.editTextPrinterLayoutMarginBottom)
                printerSettings.setPaperMarginBottom((int) marginValue);
            else if (view.getId() == R.id.editTextPrinterLayoutMarginLeft)
                printerSettings.setPaperMarginLeft((int) marginValue);
            // Saving runs on every keystroke, so the stored margins always match the latest text
            // in the fields.
            if (isPrescriptionPage)
                RealmController.getInstance().savePrescriptionPrintSettings(printerSettings);
            else
                RealmController.getInstance().saveReceiptPrintSettings(printerSettings);
        }

        /**
         * Builds the whole page in one pass. It loads the settings for the requested page, sets
         * each control from stored values, hides controls that do not apply to the page, attaches
         * listeners, and starts watching the doctor record. Where a listener is attached before
         * setChecked, loading a stored value can fire the handler, which writes the same value
         * back and saves.
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            // Inflate the layout for this fragment
            View rootView = inflater.inflate(R.layout.fragment_printer_settings, container, false);
            // getArguments must hold the page that newInstance set; a fragment created any other
            // way fails at this cast.
            SettingPage settingPage = (SettingPage) getArguments().getSerializable("setting_page");
            printAssets = RealmController.getInstance().getDoctor();
            // The clinic looked up by AppUtils.customerId supplies the display name for the title,
            // which joins the page label, the word for, the customer id and that name.
            String displayName = RealmController.getInstance().getClinicById(AppUtils.customerId).getDisplayName();
            TextView mTextPrinterSettingTitle = rootView.findViewById(R.id.textPrinterSettingTitle);
            if (settingPage == SettingPage.PRESCRIPTION) {
                printerSettings = RealmController.getInstance().getPrescriptionPrintSettings();
                isPrescriptionPage = true;
                mTextPrinterSettingTitle.setText(
                        getString(R.string.text_prescription_settings) + " for " + AppUtils.customerId + " - " + displayName
                );
            } else {
                printerSettings = RealmController.getInstance().getReceiptPrintSettings();
                isPrescriptionPage = false;
                mTextPrinterSettingTitle.setText(
                        getString(R.string.text_receipt_settings) + " for " + AppUtils.customerId + " - " + displayName
                );
            }
            // For these switches setChecked runs before the listener is attached, so loading
            // stored values does not trigger a save.
            SwitchMaterial doctorNameSwitch = rootView.findViewById(R.id.switchPrinterIncludeDoctorName);
            doctorNameSwitch.setChecked(printerSettings.getIncludeDoctorName());
            doctorNameSwitch.setOnCheckedChangeListener(this);
            Button selectDocColorButton;
            doctorNameColorLayout = rootView.findViewById(R.id.layoutDoctorNameColor);
            selectDocColorButton = doctorNameColorLayout.findViewById(R.id.buttonSelectDoctorNameColor);
            selectDocColorButton.setOnClickListener(this);
            doctorNameColorView = doctorNameColorLayout.findViewById(R.id.viewColorDoctorNameColor);
            // The colour row is shown only when the name is printed and a colour is stored;
            // otherwise the swatch shows black as a placeholder. Turning the switch on later shows
            // the row even with no colour stored, still with the black swatch.
            if (!printerSettings.getIncludeDoctorName() || printerSettings.getDoctorNameColor().isEmpty()) {
                doctorNameColorLayout.setVisibility(View.GONE);
                doctorNameColorView.setBackgroundColor(androidx.core.content.ContextCompat.getColor(getActivity(), R.color.colorBlack));
            } else {
                doctorNameColorLayout.setVisibility(View.VISIBLE);
                // Color.parseColor accepts the #RRGGBB strings written by the colour pickers below
                // and throws on a malformed string, so stored colours must keep that form.
                doctorNameColorView.setBackgroundColor(Color.parseColor(printerSettings.getDoctorNameColor()));
            }
            SwitchMaterial clinicNameSwitch = rootView.findViewById(R.id.switchPrinterIncludeClinicName);
            clinicNameSwitch.setChecked(printerSettings.getIncludeClinicName());
            clinicNameSwitch.setOnCheckedChangeListener(this);
            Button selectClinicColorButton;
            clinicNameColorLayout = rootView.findViewById(R.id.layoutClinicNameColor);
            selectClinicColorButton = clinicNameColorLayout.findViewById(R.id.buttonSelectClinicNameColor);
            selectClinicColorButton.setOnClickListener(this);
            clinicNameColorView = clinicNameColorLayout.findViewById(R.id.viewColorClinicNameColor);
            // Same rule as the doctor-name row: hidden, with a black placeholder swatch, unless
            // the clinic name is included and a colour is stored.
            if (!printerSettings.getIncludeClinicName() || printerSettings.getClinicNameColor().isEmpty()) {
                clinicNameColorLayout.setVisibility(View.GONE);
                clinicNameColorView.setBackgroundColor(androidx.core.content.ContextCompat.getColor(getActivity(), R.color.colorBlack));
            } else {
                clinicNameColorLayout.setVisibility(View.VISIBLE);
                clinicNameColorView.setBackgroundColor(Color.parseColor(printerSettings.getClinicNameColor()));
            }
            SwitchMaterial visitTimeSwitch = rootView.findViewById(R.id.switchPrinterIncludeVisitTime);
            visitTimeSwitch.setChecked(printerSettings.getIncludeVisitTime());
            visitTimeSwitch.setOnCheckedChangeListener(this);
            SwitchMaterial printSeparateDiagnosisLine = rootView.findViewById(R.id.switchPrinterPrintDiagnosisSeparately);
            printSeparateDiagnosisLine.setChecked(printerSettings.getPrintDiagnosisInSeparateLine());
            printSeparateDiagnosisLine.setOnCheckedChangeListener(this);
            SwitchMaterial printQuantitySwitch = rootView.findViewById(R.id.switchPrinterPrintMedicineQuantity);
            printQuantitySwitch.setChecked(printerSettings.getPrintMedicineQuantity());
            printQuantitySwitch.setOnCheckedChangeListener(this);
            SwitchMaterial printSeparatorsSwitch = rootView.findViewById(R.id.switchPrinterPrintMedicineSeparators);
            printSeparatorsSwitch.setChecked(printerSettings.getPrintMedicineSeparators());
            printSeparatorsSwitch.setOnCheckedChangeListener(this);
            SwitchMaterial includePatientAddressSwitch = rootView.findViewById(R.id.switchPrinterIncludePatientAddress);
            includePatientAddressSwitch.setChecked(printerSettings.getIncludePatientAddress());
            includePatientAddressSwitch.setOnCheckedChangeListener(this);
            SwitchMaterial thermalPrintSwitch = rootView.findViewById(R.id.switchPrinterThermalFormat);
            thermalPrintSwitch.setChecked(printerSettings.getThermalFormat());
            thermalPrintSwitch.setOnCheckedChangeListener(this);
            showPaymentQrSwitch = rootView.findViewById(R.id.switchShowQRCodeOnPaymentPage);
            // This switch reflects whether a payment id was extracted earlier. Any non-empty
            // stored value checks it, and an empty one leaves it off.
            showPaymentQrSwitch.setChecked(printerSettings.getQrCodeDuringPayment().length() > 0);
            showPaymentQrSwitch.setOnCheckedChangeListener(this);

            // Thermal format is offered only on the receipt page, so the prescription page hides
            // the switch even though its listener is already attached.
            if (settingPage == SettingPage.PRESCRIPTION)
                thermalPrintSwitch.setVisibility(View.GONE);
            SwitchMaterial patientAvatarSwitch = rootView.findViewById(R.id.switchPrinterIncludePatientAvatar);
            patientAvatarSwitch.setChecked(printerSettings.getIncludePatientAvatar());
            patientAvatarSwitch.setOnCheckedChangeListener(this);
            SwitchMaterial patientIdSwitch = rootView.findViewById(R.id.switchPrinterIncludePatientId);
            patientIdSwitch.setChecked(printerSettings.getIncludePatientId());
            patientIdSwitch.setOnCheckedChangeListener(this);
            SwitchMaterial paymentQrSwitch = rootView.findViewById(R.id.switchPrinterIncludePaymentQr);
            paymentQrSwitch.setChecked(printerSettings.getIncludePaymentQr());
            paymentQrSwitch.setOnCheckedChangeListener(this);
            SwitchMaterial headerImageSwitch = rootView.findViewById(R.id.switchPrinterIncludeHeaderImage);
            headerImageSwitch.setChecked(printerSettings.getIncludeHeaderImage());
            headerImageSwitch.setOnCheckedChangeListener(this);
            SwitchMaterial descriptivePrescriptionSwitch = rootView.findViewById(R.id.switchPrinterUseDescriptivePrescription);
            prescriptionStyleExample = rootView.findViewById(R.id.textPrinterPrescriptionStyleExample);
            Button prescriptionColorButton;
            Button printLetterHeadButton;
            prescriptionColorLayout = rootView.findViewById(R.id.layoutPrescriptionColor);
            prescriptionColorButton = prescriptionColorLayout.findViewById(R.id.buttonSelectPrescriptionColor);
            printLetterHeadButton = rootView.findViewById(R.id.buttonPrintLetterHead);
            prescriptionColorButton.setOnClickListener(this);
            prescriptionColorView = prescriptionColorLayout.findViewById(R.id.viewColorHighlightPrescription);
            // The highlight colour has no switch of its own here. Its row appears only when a
            // colour is stored, with white as the placeholder swatch.
            if (printerSettings.getPrescriptionColor().isEmpty()) {
                prescriptionColorView.setBackgroundColor(androidx.core.content.ContextCompat.getColor(getActivity(), R.color.colorWhite));
                prescriptionColorLayout.setVisibility(View.GONE);
            } else {
                prescriptionColorView.setBackgroundColor(Color.parseColor(printerSettings.getPrescriptionColor()));
                prescriptionColorLayout.setVisibility(View.VISIBLE);
            }
            View prescriptionEndMessageLayoutHolder = rootView.findViewById(R.id.layoutPrescriptionEndMessage);
            SwitchMaterial prescriptionEndMessageSwitch = rootView.findViewById(R.id.switchPrinterIncludePrescriptionEndMessage);
            prescriptionEndMessageLayout = prescriptionEndMessageLayoutHolder.findViewById(R.id.layoutEditPrescriptionEndMessage);
            prescriptionEndMessageText = rootView.findViewById(R.id.textPrinterPrescriptionEndMessage);
            TextView prescriptionEndMessageExampleText = rootView.findViewById(R.id.textPrescriptionEndMessageExample);
            ImageButton editPrescriptionEndMessageButton = rootView.findViewById(R.id.buttonEditPrescriptionEndMessage);
            // The end-message switch gets its listener before the setChecked further down. Loading
            // a stored true value therefore fires onCheckedChanged, which stores the same value
            // and saves.
            prescriptionEndMessageSwitch.setOnCheckedChangeListener(this);
            editPrescriptionEndMessageButton.setOnClickListener(this);
            prescriptionEndMessageExampleText.setText(AppUtils.boldMatchingText(getString(R.string.text_prescription_end_message_example), "Example:"));
            View teleconsultationMessageLayoutHolder = rootView.findViewById(R.id.layoutTeleconsultationMessage);
            teleconsultationMessageText = teleconsultationMessageLayoutHolder.findViewById(R.id.textPrinterTeleconsultationMessage);
            teleconsultationMessageText.setText(printerSettings.getTeleConsultationMessage());
            ImageButton editTeleconsultationMessageButton = teleconsultationMessageLayoutHolder.findViewById(R.id.buttonEditTeleconsultationMessage);
            editTeleconsultationMessageButton.setOnClickListener(this);
            // Prescription-only controls are filled here. The receipt branch hides these same
            // controls together with the letterhead button, the separate-diagnosis switch and the
            // visit time switch, and leaves their stored values untouched.
            if (settingPage == SettingPage.PRESCRIPTION) {
                descriptivePrescriptionSwitch.setChecked(printerSettings.getUseDescriptiveStyle());
                descriptivePrescriptionSwitch.setOnCheckedChangeListener(this);
                // The example text follows the switch state, and onCheckedChanged swaps it the
                // same way when the user toggles the switch.
                if (descriptivePrescriptionSwitch.isChecked())
                    prescriptionStyleExample.setText(AppUtils.boldMatchingText(getString(R.string.text_descriptive_prescription_example), "Example:"));
                else
                    prescriptionStyleExample.setText(AppUtils.boldMatchingText(getString(R.string.text_non_descriptive_prescription_example), "Example:"));
                prescriptionEndMessageSwitch.setChecked(printerSettings.getIncludeEndMessage());
                // An empty stored message shows a warning text in its place; the stored value
                // itself stays empty.
                if (printerSettings.getEndMessage().isEmpty()) {
                    prescriptionEndMessageText.setText(R.string.text_end_message_empty_warning);
                } else {
                    prescriptionEndMessageText.setText(printerSettings.getEndMessage());
                }
            } else {
                visitTimeSwitch.setVisibility(View.GONE);
                descriptivePrescriptionSwitch.setVisibility(View.GONE);
                prescriptionStyleExample.setVisibility(View.GONE);
                prescriptionEndMessageLayoutHolder.setVisibility(View.GONE);
                teleconsultationMessageLayoutHolder.setVisibility(View.GONE);
                prescriptionColorLayout.setVisibility(View.GONE);
                printLetterHeadButton.setVisibility(View.GONE);
                printSeparateDiagnosisLine.setVisibility(View.GONE);
            }
            // Logo block. The stored position string is compared with the LogoPosition names, and
            // NONE means no logo. The switch listener is already attached, so setChecked(true)
            // here runs onCheckedChanged, which only enables the button and saves, because the
            // position is not NONE.
            SwitchMaterial logoSwitch = rootView.findViewById(R.id.switchPrinterIncludeClinicLogo);
            logoSelectLayout = rootView.findViewById(R.id.layoutPrinterSelectLogo);
            selectLogoButton = logoSelectLayout.findViewById(R.id.buttonPrinterSelectLogoFile);
            logoSwitch.setOnCheckedChangeListener(this);
            clinicLogoProgress = logoSelectLayout.findViewById(R.id.progressBarClinicLogo);
            // Progress bars start hidden. downloadFile shows the bar matching its request code,
            // and the download callbacks hide it again.
            clinicLogoProgress.setVisibility(View.GONE);
            logoGroup = rootView.findViewById(R.id.layoutPrinterClinicLogo);
            logoLeftRadio = logoGroup.findViewById(R.id.radioPrinterClinicLogoLeft);
            logoLeftRadio.setOnClickListener(this);
            logoMiddleRadio = logoGroup.findViewById(R.id.radioPrinterClinicLogoMiddle);
            logoMiddleRadio.setOnClickListener(this);
            logoRightRadio = logoGroup.findViewById(R.id.radioPrinterClinicLogoRight);
            logoRightRadio.setOnClickListener(this);
            clinicLogoImage = logoSelectLayout.findViewById(R.id.imagePrinterSelectedLogoFile);
            if (printerSettings.getAddClinicLogo().equals(PrescriptionPrintSettings.LogoPosition.NONE.name())) {
                logoSelectLayout.setVisibility(View.GONE);
                logoSwitch.setChecked(false);
            } else {
                logoSelectLayout.setVisibility(View.VISIBLE);
                logoSwitch.setChecked(true);
                // A stored value other than NONE, LEFT or MIDDLE checks the right-hand radio. An
                // unknown string therefore displays as RIGHT without the stored value changing.
                if (printerSettings.getAddClinicLogo().equals(PrescriptionPrintSettings.LogoPosition.LEFT.name()))
                    logoLeftRadio.setChecked(true);
                else if (printerSettings.getAddClinicLogo().equals(PrescriptionPrintSettings.LogoPosition.MIDDLE.name()))
                    logoMiddleRadio.setChecked(true);
                else
                    logoRightRadio.setChecked(true);
            }
            // Draws the current logo, or sets up what a tap on the image does. It reads
            // printAssets, so it must run after that field is loaded above.
            refreshClinicLogo();
            // The choose-file button follows the switch's final state, after the stored position
            // has been applied.
            selectLogoButton.setEnabled(logoSwitch.isChecked());
            selectLogoButton.setOnClickListener(v -> {
                showLogoPicker(v);
            });
            printLetterHeadButton.setOnClickListener(v -> {
                printLetterHead(v);
            });
            // The payment QR and header image rows get only a pick button and an initial refresh
            // here. Their buttons reach launchImagePicker, each with its own request code.
            paymentQrSelectLayout = rootView.findViewById(R.id.layoutPrinterSelectPaymentQR);
            paymentQrImage = rootView.findViewById(R.id.imagePrinterSelectedPaymentQRFile);
            paymentQrProgress = rootView.findViewById(R.id.progressBarPaymentQR);
            Button selectPaymentQrImage = rootView.findViewById(R.id.buttonPrinterSelectPaymentQRFile);
            selectPaymentQrImage.setOnClickListener(v -> onPickPaymentQrFile(v));
            refreshPaymentQr();
            headerImageSelectLayout = rootView.findViewById(R.id.layoutPrinterSelectHeaderImage);
            headerImage = rootView.findViewById(R.id.imagePrinterSelectedHeaderImageFile);
            headerImageProgress = rootView.findViewById(R.id.progressBarHeaderImage);
            Button selectHeaderImageFile = rootView.findViewById(R.id.buttonPrinterSelectHeaderImageFile);
            selectHeaderImageFile.setOnClickListener(v -> onSelectHeaderImageFile(v));
            refreshHeaderImage();
            //View rx signature
            SwitchMaterial doctorSignatureSwitch = rootView.findViewById(R.id.switchPrinterIncludeDoctorSignature);
            useScannedSignatureSwitch = rootView.findViewById(R.id.switchPrinterUseScannedDoctorSignature);
            signatureSelectLayout = rootView.findViewById(R.id.layoutPrinterSelectSignature);
            selectSignatureButton = signatureSelectLayout.findViewById(R.id.buttonPrinterSelectSignatureFile);
            doctorSignatureSwitch.setOnCheckedChangeListener(this);
            useScannedSignatureSwitch.setOnCheckedChangeListener(this);
            // The same switch is labelled as a doctor signature on prescriptions and as an
            // authorised-by line on receipts. Both labels store into the same signature position
            // setting.
            if (settingPage == SettingPage.PRESCRIPTION)
                doctorSignatureSwitch.setText(R.string.text_print_doctor_signature);
            else
                doctorSignatureSwitch.setText(R.string.text_print_authorised_by);
            doctorSignatureLayout = rootView.findViewById(R.id.layoutPrinterDoctorSignature);
            signatureGroup = doctorSignatureLayout.findViewById(R.id.radioGroupPrinterDoctorSignature);
            signatureLeftRadio = signatureGroup.findViewById(R.id.radioPrinterDoctorSignatureLeft);
            signatureLeftRadio.setOnClickListener(this);
            signatureRightRadio = signatureGroup.findViewById(R.id.radioPrinterDoctorSignatureRight);
            signatureRightRadio.setOnClickListener(this);
            signatureImage = signatureSelectLayout.findViewById(R.id.imagePrinterSelectedSignatureFile);
            // Signature position follows the logo pattern but has only LEFT and RIGHT, so any
            // value other than NONE or LEFT shows as right. The listener is already attached, so
            // setChecked(true) here only shows the layout and saves again.
            if (printerSettings.getAddDoctorSignature().equals(PrescriptionPrintSettings.SignaturePosition.NONE.name())) {
                doctorSignatureLayout.setVisibility(View.GONE);
                doctorSignatureSwitch.setChecked(false);
            } else {
                doctorSignatureLayout.setVisibility(View.VISIBLE);
                doctorSignatureSwitch.setChecked(true);
                if (printerSettings.getAddDoctorSignature().equals(PrescriptionPrintSettings.SignaturePosition.LEFT.name()))
                    signatureLeftRadio.setChecked(true);
                else
                    signatureRightRadio.setChecked(true);
            }
            signatureProgress = signatureSelectLayout.findViewById(R.id.progressBarDoctorSignature);
            signatureProgress.setVisibility(View.GONE);
            useScannedSignatureSwitch.setVisibility(View.VISIBLE);
            // setChecked can fire onCheckedChanged, which stores the same flag and sets the
            // visibility of the file row. The lines below then adjust that row again from the
            // stored flag.
            useScannedSignatureSwitch.setChecked(printerSettings.getUseScannedSignature());
            if (!printerSettings.getUseScannedSignature())
                signatureSelectLayout.setVisibility(View.GONE);
            else {
                if (printAssets.getSignature() != null)
                    signatureSelectLayout.setVisibility(View.VISIBLE);
            }
            refreshSignature();
            // Realm calls this on the UI thread whenever the doctor record changes, for example
            // when a document is attached to it, so all four images are redrawn from the fresh
            // record. It is removed in onDestroyView so it never touches views of a destroyed
            // layout.
            printAssetsListener = (Doctor doctor) -> {
                printAssets = doctor;
                refreshSignature();
                refreshClinicLogo();
                refreshPaymentQr();
                refreshHeaderImage();
            };
            printAssets.addChangeListener(printAssetsListener);
            selectSignatureButton.setOnClickListener(v -> {
                onSelectSignatureFile(v);
            });
            RadioGroup medicineNameStyleGroup;
            medicineNameStyleGroup = rootView.findViewById(R.id.radioGroupPrinterGenericMedicineName);
            // Medicine name style applies only to prescriptions. Stored values other than
            // ONLY_BRAND or ONLY_GENERIC select the brand-plus-generic radio. The receipt branch
            // hides this group along with the quantity, separator and patient id switches and the
            // logo file row.
            if (settingPage == SettingPage.PRESCRIPTION) {
                RadioButton printBrandRadioButton = medicineNameStyleGroup.findViewById(R.id.radioPrinterMedicineNameBrandOnly);
                printBrandRadioButton.setOnClickListener(this);
                RadioButton printGenericRadioButton = medicineNameStyleGroup.findViewById(R.id.radioPrinterMedicineNameGenericOnly);
                printGenericRadioButton.setOnClickListener(this);
                RadioButton printBrandAndGenericRadioButton = medicineNameStyleGroup.findViewById(R.id.radioPrinterMedicineNameBrandPlusGeneric);
                printBrandAndGenericRadioButton.setOnClickListener(this);
                if (printerSettings.getMedicineNameStyle().equals(PrescriptionPrintSettings.MedicineNameStyle.ONLY_BRAND.name()))
                    printBrandRadioButton.setChecked(true);
                else if (printerSettings.getMedicineNameStyle().equals(PrescriptionPrintSettings.MedicineNameStyle.ONLY_GENERIC.name()))
                    printGenericRadioButton.setChecked(true);
                else
                    printBrandAndGenericRadioButton.setChecked(true);
            } else {
                medicineNameStyleGroup.setVisibility(View.GONE);
                printQuantitySwitch.setVisibility(View.GONE);
                printSeparatorsSwitch.setVisibility(View.GONE);
                patientIdSwitch.setVisibility(View.GONE);
                logoSelectLayout.setVisibility(View.GONE);
            }
            TextView fontSizeFactorValue = rootView.findViewById(R.id.textViewFontSizeFactorValue);
            SeekBar fontSizeFactorSeekBar = rootView.findViewById(R.id.seekBarFontSizeFactor);
            // The seek bar encodes the font size factor as progress = factor × 100 − 50 over
            // 0..150, so it spans 50 % to 200 %. A stored factor of 1.0 gives progress 50 and the
            // label 100 %, and 1.8 gives progress 130 and 180 %. The int cast truncates, so 1.234
            // becomes progress 73.
            float currentFontSizeFactor = printerSettings.getFontSizeFactor();
            int currentFontSizeFactorPrintable = (int) (currentFontSizeFactor * 100 - 50);
            int maxFontSizeFactor = 150;
            int minFontSizeFactor = 50;
            // setMax must come before setProgress. A SeekBar's default maximum is 100, so a
            // progress of 130 set first would be clamped. Both calls run before the listener is
            // attached, so loading does not save.
            fontSizeFactorSeekBar.setMax(maxFontSizeFactor);
            fontSizeFactorSeekBar.setProgress(currentFontSizeFactorPrintable);
            fontSizeFactorValue.setText(
                    String.format(Locale.getDefault(), "%d %%", currentFontSizeFactorPrintable + minFontSizeFactor)
            );
            fontSizeFactorSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                // Runs both for user drags and for setProgress calls from the plus and minus
                // buttons, since fromUser is ignored. Each call turns progress back into a factor
                // and saves at once; for example 70 becomes (70 + 50) / 100 = 1.2.
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    fontSizeFactorValue.setText(
                            String.format(Locale.getDefault(), "%d %%", progress + minFontSizeFactor)
                    );
                    getPrinterSettingsOf(SettingsFragment.this).setFontSizeFactor((progress + minFontSizeFactor) / 100f);
                    if (isPrescriptionPage)
                        RealmController.getInstance().savePrescriptionPrintSettings(getPrinterSettingsOf(SettingsFragment.this));
                    else
                        RealmController.getInstance().saveReceiptPrintSettings(getPrinterSettingsOf(SettingsFragment.this));
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });
            // The plus and minus buttons step progress by 5, which is 5 percentage points, through
            // the static helpers. Changing the bar triggers the listener above, which saves.
            ImageButton fontDecreaseButton = rootView.findViewById(R.id.buttonDecreaseFontSizeFactor);
            ImageButton fontIncreaseButton = rootView.findViewById(R.id.buttonIncreaseFontSizeFactor);
            fontDecreaseButton.setOnClickListener((v) -> onDecreaseFontSize(fontSizeFactorSeekBar, v));
            fontIncreaseButton.setOnClickListener((v) -> onIncreaseFontSize(fontSizeFactorSeekBar, v));
            // Spinner entries are the enum constant names in declaration order, so valueOf in the
            // listener maps a position straight back to its constant.
            Spinner pageSizeSpinner = rootView.findViewById(R.id.spinnerPrinterPageSize);
            ArrayList<String> pageSizes = new ArrayList<>();
            for (PrescriptionPrintSettings.PageSize size : PrescriptionPrintSettings.PageSize.values()
            ) {
                pageSizes.add(size.name());
            }
            ArrayAdapter<String> pageSizeAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, pageSizes);
            pageSizeSpinner.setAdapter(pageSizeAdapter);
            // Selects the entry whose name matches the stored page size. The listener is attached
            // afterwards, but a Spinner can still report its initial selection once, which just
            // saves the unchanged size.
            for (int i = 0; i < pageSizes.size(); i++) {
                String item = pageSizes.get(i);
                if (getPrinterSettingsOf(SettingsFragment.this).getPageSize().name().equals(item))
                    pageSizeSpinner.setSelection(i);
            }
            pageSizeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    getPrinterSettingsOf(SettingsFragment.this).setPageSize(PrescriptionPrintSettings.PageSize.valueOf(pageSizes.get(position)));
                    if (isPrescriptionPage)
                        RealmController.getInstance().savePrescriptionPrintSettings(getPrinterSettingsOf(SettingsFragment.this));
                    else
                        RealmController.getInstance().saveReceiptPrintSettings(getPrinterSettingsOf(SettingsFragment.this));
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
            // Margin fields show stored thousandths as two-decimal numbers in the device locale,
            // so 1250 appears as 1.25, or as 1,25 where the comma is the separator. Text is set
            // before the watcher is added, so filling the field does not save.
            TextInputEditText editTextPrinterLayoutMarginTop = rootView.findViewById(R.id.editTextPrinterLayoutMarginTop);
            float marginTop = printerSettings.getPaperMarginTop() / 1000f;
            editTextPrinterLayoutMarginTop.setText(String.format(Locale.getDefault(), "%.2f", marginTop));
            editTextPrinterLayoutMarginTop.addTextChangedListener(new FieldTextWatcher(editTextPrinterLayoutMarginTop, SettingsFragment.this));
            TextInputEditText editTextPrinterLayoutMarginRight = rootView.findViewById(R.id.editTextPrinterLayoutMarginRight);
            float marginRight = printerSettings.getPaperMarginRight() / 1000f;
            editTextPrinterLayoutMarginRight.setText(String.format(Locale.getDefault(), "%.2f", marginRight));
            editTextPrinterLayoutMarginRight.addTextChangedListener(new FieldTextWatcher(editTextPrinterLayoutMarginRight, SettingsFragment.this));
            TextInputEditText editTextPrinterLayoutMarginBottom = rootView.findViewById(R.id.editTextPrinterLayoutMarginBottom);
            float marginBottom = printerSettings.getPaperMarginBottom() / 1000f;
            editTextPrinterLayoutMarginBottom.setText(String.format(Locale.getDefault(), "%.2f", marginBottom));
            editTextPrinterLayoutMarginBottom.addTextChangedListener(new FieldTextWatcher(editTextPrinterLayoutMarginBottom, SettingsFragment.this));
            TextInputEditText editTextPrinterLayoutMarginLeft = rootView.findViewById(R.id.editTextPrinterLayoutMarginLeft);
            float marginLeft = printerSettings.getPaperMarginLeft() / 1000f;
            editTextPrinterLayoutMarginLeft.setText(String.format(Locale.getDefault(), "%.2f", marginLeft));
            editTextPrinterLayoutMarginLeft.addTextChangedListener(new FieldTextWatcher(editTextPrinterLayoutMarginLeft, SettingsFragment.this));
            Button previewPrintButton = rootView.findViewById(R.id.buttonPrinterSettingPreview);
            previewPrintButton.setOnClickListener(v -> {
                onPreviewClicked(v);
            });
            return rootView;
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            // Pairs with addChangeListener in onCreateView. Without this removal the listener
            // would keep refreshing image views of a layout that no longer exists.
            printAssets.removeChangeListener(printAssetsListener);
        }

        /**
         * Previews the print using stored data. The prescription page uses the first prescription
         * of the patient returned by getPatientWithVisits. The receipt page uses the first invoice
         * that has a receipt, plus the patient whose appointments include that invoice's local id.
         * If no such patient or invoice exists, a toast says that nothing can be previewed.
         */
        private void onPreviewClicked(View v) {
            if(isPrescriptionPage)
            {
                Patient patient = RealmController.getInstance().getPatientWithVisits();
                if (patient != null) {
                    // get(0) expects the returned patient to have at least one prescription visit.
                    // The retry count comes from AppUtils, and both trailing arguments are passed
                    // as null.
                    Visit visit = patient.getPrescriptionList().get(0);
                    new PrescriptionPrinter(getActivity(), patient, visit, AppUtils.syncRetryCount, null, null).printPrescription();
                } else {
                    Toast.makeText(getActivity(), R.string.error_no_print_prescription_preview, Toast.LENGTH_LONG).show();
                }
            } else {
                Realm realm = RealmController.getInstance().getRealm();
                Invoice invoice =
                        realm.where(Invoice.class)
                        .isNotNull("receipt")
                        .findFirst();
                if (invoice != null) {
                    // The patient is found through the appointments link, matching on the
                    // invoice's local id.
                    Patient patient = realm.where(Patient.class)
                            .equalTo("appointments.localId", invoice.getLocalId())
                            .findFirst();
                    ReceiptReport receiptReport = new ReceiptReport(getActivity(), patient, invoice);
                    receiptReport.generate();
                } else {
                    Toast.makeText(getActivity(), R.string.error_no_receipt_print_preview, Toast.LENGTH_LONG).show();
                }
            }
        }

        /**
         * Prints an empty letterhead page. An anonymous PrintableDocument with no overrides loads
         * empty content of type EMPTY, with the last flag set to false.
         */
        private void printLetterHead(View v) {
            new PrintableDocument(getActivity()) {
            }.loadAndPrint("", PrintableDocument.DocumentType.EMPTY, false);
        }

        /**
         * Turns the chosen ARGB int into a colour string. For example 0xFF112233 formats as
         * #FF112233, and stripping the first #FF leaves #112233. The swatch is then redrawn from
         * the stored string and the settings are saved.
         */
        private void onDoctorNameColorChosen(int[] colors, DialogInterface dialog, int which) {
            String doctorNameColor = String.format("#%X", colors[which]).replaceFirst("#FF", "#");
            printerSettings.setDoctorNameColor(doctorNameColor);
            doctorNameColorView.setBackgroundColor(Color.parseColor(printerSettings.getDoctorNameColor()));
            if (isPrescriptionPage)
                RealmController.getInstance().savePrescriptionPrintSettings(printerSettings);
            else
                RealmController.getInstance().saveReceiptPrintSettings(printerSettings);
        }

        /**
         * Handles radio buttons and the edit and colour buttons by view id. Radio clicks set the
         * logo position, the signature position or the medicine name style. The edit buttons open
         * the message dialogs and the colour buttons open a picker.
         */
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.radioPrinterClinicLogoLeft) {
                printerSettings.setAddClinicLogo(PrescriptionPrintSettings.LogoPosition.LEFT);
            } else if (v.getId() == R.id.radioPrinterClinicLogoMiddle) {
                printerSettings.setAddClinicLogo(PrescriptionPrintSettings.LogoPosition.MIDDLE);
            } else if (v.getId() == R.id.radioPrinterClinicLogoRight) {
                printerSettings.setAddClinicLogo(PrescriptionPrintSettings.LogoPosition.RIGHT);
            } else if (v.getId() == R.id.radioPrinterDoctorSignatureLeft) {
                printerSettings.setAddDoctorSignature(PrescriptionPrintSettings.SignaturePosition.LEFT);
            } else if (v.getId() == R.id.radioPrinterDoctorSignatureRight) {
                printerSettings.setAddDoctorSignature(PrescriptionPrintSettings.SignaturePosition.RIGHT);
            } else if (v.getId() == R.id.radioPrinterMedicineNameBrandOnly) {
                printerSettings.setMedicineNameStyle(PrescriptionPrintSettings.MedicineNameStyle.ONLY_BRAND);
            } else if (v.getId() == R.id.radioPrinterMedicineNameGenericOnly) {
                printerSettings.setMedicineNameStyle(PrescriptionPrintSettings.MedicineNameStyle.ONLY_GENERIC);
            } else if (v.getId() == R.id.radioPrinterMedicineNameBrandPlusGeneric) {
                printerSettings.setMedicineNameStyle(PrescriptionPrintSettings.MedicineNameStyle.BRAND_PLUS_GENERIC);
            } else if (v.getId() == R.id.buttonEditPrescriptionEndMessage) {
                showPrescriptionEndMessageDialog();
            } else if (v.getId() == R.id.buttonEditTeleconsultationMessage) {
                showTeleconsultationMessageDialog();
            } else if (v.getId() == R.id.buttonSelectDoctorNameColor) {
                // colors and colorsName are separate resource arrays read by the same position, so
                // they must have equal length and matching order. Each row is painted in its own
                // colour with white, bold, centred text.
                int[] colors = getResources().getIntArray(R.array.color_print_text);
                String[] colorsName = getResources().getStringArray(R.array.colors_name);
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, colorsName) {
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        // The dialog row is built with getDropDownView and then recoloured. The
                        // padding values are in pixels, not density-independent units.
                        View view = super.getDropDownView(position, convertView, parent);
                        TextView tv = (TextView) view;
                        tv.setTextColor(Color.WHITE);
                        tv.setGravity(Gravity.CENTER);
                        tv.setTypeface(null, Typeface.BOLD);
                        view.setBackgroundColor(colors[position]);
                        view.setPadding(32, 16, 32, 32);
                        return view;
                    }
                };
                new androidx.appcompat.app.AlertDialog.Builder(getActivity(), R.style.CustomDialogStyle)
                        .setTitle(R.string.text_choose_color)
                        .setAdapter(adapter, (dialog, which) -> {
                            onDoctorNameColorChosen(colors, dialog, which);
                        })
                        .create().show();
            } else if (v.getId() == R.id.buttonSelectClinicNameColor) {
                // Same picker as the doctor-name one, drawn from the same text colour arrays, but
                // the choice is stored as the clinic name colour.
                int[] colors = getResources().getIntArray(R.array.color_print_text);
                String[] colorsName = getResources().getStringArray(R.array.colors_name);
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, colorsName) {
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        View view = super.getDropDownView(position, convertView, parent);
                        TextView tv = (TextView) view;
                        tv.setTextColor(Color.WHITE);
                        tv.setGravity(Gravity.CENTER);
                        tv.setTypeface(null, Typeface.BOLD);
                        view.setBackgroundColor(colors[position]);
                        view.setPadding(32, 16, 32, 32);
                        return view;
                    }
                };
                new androidx.appcompat.app.AlertDialog.Builder(getActivity(), R.style.CustomDialogStyle)
                        .setTitle(R.string.text_choose_color)
                        .setAdapter(adapter, (dialog, which) -> {
                            onClinicNameColorChosen(colors, dialog, which);
                        })
                        .create().show();
            } else if (v.getId() == R.id.buttonSelectPrescriptionColor) {
                // The highlight picker uses its own colour and name arrays, which must also line
                // up by index.
                int[] colors = getResources().getIntArray(R.array.color_print_highlight);
                String[] colorsName = getResources().getStringArray(R.array.colors_name_highlight);
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, colorsName) {
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        View view = super.getDropDownView(position, convertView, parent);
                        TextView tv = (TextView) view;
                        tv.setTextColor(Color.WHITE);
                        tv.setGravity(Gravity.CENTER);
                        tv.setTypeface(null, Typeface.BOLD);
                        view.setBackgroundColor(colors[position]);
                        view.setPadding(32, 16, 32, 32);
                        return view;
                    }
                };
                new androidx.appcompat.app.AlertDialog.Builder(getActivity(), R.style.CustomDialogStyle)
                        .setTitle(R.string.text_choose_color)
                        .setAdapter(adapter, (dialog, which) -> {
                            onPrescriptionColorChosen(colors, dialog, which);
                        })
                        .create().show();
            }
            // This save covers the radio branches. For the dialog branches it stores the unchanged
            // object before the user has chosen anything, and the dialog choice saves again later.
            if (isPrescriptionPage) {
                RealmController.getInstance().savePrescriptionPrintSettings(printerSettings);
            } else {
                RealmController.getInstance().saveReceiptPrintSettings(printerSettings);
            }
        }

        /**
         * Same conversion as onDoctorNameColorChosen: #FFRRGGBB becomes #RRGGBB before it is
         * stored, then the highlight swatch is redrawn and the settings are saved.
         */
        private void onPrescriptionColorChosen(int[] colors, DialogInterface dialog, int which) {
            String prescriptionColor = String.format("#%X", colors[which]).replaceFirst("#FF", "#");
            printerSettings.setPrescriptionColor(prescriptionColor);
            prescriptionColorView.setBackgroundColor(Color.parseColor(printerSettings.getPrescriptionColor()));
            if (isPrescriptionPage)
                RealmController.getInstance().savePrescriptionPrintSettings(printerSettings);
            else
                RealmController.getInstance().saveReceiptPrintSettings(printerSettings);
        }

        /**
         * Clinic-name version of the two colour handlers above; the result is stored as the clinic
         * name colour.
         */
        private void onClinicNameColorChosen(int[] colors, DialogInterface dialog, int which) {
            String clinicNameColor = String.format("#%X", colors[which]).replaceFirst("#FF", "#");
            printerSettings.setClinicNameColor(clinicNameColor);
            clinicNameColorView.setBackgroundColor(Color.parseColor(printerSettings.getClinicNameColor()));
            if (isPrescriptionPage)
                RealmController.getInstance().savePrescriptionPrintSettings(printerSettings);
            else
                RealmController.getInstance().saveReceiptPrintSettings(printerSettings);
        }

        /**
         * Opens a five-line editor capped at 250 characters, pre-filled with the stored end
         * message. The positive button gets its real listener in the show listener, set directly
         * on the Button, and such a listener does not close the dialog by itself. That lets an
         * empty entry keep the dialog open with an error.
         */
        public final void showPrescriptionEndMessageDialog() {
            View dialogView;
            TextView labelText;
            TextInputEditText inputEditText;
            dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_input_box, null);
            labelText = dialogView.findViewById(R.id.textViewInputBox);
            inputEditText = dialogView.findViewById(R.id.editTextInputBox);
            inputEditText.setLines(5);
            inputEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(250)});
            inputEditText.setGravity(Gravity.TOP);
            inputEditText.setText(printerSettings.getEndMessage());
            labelText.setText(R.string.text_end_message_here);
            inputEditText.setHint(R.string.text_end_message_here);
            androidx.appcompat.app.AlertDialog dialog = new androidx.appcompat.app.AlertDialog.Builder(getActivity(), R.style.CustomDialogStyle)
                    .setView(dialogView)
                    .setPositiveButton(R.string.action_set, null)//setting null as listener, overriding later
                    .setNegativeButton(R.string.action_close, null)
                    .create();
            dialog.setOnShowListener(dialogInterface -> onPrescriptionEndMessageDialogShow(inputEditText, dialog, dialogInterface));
            dialog.show();
        }

        /**
         * getButton returns the button only once the dialog has been shown, which is why the
         * override is installed from the show listener and not right after create.
         */
        private void onPrescriptionEndMessageDialogShow(TextInputEditText inputEditText, androidx.appcompat.app.AlertDialog dialog, DialogInterface dialogInterface) {
            Button button = ((androidx.appcompat.app.AlertDialog) dialogInterface).getButton(DialogInterface.BUTTON_POSITIVE);
            button.setOnClickListener(view -> {
                onSavePrescriptionEndMessage(inputEditText, dialog, view);
            });
        }

        /**
         * Blank or whitespace-only input sets an error on the field and leaves the dialog open.
         * Otherwise the trimmed text is stored, so '  Get well soon ' becomes Get well soon. The
         * settings are then saved, the summary text is updated and the dialog is closed.
         */
        private void onSavePrescriptionEndMessage(TextInputEditText inputEditText, androidx.appcompat.app.AlertDialog dialog, View view) {
            if (inputEditText.getText().toString().trim().length() == 0) {
                inputEditText.setError(
                        getString(R.string.error_save_end_message)
                );
            } else {
                String endMessage = inputEditText.getText().toString().trim();
                printerSettings.setEndMessage(endMessage);
                if (isPrescriptionPage)
                    RealmController.getInstance().savePrescriptionPrintSettings(printerSettings);
                else
                    RealmController.getInstance().saveReceiptPrintSettings(printerSettings);
                if (endMessage.isEmpty()) {
                    prescriptionEndMessageText.setText(R.string.text_end_message_empty_warning);
                } else {
                    prescriptionEndMessageText.setText(endMessage);
                }
                dialog.dismiss();
            }
        }

        /**
         * Same pattern as the end-message dialog but for the teleconsultation text. It allows ten
         * lines and a 600-character cap and shares the dialog layout and the empty-input error
         * string.
         */
        public final void showTeleconsultationMessageDialog() {
            View dialogView;
            TextView labelText;
            TextInputEditText inputEditText;
            dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_input_box, null);
            labelText = dialogView.findViewById(R.id.textViewInputBox);
            inputEditText = dialogView.findViewById(R.id.editTextInputBox);
            inputEditText.setLines(10);
            inputEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(600)});
            inputEditText.setGravity(Gravity.TOP);
            inputEditText.setText(printerSettings.getTeleConsultationMessage());
            labelText.setText(R.string.text_teleconsultation_message_here);
            inputEditText.setHint(R.string.text_teleconsultation_message_here);
            androidx.appcompat.app.AlertDialog dialog = new androidx.appcompat.app.AlertDialog.Builder(getActivity(), R.style.CustomDialogStyle)
                    .setView(dialogView)
                    .setPositiveButton(R.string.action_set, null)//setting null as listener, overriding later
                    .setNegativeButton(R.string.action_close, null)
                    .create();
            dialog.setOnShowListener(dialogInterface -> onTeleconsultationDialogShow(inputEditText, dialog, dialogInterface));
            dialog.show();
        }

        private void onTeleconsultationDialogShow(TextInputEditText inputEditText, androidx.appcompat.app.AlertDialog dialog, DialogInterface dialogInterface) {
            Button button = ((androidx.appcompat.app.AlertDialog) dialogInterface).getButton(DialogInterface.BUTTON_POSITIVE);
            button.setOnClickListener(view -> {
                onSaveTeleconsultationMessage(inputEditText, dialog, view);
            });
        }

        /**
         * Mirrors onSavePrescriptionEndMessage. Blank input shows the error and keeps the dialog
         * open; otherwise the trimmed text is stored as the teleconsultation message, saved and
         * shown.
         */
        private void onSaveTeleconsultationMessage(TextInputEditText inputEditText, androidx.appcompat.app.AlertDialog dialog, View view) {
            if (inputEditText.getText().toString().trim().length() == 0) {
                inputEditText.setError(
                        getString(R.string.error_save_end_message)
                );
            } else {
                String endMessage = inputEditText.getText().toString().trim();
                printerSettings.setTeleConsultationMessage(endMessage);
                if (isPrescriptionPage)
                    RealmController.getInstance().savePrescriptionPrintSettings(printerSettings);
                else
                    RealmController.getInstance().saveReceiptPrintSettings(printerSettings);
                if (endMessage.isEmpty()) {
                    teleconsultationMessageText.setText(R.string.text_end_message_empty_warning);
                } else {
                    teleconsultationMessageText.setText(endMessage);
                }
                dialog.dismiss();
            }
        }

        /**
         * Single handler for every switch, dispatched by view id. Each branch updates one field of
         * printerSettings and any row whose visibility depends on it. Every branch ends with a
         * save except the early returns of the payment-page QR switch.
         */
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Turning the logo on when no position is stored defaults it to LEFT and checks that
            // radio; turning it on with a position already stored keeps that position. Turning it
            // off stores NONE and hides the row, so the previous position is not remembered.
            if (buttonView.getId() == R.id.switchPrinterIncludeClinicLogo) {
                selectLogoButton.setEnabled(isChecked);
                if (isChecked && printerSettings.getAddClinicLogo().equals(PrescriptionPrintSettings.LogoPosition.NONE.name())) {
                    logoSelectLayout.setVisibility(View.VISIBLE);
                    printerSettings.setAddClinicLogo(PrescriptionPrintSettings.LogoPosition.LEFT);
                    logoLeftRadio.setChecked(true);
                } else if (!isChecked) {
                    printerSettings.setAddClinicLogo(PrescriptionPrintSettings.LogoPosition.NONE);
                    logoSelectLayout.setVisibility(View.GONE);
                }
            } else if (buttonView.getId() == R.id.switchPrinterIncludeDoctorName) {
                printerSettings.setIncludeDoctorName(isChecked);
                doctorNameColorLayout.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            } else if (buttonView.getId() == R.id.switchPrinterIncludeClinicName) {
                printerSettings.setIncludeClinicName(isChecked);
                clinicNameColorLayout.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            } else if (buttonView.getId() == R.id.switchPrinterIncludeVisitTime) {
                printerSettings.setIncludeVisitTime(isChecked);
            } else if (buttonView.getId() == R.id.switchPrinterIncludePatientAddress) {
                printerSettings.setIncludePatientAddress(isChecked);
            } else if (buttonView.getId() == R.id.switchPrinterIncludePatientAvatar) {
                printerSettings.setIncludePatientAvatar(isChecked);
            } else if (buttonView.getId() == R.id.switchPrinterIncludePatientId) {
                printerSettings.setIncludePatientId(isChecked);
            } else if (buttonView.getId() == R.id.switchPrinterIncludePaymentQr) {
                printerSettings.setIncludePaymentQr(isChecked);
            } else if (buttonView.getId() == R.id.switchPrinterIncludeHeaderImage) {
                // The header image file row is shown only while the header image is included.
                headerImageSelectLayout.setVisibility(isChecked? View.VISIBLE : View.GONE);
                printerSettings.setIncludeHeaderImage(isChecked);
            } else if (buttonView.getId() == R.id.switchPrinterUseDescriptivePrescription) {
                printerSettings.setUseDescriptiveStyle(isChecked);
                if (isChecked)
                    prescriptionStyleExample.setText(AppUtils.boldMatchingText(getString(R.string.text_descriptive_prescription_example), "Example:"));
                else
                    prescriptionStyleExample.setText(AppUtils.boldMatchingText(getString(R.string.text_non_descriptive_prescription_example), "Example:"));
            } else if (buttonView.getId() == R.id.switchPrinterIncludePrescriptionEndMessage) {
                printerSettings.setIncludeEndMessage(isChecked);
            } else if (buttonView.getId() == R.id.switchPrinterIncludeDoctorSignature) {
                // Follows the logo rule but defaults a newly enabled signature to RIGHT. Turning
                // it off stores NONE.
                doctorSignatureLayout.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                if (isChecked && printerSettings.getAddDoctorSignature().equals(PrescriptionPrintSettings.SignaturePosition.NONE.name())) {
                    signatureRightRadio.setChecked(true);
                    printerSettings.setAddDoctorSignature(PrescriptionPrintSettings.SignaturePosition.RIGHT);
                } else if (!isChecked)
                    printerSettings.setAddDoctorSignature(PrescriptionPrintSettings.SignaturePosition.NONE);
            } else if (buttonView.getId() == R.id.switchPrinterUseScannedDoctorSignature) {
                // This switch alone controls the signature file row and stores whether the scanned
                // image is used.
                printerSettings.setUseScannedSignature(isChecked);
                signatureSelectLayout.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            } else if (buttonView.getId() == R.id.switchPrinterPrintMedicineQuantity) {
                printerSettings.setPrintMedicineQuantity(isChecked);
            } else if (buttonView.getId() == R.id.switchPrinterPrintDiagnosisSeparately) {
                printerSettings.setPrintDiagnosisInSeparateLine(isChecked);
            } else if (buttonView.getId() == R.id.switchPrinterPrintMedicineSeparators) {
                printerSettings.setPrintMedicineSeparators(isChecked);
            } else if (buttonView.getId() == R.id.switchPrinterThermalFormat) {
                printerSettings.setThermalFormat(isChecked);
            } else if (buttonView.getId() == R.id.switchShowQRCodeOnPaymentPage) {
                // The payment-page switch needs an image stored as the doctor's letterhead
                // document. Without one, a toast asks for it first and the method returns before
                // anything is saved.
                if(isChecked && printAssets.getLetterhead()==null)
                {
                    Toast.makeText(getActivity(),R.string.msg_select_qr_code_first,Toast.LENGTH_SHORT).show();
                    return;
                }
                // PaymentDetails carries the extracted id and the doctor's titled name to the
                // remote store. When the switch is turned off it carries an empty id, so the
                // remote copy is cleared as well.
                PaymentDetails paymentDetails = new PaymentDetails();
                if(isChecked) {
                    FileInputStream fileInputStream;
                    try {
                        // The stored image is read from the local path that FileManager builds
                        // from its file name. A missing local file shows a toast and returns
                        // without changing or saving anything.
                        final String fileLocation = FileManager.getInstance().getFilePath(getContext(), printAssets.getLetterhead().getFileName());
                        fileInputStream = new FileInputStream(fileLocation);
                    } catch (FileNotFoundException e) {
                        Toast.makeText(getActivity(),R.string.err_qr_code_file_missing,Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // readUpiFromQrImage returns null when the image has no QR code or no pa=
                    // value, and an empty UPI id is stored in that case.
                    String upiId = readUpiFromQrImage(fileInputStream);
                    // The stream is closed only after decoding has read the whole image through
                    // it.
                    closeQuietly(fileInputStream);
                    // An image without a pa= value still turns the feature on and stores an empty
                    // id both locally and remotely. On the next load the switch is set from that
                    // empty id and appears off.
                    if (upiId == null)
                        upiId = "";

                    paymentDetails.setPaymentQrCode(upiId);
                    paymentDetails.setDoctorName(printAssets.getTitledDisplayName());
                    printerSettings.setQrCodeDuringPayment(upiId);
                } else {
                    paymentDetails.setPaymentQrCode("");
                    printerSettings.setQrCodeDuringPayment("");
                }
                // The doctor's Firebase id, which names the remote document, is read here on the
                // UI thread because the Realm object cannot be read from inside the background
                // task.
                final String firebaseDocId = printAssets.getFirebaseUId();
                AsyncTask.execute(() -> saveUpiId(firebaseDocId, paymentDetails));
            }
            // The local save runs at once and does not wait for the background remote write.
            if (isPrescriptionPage)
                RealmController.getInstance().savePrescriptionPrintSettings(printerSettings);
            else
                RealmController.getInstance().saveReceiptPrintSettings(printerSettings);
        }

        /**
         * Runs on a background thread and gets a success flag from the Firestore call. The result
         * is handed back to the UI thread because toasts must be shown there.
         */
        private void saveUpiId(String firebaseDocId, PaymentDetails paymentDetails) {
            boolean isSuccess = FirestoreManager.getInstance().saveReceptionAppConfig(firebaseDocId, paymentDetails);
            getActivity().runOnUiThread(() -> showSaveResult(isSuccess));
        }

        /**
         * Success stays silent; only a failed save shows a toast.
         */
        private void showSaveResult(boolean isSuccess) {
            if(!isSuccess)
            {
                Toast.makeText(getActivity(),R.string.msg_error_saving_setting,Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * Returning false leaves every editor action to the view's default handling.
         */
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            return false;
        }

        /**
         * Handles picker results for the four image request codes. The outcome is judged from the
         * extras, where the files arrive as DocumentFile entries under scannedResult, and not from
         * resultCode. Only the first file is decoded for an immediate preview, then every file
         * goes through processImagesAsync to be saved. Missing extras or an empty list return
         * early, before the super call.
         */
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            if (requestCode == REQUEST_IMAGE_SELECT_SIGNATURE ||
                    requestCode == REQUEST_IMAGE_SELECT_LOGO ||
                    requestCode == REQUEST_IMAGE_SELECT_PAYMENT_QR ||
                    requestCode == REQUEST_IMAGE_SELECT_HEADER_IMAGE
            ) {
                if (data == null || data.getExtras() == null)
                    return;
                ArrayList<DocumentFile> scannedDocs = data.getExtras().getParcelableArrayList("scannedResult");
                if (scannedDocs == null || scannedDocs.isEmpty())
                    return;
                try {
                    FileInputStream fileInputStream = new FileInputStream(scannedDocs.get(0).getFile());
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // RGB_565 uses two bytes per pixel instead of four, which halves the memory
                    // for previews that need no transparency.
                    options.inPreferredConfig = Bitmap.Config.RGB_565;
                    Bitmap bitmap = BitmapFactory.decodeStream(fileInputStream, null, options);
                    fileInputStream.close();
                    // Signature and header previews use CENTER_CROP, while logo and QR previews
                    // use FIT_CENTER. The refresh methods later redraw the signature with
                    // FIT_CENTER from the saved copy.
                    if (requestCode == REQUEST_IMAGE_SELECT_SIGNATURE) {
                        signatureImage.clearColorFilter();
                        signatureImage.setImageBitmap(bitmap);
                        signatureImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    } else if (requestCode == REQUEST_IMAGE_SELECT_LOGO) {
                        clinicLogoImage.clearColorFilter();
                        clinicLogoImage.setImageBitmap(bitmap);
                        clinicLogoImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    } else if (requestCode == REQUEST_IMAGE_SELECT_PAYMENT_QR) {
                        paymentQrImage.clearColorFilter();
                        paymentQrImage.setImageBitmap(bitmap);
                        paymentQrImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    } else if (requestCode == REQUEST_IMAGE_SELECT_HEADER_IMAGE) {
                        headerImage.clearColorFilter();
                        headerImage.setImageBitmap(bitmap);
                        headerImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    }
                    processImagesAsync(scannedDocs, requestCode);
                } catch (IOException e) {
                    // Only IO failures from opening or closing the picked file land here. They are
                    // logged, and the files are then neither previewed nor saved.
                    e.printStackTrace();
                }
            }
            super.onActivityResult(requestCode, resultCode, data);
        }

        /**
         * Moves saving off the UI thread; a null or empty list starts no task.
         */
        public final void processImagesAsync(ArrayList<DocumentFile> scannedDocs, int requestCode) {
            if (scannedDocs != null && !scannedDocs.isEmpty())
                AsyncTask.execute(() -> processPickedImages(scannedDocs, requestCode));
        }

        /**
         * Copies each picked file into app storage on a background thread. A file that fails is
         * reported by toast and skipped, so the list passed on can be shorter than the input or
         * even empty. onImagesSaved still runs on the UI thread and then only refreshes.
         */
        private void processPickedImages(ArrayList<DocumentFile> scannedDocs, int requestCode) {
            ArrayList<DocumentFile> list = new ArrayList<>();
            for (DocumentFile resultFile : scannedDocs) {
                try {
                    DocumentFile savedFileLocation = saveImageFile(resultFile);
                    list.add(savedFileLocation);
                } catch (LanbeMexException e) {
                    // Toasts must be shown on the UI thread, so each failure posts its toast
                    // there.
                    getActivity().runOnUiThread(() -> Toast.makeText(getActivity(), R.string.msg_error_saving_image, Toast.LENGTH_SHORT).show());
                    e.printStackTrace();
                }
            }
            getActivity().runOnUiThread(() -> onImagesSaved(list, requestCode));
        }

        /**
         * Runs on the UI thread. The database writes for the saved files happen first, then only
         * the image that matches the request code is redrawn.
         */
        private void onImagesSaved(ArrayList<DocumentFile> savedFiles, int requestCode) {
            saveSelectedFiles(savedFiles, requestCode);
            if (requestCode == REQUEST_IMAGE_SELECT_SIGNATURE)
                refreshSignature();
            else if (requestCode == REQUEST_IMAGE_SELECT_LOGO)
                refreshClinicLogo();
            else if (requestCode == REQUEST_IMAGE_SELECT_PAYMENT_QR)
                refreshPaymentQr();
            else if (requestCode == REQUEST_IMAGE_SELECT_HEADER_IMAGE)
                refreshHeaderImage();
        }

        /**
         * Names the copy after the current time in milliseconds and starts the retry chain at
         * count 0, outside Downloads. A null input is rejected with LanbeMexException.
         */
        public final DocumentFile saveImageFile(DocumentFile resultBitmap) throws LanbeMexException {
            if (resultBitmap == null)
                throw new LanbeMexException("Bitmap cannot be null");
            return saveFileRecursively(
                    0,
                    resultBitmap,
                    Long.toString(System.currentTimeMillis()),
                    false
            );
        }

        /**
         * Retries the save under a new name for as long as FileManager throws LanbeMexException.
         * Other IO errors are wrapped and passed to the caller.
         */
        public final DocumentFile saveFileRecursively(
                int count,
                DocumentFile resultBitmap,
                String fileName,
                boolean saveInDownloads
        ) throws LanbeMexException {
            // Each retry appends -count to the name it was given, so the names build up: base T
            // fails and retries as T-1, then as T-1-2, then as T-1-2-3. The chain stops only when
            // a save succeeds or an IOException ends it.
            try {
                return FileManager.getInstance().saveDocumentFile(getActivity(),resultBitmap, fileName, saveInDownloads);
            } catch (LanbeMexException fileExists) {
                Log.e(
                        "PrinterSettingsActivity",
                        "saveFileRecursive: File already exists, try again with name" + fileName + "-" + count + "1"
                );
                count++;
                return saveFileRecursively(
                        count,
                        resultBitmap,
                        fileName + "-" + count,
                        saveInDownloads
                );
            } catch (IOException others) {
                // An IOException ends the chain, wrapped in a LanbeMexException that keeps its
                // message. saveImageFile passes it on to processPickedImages.
                throw new LanbeMexException(others.getMessage());
            }
        }

        /**
         * Shows the stored signature image or decides what a tap on it does. With no signature, or
         * a deleted one, a tap opens the picker. If the document exists but its local file is
         * missing and it has a cloud id, a download icon is shown and a tap starts sign-in and
         * download. With no id, only a log entry is written.
         */
        public final void refreshSignature() {
            if (printAssets.getSignature() == null || printAssets.getSignature().isDeleted()) {
                signatureImage.setOnClickListener(this::onSelectSignatureImage);
            } else {
                Document signatureDocument = printAssets.getSignature();
                try {
                    final String fileLocation = FileManager.getInstance().getFilePath(signatureImage.getContext(), signatureDocument.getFileName());
                    FileInputStream fileInputStream = new FileInputStream(fileLocation);
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inPreferredConfig = Bitmap.Config.RGB_565;
                    Bitmap bitmap = BitmapFactory.decodeStream(fileInputStream, null, options);
                    closeQuietly(fileInputStream);
                    signatureImage.clearColorFilter();
                    signatureImage.setImageBitmap(bitmap);
                    signatureImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
                } catch (FileNotFoundException e) {
                    // A cloud id counts only when it is non-null and non-empty, whether it is the
                    // content id or the Google resource id.
                    if ((signatureDocument.getContentId() != null && !signatureDocument.getContentId().isEmpty()) || (signatureDocument.getGoogleResourceId() != null && !signatureDocument.getGoogleResourceId().isEmpty())) {
                        signatureImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        signatureImage.setImageDrawable(androidx.core.content.ContextCompat.getDrawable(getActivity(), R.drawable.ic_cloud_download));
                        signatureImage.setOnClickListener(this::onRetrySignatureDownload);
                        e.printStackTrace();
                    } else {
                        Log.e("Section", "Google Drive Id Of Image Not Exist");
                    }

                }
            }
        }

        private void onRetrySignatureDownload(View v) {
            authenticateAndDownload(printAssets.getSignature(), REQUEST_IMAGE_SELECT_SIGNATURE);
        }

        /**
         * Same three-way logic as refreshSignature, applied to the logo document taken from the
         * location field of the doctor's first clinic. getClinics must therefore hold at least one
         * clinic. The retry lambda captures this logo document, so a tap downloads the one found
         * at refresh time.
         */
        public final void refreshClinicLogo() {
            Document clinicLogo = printAssets.getClinics().first().getLocation();
            if (clinicLogo == null || clinicLogo.isDeleted()) {
                clinicLogoImage.setOnClickListener(this::onSelectClinicLogoImageFallback);
            } else {
                try {
                    final String fileLocation = FileManager.getInstance().getFilePath(clinicLogoImage.getContext(), clinicLogo.getFileName());
                    FileInputStream fileInputStream = new FileInputStream(fileLocation);
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inPreferredConfig = Bitmap.Config.RGB_565;
                    Bitmap bitmap = BitmapFactory.decodeStream(fileInputStream, null, options);
                    closeQuietly(fileInputStream);
                    clinicLogoImage.clearColorFilter();
                    clinicLogoImage.setImageBitmap(bitmap);
                    clinicLogoImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
                } catch (FileNotFoundException e) {
                    if ((clinicLogo.getContentId() != null && !clinicLogo.getContentId().isEmpty()) || (clinicLogo.getGoogleResourceId() != null && !clinicLogo.getGoogleResourceId().isEmpty())) {
                        clinicLogoImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        clinicLogoImage.setImageDrawable(androidx.core.content.ContextCompat.getDrawable(getActivity(), R.drawable.ic_cloud_download));
                        clinicLogoImage.setOnClickListener(v -> onRetryClinicLogoDownload(clinicLogo, v));
                        e.printStackTrace();
                    } else {
                        Log.e("Section", "Google Drive Id Of Image Not Exist");
                    }

                }
            }
        }

        /**
         * Same logic for the payment QR, stored as the doctor's letterhead document. The
         * payment-page switch reads that same document when decoding the QR.
         */
        public final void refreshPaymentQr() {
            Document paymentQr = printAssets.getLetterhead();
            if (paymentQr == null || paymentQr.isDeleted()) {
                paymentQrImage.setOnClickListener(this::onSelectPaymentQrImage);
            } else {
                try {
                    final String fileLocation = FileManager.getInstance().getFilePath(paymentQrImage.getContext(), paymentQr.getFileName());
                    FileInputStream fileInputStream = new FileInputStream(fileLocation);
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inPreferredConfig = Bitmap.Config.RGB_565;
                    Bitmap bitmap = BitmapFactory.decodeStream(fileInputStream, null, options);
                    closeQuietly(fileInputStream);
                    paymentQrImage.clearColorFilter();
                    paymentQrImage.setImageBitmap(bitmap);
                    paymentQrImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
                } catch (FileNotFoundException e) {
                    if ((paymentQr.getContentId() != null && !paymentQr.getContentId().isEmpty()) || (paymentQr.getGoogleResourceId() != null && !paymentQr.getGoogleResourceId().isEmpty())) {
                        paymentQrImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        paymentQrImage.setImageDrawable(androidx.core.content.ContextCompat.getDrawable(getActivity(), R.drawable.ic_cloud_download));
                        paymentQrImage.setOnClickListener(v -> onRetryPaymentQrDownload(paymentQr, v));
                        e.printStackTrace();
                    } else {
                        Log.e("Section", "Google Drive Id Of Image Not Exist");
                    }

                }
            }
        }

        /**
         * Same logic for the header image, stored as the doctor's stamp document and drawn with
         * CENTER_CROP so it fills its frame.
         */
        public final void refreshHeaderImage()
        {
            Document headerImageDoc = printAssets.getStamp();
            if (headerImageDoc == null || headerImageDoc.isDeleted()) {
                headerImage.setOnClickListener(this::onSelectHeaderImage);
            } else {
                try {
                    final String fileLocation = FileManager.getInstance().getFilePath(paymentQrImage.getContext(), headerImageDoc.getFileName());
                    FileInputStream fileInputStream = new FileInputStream(fileLocation);
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inPreferredConfig = Bitmap.Config.RGB_565;
                    Bitmap bitmap = BitmapFactory.decodeStream(fileInputStream, null, options);
                    closeQuietly(fileInputStream);
                    headerImage.clearColorFilter();
                    headerImage.setImageBitmap(bitmap);
                    headerImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                } catch (FileNotFoundException e) {
                    if ((headerImageDoc.getContentId() != null && !headerImageDoc.getContentId().isEmpty()) || (headerImageDoc.getGoogleResourceId() != null && !headerImageDoc.getGoogleResourceId().isEmpty())) {
                        headerImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        headerImage.setImageDrawable(androidx.core.content.ContextCompat.getDrawable(getActivity(), R.drawable.ic_cloud_download));
                        headerImage.setOnClickListener(v -> onRetryHeaderImageDownload(headerImageDoc, v));
                        e.printStackTrace();
                    } else {
                        Log.e("Section", "Google Drive Id Of Image Not Exist");
                    }

                }
            }
        }

        public final void launchImagePicker(Activity activity, int requestType) {
            // Opens the document picker activity with content type 5, and asks for images to be
            // saved as PNG. The result comes back to onActivityResult under the given request code.
            Intent intent = new Intent(activity, AddNewDocumentActivity2.class);
            intent.putExtra("selectContent", 5);
            intent.putExtra("saveImagesAsPNG", true);
            startActivityForResult(intent, requestType);
        }

        /**
         * Turns each saved file into a database document tagged with its image type and attaches
         * it. Signature, payment QR and header image go onto the doctor record through
         * setSettingDocumentByType. A logo is attached to every clinic of the doctor, not just the
         * first one that refreshClinicLogo reads. A failure is logged per file and the loop
         * continues.
         */
        public final void saveSelectedFiles(ArrayList<DocumentFile> savedFiles, int requestCode) {
            for (DocumentFile file : savedFiles)
                try {
                    if (requestCode == REQUEST_IMAGE_SELECT_SIGNATURE) {
                        final Document savedFileLocation = RealmController.getInstance().saveDocument(null, file.getFile(), "", null, ReminderTemplates.ImageType.DOCTOR_SIGN, file.getSource());
                        Doctor clinicLogo = RealmController.getInstance().setSettingDocumentByType(printAssets, savedFileLocation, ReminderTemplates.ImageType.DOCTOR_SIGN);
                        Log.i("PrinterSettingsActivity", "onActivityResult: savedFileLocation: " + clinicLogo.getSignature().getFileName());
                    } else if (requestCode == REQUEST_IMAGE_SELECT_LOGO) {
                        final Document savedFileLocation = RealmController.getInstance().saveDocument(null, file.getFile(), "", null, ReminderTemplates.ImageType.CLINIC_LOGO, file.getSource());
                        for (Clinic clinic : printAssets.getClinics()) {
                            RealmController.getInstance().setClinicDocument(clinic, savedFileLocation);
                        }
                        Log.i("PrinterSettingsActivity", "onActivityResult: savedFileLocation: " + savedFileLocation.getFileName());
                    } else if (requestCode == REQUEST_IMAGE_SELECT_PAYMENT_QR) {
                        final Document savedFileLocation = RealmController.getInstance().saveDocument(null, file.getFile(), "", null, ReminderTemplates.ImageType.PAYMENT_QR, file.getSource());
                        final Doctor clinicLogo = RealmController.getInstance().setSettingDocumentByType(printAssets, savedFileLocation, ReminderTemplates.ImageType.PAYMENT_QR);
                        // The payment QR is read back through getLetterhead, the same accessor
                        // that refreshPaymentQr and the payment-page switch use.
                        Log.i("PrinterSettingsActivity", "onActivityResult: savedFileLocation: " + clinicLogo.getLetterhead().getFileName());
                    } else if (requestCode == REQUEST_IMAGE_SELECT_HEADER_IMAGE) {
                        final Document savedFileLocation = RealmController.getInstance().saveDocument(null, file.getFile(), "", null, ReminderTemplates.ImageType.HEADER_IMAGE, file.getSource());
                        final Doctor stampFile = RealmController.getInstance().setSettingDocumentByType(printAssets, savedFileLocation, ReminderTemplates.ImageType.HEADER_IMAGE);
                        Log.i("PrinterSettingsActivity", "onActivityResult: savedFileLocation: " + stampFile.getStamp().getFileName());
                    }
                } catch (LanbeMexException e2) {
                    e2.printStackTrace();
                }
        }

        private void onSelectSignatureFile(View v) {
            launchImagePicker(getActivity(), REQUEST_IMAGE_SELECT_SIGNATURE);
        }

        private void onSelectSignatureImage(View v) {
            launchImagePicker(getActivity(), REQUEST_IMAGE_SELECT_SIGNATURE);
        }

        private void onSelectClinicLogoImageFallback(View v) {
            launchImagePicker(getActivity(), REQUEST_IMAGE_SELECT_LOGO);
        }

        private void onRetryClinicLogoDownload(Document clinicLogo, View v) {
            authenticateAndDownload(clinicLogo, REQUEST_IMAGE_SELECT_LOGO);
        }

        /**
         * Builds a dialog in code that offers two ready-made logos side by side, the bundled
         * drawable and a tinted copy, plus a gallery button. Both image buttons share one set of
         * layout params with equal weight, so they split the row evenly.
         */
        private void showLogoPicker(View v) {
            final LinearLayout view = new LinearLayout(getActivity());
            view.setOrientation(LinearLayout.VERTICAL);
            // The button height is converted from dp to pixels with the display density, so 100 dp
            // at a density of 2.0 is 200 px.
            int viewHeight = (int) (100 * getActivity().getResources().getDisplayMetrics().density);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, viewHeight);
            layoutParams.weight = 1;
            LinearLayout horizontalImageLayout = new LinearLayout(getActivity());
            horizontalImageLayout.setOrientation(LinearLayout.HORIZONTAL);
            ImageButton firstImage = new ImageButton(new ContextThemeWrapper(getActivity(), R.style.Widget_AppCompat_Button_Borderless_Colored), null, R.style.Widget_AppCompat_Button_Borderless);
            firstImage.setLayoutParams(layoutParams);
            final Bitmap firstBitmap = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.ic_caduceus);
            firstImage.setImageBitmap(firstBitmap);
            horizontalImageLayout.addView(firstImage);
            ImageButton secondImage = new ImageButton(new ContextThemeWrapper(getActivity(), R.style.Widget_AppCompat_Button_Borderless_Colored), null, R.style.Widget_AppCompat_Button_Borderless);
            secondImage.setLayoutParams(layoutParams);
            // The second choice is the same bitmap tinted by FileManager.tintBitmap with a fixed
            // ARGB value.
            final Bitmap secondBitmap = FileManager.getInstance().tintBitmap(firstBitmap, 0xff1c1c8c);
            secondImage.setImageBitmap(secondBitmap);
            horizontalImageLayout.addView(secondImage);


            view.addView(horizontalImageLayout);

            Button selectFromGallery = new Button(new ContextThemeWrapper(getActivity(), R.style.Widget_AppCompat_Button_Colored), null, R.style.Widget_AppCompat_Button_Borderless_Colored);
            selectFromGallery.setText(R.string.nav_add_new_image_from_gallery);
            view.addView(selectFromGallery);
            final androidx.appcompat.app.AlertDialog dialog = new androidx.appcompat.app.AlertDialog.Builder(getActivity(), R.style.CustomDialogStyle)
                    .setTitle(R.string.label_select)
                    .setView(view)
                    .setNegativeButton(R.string.action_close, null)
                    .create();
            // Listeners are attached after create so each one can dismiss the dialog it belongs
            // to.
            selectFromGallery.setOnClickListener(v1 -> onPickGalleryImage(dialog, v1));
            firstImage.setOnClickListener(v1 -> onDefaultLogoSelected(firstBitmap, dialog, v1));
            secondImage.setOnClickListener(v1 -> onColoredLogoSelected(secondBitmap, dialog, v1));
            dialog.show();
        }

        /**
         * Writes the bundled bitmap to a new PNG file, wraps it as a DocumentFile and sends it
         * through the same async save path as picked images, under the logo request code. It is
         * therefore attached to every clinic. Any failure is only logged, and the dialog closes
         * either way.
         */
        private void onDefaultLogoSelected(Bitmap firstBitmap, androidx.appcompat.app.AlertDialog dialog, View v1) {
            File savedFileLocation = FileManager.getInstance().createFile(getActivity(), "png", false);
            try {
                File savedImageLocation = FileManager.getInstance().saveBitmap(savedFileLocation, firstBitmap, Bitmap.CompressFormat.PNG, false);
                DocumentFile documentFile = new DocumentFile(savedImageLocation, null, savedImageLocation.getName(), 0, FileManager.DocumentType.IMAGE, FileManager.FileOwner.HIGH);
                ArrayList<DocumentFile> images = new ArrayList<>();
                images.add(documentFile);
                processImagesAsync(images, REQUEST_IMAGE_SELECT_LOGO);
            } catch (Exception e) {
                e.printStackTrace();
            }
            dialog.dismiss();
        }

        /**
         * Same as onDefaultLogoSelected, but with the tinted bitmap.
         */
        private void onColoredLogoSelected(Bitmap secondBitmap, androidx.appcompat.app.AlertDialog dialog, View v1) {
            File savedFileLocation = FileManager.getInstance().createFile(getActivity(), "png", false);
            try {
                File savedImageLocation = FileManager.getInstance().saveBitmap(savedFileLocation, secondBitmap, Bitmap.CompressFormat.PNG, false);
                DocumentFile documentFile = new DocumentFile(savedImageLocation, null, savedImageLocation.getName(), 0, FileManager.DocumentType.IMAGE, FileManager.FileOwner.HIGH);
                ArrayList<DocumentFile> images = new ArrayList<>();
                images.add(documentFile);
                processImagesAsync(images, REQUEST_IMAGE_SELECT_LOGO);
            } catch (Exception e) {
                e.printStackTrace();
            }
            dialog.dismiss();
        }

        /**
         * The picker is opened before the dialog is dismissed. The result still reaches
         * onActivityResult because the fragment, not the dialog, started the picker.
         */
        private void onPickGalleryImage(androidx.appcompat.app.AlertDialog dialog, View v1) {
            launchImagePicker(getActivity(), REQUEST_IMAGE_SELECT_LOGO);
            dialog.dismiss();
        }

        private void onSelectPaymentQrImage(View view) {
            launchImagePicker(getActivity(), REQUEST_IMAGE_SELECT_PAYMENT_QR);
        }

        private void onPickPaymentQrFile(View view) {
            launchImagePicker(getActivity(), REQUEST_IMAGE_SELECT_PAYMENT_QR);
        }

        private void onRetryPaymentQrDownload(Document paymentQr, View view) {
            authenticateAndDownload(paymentQr, REQUEST_IMAGE_SELECT_PAYMENT_QR);
        }

        private void onSelectHeaderImage(View view) {
            launchImagePicker(getActivity(), REQUEST_IMAGE_SELECT_HEADER_IMAGE);
        }

        private void onSelectHeaderImageFile(View view) {
            launchImagePicker(getActivity(), REQUEST_IMAGE_SELECT_HEADER_IMAGE);
        }

        private void onRetryHeaderImageDownload(Document headerImageDoc, View view) {
            authenticateAndDownload(headerImageDoc, REQUEST_IMAGE_SELECT_HEADER_IMAGE);
        }

        /**
         * Fetches an access token asynchronously, then continues on the UI thread. Success calls
         * downloadFile with the token; failure logs the error and shows a toast. The callbacks
         * call getActivity, so they expect the fragment to still be attached when the token
         * arrives.
         */
        public final void authenticateAndDownload(Document assetDocument, int requestImageType) {
            GoogleAuthActivity.SignInCallback signInCallback = new GoogleAuthActivity.SignInCallback() {
                @Override
                public void onSuccess(GDAuthResponse accessToken) {
                    getActivity().runOnUiThread(() -> downloadAfterSignIn(assetDocument, accessToken, requestImageType));
                }

                @Override
                public void onFailure(LanbeMexException error) {
                    error.printStackTrace();
                    getActivity().runOnUiThread(() -> showFailureToast());
                }

                private void showFailureToast() {
                    Toast.makeText(getActivity(), "Failed to connect to API server", Toast.LENGTH_SHORT).show();
                }

                private void downloadAfterSignIn(Document assetDocument, GDAuthResponse accessToken, int requestImageType) {
                    downloadFile(assetDocument, accessToken, requestImageType);
                }
            };
            GoogleAuthActivity.fetchAccessTokenAsync(getContext(), signInCallback);
        }

        /**
         * Downloads a missing asset file and stores it under the document's file name. Nothing
         * happens unless the document has a content id or a resource id, and here they are checked
         * only for null. When offline, an indefinite snackbar offers a retry that reuses the same
         * token. Otherwise the progress bar for the request code is shown, and the download runs
         * with the resource id and returns to the UI thread.
         */
        public final void downloadFile(Document assetDocument, GDAuthResponse accessToken, int requestType) {
            if (assetDocument != null && (assetDocument.getContentId() != null || assetDocument.getGoogleResourceId() != null)) {
                if (!NetworkUtils.isConnected(getActivity())) {
                    // The snackbar is anchored on the signature image whichever asset failed,
                    // because Snackbar only needs some view in the layout to find a parent.
                    Snackbar.make(signatureImage, R.string.msg_connection_error, Snackbar.LENGTH_INDEFINITE)
                            .setAction(R.string.action_retry, view -> onRetryDownloadClicked(assetDocument, accessToken, requestType, view))
                            .show();
                    return;
                }
                Toast.makeText(getActivity(), R.string.msg_connecting_to_server, Toast.LENGTH_SHORT).show();
                try {
                    if (requestType == REQUEST_IMAGE_SELECT_SIGNATURE) {
                        signatureProgress.setVisibility(View.VISIBLE);
                        signatureProgress.setIndeterminate(true);
                    } else if (requestType == REQUEST_IMAGE_SELECT_LOGO) {
                        clinicLogoProgress.setVisibility(View.VISIBLE);
                        clinicLogoProgress.setIndeterminate(true);
                    } else if (requestType == REQUEST_IMAGE_SELECT_PAYMENT_QR) {
                        paymentQrProgress.setVisibility(View.VISIBLE);
                        paymentQrProgress.setIndeterminate(true);
                    } else if (requestType == REQUEST_IMAGE_SELECT_HEADER_IMAGE) {
                        headerImageProgress.setVisibility(View.VISIBLE);
                        headerImageProgress.setIndeterminate(true);
                    }
                    GDApiManager driveService = GDApiManager.getInstance();
                    GDDownloadFileResponse.OnDownloadFileCompleteListener downloadListener = new GDDownloadFileResponse.OnDownloadFileCompleteListener() {
                        @Override
                        public void onSuccess(File file) {
                            getActivity().runOnUiThread(() -> saveDownloadedFile(requestType, file, assetDocument));
                        }

                        @Override
                        public void onError(GDException e) {
                            getActivity().runOnUiThread(() -> handleDownloadError(requestType, e));
                        }

                        // Hides the progress bar of the failed asset and shows the error text with
                        // its ### placeholder replaced by the exception's localized message.
                        private void handleDownloadError(int requestType, GDException e) {
                            if (requestType == REQUEST_IMAGE_SELECT_SIGNATURE) {
                                signatureProgress.setVisibility(View.GONE);
                                signatureProgress.setIndeterminate(false);
                            } else if (requestType == REQUEST_IMAGE_SELECT_LOGO) {
                                clinicLogoProgress.setVisibility(View.GONE);
                                clinicLogoProgress.setIndeterminate(false);
                            } else if (requestType == REQUEST_IMAGE_SELECT_PAYMENT_QR) {
                                paymentQrProgress.setVisibility(View.GONE);
                                paymentQrProgress.setIndeterminate(false);
                            } else if (requestType == REQUEST_IMAGE_SELECT_HEADER_IMAGE) {
                                headerImageProgress.setVisibility(View.GONE);
                                headerImageProgress.setIndeterminate(false);
                            }
                            Toast.makeText(
                                    getActivity(),
                                    getResources().getString(R.string.text_download_error).replace("###", e.getLocalizedMessage()),
                                    Toast.LENGTH_SHORT
                            ).show();
                        }

                        // Hides the progress bar and copies the temporary download into app
                        // storage under the document's stored file name. It then deletes the
                        // temporary file and refreshes all four images, which now find the new
                        // local file. A copy failure shows a toast.
                        private void saveDownloadedFile(int requestType, File file, Document assetDocument) {
                            if (requestType == REQUEST_IMAGE_SELECT_SIGNATURE) {
                                signatureProgress.setVisibility(View.GONE);
                                signatureProgress.setIndeterminate(false);
                            } else if (requestType == REQUEST_IMAGE_SELECT_LOGO) {
                                clinicLogoProgress.setVisibility(View.GONE);
                                clinicLogoProgress.setIndeterminate(false);
                            } else if (requestType == REQUEST_IMAGE_SELECT_PAYMENT_QR) {
                                paymentQrProgress.setVisibility(View.GONE);
                                paymentQrProgress.setIndeterminate(false);
                            } else if (requestType == REQUEST_IMAGE_SELECT_HEADER_IMAGE) {
                                headerImageProgress.setVisibility(View.GONE);
                                headerImageProgress.setIndeterminate(false);
                            }
                            try {
                                FileInputStream resultStream = new FileInputStream(file);
                                FileManager.getInstance().saveFile(
                                        getActivity(),
                                        resultStream,
                                        assetDocument.getFileName(),
                                        true,
                                        true
                                );
                                if (file.exists())
                                    file.delete();
                                refreshSignature();
                                refreshClinicLogo();
                                refreshPaymentQr();
                                refreshHeaderImage();
                            } catch (LanbeMexException | IOException e) {
                                e.printStackTrace();
                                getActivity().runOnUiThread(this::showFileSaveError);
                            }
                        }

                        private void showFileSaveError() {
                            Toast.makeText(getActivity(), getString(R.string.text_file_save_error), Toast.LENGTH_SHORT).show();
                        }
                    };
                    // new File(...).getName() keeps only the last path segment, so docs/logo.png
                    // becomes logo.png.
                    driveService.downloadFileAsync(
                            getActivity(),
                            accessToken,
                            assetDocument.getGoogleResourceId(),
                            new File(assetDocument.getFileName()).getName(),
                            downloadListener
                    );
                } catch (Exception e) {
                    // Exceptions thrown while starting the download land here. They hide the
                    // progress bar and offer to pick a new picture instead; failures during the
                    // download itself arrive through onError.
                    if (requestType == REQUEST_IMAGE_SELECT_SIGNATURE) {
                        signatureProgress.setVisibility(View.GONE);
                        signatureProgress.setIndeterminate(false);
                    } else if (requestType == REQUEST_IMAGE_SELECT_LOGO) {
                        clinicLogoProgress.setVisibility(View.GONE);
                        clinicLogoProgress.setIndeterminate(false);
                    } else if (requestType == REQUEST_IMAGE_SELECT_PAYMENT_QR) {
                        paymentQrProgress.setVisibility(View.GONE);
                        paymentQrProgress.setIndeterminate(false);
                    } else if (requestType == REQUEST_IMAGE_SELECT_HEADER_IMAGE) {
                        headerImageProgress.setVisibility(View.GONE);
                        headerImageProgress.setIndeterminate(false);
                    }
                    new androidx.appcompat.app.AlertDialog.Builder(getActivity(), R.style.CustomDialogStyle)
                            .setMessage("Cannot get file right now, Do you want to take new picture?")
                            .setPositiveButton(R.string.action_yes, (dialog, which) -> onRetryPickYes(requestType, dialog, which))
                            .setNegativeButton(R.string.action_cancel, null)
                            .create()
                            .show();
                    e.printStackTrace();
                }
            }
        }

        /**
         * Accepting the offer opens the picker for the same asset, so the replacement follows the
         * normal pick-and-save path.
         */
        private void onRetryPickYes(int requestType, DialogInterface dialog, int which) {
            launchImagePicker(getActivity(), requestType);
        }

        /**
         * Retrying from the offline snackbar repeats downloadFile with the same token, which
         * checks connectivity again.
         */
        private void onRetryDownloadClicked(Document assetDocument, GDAuthResponse accessToken, int requestType, View view) {
            downloadFile(assetDocument, accessToken, requestType);
        }

        /**
         * Static accessor used from the anonymous listeners in onCreateView to reach this fragment's current
         * settings object.
         */
        public static PrescriptionPrintSettings getPrinterSettingsOf(SettingsFragment fragment) {
            // Reads the field at call time, so the listeners always see the object that
            // onCreateView last assigned.
            return fragment.printerSettings;
        }

        /**
         * Steps progress up by 5 and clamps it to 0..150, the range set in onCreateView, so 148
         * stops at 150. setProgress then fires the bar's change listener, which saves.
         */
        public static void onIncreaseFontSize(SeekBar fontSeekbar, View view) {
            int currentFontProgress = fontSeekbar.getProgress();
            currentFontProgress = Math.max(Math.min(150, currentFontProgress + 5), 0);
            fontSeekbar.setProgress(currentFontProgress);
        }

        /**
         * Steps progress down by 5 with the same clamp. From 3 the result −2 is raised to 0, which
         * is 50 %.
         */
        public static void onDecreaseFontSize(SeekBar fontSeekbar, View view) {
            int currentFontProgress = fontSeekbar.getProgress();
            currentFontProgress = Math.max(Math.min(150, currentFontProgress - 5), 0);
            fontSeekbar.setProgress(currentFontProgress);
        }

        /**
         * A close failure is only logged, so the caller keeps whatever it already read from the
         * stream.
         */
        private static void closeQuietly(FileInputStream stream) {
            try {
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        /**
         * Decodes a QR code from the image stream and returns the value of its pa= parameter. It
         * returns null when the image cannot be decoded, holds no readable code or has no pa=
         * value. The pixels of the RGB_565 bitmap are copied into an int array of width × height
         * entries, so a 1000 × 1000 image needs a million ints. They are then binarised with
         * HybridBinarizer and read by MultiFormatReader.
         */
        public final String readUpiFromQrImage(FileInputStream inputStream)
        {
            // Load Bitmap
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream, null, options);
            if (bitmap == null)
                return null;

            // Convert Bitmap to ZXing BinaryBitmap
            int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
            bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());

            RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
            BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(source));

            // Decode QR Code
            Reader reader = new MultiFormatReader();
            try {
                String qrContent = reader.decode(binaryBitmap).getText();

                qrContent.toLowerCase().startsWith("upi");
                // Extract the UPI ID from the pa= parameter
                Pattern pattern = Pattern.compile("pa=([^&]+)");
                Matcher matcher = pattern.matcher(qrContent);
                if (matcher.find()) {
                    String upiId = matcher.group(1);
                    return upiId;
                }
            } catch (Exception e) {
                // Decoding errors, including finding no code at all, are logged and end in the
                // null return below.
                Log.e("QrTest", "Error decoding barcode", e);
            }
            return null;
        }
    }

    /**
     * Adapts TextWatcher to EditableChangeListener and passes along the watched view, so one
     * listener can serve several fields and tell them apart by id. Only afterTextChanged forwards
     * anything.
     */
    public static class FieldTextWatcher implements TextWatcher {
        public final EditableChangeListener listener;
        public final View view;

        public FieldTextWatcher(View editText, EditableChangeListener listener) {
            this.view = editText;
            this.listener = listener;
        }

        @Override
        public void afterTextChanged(Editable et) {
            listener.onEditableChanged(view, et);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start,
                                      int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start,
                                  int before, int count) {
        }

        /**
         * Receives the view and its Editable after each change. Changing the Editable inside the
         * callback fires the watcher again.
         */
        public interface EditableChangeListener {
            void onEditableChanged(View v, Editable e);
        }
    }
}
