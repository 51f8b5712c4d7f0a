/*
 * Shows a seven-page pager, one page per day from today onward, where the coach marks each hourly
 * slot from 6:00 to 20:00 as open for 1vn and/or 1v1 lessons and then publishes the day. datalist
 * holds one list of slot maps per day, and each page's adapter, its two select-all checkboxes and
 * its commit button all work on that day's list. On creation, and again on every page change,
 * GetTimeTable fetches the day's published table and replaces the list with it. The commit button
 * makes PostArrangement encode the list and send it, and the network callbacks report back through
 * handler.
 */
package cn.sellemex.greensc.coach.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Toast;

import cn.sellemex.greensc.R;
import cn.sellemex.greensc.coach.adapter.ArrangeItemListAdapter;
import cn.sellemex.greensc.coach.data.CoachInfo;
import cn.sellemex.greensc.coach.data.CoachURLValue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FragmentArrange extends Fragment {
    private ViewPager viewPager;
    /**
     * Rebuilt by InitialData on every onCreateView. The outer index is the day offset from today
     * and the inner index is the slot. Each map holds index, time, 1vnstatus and 1v1status, with
     * the two statuses kept as the strings "true" and "false".
     */
    public static ArrayList<ArrayList<Map>> datalist;

    /**
     * EndClock-StartClock gives 14 hourly rows per day, from 6:00-7:00 to 19:00-20:00.
     */
    private final static int StartClock = 6;
    private final static int EndClock = 20;
    private final static int DAYS = 7;

    private ArrangeItemListAdapter[] itemListAdapters;
    private ListView[] listViews;
    private View[] views;
    private ArrayList<View> viewArrayList;
    private ArrayList<String> titlelist;

    /**
     * Reassigned for every day in InitialAdapter, so after setup it holds the last page's button;
     * other code reaches a given day's button through views[position].
     */
    private Button coach_arrange_commit;

    private Context context;
    /**
     * Replaced on every showprocessdialog call, so dismissprocessdialog only closes the most
     * recent dialog.
     */
    private ProgressDialog pd;

    /**
     * Turns callback results into UI work: 1874 redraws the given day's list, 1875 reports a
     * failed fetch, and 1714, 1715 and 1716 report a publish that succeeded, was rejected by the
     * server, or got no parsed response.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case 1874:
                    int position_gtt = (int)msg.obj;
                    Log.e("handleMessage","1874>>>>>>>>>>>>>>>>>>>>>>>>>>"+position_gtt);
                    itemListAdapters[position_gtt].notifyDataSetChanged();
                    break;
                case 1875:
                    int position_fail = (int)msg.obj;
                    // the day's table is unknown: committing would overwrite it
                    views[position_fail].findViewById(R.id.coach_arrange_commit).setEnabled(false);
                    Toast.makeText(context, "获取发布列表失败, 请稍后再试", Toast.LENGTH_SHORT).show();
                    break;
                case 1714:
                    Toast.makeText(context, "发布成功", Toast.LENGTH_SHORT).show();
                    break;
                case 1715:
                    Toast.makeText(context, "发布失败, 请检查时间", Toast.LENGTH_SHORT).show();
                    break;
                case 1716:
                    Toast.makeText(context, "发布异常, 请重试！", Toast.LENGTH_SHORT).show();
                    break;
            }
            super.handleMessage(msg);
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.coach_fragment_arrange,container,false);
        context = getContext();

        // InitialData has to run before InitialView, because InitialAdapter gives each adapter its
        // day's list from datalist.
        InitialData();

        InitialView(inflater, view);

        // Only today's table is fetched here; other days load when their page is selected. No
        // dialog is shown for this fetch, and dismissprocessdialog in the callback accepts pd
        // still being null.
        GetTimeTable(GetTime(0),0);

        return view;
    }

    /**
     * Fills each of the seven days with 14 default slots with both statuses "false"; j = 0 gets
     * the label 6:00-7:00 and j = 13 gets 19:00-20:00.
     */
    private void InitialData(){
        datalist = new ArrayList<>();
        for (int i = 0 ; i<DAYS;i++){
            ArrayList<Map> templist = new ArrayList<>();
            for (int j = 0 ; j<(EndClock-StartClock);j++){
                Map map = new HashMap();
                map.put("index",j);
                map.put("time",(j+StartClock)+":00-"+((j+StartClock)+1)+":00");
                map.put("1vnstatus","false");
                map.put("1v1status","false");
                templist.add(map);
            }
            datalist.add(templist);
        }
    }

    private void InitialView(LayoutInflater inflater, View view){
        viewPager = (ViewPager)view.findViewById(R.id.coach_arrange_viewpager);

        itemListAdapters = new ArrangeItemListAdapter[DAYS];
        listViews = new ListView[DAYS];
        views = new View[DAYS];
        viewArrayList = new ArrayList<>();
        titlelist = new ArrayList<>();

        // Each page inflates its own copy of the layout with no parent, so each has its own list,
        // checkboxes and commit button; the pager attaches them in instantiateItem.
        views[0] = inflater.inflate(R.layout.coach_arrange_day6, null, false);
        views[1] = inflater.inflate(R.layout.coach_arrange_day6, null, false);
        views[2] = inflater.inflate(R.layout.coach_arrange_day6, null, false);
        views[3] = inflater.inflate(R.layout.coach_arrange_day6, null, false);
        views[4] = inflater.inflate(R.layout.coach_arrange_day6, null, false);
        views[5] = inflater.inflate(R.layout.coach_arrange_day6, null, false);
        views[6] = inflater.inflate(R.layout.coach_arrange_day6, null, false);

        for (int i = 0; i<DAYS;i++){
            viewArrayList.add(views[i]);
            InitialAdapter(i);
            // Page titles come from GetTime, so title i is the date i days from today.
            titlelist.add(GetTime(i));
        }

        viewPager.setAdapter(pagerAdapter);

        setPageChangeListener();
    }

    /**
     * Encodes each slot's two statuses as one type string keyed by the slot's position in the
     * list: both true gives 77, 1vn only 88, 1v1 only 66 and neither 0. For example, slot 0 with
     * only 1vn and slot 1 with both give {"0":"88","1":"77",...}.
     */
    private void PostArrangement(String infodate, List<Map> maplist, final int position){
        String infoURL = CoachURLValue.BASEServer+ CoachURLValue.PostTimeTable;
        Log.e("PostArrangement","URL>>>>"+infoURL);

        JsonObject timetable = new JsonObject();

        for (int i = 0;i<maplist.size();i++){
            Map timemap = maplist.get(i);
            Log.e("PostArrangement","map>>>>"+i+">>>"+timemap.toString());
            String status1vn = timemap.get("1vnstatus").toString();
            String status1v1 = timemap.get("1v1status").toString();
            if (status1vn.equals("true") && status1v1.equals("true")){
                timetable.addProperty(""+i, "77");
            }
            if (status1vn.equals("true") && status1v1.equals("false")){
                timetable.addProperty(""+i, "88");
            }
            if (status1vn.equals("false") && status1v1.equals("true")){
                timetable.addProperty(""+i, "66");
            }
            if (status1vn.equals("false") && status1v1.equals("false")){
                timetable.addProperty(""+i,"0");
            }
            Log.e("PostArrangement","array>>>>>>>>"+timetable.toString());
        }

        // Sends the encoded table as a single JSON string in the timetable form field, together
        // with the credentials held in CoachInfo and the date in yyyy-MM-dd form.
        Ion.with(context)
                .load(infoURL)
                .setBodyParameter("action","posttimetable")
                .setBodyParameter("auth_code", CoachInfo.AUTH_CODE)
                .setBodyParameter("info[id]",CoachInfo.ID)
                .setBodyParameter("info[date]",infodate)
                .setBodyParameter("timetable",timetable.toString())
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        // Closes the dialog opened by the commit button before any result is
                        // reported.
                        dismissprocessdialog();
                        Message message = new Message();
                        if (result!=null){
                            Log.e("PostArrangement","result>>>>"+result.toString());
                            // Success needs both error equal to "no error" and status equal to
                            // "OK"; any other pair is reported as 1715.
                            if (result.get("error").getAsString().equals("no error") &&
                                    result.get("status").getAsString().equals("OK")) {
                                message.what = 1714;
                                message.obj = position;
                                handler.sendMessage(message);
                            }else {
                                message.what = 1715;
                                handler.sendMessage(message);
                            }
                        }else {
                            if (e!=null){
                                Log.e("PostArrangement","Exception>>>>"+e.toString());
                            }
                            // A null result, whether or not an exception came with it, is reported
                            // as 1716; the exception is only logged.
                            message.what = 1716;
                            handler.sendMessage(message);
                        }
                    }
                });
    }

    /**
     * Fetches the published slots for one date. On success the day's list is replaced and its
     * commit button is enabled again; otherwise 1875 disables that button.
     */
    private void GetTimeTable(String Date,final int position){
        String infoURL = CoachURLValue.BASEServer+ CoachURLValue.GetTimeTable;
        Ion.with(context)
                .load(infoURL)
                .setBodyParameter("action","getdaytable")
                .setBodyParameter("auth_code",CoachInfo.AUTH_CODE)
                .setBodyParameter("info[id]",CoachInfo.ID)
                .setBodyParameter("info[date]",Date)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        dismissprocessdialog();
                        if (result!=null){
                            Log.e("GetTimeTable :","result>>>>>>>>>"+result.toString());
                            if (result.get("error").getAsString().equals("no error") &&
                                    result.get("status").getAsString().equals("OK")) {
                                JsonElement data = result.get("data");
                                ProcessTimeData(data,position);
                                // Enabled only after ProcessTimeData, so a page disabled by an
                                // earlier failed fetch can commit again once its table has loaded.
                                views[position].findViewById(R.id.coach_arrange_commit).setEnabled(true);
                                return;
                            }
                        }
                        if (e!=null){
                            Log.e("GetTimeTable : ","Exception >>>>>>>>>>"+e.toString());
                        }
                        // Reached when the request failed, and also when the server answered
                        // without both "no error" and "OK".
                        Message message = new Message();
                        message.what = 1875;
                        message.obj = position;
                        handler.sendMessage(message);
                    }
                });
    }

    /**
     * A JSON null in data leaves the day's list and its adapter untouched. Otherwise the list is
     * cleared and rebuilt in server order, so its length and time labels follow the server rather
     * than the 14 defaults.
     */
    private void ProcessTimeData(JsonElement timedata,int position){
        if (!timedata.isJsonNull()){
            // Clears the same list object that was passed to the adapter, which is then redrawn
            // through 1874.
            datalist.get(position).clear();
            JsonArray array = timedata.getAsJsonArray();
            for (int i = 0;i<array.size();i++){
                JsonObject jsonObject = array.get(i).getAsJsonObject();
                Log.e("jsonObject","jsonObject>>>>>>>>"+jsonObject.toString());
                Map map = new HashMap();
                // The index is the position in the server array, the same key PostArrangement
                // later gives this slot.
                map.put("index",i);
                map.put("time",jsonObject.get("time").getAsString());

                // 66: 1v1 only, 88: 1vn only, 77: both, 0: none
                switch (jsonObject.get("type").getAsString()){
                    case "66":
                        map.put("1vnstatus","false");
                        map.put("1v1status","true");
                        break;
                    case "88":
                        map.put("1vnstatus","true");
                        map.put("1v1status","false");
                        break;
                    case "77":
                        map.put("1vnstatus","true");
                        map.put("1v1status","true");
                        break;
                    case "0":
                        map.put("1vnstatus","false");
                        map.put("1v1status","false");
                        break;
                    // A type string not listed above is treated like 0, with both statuses false.
                    default:
                        map.put("1vnstatus","false");
                        map.put("1v1status","false");
                        break;
                }

                datalist.get(position).add(map);
            }
            Log.e("datalist>>>><<<<<<<<<<<",position+"        "+datalist.get(position).toString());
            Message message = new Message();
            message.what = 1874;
            message.obj = position;
            handler.sendMessage(message);
        }
    }

    /**
     * Every page selection, including a return to a page already loaded, shows a dialog and
     * fetches that day again; a successful fetch with data replaces any edits on that day that
     * were not sent.
     */
    private void setPageChangeListener(){
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                showprocessdialog("正在获取发布列表");
                GetTimeTable(GetTime(position),position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

    }

    /**
     * Wires one page: its list to the day's adapter, the commit button to PostArrangement, and the
     * two checkboxes to set one status across the whole day. position is final, so each listener
     * keeps working on its own day.
     */
    private void InitialAdapter(final int position){
        listViews[position] = (ListView)views[position].findViewById(R.id.coach_arrange_table);
        // Runs the list's onTouchEvent inside a try, so an exception it throws is logged instead
        // of propagated. Returning true marks the event as handled, so dispatch does not call
        // onTouchEvent a second time.
        listViews[position].setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                try {
                    v.onTouchEvent(event);
                } catch (Exception e) {
                    Log.e("RecyclerViewException", "RecyclerView"+e.toString());
                }
                return true;
            }
        });

        coach_arrange_commit = (Button)views[position].findViewById(R.id.coach_arrange_commit);
        final CheckBox all_1vn = (CheckBox)views[position].findViewById(R.id.coach_arrange_1vn_checkbox);
        final CheckBox all_1v1 = (CheckBox)views[position].findViewById(R.id.coach_arrange_1v1_checkbox);

        itemListAdapters[position] = new ArrangeItemListAdapter(context,R.layout.coach_arrange_item,datalist.get(position),position);
        if (listViews[position] !=null){
            listViews[position].setAdapter(itemListAdapters[position]);
        }

        coach_arrange_commit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e("coach_arrange_commit","Price_1v1>>>>"+CoachInfo.Price_1v1);
                Log.e("coach_arrange_commit","Price_1vn>>>>"+CoachInfo.Price_1vn);
                // Only the exact string "0" blocks publishing. 1v1 is checked first, so with both
                // prices at "0" only the 1v1 prompt appears.
                if (CoachInfo.Price_1v1.equals("0")){
                    Toast.makeText(context, "请设定1对1价格并保存", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (CoachInfo.Price_1vn.equals("0")){
                    Toast.makeText(context, "请设定全包价格并保存", Toast.LENGTH_SHORT).show();
                    return;
                }
                showprocessdialog("发布中");
                // Posts the day's current list, with its date computed again from today at the
                // moment of the click.
                PostArrangement(GetTime(position),datalist.get(position),position);
            }
        });

        // Checking or unchecking overwrites 1vnstatus on the day's first 14 rows, whatever each
        // row held before, and then redraws the page.
        all_1vn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked){
                    for (int i = 0;i<(EndClock-StartClock);i++){
                        datalist.get(position).get(i).put("1vnstatus","true");
                    }
                    itemListAdapters[position].notifyDataSetChanged();
                }else {
                    for (int i = 0;i<(EndClock-StartClock);i++){
                        datalist.get(position).get(i).put("1vnstatus","false");
                    }
                    itemListAdapters[position].notifyDataSetChanged();
                }
            }
        });

        // Works like the 1vn checkbox, but sets 1v1status.
        all_1v1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked){
                    for (int i = 0;i<(EndClock-StartClock);i++){
                        datalist.get(position).get(i).put("1v1status","true");
                    }
                    itemListAdapters[position].notifyDataSetChanged();
                }else {
                    for (int i = 0;i<(EndClock-StartClock);i++){
                        datalist.get(position).get(i).put("1v1status","false");
                    }
                    itemListAdapters[position].notifyDataSetChanged();
                }
            }
        });

    }

    /**
     * Cuts today down to midnight by formatting and reparsing it, then adds DateToAdd days. add
     * carries into the month and year, so an offset of 6 near a month's end gives a date in the
     * next month.
     */
    private String GetTime(int DateToAdd){
        Date date = new Date();// 取当前日期
        SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd");
        String nowDate = sf.format(date);
        Calendar cal = Calendar.getInstance();
        try {
            cal.setTime(sf.parse(nowDate));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // 当前日期加上指定时间
        cal.add(Calendar.DAY_OF_YEAR, DateToAdd);
        return sf.format(cal.getTime());
    }

    /**
     * Uses the page index itself as the page key: instantiateItem attaches the prebuilt view and
     * returns position, and isViewFromObject parses that key back to find the view. Views are only
     * attached and detached here, never created.
     */
    PagerAdapter pagerAdapter = new PagerAdapter() {
        @Override
        public int getCount() {
            return viewArrayList.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == (viewArrayList.get(Integer.parseInt(object.toString())));
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(viewArrayList.get(position));
            return position;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(viewArrayList.get(position));
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titlelist.get(position);
        }
    };

    private void showprocessdialog(String title){
        pd = new ProgressDialog(context);
        pd.setTitle(title);
        pd.setMessage("请稍后...");
        pd.show();
    }

    /**
     * Does nothing when no dialog has been shown yet or the dialog is already closed, as happens
     * for the first fetch from onCreateView.
     */
    private void dismissprocessdialog(){
        if (pd!=null&&pd.isShowing()){
            pd.dismiss();
        }
    }
}
