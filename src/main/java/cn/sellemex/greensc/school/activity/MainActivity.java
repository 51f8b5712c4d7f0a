/*
 * Runs the school's home screen: a two-page pager for the coach list and school info with custom
 * tab views, a floating button that opens AddCoachActivity, and a message icon backed by the
 * RongIM chat library. onCreate initialises RongIM, builds the views and then connects with the
 * stored token. A missing or rejected token sends the user to LoginActivity as a school user and
 * closes this screen. Incoming chat messages reach MyReceiveMessageListener, which posts code 22
 * so the handler swaps in the new-message icon, and records its int argument in message_left,
 * which the icon click reads.
 */
package cn.sellemex.greensc.school.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sellemex.greensc.R;
import cn.sellemex.greensc.common.LoginActivity;
import cn.sellemex.greensc.school.data.SchoolInfo;
import cn.sellemex.greensc.school.data.SchoolURLValue;
import cn.sellemex.greensc.school.fragment.FragmentAllCoach;
import cn.sellemex.greensc.school.fragment.FragmentSchoolInfo;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.UserInfo;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    private Context context;
    private Toolbar toolbar;
    private TabLayout tabLayout;
    private LinearLayout tab_coach, tab_info;
    private ImageView tab_coach_image, tab_info_image, messagedisplay;
    private TextView tab_coach_text, tab_info_text, pagetitle;
    private FloatingActionButton fab;
    /**
     * Set from the second argument of the receive listener. A click on the message icon resets the
     * icon to no_message only when this is 0.
     */
    private int message_left;
    /**
     * Only code 22 is acted on. The receive listener posts it here rather than changing the icon
     * itself.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch(msg.what)
            {
                case 22:
                    messagedisplay.setImageResource(R.drawable.new_message);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.school_activity_main);
        // RongIM must be initialised before ConnectRongYun sets its listener and user info and
        // connects.
        RongIM.init(this);
        context = this;
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        InitialView();
        ConnectRongYun();
    }

    private void InitialView() {
        messagedisplay = (ImageView) findViewById(R.id.message_display);
        pagetitle = (TextView) findViewById(R.id.pagetitle);
        tabLayout = (TabLayout) findViewById(R.id.tabs);
        // Tab views are inflated without a parent and attached later as the custom views of tabs 0
        // and 1.
        tab_coach = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.school_tab_coach, null, false);
        tab_info = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.school_tab_info, null, false);
        tab_coach_image = (ImageView) tab_coach.findViewById(R.id.tab_coach_image);
        tab_info_image = (ImageView) tab_info.findViewById(R.id.tab_info_image);
        tab_coach_text = (TextView) tab_coach.findViewById(R.id.tab_coach_text);
        tab_info_text = (TextView) tab_info.findViewById(R.id.tab_info_text);
        fab = (FloatingActionButton) findViewById(R.id.fab);
        ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
        if(viewPager != null)
        {
            setupViewPager(viewPager);
        }
        // setupWithViewPager creates the tabs, so getTabAt(0) and getTabAt(1) only exist after
        // this call. setTablayoutSelectListener then installs its own listener, which moves the
        // pager itself with setCurrentItem.
        tabLayout.setupWithViewPager(viewPager);
        setTablayoutSelectListener(viewPager);
        tabLayout.getTabAt(0).setCustomView(tab_coach);
        tabLayout.getTabAt(1).setCustomView(tab_info);
        // The title is set for the coach tab because page 0 is shown first.
        pagetitle.setText("本校教练");
        fab.setOnClickListener(this);
        messagedisplay.setOnClickListener(this);
    }

    private void setTablayoutSelectListener(final ViewPager viewpager) {
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                int position = tab.getPosition();
                // Each selection swaps the page title, the two tab icons and the two text colours.
                // The add button is shown only on the coach page at position 0.
                if(position == 0) {
                    pagetitle.setText("本校教练");
                    tab_coach_image.setImageResource(R.drawable.coach_click);
                    tab_info_image.setImageResource(R.drawable.info_not_click);
                    tab_coach_text.setTextColor(getResources().getColorStateList(R.color.orange));
                    tab_info_text.setTextColor(getResources().getColorStateList(R.color.lightgray));
                    viewpager.setCurrentItem(0);
                    fab.setVisibility(View.VISIBLE);
                }
                else if (position == 1) {
                    pagetitle.setText("本校信息");
                    tab_coach_image.setImageResource(R.drawable.coach_not_click);
                    tab_info_image.setImageResource(R.drawable.info_click);
                    tab_coach_text.setTextColor(getResources().getColorStateList(R.color.lightgray));
                    tab_info_text.setTextColor(getResources().getColorStateList(R.color.orange));
                    viewpager.setCurrentItem(1);
                    fab.setVisibility(View.GONE);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    private void setupViewPager(ViewPager v){
        // Insertion order fixes the positions the tab listener relies on: 0 is FragmentAllCoach
        // and 1 is FragmentSchoolInfo.
        MainActivity.Adapter adapter = new MainActivity.Adapter(getSupportFragmentManager());
        adapter.addFragment(new FragmentAllCoach(), "教练");
        adapter.addFragment(new FragmentSchoolInfo(), "信息");
        v.setAdapter(adapter);
    }

    private void ConnectRongYun() {
        String token = SchoolInfo.Token;
        // A null or empty token sends the user to log in again as a school user, and finish
        // removes this screen from the back stack.
        if(token == null || token.length() == 0) {
            Toast.makeText(context, "会话已过期, 请重新登录", Toast.LENGTH_SHORT).show();
            Intent intent = new Intent(context, LoginActivity.class);
            intent.putExtra("user_type", "school");
            startActivity(intent);
            finish();
        }
        else {
            RongIM.setOnReceiveMessageListener(new MyReceiveMessageListener());
            // The chat user id is SchoolURLValue.SchoolRole followed by the school phone, shown
            // with the school name and photo URL. setMessageAttachedUserInfo(true) makes RongIM
            // attach this info to outgoing messages.
            RongIM.getInstance().setCurrentUserInfo(new UserInfo(SchoolURLValue.SchoolRole + SchoolInfo.Phone, SchoolInfo.Name, Uri.parse(SchoolInfo.PhotoUrl)));
            RongIM.getInstance().setMessageAttachedUserInfo(true);
            // A rejected token takes the same path as a missing one. A successful or failed
            // connection is only logged.
            RongIM.connect(token, new RongIMClient.ConnectCallback() {
                @Override
                public void onTokenIncorrect() {
                    Toast.makeText(context, "会话已过期, 请重新登录", Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent(context, LoginActivity.class);
                    intent.putExtra("user_type", "school");
                    startActivity(intent);
                    finish();
                }

                @Override
                public void onSuccess(String s) {
                    Log.e("MainActivity", "---RongYun---onSuccess----" + s);
                }

                @Override
                public void onError(RongIMClient.ErrorCode errorCode) {
                    Log.e("MainActivity", "------onError----" + errorCode);
                }
            });
        }

    }

    @Override
    public void onClick(View v) {
        switch(v.getId())
        {
            case R.id.message_display:
                if(RongIM.getInstance() != null){
                    // Keeps the new-message icon when message_left is not 0, and resets it
                    // otherwise, before the conversation list opens.
                    if(this.message_left == 0)
                    {
                        messagedisplay.setImageResource(R.drawable.no_message);
                    }
                    RongIM.getInstance().startConversationList(this);
                }
                break;
            // The add button opens AddCoachActivity; that screen finishes itself after a
            // successful add.
            case R.id.fab:
                Intent intent = new Intent(context, AddCoachActivity.class);
                startActivity(intent);
                break;
        }
    }

    /**
     * Same parallel-list adapter as in CoachDetailsActivity: fragments and titles grow together in
     * addFragment, so a tab position indexes both.
     */
    static class Adapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragments = new ArrayList<>();
        private final List<String> mFragmentTitles = new ArrayList<>();

        public Adapter(FragmentManager fm) {
            super(fm);
        }

        public void addFragment(Fragment fragment, String title) {
            mFragments.add(fragment);
            mFragmentTitles.add(title);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragments.get(position);
        }

        @Override
        public int getCount() {
            return mFragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitles.get(position);
        }
    }
    private class MyReceiveMessageListener implements RongIMClient.OnReceiveMessageListener {

        @Override
        public boolean onReceived(io.rong.imlib.model.Message message, int i) {
            Message msg = new Message();
            msg.what = 22;
            handler.sendMessage(msg);
            message_left = i;
            return false;
        }

    }
}
