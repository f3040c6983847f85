/*
 * Lists the patients due for follow-up on one date, read as an int from the arguments under
 * "FOLLOWUP_DATE_INT", using RealmController queries for that date. For doctors, the counter shows
 * how many of the day's visits have a scheduled time, and tapping a row opens the patient's visit
 * screen. For receptionists, the SMS counter views are hidden and tapping a row dials the patient.
 * When no visits match, the list is hidden and an empty view shows the formatted date. Without
 * arguments, the inflated layout is returned unfilled.
 */
package app.clinic;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.FollowUpListAdapter;

import app.clinic3.Patient;
import app.clinic3.Visit;

import app.data.RealmController;

import app.util.AppUtils;

import in.lanbemex.android.PatientVisitActivity;
import in.lanbemex.android.R;

import io.realm.RealmResults;

import java.util.Locale;

public class FollowUpFragment extends Fragment {

    public FollowUpFragment() {
        // Required empty public constructor
    }

    /**
     * Starts PatientVisitActivity with the patient's getUpdatedAtValue() placed in the extras
     * under the "PatientId" key.
     */
    private void openPatientVisit(Patient selectedItem) {

        // Show Patient
        Intent intent = new Intent(getActivity(), PatientVisitActivity.class);
        Bundle bundle = new Bundle();
        bundle.putLong("PatientId", selectedItem.getUpdatedAtValue());
        intent.putExtras(bundle);
        this.startActivity(intent);

    }

    /**
     * Dials only when the device reports the telephony feature; otherwise it shows a toast and
     * does nothing else.
     */
    private void callPatient(Patient selectedItem) {
        if (AppUtils.hasSystemFeature(getContext(), PackageManager.FEATURE_TELEPHONY)) {

            // A stored mobile number of "0" is treated as missing, so a toast naming the patient
            // is shown and no call is placed.
            if (selectedItem.getMobileNumber().equalsIgnoreCase("0")) {
                Toast.makeText(getContext(), getContext().getString(R.string.msg_mobile_number_missing) + " " + selectedItem.getPatientName(), Toast.LENGTH_SHORT).show();
                return;
            }

            AppUtils.dialNumber(selectedItem.getMobileNumber());

        } else {
            Toast.makeText(getContext(), getContext().getString(R.string.msg_telephony_feature_missing), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_follow_up, container, false);

        RecyclerView recyclerView = rootView.findViewById(R.id.followupPatientList);

        TextView smsSentCount = rootView.findViewById(R.id.textViewSMSSentCount);
        TextView smsReminders = rootView.findViewById(R.id.textViewSMSRemindersForFollowup);
        TextView smsSentSeparator = rootView.findViewById(R.id.textViewSMSSentSeparator);

        TextView textNoMessage = rootView.findViewById(R.id.textNoFollowupMessage);


        final Bundle args = this.getArguments();
        if (args == null) {
            return rootView;
        }

        // Bundle.getInt returns 0 when the key is absent, so arguments without this key query
        // follow-ups for date 0.
        final int followUpDate = args.getInt("FOLLOWUP_DATE_INT");

        RealmResults<Visit> visits = RealmController.getInstance().getFollowUpsByDate(null, followUpDate);
        // A null or empty result skips this block and falls through to the empty-state setup
        // below.
        if (visits != null && !visits.isEmpty()) {

            if (AppUtils.isDoctor()) {
                int remindersSentCount = 0;
                // Runs the same date query again and counts visits with a non-null
                // getScheduledAt(); for example, 5 visits of which 3 have a scheduled time display
                // "3".
                for (Visit visit : RealmController.getInstance().getFollowUpsByDate(null,
                        followUpDate)) {
                    if (visit.getScheduledAt() != null){
                        remindersSentCount++;
                    }
                }
                smsSentCount.setText(String.format(Locale.getDefault(), "%d", remindersSentCount));

            } else if (AppUtils.isReceptionist()) {

                smsReminders.setVisibility(View.GONE);
                smsSentCount.setVisibility(View.GONE);
                smsSentSeparator.setVisibility(View.GONE);
            }

            // List rows come from getFollowUpPatientsByDate, a separate query from the visits
            // counted above. The row-click callback depends on the role, and a user who is neither
            // doctor nor receptionist gets no adapter.
            if (AppUtils.isDoctor()) {

                recyclerView.setAdapter(new FollowUpListAdapter(RealmController.getInstance().getFollowUpPatientsByDate(null, followUpDate), selectedItem -> openPatientVisit(selectedItem)));

            } else if (AppUtils.isReceptionist()) {

                recyclerView.setAdapter(new FollowUpListAdapter(RealmController.getInstance().getFollowUpPatientsByDate(null, followUpDate), selectedItem -> callPatient(selectedItem)));
            }

            return rootView;
        }

        // The empty state shows the requested date, formatted through AppUtils.formatIntDate.
        LinearLayout linearLayout = rootView.findViewById(R.id.layoutFollowupEmptyView);
        // Only the list and the empty layout are toggled here; the SMS counter views keep their
        // layout defaults in the empty case.
        recyclerView.setVisibility(View.GONE);
        linearLayout.setVisibility(View.VISIBLE);

        final String text = String.format(this.getString(R.string.text_empty_follow_up), AppUtils.formatIntDate(followUpDate));
        textNoMessage.setText(text);

        return rootView;
    }

}
