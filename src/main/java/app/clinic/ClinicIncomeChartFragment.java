/*
 * Shows a column chart of invoice amounts per clinic for a chosen date range, with a leading
 * column for the all-clinics total and text totals below it. A spinner of date ranges, or two date
 * fields in custom mode, sets filterFromDate and filterToDate, and every change ends in
 * reloadChart. reloadChart queries invoices per clinic, rebuilds the columns and records which
 * clinic each column index belongs to. Tapping a column passes its index to showClinicTotals,
 * which sums the stored invoice sets and writes charged, collected and outstanding amounts through
 * updateTotals. The two maps filled by reloadChart are the shared state that showClinicTotals
 * reads, so a reload must come first.
 */
package app.clinic;

import android.content.Context;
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
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.datepicker.MaterialDatePicker;

import io.realm.RealmResults;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import lecho.lib.hellocharts.view.ColumnChartView;

import app.util.AppUtils;

import app.clinic3.Clinic;
import app.clinic3.ClinicSettings;
import app.clinic3.Invoice;

import app.data.RealmController;

import in.lanbemex.android.R;

import lecho.lib.hellocharts.listener.ColumnChartOnValueSelectListener;

import lecho.lib.hellocharts.gesture.ZoomType;

import lecho.lib.hellocharts.model.Axis;
import lecho.lib.hellocharts.model.AxisValue;
import lecho.lib.hellocharts.model.Column;
import lecho.lib.hellocharts.model.ColumnChartData;
import lecho.lib.hellocharts.model.SubcolumnValue;

import lecho.lib.hellocharts.util.ChartUtils;

public class ClinicIncomeChartFragment extends Fragment implements AdapterView.OnItemSelectedListener {

    public LinearLayout chartLayout;
    public LinearLayout customPeriodLayout;
    public TextView clinicNameView;
    public EditText fromDateEdit;
    public EditText toDateEdit;
    public TextView emptyView;
    public ColumnChartView chartView;
    public ColumnChartData chartData;
    public TextView totalChargedView;
    public TextView totalCollectionView;
    public TextView totalOutstandingView;
    public CheckBox collectionOnlyCheckBox;
    /**
     * Holds the getUploadedAt value of the clinic whose totals are shown, or 0 when the
     * all-clinics column is shown.
     */
    public long selectedClinicId = 0;
    /**
     * Millisecond bounds passed to every invoice query; the from value is set to 00:00:00.000 and
     * the to value to 23:59:59.000 of their days.
     */
    public long filterFromDate = 0, filterToDate = 0;
    public RealmResults<Clinic> clinics = null;
    /**
     * Keyed by chart column index, starting at 1, because column 0 is the all-clinics total.
     */
    public final Map<Integer, Clinic> clinicsById = new HashMap<>();
    /**
     * Keyed by the clinic's getUploadedAt value and holds only clinics that had at least one
     * invoice in the range.
     */
    public final Map<Long, RealmResults<Invoice>> incomeByClinic = new HashMap<>();

    public Spinner durationSpinner;
    /**
     * Picks which invoice field feeds the chart bars; the text totals always show both fields
     * whatever this is.
     */
    public boolean collectionOnly = true;

    public static String getTitle(Context context){
        return context.getString(R.string.title_clinic_income);
    }

    private void onFromDateClick(View view){
        this.showDatePicker((EditText)view);
    }

    private void onFromDateFocusChange(View view, boolean hasFocus){

        if (!hasFocus) {
            return;
        }

        this.showDatePicker((EditText)view);

    }

    private void onToDateClick(View view){
        this.showDatePicker((EditText)view);
    }

    private void onToDateFocusChange(View view, boolean hasFocus){

        if (!hasFocus) {
            return;
        }

        this.showDatePicker((EditText)view);

    }

    private void onCollectionOnlyToggled(View view){
        this.collectionOnly = ((CheckBox)view).isChecked();
        reloadChart();
    }

    /**
     * Opens the picker preset to today, with the time set to the start or end of the day depending
     * on which field was tapped. The field's id decides the bound, so the same method serves both
     * fields.
     */
    public final void showDatePicker(EditText textView){

        Calendar today = Calendar.getInstance();

        if(textView.getId() == R.id.editTextChartDurationFrom){
            today.set(Calendar.HOUR_OF_DAY, 0);
            today.set(Calendar.MINUTE, 0);
            today.set(Calendar.SECOND, 0);
            today.set(Calendar.MILLISECOND, 0);
        } else if(textView.getId() == R.id.editTextChartDurationTo){
            today.set(Calendar.HOUR_OF_DAY, 23);
            today.set(Calendar.MINUTE, 59);
            today.set(Calendar.SECOND, 59);
            today.set(Calendar.MILLISECOND, 0);
        }

        MaterialDatePicker.Builder<Long> builder = MaterialDatePicker.Builder.datePicker().setSelection(today.getTimeInMillis());
        MaterialDatePicker<Long> picker = builder.build();

        // The field is captured here so the picked day is written back to the field that opened
        // the picker.
        picker.addOnPositiveButtonClickListener(selection -> {
            onDatePicked(textView, selection);
        });

        // The picker is only shown while the fragment is attached to an activity; otherwise the
        // tap does nothing.
        FragmentActivity activity = this.getActivity();
        if(activity != null){
            picker.show(activity.getSupportFragmentManager(), "ClinicIncomeChart");
        }
    }

    /**
     * Snaps the picked day to 00:00:00 for the from field or 23:59:59 for the to field, then shows
     * it as text and keeps the millis in the view tag.
     */
    private void onDatePicked(EditText textView, Long selection){

        Calendar utcCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        utcCalendar.setTimeInMillis(selection);
        Calendar myCalendar = Calendar.getInstance();
        myCalendar.clear();
        myCalendar.set(utcCalendar.get(Calendar.YEAR), utcCalendar.get(Calendar.MONTH), utcCalendar.get(Calendar.DAY_OF_MONTH));

        if(textView.getId() == R.id.editTextChartDurationFrom){
            myCalendar.set(Calendar.HOUR_OF_DAY, 0);
            myCalendar.set(Calendar.MINUTE, 0);
            myCalendar.set(Calendar.SECOND, 0);
            myCalendar.set(Calendar.MILLISECOND, 0);
        } else if(textView.getId() == R.id.editTextChartDurationTo){
            myCalendar.set(Calendar.HOUR_OF_DAY, 23);
            myCalendar.set(Calendar.MINUTE, 59);
            myCalendar.set(Calendar.SECOND, 59);
            myCalendar.set(Calendar.MILLISECOND, 0);
        }

        String myFormat = "dd-MMM-yyyy";
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat);

        String dateString;
        dateString = sdf.format(myCalendar.getTime());
        textView.setText(dateString);
        // The tag, not the text, is the value read back below, so the display format can change
        // without affecting filtering.
        textView.setTag(myCalendar.getTimeInMillis());


        // Both tags must already hold a Long; the CUSTOM branch of onItemSelected fills them
        // before the custom fields become visible.
        this.filterFromDate = (long)this.fromDateEdit.getTag();
        this.filterToDate = (long)this.toDateEdit.getTag();
        // A reversed range only produces a warning; the chart is still reloaded with the reversed
        // bounds.
        if(this.filterToDate < this.filterFromDate){
            Toast.makeText(this.getActivity(), this.getString(R.string.msg_invalid_date_range), Toast.LENGTH_SHORT).show();;
        }
        reloadChart();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views are bound before setupSpinner, because selecting a range writes to these views and
        // reloads the chart.
        final View view = inflater.inflate(R.layout.fragment_clinic_income_chart, container, false);
        this.chartLayout = view.findViewById(R.id.layoutIncomeChart);
        this.customPeriodLayout = view.findViewById(R.id.layoutCustomChartPeriod);
        this.emptyView = view.findViewById(R.id.chartEmptyView);
        this.clinicNameView = (TextView) view.findViewById(R.id.textViewClinicName);
        this.totalChargedView = (TextView) view.findViewById(R.id.textViewTotalCharged);
        this.totalCollectionView = (TextView) view.findViewById(R.id.textViewTotalCollection);
        this.totalOutstandingView = (TextView) view.findViewById(R.id.textViewTotalOutstanding);
        this.chartView = (ColumnChartView) view.findViewById(R.id.columnChartUsage);
        this.fromDateEdit = (EditText) view.findViewById(R.id.editTextChartDurationFrom);
        this.fromDateEdit.setOnClickListener(v -> onFromDateClick(v));
        this.fromDateEdit.setOnFocusChangeListener((v, hasFocus) -> onFromDateFocusChange(v, hasFocus));
        this.toDateEdit = (EditText) view.findViewById(R.id.editTextChartDurationTo);
        this.toDateEdit.setOnClickListener(v -> onToDateClick(v));
        this.toDateEdit.setOnFocusChangeListener((v, hasFocus) -> onToDateFocusChange(v, hasFocus));
        this.durationSpinner = view.findViewById(R.id.spinnerReportDuration);

        this.collectionOnlyCheckBox = view.findViewById(R.id.checkBoxCollectionOnly);
        this.collectionOnlyCheckBox.setOnClickListener(v -> onCollectionOnlyToggled(v));

        RealmController.getInstance().getRealm();
        clinics = RealmController.getInstance().getAllClinics();
        // Setting the adapter with this fragment as listener makes the spinner report its initial
        // selection after layout, and that first onItemSelected call is what first fills the
        // chart.
        setupSpinner();

        return view;
    }

    /**
     * Rebuilds the whole chart from the current date bounds and collectionOnly flag; nothing from
     * an earlier build is kept.
     */
    public final void reloadChart(){

        // Both maps are cleared first so that a clinic with invoices in an earlier range cannot be
        // tapped into stale totals.
        clinicsById.clear();
        incomeByClinic.clear();
        // Zeroes the text totals up front; they are filled again at the end only if some clinic
        // has invoices.
        updateTotals(0,0,0);

        // With no clinic list loaded, only the zeroed totals are shown and the chart keeps
        // whatever it showed before.
        if(clinics == null){
            return;
        }

        int i = 0;
        double totalIncome = 0.0;

        List<AxisValue> axisValues = new ArrayList<>();

        List<Column> columns = new ArrayList<>();

        for (Clinic clinic : clinics) {

            // Column 0 holds the all-clinics total, so clinic columns start at 1
            // and the index only advances for clinics that get a column.
            int columnIndex = i + 1;
            // Example: clinics A with 3 invoices, B with none, C with 2. A takes key 1 and i
            // becomes 1, B takes key 2 but gets no column, then C overwrites key 2. The columns
            // end up as total, A, C, matching keys 0, 1, 2.
            clinicsById.put(columnIndex, clinic);

            RealmResults<Invoice> invoices = RealmController.getInstance().
                    getBillsForClinic(clinic.getUploadedAt(),
                                      filterFromDate,
                                      filterToDate);

            new StringBuilder().append(i).append(" > Clinic : ").append(clinic.getDisplayName()).append(" => ").append(invoices.size());
            // Clinics with no invoices in the range get neither a column nor an axis label.
            if (invoices.size() > 0) {

                incomeByClinic.put(clinic.getUploadedAt(), invoices);

                String clinicName = clinic.getDisplayName();
                // Names longer than 15 characters are cut to 14 plus an ellipsis. Example: a
                // 20-character name becomes a 17-character label.
                if (clinicName.length() > 15) {
                    clinicName = clinicName.substring(0, 14) + "...";
                }

                double income;
                if (collectionOnly) {
                    income = (Double)invoices.sum("paidAmount");
                } else {
                    income = (Double)invoices.sum("currentTotal");
                }
                // Sums the same field that drives the bars, so the total column matches the
                // visible clinic columns.
                totalIncome = totalIncome + income;

                new StringBuilder().append(i).append(" > ADDED Clinic : ").append(clinicName).append(" ").append(income);

                List<SubcolumnValue> values = new ArrayList<>();
                // The loop runs once, so each column has a single subcolumn. Its colour depends
                // only on the first two characters of the shown name, so clinics sharing that
                // prefix share a colour.
                for (int k = 0; k < 1; ++k) {
                    values.add(new SubcolumnValue((float) income, AppUtils.getColorForName(clinicName.substring(0, Math.min(2, clinicName.length())))));
                }

                // The axis label carries the same index the clinic was stored under in
                // clinicsById.
                axisValues.add(new AxisValue(columnIndex).setLabel(clinicName));

                Column column = new Column(values);
                column.setHasLabels(true);
                column.setHasLabelsOnlyForSelected(false);
                columns.add(column);
                // i only advances here, so the next clinic with invoices takes the following
                // column index.
                i = columnIndex;
            }
        }

        // The total column is added whenever at least one clinic column exists.
        if(!columns.isEmpty()) {
            List<SubcolumnValue> totalValues = new ArrayList<>();
            totalValues.add(new SubcolumnValue((float) totalIncome, ChartUtils.pickColor()));
            axisValues.add(new AxisValue(0).setLabel(this.getString(R.string.label_all_clinics)));
            Column totalColumn = new Column(totalValues);
            totalColumn.setHasLabels(true);
            totalColumn.setHasLabelsOnlyForSelected(false);
            // Inserting at position 0 shifts the clinic columns to indices 1 and up, which matches
            // their keys in clinicsById.
            columns.add(0, totalColumn);
        }

        this.chartLayout.setVisibility(View.VISIBLE);
        this.emptyView.setVisibility(View.GONE);
        // Create Axes
        Axis axisX = new Axis(axisValues);
        axisX.setHasLines(true);
        axisX.setMaxLabelChars(5);
        axisX.setTextColor(ChartUtils.COLOR_BLUE);
        axisX.setName(getString(R.string.label_clinics));
        Axis axisY = new Axis();
        axisY.setHasLines(true);
        axisY.setMaxLabelChars(6);
        axisY.setTextColor(ChartUtils.COLOR_BLUE);
        // The y-axis title takes the currency from the doctor record in the stored settings.
        axisY.setName(String.format("%s (%s)", this.getString(R.string.label_total_income),
                              RealmController.getInstance().getConfig().findDoctor().getAddress()));
        chartData =  new ColumnChartData(columns);
        chartData.setAxisXBottom(axisX);
        chartData.setAxisYLeft(axisY);

        chartView.setColumnChartData(chartData);
        chartView.setOnValueTouchListener(new ValueTouchListener());
        chartView.setValueSelectionEnabled(true);
        chartView.setZoomType(ZoomType.HORIZONTAL);
        chartView.startDataAnimation(2000L);

        // Shows the all-clinics figures after every reload that found invoices; otherwise the
        // zeros written at the start stay.
        if(!incomeByClinic.isEmpty()) {
            showClinicTotals(0);
        }
    }

    /**
     * Position 0 sums every stored invoice set; any other position is a column index looked up in
     * clinicsById. Example: charged 500 and collected 300 give outstanding 200.
     */
    public final void showClinicTotals(int position){

        double totalCharged = 0.0, totalCollection = 0.0, totalOutstanding = 0.0;

        if(position == 0){
            this.selectedClinicId = 0L;
            clinicNameView.setText(this.getString(R.string.label_all_clinics));
            for(Map.Entry<Long, RealmResults<Invoice>> entry : incomeByClinic.entrySet()){
                RealmResults<Invoice> invoices = entry.getValue();
                totalCharged = totalCharged + (Double)invoices.sum("currentTotal");
                totalCollection = totalCollection + (Double)invoices.sum("paidAmount");
            }
        } else {
            // The position must be a key written by the last reloadChart, or the lookups below
            // return null.
            Clinic selectedClinic = clinicsById.get(position);
            this.selectedClinicId = selectedClinic.getUploadedAt();
            clinicNameView.setText(selectedClinic.getDisplayName());
            RealmResults<Invoice> invoices = incomeByClinic.get(this.selectedClinicId);
            totalCharged = (Double)invoices.sum("currentTotal");
            totalCollection = (Double)invoices.sum("paidAmount");
        }

        // Outstanding is the absolute difference, so overpayment also shows as a positive amount.
        // Example: charged 500 and collected 600 give 100.
        if(totalCharged > totalCollection) {
            totalOutstanding = totalCharged - totalCollection;
        } else {
            totalOutstanding = totalCollection - totalCharged;
        }

        updateTotals(totalCharged, totalCollection, totalOutstanding);
    }

    /**
     * Passes the touched column index on to showClinicTotals; the subcolumn and value are ignored
     * because each column has a single subcolumn.
     */
    public class ValueTouchListener implements ColumnChartOnValueSelectListener {


        public ValueTouchListener() {
        }

        @Override
        public void onValueSelected(int columnIndex, int subcolumnIndex, SubcolumnValue value) {
            onClinicSelected(ClinicIncomeChartFragment.this, columnIndex);
        }

        @Override
        public void onValueDeselected() {
            // Do nothing ...
        }
    }

    public static void onClinicSelected(ClinicIncomeChartFragment f, int position){
        f.showClinicTotals(position);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

        Calendar cal = Calendar.getInstance(TimeZone.getDefault());
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        // A Monday week start is what the week branches count from.
        cal.setFirstDayOfWeek(Calendar.MONDAY);

        Date today = cal.getTime();


        // The range is read from the spinner itself, so position and id are not used.
        AppUtils.DateRange selectedRange = (AppUtils.DateRange) durationSpinner.getSelectedItem();
        // The custom date fields are hidden for every range except CUSTOM.
        customPeriodLayout.setVisibility(View.GONE);
        switch (selectedRange){
            case TODAY:
                filterFromDate = today.getTime();
                cal.set(Calendar.HOUR_OF_DAY, 23);
                cal.set(Calendar.MINUTE, 59);
                cal.set(Calendar.SECOND, 59);
                cal.set(Calendar.MILLISECOND, 0);
                filterToDate = cal.getTimeInMillis();
                break;
            case YESTERDAY:
                cal.add(Calendar.DAY_OF_YEAR, -1);
                filterFromDate = cal.getTimeInMillis();
                cal.set(Calendar.HOUR_OF_DAY, 23);
                cal.set(Calendar.MINUTE, 59);
                cal.set(Calendar.SECOND, 59);
                cal.set(Calendar.MILLISECOND, 0);
                filterToDate = cal.getTimeInMillis();
                break;
            case THIS_WEEK:
                // A Sunday is treated as the last day of the week, so it steps back 6 days to its
                // Monday. Example: on a Wednesday the range runs from that week's Monday to today.
                if( cal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY){
                    cal.add(Calendar.DAY_OF_WEEK, -6);
                } else {
                    cal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
                }
                filterFromDate = cal.getTimeInMillis();
                // The to bound restarts from the current time because the Calendar was moved back
                // to Monday above.
                cal.setTimeInMillis(System.currentTimeMillis());
                cal.set(Calendar.HOUR_OF_DAY, 23);
                cal.set(Calendar.MINUTE, 59);
                cal.set(Calendar.SECOND, 59);
                cal.set(Calendar.MILLISECOND, 0);
                filterToDate = cal.getTimeInMillis();
                break;
            case LAST_WEEK:
                if( cal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY){
                    cal.add(Calendar.DAY_OF_WEEK, -6);
                } else {
                    cal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
                }
                // Moves from this week's Monday to the Monday before, and adding 6 days below
                // gives that week's Sunday.
                cal.add(Calendar.WEEK_OF_MONTH, -1);
                filterFromDate = cal.getTimeInMillis();
                cal.add(Calendar.DATE, 6);
                cal.set(Calendar.HOUR_OF_DAY, 23);
                cal.set(Calendar.MINUTE, 59);
                cal.set(Calendar.SECOND, 59);
                cal.set(Calendar.MILLISECOND, 0);
                filterToDate = cal.getTimeInMillis();
                break;
            case THIS_MONTH:
                cal.set(Calendar.DAY_OF_MONTH, 1);
                filterFromDate = cal.getTimeInMillis();
                cal.setTimeInMillis(System.currentTimeMillis());
                cal.set(Calendar.HOUR_OF_DAY, 23);
                cal.set(Calendar.MINUTE, 59);
                cal.set(Calendar.SECOND, 59);
                cal.set(Calendar.MILLISECOND, 0);
                filterToDate = cal.getTimeInMillis();
                break;
            case LAST_MONTH:
                // Example: run in March, the range is 1 March minus one month, that is 1 February
                // 00:00, up to the last day of February at 23:59:59. getActualMaximum gives 28 or
                // 29 for that February.
                cal.add(Calendar.MONTH, -1);
                cal.set(Calendar.DAY_OF_MONTH, 1);
                filterFromDate = cal.getTimeInMillis();
                cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
                cal.set(Calendar.HOUR_OF_DAY, 23);
                cal.set(Calendar.MINUTE, 59);
                cal.set(Calendar.SECOND, 59);
                cal.set(Calendar.MILLISECOND, 0);
                filterToDate = cal.getTimeInMillis();
                break;
            // CUSTOM starts as today only and fills both fields and their tags, which onDatePicked
            // later reads back.
            case CUSTOM:
                customPeriodLayout.setVisibility(View.VISIBLE);
                filterFromDate = today.getTime();
                cal.set(Calendar.HOUR_OF_DAY, 23);
                cal.set(Calendar.MINUTE, 59);
                cal.set(Calendar.SECOND, 59);
                cal.set(Calendar.MILLISECOND, 0);
                filterToDate = cal.getTimeInMillis();
                String myFormat = "dd-MMM-yyyy";
                SimpleDateFormat sdf = new SimpleDateFormat(myFormat);
                this.fromDateEdit.setText(sdf.format(filterFromDate));
                this.fromDateEdit.setTag(filterFromDate);
                this.toDateEdit.setText(sdf.format(filterToDate));
                this.toDateEdit.setTag(filterToDate);
                break;
        }

        Calendar from = Calendar.getInstance();
        from.setTimeInMillis(filterFromDate);
        Calendar to = Calendar.getInstance();
        to.setTimeInMillis(filterToDate);
        new StringBuilder().append("onItemSelected: filterFromDate => ").append(from.getTime())
                .append(" | filterToDate => ").append(to.getTime());

        // Every branch leaves both bounds set before the reload.
        reloadChart();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * The adapter holds the DateRange constants, so each row's label is the constant's toString,
     * and onItemSelected casts the selected item back to DateRange.
     */
    public final void setupSpinner() {
        durationSpinner.setOnItemSelectedListener(this);
        FragmentActivity activity = this.getActivity();
        ArrayAdapter adapter = new ArrayAdapter(activity,
                                                android.R.layout.simple_spinner_item,
                                                AppUtils.DateRange.values());
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        durationSpinner.setAdapter(adapter);
    }

    /**
     * Each line is written as label, currency and the amount with two decimals, using the same
     * currency lookup as the y-axis title.
     */
    public final void updateTotals(double totalCharged, double totalCollection, double totalOutstanding){

        ClinicSettings clinicSettings = RealmController.getInstance().getConfig();

        String message = String.format("%s : %s %s",
                                this.getString(R.string.label_total_charged),
                                clinicSettings.findDoctor().getAddress(),
                                AppUtils.getTwoDecimalFormat().format(totalCharged));

        this.totalChargedView.setText(message);

        message = String.format("%s : %s %s",
                                this.getString(R.string.label_total_income),
                                clinicSettings.findDoctor().getAddress(),
                                AppUtils.getTwoDecimalFormat().format(totalCollection));

        this.totalCollectionView.setText(message);

        message = String.format("%s : %s %s",
                                this.getString(R.string.label_total_outstanding),
                                clinicSettings.findDoctor().getAddress(),
                                AppUtils.getTwoDecimalFormat().format(totalOutstanding));

        this.totalOutstandingView.setText(message);

    }
}
