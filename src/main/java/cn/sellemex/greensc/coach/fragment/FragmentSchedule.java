/*
 * Shows the coach's lessons as two tabs over a ViewPager, one page for pending lessons and one for
 * finished ones, each its own child fragment. onCreateView inflates the layout, then InitialView
 * finds the TabLayout and ViewPager, fills the pager through setupViewPager and links the tabs to
 * it.
 */
package cn.sellemex.greensc.coach.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.sellemex.greensc.R;
import cn.sellemex.greensc.coach.activity.MainActivity;

/**
 * 教练的日程,分为未完成和已完成两页
 */

public class FragmentSchedule extends Fragment {

    private TabLayout tab;
    private ViewPager viewpager;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.coach_fragment_schedule, container, false);
        InitialView(view);
        return view;
    }

    private void InitialView(View v) {
        tab = (TabLayout) v.findViewById(R.id.coach_schedule_tabs);
        viewpager = (ViewPager) v.findViewById(R.id.coach_schedule_viewpager);
        if (viewpager != null)
            setupViewPager(viewpager);
        // Linking the tabs after the adapter is set lets the TabLayout take its tab titles from
        // the adapter's pages.
        tab.setupWithViewPager(viewpager);
    }

    private void setupViewPager(ViewPager v) {
        // The child fragment manager is used because the pages live inside this fragment rather
        // than directly in the activity.
        MainActivity.SCAdapter adapter = new MainActivity.SCAdapter(getChildFragmentManager());
        adapter.addFragment(new FragmentScheduleWilldo(), "未完成");
        adapter.addFragment(new FragmentScheduleDone(), "已完成");
        v.setAdapter(adapter);
    }
}
