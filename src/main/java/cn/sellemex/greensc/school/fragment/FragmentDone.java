/*
 * Loads one coach's completed orders and shows them in a list. The request sends status "1" and
 * the coach id stored in CoachDetailsActivity.sid. ProcessData rebuilds orderlist from the reply,
 * and the handler either refreshes the adapter or shows a toast. There is a single load when the
 * view is created, with no paging or refresh.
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

public class FragmentDone extends Fragment {

    private Context context;

    private RecyclerView recyclerview;

    private SchoolOrderAdapter schoolorderadapter;
    private List<Map> orderlist;
    /**
     * 1157 means there are no completed orders, and 1158 means orderlist was rebuilt and the
     * adapter should redraw.
     */
    private Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case 1157:
                    Toast.makeText(context,"没有已完成订单哦~",Toast.LENGTH_SHORT).show();
                    break;
                case 1158:
                    schoolorderadapter.notifyDataSetChanged();
                    break;
            }
            super.handleMessage(msg);

        }
    };
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view=inflater.inflate(R.layout.school_coach_orders,container,false);
        context=getContext();
        // orderlist must exist before InitialView, which hands it to the adapter. The request
        // comes last so the callback finds the adapter ready.
        InitialData();
        InitialView(view);
        GetArrangementDone();
        return view;
    }
    private void InitialData(){
        orderlist=new ArrayList<>();
    }

    /**
     * Posts a form request with a 5-second timeout. The data is processed only when error is "no
     * error" and status is "OK"; anything else, including a failure, is just logged.
     */
    private void GetArrangementDone(){
        String URL = "http://203.0.113.10/greenServer/SchoolTer/getTimeTable";
        Log.e("GetArrangementDone","URL>>>>>>"+URL);
        Ion.with(context)
                .load(URL)
                .setTimeout(5000)
                .setBodyParameter("action","gettimetable")
                .setBodyParameter("auth_code",SchoolInfo.AUTH_CODE)
                .setBodyParameter("info[id]", CoachDetailsActivity.sid)
                .setBodyParameter("info[status]","1")
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        if(result!=null){
                            Log.e("GetArrangementDone","result>>>>>"+result);
                            String error=result.get("error").getAsString();
                            if(error.equals("no error")){
                                String status=result.get("status").getAsString();
                                if(status.equals("OK")){
                                    JsonElement data=result.get("data");
                                    ProcessData(data);
                                }
                            }
                        }
                        if(e!=null){
                            Log.e("SchoolGetDone","Exception>>>>>"+e.toString());
                        }
                    }
                });
    }
    private void ProcessData(JsonElement data){
        Message msg=new Message();
        // A JSON null data value means no orders and shows the toast. The list is left unchanged.
        if(data.isJsonNull()){
            msg.what=1157;
            handler.sendMessage(msg);
        }else{
            JsonArray jarray=data.getAsJsonArray();
            // Cleared before refilling, so loading again replaces the rows instead of appending to
            // them.
            orderlist.clear();
            for(int i=0;i<jarray.size();i++){
                Map map=new HashMap();
                JsonObject jsonobject=jarray.get(i).getAsJsonObject();
                map.put("name",jsonobject.get("student_name").getAsString());
                map.put("type",jsonobject.get("type").getAsString());
                // date and time are joined with a single space into one display string.
                map.put("time",jsonobject.get("date").getAsString()+" "+jsonobject.get("time").getAsString());
                orderlist.add(map);
            }
            msg.what=1158;
            handler.sendMessage(msg);
        }
    }


    private void InitialView(View v){
        this.recyclerview=(RecyclerView)v.findViewById(R.id.school_coach_order_recyclerview);
        setRecyclerViewAdapter();
    }
    private void setRecyclerViewAdapter(){
        this.schoolorderadapter=new SchoolOrderAdapter(orderlist);
        // The listener does nothing, so tapping an order has no effect.
        this.schoolorderadapter.setListener(new SchoolOrderAdapter.OnRecyclerViewItemClickListener() {
            @Override
            public void onClick(View view, int position) {
            }
        });
        this.recyclerview.setAdapter(schoolorderadapter);
        this.recyclerview.setItemAnimator(new DefaultItemAnimator());
        this.recyclerview.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL,false));
        this.recyclerview.setHasFixedSize(true);
    }
}
