/*
 * Login screen shared by coaches and schools; the "user_type" extra chooses the URL, device token,
 * preference file and target screen. The login button validates the phone and password, then posts
 * them asynchronously with Ion. The Ion callback stores the returned session, id and contact_token
 * through SaveInfo. It then posts a code to the handler, which shows a toast and, on success,
 * opens the matching MainActivity. The register link starts a registration screen for a result and
 * copies back the phone number it returns.
 */
package cn.sellemex.greensc.common;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.sellemex.greensc.R;
import cn.sellemex.greensc.coach.activity.CoachRegisterActivity;
import cn.sellemex.greensc.coach.data.CoachInfo;
import cn.sellemex.greensc.coach.data.CoachURLValue;
import cn.sellemex.greensc.school.activity.RegisterActivity;
import cn.sellemex.greensc.school.data.SchoolInfo;
import cn.sellemex.greensc.school.data.SchoolURLValue;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

public class LoginActivity extends AppCompatActivity implements
																				View
																						.OnClickListener {
  private EditText username;

  private EditText password;

  private Button login;
  private TextView forget_password;
  private TextView login_to_register;

  /**
   * Holds the phone entered at the last login attempt, read by SaveInfo after the request returns.
   */
  private String sphone;
  private String spassword;
  private Context context;
  /**
   * Expected to be "coach" or "school"; every branch in this class compares against these two
   * literals.
   */
  private String user_type;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.school_login_activity);
    // Callers must supply this extra. With any other value, Login leaves url empty and sends no
    // request.
    user_type = getIntent().getStringExtra("user_type");
    context = this;
    InitialView();

  }

  /**
   * Pulls the "session", "id" and "contact_token" members from the response. It writes them, with
   * the phone, to the "CoachInfo" or "SchoolInfo" preferences and to the matching static fields.
   * commit() writes synchronously, so the values are stored before the handler switches screens.
   */
  private void SaveInfo(JsonObject result) {
    String AUTH_CODE = result.get("session").getAsString();
    String ID = result.get("id").getAsString();
    String Token = result.get("contact_token").getAsString();

    if (user_type.equals("coach")) {
      SharedPreferences sharedPreferences = context.getSharedPreferences
        ("CoachInfo", MODE_PRIVATE);
      SharedPreferences.Editor editor = sharedPreferences.edit();
      editor.putString("Auth_code", AUTH_CODE);
      editor.putString("ID", ID);
      editor.putString("Token", Token);
      editor.putString("Phone", sphone);
      editor.commit();

      // 把教练的ID传递给CoachInfo
      CoachInfo.AUTH_CODE = AUTH_CODE;
      CoachInfo.ID = ID;
      CoachInfo.Token = Token;
      CoachInfo.Phone = sphone;
    } else if (user_type.equals("school")) {
      SharedPreferences sharedPreferences = context.getSharedPreferences
        ("SchoolInfo", MODE_PRIVATE);
      SharedPreferences.Editor editor = sharedPreferences.edit();
      editor.putString("Auth_code", AUTH_CODE);
      editor.putString("ID", ID);
      editor.putString("Token", Token);
      editor.putString("Phone", sphone);
      editor.commit();

      // 把驾校的ID传递给SchoolInfo
      SchoolInfo.AUTH_CODE = AUTH_CODE;
      SchoolInfo.ID = ID;
      SchoolInfo.Token = Token;
      SchoolInfo.Phone = sphone;
    }

  }

  private void InitialView() {
    username = (EditText) findViewById(R.id.school_login_username);
    password = (EditText) findViewById(R.id.school_login_password);

    login = (Button) findViewById(R.id.school_login_button);

    forget_password = (TextView) findViewById(R.id
      .school_login_forget_password);
    login_to_register = (TextView) findViewById(R.id.school_login_register);

    login.setOnClickListener(this);
    forget_password.setOnClickListener(this);
    login_to_register.setOnClickListener(this);

  }

  /**
   * Validation runs in order and stops at the first failure, each with its own toast: empty phone,
   * phone not exactly 11 characters, empty password, password shorter than 6. For example, a
   * 10-character phone with any password stops at the second check, and the password is never
   * inspected.
   */
  private void Login() {
    String url = "";
    String IMEI = "";

    if (user_type.equals("coach")) {
      // The device token is the stored IMEI with the role suffix appended.
      IMEI = CoachInfo.IMEI + CoachURLValue.CoachRole;
    }
    if (user_type.equals("school")) {
      IMEI = SchoolInfo.IMEI + SchoolURLValue.SchoolRole;
    }
    // Token由imei生成
    sphone = username.getText().toString();
    spassword = password.getText().toString();

    if ((sphone == null) || (sphone.length() == 0)) {
      Toast.makeText(context, "请输入手机号", Toast.LENGTH_SHORT).show();

    } else {
      if (sphone.length() != 11) {
        Toast.makeText(context, "请输入正确的手机号", Toast.LENGTH_SHORT).show();

      } else {

        if ((spassword == null) || (spassword.length() == 0)) {
          Toast.makeText(context, "请输入密码", Toast.LENGTH_SHORT).show();

        } else {

          if (spassword.length() < 6) {
            Toast.makeText(context, "密码长度小于6位", Toast.LENGTH_SHORT).show();

          } else {
            if (user_type.equals("coach")) {
              url = "http://203.0.113.1/greenServer/index.php/user/login/role/44";
            }
            if (user_type.equals("school")) {
              url = "http://203.0.113.1/greenServer/user/login/role/33";
            }

            // An unrecognised user_type leaves url empty, so no request is sent and no message is
            // shown.
            if (url.length() != 0) {

              // The request runs asynchronously, and the callback hands results to the handler as
              // message codes. Sending through the handler delivers the codes to handleMessage,
              // where the toasts and screen switches run.
              Ion.with(context)
                .load(url)
                .setBodyParameter("action", "login")
                .setBodyParameter("info[contact_no]", sphone)
                .setBodyParameter("info[password]", spassword)
                .setBodyParameter("info[device_token]", IMEI)
                .asJsonObject().
                setCallback(new FutureCallback<JsonObject>() {
                  @Override
                  public void onCompleted
                    (Exception e, JsonObject result) {
                    Message message = new Message();
                    if (result != null) {
                      // Success needs both "error" equal to "no error" and "status" equal to "OK".
                      // Any other combination becomes code 2227.
                      if ((result.get("error").getAsString()
                        .equals("no error")) &&
                        (result.get("status").getAsString().equals
                          ("OK"))) {

                        // 保存ID, Token, AUTH_CODE
                        SaveInfo(result);

                        message.what = 2226;
                        handler.sendMessage(message);

                      } else {
                        message.what = 2227;
                        handler.sendMessage(message);
                      }
                    } else if (e != null) {
                      Log.e("SchoolRegister", "Exception>>>>>" + e.toString());
                      message.what = 2228;
                      handler.sendMessage(message);
                    }
                  }
                });
            }
          }

        }
      }
    }

  }

  /**
   * Created from the activity's field initializer, so it is bound to the main thread's looper.
   * Code 2226 means success and opens MainActivity, 2227 means the server rejected the login, and
   * 2228 means the request threw.
   */
  private Handler handler = new Handler() {

    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
        case 2226:
          Toast.makeText(context, "登录成功", Toast.LENGTH_SHORT).show();

          if (user_type.equals("coach")) {
            Intent intent = new Intent(context,
              cn.sellemex.greensc.coach.activity
                .MainActivity
                .class);
            startActivity(intent);
            finish();
          }

          if (user_type.equals("school")) {
            Intent intent = new Intent(context,
              cn.sellemex.greensc.school.activity
                .MainActivity
                .class);
            startActivity(intent);
            finish();
          }

          break;

        case 2227:
          Toast.makeText(context, "登录失败, " +
              "请检查用户和密码", Toast.LENGTH_SHORT)
            .show();
          break;

        case 2228:
          Toast.makeText(context, "登录失败 error=2228",
            Toast.LENGTH_SHORT).show();
          break;

        default:
          break;
      }
      super.handleMessage(msg);
    }
  };

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.school_login_button:
        Login();
        break;

      case R.id.school_login_forget_password:
        Intent intent_f = new Intent(context, FindPassword.class);
        startActivity(intent_f);
        break;

      // Request code 2116 ties this launch to onActivityResult, which fills in the registered
      // phone.
      case R.id.school_login_register:

        if (user_type.equals("coach")) {
          Intent intent = new Intent(context, CoachRegisterActivity.class);
          startActivityForResult(intent, 2116);
        }

        if (user_type.equals("school")) {
          Intent intent = new Intent(context, RegisterActivity.class);
          startActivityForResult(intent, 2116);
        }

        break;
      default:
        break;
    }
  }

  @Override
  protected void onActivityResult
    (int requestCode, int resultCode, Intent data) {

    super.onActivityResult(requestCode, resultCode, data);
    // Only RESULT_OK is handled. In that case the registration screen must return a non-null
    // Intent, because getStringExtra is called on it directly.
    if (resultCode == RESULT_OK) {

      switch (requestCode) {
        case 2116:
          String phone = data.getStringExtra("phone");
          if (phone != null) {
            username.setText(phone);
          }
          break;

        default:
          break;
      }
    }

  }

}
