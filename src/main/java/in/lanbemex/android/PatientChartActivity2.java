/*
 * Lets the user pick up to two vital-sign charts of a patient to attach to a prescription, then
 * prints it, previews it as a PDF or shares it, according to the share option in the launching
 * intent. onCreate reads the patient, the visit and any attached document Uris from the intent,
 * groups the vitals and hands them to ChartAdapter, which draws one line chart per group. Checking
 * a row renders its chart container to a PNG and records it in the static chartFiles map and
 * selectedChartKeys list. onCreate clears both, and handlePrintAction reads them back when Next is
 * tapped. The static legendBuilder is rewritten on every chart bind and read by LegendAdapter.
 */
package in.lanbemex.android;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.base.BaseActivity;

import app.adapter.PrescriptionPrinter;

import app.clinic2.FileManager;

import app.clinic3.Doctor;
import app.clinic3.Patient;
import app.clinic3.VitalThreshold;
import app.clinic3.Visit;
import app.clinic3.VitalSign;

import app.data.RealmController;

import app.util.AppUtils;

import in.lanbemex.android.PDFManager.PDFVisitPreviewActivity;
import in.lanbemex.android.helper.LanbeMexException;

import io.realm.RealmList;
import io.realm.RealmResults;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;

import lecho.lib.hellocharts.listener.LineChartOnValueSelectListener;
import lecho.lib.hellocharts.model.Axis;
import lecho.lib.hellocharts.model.AxisValue;
import lecho.lib.hellocharts.model.Line;
import lecho.lib.hellocharts.model.LineChartData;
import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.model.ValueShape;
import lecho.lib.hellocharts.model.Viewport;
import lecho.lib.hellocharts.view.LineChartView;

public class PatientChartActivity2 extends BaseActivity {
    /**
     * Maps a chart key of the form number-title.png to its PNG file. It is static so the adapter's
     * rows and the Next handler share it, and its size is what caps the selection at two.
     */
    public static final HashMap<String, File> chartFiles = new HashMap<>();
    /**
     * Keys in the order they were checked; handlePrintAction builds the chart file and Uri lists
     * in this order. It stays in step with chartFiles: both gain a key on a successful check and
     * both lose it on uncheck.
     */
    public static final ArrayList<String> selectedChartKeys = new ArrayList<>();

    @Override
    public void showAccessDenied() {
        super.showAccessDenied();
        // The dialog cannot be cancelled, so the only way out is Close, which finishes the
        // activity.
        new AlertDialog.Builder(this, R.style.CustomDialogStyle)
                .setCancelable(false)
                .setTitle(R.string.app_name)
                .setMessage(R.string.error_access_denied_receptionist)
                .setPositiveButton(R.string.action_close, (dialog, which) -> finishActivity(dialog, which))
                .create().show();
    }

    private void finishActivity(DialogInterface dialog, int which) {
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_patient_chart2);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.text_select_to_print_on_rx);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Without a patient id a dialog is shown and setup stops here; its Close button dismisses
        // it and finishes. A missing visit id only shows a toast and also stops, leaving the
        // layout with a chart list that has no adapter.
        if (!getIntent().hasExtra("patientId")) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.no_patient_selected)
                    .setMessage(R.string.no_patient_selected_description_document)
                    .setPositiveButton(R.string.action_close, (dialog, which) -> dismissAndFinish(dialog, which))
                    .create().show();
            return;
        } else if (!getIntent().hasExtra("visitId")) {
            Toast.makeText(this, "Visit not selected", Toast.LENGTH_SHORT).show();
            return;
        }
        ArrayList<File> tempSelectedDocuments = new ArrayList<>();
        ArrayList<Uri> selectedDocuments = new ArrayList<>();
        // Each attached Uri is kept as given for the PDF preview and also turned into a File from
        // its path for PrescriptionPrinter. A Uri whose conversion throws is left out of the File
        // list only.
        if (getIntent().hasExtra("selectedDocuments")) {
            ArrayList<Uri> intentSelectedDocuments = getIntent().getParcelableArrayListExtra("selectedDocuments");
            selectedDocuments.clear();
            selectedDocuments.addAll(intentSelectedDocuments);
            for (Uri document : selectedDocuments) {
                try {
                    tempSelectedDocuments.add(new File(document.getPath()));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        Button buttonNext = findViewById(R.id.buttonPatientChartNext);
        Doctor settings = RealmController.getInstance().getDoctor();
        // Both ids were checked present above, so the 0 defaults in these lookups are not reached.
        Patient patient = RealmController.getInstance().getPatientById(getIntent().getLongExtra("patientId", 0));
        Visit visit = RealmController.getInstance().getVisitById(getIntent().getLongExtra("visitId", 0));
        // Vitals from getVitalsByUsage(null) are grouped by PatientChartActivity.groupVitals, and
        // each group becomes one adapter row.
        ArrayList<PatientChartActivity.VitalGroup> vitalGroupList = PatientChartActivity.groupVitals(RealmController.getInstance().getVitalsByUsage(null));
        // The selection is static and outlives this activity instance, so it must be cleared
        // before the adapter binds. Otherwise charts checked on an earlier visit to this screen
        // would show as checked and be printed.
        chartFiles.clear();
        selectedChartKeys.clear();
        RecyclerView recyclerViewChart = findViewById(R.id.recyclerViewCharts);
        recyclerViewChart.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        ChartAdapter chartAdapter = new ChartAdapter(settings, patient, vitalGroupList);
        recyclerViewChart.setAdapter(chartAdapter);
        String selectedShareOption = "";
        // Next is only shown when a share option was passed. Without one the handler cannot be
        // reached, and the empty default matches none of the options in handlePrintAction.
        if (getIntent().hasExtra("shareOption")) {
            buttonNext.setVisibility(View.VISIBLE);
            selectedShareOption = getIntent().getStringExtra("shareOption");
        } else {
            buttonNext.setVisibility(View.GONE);
        }
        // Copied into an effectively final local because the lambda below can only capture such
        // variables.
        String finalSelectedShareOption = selectedShareOption;
        buttonNext.setOnClickListener(v -> {
            handlePrintAction(finalSelectedShareOption, patient, visit, tempSelectedDocuments, selectedDocuments, v);
        });
        // Runs on AsyncTask's serial background executor so that deleting files does not block
        // onCreate.
        AsyncTask.execute(((Runnable) this::cleanTempFiles));
    }

    private void cleanTempFiles() {
        FileManager.getInstance().deleteTempFiles(getApplicationContext());
    }

    /**
     * Collects the checked chart files in selection order, then branches on the share option name.
     * PRINT prints directly; PDF and PRINT_VIA_STAFF open the PDF preview with chart and document
     * Uris; PRINT_VIA_APPS writes the prescription to a file and offers it to other apps. An empty
     * selection only warns, and the prescription still goes out without charts.
     */
    private void handlePrintAction(String selectedShareOption, Patient patient, Visit visit, ArrayList<File> tempSelectedDocuments, ArrayList<Uri> selectedDocuments, View v) {
        ArrayList<File> selectedChartFiles = new ArrayList<>();
        ArrayList<Uri> selectedChartUris = new ArrayList<>();
        for (String selectedChartKey : selectedChartKeys) {
            File imageFile = chartFiles.get(selectedChartKey);
            selectedChartFiles.add(imageFile);
            selectedChartUris.add(Uri.fromFile(imageFile));
        }
        StringBuilder sb = new StringBuilder();
        sb.append("onClick: selectedChartMap: ").append(chartFiles.size());
        if (selectedChartFiles.isEmpty()) {
            Toast.makeText(PatientChartActivity2.this, "Chart will not be printed on Rx.", Toast.LENGTH_SHORT).show();
        }
        if (selectedShareOption.equals(PatientVisitActivity.ShareOption.PRINT.name())) {
            PrescriptionPrinter prescriptionPrinter = new PrescriptionPrinter(PatientChartActivity2.this, patient, visit, AppUtils.syncRetryCount, selectedChartFiles, tempSelectedDocuments);
            prescriptionPrinter.printPrescription();
        } else if (selectedShareOption.equals(PatientVisitActivity.ShareOption.PDF.name())
                || selectedShareOption.equals(PatientVisitActivity.ShareOption.PRINT_VIA_STAFF.name())) {
            Intent showPDFIntent = new Intent(getApplicationContext(), PDFVisitPreviewActivity.class);
            showPDFIntent.putExtra("extraPatientId", patient.getUpdatedAtValue());
            showPDFIntent.putExtra("extraVisitId", visit.getId());
            showPDFIntent.putExtra("extraSelectedLanguage", AppUtils.syncRetryCount);
            showPDFIntent.putExtra("extraSelectedChart", selectedChartUris);
            showPDFIntent.putExtra("extraSelectedDocuments", selectedDocuments);
            // Both PDF options send the preview screen the same extras; only the staff option adds
            // the printViaStaff flag.
            if (selectedShareOption.equals(PatientVisitActivity.ShareOption.PRINT_VIA_STAFF.name())) {
                showPDFIntent.putExtra("printViaStaff", true);
            }
            startActivity(showPDFIntent);
        } else if (selectedShareOption.equals(PatientVisitActivity.ShareOption.PRINT_VIA_APPS.name())) {
            try {
                //share file
                PrescriptionPrinter prescriptionPrinter = new PrescriptionPrinter(PatientChartActivity2.this, patient, visit, AppUtils.syncRetryCount, selectedChartFiles, tempSelectedDocuments);
                File file = prescriptionPrinter.createPrescriptionFile();
                if (file == null) {
                    Toast.makeText(getApplicationContext(),
                            "Cannot create prescription preview for browser.",
                            Toast.LENGTH_SHORT).show();
                } else {
                    Uri apkURI = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? FileProvider.getUriForFile(
                            getApplicationContext().getApplicationContext(),
                            "in.lanbemex.android.fileprovider", file) : Uri.fromFile(file);
                    Intent intent = new Intent(Intent.ACTION_VIEW, apkURI);
                    // Grants the chosen viewer read access to the content Uri; without it the
                    // receiving app could not open the file.
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(Intent.createChooser(intent, getString(R.string.text_share_intent)));
                }
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(),
                        "Cannot share prescription.",
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void dismissAndFinish(DialogInterface dialog, int which) {
        dialog.dismiss();
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // Up finishes the activity, and the call still falls through to super, whose result is
            // returned.
            case android.R.id.home:
                this.finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns the live static map itself, with a raw type; the adapter writes selections through
     * it.
     */
    public static HashMap getChartFiles() {
        return chartFiles;
    }

    public static ArrayList getSelectedChartKeys() {
        return selectedChartKeys;
    }

    /**
     * Each row draws one vital group as a line chart of up to ten recent readings per vital, dated
     * on the x axis, with a checkbox that adds the rendered chart to the print selection or
     * removes it. Binding reuses the shared datesOnChart set and the static legendBuilder, so both
     * reflect whichever row was bound last.
     */
    public static class ChartAdapter extends RecyclerView.Adapter<ChartAdapter.ChartViewHolder> {
        /**
         * Chart data built by the most recent bindChart call on any ChartAdapter; LegendAdapter
         * reads its lines for the legend color.
         */
        public static LineChartData legendBuilder;
        public final ArrayList<PatientChartActivity.VitalGroup> charts;
        public final Doctor vitalTypes;
        public final Patient patient;
        /**
         * This is a sorted set, so visit dates stay ascending and duplicates collapse. It is
         * cleared and refilled by every bindChart call on this adapter, so it holds the dates of
         * the group bound last.
         */
        public final TreeSet<Integer> datesOnChart = new TreeSet<>();

        public ChartAdapter(Doctor vitalTypes, Patient patient, ArrayList<PatientChartActivity.VitalGroup> charts) {
            this.vitalTypes = vitalTypes;
            this.patient = patient;
            this.charts = charts;
        }

        private static LineChartData getLegendData() {
            return legendBuilder;
        }

        @Override
        public int getItemCount() {
            return charts.size();
        }

        @Override
        public void onBindViewHolder(ChartViewHolder holder, int position) {
            PatientChartActivity.VitalGroup vitalGroup = charts.get(position);
            // Shallow copy of the group's vital list, so the touch listener below keeps the list
            // this row was bound with.
            final ArrayList<VitalThreshold> vitals = (ArrayList<VitalThreshold>) vitalGroup.getVitals().clone();
            bindChart(holder, vitalGroup.getTitle(), vitals);
            // Takes a snapshot of the dates right after bindChart, because datesOnChart is
            // refilled when the next row binds and the touch listener must use this row's dates.
            final Integer[] chartDates = datesOnChart.toArray(new Integer[datesOnChart.size()]);
            // The key joins the patient's getUpdatedAtValue() number with the group title, so the
            // same group of the same patient always maps to the same image name.
            String chartKey = String.format(Locale.getDefault(), "%d-%s.png", patient.getUpdatedAtValue(), vitalGroup.getTitle());
            // The checked state comes from the map, not from the view, so a recycled row shows the
            // right state for its new position.
            holder.checkBox.setChecked(chartFiles.containsKey(chartKey));
            holder.checkBox.setOnClickListener(v -> {
                onChartChecked(holder, position, chartKey, v);
            });
            holder.chartView.setOnValueTouchListener(new LineChartOnValueSelectListener() {
                @Override
                public void onValueSelected(int lineIndex, int pointIndex, PointValue pointValue) {
                    // Converts the touched point's x position back to a date by indexing the
                    // ascending dates this row's chart was bound with. This only gives the right
                    // date while x positions line up with that sorted order.
                    Integer[] intDates = chartDates;
                    String vitalName = vitals.get(lineIndex).getParamName();
                    Toast.makeText(
                            holder.chartView.getContext(),
                            holder.chartView.getContext().getString(R.string.msg_vital_point_info).replace("@@@", vitalName).replace("###", AppUtils.formatIntDate(intDates[(int) pointValue.getX()])),
                            Toast.LENGTH_LONG).show();
                }

                @Override
                public void onValueDeselected() {

                }
            });
        }

        @Override
        public ChartViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_patient_chart, parent, false);
            return new ChartViewHolder(v);
        }

        /**
         * Works in two passes over the group's vitals. The first loads each vital's history,
         * tracks the largest value and gathers the visit dates of the newest ten readings. The
         * second builds one line per vital from the same readings. It then sizes the row, builds
         * the date axis and fixes the viewport.
         */
        public final void bindChart(final ChartViewHolder holder, String chartName, ArrayList<VitalThreshold> chartVitals) {
            final Context context = holder.itemView.getContext();
            List<Line> lines = new ArrayList<>();
            // Holds each vital's results by record id so the second pass reuses them without
            // querying again.
            Map<Long, RealmResults<VitalSign>> vitalsValues = new HashMap<>();
            // Stays at Integer.MIN_VALUE only if every vital has no readings, which is how the
            // empty case is detected below.
            int maxVitalValue = Integer.MIN_VALUE;
            datesOnChart.clear();
            for (int i = 0; i < chartVitals.size(); i++) {
                VitalThreshold vitalType = chartVitals.get(i);
                final RealmResults<VitalSign> vitalResults = RealmController.getInstance().getVitalHistory(patient, vitalType);
                vitalsValues.put(vitalType.getRecordId(), vitalResults);
                if (!vitalResults.isEmpty()) {
                    int max = vitalResults.max("value").intValue();
                    maxVitalValue = Math.max(max, maxVitalValue);
                    // At most the ten newest readings are used: 15 readings give 10 points, 4
                    // readings give 4.
                    int numberOfPoints = (vitalResults.size() > 10 ? 10 : vitalResults.size());
                    int lastIndexOfVitalsResult = Math.max(10, vitalResults.size()) - 1;
                    StringBuilder sb = new StringBuilder();
                    sb.append("Number of points: ").append(numberOfPoints).append(", lastIndexOfVitalsResult: ").append(lastIndexOfVitalsResult);
                    // This walks the readings newest first, sorted as in the plotting loop below,
                    // and records each reading's visit date for the x axis. It uses the same cap
                    // of 10 as the plotting loop below.
                    List<VitalSign> sortedResults = new ArrayList<>(vitalResults);
                    Collections.sort(sortedResults, (lhs, rhs) -> Integer.compare(rhs.getVisit().getVisitDate(), lhs.getVisit().getVisitDate()));
                    for (int j = 0, k = numberOfPoints - 1; k >= 0; k--, j++) {
                        VitalSign vitalSign = sortedResults.get(j);
                        int visitDate = vitalSign.getVisit().getVisitDate();
                        sb = new StringBuilder();
                        sb.append("Adding visit date to datesOnChart: ").append(visitDate);
                        datesOnChart.add(visitDate);
                    }
                }
            }
            // No vital had readings, so the row is hidden and shrunk to 0 by 0 to take no space in
            // the list.
            if (maxVitalValue == Integer.MIN_VALUE) {
                holder.itemView.setVisibility(View.GONE);
                RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(0, 0);
                holder.itemView.setLayoutParams(params);
            } else {
                holder.itemView.setVisibility(View.VISIBLE);
                // Rows are 300dp high and 450dp wide, narrowed to the screen width on smaller
                // displays. At density 3, for example, 450dp is 1350 px, so a 1080 px wide screen
                // gets a 1080 px row.
                int chartContHeight = AppUtils.dpToPx(300);
                int chartContWidth = AppUtils.dpToPx(450);
                chartContWidth = Math.min(Resources.getSystem().getDisplayMetrics().widthPixels, chartContWidth);
                RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(chartContWidth, chartContHeight);
                holder.itemView.setLayoutParams(params);
            }
            for (int i = 0; i < chartVitals.size(); i++) {
                VitalThreshold vitalType = chartVitals.get(i);
                RealmList<VitalSign> vitalsValuesList = new RealmList<>();
                vitalsValuesList.addAll(vitalsValues.get(vitalType.getRecordId()));
                // A vital with no readings still gets an empty line so that line indexes match
                // positions in chartVitals, which the touch listener uses to look up the vital
                // name.
                if (vitalsValuesList.isEmpty()) {
                    Line line = new Line();
                    lines.add(line);
                } else {
                    // newest visit first
                    Collections.sort(vitalsValuesList, (lhs, rhs) -> Integer.compare(rhs.getVisit().getVisitDate(), lhs.getVisit().getVisitDate()));
                    int numberOfPoints = (vitalsValuesList.size() > 10 ? 10 : vitalsValuesList.size());
                    int lastIndexOfVitalsResult = Math.max(10, vitalsValuesList.size()) - 1;
                    StringBuilder sb = new StringBuilder();
                    sb.append("Number of points: ").append(numberOfPoints).append(", lastIndexOfVitalsResult: ").append(lastIndexOfVitalsResult);
                    List<PointValue> values = new ArrayList<>();
                    // The newest reading (j = 0) is placed at the right end: with 3 readings it
                    // gets x = 2 and the oldest gets x = 0.
                    for (int j = 0, k = numberOfPoints - 1; k >= 0; k--, j++) {
                        VitalSign vitalSign = vitalsValuesList.get(j);
                        int visitDate = vitalSign.getVisit().getVisitDate();
                        float vitalValue = (float) vitalsValuesList.get(j).getValue();
                        sb = new StringBuilder();
                        sb.append("Adding to position: ").append(k).append(", value: ").append(vitalValue);
                        // Whole values are labeled without a decimal part: 72.0 shows as 72, while
                        // 37.5 stays 37.5.
                        String label = vitalValue == (int) vitalValue ? Integer.toString((int) vitalValue) : Float.toString(vitalValue);
                        values.add(new PointValue(k, vitalValue).setLabel(label));
                    }
                    Line line = new Line(values);
                    line.setColor(ContextCompat.getColor(context, R.color.grey_800));
                    line.setShape(ValueShape.CIRCLE);
                    line.setFilled(true);
                    line.setCubic(true);
                    lines.add(line);
                }
            }
            // Assigned to the static field that LegendAdapter reads when the legend rows bind.
            legendBuilder = new LineChartData(lines);
            Axis axisY = new Axis().setHasLines(true);
            List<AxisValue> mAxisValues = new ArrayList<>();
            int chartDatesCount = datesOnChart.size();
            // With no dates there is nothing to plot, so the chart container is swapped for a
            // message naming the group.
            if (chartDatesCount == 0) {
                holder.chartContainer.setVisibility(View.GONE);
                holder.emptyView.setText(context.getString(R.string.msg_empty_vital_chart).replace("@@@", chartName));
                holder.emptyView.setVisibility(View.VISIBLE);
                return;
            }
            holder.chartContainer.setVisibility(View.VISIBLE);
            holder.emptyView.setVisibility(View.GONE);
            int k = 0;
            int l = 0;
            // datesOnChart iterates in ascending order, so axis positions 0, 1, 2 and so on run
            // from the oldest date to the newest. The first and last labels use the full date
            // format; the ones between show only day and month.
            for (Integer chartDate : datesOnChart) {
                if (l == 0) {
                    mAxisValues.add(new AxisValue(k++).setLabel(AppUtils.formatIntDate(chartDate)));
                } else if (l == chartDatesCount - 1) {
                    mAxisValues.add(new AxisValue(k++).setLabel(AppUtils.formatIntDate(chartDate)));
                } else {
                    mAxisValues.add(new AxisValue(k++).setLabel(AppUtils.formatDate(AppUtils.intToDate(chartDate), "dd-MMM")));
                }
                l++;
            }
            Axis axisX = new Axis(mAxisValues);
            axisX.setName("Date");
            axisY.setName(chartName);
            legendBuilder.setAxisXBottom(axisX);
            legendBuilder.setAxisYLeft(axisY);
            holder.chartView.setLineChartData(legendBuilder);
            legendBuilder.setBaseValue(Float.NEGATIVE_INFINITY);
            // Starts from the chart's computed maximum viewport, then overrides its top, bottom
            // and right.
            Viewport viewport = new Viewport(holder.chartView.getMaximumViewport());
            // Leaves headroom above the highest value: 120 gives max(144, 121) = 144, while 3
            // gives max(3, 4) = 4, so small values still clear the top.
            viewport.top = Math.max((int) (maxVitalValue * 1.2), maxVitalValue + 1);
            viewport.bottom = 0;
            // The right edge leaves about 20% spare space, up to a limit of 10: 5 dates give 6,
            // and 9 dates give min(10, 10) = 10.
            viewport.right = Math.min((int) (chartDatesCount * 1.2), 10);
            holder.chartView.setMaximumViewport(viewport);
            holder.chartView.setCurrentViewport(viewport);
            // Zoom is off so the viewport just set stays fixed.
            holder.chartView.setZoomEnabled(false);
            // The legend lists the names of all vitals in the group, including those without
            // readings.
            LegendAdapter legendAdapter = new LegendAdapter(chartVitals);
            holder.legendList.setAdapter(legendAdapter);
        }

        /**
         * Called after the CheckBox has already toggled itself, so isChecked is the new state.
         * Checking adds the chart only when fewer than two are selected; it reuses a saved image
         * if FileManager has one, and otherwise draws the chart container into a new PNG.
         * Unchecking removes the key from both collections.
         */
        private void onChartChecked(ChartViewHolder holder, int position, String chartKey, View v) {
            boolean isChecked = holder.checkBox.isChecked();
            String.format(Locale.getDefault(), "onClick: position: %d, isChecked: %b", position, isChecked);
            if (isChecked) {
                // With two charts already selected, a third is refused and its box is reset.
                if (getChartFiles().size() > 1) {
                    new AlertDialog.Builder(holder.checkBox.getContext(), R.style.CustomDialogStyle)
                            .setTitle(R.string.app_name)
                            .setMessage("Cannot select more than 2 charts. Deselect one chart before you can print this one.")
                            .setNegativeButton(R.string.action_close, null)
                            .create().show();
                    holder.checkBox.setChecked(false);
                    return;
                }
                // The drawing cache must be built before the bitmap copy below reads it, and it is
                // turned off again after either branch.
                holder.chartContainer.setDrawingCacheEnabled(true);
                holder.chartContainer.buildDrawingCache();
                FileOutputStream out = null;
                try {
                    // A saved file for this key is reused as it is; when getSavedFile throws
                    // LanbeMexException, the chart is rendered afresh instead.
                    File chartFile = FileManager.getInstance().getSavedFile(holder.itemView.getContext(), chartKey);
                    getChartFiles().put(chartKey, chartFile);
                    getSelectedChartKeys().add(chartKey);
                } catch (LanbeMexException e1) {
                    e1.printStackTrace();
                    // no saved image yet: render the chart container into a new PNG file
                    File chartFile = FileManager.getInstance().createFile(holder.itemView.getContext(), chartKey, false);
                    try {
                        out = new FileOutputStream(chartFile);
                        Bitmap bm = Bitmap.createBitmap(holder.chartContainer.getDrawingCache());
                        // PNG is lossless, so the quality value 80 has no effect on the output.
                        bm.compress(Bitmap.CompressFormat.PNG, 80, out);
                        getChartFiles().put(chartKey, chartFile);
                        getSelectedChartKeys().add(chartKey);
                    } catch (Exception e2) {
                        e2.printStackTrace();
                        // If writing fails the box is reset, so the checkbox agrees with a
                        // selection that was never recorded.
                        holder.checkBox.setChecked(false);
                    } finally {
                        try {
                            if (out != null) {
                                out.close();
                            }
                        } catch (IOException e2) {
                            e1.printStackTrace();
                            holder.checkBox.setChecked(false);
                        }
                    }
                }
                holder.chartContainer.setDrawingCacheEnabled(false);
            } else {
                getChartFiles().remove(chartKey);
                getSelectedChartKeys().remove(chartKey);
            }
            // Rebinds every row, which also refreshes each checkbox from chartFiles.
            notifyDataSetChanged();
        }

        /**
         * The chart and its legend are looked up inside chartContainer, which is the view rendered
         * to PNG, so the saved image shows both; the checkbox and the empty message sit outside
         * it.
         */
        public static class ChartViewHolder extends RecyclerView.ViewHolder {
            public LineChartView chartView;
            public LinearLayout chartContainer;
            public CheckBox checkBox;
            public RecyclerView legendList;
            public TextView emptyView;

            public ChartViewHolder(View v) {
                super(v);
                checkBox = v.findViewById(R.id.checkBoxPatientChart);
                chartContainer = v.findViewById(R.id.layoutPatientChartContainer);
                chartView = chartContainer.findViewById(R.id.chartPatientVital);
                legendList = chartContainer.findViewById(R.id.recyclerViewPatientChartLegend);
                emptyView = v.findViewById(R.id.chartEmptyView);
            }
        }

        /**
         * Shows one entry per vital in a group: its name and a color swatch.
         */
        public static class LegendAdapter extends RecyclerView.Adapter<LegendAdapter.LegendViewHolder> {
            public ArrayList<VitalThreshold> legendItems = new ArrayList<>();

            public LegendAdapter(ArrayList<VitalThreshold> legendItems) {
                this.legendItems = legendItems;
            }

            @Override
            public int getItemCount() {
                return legendItems.size();
            }

            @Override
            public void onBindViewHolder(LegendViewHolder holder, int position) {
                // The swatch takes the color of the first line in whatever chart data was built
                // last, and stays unchanged when that data has no lines.
                if (ChartAdapter.getLegendData().getLines().size() > 0) {
                    Line line = ChartAdapter.getLegendData().getLines().get(0);
                    holder.legendColor.setBackground(new ColorDrawable(line.getColor()));
                }
                holder.legendText.setText(legendItems.get(position).getParamName());
            }

            @Override
            public LegendViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chart_legend, parent, false);
                return new LegendViewHolder(v);
            }

            public static class LegendViewHolder extends RecyclerView.ViewHolder {
                public View legendColor;
                public TextView legendText;

                public LegendViewHolder(View v) {
                    super(v);
                    legendColor = v.findViewById(R.id.viewLegendColor);
                    legendText = v.findViewById(R.id.textLegendText);
                }
            }
        }
    }
}
