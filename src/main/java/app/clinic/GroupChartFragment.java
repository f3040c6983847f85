/*
 * Draws a column chart of patient counts per group and lets the user text every patient in the
 * selected group. loadGroups reads all groups from RealmController, keeps those that have
 * patients, and fills two maps: chart column index to group, and group local id to its patients. A
 * column tap or the initial load calls showGroup, which records selectedGroupId and updates the
 * name and total labels. The send button reads that id, joins the group's mobile numbers into
 * phoneNumbers and sends them, first asking for confirmation when some patients have no mobile
 * number.
 */
package app.clinic;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.clinic3.Patient;
import app.clinic3.Specialty;

import app.data.RealmController;

import app.util.AppUtils;

import in.lanbemex.android.R;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import lecho.lib.hellocharts.view.ColumnChartView;

import lecho.lib.hellocharts.model.AxisValue;
import lecho.lib.hellocharts.model.SubcolumnValue;

public class GroupChartFragment extends Fragment {
    public lecho.lib.hellocharts.model.ColumnChartData chartData;
    /**
     * Tallest column seen in the latest loadGroups pass; reset to 0 at the start of each pass.
     */
    public double maxGroupSize =0;
    public LinearLayout chartLayout;
    public TextView emptyView,groupNameView,totalPatientsView;
    public ColumnChartView chartView;
    /**
     * Chart column index to group; ChartValueListener and showGroup use this to turn a tapped
     * column back into a group.
     */
    public final Map<Integer, Specialty> groupsByIndex = new HashMap<>();
    /**
     * Group local id to that group's patients, holding only groups with at least one patient; an
     * empty map means the chart is hidden.
     */
    public final Map<Long, RealmResults<Patient>> patientsByGroup = new HashMap<>();
    public Realm groups;
    /**
     * 0 means no group chosen yet; onSendClicked does nothing unless this is above 0.
     */
    public long selectedGroupId = 0;
    public Button sendSmsButton;
    /**
     * Filled by onSendClicked and read later by confirmSend when the user accepts the dialog.
     */
    public String phoneNumbers;

    public static String getTitle(Context ctx) {
        return ctx.getString(R.string.title_group_chart);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_group_chart, container, false);
        chartLayout = view.findViewById(R.id.layoutGroupChart);
        emptyView = view.findViewById(R.id.chartEmptyView);
        groupNameView = view.findViewById(R.id.textViewGroupName);
        totalPatientsView = view.findViewById(R.id.textViewTotalPatients);
        chartView = view.findViewById(R.id.columnChartUsage);
        groups=RealmController.getInstance().getRealm();
        loadGroups();

        sendSmsButton=view.findViewById(R.id.btnSendGroupSMS);
        sendSmsButton.setOnClickListener(this::onSendClicked);
        // Hint over the chart; the singleUse key lets the showcase library show it once only.
        new uk.co.deanwild.materialshowcaseview.MaterialShowcaseView.Builder(getActivity()).setTarget(chartView)
                .setDismissText(getString(R.string.action_got_it))
                .setContentText(getString(R.string.hint_scroll_chart))
                .setDelay(1000)
                .singleUse("SCROLL_CHART")
                .setDismissOnTouch(true)
                .show();

        getActivity().setTitle(getActivity().getApplicationContext().getString(R.string.nav_view_charts));
        return view;
    }

    /**
     * Rebuilds both maps and the chart data from scratch, so it can be called again after group
     * data changes.
     */
    public final void loadGroups() {
        RealmResults<Specialty> groupList = RealmController.getInstance().getGroups();
        groupsByIndex.clear();
        patientsByGroup.clear();
        maxGroupSize = 0;

        List<AxisValue> axisValues = new ArrayList<>();
        int groupIndex = 0;
        List<lecho.lib.hellocharts.model.Column> columns = new ArrayList<>();
        for (Specialty group : groupList) {
            // Stored before the empty check; because groupIndex only advances for groups with
            // patients, an empty group's entry is replaced by the next group put at the same
            // index.
            groupsByIndex.put(groupIndex, group);
            RealmResults<Patient> patients = RealmController.getInstance().getPatientsInGroup(group.getLocalId());
            // summary text, built but not used
            new StringBuilder().append(groupIndex).append(" > GROUP : ").append(group.getName()).append(" ").append(patients.size());
            if (patients.size() <= 0) {
                continue;
            }
            patientsByGroup.put(group.getLocalId(), patients);
            if (maxGroupSize < patients.size())
                maxGroupSize = patients.size();
            String groupName = group.getName();
            // Long names are cut so labels fit: a 14-character name keeps its first 9 characters
            // plus "...", giving 12.
            if (groupName.length() > 10)
                groupName = groupName.substring(0, 9) + "...";
            new StringBuilder().append(groupIndex).append(" > ADDED GROUP : ").append(groupName).append(" ").append(patients.size());
            List<SubcolumnValue> subcolumnValueList = new ArrayList<>();
            // Runs once, so each column has one subcolumn whose height is the patient count,
            // colored from the first two characters of the shortened name.
            for (int j = 0; j < 1; ++j) {
                subcolumnValueList.add(
                        new SubcolumnValue(patients.size(), AppUtils.getColorForName(groupName.substring(0, Math.min(2, groupName.length()))))
                );
            }
            // The axis value uses the same index as the column's position, so each label sits
            // under its own column.
            axisValues.add(new AxisValue(groupIndex).setLabel(groupName));
            lecho.lib.hellocharts.model.Column column = new lecho.lib.hellocharts.model.Column(subcolumnValueList);
            column.setHasLabels(true);
            column.setHasLabelsOnlyForSelected(false);
            columns.add(column);
            groupIndex++;
        }
        // No group with patients: show the empty view and skip building axes and chart data.
        if (patientsByGroup.isEmpty()) {
            chartLayout.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
            return;
        } else {
            chartLayout.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }
        lecho.lib.hellocharts.model.Axis axisX = new lecho.lib.hellocharts.model.Axis(axisValues);
        axisX.setHasLines(true);
        axisX.setMaxLabelChars(5);
        int color = lecho.lib.hellocharts.util.ChartUtils.COLOR_BLUE;
        axisX.setTextColor(color);
        axisX.setName(getString(R.string.label_patient_groups));
        lecho.lib.hellocharts.model.Axis axisY = new lecho.lib.hellocharts.model.Axis();  //Y axis
        axisY.setHasLines(true);
        axisY.setMaxLabelChars(4);
        axisY.setTextColor(color);
        axisY.setName(getString(R.string.label_patient_count));
        chartData = new lecho.lib.hellocharts.model.ColumnChartData(columns);
        chartData.setAxisXBottom(axisX);
        chartData.setAxisYLeft(axisY);
        chartView.setColumnChartData(chartData);
        chartView.setOnValueTouchListener(new ChartValueListener());
        chartView.setValueSelectionEnabled(true);
        chartView.setZoomType(lecho.lib.hellocharts.gesture.ZoomType.HORIZONTAL);
        chartView.startDataAnimation(2000);
        // Selects column 0 so the labels show a group before any tap.
        showGroup(0);//show the first group
    }

    /**
     * Looks up the group by column index, remembers its id for sending, and shows its name and
     * patient count.
     */
    public final void showGroup(int groupIndex) {
        Specialty selectedGroup= groupsByIndex.get(groupIndex);
        selectedGroupId = selectedGroup.getLocalId();
        groupNameView.setText(String.format(Locale.getDefault(), "%s: %s", getString(R.string.label_group_name), selectedGroup.getName()));
        RealmResults<Patient> patients=patientsByGroup.get(selectedGroupId);
        totalPatientsView.setText(String.format(Locale.getDefault(), "%s: %d", getString(R.string.label_total_patients), patients.size()));
    }

    /**
     * Numbers are joined with a trailing ";" each; a mobile number of "0" means none and the
     * patient's name goes into a comma-separated list instead. For numbers "111", "0", "222" this
     * gives phoneNumbers "111;222;" and one name in the list.
     */
    private void onSendClicked(View view) {
        if (selectedGroupId > 0 && !patientsByGroup.isEmpty()) {
            RealmResults<Patient> patients = patientsByGroup.get(selectedGroupId);
            if(patients==null)
                return;
            phoneNumbers = "";
            String patientsWithoutMobile = "";
            for (Patient patient : patients) {
                if (patient.getMobileNumber().equalsIgnoreCase("0")) {
                    if (patientsWithoutMobile.length() == 0)
                        patientsWithoutMobile = patient.getPatientName();
                    else patientsWithoutMobile = patientsWithoutMobile + ", " + patient.getPatientName();
                    continue;
                } else {
                    phoneNumbers = phoneNumbers + patient.getMobileNumber() + ";";
                }
            }
            // Some patients lack a number: list them and send to the rest only if the user presses
            // OK.
            if (patientsWithoutMobile.length() > 0) {
                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity());
                builder.setTitle(getString(R.string.title_lanbemex_for_android));
                builder.setIcon(R.mipmap.ic_launcher);
                String msg = getString(R.string.msg_no_patients_with_mobile_no);
                builder.setMessage(msg + "- " + patientsWithoutMobile);
                builder.setCancelable(false);
                builder.setPositiveButton(getString(R.string.action_ok), this::confirmSend);
                builder.setNegativeButton(getString(R.string.action_cancel), null);
                builder.show();
            }
            else {
                // Every patient had a number, so send at once without a dialog.
                AppUtils.sendSms("", phoneNumbers);
            }
        }
    }

    /**
     * Dialog OK handler; skips sending when no patient in the group had a number.
     */
    private void confirmSend(DialogInterface dialogInterface, int i) {
        if (phoneNumbers.isEmpty())
            return;
        AppUtils.sendSms("", phoneNumbers);
    }

    /**
     * Touch chart listener, chart value selected callback.
     */
    public class ChartValueListener implements lecho.lib.hellocharts.listener.ColumnChartOnValueSelectListener {
        @Override
        public void onValueSelected(int columnIndex,int subColumnIndex, SubcolumnValue value) {
            // Column index equals the groupsByIndex key, since columns were added in index order.
            showGroup(columnIndex);
        }

        @Override
        public void onValueDeselected() {
        }
    }

}
