/*
 * Timeline tab that holds two child pages in a ViewPager linked to a TabLayout: TimelineText at
 * position 0 and TimelinePicture at position 1. Each tab shows only an icon. onAttach reads the
 * user token and a stored EVENT_ID from preferences. When an event id is stored, setFragment adds
 * the edit menu to MainActivity's toolbar after a short delay.
 */
package sysatec.nfapplication;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class Timeline extends Fragment implements ViewPager.OnPageChangeListener {

    TabLayout tabLayout;
    ViewPager viewPager;

    Activity activity;

    String API_DOMAIN;
    String USER_TOKEN;
    String ACCESS_TOKEN;

    String PREFERENCE_NAME;

    int EVENT_ID;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        activity = getActivity();

        API_DOMAIN = getString(R.string.api_domain);

        PREFERENCE_NAME = getString(R.string.preferenced_name);

        SharedPreferences data = activity.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);

        USER_TOKEN = data.getString("USER-TOKEN", "");
        ACCESS_TOKEN = data.getString("ACCESS-TOKEN", "");
        // Integer.MAX_VALUE marks that no event id is stored; setFragment tests for it.
        EVENT_ID = data.getInt("EVENT_ID", Integer.MAX_VALUE);
    }

    @Nullable @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_timeline, null, false);

        tabLayout = (TabLayout) v.findViewById(R.id.timeline_tabs);
        viewPager = (ViewPager) v.findViewById(R.id.timeline_pager);

        // Must run after tabLayout and viewPager are found, since it wires them together.
        setFragment();



        return v;
    }

    public void setFragment (){
        // Uses the child fragment manager so both pages belong to this fragment. getItem creates a
        // new page only when the adapter does not already hold one for that position.
        FragmentPagerAdapter adapter = new FragmentPagerAdapter(getChildFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return (position == 0) ? new TimelineText() : new TimelinePicture();
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return (position == 0) ? "文字あり" : "写真だけ";
            }

            @Override
            public int getCount() {
                return 2;
            }
        };


        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(this);

        // setupWithViewPager creates the tabs from the adapter's titles, so the icons and empty
        // texts below must be set after it.
        tabLayout.setupWithViewPager(viewPager);

        TabLayout.Tab tab = tabLayout.getTabAt(0);
        tab.setIcon(R.drawable.menu);
        tab.setText("");

        tab = tabLayout.getTabAt(1);
        tab.setIcon(R.drawable.images);
        tab.setText("");

        if(EVENT_ID != Integer.MAX_VALUE) {
            Handler handler = new Handler();
            // Runs 200 ms later; by then the fragment may be detached and getActivity may return
            // null, which the check below handles.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    MainActivity mainActivity = (MainActivity) getActivity();

                    if (mainActivity != null) {
                        // Adds the edit_menu items to the toolbar that MainActivity exposes.
                        mainActivity.toolbar.inflateMenu(R.menu.edit_menu);
                    }
                }
            }, 200);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }
}
