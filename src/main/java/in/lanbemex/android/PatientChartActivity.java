/*
 * Shows a patient's vital-sign history as line charts, one vital group at a time. On creation the
 * activity loads the doctor, and the patient named by the "patientId" extra, into static fields.
 * It sorts all vitals into groups and lists them in a toolbar spinner; choosing an entry replaces
 * the container with a chart fragment for that group. The group reaches the fragment through a
 * static field set by newInstance, and the fragment reads each vital's history through the
 * activity's static patient, so the activity's setup must run before a chart is drawn. Each chart
 * plots up to ten of the newest readings per vital on a shared, sorted date axis, with a colour
 * legend and tap toasts that map back by line index.
 */
package in.lanbemex.android;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.ThemedSpinnerAdapter;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.base.BaseActivity;
import app.data.RealmController;
import app.clinic3.Doctor;
import app.clinic3.Patient;
import app.clinic3.VitalSign;
import app.clinic3.VitalThreshold;
import app.util.AppUtils;

import io.realm.RealmList;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lecho.lib.hellocharts.gesture.ZoomType;
import lecho.lib.hellocharts.listener.LineChartOnValueSelectListener;
import lecho.lib.hellocharts.model.Axis;
import lecho.lib.hellocharts.model.AxisValue;
import lecho.lib.hellocharts.model.Line;
import lecho.lib.hellocharts.model.LineChartData;
import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.model.ValueShape;
import lecho.lib.hellocharts.model.Viewport;
import lecho.lib.hellocharts.util.ChartUtils;
import lecho.lib.hellocharts.view.LineChartView;

public class PatientChartActivity extends BaseActivity {

    // Remembers which grouped sections (BP, blood glucose) already reset the plotted dates
    public static final HashMap<String, Boolean> clearedSections = new HashMap<>();

    /**
     * Returns the map as a raw type, so callers must cast its values to Boolean, as plotVitals
     * does.
     */
    public static HashMap getClearedSections() {
        return clearedSections;
    }

    /**
     * Static, so these hold the values from the latest onCreate that had a patientId; the chart
     * fragment reads the patient through getPatient.
     */
    public static Patient patient;
    public static Doctor user;

    public static Patient getPatient() {
        return patient;
    }

    /**
     * Names are matched case-insensitively, so "bp-sys" joins the pressure group. For example,
     * [Pulse, BP-SYS, BP-DIA, Weight] gives [Blood Pressure(BP-SYS, BP-DIA), Blood Glucose(),
     * Pulse, Weight].
     */
    public static ArrayList<VitalGroup> groupVitals(RealmList<VitalThreshold> vitals) {
        ArrayList<VitalGroup> groups = new ArrayList<>();
        ArrayList<VitalThreshold> bpVitals = new ArrayList<>();
        ArrayList<VitalThreshold> glucoseVitals = new ArrayList<>();
        ArrayList<VitalThreshold> otherVitals = new ArrayList<>();
        for (VitalThreshold vital : vitals) {
            if (vital.getParamName().equalsIgnoreCase("BP-SYS")
                    || vital.getParamName().equalsIgnoreCase("BP-DIA")) {
                bpVitals.add(vital);
            } else if (vital.getParamName().equalsIgnoreCase("Blood Glucose Fasting") || vital.getParamName().equalsIgnoreCase
                    ("Blood Glucose Post Prandial")) {
                glucoseVitals.add(vital);
            } else {
                otherVitals.add(vital);
            }
        }
        // The two combined groups are always added first, even when empty; an empty group later
        // shows the empty-chart message.
        groups.add(new VitalGroup("Blood Pressure", bpVitals));
        groups.add(new VitalGroup("Blood Glucose", glucoseVitals));
        // Every other vital becomes its own single-item group, in the order it was returned.
        for (VitalThreshold vital : otherVitals) {
            ArrayList<VitalThreshold> co_vitals = new ArrayList<>();
            co_vitals.add(vital);
            groups.add(new VitalGroup(vital.getParamName(), co_vitals));
        }
        return groups;
    }

    /**
     * Shaped as a DialogInterface.OnClickListener so it can be passed as a method reference; the
     * button index is ignored.
     */
    private void dismissAndFinish(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
        finish();
    }

    /**
     * Also a click-listener shape; it finishes without dismissing the dialog first.
     */
    private void finishActivity(DialogInterface dialogInterface, int i) {
        finish();
    }

    @Override
    public void showAccessDenied() {
        super.showAccessDenied();
        // Not cancelable, so Close, which finishes the activity, is the only way out of the
        // dialog.
        new AlertDialog.Builder(this, R.style.CustomDialogStyle).setCancelable(false)
                .setTitle(R.string.app_name).setMessage(R.string.error_access_denied_receptionist)
                .setPositiveButton(R.string.action_close, this::finishActivity)
                .create().show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_patient_chart);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Without a patientId no data or spinner is set up; the method returns, and Close ends the
        // activity.
        if (!getIntent().hasExtra("patientId")) {
            new AlertDialog.Builder(this).setTitle(R.string.no_patient_selected)
                    .setMessage(R.string.no_patient_selected_description_document)
                    .setPositiveButton(R.string.action_close, this::dismissAndFinish)
                    .create().show();
            return;
        }
        user = RealmController.getInstance().getDoctor();
        patient = RealmController.getInstance().getPatientById(getIntent().getLongExtra("patientId", 0));
        // The order of the groups built here becomes the spinner order, starting with Blood
        // Pressure.
        ArrayList<VitalGroup> vitalGroups = groupVitals(RealmController.getInstance().getVitalsByUsage(null));
        Spinner spinner = findViewById(R.id.spinner);
        // The toolbar's context is passed so the dropdown can take the toolbar's theme through
        // ThemedSpinnerAdapter.Helper.
        spinner.setAdapter(new GroupSpinnerAdapter(toolbar.getContext(), vitalGroups));
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Relies on GroupSpinnerAdapter.getView having tagged the returned view with its
                // group; drop-down rows carry no tag.
                VitalGroup vitalGroup = (VitalGroup) view.getTag();
                // Each selection builds a new fragment; newInstance stores the group statically
                // before the fragment draws its chart.
                getSupportFragmentManager().beginTransaction().replace(R.id.container, VitalChartFragment.newInstance(vitalGroup)).commit();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Up finishes the activity but still passes the item to super and returns its result.
        if (id == android.R.id.home) finish();
        return super.onOptionsItemSelected(item);
    }

    /**
     * Spinner adapter over the vital groups, showing each group's title; the collapsed view is
     * tagged with its group for the selection listener.
     */
    public static class GroupSpinnerAdapter extends ArrayAdapter<VitalGroup> implements ThemedSpinnerAdapter {

        public final ThemedSpinnerAdapter.Helper themeHelper;

        public GroupSpinnerAdapter(Context context, ArrayList<VitalGroup> vitalGroups) {
            super(context, android.R.layout.simple_list_item_1, vitalGroups);
            themeHelper = new ThemedSpinnerAdapter.Helper(context);
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Inflates only when there is no recycled view to reuse.
            if (view == null) {
                LayoutInflater inflater = themeHelper.getDropDownViewInflater();
                view = inflater.inflate(android.R.layout.simple_list_item_1, viewGroup, false);
            }

            TextView textView = (TextView) view.findViewById(android.R.id.text1);
            // White text is applied only to the collapsed spinner view; drop-down rows keep the
            // layout's default colour.
            textView.setTextColor(getContext().getResources().getColor(R.color.colorWhite));
            textView.setText(getItem(i).getTitle());
            // The selected group is read back from the tag when an item is chosen
            textView.setTag(getItem(i));
            // For simple_list_item_1 the text view is the inflated root, so the returned view is
            // the tagged one handed to onItemSelected.
            return textView;
        }

        @Override
        public View getDropDownView(int i, View view, ViewGroup viewGroup) {
            if (view == null) {
                LayoutInflater inflater = themeHelper.getDropDownViewInflater();
                view = inflater.inflate(android.R.layout.simple_list_item_1, viewGroup, false);
            }

            // Sets only the title; no tag or colour, since selection reads the tag from getView's
            // view.
            TextView textView = (TextView) view.findViewById(android.R.id.text1);
            textView.setText(getItem(i).getTitle());
            return view;
        }

        @Override
        public Resources.Theme getDropDownViewTheme() {
            return themeHelper.getDropDownViewTheme();
        }

        @Override
        public void setDropDownViewTheme(Resources.Theme theme) {
            themeHelper.setDropDownViewTheme(theme);
        }
    }

    /**
     * Chart for one vital group: a line per vital, dates on the X axis, values on the Y axis, plus
     * a legend and an empty-state message.
     */
    public static class VitalChartFragment extends Fragment {
        public static VitalGroup selectedGroup;
        public LineChartView chartView;
        public LineChartData chartData;
        public LinearLayout chartContainer;
        public RecyclerView legendView;
        public TextView emptyView;
        // Dates shown on the X axis in ascending order; a point's x value is its index here plus one
        public ArrayList<Integer> plottedDates = new ArrayList<>();

        /**
         * Static accessor used by the inner legend adapter to reach the lines and their colours.
         */
        public static LineChartData getChartData(VitalChartFragment chartFragment) {
            return chartFragment.chartData;
        }

        /**
         * Sorts newest first: for visit dates 9 and 5, Integer.compare(5, 9) is negative when o1
         * holds 9, so 9 comes before 5.
         */
        public static int compareByDate(VitalSign o1, VitalSign o2) {
            return Integer.compare(o2.getVisit().getVisitDate(), o1.getVisit().getVisitDate());
        }

        public static VitalChartFragment newInstance(VitalGroup group) {
            // The group is static, so a fragment created later reads whichever group was passed
            // last.
            selectedGroup = null;
            selectedGroup = group;
            return new VitalChartFragment();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View root = inflater.inflate(R.layout.fragment_patient_chart, container, false);
            if (selectedGroup == null) {
                // Recreated before any spinner selection; the spinner's selection replaces this fragment.
                return root;
            }
            chartContainer = root.findViewById(R.id.layoutPatientChartContainer);
            chartView = chartContainer.findViewById(R.id.chartPatientVital);
            legendView = chartContainer.findViewById(R.id.recyclerViewPatientChartLegend);
            emptyView = root.findViewById(R.id.chartEmptyView);
            // Resets the BP and glucose flags so the first vital of each combined group clears the
            // dates again in this plot.
            getClearedSections().clear();
            // A shallow copy whose order matches the lines built in plotVitals; the tap listener
            // and the legend index into it.
            final ArrayList<VitalThreshold> vitals = (ArrayList<VitalThreshold>) selectedGroup.getVitals().clone();
            plotVitals(selectedGroup.getTitle(), vitals);
            chartView.setOnValueTouchListener(new LineChartOnValueSelectListener() {
                @Override
                public void onValueSelected(int arcIndex, int pointIndex, PointValue pointValue) {
                    // arcIndex is the line index, which equals the vitals index because plotVitals
                    // adds one line per vital, empty ones included.
                    ArrayList<Integer> dates1 = plottedDates;
                    Integer[] dates = dates1.toArray(new Integer[dates1.size()]);
                    String vital = vitals.get(arcIndex).getParamName();
                    // X values are 1-based, so x minus one indexes plottedDates; "@@@" takes the
                    // vital name and "###" the formatted date.
                    Toast.makeText(getContext(), getString(R.string
                            .msg_vital_point_info).replace("@@@", vital).replace("###", AppUtils.formatIntDate(dates[((int)
                            pointValue.getX()) - 1])), Toast.LENGTH_LONG).show();
                }

                @Override
                public void onValueDeselected() {

                }
            });
            return root;
        }

        /**
         * Works in two passes: the first loads each vital's history and finds the largest value
         * for the Y bound; the second builds one line per vital on the shared date list, then sets
         * axes, viewport and legend.
         */
        public final void plotVitals(String title, ArrayList<VitalThreshold> vitals1) {
            List<Line> seriesList = new ArrayList<>();
            Map<Long, RealmResults<VitalSign>> vitalSignMap = new HashMap<>();
            int max_value = 0;
            // Histories are kept by record id so the second pass reuses them instead of querying
            // again.
            for (int i = 0; i < vitals1.size(); i++) {
                VitalThreshold threshold = vitals1.get(i);
                RealmResults<VitalSign> vitalSigns = RealmController.getInstance().getVitalHistory
                        (getPatient(), threshold);
                vitalSignMap.put(threshold.getRecordId(), vitalSigns);
                if (!vitalSigns.isEmpty()) {
                    // max("value") gives the largest reading of this vital; max_value keeps the
                    // largest over all vitals and sets the chart's upper bound.
                    max_value = Math.max(vitalSigns.max("value").intValue(), max_value);
                    int numberOfPoints = vitalSigns.size() > 10 ? 10 : vitalSigns.size();
                    int lastIndexOfVitalsResult = Math.max(10, vitalSigns.size()) - 1;
                    String str1 = "Number of points: " + numberOfPoints + ", lastIndexOfVitalsResult: " +
                            lastIndexOfVitalsResult;
                }
            }

            for (int i = 0; i < vitals1.size(); i++) {
                VitalThreshold threshold = vitals1.get(i);
                RealmResults<VitalSign> vitalsResults = vitalSignMap.get(threshold.getRecordId());
                // Copies the results into a separate list that is then sorted, so the Realm
                // results keep their order.
                RealmList<VitalSign> vitalsListResult = new RealmList<>();
                vitalsListResult.addAll((Collection) vitalsResults);
                if (vitalsListResult.isEmpty()) {
                    // An empty line keeps line indexes aligned with vitals, which the tap
                    // listener, legend and colour choice depend on.
                    seriesList.add(new Line());
                    continue;
                }
                // Newest first, so only the latest ten readings are plotted
                Collections.sort(vitalsListResult, (o1, o2) -> compareByDate(o1, o2));
                // At most ten points: with 14 readings the ten newest are used.
                int numberOfPoints = vitalsListResult.size() > 10 ? 10 : vitalsListResult.size();
                int lastIndexOfVitalsResult = Math.max(10, vitalsListResult.size()) - 1;
                String str1 = "Number of points: " + numberOfPoints + ", lastIndexOfVitalsResult: " +
                        lastIndexOfVitalsResult;
                List<PointValue> values = new ArrayList<>();
                // Dates are cleared only when the first vital of a combined group is plotted, so
                // BP-SYS and BP-DIA share one date list; the flag stops the second vital wiping
                // dates the first one used.
                if (threshold.getParamName().startsWith("BP-")) {
                    if (getClearedSections().get("BP-") == null || !(Boolean) getClearedSections().get("BP-")) {
                        plottedDates.clear();
                        getClearedSections().put("BP-", true);
                    }
                } else if (threshold.getParamName().startsWith("Blood Glucose")) {
                    if (getClearedSections().get("Blood Glucose") == null || !(Boolean) getClearedSections().get("Blood Glucose")) {
                        plottedDates.clear();
                        getClearedSections().put("Blood Glucose", true);
                    }
                } else if (i == 0) {
                    str1 = "value: Clearing datesOnChart for: " + threshold.getParamName();
                    plottedDates.clear();
                }
                // Walks from the oldest of the selected readings to the newest: with ten points, j
                // runs 9 down to 0.
                for (int j = numberOfPoints - 1; j >= 0; j--) {
                    int xValue = vitalsListResult.get(j).getVisit().getVisitDate();
                    float yValue = (float) vitalsListResult.get(j).getValue();
                    int plottedIndex;
                    if (!plottedDates.contains(xValue)) {
                        // Insert the date so that the list stays sorted
                        int newIndex;
                        // Stops at the first stored date greater than xValue; equal dates were
                        // handled by the contains check.
                        for (newIndex = 0; newIndex < plottedDates.size() && plottedDates.get(newIndex) <= xValue; ++newIndex) {
                        }
                        // Inserting before an existing date shifts points at x ≥ newIndex+1: with
                        // dates [100, 300], adding 200 gives newIndex 1, moves the point at x=2 to
                        // x=3 and plots 200 at x=2.
                        if (newIndex < plottedDates.size()) {
                            shiftPointsFrom(seriesList, values, newIndex + 1);
                            plottedDates.add(newIndex, xValue);
                            // Positions are 1-based, so an insertion at index 0 plots at x = 1.
                            // Inserting in the middle shifts later dates right, and points already
                            // built at those dates move right with them.
                            plottedIndex = newIndex + 1;
                        } else {
                            // A date later than all stored ones is appended; its 1-based position
                            // is the new size.
                            plottedDates.add(xValue);
                            plottedIndex = plottedDates.size();
                        }
                    } else {
                        // A date already on the axis reuses its position: with [100, 200], another
                        // reading on 200 plots at x=2.
                        plottedIndex = plottedDates.indexOf(xValue) + 1;
                    }
                    str1 = threshold.getParamName() + " - date: " + xValue + " value: " +
                            yValue + " position: " + plottedIndex;
                    // Whole values drop the decimal: 120.0 is labelled "120", while 98.6 stays
                    // "98.6".
                    String valueLabel = yValue == (int) yValue ? Integer.toString((int) yValue) : Float.toString(yValue);
                    PointValue point = new PointValue(plottedIndex, yValue).setLabel(valueLabel);
                    values.add(point);
                }
                Line line = new Line(values);
                // The colour is chosen by line position, counting empty lines, so legend row i
                // matches line i.
                line.setColor(ChartUtils.COLORS[seriesList.size()]);
                line.setShape(ValueShape.SQUARE);
                line.setFilled(true);
                line.setCubic(true);
                seriesList.add(line);
            }
            chartData = new LineChartData(seriesList);
            Axis axisY = new Axis().setHasLines(true);
            List<AxisValue> dateAxisValues = new ArrayList<>();
            // With no dates at all, the chart and legend are hidden and the message names the
            // group, replacing "@@@".
            if (plottedDates.size() == 0) {
                chartContainer.setVisibility(View.GONE);
                emptyView.setText(getString(R.string.msg_empty_vital_chart).replace("@@@", title));
                emptyView.setVisibility(View.VISIBLE);
                return;
            }
            // One label per date at x = 1..n, matching the 1-based positions used for points.
            for (int xAxis = 1; xAxis <= plottedDates.size(); xAxis++) {
                dateAxisValues.add(new AxisValue(xAxis).setLabel(AppUtils.formatIntDate(plottedDates.get(xAxis - 1))));
                String str1 = "Adding X axisvalue: " + AppUtils.formatIntDate(plottedDates.get(xAxis - 1)) + " at: " + (xAxis + 1);
            }
            Axis axisX = new Axis(dateAxisValues);
            axisX.setName("Date");
            axisY.setName(title);
            chartData.setAxisXBottom(axisX);
            chartData.setAxisYLeft(axisY);
            chartView.setLineChartData(chartData);
            chartData.setBaseValue(Float.NEGATIVE_INFINITY);
            // Starts from the maximum viewport the chart computed in setLineChartData, then
            // overrides its bounds.
            Viewport viewport = new Viewport(chartView.getMaximumViewport());
            // Leaves 20% headroom, or at least 1: a top value of 140 gives 168; 3 gives max(3, 4)
            // = 4.
            viewport.top = Math.max((int) (max_value * 1.2), max_value + 1);
            viewport.bottom = 0f;
            // Five dates give a right edge of 6; twelve give 10, the cap.
            viewport.right = Math.min((int) (plottedDates.size() * 1.2), 10);
            // A single date gets a wide view: top is twice the largest value and the right edge is
            // 10.
            if (plottedDates.size() == 1) {
                viewport.top = max_value * 2;
                viewport.right = 10f;
            }
            chartView.setMaximumViewport(viewport);
            chartView.setCurrentViewportWithAnimation(viewport);
            // Only horizontal zoom is allowed, so the Y range set above stays fixed.
            chartView.setZoomType(ZoomType.HORIZONTAL);
            VitalsLegendAdapter legendAdapter = new VitalsLegendAdapter(vitals1);
            legendView.setAdapter(legendAdapter);
        }

        /**
         * Moves every point at or beyond fromX one step right, in finished lines and in the line
         * still being built, to make room for an inserted date.
         */
        private static void shiftPointsFrom(List<Line> lines, List<PointValue> current, int fromX) {
            List<List<PointValue>> all = new ArrayList<>();
            for (Line l : lines) all.add(l.getValues());
            // The current list is not yet inside a Line, so it is added by hand.
            all.add(current);
            for (List<PointValue> list : all) {
                for (PointValue p : list) {
                    if (p.getX() >= fromX) p.set(p.getX() + 1, p.getY());
                }
            }
        }

        /**
         * Legend rows pair each vital name with the colour of the line at the same index.
         */
        public class VitalsLegendAdapter extends RecyclerView.Adapter<VitalsLegendAdapter
                .LegendViewHolder> {

            public final ArrayList<VitalThreshold> vitals;

            public class LegendViewHolder extends RecyclerView.ViewHolder {
                public View colorView;
                public TextView labelView;

                public LegendViewHolder(View view) {
                    super(view);
                    colorView = view.findViewById(R.id.viewLegendColor);
                    labelView = view.findViewById(R.id.textLegendText);
                }
            }

            public VitalsLegendAdapter(ArrayList<VitalThreshold> vitals) {
                this.vitals = vitals;
            }

            @Override
            public LegendViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
                View root = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout
                        .item_chart_legend, viewGroup, false);
                LegendViewHolder viewHolder = new LegendViewHolder(root);
                return viewHolder;
            }

            @Override
            public void onBindViewHolder(LegendViewHolder legendViewHolder, int i) {
                // Colours the swatch only when lines exist; plotVitals makes one per vital, so
                // index i is in range.
                if (getChartData(VitalChartFragment.this).getLines().size() > 0) {
                    legendViewHolder.colorView.setBackground(new ColorDrawable(getChartData(VitalChartFragment
                            .this).getLines().get(i).getColor()));
                }
                legendViewHolder.labelView.setText(vitals.get(i).getParamName());
            }

            @Override
            public int getItemCount() {
                // One row per vital, including vitals with no readings.
                return vitals.size();
            }
        }

    }

    /**
     * Holds a title and the vitals charted together; the list is stored as given, not copied.
     */
    public static class VitalGroup {
        public final String title;
        public final ArrayList<VitalThreshold> vitals;

        public VitalGroup(String groupTitle, ArrayList<VitalThreshold> groupVitals) {
            title = groupTitle;
            vitals = groupVitals;
        }

        public String getTitle() {
            return title;
        }

        public ArrayList<VitalThreshold> getVitals() {
            return vitals;
        }
    }

}
