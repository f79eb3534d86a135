package alsalio.alsalio2.adapter;

import android.os.Bundle;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.ArrayList;
import java.util.List;

import alsalio.alsalio2.fragment.FooterFragment;
import alsalio.alsalio2.parameter.Parameters;
import alsalio.alsalio2.sensor.Sensor;
import alsalio.alsalio2.user.User;

/**
 * Feeds a ViewPager in one of two modes. With a sensor, it builds a new FooterFragment per
 * parameter, and the parameter count sets the page count. Without one, it serves fragments added
 * with addFragment. getItemPosition returns POSITION_NONE, so each notifyDataSetChanged makes the
 * pager drop its pages and call getItem again.
 */
public class CustomPagerAdapter extends FragmentStatePagerAdapter {

    private List<Fragment> fragments = new ArrayList<>();
    private Sensor sensor;
    private Parameters parameters;
    private User user;
    private int timeOption;
    private boolean isTabVisible;

    /**
     * List mode: pages come only from addFragment, since sensor stays null.
     */
    public CustomPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    public CustomPagerAdapter(FragmentManager fm, Sensor sensor, Parameters parameters, User user, int timeOption, boolean isTabVisible) {

        super(fm);
        this.sensor = sensor;
        this.parameters = parameters;
        this.user = user;
        this.timeOption = timeOption;
        this.isTabVisible = isTabVisible;
    }

    @Override
    public Fragment getItem(int position) {

        // Each call builds a new fragment; the pager, not this adapter, keeps the instances.
        if (sensor != null) {

            Fragment footerFragment = new FooterFragment();

            Bundle bundle = new Bundle();
            // The position tells the fragment which parameter page it shows.
            bundle.putInt("position", position);
            bundle.putSerializable("sensor", sensor);
            bundle.putSerializable("parameters", parameters);
            bundle.putSerializable("user", user);
            // The int is boxed to Integer and stored as a Serializable.
            bundle.putSerializable("timeSelected", timeOption);
            bundle.putBoolean("tabVisible", isTabVisible);
            footerFragment.setArguments(bundle);

            return footerFragment;
        }
        else
            return fragments.get(position);

    }

    @Override
    public int getCount() {
        if (sensor != null) {
            // One page per parameter.
            return parameters.getParameters().size();
        } else {
            return fragments.size();
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
    }

    /**
     * Each added fragment becomes the next page at once through the refresh.
     */
    public void addFragment(Fragment fragment) {
        fragments.add(fragment);
        notifyDataSetChanged();
    }

    @Override
    public int getItemPosition(Object object) {
        // Treats every page as changed, so a refresh recreates them all.
        return POSITION_NONE;
    }

}
