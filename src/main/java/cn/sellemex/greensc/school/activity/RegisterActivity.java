/*
 * Collects a school's registration details from a form, checks them on the device, and posts them
 * to the server with Ion. A click on the commit button runs SchoolRegister. It copies every field
 * into the string fields, stops at the first failed check with a toast, and otherwise shows a
 * progress dialog and sends the request. The Ion callback turns the JSON reply into a message code
 * and posts it to handler. handler shows the outcome and, on success, hands the phone number back
 * to the caller and finishes.
 */
package cn.sellemex.greensc.school.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.sellemex.greensc.R;
import cn.sellemex.greensc.common.AgreementDisplay;
import cn.sellemex.greensc.school.data.SchoolURLValue;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

public class RegisterActivity extends AppCompatActivity implements View.OnClickListener {
    private EditText name, address, phone, password, repassword;
    private Button commit;
    private CheckBox agree;
    private TextView agreement;
    private TextView laws;
    private Context context;
    /**
     * Snapshots of the form text taken at commit time. sphone must still hold the submitted number
     * when the reply arrives, because handler puts it into the result intent.
     */
    private String sname, saddress, sphone, spassword, srepassword;
    /**
     * Each showprocessdialog call replaces this reference, so dismissprocessdialog can only close
     * the most recent dialog.
     */
    private ProgressDialog pd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.school_register_activity);
        this.context = this;

        InitialView();
    }

    /**
     * The commit button and both agreement links share this activity's onClick. The checkbox gets
     * no listener and is only read when committing.
     */
    private void InitialView() {
        this.name = (EditText) findViewById(R.id.school_register_name);
        this.address = (EditText) findViewById(R.id.school_register_address);
        this.phone = (EditText) findViewById(R.id.school_register_phone);
        this.password = (EditText) findViewById(R.id.school_register_password);
        this.repassword = (EditText) findViewById(R.id.school_register_repassword);
        this.commit = (Button) findViewById(R.id.school_register_commit);

        this.agree = (CheckBox) findViewById(R.id.agree_checkbox);
        this.agreement = (TextView) findViewById(R.id.user_agreement);
        this.laws = (TextView) findViewById(R.id.laws);

        this.commit.setOnClickListener(this);

        this.agreement.setOnClickListener(this);
        this.laws.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Both agreement links open the same AgreementDisplay screen and differ only in the "type"
        // extra they pass.
        switch (v.getId()) {
            case R.id.user_agreement:
                Intent intent_u = new Intent(context, AgreementDisplay.class);
                intent_u.putExtra("type", "user_agreement");
                startActivity(intent_u);
                break;
            case R.id.laws:
                Intent intent_l = new Intent(context, AgreementDisplay.class);
                intent_l.putExtra("type", "laws");
                startActivity(intent_l);
                break;
            case R.id.school_register_commit:

                SchoolRegister();
                break;
            default:
                break;
        }
    }

    /**
     * Validates the form, then submits it. The result reaches handler, not the caller of this
     * method.
     */
    private void SchoolRegister() {
        this.sname = this.name.getText().toString();
        this.saddress = this.address.getText().toString();
        this.sphone = this.phone.getText().toString();
        this.spassword = this.password.getText().toString();
        this.srepassword = this.repassword.getText().toString();

        // The checks run top to bottom and only the first failure is reported, with focus moved to
        // its field. For example, a name "ab" passes the empty check but fails the length-below-3
        // check, and nothing further is examined.
        if (this.sname == null || this.sname.length() == 0) {
            this.name.requestFocus();
            Toast.makeText(this.context, "请输入驾校名", Toast.LENGTH_SHORT).show();
        } else if (this.sname.length() < 3) {
            this.name.requestFocus();
            Toast.makeText(this.context, "请输入完整驾校名", Toast.LENGTH_SHORT).show();
        } else if (this.saddress == null || this.saddress.length() == 0) {
            this.address.requestFocus();
            Toast.makeText(this.context, "请输入驾校地址", Toast.LENGTH_SHORT).show();
        } else if (this.saddress.length() < 5) {
            this.address.requestFocus();
            Toast.makeText(this.context, "请输入完整地址", Toast.LENGTH_SHORT).show();
        } else if (this.sphone == null || this.sphone.length() == 0) {
            this.phone.requestFocus();
            Toast.makeText(this.context, "请输入联系电话", Toast.LENGTH_SHORT).show();
        } else if (this.sphone.length() != 11) {
            this.phone.requestFocus();
            Toast.makeText(this.context, "请输入正确的号码", Toast.LENGTH_SHORT).show();
        } else if (this.spassword == null || this.spassword.length() == 0) {
            Toast.makeText(this.context, "请设定密码", Toast.LENGTH_SHORT).show();
            this.password.requestFocus();
        } else if (this.spassword.length() < 6) {
            Toast.makeText(this.context, "密码位数不低于6位", Toast.LENGTH_SHORT).show();
            this.password.requestFocus();
        } else if (!this.spassword.equals(this.srepassword)) {
            Toast.makeText(this.context, "两次输入密码不一致", Toast.LENGTH_SHORT).show();
            this.password.setText("");
            this.repassword.setText("");
            this.password.requestFocus();
        } else if (!this.agree.isChecked()) {
            Toast.makeText(this.context, "请阅读并同意平台协议", Toast.LENGTH_SHORT).show();
        } else {
            showprocessdialog("正在注册");
            // The endpoint is the base server followed by the register path and the school role
            // segment, all taken from SchoolURLValue.
            String url = SchoolURLValue.BASEServer + SchoolURLValue.SchoolRegister + SchoolURLValue.SchoolRole;
            // The fields go as form body parameters in the info[...] naming the server expects,
            // plus action=register.
            Ion.with(context)
                    .load(url)
                    .setBodyParameter("action", "register")
                    .setBodyParameter("info[full_name]", sname)
                    .setBodyParameter("info[email]", "user@mail.example")
                    .setBodyParameter("info[contact_no]", sphone)
                    .setBodyParameter("info[password]", spassword)
                    .setBodyParameter("info[address]", saddress)
                    .asJsonObject()
                    .setCallback(new FutureCallback<JsonObject>() {
                        @Override
                        public void onCompleted(Exception e, JsonObject result) {
                            // The dialog is closed first, so it goes away on success, on a
                            // rejected reply and on an exception alike.
                            dismissprocessdialog();
                            Message message = new Message();
                            if (result != null) {
                                Log.e("SchoolRegister", "result>>>>>" + result.toString());
                                // Success needs both error equal to "no error" and status equal to
                                // "OK". Any other pair of values counts as a rejection (2049).
                                if (result.get("error").getAsString().equals("no error") && result.get("status").getAsString().equals("OK")) {
                                    message.what = 2048;
                                    handler.sendMessage(message);
                                } else {
                                    message.what = 2049;
                                    handler.sendMessage(message);
                                }
                            } else if (e != null) {
                                Log.e("SchoolRegister", "Exception>>>>>" + e.toString());
                                message.what = 2050;
                                handler.sendMessage(message);
                            }
                        }
                    });
        }
    }

    /**
     * The Handler is built with no Looper while the activity object is constructed on the main
     * thread, so it binds to that thread. This lets handleMessage show toasts, set the result and
     * finish the activity.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
//                注册成功
                case 2048:
                    Toast.makeText(context, "注册成功", Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent();
                    // Returns the registered phone number to the activity that started this one
                    // for a result. Nothing else from the form is passed back.
                    intent.putExtra("phone", sphone);
                    setResult(RESULT_OK, intent);
                    finish();
                    break;
//                注册失败
                case 2049:
                    Toast.makeText(context, "注册失败 error=2049", Toast.LENGTH_SHORT).show();
                    break;
//                注册失败
                case 2050:
                    Toast.makeText(context, "注册失败 error=2050", Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Each call creates a new dialog with the given title and a fixed waiting message.
     */
    private void showprocessdialog(String title) {
        pd = new ProgressDialog(context);
        pd.setTitle(title);
        pd.setMessage("请稍后...");
        pd.show();
    }

    private void dismissprocessdialog() {
        // This check means the method does nothing when no dialog was shown or it is already
        // closed.
        if (pd != null && pd.isShowing()) {
            pd.dismiss();
        }
    }
}
