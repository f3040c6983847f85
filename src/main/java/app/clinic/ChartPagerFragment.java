/*
 * Shows charts in a vertical pager. onCreateView inflates the layout and gives the
 * VerticalViewPager an adapter from createChartAdapter. onActivityResult passes every result on to
 * the superclass, and for request code 103 it first runs checkPremiumStatus.
 */
package app.clinic;

import app.base.BaseFragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.adapter.TabPagerAdapter;
import in.lanbemex.android.R;
import in.lanbemex.android.helper.VerticalViewPager;

public class ChartPagerFragment extends BaseFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_chart_pager, container, false);

        VerticalViewPager chartPager = view.findViewById(R.id.chartPager);
        chartPager.setAdapter(createChartAdapter());
        return view;
    }

    public final androidx.viewpager.widget.PagerAdapter createChartAdapter(){
        // Using getChildFragmentManager rather than the activity's manager ties the page fragments
        // to this fragment's own lifecycle, so they are torn down along with it.
        TabPagerAdapter chartAdapter = new TabPagerAdapter(getActivity(), getChildFragmentManager());
        return chartAdapter;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 103 calls checkPremiumStatus() before the superclass sees the result. Other codes go
        // straight to super.
        if (requestCode == 103) {
            checkPremiumStatus();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


}
