/*
 * Loads the coach's finished lessons from the server once, when the view is created, and lists
 * them in a vertical RecyclerView. done_list is created first and handed to the adapter.
 * ProcessData then refills that same list when the Ion request answers, and sends a Handler
 * message that tells the adapter to redraw. Because the list is cleared and refilled rather than
 * reassigned, the object given to the adapter at setup is the one that changes. A JSON null in
 * data shows a toast instead of rows.
 */
package cn.sellemex.greensc.coach.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import cn.sellemex.greensc.R;
import cn.sellemex.greensc.coach.adapter.CoachScheduleDoneAdapter;
import cn.sellemex.greensc.coach.data.CoachInfo;
import cn.sellemex.greensc.coach.data.CoachURLValue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 教练的已完成课程
 */

public class FragmentScheduleDone extends Fragment {

    private Context context;

    private RecyclerView recyclerView;

    private CoachScheduleDoneAdapter doneadapter; //适配器
    private List<Map> done_list; //已完成课程数据
    /**
     * Built with the no-argument constructor, so it runs messages on the looper of the thread that
     * creates the fragment. It handles only codes 1157 and 1158; any other code passes straight to
     * the base handler.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1157:
                    Toast.makeText(context, "没有已完成订单哦~", Toast.LENGTH_SHORT).show();
                    break;
                case 1158://通知主界面数据改变
                    doneadapter.notifyDataSetChanged();
                    break;
            }
            super.handleMessage(msg);
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.coach_schedule_done, container, false);
        // context must be set before the request starts, because Ion and the handler's toast both
        // use it.
        context = getContext();
        // The list must exist before InitialView passes it to the adapter, and the request starts
        // last so the adapter is ready when the answer arrives.
        InitialData();
        InitialView(view);
        GetArrangementDone();
        return view;
    }

    private void InitialData() {
        done_list = new ArrayList<>();
    }

    private void GetArrangementDone() {
        String url = CoachURLValue.BASEServer + CoachURLValue.GetArrangement;
        Log.e("GetArrangementDone", "URL>>>>>>" + url);
        // A single request is made, with startindex 0 and status 1; nothing here asks for a later
        // index, so the list holds only what this one answer returns.
        Ion.with(context)
                .load(url)
                .setTimeout(5000)
                .setBodyParameter("action", "gettimetable")
                .setBodyParameter("auth_code", CoachInfo.AUTH_CODE)
                .setBodyParameter("info[id]", CoachInfo.ID)
                .setBodyParameter("info[status]", "1")
                .setBodyParameter("info[startindex]", "0")
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        // With a null result nothing changes on screen and done_list keeps its
                        // previous rows; an exception is only logged.
                        if (result != null) {
                            Log.e("GetArrangementDone", "result>>>>>" + result);
                            // Rows are processed only when error is exactly "no error" and status
                            // is exactly "OK"; any other answer is dropped with no message to the
                            // user.
                            if (result.get("error").getAsString().equals("no error") && result.get("status").getAsString().equals("OK")) {
                                JsonElement data = result.get("data");
                                ProcessData(data);
                            }
                        }
                        if (e != null) {
                            Log.e("GetArrangementDone", "Exception>>>>>" + e.toString());
                        }
                    }
                });
    }

    private void ProcessData(JsonElement data) {
        // A new Message is built on each call because a Message can be sent only once.
        Message message = new Message();
        // A JSON null in data leaves done_list untouched and only asks the handler for the empty
        // toast.
        if (data.isJsonNull()) {
            message.what = 1157;
            handler.sendMessage(message);
        } else {
            JsonArray jsonArray = data.getAsJsonArray();
            // Clearing first keeps a repeated load from appending the same rows twice.
            done_list.clear();
            for (int i = 0; i < jsonArray.size(); i++) {
                Map<String, String> map = new HashMap<>();
                JsonObject jsonobject = jsonArray.get(i).getAsJsonObject();
                map.put("name", jsonobject.get("student_name").getAsString()); //学员姓名
                map.put("type", jsonobject.get("type").getAsString()); //类型
                // time joins the date and the slot with two spaces, so a date D and slot 8:00-9:00
                // become "D  8:00-9:00".
                map.put("time", jsonobject.get("date").getAsString() + "  " + jsonobject.get("time").getAsString()); //时间
                done_list.add(map);
            }
            message.what = 1158;
            // The redraw goes through the handler, so notifyDataSetChanged runs on the handler's
            // looper.
            handler.sendMessage(message);
        }
    }

    private void InitialView(View v) {
        recyclerView = (RecyclerView) v.findViewById(R.id.coach_schedule_done_recyclerview);
        setRecyclerViewAdapter();
    }

    //设置适配器、线性布局、item的动画
    private void setRecyclerViewAdapter() {
        // The adapter receives done_list itself, which ProcessData later fills in place.
        doneadapter = new CoachScheduleDoneAdapter(done_list);
        recyclerView.setAdapter(doneadapter);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        // Tells RecyclerView that adapter changes do not change its own size, so it skips
        // measuring itself again on each update.
        recyclerView.setHasFixedSize(true);
    }
}
