/*
 * Shows one order for the coach. The student name and order ID come from the launching Intent
 * extras "name" and "ID", and the rest is fetched with an Ion POST that sends action
 * gettimedetail, the coach auth code and the pay id. A reply with error "no error" and status "OK"
 * fills the type, date, time and amount views. It also stores the student id and phone that the
 * chat and call buttons depend on. Any other outcome posts what=2028, and the Handler shows a
 * toast and closes the screen. Calling asks for CALL_PHONE at runtime on API 23 and above, using
 * request code 123, then dials.
 */
package cn.sellemex.greensc.coach.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import cn.sellemex.greensc.R;
import cn.sellemex.greensc.coach.data.CoachInfo;
import cn.sellemex.greensc.coach.data.CoachURLValue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import io.rong.imkit.RongIM;

public class OrderDetails extends AppCompatActivity implements View.OnClickListener {

    private Context context;
    private TextView name,type,date,time,amount,id,chat,call;
    private Toolbar toolbar;
    private String orderID,studentname,studentid,stuPhone,stype,sdate,stime,samount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.coach_order_details_activity);
        context=this;

        Intent intent=getIntent();
        studentname=intent.getStringExtra("name");
        orderID=intent.getStringExtra("ID");
        toolbar=(Toolbar)findViewById(R.id.order_details_toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        InitialView();
        GetOrderDetails();
    }

    private void GetOrderDetails() {

        //网络请求
        String url=CoachURLValue.BASEServer + CoachURLValue.GetOrderDetails;
        // The callback returns early only on a non-null result whose error and status fields both
        // match. A null result (with or without an exception) or any other flag values fall
        // through to the failure message 2028.
        Ion.with(context)
                .load(url)
                .setBodyParameter("action", "gettimedetail")
                .setBodyParameter("auth_code", CoachInfo.AUTH_CODE)
                .setBodyParameter("info[pay_id]",orderID)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        if(result!=null){
                            Log.e("GetOrderDetails", "result>>>>" + result.toString());
                            if(result.get("error").getAsString().equals("no error")&&result.get("status").getAsString().equals("OK")){
                                JsonElement je=result.get("data");
                                ProcessData(je);
                                return;
                            }
                        }
                        if(e!=null){
                            Log.e("GetOrderDetails","Exception>>>>"+e.toString());
                        }
                        Message message=new Message();
                        message.what=2028;
                        handler.sendMessage(message);
                    }
                });
    }

    /**
     * A JSON null in "data" counts as failure. Otherwise the six fields are read as strings;
     * studentid and stuPhone are set only here and gate the chat and call actions.
     */
    private void ProcessData(JsonElement je){
        Message message=new Message();
        if(je.isJsonNull()){
            message.what=2028;
            handler.sendMessage(message);
        }else {
            JsonObject jsonObject = je.getAsJsonObject();
            studentid=jsonObject.get("student_id").getAsString();
            stuPhone=jsonObject.get("contact_no").getAsString();
            stype = jsonObject.get("type").getAsString();
            sdate = jsonObject.get("date").getAsString();
            stime = jsonObject.get("time").getAsString();
            samount = jsonObject.get("fee").getAsString();

            // Type code "66" shows "1对1"; any other value, for example "67", shows "包干".
            type.setText("66".equals(stype)?"1对1":"包干");
            date.setText(sdate);
            time.setText(stime);
            amount.setText(samount);
        }
    }
    private void InitialView() {
        name=(TextView)findViewById(R.id.order_details_name);
        type=(TextView)findViewById(R.id.order_details_type);
        date=(TextView)findViewById(R.id.order_details_date);
        time=(TextView)findViewById(R.id.order_details_time);
        amount=(TextView)findViewById(R.id.order_details_amount);
        id=(TextView)findViewById(R.id.order_details_order_id);
        chat=(TextView)findViewById(R.id.order_detail_message);
        call=(TextView)findViewById(R.id.order_detail_ask);

        name.setText(studentname);
        id.setText(orderID);
        chat.setOnClickListener(this);
        call.setOnClickListener(this);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow (android.R.id.home) closes the screen and returns true; other items
        // go to the superclass.
        boolean result=true;
        switch (item.getItemId()){
            case android.R.id.home:
                finish();
                break;
            default:
                result=super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * Message 2028 is the single failure signal from both the network callback and ProcessData; it
     * shows a toast and finishes the activity.
     */
    private Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case 2028:
                    Toast.makeText(context, "查看详情失败, 请稍后再试", Toast.LENGTH_SHORT).show();
                    finish();
                    break;
            }

            super.handleMessage(msg);
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.order_detail_message:
                ChatWithStudent();
                break;
            case R.id.order_detail_ask:
                onCall();
                break;
        }
    }

    private void ChatWithStudent() {
        // studentid is non-null only after ProcessData ran, so this check keeps chat disabled
        // until details load. The peer id is the student role prefix plus the phone, matching the
        // scheme used in MainActivity.
        if(RongIM.getInstance() != null&& studentid != null) {
            RongIM.getInstance().startPrivateChat(context, CoachURLValue.Role_stu+stuPhone, studentname);
        }
    }

    public void onCall(){
        // stuPhone stays null until details load, so tapping call before then does nothing.
        if (stuPhone == null) return;
        // Above LOLLIPOP_MR1 (API 23+) CALL_PHONE is granted at runtime. If it is not held yet,
        // the call waits for onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT>Build.VERSION_CODES.LOLLIPOP_MR1){
            int checkCallPhonePermission = ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE);
            if(checkCallPhonePermission != PackageManager.PERMISSION_GRANTED){
                //申请拨打电话权限
                ActivityCompat.requestPermissions(OrderDetails.this, new String[]{Manifest.permission.CALL_PHONE},123);
            }else {
                callDirectly();
            }
        }else{
            callDirectly();
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Dials only for request code 123 with a non-empty result whose first entry is granted; a
        // denial or cancelled request does nothing.
        if (requestCode == 123 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            callDirectly();
        }
    }
    private void callDirectly(){
        // ACTION_CALL places the call immediately rather than opening the dialer, which is why
        // CALL_PHONE is checked first.
        Intent phoneIntent = new  Intent(Intent.ACTION_CALL, Uri.parse("tel:" + stuPhone));
        startActivity(phoneIntent);
    }
}
