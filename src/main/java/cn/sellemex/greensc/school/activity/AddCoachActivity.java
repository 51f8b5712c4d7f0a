/*
 * Shows a form for a school to register a new coach. The submit button calls checkInputString,
 * which copies the five inputs into the s* fields and validates them. SchoolAddCoach is called
 * only when that check passes, and it posts those fields with the school's stored auth code and id
 * through Ion. The Ion callback does not touch views. It posts code 1505, 1506 or 1507 to the
 * handler, which shows the matching toast, and for 1505 alone it closes the screen.
 */
package cn.sellemex.greensc.school.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import cn.sellemex.greensc.R;
import cn.sellemex.greensc.school.data.SchoolInfo;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

public class AddCoachActivity extends AppCompatActivity implements View.OnClickListener {

    private Toolbar toolbar;
    private Context context;
    private EditText name, phone, certificate_num, ID_num;
    private Spinner car_type;
    private Button add_coach_commit;
    private String sname, sphone, scertificate_num, sID_num, scar_type;
    /**
     * Only code 1505 calls finish. The other two codes leave the form filled, so the user can
     * correct it and submit again.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch(msg.what)
            {
                case 1505:
                    Toast.makeText(context, "添加成功", Toast.LENGTH_SHORT).show();
                    finish();
                    break;
                case 1506:
                    Toast.makeText(context, "添加失败, 请重试", Toast.LENGTH_SHORT).show();
                    break;
                case 1507:
                    Toast.makeText(context, "添加失败, 该手机号已注册", Toast.LENGTH_SHORT).show();
                    break;
            }
            super.handleMessage(msg);
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.school_activity_add_coach);
        // Both the handler toasts and the Ion request use this field, so it is set before any view
        // can trigger a submit.
        context = this;
        toolbar = (Toolbar) findViewById(R.id.add_coach_toolbar);
        // An empty title keeps the toolbar's default title text from showing.
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        // The up arrow this enables arrives as android.R.id.home in onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        InitialView();
    }

    private void InitialView() {
        name = (EditText) findViewById(R.id.add_coach_name);
        phone = (EditText) findViewById(R.id.add_coach_phone);
        certificate_num = (EditText) findViewById(R.id.add_coach_certificate_num);
        ID_num = (EditText) findViewById(R.id.add_coach_ID_num);
        car_type = (Spinner) findViewById(R.id.add_coach_type);
        add_coach_commit = (Button) findViewById(R.id.add_coach_commit);
        add_coach_commit.setOnClickListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean ret = true;
        switch(id)
        {
            // The up arrow just finishes, which returns to whichever screen started this one.
            case android.R.id.home:
                finish();
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;

        }
        return ret;
    }

    @Override
    public void onClick(View v) {
        switch(v.getId())
        {
            case R.id.add_coach_commit:
                // SchoolAddCoach reads the s* fields that checkInputString fills, so the check
                // must run first even when its result would pass.
                if(checkInputString()) {
                    SchoolAddCoach();
                }
                break;
            default:
                break;
        }
    }

    private void SchoolAddCoach() {
        String url = "http://203.0.113.10/greenServer/SchoolTer/addTutor";
        Log.e("SchoolAddCoach", "url >>>>" + url);
        // Sends a form-encoded POST. The info[...] keys group the coach data, and auth_code and
        // info[id] come from the school's static SchoolInfo values.
        Ion.with(context)
                .load(url)
                .setBodyParameter("action", "addtutor")
                .setBodyParameter("auth_code", SchoolInfo.AUTH_CODE)
                .setBodyParameter("info[id]", SchoolInfo.ID)
                .setBodyParameter("info[tutor_name]", sname)
                .setBodyParameter("info[tutor_contact]", sphone)
                .setBodyParameter("info[tutor_teachid]", scertificate_num)
                .setBodyParameter("info[tutor_certid]", sID_num)
                .setBodyParameter("info[tutor_type]", scar_type)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        // A single Message carries whichever outcome is reached. Each branch sets
                        // its code, sends it, and then returns or falls through to the failure
                        // case.
                        Message message = new Message();
                        if(result != null) {
                            Log.e("SchoolAddCoach", "result>>>>" + result.toString());
                            // Success needs both error equal to "no error" and status equal to
                            // "OK". An error of "registered" maps to 1507. Any other reply, a null
                            // result or an exception falls through to 1506.
                            if (result.get("error").getAsString().equals("no error") &&
                                    result.get("status").getAsString().equals("OK")) {
                                message.what = 1505;
                                handler.sendMessage(message);
                                return;
                            }
                            else if(result.get("error").getAsString().equals("registered"))
                            {
                                message.what = 1507;
                                handler.sendMessage(message);
                                return;
                            }
                        }
                        // The exception is only logged. The user sees the same generic failure
                        // toast as for a rejected reply.
                        if(e != null) {
                            Log.e("SchoolAddCoach", "Exception>>>>" + e.toString());
                        }
                        message.what = 1506;
                        handler.sendMessage(message);
                    }
                });
    }

    private boolean checkInputString() {
        boolean ret = false;
        // All five values are read before any test, so the s* fields are refreshed even when
        // validation fails. The spinner's selected item, as text, becomes the coach type sent.
        sname = name.getText().toString();
        sphone = phone.getText().toString();
        scertificate_num = certificate_num.getText().toString();
        sID_num = ID_num.getText().toString();
        scar_type = car_type.getSelectedItem().toString();
        // Only the first failing rule shows a toast. The order is the four empty checks in form
        // order, then name at least 2 characters, phone exactly 11 and ID exactly 18. For example,
        // a 10-character phone passes the empty and name checks and stops at the phone-length
        // rule. The certificate number is only checked for being empty.
        if(sname.length() == 0)
            Toast.makeText(this, "请输入教练姓名", Toast.LENGTH_SHORT).show();
        else if(sphone.length() == 0)
            Toast.makeText(this, "请输入教练手机号", Toast.LENGTH_SHORT).show();
        else if(scertificate_num.length() == 0)
            Toast.makeText(this, "请输入教练证编号", Toast.LENGTH_SHORT).show();
        else if(sID_num.length() == 0)
            Toast.makeText(this, "请输入教练身份证号", Toast.LENGTH_SHORT).show();
        else if(sname.length() < 2)
            Toast.makeText(this, "请输入正确的教练姓名", Toast.LENGTH_SHORT).show();
        else if(sphone.length() != 11)
            Toast.makeText(this, "请输入正确的手机号", Toast.LENGTH_SHORT).show();
        else if(sID_num.length() != 18)
            Toast.makeText(this, "请输入正确的身份证号", Toast.LENGTH_SHORT).show();
        else
            ret = true;
        return ret;
    }

}
