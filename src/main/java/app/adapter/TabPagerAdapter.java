/*
 * Supplies three chart tabs to a pager: position 0 shows clinic income, position 1 the group chart
 * and position 2 service income. Each page title comes from the matching fragment's static
 * getTitle, using the stored context. getCount is fixed at 3, so the default branches apply only
 * to positions outside 0 to 2.
 */
package app.adapter;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import app.clinic.ClinicIncomeChartFragment;
import app.clinic.GroupChartFragment;
import app.clinic.ServiceIncomeChartFragment;

public class TabPagerAdapter extends FragmentPagerAdapter {
    public final Context context;

    public TabPagerAdapter(Context context, FragmentManager fm) {
        super(fm);

        this.context = context;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment = null;

        switch (position) {
            case 0:
                fragment = new ClinicIncomeChartFragment();
                break;
            case 1:
                fragment = new GroupChartFragment();
                break;
            case 2:
                fragment = new ServiceIncomeChartFragment();
                break;
            // Positions outside 0 to 2 fall back to the group chart.
            default:
                fragment = new GroupChartFragment();
                break;
        }

        return fragment;
    }

    @Override
    public String getPageTitle(int position) {
        // Positions outside 0 to 2 get an empty title.
        String title = "";

        switch (position) {
            case 0:
                title = ClinicIncomeChartFragment.getTitle(context);
                break;
            case 1:
                title = GroupChartFragment.getTitle(context);
                break;
            case 2:
                title = ServiceIncomeChartFragment.getTitle(context);
                break;
        }

        return title;
    }

    @Override
    public int getCount() {
        // This count must match the cases handled in getItem and getPageTitle.
        return 3;
    }
}
