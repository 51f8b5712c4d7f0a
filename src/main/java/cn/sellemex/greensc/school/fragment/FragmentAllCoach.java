/*
 * Shows the school's coaches in a pull-to-refresh list that loads in pages. GetCoachList posts the
 * school's auth code, id and a start offset to the server. ProcessData appends the returned rows
 * to coachlist, which the adapter displays, and moves the offset forward. Results are passed to
 * the handler as message codes, which either refresh the list or show a toast. Pulling down resets
 * the offset and reloads from the start. Pushing up fetches the next page while the offset is
 * below the server's total. The search button filters the loaded rows in place, and pressing it
 * again clears the filter and reloads.
 */
package cn.sellemex.greensc.school.fragment;

import android.content.Context;
import android.content.Intent;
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.sellemex.greensc.R;
import cn.sellemex.greensc.extras.SuperSwipeRefreshLayout;
import cn.sellemex.greensc.school.activity.CoachDetailsActivity;
import cn.sellemex.greensc.school.adapter.SchoolCoachAdapter;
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

public class FragmentAllCoach extends Fragment implements View.OnClickListener{

    private Context context;

    private EditText search;
    private TextView search_button;

    //下拉刷新
    private SuperSwipeRefreshLayout swiperefreshlayout;
    private TextView textView;
    private ImageView imageView;
    private ProgressBar progressBar;
    //上拉加载
    private ImageView footerImageView;
    private TextView footerTextView;
    private ProgressBar footerProgressBar;
    private RecyclerView coach_recyclerview;
    private SchoolCoachAdapter schoolcoachadapter;

    /**
     * Rows shown by the adapter, each a map with the keys id, photo, name, ordernum and phone.
     * Every change to it is followed by notifyDataSetChanged.
     */
    private List<Map> coachlist;
    /**
     * startindex is the offset sent with the next request and always equals the number of rows
     * loaded so far. totalcount is the server's total_length. With 10 rows loaded and a total of
     * 25, load-more asks for offset 10.
     */
    private int startindex=0,totalcount;
    /**
     * These tell the request callback which indicator to reset: the footer for MORE, the header
     * and its spinner for FLUSH.
     */
    private static final String MORE="more";
    private static final String FLUSH="flush";

    /**
     * Message codes: 1020 means no coaches at all, 1021 means new rows were added, 1022 means no
     * more pages, and 1023 means the search matched nothing. Messages run on the thread that
     * created the fragment.
     */
    private Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case 1020:
                    Toast.makeText(context,"还没有教练哦~ 请点击加号添加",Toast.LENGTH_SHORT).show();
                    break;
                case 1021:
                    schoolcoachadapter.notifyDataSetChanged();
                    break;
                case 1022:
                    Toast.makeText(context,"没有更多了~",Toast.LENGTH_SHORT).show();
                    break;
                case 1023:
                    Toast.makeText(context,"没有找到符合条件的教练",Toast.LENGTH_SHORT).show();
                    break;
            }
            super.handleMessage(msg);
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view=inflater.inflate(R.layout.school_fragment_allcoach,container,false);
        // The order matters. InitialData must run before InitialView because the adapter is built
        // on coachlist. InitialView must run before the first request because the callback uses
        // the header and footer views.
        context=getContext();
        InitialData();
        InitialView(view);
        GetCoachList(FLUSH);
        return view;
    }

    /**
     * Posts a form request with a 5-second timeout. The callback resets the matching loading
     * indicator before anything else, so the spinner stops on success, failure or timeout alike.
     * Rows are parsed only when error is "no error" and status is "OK".
     */
    private void GetCoachList(final String cmd){
        String URL = "http://203.0.113.10/greenServer/SchoolTer/getTutorList";
        Ion.with(context)
                .load(URL)
                .setTimeout(5000)
                .setBodyParameter("action", "tutorlist")
                .setBodyParameter("auth_code", SchoolInfo.AUTH_CODE)
                .setBodyParameter("info[id]", SchoolInfo.ID)
                .setBodyParameter("info[startindex]",""+startindex)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        if(cmd.equals(MORE)){
                            footerImageView.setVisibility(View.VISIBLE);
                            footerProgressBar.setVisibility(View.GONE);
                            swiperefreshlayout.setLoadMore(false);
                        }
                        if(cmd.equals(FLUSH)){
                            swiperefreshlayout.setRefreshing(false);
                            progressBar.setVisibility(View.GONE);
                        }
                        if(result!=null){
                            Log.e("GetCoachList","result>>>>"+result.toString());
                            String error=result.get("error").getAsString();

                            if(error.equals("no error")){
                                String status=result.get("status").getAsString();
                                if(status.equals("OK")){
                                    JsonElement data=result.get("data");
                                    // total_length arrives as a string. A JSON null becomes 0, so
                                    // the check startindex < totalcount fails and load-more stops
                                    // asking for pages.
                                    totalcount=result.get("total_length").isJsonNull()?0:Integer.parseInt(result.get("total_length").getAsString());
                                    ProcessData(data);
                                }
                            }
                        }
                        // A failure is only logged. The indicators were already reset above and
                        // the list is left as it was.
                        if(e!=null){
                            Log.e("GetCoachList","Exception>>>>>"+e.toString());
                        }
                    }
                });
    }

    /**
     * A missing or JSON-null data value sends 1020. Otherwise each array entry's server fields are
     * copied under the adapter's keys. A null head_image is stored as the text "null" and a null
     * order_count as "0".
     */
    private void ProcessData(JsonElement data){
        Message message=new Message();
        if(data==null){
            message.what=1020;
            handler.sendMessage(message);
        }else {
            //这里是数据不为空的情况
            if (data.isJsonNull()) {
                message.what = 1020;
                handler.sendMessage(message);
            } else {
                JsonArray jarray = data.getAsJsonArray();
                for (int i = 0; i < jarray.size(); i++) {
                    Map map = new HashMap();
                    JsonObject jsonobject = jarray.get(i).getAsJsonObject();
                    map.put("id", jsonobject.get("id").getAsString());
                    map.put("photo", jsonobject.get("head_image").isJsonNull()?"null":jsonobject.get("head_image").getAsString());
                    map.put("name", jsonobject.get("tutor_name").getAsString());
                    map.put("ordernum", jsonobject.get("order_count").isJsonNull()?"0":jsonobject.get("order_count").getAsString());
                    map.put("phone", jsonobject.get("contact_no").getAsString());
                    coachlist.add(map);
                }
                //上拉加载更多的时候
                startindex = coachlist.size();
                message.what = 1021;
                handler.sendMessage(message);
            }
        }


    }


    private void InitialData(){
        coachlist=new ArrayList<>();
    }
    private void InitialView(View v){

        search=(EditText)v.findViewById(R.id.all_coach_search_text);
        search_button=(TextView)v.findViewById(R.id.all_coach_search_button);
        swiperefreshlayout=(SuperSwipeRefreshLayout)v.findViewById(R.id.school_swipe_refresh_layout);
        coach_recyclerview=(RecyclerView)v.findViewById(R.id.school_coach);
        setRecyclerViewAdapter();

        swiperefreshlayout.setHeaderView(createHeaderView());
        swiperefreshlayout.setFooterView(createFooterView());
        setPullRefreshAndLoadMoreListener();

        search_button.setOnClickListener(this);
    }
    /**
     * On a row click, the clicked coach's name and id are passed to the details screen. position
     * indexes coachlist directly.
     */
    private void setRecyclerViewAdapter(){
        schoolcoachadapter=new SchoolCoachAdapter(coachlist);
        schoolcoachadapter.setListener(new SchoolCoachAdapter.OnRecyclerViewItemClickListener() {
            @Override
            public void onClick(View view, int position) {
                Intent intent=new Intent(context,CoachDetailsActivity.class);
                intent.putExtra("name",coachlist.get(position).get("name").toString());
                intent.putExtra("id",coachlist.get(position).get("id").toString());
                Log.e("setRecyclerViewAdapter","sid>>>>>>"+coachlist.get(position).get("id").toString());
                startActivity(intent);
            }
        });
        coach_recyclerview.setAdapter(schoolcoachadapter);
        coach_recyclerview.setItemAnimator(new DefaultItemAnimator());
        coach_recyclerview.setLayoutManager(new LinearLayoutManager(context,LinearLayoutManager.VERTICAL,false));
        coach_recyclerview.setHasFixedSize(true);
    }
    private void setPullRefreshAndLoadMoreListener(){
        swiperefreshlayout.setOnPullRefreshListener(new SuperSwipeRefreshLayout.OnPullRefreshListener() {
            @Override
            public void onRefresh() {
                // Clears the offset, total and rows before fetching, so the FLUSH request starts
                // at offset 0 and does not append to the old rows.
                textView.setText("正在刷新");
                imageView.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                startindex=0;totalcount=0;
                coachlist.clear();
                schoolcoachadapter.notifyDataSetChanged();
                GetCoachList(FLUSH);
            }

            @Override
            public void onPullDistance(int distance) {

            }

            @Override
            public void onPullEnable(boolean enable) {
                // Once the pull is far enough to release, the label changes and the arrow flips
                // 180 degrees. Otherwise the label and arrow go back to their idle state.
                textView.setText(enable?"松开刷新":"下拉刷新");
                imageView.setVisibility(View.VISIBLE);
                imageView.setRotation(enable?180:0);
            }
        });
        swiperefreshlayout.setOnPushLoadMoreListener(new SuperSwipeRefreshLayout.OnPushLoadMoreListener() {
            @Override
            public void onLoadMore() {
                footerTextView.setText("正在加载...");
                footerImageView.setVisibility(View.GONE);
                footerProgressBar.setVisibility(View.VISIBLE);
                // Requests the next page only while rows are still missing. Otherwise the footer
                // is restored after 500 ms, which ends the load-more state, and the no-more toast
                // is shown.
                if(startindex<totalcount){
                    GetCoachList(MORE);
                }else{
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            footerImageView.setVisibility(View.VISIBLE);
                            footerProgressBar.setVisibility(View.GONE);
                            swiperefreshlayout.setLoadMore(false);
                        }
                    },500);
                    Message msg=new Message();
                    msg.what=1022;
                    handler.sendMessage(msg);
                }
            }

            @Override
            public void onPushDistance(int distance) {

            }

            @Override
            public void onPushEnable(boolean enable) {
                footerTextView.setText(enable?"松开加载":"上拉加载");
                footerImageView.setVisibility(View.VISIBLE);
                // The footer arrow uses the opposite rotation to the header arrow: 0 degrees when
                // release will load, 180 when it won't.
                footerImageView.setRotation(enable?0:180);
            }
        });
    }
    //下拉刷新
    private View createHeaderView(){
        // Stores the header widgets in fields that the pull listener changes later. This must run
        // before setHeaderView and before any pull happens.
        View view=LayoutInflater.from(context).inflate(R.layout.layout_head,null);
        progressBar=(ProgressBar)view.findViewById(R.id.pb_view);
        textView=(TextView)view.findViewById(R.id.text_view);
        textView.setText("下拉刷新");
        imageView=(ImageView)view.findViewById(R.id.image_view);
        imageView.setVisibility(View.VISIBLE);
        imageView.setImageResource(R.drawable.down_arrow);
        progressBar.setVisibility(View.GONE);
        return view;
    }
    private View createFooterView(){
        // Stores the footer widgets used by the load-more listener and by the MORE branch of the
        // request callback.
        View view=LayoutInflater.from(context).inflate(R.layout.layout_footer,null);
        footerProgressBar=(ProgressBar)view.findViewById(R.id.footer_pb_view);
        footerImageView=(ImageView)view.findViewById(R.id.footer_image_view);
        footerTextView=(TextView)view.findViewById(R.id.footer_text_view);
        footerProgressBar.setVisibility(View.GONE);
        footerImageView.setVisibility(View.VISIBLE);
        footerImageView.setImageResource(R.drawable.down_arrow);
        footerTextView.setText("上拉加载更多...");
        return view;
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.all_coach_search_button:
                //按一下就搜索，第二次点击就是清除
                if(search_button.getText().toString().equals("搜索")){
                    String key=search.getText().toString();
                    if(key.length()==0){
                        Toast.makeText(context,"请输入搜索关键字~",Toast.LENGTH_SHORT).show();
                    }else{

                        //搜索时禁用下拉刷新
                        swiperefreshlayout.setEnabled(false);
                        // Walks backwards so a removal does not shift the indices not yet visited.
                        // A row is kept when its name or phone contains the key as a
                        // case-sensitive substring. Only rows already loaded are searched.
                        for(int i=coachlist.size()-1;i>=0;i--){
                            if(!coachlist.get(i).get("name").toString().contains(key)&&!coachlist.get(i).get("phone").toString().contains(key)){
                                coachlist.remove(i);
                            }
                        }
                        schoolcoachadapter.notifyDataSetChanged();
                        if(coachlist.isEmpty()){
                            Message message=new Message();
                            message.what=1023;
                            handler.sendMessage(message);
                        }

                        search_button.setText("清除");
                    }
                }
                else if(search_button.getText().toString().equals("清除")){
                    //重新激活下拉刷新功能
                    swiperefreshlayout.setEnabled(true);
                    // Clearing does the same reset as a pull-to-refresh, which brings back the
                    // rows that the filter removed.
                    startindex=0;totalcount=0;
                    coachlist.clear();
                    schoolcoachadapter.notifyDataSetChanged();
                    GetCoachList(FLUSH);
                    search_button.setText("搜索");
                }
                break;
        }
    }

}
