/*
 * Coach home screen: onCreate starts RongIM, builds the toolbar and a three-page ViewPager linked
 * to a TabLayout whose tabs use custom inflated views, requests a batch of permissions, and then
 * connects to RongIM with the token held in CoachInfo. Selecting a tab swaps icons, text colours
 * and the page title, and moves the pager. Incoming chat messages reach MyReceiveMessageListener,
 * which posts what=22 to the Handler so the mailbox icon lights up. Tapping the icon opens the
 * conversation list. A missing or rejected token sends the user to LoginActivity with user_type
 * "coach" and closes this screen.
 */
package cn.sellemex.greensc.coach.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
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
import cn.sellemex.greensc.coach.data.CoachInfo;
import cn.sellemex.greensc.coach.data.CoachURLValue;
import cn.sellemex.greensc.coach.fragment.FragmentArrange;
import cn.sellemex.greensc.coach.fragment.FragmentCoachInfo;
import cn.sellemex.greensc.coach.fragment.FragmentSchedule;
import cn.sellemex.greensc.common.LoginActivity;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.UserInfo;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {
    private TextView pagetitle;
    private ViewPager viewPager;
    private TabLayout tab;
    private ImageView messagedisplay;
    private FragmentSchedule fragmentSchedule;
    private Toolbar toolbar;
    private Context context;
    private LinearLayout tab_schedule;
    private LinearLayout tab_arrange;
    private LinearLayout tab_info;
    private ImageView tab_schedule_image;
    private ImageView tab_arrange_image;
    private ImageView tab_info_image;
    private TextView tab_schedule_text;
    private TextView tab_arrange_text;
    private TextView tab_info_text;
    /**
     * Last "left" count passed to onReceived, written by the listener and read in onClick; 0 means
     * the icon is reset to the unlit mailbox when tapped.
     */
    private int message_left;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.coach_main_activity);
        //初始化融云
        RongIM.init(this);
        context = this;
        toolbar = (Toolbar) findViewById(R.id.coach_main_toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);

        // Order matters: context is assigned above and used by InitialView and ConnectRongYun,
        // RongIM.init runs before connect, and views exist before ConnectRongYun may call
        // finish().
        InitialView();
        GetPermission();
        ConnectRongYun();
    }

    private void GetPermission() {
        String[] mPermissionList = new String[]{

                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.CALL_PHONE,
                Manifest.permission.READ_LOGS,
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.SET_DEBUG_APP,
                Manifest.permission.SYSTEM_ALERT_WINDOW,
                Manifest.permission.GET_ACCOUNTS};
        // Request code 100 tags this batch request; the grant result is not examined in this
        // class.
        int PHONE_PERMISSION_CODE = 100;
        ActivityCompat.requestPermissions(MainActivity.this, mPermissionList, PHONE_PERMISSION_CODE);
    }

    private void InitialView() {
        messagedisplay = (ImageView) findViewById(R.id.coach_main_message_display);
        pagetitle = (TextView) findViewById(R.id.coach_main_pagetitle);
        tab = (TabLayout) findViewById(R.id.coach_main_tabs);

        //取得Tablayout里面的自定义item的控件全部初始化
        tab_schedule = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.coach_tab_schedule, null, false);
        // Inflated with no parent so each view can later be handed to a tab with setCustomView.
        tab_arrange = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.coach_tab_arrange, null, false);
        tab_info = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.coach_tab_info, null, false);

        tab_schedule_image = (ImageView) tab_schedule.findViewById(R.id.tab_schedule_image);
        tab_arrange_image = (ImageView) tab_arrange.findViewById(R.id.tab_arrange_image);
        tab_info_image = (ImageView) tab_info.findViewById(R.id.tab_info_image);

        tab_schedule_text = (TextView) tab_schedule.findViewById(R.id.tab_schedule_text);
        tab_arrange_text = (TextView) tab_arrange.findViewById(R.id.tab_arrange_text);
        tab_info_text = (TextView) tab_info.findViewById(R.id.tab_info_text);

        messagedisplay.setOnClickListener(this);

        viewPager = (ViewPager) findViewById(R.id.coach_main_viewpager);
        // setupWithViewPager creates one tab per adapter page, so getTabAt(0..2) below depends on
        // the adapter holding exactly three fragments.
        if (viewPager != null) {
            setupViewPager(viewPager);
        }
        tab.setupWithViewPager(viewPager);

        // Each case in this listener calls pager.setCurrentItem itself, so a tab click always
        // moves the page no matter which listener TabLayout keeps.
        setTablayoutSelectListener(viewPager);
        //修改tabs 里面 自定义item 样式为自定义的布局
        tab.getTabAt(0).setCustomView(tab_schedule);
        tab.getTabAt(1).setCustomView(tab_arrange);
        tab.getTabAt(2).setCustomView(tab_info);

        // Set by hand for the starting page, matching the title used by case 0 of the tab
        // listener.
        pagetitle.setText("我的日程");

    }

    private void setTablayoutSelectListener(final ViewPager pager) {

        //为tab 添加点击之后的事件监听
        tab.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Positions follow the adapter order (0 schedule, 1 arrange, 2 info). Each case
                // marks its own tab with the click icon and orange text and greys the other two.
                // For example, position 1 sets the title "我要发布" and only the arrange tab turns
                // orange; any other position changes nothing.
                int position = tab.getPosition();
                switch (position) {
                    case 0:
                        pagetitle.setText("我的日程");
                        tab_schedule_image.setImageResource(R.drawable.coach_schedule_click);
                        tab_arrange_image.setImageResource(R.drawable.coach_arrange_not_click);
                        tab_info_image.setImageResource(R.drawable.coach_info_not_click);
                        tab_schedule_text.setTextColor(getResources().getColorStateList(R.color.orange));
                        tab_arrange_text.setTextColor(getResources().getColorStateList(R.color.lightgray));
                        tab_info_text.setTextColor(getResources().getColorStateList(R.color.lightgray));
                        pager.setCurrentItem(0);
                        break;
                    case 1:
                        pagetitle.setText("我要发布");
                        tab_schedule_image.setImageResource(R.drawable.coach_schedule_not_click);
                        tab_arrange_image.setImageResource(R.drawable.coach_arrange_click);
                        tab_info_image.setImageResource(R.drawable.coach_info_not_click);
                        tab_schedule_text.setTextColor(getResources().getColorStateList(R.color.lightgray));
                        tab_arrange_text.setTextColor(getResources().getColorStateList(R.color.orange));
                        tab_info_text.setTextColor(getResources().getColorStateList(R.color.lightgray));
                        pager.setCurrentItem(1);
                        break;
                    case 2:
                        pagetitle.setText("我的信息");
                        tab_schedule_image.setImageResource(R.drawable.coach_schedule_not_click);
                        tab_arrange_image.setImageResource(R.drawable.coach_arrange_not_click);
                        tab_info_image.setImageResource(R.drawable.coach_info_click);
                        tab_schedule_text.setTextColor(getResources().getColorStateList(R.color.lightgray));
                        tab_arrange_text.setTextColor(getResources().getColorStateList(R.color.lightgray));
                        tab_info_text.setTextColor(getResources().getColorStateList(R.color.orange));
                        pager.setCurrentItem(2);
                        break;
                    default:
                        break;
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

    /**
     * Reads the static token in CoachInfo. A null or empty token takes the same login-and-finish
     * path as onTokenIncorrect. Otherwise it registers the receive listener and publishes the
     * current user before connecting. onError only logs, so the screen stays open without chat.
     */
    private void ConnectRongYun() {
        String Token = CoachInfo.Token;
        if (Token == null || Token.length() == 0) {
            Toast.makeText(context, "会话已过期, 请重新登录", Toast.LENGTH_SHORT).show();
            Intent intent = new Intent(context, LoginActivity.class);
            intent.putExtra("user_type", "coach");
            startActivity(intent);
            finish();
            return;
        } else {
            RongIM.setOnReceiveMessageListener(new MyReceiveMessageListener());
            // The chat user id is the coach role prefix plus the phone number; OrderDetails builds
            // student ids the same way with Role_stu, so both sides must use the same prefix
            // scheme.
            RongIM.getInstance().setCurrentUserInfo(new UserInfo(CoachURLValue.CoachRole + CoachInfo.Phone, CoachInfo.Name, Uri.parse(CoachInfo.PhotoUrl)));
            // Attaches the current user info set above to outgoing messages, so receivers can show
            // the name and photo.
            RongIM.getInstance().setMessageAttachedUserInfo(true);
            Log.e("ConnectRongYun", "uid>>>>>>>>>>>>>>>>" + CoachURLValue.CoachRole + CoachInfo.Phone);
            RongIM.connect(Token, new RongIMClient.ConnectCallback() {
                @Override
                public void onSuccess(String userId) {
                    Log.e("MainActivity", "---RongYun---onSuccess----" + userId);
                }

                @Override
                public void onError(RongIMClient.ErrorCode errorCode) {
                    Log.e("MainActivity", "------onError----" + errorCode);
                }

                @Override
                public void onTokenIncorrect() {
                    Toast.makeText(context, "教练会话已过期, 请重新登录", Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent(context, LoginActivity.class);
                    intent.putExtra("user_type", "coach");
                    startActivity(intent);
                    finish();
                }
            });
        }
    }

    private void setupViewPager(ViewPager viewPager) {
        // The add order fixes the tab positions used by the select listener. The schedule fragment
        // is also kept in a field.
        SCAdapter scadapter = new SCAdapter(getSupportFragmentManager());
        fragmentSchedule = new FragmentSchedule();
        scadapter.addFragment(fragmentSchedule, "日程");
        scadapter.addFragment(new FragmentArrange(), "发布");
        scadapter.addFragment(new FragmentCoachInfo(), "信息");
        viewPager.setAdapter(scadapter);
    }

    /**
     * Holds fragments and titles in two parallel lists that addFragment keeps the same length.
     * getItem and getPageTitle index both by position, so a position at or past the count throws
     * IndexOutOfBoundsException. getItem returns the stored instances rather than creating new
     * ones.
     */
    public static class SCAdapter extends FragmentStatePagerAdapter {
        private final List<Fragment> mFragments = new ArrayList<>();
        private final List<String> mFragmentTitles = new ArrayList<>();

        public SCAdapter(FragmentManager fm) {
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

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.coach_main_message_display:
                if (RongIM.getInstance() != null) {
                    // A zero count from the latest onReceived means nothing is pending, so the
                    // icon goes back to the unlit mailbox before the list opens.
                    if (message_left == 0) {
                        //更新为不亮的邮箱
                        messagedisplay.setImageResource(R.drawable.no_message);
                    }
                    RongIM.getInstance().startConversationList(MainActivity.this);
                }
                break;
        }
    }

    /**
     * Created during activity construction, so it handles messages on the main thread. The
     * listener can therefore hand UI work to it.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 22:
                    //有消息提示的邮箱图标
                    messagedisplay.setImageResource(R.drawable.new_message);
                    break;
            }
        }
    };

    private class MyReceiveMessageListener implements RongIMClient.OnReceiveMessageListener {
        @Override
        public boolean onReceived(io.rong.imlib.model.Message message, int i) {
            // Shows the new-message icon through the Handler, records the remaining count for
            // onClick, and returns false.
            Message message1 = new Message();
            message1.what = 22;
            handler.sendMessage(message1);
            message_left = i;
            return false;
        }
    }
}
