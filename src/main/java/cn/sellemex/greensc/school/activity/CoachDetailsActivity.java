/*
 * Shows one coach's details above two tabbed lists. onCreate reads the coach id and name from the
 * launching intent, keeps the id in the static sid, binds the views and shows the name at once. It
 * then calls GetCoachDetail, which posts the id with the school's auth code. On a successful
 * reply, ProcessInfoData fills the photo, name, licence type, phone and booking count. JSON-null
 * data posts code 1523, and any other failure posts 1524; the handler shows the same toast for
 * both.
 */
package cn.sellemex.greensc.school.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.sellemex.greensc.R;
import cn.sellemex.greensc.school.data.SchoolInfo;
import cn.sellemex.greensc.school.fragment.FragmentDone;
import cn.sellemex.greensc.school.fragment.FragmentWillDo;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.util.ArrayList;
import java.util.List;

public class CoachDetailsActivity extends AppCompatActivity {

    private Toolbar toolbar;
    private Context context;
    private TabLayout tab;
    private ViewPager viewpager;
    private ImageView coach_photo;
    /**
     * Public and static, so it can be read without a reference to this activity. Each onCreate
     * overwrites it, so it holds the id of the most recently created details screen.
     */
    public static String sid;
    private TextView coach_name, coach_type, phone, hours;
    private String sname, stype, sphone, sorder_num, sphoto, scar_num;
    /**
     * Both failure codes leave the screen open, still showing the name taken from the intent.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch(msg.what) {
                case 1523:
                case 1524:
                    Toast.makeText(context, "未获取该教练信息, 请稍后再试", Toast.LENGTH_SHORT).show();
                    break;
            }
            super.handleMessage(msg);
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.school_coach_details);
        context = this;
        Intent intent = getIntent();
        sid = intent.getStringExtra("id");
        Log.e("CoachDetailsActivity", "sid>>>>>>>>>>" + sid);
        // This name is shown by InitialView before the request returns and is replaced later by
        // tutor_name from the reply.
        sname = intent.getStringExtra("name");
        toolbar = (Toolbar) findViewById(R.id.coach_details_toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // InitialView must run before GetCoachDetail, because ProcessInfoData writes into the
        // views that InitialView binds.
        InitialView();
        GetCoachDetail();
    }

    private void GetCoachDetail() {
        String url = "http://203.0.113.10/greenServer/SchoolTer/tutorDetail";
        // Form-encoded POST whose only coach-specific parameter is info[tutor_id], taken from sid.
        Ion.with(context)
                .load(url)
                .setBodyParameter("action", "tutordetail")
                .setBodyParameter("auth_code", SchoolInfo.AUTH_CODE)
                .setBodyParameter("info[tutor_id]", sid)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        Message message = new Message();
                        if(result != null) {
                            Log.e("GetCoachDetail", "result>>>>" + result.toString());
                            // The data element is processed only when error is "no error" and
                            // status is "OK". Every other outcome, including a null result or an
                            // exception, ends in code 1524.
                            if (result.get("error").getAsString().equals("no error") &&
                                    result.get("status").getAsString().equals("OK")) {
                                JsonElement data = result.get("data");
                                ProcessInfoData(data);
                                return;
                            }
                        }
                        if(e != null) {
                            Log.e("GetCoachDetail", "Exception>>>>" + e.toString());
                        }
                        message.what = 1524;
                        handler.sendMessage(message);
                    }
                });
    }

    private void ProcessInfoData(JsonElement data) {
        Message message = new Message();
        // A data value that is JSON null posts 1523 and leaves every view unchanged.
        if(data.isJsonNull()) {
            message.what = 1523;
            handler.sendMessage(message);
        }
        else {
            JsonObject jsonObject = data.getAsJsonObject();
            // An absent head_image and a JSON-null head_image both become an empty string. Ion
            // then shows the loading placeholder while it loads and default_head if the load
            // fails.
            if(jsonObject.get("head_image") != null) {
                sphoto = jsonObject.get("head_image").isJsonNull() ? "" : jsonObject.get("head_image").getAsString();
            }
            else {
                sphoto = "";
            }
            sname = jsonObject.get("tutor_name").getAsString();
            sphone = jsonObject.get("contact_no").getAsString();
            // When order_count or teach_type is JSON null it becomes "". For example, a null
            // order_count shows the label "预约数: " with nothing after it.
            sorder_num = jsonObject.get("order_count").isJsonNull() ? "" : jsonObject.get("order_count").getAsString();
            stype = jsonObject.get("teach_type").isJsonNull() ? "" : jsonObject.get("teach_type").getAsString();
            Ion.with(coach_photo)
                    .error(R.drawable.default_head)
                    .placeholder(R.drawable.loading)
                    .load(sphoto);
            coach_name.setText(sname);
            // Maps the server's teach_type codes to licence labels: "41" to C1, "42" to C2 and
            // "45" to C5. Any other value, including "", leaves the type text as it was.
            switch (stype)
            {
                case "41":
                    coach_type.setText("C1");
                    break;
                case "42":
                    coach_type.setText("C2");
                    break;
                case "45":
                    coach_type.setText("C5");
                    break;
            }
            phone.setText("手机号: " + sphone);
            hours.setText("预约数: " + sorder_num);

        }
    }

    private void InitialView() {
        coach_photo = (ImageView) findViewById(R.id.school_coach_details_photo);
        coach_name = (TextView) findViewById(R.id.school_coach_details_name);
        coach_type = (TextView) findViewById(R.id.school_coach_details_type);
        phone = (TextView) findViewById(R.id.school_coach_details_phone);
        hours = (TextView) findViewById(R.id.school_coach_details_order_num);
        tab = (TabLayout) findViewById(R.id.school_coach_table);
        viewpager = (ViewPager) findViewById(R.id.school_coach_viewpager);
        if(viewpager != null)
            setupViewPager(viewpager);
        // setupWithViewPager builds the two tabs from the adapter's page titles, so the adapter
        // must already be set on the pager.
        tab.setupWithViewPager(viewpager);
        coach_name.setText(sname);
    }

    private void setupViewPager(ViewPager v) {
        // The order of addFragment calls fixes the tab positions: page 0 is FragmentWillDo and
        // page 1 is FragmentDone.
        Adapter adapter = new Adapter(getSupportFragmentManager());
        adapter.addFragment(new FragmentWillDo(), "未完成");
        adapter.addFragment(new FragmentDone(), "已完成");
        v.setAdapter(adapter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean ret = true;
        switch(id)
        {
            case android.R.id.home:
                finish();
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }

    /**
     * Keeps fragments and titles in two parallel lists that only addFragment grows, so a position
     * indexes both. getCount returns the fragment count.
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
            // setupWithViewPager uses these titles as the tab labels.
            return mFragmentTitles.get(position);
        }
    }
}
