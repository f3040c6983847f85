/*
 * Bottom sheet that collects print options for one visit and then prints, previews or shares it
 * according to the given ShareOption. Three kinds of state are shared between its handlers. The
 * PrintSection checked flags live on the enum constants and are mirrored in the
 * "LanbeMexPreferences" SharedPreferences. The prescription language index is held in
 * AppUtils.syncRetryCount. The file names of the visit photos the user ticked are kept in
 * selectedDocuments. onCreateView wires the language, section, document, printer settings and
 * print buttons. onPrintNextClicked reads all three kinds of state, starts the chosen output, and
 * closes the sheet.
 */
package app.clinic;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.PatientDocumentAdapter;
import app.adapter.PrescriptionPrinter;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import app.clinic2.FileManager;
import app.clinic2.ReminderTemplates;

import app.clinic3.Document;
import app.clinic3.Patient;
import app.clinic3.Visit;

import app.data.RealmController;

import androidx.appcompat.app.AppCompatActivity;

import in.lanbemex.android.PDFManager.PDFVisitPreviewActivity;
import in.lanbemex.android.PatientChartActivity2;
import in.lanbemex.android.PatientDocumentViewActivity;
import in.lanbemex.android.PatientVisitActivity;
import in.lanbemex.android.PrinterSettingsActivity;
import in.lanbemex.android.R;
import in.lanbemex.android.helper.LanbeMexException;

import io.realm.RealmList;
import io.realm.Sort;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.util.AppUtils;

public class PrintVisitDialog extends BottomSheetDialogFragment {

    /**
     * Set only through the three-argument constructor. The empty constructor leaves these null,
     * and onCreateView then dismisses the sheet at once.
     */
    public Patient patient = null;
    public Visit visit = null;
    public PatientVisitActivity.ShareOption shareOption = null;

    /**
     * Holds file names of ticked documents in the order they were ticked. It is kept in step with
     * each Document's dirty flag, which doubles as the selection mark.
     */
    public final ArrayList<String> selectedDocuments = new ArrayList<>();

    public PrintVisitDialog() {
        // Empty constructor
    }

    public PrintVisitDialog(Patient patient, Visit visit, PatientVisitActivity.ShareOption shareOption) {
        this.patient = patient;
        this.visit = visit;
        this.shareOption = shareOption;
    }

    public static void showPrintDialog(AppCompatActivity activity, Patient patient, Visit visit, PatientVisitActivity.ShareOption shareOption) {
        PrintVisitDialog printVisitDialog = new PrintVisitDialog(patient, visit, shareOption);
        // The class's simple name is used as the fragment manager tag.
        printVisitDialog.show(activity.getSupportFragmentManager(), PrintVisitDialog.class.getSimpleName());
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A style of 0 is the normal DialogFragment style; only the theme changes, to the
        // transparent bottom sheet theme.
        setStyle(0, R.style.TransparentBottomSheetDialogTheme);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Without all three values there is nothing to print, so no view is built.
        if (patient == null || visit == null || shareOption == null) {
            dismissAllowingStateLoss();
            return null;
        }
        View layout = inflater.inflate(R.layout.fragment_print_visit, container, false);

        // Set Language Settings
        Button buttonSetLanguage = layout.findViewById(R.id.buttonPrintLanguage);
        TextView textViewSelectedLanguage = layout.findViewById(R.id.textViewPrintLanguage);

        String[] prescriptionLanguages = getResources().getStringArray(R.array.rx_languages);
        // The shared language index picks the label, so it must lie within the rx_languages array.
        textViewSelectedLanguage.setText(prescriptionLanguages[AppUtils.syncRetryCount]);

        buttonSetLanguage.setOnClickListener(v -> onLanguageClicked(textViewSelectedLanguage, v));

        // Set print properties to include
        Button buttonIncludeInPrint = layout.findViewById(R.id.buttonUpdateIncludeInPrint);
        TextView textViewIncludeInPrint = layout.findViewById(R.id.textViewIncludeInPrint);

        // Preferences are loaded into the enum first, so the summary below shows the saved choices
        // rather than the defaults.
        this.restoreSelections();
        textViewIncludeInPrint.setText(PrintSection.getReadableText());

        buttonIncludeInPrint.setOnClickListener(view -> onIncludeClicked(textViewIncludeInPrint, view));

        // Set document names and properties
        TextView textViewDocumentDate = layout.findViewById(R.id.textViewDocumentDate);
        TextView textViewDocumentSelected = layout.findViewById(R.id.textViewDocumentSelected);
        RecyclerView recyclerView = layout.findViewById(R.id.recyclerViewPatientDocumentPrint);

        // On LanbeMexException this list stays empty and the sheet shows no documents.
        RealmList<Document> patientDocuments = new RealmList<>();

        // The text_visit_docs format receives the formatted visit date.
        String visitTitle = String.format(getString(R.string.text_visit_docs), AppUtils.formatIntDate(visit.getVisitDate()));
        textViewDocumentDate.setText(visitTitle);
        textViewDocumentSelected.setText(R.string.text_no_documents_selected);

        try {
            // Only PHOTOS documents dated on the visit day are listed, newest createdOn first.
            patientDocuments.addAll(RealmController.getInstance().getDocumentsForPatient(patient, ReminderTemplates.ImageType.PHOTOS, visit.getVisitDate())
                    .sort("createdOn", Sort.DESCENDING));
        } catch (LanbeMexException ex) {
            ex.printStackTrace();
        }

        PatientDocumentAdapter adapter = new PatientDocumentAdapter(getActivity(), patientDocuments
                , position -> onDocumentClicked(patientDocuments, recyclerView, textViewDocumentSelected
                , position));
        recyclerView.setAdapter(adapter);

        Button buttonPrinterSettings = layout.findViewById(R.id.buttonPrinterSettings);
        buttonPrinterSettings.setOnClickListener(v -> onPrinterSettingsClicked(v));

        Button buttonPrint = layout.findViewById(R.id.buttonPrintNext);
        buttonPrint.setOnClickListener(v -> onPrintNextClicked(v));

        // The sheet is expanded only once it is shown, when its internal view exists.
        getDialog().setOnShowListener(dialogInterface -> expandBottomSheet(dialogInterface));
        return layout;
    }

    private void onDocumentClicked(RealmList<Document> patientDocumentList, RecyclerView recyclerView,
                                   TextView textViewDocumentSelected, int position) {

        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        // The adapter's position indexes the same list it displays, so it maps directly to a
        // Document.
        Document document = patientDocumentList.get(position);

        // The file type enum names are compared case-insensitively. A non-image shows an alert and
        // leaves the selection unchanged.
        if (!document.getFileTypeEnum().name().equalsIgnoreCase(FileManager.DocumentType.IMAGE.name())) {
            new androidx.appcompat.app.AlertDialog.Builder(getActivity(), R.style.CustomDialogStyle)
                    .setTitle(R.string.app_name)
                    .setMessage(R.string.text_only_images_can_be_printed)
                    .setPositiveButton(R.string.action_close, null)
                    .create().show();
            return;
        }

        try {
            // A FileNotFoundException here means the file is not stored locally. The user is then
            // offered a download that opens the document viewer at this position, and the
            // selection is left unchanged.
            String filePath = FileManager.getInstance().getFilePath(getActivity(), document.getFileName());
            new StringBuilder().append("onClick: File Available At: ").append(filePath);
        } catch (FileNotFoundException ex) {
            new androidx.appcompat.app.AlertDialog.Builder(getActivity(), R.style.CustomDialogStyle)
                    .setTitle(R.string.app_name)
                    .setMessage(R.string.text_document_not_downloaded)
                    .setPositiveButton(R.string.action_download, (d, w) -> openDocumentView(position, d, w))
                    .setNegativeButton(R.string.action_close, null)
                    .create().show();
            ex.printStackTrace();
            return;
        }

        // Each tap flips the dirty flag and adds or removes the file name, so a second tap undoes
        // the first.
        if (document.isDirty()) {
            document.setDirty(false);
            this.selectedDocuments.remove(document.getFileName());
        } else {
            document.setDirty(true);
            this.selectedDocuments.add(document.getFileName());
        }

        if (recyclerView.getAdapter() != null) {
            recyclerView.getAdapter().notifyDataSetChanged();
        }

        // Check if any document is selected
        int selectedDocumentCount = 0;
        for (Document document1 :
                patientDocumentList) {
            if (document1.isDirty()) {
                selectedDocumentCount++;
            }
        }

        if (selectedDocumentCount == 0) {
            textViewDocumentSelected.setText(R.string.text_no_documents_selected);
        } else {
            String selectedText = String.format(Locale.getDefault()
                    , "%d Documents Selected", selectedDocumentCount);
            textViewDocumentSelected.setText(selectedText);
        }
    }

    private void onPrintNextClicked(View v) {
        // files and uriList are built in the same order from selectedDocuments. A name whose file
        // cannot be found is skipped in both, with only a stack trace.
        ArrayList<File> files = new ArrayList<>();
        ArrayList<Uri> uriList = new ArrayList<>();

        for (String file :
                selectedDocuments) {
            try {
                File file1 = new File(FileManager.getInstance().getFilePath(getActivity(), file));
                files.add(file1);
                uriList.add(Uri.fromFile(file1));
            } catch (FileNotFoundException ex) {
                ex.printStackTrace();
            }
        }

        // When VITALS_CHARTS is checked, it takes over from every share option, and the method
        // returns without the dismissAllowingStateLoss call at the end.
        if (PrintSection.VITALS_CHARTS.isChecked()) {
            // The chart screen receives the share option and the document URIs so that it can
            // carry on the chosen output itself.
            startActivity(new Intent(getActivity(), PatientChartActivity2.class)
                    .putExtra("patientId", patient.getUpdatedAtValue())
                    .putExtra("visitId", visit.getId())
                    .putExtra("shareOption", shareOption.name())
                    .putExtra("selectedDocuments", uriList)
            );

            return;
        }

        // Options are compared by enum name. An option that matches none of the branches falls
        // through to the dismiss at the end.
        if (shareOption.name().equals(PatientVisitActivity.ShareOption.PRINT.name())) {
            // Direct printing passes the current language index and the resolved files to
            // PrescriptionPrinter.
            PrescriptionPrinter prescriptionPrinter = new PrescriptionPrinter(getActivity(), patient, visit, AppUtils.syncRetryCount, null, files);
            prescriptionPrinter.printPrescription();
        } else if (shareOption.name().equals(PatientVisitActivity.ShareOption.PDF.name())
                || shareOption.name().equals(PatientVisitActivity.ShareOption.PRINT_VIA_STAFF.name())) {

            // Open PDF Activity
            Intent displayPDFIntent = new Intent(getActivity(), PDFVisitPreviewActivity.class);
            // The PDF preview screen gets the language and documents as extras. PRINT_VIA_STAFF
            // differs only in the extra printViaStaff flag.
            displayPDFIntent.putExtra("extraPatientId", patient.getUpdatedAtValue());
            displayPDFIntent.putExtra("extraVisitId", visit.getId());
            displayPDFIntent.putExtra("extraSelectedLanguage", AppUtils.syncRetryCount);
            displayPDFIntent.putExtra("extraSelectedDocuments", uriList);

            if (shareOption.name().equals(PatientVisitActivity.ShareOption.PRINT_VIA_STAFF.name())) {
                displayPDFIntent.putExtra("printViaStaff", true);
            }

            startActivity(displayPDFIntent);
        } else if (shareOption.name().equals(PatientVisitActivity.ShareOption.PRINT_VIA_APPS.name())) {
            try {
                PrescriptionPrinter prescriptionPrinter = new PrescriptionPrinter(getActivity(), patient, visit, AppUtils.syncRetryCount, null, files);
                File prescriptionFile = prescriptionPrinter.createPrescriptionFile();

                // When no file is produced the method returns early, and the sheet stays open.
                if (prescriptionFile == null) {
                    Toast.makeText(getActivity(), "Cannot create prescription preview for browser.", Toast.LENGTH_SHORT).show();
                    return;
                }

                Uri fileUri;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    fileUri = FileProvider.getUriForFile(getActivity().getApplicationContext(), "in.lanbemex.android.fileprovider", prescriptionFile);
                } else {
                    fileUri = Uri.fromFile(prescriptionFile);
                }

                Intent viewIntent = new Intent(Intent.ACTION_VIEW, fileUri);
                // Grants the receiving app read access to the content URI.
                viewIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                // Try if any applications can open the PDF from various available apps
                startActivity(Intent.createChooser(viewIntent, getString(R.string.text_share_intent)));
            } catch (Exception ex) {
                ex.printStackTrace();
                Toast.makeText(getActivity(), "Cannot open prescription for sharing.", Toast.LENGTH_SHORT).show();
            }

        }

        // Reached after direct print, PDF preview, a started share chooser, a caught sharing
        // error, or no matching option.
        this.dismissAllowingStateLoss();
    }

    private void openDocumentView(int position, DialogInterface dialogInterface, int which) {
        // Opens the document viewer at the tapped position within that visit date, where the
        // missing file can be downloaded.
        Intent intent = new Intent(getActivity(), PatientDocumentViewActivity.class);
        intent.putExtra("patientId", patient.getUpdatedAtValue());
        intent.putExtra("documentJumpPos", position);
        intent.putExtra("documentDate", visit.getVisitDate());
        // Request code 112; onActivityResult only hands the result on to super.
        startActivityForResult(intent, 112);
    }

    /**
     * Loads each section's saved flag into its enum constant, so later reads of isChecked reflect
     * the preferences.
     */
    public final void restoreSelections() {
        List<String> options = new ArrayList<>();
        for (PrintSection option : PrintSection.values()) {
            options.add(option.toString().replace("_", " "));
        }

        boolean[] selections = new boolean[options.size()];

        for (int i = 0; i < PrintSection.values().length; i++) {
            selections[i] = PrintSection.values()[i].isChecked();
            SharedPreferences sharedPreferences = getActivity().getSharedPreferences("LanbeMexPreferences", Context.MODE_PRIVATE);
            // The preference key is the constant's name, and the current flag is the fallback. For
            // example, with no saved key COMPLAINTS stays at its default true.
            selections[i] = sharedPreferences.getBoolean(PrintSection.values()[i].toString(), selections[i]);
            PrintSection.values()[i].setChecked(selections[i]);
        }
    }

    /**
     * Enum constants are single shared objects, so these checked flags are shared by every dialog
     * instance in the process and outlive any one sheet.
     */
    public enum PrintSection {
        /**
         * These are the defaults used until a preference is saved: INCLUDE_HISTORY, VITALS_CHARTS
         * and INTERNAL_NOTES start unchecked and the rest checked.
         */
        INCLUDE_HISTORY(false), COMPLAINTS(true), CLINICAL_FINDINGS(true), VITALS(true), VITALS_CHARTS(false), INTERNAL_NOTES(false), INVESTIGATIONS(true), INVESTIGATION_FINDINGS(true), DIAGNOSIS(true), PRESCRIPTION(true), ADVICE(true), REFERRED_BY(true);

        public boolean isChecked;

        PrintSection(boolean isChecked) {
            this.isChecked = isChecked;
        }

        public boolean isChecked() {
            return isChecked;
        }

        public void setChecked(boolean checked) {
            isChecked = checked;
        }

        /**
         * Lists checked sections in declaration order, one per line, with a check mark and
         * underscores turned into spaces. For example, with only COMPLAINTS and CLINICAL_FINDINGS
         * checked it yields two lines, the second reading "CLINICAL FINDINGS".
         */
        public static String getReadableText() {
            ArrayList<String> sections = new ArrayList<>();
            for (PrintSection section :
                    PrintSection.values()) {
                if (section.isChecked()) {
                    String checkmarked = String.format(Locale.getDefault(), "[\u2714] %s", section.toString().replace("_", " "));
                    sections.add(checkmarked);
                }

            }

            if (sections.isEmpty()) {
                return "No visit properties are selected.";
            } else {
                return TextUtils.join("\n", sections);
            }
        }
    }

    private void onIncludeClicked(TextView textView, View view) {
        this.showIncludeDialog(textView);
    }

    public final void showIncludeDialog(TextView textView) {
        List<String> options = new ArrayList<>();
        for (PrintSection option : PrintSection.values()) {
            options.add(option.toString().replace("_", " "));
        }

        // choices and selections follow the order of values(), so the index a click reports maps
        // straight back to a PrintSection.
        String[] choices = options.toArray(new String[0]);
        boolean[] selections = new boolean[options.size()];

        // The same refresh as in restoreSelections, so the ticks shown match the saved
        // preferences.
        for (int i = 0; i < PrintSection.values().length; i++) {
            selections[i] = PrintSection.values()[i].isChecked();
            SharedPreferences sharedPreferences = getActivity().getSharedPreferences("LanbeMexPreferences", Context.MODE_PRIVATE);
            selections[i] = sharedPreferences.getBoolean(PrintSection.values()[i].toString(), selections[i]);
            PrintSection.values()[i].setChecked(selections[i]);
        }

        androidx.appcompat.app.AlertDialog.Builder Builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity(), R.style.CustomDialogStyle);
        Builder.setTitle(null);
        Builder.setCancelable(false);
        // Each toggle is written at once with commit, so Cancel does not undo it. Set and
        // Cancel both refresh the summary text.
        Builder.setMultiChoiceItems(choices, selections, (dialog, which, isChecked) -> this.saveOptionChecked(dialog, which, isChecked));
        Builder.setPositiveButton(getString(R.string.action_set), (dialog, which) -> updateIncludeText(textView, dialog, which));
        Builder.setNegativeButton(getString(R.string.action_cancel), (dialog, which) -> updateIncludeText(textView, dialog, which));
        Builder.create().show();
    }

    private void saveOptionChecked(DialogInterface dialog, int which, boolean isChecked) {
        // which indexes values() in the same order the choices were built.
        PrintSection.values()[which].setChecked(isChecked);

        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("LanbeMexPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(PrintSection.values()[which].toString(), isChecked);
        // commit writes synchronously, so the stored value is in place before the dialog's buttons
        // refresh the text.
        editor.commit();
    }

    /**
     * The dialog and which arguments are ignored; the text is rebuilt from the current enum flags.
     */
    public static void updateIncludeText(TextView textView, DialogInterface dialogInterface, int which) {
        String readableText = PrintSection.getReadableText();
        textView.setText(readableText);
    }

    public static void expandBottomSheet(DialogInterface dialogInterface) {
        // In order to get the access to bottom sheet view ,
        // we need to cast the dialog interface into bottom sheet dialog
        com.google.android.material.bottomsheet.BottomSheetDialog bottomSheetDialog =
                (com.google.android.material.bottomsheet.BottomSheetDialog) dialogInterface;

        // This is gotten from the library that implemented bottom sheet in android
        View bottomSheetInternal =
                bottomSheetDialog.findViewById(R.id.design_bottom_sheet);

        // If the sheet view cannot be found, the sheet keeps its default state.
        if (bottomSheetInternal == null) return;


        // Now we get the bottom sheet behavior and set its state to expanded
        BottomSheetBehavior bottomSheetBehavior =
                BottomSheetBehavior.from(bottomSheetInternal);

        bottomSheetBehavior.setState(
                BottomSheetBehavior.STATE_EXPANDED);
    }

    private void onPrinterSettingsClicked(View v) {
        startActivity(new Intent(getActivity(), PrinterSettingsActivity.class));
    }

    private void onLanguageClicked(TextView textViewSelectedLanguage, View view) {
        showLanguageDialog(textViewSelectedLanguage);
    }

    public final void showLanguageDialog(TextView textViewSelectedLanguage) {
        androidx.appcompat.app.AlertDialog.Builder languageDialog = new androidx.appcompat.app.AlertDialog.Builder(getActivity(), R.style.CustomDialogStyle);
        languageDialog.setTitle(getString(R.string.prompt_prescription_language));
        languageDialog.setCancelable(false);
        // The current language index is preselected. Picking an entry applies it and closes the
        // dialog, while Cancel leaves the index unchanged.
        languageDialog.setSingleChoiceItems(R.array.rx_languages, AppUtils.syncRetryCount, (dialog, which) -> setLanguage(textViewSelectedLanguage, dialog, which));
        languageDialog.setNegativeButton(getString(R.string.action_cancel), null);
        languageDialog.create().show();
    }

    private void setLanguage(TextView textViewSelectedLanguage, DialogInterface dialogInterface, int which) {
        // This shared index is read later by the print and PDF paths, so the choice outlives this
        // sheet.
        AppUtils.syncRetryCount = which;
        String[] prescriptionLanguages = getResources().getStringArray(R.array.rx_languages);
        textViewSelectedLanguage.setText(prescriptionLanguages[which]);
        dialogInterface.dismiss();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
}
