/*
 * Shows a coach's pending lessons in a RecyclerView backed by will_do_list, which is filled page
 * by page from the server. onCreateView resets the list, builds the refresh header, footer and
 * adapter, then requests the first page. Pulling down clears the list and startindex and fetches
 * again; pushing up fetches the next page only while startindex is below totalcount. Each reply is
 * parsed in ProcessData, appended to the list, and the list is redrawn through handler messages.
 * Tapping a row opens order details, and its cancel button opens a reason dialog whose commit
 * posts a cancellation and removes that row on success.
 */
package cn.sellemex.greensc.coach.fragment;

import android.app.Dialog;
import android.app.ProgressDialog;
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
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.sellemex.greensc.R;
import cn.sellemex.greensc.coach.activity.OrderDetails;
import cn.sellemex.greensc.coach.adapter.CoachScheduleWilldoAdapter;
import cn.sellemex.greensc.coach.data.CoachInfo;
import cn.sellemex.greensc.coach.data.CoachURLValue;
import cn.sellemex.greensc.extras.SuperSwipeRefreshLayout;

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
 * 教练的待办课程,显示未上课的课程
 */

public class FragmentScheduleWilldo extends Fragment {


    /**
     * Static, so every instance of this fragment shares it. InitialData replaces it with a new
     * list each time a view is created, and the adapter holds that same list, so every add, remove
     * or clear here is what the RecyclerView shows. Each map holds order_id, name, type and time
     * strings.
     */
    public static List<Map> will_do_list; //待办课程数据
    public CoachScheduleWilldoAdapter willadapter; //适配器
    public RecyclerView recyclerView;//recyclerview

    private SuperSwipeRefreshLayout refreshlayout;//上拉下拉刷新布局
    private TextView footerTextView;//上拉状态文本
    private ImageView footerImageView;//上拉图片
    private ProgressBar footerProgressBar;//上拉进度条

    private TextView textView;//下拉状态文本
    private ImageView imageView;//下拉图片
    private ProgressBar progressBar;//下拉进度条

    private ProgressDialog pd; //进度条

    private Context context;
    /**
     * Equals the number of rows already loaded and is sent as info[startindex] so the server
     * returns the next page. It is reset to 0 on pull refresh and recomputed after each page and
     * after each cancellation.
     */
    private int startindex = 0;//服务器端读取数据的起始位置
    private String sreasons;//取消代办原因

    /**
     * Set from total_length in the last successful reply. If the server sends null it keeps its
     * old value, so after a refresh it stays 0 and load-more always takes the no-more branch.
     */
    private int totalcount;//服务器端最大的未上课数量
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment, and
     * ProcessData posts its list updates through it.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Sent when the reply's data is JSON null, or when load-more finds nothing left.
                // totalcount tells an empty schedule apart from reaching the end of the list.
                case 1157:
                    if (totalcount == 0) {
                        Toast.makeText(context, "没有未完成订单哦~", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(context, "没有更多了~", Toast.LENGTH_SHORT).show();
                    }
                    break;
                case 1158://通知主界面数据改变
                    // Redraws the whole list after ProcessData has appended a page.
                    willadapter.notifyDataSetChanged();
                    break;
            }

            super.handleMessage(msg);
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.coach_schedule_willdo, container, false);
        // Order matters. context is needed by the inflaters and by Ion. InitialData must create
        // the list before the adapter is built around it. InitialView must store the progress bar
        // and footer widgets that the fetch callback touches.
        context = getContext();
        InitialData();
        InitialView(view);
        GetArrangementWill("flush");
        return view;
    }

    /**
     * Posts the coach's auth code, id, status 0 and the current startindex, then handles the JSON
     * reply asynchronously. cmd is either flush or more, and only decides which loading indicator
     * is reset. A reply counts only when error is "no error" and status is OK; its data goes to
     * ProcessData before totalcount is read.
     */
    private void GetArrangementWill(final String cmd) {
        String url = CoachURLValue.BASEServer + CoachURLValue.GetArrangement;
        Log.e("GetArrangementWillDo", "URL>>>>>>" + url);
        Ion.with(context)
                .load(url)
                .setTimeout(5000)
                .setBodyParameter("action", "gettimetable")
                .setBodyParameter("auth_code", CoachInfo.AUTH_CODE)
                .setBodyParameter("info[id]", CoachInfo.ID)
                .setBodyParameter("info[status]", "0")
                .setBodyParameter("info[startindex]", startindex + "")
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        // Indicators are reset before the result is inspected. This way a failed
                        // or timed-out request still stops the spinner and releases the load-more
                        // or refresh state of the layout.
                        if (cmd.equals("more")) {
                            footerImageView.setVisibility(View.VISIBLE);
                            footerProgressBar.setVisibility(View.GONE);
                            refreshlayout.setLoadMore(false);
                        }
                        if (cmd.equals("flush")) {
                            refreshlayout.setRefreshing(false);
                            progressBar.setVisibility(View.GONE);
                        }
                        if (result != null) {
                            Log.e("GetArrangementWill", ">>>>>>>>>" + result);
                            if (result.get("error").getAsString().equals("no error") && result.get("status").getAsString().equals("OK")) {
                                JsonElement will_do_data = result.get("data");
                                ProcessData(will_do_data);

                                JsonElement total_length = result.get("total_length");
                                // By this point the rows from data have already been added. A null
                                // total_length only skips updating totalcount.
                                if (total_length.isJsonNull()) return;
                                totalcount = Integer.parseInt(total_length.getAsString());

                            }
                        }
                        if (e != null) {
                            Log.e("GetArrangementWill", "Exception>>>>>" + e.toString());
                        }
                    }
                });
    }

    /**
     * Turns one page of lessons into maps appended to will_do_list; each element must carry
     * pay_id, student_name, type, date and time. A JSON-null data sends message 1157 instead. An
     * empty array still takes the else branch and only notifies an unchanged list.
     */
    private void ProcessData(JsonElement will_do_data) {
        Message message = new Message();
        if (will_do_data.isJsonNull()) {
            message.what = 1157;
            handler.sendMessage(message);
        } else {
            JsonArray jsonArray = will_do_data.getAsJsonArray();
            for (int i = 0; i < jsonArray.size(); i++) {
                Map<String, String> map = new HashMap<>();
                JsonObject jsonobject = jsonArray.get(i).getAsJsonObject();
                map.put("order_id", jsonobject.get("pay_id").getAsString()); //orderid
                map.put("name", jsonobject.get("student_name").getAsString()); //学员姓名
                map.put("type", jsonobject.get("type").getAsString()); //类型
                // Date and time are joined with two spaces into the single time string that a row
                // displays.
                map.put("time", jsonobject.get("date").getAsString() + "  " + jsonobject.get("time").getAsString()); //时间
                will_do_list.add(map);
            }
            // Example: after a first page of 10 rows, startindex becomes 10, so the next load-more
            // request asks the server to start after those 10 records.
            startindex = will_do_list.size();
            message.what = 1158;
            handler.sendMessage(message);
        }
    }


    private void InitialData() {
        // Runs in each onCreateView, so a recreated view starts from an empty list rather than the
        // static list left by an earlier view.
        will_do_list = new ArrayList<>();
    }

    private void InitialView(View v) {
        refreshlayout = (SuperSwipeRefreshLayout) v.findViewById(R.id.coach_schedule_willdo_superswiperefreshlayout);
        recyclerView = (RecyclerView) v.findViewById(R.id.coach_schedule_willdo_recyclerview);

        // Header and footer are built before the listeners are set, because the listeners write to
        // the widgets that these methods store in fields.
        refreshlayout.setHeaderView(createHeaderView());//设置头部view
        refreshlayout.setFooterView(createFooterView());//设置尾部view
        setRecyclerViewAdapter();//设置适配器、线性布局、item的动画
        setPullRefreshAndLoadMoreListener();//设置下拉刷新和上拉加载回调

    }


    //设置下拉刷新和上拉加载回调
    private void setPullRefreshAndLoadMoreListener() {
        //先下拉刷新和加载更多的回调
        refreshlayout.setOnPullRefreshListener(new SuperSwipeRefreshLayout.OnPullRefreshListener() {
            @Override
            public void onRefresh() {
                // Clears the rows and both counters before fetching, so the reply rebuilds the
                // list from index 0. Notifying the adapter first empties the screen while the
                // request is in flight.
                textView.setText("正在刷新");
                imageView.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                startindex = 0;
                totalcount = 0;
                will_do_list.clear();
                willadapter.notifyDataSetChanged();
                GetArrangementWill("flush");
            }

            @Override
            public void onPullDistance(int distance) {

            }

            @Override
            public void onPullEnable(boolean enable) {
                // enable turns true once the pull is far enough to trigger a refresh; the arrow is
                // then turned 180 degrees and the text asks the user to release.
                textView.setText(enable ? "松开刷新" : "下拉刷新");
                imageView.setVisibility(View.VISIBLE);
                imageView.setRotation(enable ? 180 : 0);
            }
        });
        refreshlayout.setOnPushLoadMoreListener(new SuperSwipeRefreshLayout.OnPushLoadMoreListener() {
            @Override
            public void onLoadMore() {
                footerTextView.setText("正在加载...");
                footerImageView.setVisibility(View.GONE);
                footerProgressBar.setVisibility(View.VISIBLE);
                // Example: with 10 rows loaded and totalcount 25, another page is fetched. With 25
                // of 25 loaded, the else branch runs instead.
                if (startindex < totalcount) { //如果有数据可以显示
                    GetArrangementWill("more");
                } else { //没有更多数据了
                    // No request is made in this branch, so a local Handler hides the footer
                    // spinner and ends load-more after 500 ms, leaving the loading state visible
                    // briefly.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            footerImageView.setVisibility(View.VISIBLE);
                            footerProgressBar.setVisibility(View.GONE);
                            refreshlayout.setLoadMore(false);
                        }
                    }, 500);

                    Message msg = new Message(); //通知没有更多数据了
                    msg.what = 1157;
                    // Qualified with the outer class because the local handler declared above
                    // shadows the field.
                    FragmentScheduleWilldo.this.handler.sendMessage(msg);

                }
            }

            @Override
            public void onPushDistance(int distance) {

            }

            @Override
            public void onPushEnable(boolean enable) {
                footerTextView.setText(enable ? "松开加载" : "上拉加载");
                footerImageView.setVisibility(View.VISIBLE);
                // Unlike the header arrow, the footer arrow sits at 180 degrees until the push is
                // far enough, then turns back to 0.
                footerImageView.setRotation(enable ? 0 : 180);

            }
        });
    }


    //设置适配器、线性布局、item的动画
    private void setRecyclerViewAdapter() {
        // The adapter is given the list that InitialData just created, so later changes made
        // through will_do_list are the rows it shows.
        willadapter = new CoachScheduleWilldoAdapter(will_do_list);

        willadapter.setListener(new CoachScheduleWilldoAdapter.OnRecyclerViewItemClickListener() {
            @Override
            public void onClick(View view, int position) {
                // position indexes will_do_list directly; the details screen receives the student
                // name as name and the order id as ID.
                Intent intent = new Intent(context, OrderDetails.class);
                intent.putExtra("name", will_do_list.get(position).get("name").toString());
                intent.putExtra("ID", will_do_list.get(position).get("order_id").toString());
                startActivity(intent);
            }
        });


        willadapter.setButtonClickListener(new CoachScheduleWilldoAdapter.OnCancelButtonClickListener() {
            @Override
            public void onClick(View view, int position) {
                // Each click builds a new dialog from coach_cancel_order. Its checkboxes and
                // buttons are wired in setChildItemListener using the position captured at click
                // time.
                final Dialog dialog = new Dialog(context);
                dialog.setTitle("确定要取消该学员的预约吗？");
                dialog.setContentView(R.layout.coach_cancel_order);
                setChildItemListener(dialog, position);
                dialog.show();
            }
        });

        recyclerView.setAdapter(willadapter);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        // Tells the RecyclerView that changes to its items do not change its own size.
        recyclerView.setHasFixedSize(true);

    }


    private View createHeaderView() {
        // Inflated without a parent because the refresh layout attaches it through setHeaderView.
        // The widgets are kept in fields for the pull callbacks and the fetch callback.
        View headview = LayoutInflater.from(context).inflate(R.layout.layout_head, null);
        progressBar = (ProgressBar) headview.findViewById(R.id.pb_view);
        textView = (TextView) headview.findViewById(R.id.text_view);
        textView.setText("下拉刷新");
        imageView = (ImageView) headview.findViewById(R.id.image_view);
        imageView.setVisibility(View.VISIBLE);
        imageView.setImageResource(R.drawable.down_arrow);
        progressBar.setVisibility(View.GONE);
        return headview;
    }

    private View createFooterView() {
        // Starts with the spinner hidden and the arrow visible; onPushEnable and the fetch
        // callback toggle these same widgets later.
        View footerview = LayoutInflater.from(context).inflate(R.layout.layout_footer, null);
        footerProgressBar = (ProgressBar) footerview.findViewById(R.id.footer_pb_view);
        footerImageView = (ImageView) footerview.findViewById(R.id.footer_image_view);
        footerTextView = (TextView) footerview.findViewById(R.id.footer_text_view);
        footerProgressBar.setVisibility(View.GONE);
        footerImageView.setVisibility(View.VISIBLE);
        footerImageView.setImageResource(R.drawable.down_arrow);
        footerTextView.setText("上拉加载更多...");
        return footerview;
    }

    /**
     * Shows a progress dialog, posts the order id at position together with the reason flags and
     * the free text, and dismisses the dialog when the reply or error arrives. On an OK reply the
     * row is removed and startindex shrinks by one, so the next page request does not skip a
     * record.
     */
    private void CancelOrder(String sreasons, String sotherreason, final int position) {
        showprocessdialog("正在取消");
        String url = CoachURLValue.BASEServer + CoachURLValue.CancelOrder;
        Log.e("CancelOrder>>>", ">>>>>>>" + url);
        Ion.with(context)
                .load(url)
                .setTimeout(4000)
                .setBodyParameter("action", "canceltime")
                .setBodyParameter("auth_code", CoachInfo.AUTH_CODE)
                .setBodyParameter("info[pay_id]", will_do_list.get(position).get("order_id").toString())
                .setBodyParameter("info[reason]", sreasons)
                .setBodyParameter("info[otherreason]", sotherreason)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        dismissprocessdialog();
                        if (result != null) {
                            Log.e("CancelOrder>>>", "result>>>>>>>" + result.toString());
                            if (result.get("error").getAsString().equals("no error") && result.get("status").getAsString().equals("OK")) {
                                will_do_list.remove(position);
                                startindex = will_do_list.size();
                                // notifyItemRemoved lets the DefaultItemAnimator animate just this
                                // row instead of redrawing the whole list.
                                willadapter.notifyItemRemoved(position);
                            }
                        }
                        if (e != null) {
                            Log.e("CancelOrder", "Exception<<>>>>>>>" + e.toString());
                        }
                    }
                });

    }

    private void setChildItemListener(final Dialog dialog, final int position) {
        // The four reason checkboxes, the free-text field and both buttons are looked up inside
        // the dialog's content view, so coach_cancel_order must define all of these ids.
        final CheckBox[] reasons = new CheckBox[]{(CheckBox) dialog.findViewById(R.id.cancel_reason_1),
                (CheckBox) dialog.findViewById(R.id.cancel_reason_2),
                (CheckBox) dialog.findViewById(R.id.cancel_reason_3),
                (CheckBox) dialog.findViewById(R.id.cancel_reason_4)};

        final EditText other_reason = (EditText) dialog.findViewById(R.id.cancel_other_reason);
        TextView commit = (TextView) dialog.findViewById(R.id.cancel_commit);
        TextView cancel = (TextView) dialog.findViewById(R.id.cancel_cancel);
        commit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                //拼接原因string
                sreasons = "";
                // Example: with boxes 1 and 3 checked, sreasons becomes 1&0&1&0&, one flag per box
                // in order, each followed by &.
                for (int i = 0; i < 4; i++) {
                    if (reasons[i].isChecked()) {
                        sreasons = sreasons + "1" + "&";
                    } else {
                        sreasons = sreasons + "0" + "&";
                    }
                }
                String sotherreason = other_reason.getText().toString();
                CancelOrder(sreasons, sotherreason, position);

            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }


    private void showprocessdialog(String title) {
        // A new dialog is created on each call and only the latest is kept in pd, so
        // dismissprocessdialog closes the most recent one.
        pd = new ProgressDialog(context);
        pd.setTitle(title);
        pd.setMessage("请稍后...");
        pd.show();
    }

    private void dismissprocessdialog() {
        // Guarded so that a reply arriving when no dialog has been created, or after it was
        // closed, does nothing.
        if (pd != null && pd.isShowing()) {
            pd.dismiss();
        }
    }

}
