/*
 * Charts income per service over a chosen period, either as one column per service showing its
 * applicableCharges value or as pie slices showing each service's share of the total. The duration
 * spinner, or the two custom date fields, sets filterFromDate and filterToDate, and every change
 * rebuilds whichever chart the pie checkbox selects. Each build clears and refills serviceByIndex
 * and chartsByServiceId. The touch listeners then use those maps to turn a tapped column or slice
 * index back into a service for the details line. Services with no charges in the range get no
 * column or slice.
 */
package app.clinic;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.clinic3.ServiceCharge2;
import app.clinic3.ServiceCharge;

import app.data.RealmController;

import app.util.AppUtils;

import com.google.android.material.datepicker.MaterialDatePicker;

import in.lanbemex.android.R;

import io.realm.RealmResults;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import lecho.lib.hellocharts.gesture.ZoomType;

import lecho.lib.hellocharts.listener.ColumnChartOnValueSelectListener;
import lecho.lib.hellocharts.listener.PieChartOnValueSelectListener;

import lecho.lib.hellocharts.model.Axis;
import lecho.lib.hellocharts.model.AxisValue;
import lecho.lib.hellocharts.model.Column;
import lecho.lib.hellocharts.model.ColumnChartData;
import lecho.lib.hellocharts.model.PieChartData;
import lecho.lib.hellocharts.model.SliceValue;
import lecho.lib.hellocharts.model.SubcolumnValue;

import lecho.lib.hellocharts.util.ChartUtils;

import lecho.lib.hellocharts.view.ColumnChartView;
import lecho.lib.hellocharts.view.PieChartView;

public class ServiceIncomeChartFragment extends Fragment implements AdapterView.OnItemSelectedListener {
    public LinearLayout incomeChartLayout;
    public LinearLayout customPeriodLayout;
    public TextView emptyView;
    public TextView serviceNameView;
    public TextView totalCollectionView;
    public ColumnChartView columnChart;
    public PieChartView pieChart;
    public CheckBox showPieCheckBox;
    public ColumnChartData columnChartData;
    public PieChartData pieChartData;
    public EditText fromDateEdit;
    public EditText toDateEdit;
    public Spinner durationSpinner;
    /**
     * Id of the service last shown in the details line; stays 0 until showServiceDetails runs.
     */
    public long selectedServiceId = 0L;

    /**
     * Inclusive range in epoch millis passed to getServiceUsage. The start is always set to
     * 00:00:00.000 and the end to 23:59:59.000 of their days.
     */
    public long filterFromDate = 0L, filterToDate = 0L;
    public RealmResults<ServiceCharge> services = null;
    /**
     * Maps a chart position (column or slice index) to its service; every chart build clears and
     * rebuilds it.
     */
    public final Map<Integer, ServiceCharge> serviceByIndex = new HashMap<>();
    /**
     * Charge results per charted service id for the current range, so showServiceDetails can reuse
     * a build's query result instead of querying again.
     */
    public final Map<Long, RealmResults<ServiceCharge2>> chartsByServiceId = new HashMap<>();

    public ServiceIncomeChartFragment() {
        super();
    }

    public static String getTitle(Context ctx) {
        return ctx.getString(R.string.title_service_income);
    }

    /**
     * Every view field is bound before setupDurationSpinner runs last, because the spinner's
     * selection callback builds charts and touches these fields.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_service_income_chart, container, false);

        incomeChartLayout = (LinearLayout) rootView.findViewById(R.id.layoutIncomeChart);
        customPeriodLayout = (LinearLayout) rootView.findViewById(R.id.layoutCustomChartPeriod);
        emptyView = (TextView) rootView.findViewById(R.id.chartEmptyView);
        serviceNameView = (TextView) rootView.findViewById(R.id.textViewServiceName);
        totalCollectionView = (TextView) rootView.findViewById(R.id.textViewTotalCollection);
        columnChart = (ColumnChartView) rootView.findViewById(R.id.columnChartUsage);
        columnChart.setOnValueTouchListener(new ColumnValueTouchListener());

        pieChart = (PieChartView) rootView.findViewById(R.id.pieChartUsage);
        pieChart.setOnValueTouchListener(new PieValueTouchListener());

        fromDateEdit = (EditText) rootView.findViewById(R.id.editTextChartDurationFrom);
        fromDateEdit.setOnClickListener(this::onFromDateClick);
        // Focus opens the picker only when focus is gained; losing focus does nothing.
        fromDateEdit.setOnFocusChangeListener((view, b) -> onFromDateFocus(view, b));

        toDateEdit = (EditText) rootView.findViewById(R.id.editTextChartDurationTo);
        toDateEdit.setOnClickListener(this::onToDateClick);
        toDateEdit.setOnFocusChangeListener(this::onToDateFocus);

        durationSpinner = (Spinner) rootView.findViewById(R.id.spinnerReportDuration);
        showPieCheckBox = (CheckBox) rootView.findViewById(R.id.checkBoxShowPieChart);

        // Toggling swaps which chart view is visible and rebuilds only that chart for the current
        // range.
        showPieCheckBox.setOnClickListener(this::onShowPieToggle);

        RealmController.getInstance().getRealm();
        services = RealmController.getInstance().getServices();

        setupDurationSpinner();

        return rootView;
    }

    private void onFromDateClick(View view) {
        showDatePicker((EditText) view);
    }

    private void onFromDateFocus(View view, boolean b) {
        if (!b)
            return;

        showDatePicker((EditText) view);
    }

    private void onToDateClick(View view) {
        showDatePicker((EditText) view);
    }

    private void onToDateFocus(View view, boolean b) {
        if (!b)
            return;

        showDatePicker((EditText) view);
    }

    private void onShowPieToggle(View view) {
        boolean checked = ((CheckBox) view).isChecked();

        if (checked) {
            columnChart.setVisibility(View.GONE);
            pieChart.setVisibility(View.VISIBLE);
            buildPieChart();
        } else {
            pieChart.setVisibility(View.GONE);
            columnChart.setVisibility(View.VISIBLE);
            buildColumnChart();
        }
    }

    /**
     * Handles a date picked for either custom field. It snaps the date to the start of day for the
     * from field or the end of day for the to field, shows it, stores the millis in the field's
     * tag, and then reloads the whole range from both tags.
     */
    private void setDurationDates(EditText dateEdit, Long epoch) {
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        utc.setTimeInMillis(epoch);
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.set(utc.get(Calendar.YEAR), utc.get(Calendar.MONTH), utc.get(Calendar.DAY_OF_MONTH));
        if (dateEdit.getId() == R.id.editTextChartDurationFrom) {
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
        } else if (dateEdit.getId() == R.id.editTextChartDurationTo) {
            cal.set(Calendar.HOUR_OF_DAY, 23);
            cal.set(Calendar.MINUTE, 59);
            cal.set(Calendar.SECOND, 59);
            cal.set(Calendar.MILLISECOND, 0);
        }

        dateEdit.setText(new SimpleDateFormat("dd-MMM-yyyy").format(cal.getTime()));
        // The tag, not the text, is the value read back; the text is only for display.
        dateEdit.setTag(cal.getTimeInMillis());

        // Both tags must already hold Long values; the CUSTOM case in onItemSelected seeds them
        // before the custom fields become visible.
        filterFromDate = (long) fromDateEdit.getTag();
        filterToDate = (long) toDateEdit.getTag();

        // A reversed range only shows a warning; the chart is still rebuilt with the reversed
        // values.
        if (filterToDate < filterFromDate) {
            Toast.makeText(getActivity(),
                    getString(R.string.msg_invalid_date_range),
                    Toast.LENGTH_SHORT
            ).show();
        }

        if (showPieCheckBox.isChecked()) {
            buildPieChart();
        } else {
            buildColumnChart();
        }
    }

    /**
     * Builds one column per service that has charges in the current range, labels it with the
     * shortened name, and shows the first column's service in the details line.
     */
    public final void buildColumnChart() {
        serviceByIndex.clear();
        chartsByServiceId.clear();
        // With no services loaded, both maps stay empty and the views are left as they were.
        if (services == null)
            return;

        List<AxisValue> axisValues = new ArrayList<>();
        List<Column> columns = new ArrayList<>();

        // the index only advances for services that have charges in the range
        int i = 0;
        // Example with services A (no charges), B and C: A is stored at key 0, B then overwrites
        // key 0, and C takes key 1, so the keys match column positions.
        for (ServiceCharge service : services) {
            serviceByIndex.put(i, service);
            RealmResults<ServiceCharge2> serviceCharges = RealmController.getInstance().getServiceUsage(service.getServiceIdValue(), filterFromDate, filterToDate);
            new StringBuilder().append(i).append(" > Service : ").append(service.getServiceNameValue()).append(" => ").append(serviceCharges.size());
            if (serviceCharges.size() <= 0)
                continue;

            chartsByServiceId.put(service.getServiceIdValue(), serviceCharges);
            String serviceName = service.getServiceNameValue();
            // Names longer than ten characters keep nine and gain "...", so "Physiotherapy"
            // becomes "Physiothe...". The color comes from the first two characters of this
            // shortened name, so services sharing those characters share a color.
            if (serviceName.length() > 10) {
                serviceName = serviceName.substring(0, 9) + "...";
            }

            // The applicableCharges value returned for this service's results becomes the column
            // height.
            Double totalCharges = (Double) serviceCharges.sum("applicableCharges");
            new StringBuilder().append(i).append(" > ADDED Service : ").append(serviceName).append(" ").append(totalCharges);

            List<SubcolumnValue> subcolumns = new ArrayList<>();
            // The loop runs once, so each column has exactly one subcolumn.
            for (int k = 0; k < 1; k++) {
                subcolumns.add(new SubcolumnValue(totalCharges.floatValue(),
                        AppUtils.getColorForName(serviceName.substring(0, Math.min(2, serviceName.length())))
                ));
            }
            // The axis label uses the same index i as serviceByIndex and the column list, which
            // keeps labels, columns and map keys aligned.
            axisValues.add(new AxisValue(i).setLabel(serviceName));
            Column column = new Column(subcolumns);
            column.setHasLabels(true);
            column.setHasLabelsOnlyForSelected(false);
            columns.add(column);
            i++;
        }

        // The chart layout is shown and the empty view hidden even when no column was added.
        incomeChartLayout.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);

        Axis axisX = new Axis(axisValues);
        axisX.setHasLines(true);
        axisX.setMaxLabelChars(5);
        axisX.setTextColor(ChartUtils.COLOR_BLUE);
        axisX.setName(getString(R.string.label_services));

        Axis axisY = new Axis();
        axisY.setHasLines(true);
        axisY.setMaxLabelChars(6);
        axisY.setTextColor(ChartUtils.COLOR_BLUE);
        // The Y axis title appends the configured currency symbol in brackets.
        axisY.setName(String.format("%s (%s)",
                getString(R.string.label_total_income),
                RealmController.getInstance().getConfig().getDoctor().getAddress()
        ));

        columnChartData = new ColumnChartData(columns);
        columnChartData.setAxisXBottom(axisX);
        columnChartData.setAxisYLeft(axisY);

        columnChart.setColumnChartData(columnChartData);
        columnChart.setValueSelectionEnabled(true);
        columnChart.setZoomType(ZoomType.HORIZONTAL);
        columnChart.startDataAnimation(2000L);
        // The details line is refreshed only when at least one service has charges; otherwise it
        // keeps its previous text.
        if (!chartsByServiceId.isEmpty())
            showServiceDetails(0);
    }

    /**
     * Builds the pie in two passes. The first pass collects per-service charge results and a
     * running total, and the second turns each result into a percentage slice.
     */
    public final void buildPieChart() {
        serviceByIndex.clear();
        chartsByServiceId.clear();
        if (services == null)
            return;

        double totalServiceCharges = 0.0;
        List<SliceValue> sliceValues = new ArrayList<>();
        // Holds results in the same order as the serviceByIndex keys, so slice n belongs to key n.
        ArrayList<RealmResults<ServiceCharge2>> serviceCharges = new ArrayList<>();

        int i = 0;
        for (ServiceCharge service : services) {
            serviceByIndex.put(i, service);
            RealmResults<ServiceCharge2> serviceResults = RealmController.getInstance().getServiceUsage(service.getServiceIdValue(), filterFromDate, filterToDate);
            new StringBuilder().append(i).append(" > Service : ").append(service.getServiceNameValue()).append(" => ").append(serviceResults.size());
            if (serviceResults.size() <= 0)
                continue;

            chartsByServiceId.put(service.getServiceIdValue(), serviceResults);
            // Here i always equals the list's current size, so add(i, ...) appends.
            serviceCharges.add(i, serviceResults);

            totalServiceCharges += (Double) serviceResults.sum("applicableCharges");
            new StringBuilder().append(i).append(" > ADDED Service : ").append(service.getServiceChargesValue());
            i++;
        }

        for (RealmResults<ServiceCharge2> charge : serviceCharges) {
            Double sum = (Double) charge.sum("applicableCharges");
            // Share of the total as a percentage; services with 300 and 100 give slices of 75 and
            // 25.
            float value = (float) ((sum / totalServiceCharges) * 100);
            // The label comes from the first charge's linked service; the result is non-empty
            // because empty results were skipped in the first pass.
            String serviceName = charge.get(0).getService().getServiceNameValue();
            if (serviceName.length() > 10) {
                // Unlike the column chart, the nine kept characters are trimmed before "..." is
                // added.
                serviceName = serviceName.substring(0, 9).trim() + "...";
            }

            SliceValue sliceValue = new SliceValue(value,
                    AppUtils.getColorForName(serviceName.substring(0, Math.min(2, serviceName.length()))));
            sliceValue.setLabel(serviceName);
            sliceValues.add(sliceValue);
        }

        pieChartData = new PieChartData(sliceValues);
        pieChartData.setHasLabels(true);
        pieChartData.setHasLabelsOnlyForSelected(false);
        pieChartData.setHasLabelsOutside(false);
        pieChartData.setHasCenterCircle(true);

        pieChartData.setSlicesSpacing(4);
        pieChartData.setCenterText1(getString(R.string.label_service_income));

        // The font asset is loaded again on every pie build.
        Typeface tf = Typeface.createFromAsset(getActivity().getApplicationContext().getAssets(), "fonts/Roboto-Light.ttf");
        pieChartData.setCenterText1Typeface(tf);

        pieChartData.setCenterText1FontSize(ChartUtils.sp2px(
                getResources().getDisplayMetrics().scaledDensity,
                (int) getResources().getDimension(R.dimen.text_size_large)));

        pieChart.setValueSelectionEnabled(true);
        pieChart.setPieChartData(pieChartData);
        // As with the columns, the details line updates only when a slice exists.
        if (!chartsByServiceId.isEmpty())
            showServiceDetails(0);
        pieChart.startDataAnimation();
    }

    /**
     * Maps the chosen DateRange to a from/to pair, hides the custom fields unless CUSTOM is
     * chosen, and then rebuilds the visible chart.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // Making Monday the first day means that setting DAY_OF_WEEK to MONDAY lands on the
        // current week's Monday.
        calendar.setFirstDayOfWeek(Calendar.MONDAY);
        Date today = calendar.getTime();

        AppUtils.DateRange duration = (AppUtils.DateRange) durationSpinner.getSelectedItem();

        customPeriodLayout.setVisibility(View.GONE);

        switch (duration) {
            // TODAY runs from 00:00:00 to 23:59:59 of today.
            case TODAY:
                filterFromDate = today.getTime();

                calendar.set(Calendar.HOUR_OF_DAY, 23);
                calendar.set(Calendar.MINUTE, 59);
                calendar.set(Calendar.SECOND, 59);
                calendar.set(Calendar.MILLISECOND, 0);
                filterToDate = calendar.getTimeInMillis();
                break;
            case YESTERDAY:
                // The calendar is still at today's midnight, so stepping back one day gives
                // yesterday's start.
                calendar.add(Calendar.DAY_OF_YEAR, -1);
                filterFromDate = calendar.getTimeInMillis();

                calendar.set(Calendar.HOUR_OF_DAY, 23);
                calendar.set(Calendar.MINUTE, 59);
                calendar.set(Calendar.SECOND, 59);
                calendar.set(Calendar.MILLISECOND, 0);
                filterToDate = calendar.getTimeInMillis();
                break;
            case THIS_WEEK:
                // With Monday as the week start, Sunday is the week's last day, so it steps back
                // six days; on a Sunday the range starts on the Monday six days earlier.
                if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
                    calendar.add(Calendar.DAY_OF_WEEK, -6);
                } else {
                    calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
                }
                filterFromDate = calendar.getTimeInMillis();

                // The end is reset to now, so THIS_WEEK ends at the end of today rather than on
                // Sunday.
                calendar.setTimeInMillis(System.currentTimeMillis());
                calendar.set(Calendar.HOUR_OF_DAY, 23);
                calendar.set(Calendar.MINUTE, 59);
                calendar.set(Calendar.SECOND, 59);
                calendar.set(Calendar.MILLISECOND, 0);
                filterToDate = calendar.getTimeInMillis();
                break;
            case LAST_WEEK:
                if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
                    calendar.add(Calendar.DAY_OF_WEEK, -6);
                } else {
                    calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
                }
                // Going back one week from this Monday gives last Monday; adding six days below
                // reaches last Sunday, which ends at 23:59:59.
                calendar.add(Calendar.WEEK_OF_MONTH, -1);
                filterFromDate = calendar.getTimeInMillis();

                calendar.add(Calendar.DAY_OF_MONTH, 6);
                calendar.set(Calendar.HOUR_OF_DAY, 23);
                calendar.set(Calendar.MINUTE, 59);
                calendar.set(Calendar.SECOND, 59);
                calendar.set(Calendar.MILLISECOND, 0);
                filterToDate = calendar.getTimeInMillis();
                break;
            case THIS_MONTH:
                // THIS_MONTH runs from midnight on the 1st to the end of today.
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                filterFromDate = calendar.getTimeInMillis();

                calendar.setTimeInMillis(System.currentTimeMillis());
                calendar.set(Calendar.HOUR_OF_DAY, 23);
                calendar.set(Calendar.MINUTE, 59);
                calendar.set(Calendar.SECOND, 59);
                calendar.set(Calendar.MILLISECOND, 0);
                filterToDate = calendar.getTimeInMillis();
                break;
            case LAST_MONTH:
                // LAST_MONTH on any day in March gives 1 February 00:00 to the last day of
                // February at 23:59:59. getActualMaximum picks 28 or 29 as the year needs.
                calendar.add(Calendar.MONTH, -1);

                calendar.set(Calendar.DAY_OF_MONTH, 1);
                filterFromDate = calendar.getTimeInMillis();

                calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
                calendar.set(Calendar.HOUR_OF_DAY, 23);
                calendar.set(Calendar.MINUTE, 59);
                calendar.set(Calendar.SECOND, 59);
                calendar.set(Calendar.MILLISECOND, 0);
                filterToDate = calendar.getTimeInMillis();
                break;
            // CUSTOM starts as today only and seeds both date fields' text and tags, so
            // setDurationDates can later read both tags.
            case CUSTOM:
                customPeriodLayout.setVisibility(View.VISIBLE);

                filterFromDate = today.getTime();

                calendar.set(Calendar.HOUR_OF_DAY, 23);
                calendar.set(Calendar.MINUTE, 59);
                calendar.set(Calendar.SECOND, 59);
                calendar.set(Calendar.MILLISECOND, 0);
                filterToDate = calendar.getTimeInMillis();

                SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy");
                fromDateEdit.setText(sdf.format((filterFromDate)));
                fromDateEdit.setTag(filterFromDate);
                toDateEdit.setText(sdf.format((filterToDate)));
                toDateEdit.setTag(filterToDate);
                break;
        }

        Calendar from = Calendar.getInstance(), to = Calendar.getInstance();
        from.setTimeInMillis(filterFromDate);
        to.setTimeInMillis(filterToDate);

        new StringBuilder().append("onItemSelected: filterFromDate => ").append(from.getTime())
                .append(" | filterToDate => ").append(to.getTime());

        // Only the chart that is currently shown is rebuilt.
        if (showPieCheckBox.isChecked()) {
            buildPieChart();
        } else {
            buildColumnChart();
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * Opens a Material date picker preselected on today, at the start of day for the from field or
     * the end of day for the to field. The chosen millis are passed to setDurationDates for that
     * same field.
     */
    public final void showDatePicker(EditText dateEdit) {
        Calendar cal = Calendar.getInstance();

        if (dateEdit.getId() == R.id.editTextChartDurationFrom) {
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
        } else if (dateEdit.getId() == R.id.editTextChartDurationTo) {
            cal.set(Calendar.HOUR_OF_DAY, 23);
            cal.set(Calendar.MINUTE, 59);
            cal.set(Calendar.SECOND, 59);
            cal.set(Calendar.MILLISECOND, 0);
        }

        MaterialDatePicker.Builder<Long> builder = MaterialDatePicker.Builder.datePicker();
        MaterialDatePicker<Long> datePicker = builder.setSelection(cal.getTimeInMillis()).build();
        datePicker.addOnPositiveButtonClickListener(selection -> setDurationDates(dateEdit, selection));

        if(getActivity() != null) {
            datePicker.show(getActivity().getSupportFragmentManager(), "ServiceIncomeChart");
        }
    }

    /**
     * The adapter lists every DateRange value in declaration order. This fragment is the selection
     * listener, so each choice runs onItemSelected.
     */
    public final void setupDurationSpinner() {
        durationSpinner.setOnItemSelectedListener(this);
        ArrayAdapter<AppUtils.DateRange> adapter = new ArrayAdapter<AppUtils.DateRange>(getActivity(),
                android.R.layout.simple_spinner_item, AppUtils.DateRange.values());
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        durationSpinner.setAdapter(adapter);
    }

    /**
     * Fills the details line for the service at a chart position; both maps must come from the
     * same build. A position with no mapped service returns with nothing changed.
     */
    public final void showServiceDetails(int position) {
        ServiceCharge service = serviceByIndex.get(position);
        if (service == null)
            return;

        selectedServiceId = service.getServiceIdValue();
        serviceNameView.setText(service.getServiceNameValue());
        // Reads the cached results from the last build, so the service must have had charges in
        // the current range.
        Double totalCharges = (Double) chartsByServiceId.get(selectedServiceId).sum("applicableCharges");
        // Shown as "label : symbol amount" with the amount in two decimals.
        totalCollectionView.setText(String.format("%s : %s %s",
                getString(R.string.label_total_income),
                RealmController.getInstance().getConfig().getDoctor().getAddress(),
                AppUtils.getTwoDecimalFormat().format(totalCharges)));
    }

    /**
     * A column index equals its serviceByIndex key, so a tap shows that column's service.
     */
    public class ColumnValueTouchListener implements ColumnChartOnValueSelectListener {
        @Override
        public void onValueSelected(int columnIndex, int subcolumnIndex, SubcolumnValue value) {
            showServiceDetails(columnIndex);
        }

        @Override
        public void onValueDeselected() {

        }
    }

    /**
     * A slice index matches its serviceByIndex key because slices were added in key order.
     */
    public class PieValueTouchListener implements PieChartOnValueSelectListener {
        @Override
        public void onValueSelected(int arcIndex, SliceValue value) {
            showServiceDetails(arcIndex);
        }

        @Override
        public void onValueDeselected() {

        }
    }
}
