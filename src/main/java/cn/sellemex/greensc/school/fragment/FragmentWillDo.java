/*
 * Lists a coach's unfinished timetable entries. On view creation it posts a request for entries
 * with status "0" for the id in CoachDetailsActivity.sid. Each returned entry becomes a map of
 * name, type and time in orderlist, which a vertical RecyclerView shows through
 * SchoolOrderAdapter. Results reach the view through the Handler: 1158 refreshes the list and 1157
 * shows a "no orders" toast.
 */
package cn.sellemex.greensc.school.fragment;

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
import cn.sellemex.greensc.school.activity.CoachDetailsActivity;
import cn.sellemex.greensc.school.adapter.SchoolOrderAdapter;
import cn.sellemex.greensc.school.data.SchoolInfo;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FragmentWillDo extends Fragment {

    private Context context;

    /*
     *新订单
     * */
    private List<Map> orderlist;

    private RecyclerView recyclerview;
    private SchoolOrderAdapter schoolorderadapter;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.school_coach_orders, container, false);

        context=getContext();

        // The list must exist before InitialView passes it to the adapter, and the request comes
        // last because its reply updates that adapter.
        InitialData();
        InitialView(v);
        GetArrangementWill();

        return v;
    }

    private void InitialData(){
        orderlist = new ArrayList<>();
    }

    /**
     * Waits up to 5000 ms. A failed or rejected request is only logged, so the user sees no toast
     * and the list keeps its old content.
     */
    private void GetArrangementWill(){
        String url = "http://203.0.113.10/greenServer/SchoolTer/getTimeTable";
        Log.e("GetArrangementWillDo", "URL>>>>>>" + url);
        Ion.with(context)
                .load(url)
                .setTimeout(5000)
                .setBodyParameter("action", "gettimetable")
                .setBodyParameter("auth_code", SchoolInfo.AUTH_CODE)
                .setBodyParameter("info[id]", CoachDetailsActivity.sid)
                .setBodyParameter("info[status]", "0")
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        if (result != null) {
                            Log.e("GetArrangementWill", "result>>>>>" + result);
                            // Data is processed only when error is "no error" and status is "OK";
                            // any other reply is ignored.
                            if (result.get("error").getAsString().equals("no error") && result.get("status").getAsString().equals("OK")) {
                                JsonElement data = result.get("data");
                                ProcessData(data);
                            }
                        }
                        // Checked separately from the result, so an exception is logged even
                        // though nothing is shown to the user.
                        if (e != null) {
                            Log.e("SchoolGetWillDo", "Exception>>>>>" + e.toString());
                        }
                    }
                });
    }

    /**
     * A JSON null data sends 1157. Otherwise the list is rebuilt from the array.
     */
    private void ProcessData(JsonElement data){

        Message message=new Message();
        if (data.isJsonNull()){
            message.what=1157;
            handler.sendMessage(message);
        }else{
            JsonArray array=data.getAsJsonArray();

            // Clearing first keeps a repeated load from appending duplicate orders.
            orderlist.clear();

            for (int i=0;i<array.size();i++){
                Map map=new HashMap();

                JsonObject jsonobject=array.get(i).getAsJsonObject();
                String name=jsonobject.get("student_name").getAsString();
                String type=jsonobject.get("type").getAsString();
                // Joins date and time with one space, so time "09:00" after date D gives "D
                // 09:00".
                String time=jsonobject.get("date").getAsString()+" "+jsonobject.get("time").getAsString();

                map.put("name",name);
                map.put("type",type);
                map.put("time",time);
                orderlist.add(map);
            }

            // Sent even for an empty array, which leaves an empty list without the 1157 toast.
            message.what=1158;
            handler.sendMessage(message);
        }
    }

    private void InitialView(View v) {
        recyclerview = (RecyclerView) v.findViewById(R.id.school_coach_order_recyclerview);
        setRecyclerViewAdapter();
    }

    private void setRecyclerViewAdapter() {
        schoolorderadapter = new SchoolOrderAdapter(orderlist);
        // The item listener is empty, so tapping an order does nothing.
        schoolorderadapter.setListener(new SchoolOrderAdapter.OnRecyclerViewItemClickListener() {
            @Override
            public void onClick(View view, int position) {

            }
        });
        recyclerview.setAdapter(schoolorderadapter);
        recyclerview.setItemAnimator(new DefaultItemAnimator());
        recyclerview.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        recyclerview.setHasFixedSize(true);
    }

    /**
     * Created with the no-argument constructor, so it is bound to the looper of the thread that
     * builds the fragment. The toast and adapter refresh from the Ion callback run there.
     */
    private Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case 1157:
                    Toast.makeText(context,"没有未完成订单哦~",Toast.LENGTH_SHORT).show();
                    break;
                case 1158:
                    schoolorderadapter.notifyDataSetChanged();
                    break;
            }
            super.handleMessage(msg);
        }
    };
}
