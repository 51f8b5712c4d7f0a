/*
 * Runs a coach sign-up screen: it loads a list of schools from a server into a spinner, requests
 * an SMS code for the typed phone number with a 60-second resend countdown, checks the form and
 * posts the registration. Each Ion network call ends in a callback that posts a numbered Message
 * to one Handler, which updates widgets, shows toasts or returns a result. The schools list, the
 * schools_name array and the spinner positions share indexes, so a selection maps back to a school
 * id. The time field is shared by the countdown thread and the Handler.
 */
package cn.sellemex.greensc.coach.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import cn.sellemex.greensc.R;
import cn.sellemex.greensc.coach.data.CoachURLValue;
import cn.sellemex.greensc.common.AgreementDisplay;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CoachRegisterActivity extends AppCompatActivity implements
		View.OnClickListener {
	private Context context;
	private EditText name, phone, check_num, ID, certificate_num, password,
			re_password;
	private TextView getCheckNum,user_agreement,laws;
	private Button commit;
	private Spinner school, carType;
	/**
	 * One map per server entry, holding index, id and name. Entry i matches schools_name[i] and
	 * spinner position i, which CheckInputText relies on to turn the selected position into a
	 * school id.
	 */
	private List<Map> schools;
	private String[] schools_name;
	/**
	 * Trimmed copies of the form fields, filled by CheckInputText. sphone is read again by the
	 * Handler after a successful registration.
	 */
	private String sname, sphone, scheck_num, sID, scertificate_num, sschool,
			scar_type, spassword, sre_password;
	private CheckBox agree;
	/**
	 * Seconds left before another code may be requested. The countdown thread decrements it,
	 * message 1520 displays it and message 1521 resets it to 60.
	 */
	private int time = 60;
	/**
	 * Holds only the most recently created dialog, so dismissprocessdialog can close that one and
	 * no earlier one.
	 */
	private ProgressDialog pd;
	/**
	 * Built without a Looper argument, so it binds to the thread creating the activity. Network
	 * callbacks and the countdown thread post here to change views. 1519 and 1520 to 1521 drive
	 * the code button, 1555 to 1557 the school list, and 2048 to 2050 the registration outcome.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1519:
				Toast.makeText(context, "验证码已发送", Toast.LENGTH_SHORT).show();
				break;
			case 1520:
				getCheckNum.setText(time + "s后重新获取");
				break;
			case 1521:
				time = 60;
				getCheckNum.setText("获取验证码");
				getCheckNum.setEnabled(true);
				break;
			case 1555:
				Toast.makeText(context, "未获取驾校列表", Toast.LENGTH_SHORT).show();
				break;
			case 1556:
				Toast.makeText(context, "获取驾校列表出现错误 error=1556", Toast.LENGTH_SHORT).show();
				break;
			case 1557:
				SetSpinnerAdapter();
				break;
			case 2048:
				Toast.makeText(context,"注册成功",Toast.LENGTH_SHORT).show();
				Intent intent = new Intent();
				// The registered phone number travels back with RESULT_OK to the activity that
				// started this one.
				intent.putExtra("phone", sphone);
				setResult(Activity.RESULT_OK, intent);
				finish();
				break;
			case 2049:
				Toast.makeText(context,"注册失败 error=2049",Toast.LENGTH_SHORT).show();
				break;
			case 2050:
				Toast.makeText(context,"注册失败 error=2050",Toast.LENGTH_SHORT).show();
				break;
			}
			super.handleMessage(msg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.coach_register_activity);
		context = this;
		// Views must be bound before GetSchoolsList, because its success path ends in
		// SetSpinnerAdapter, which uses the school spinner.
		InitialView();
		GetSchoolsList();
	}

	private void GetSchoolsList() {
		showprocessdialog("正在获取驾校列表");
		String url = CoachURLValue.BASEServer + CoachURLValue.GetSchoolList + CoachURLValue.CoachRole;
		Ion.with(context).load(url).setBodyParameter("action", "regilist")
				.asJsonObject()
				.setCallback(new FutureCallback<JsonObject>() {
					@Override
					public void onCompleted(Exception e, JsonObject result) {
						// Dismissed before any branch, so the dialog closes on success, on a
						// server error and on a failed request alike. If both result and e are
						// null, no message is posted.
						dismissprocessdialog();
						Message message = new Message();
						if (result != null) {
							Log.e("GetSchoolsList", "result.>>>>>>> " + result.toString());
							// Success needs both error equal to "no error" and status equal to
							// "OK". Any other pair posts 1555.
							if (result.get("error").getAsString()
									.equals("no error")
									&& result.get("status").getAsString()
											.equals("OK")) {
								JsonElement je = result.get("data");
								ProcessSchoolList(je);
							} else {
								message.what = 1555;
								handler.sendMessage(message);
							}
						} else if(e != null) {

								message.what = 1556;
								handler.sendMessage(message);
						}
					}
				});
	}

	/**
	 * A null element posts 1555. A JSON null posts nothing and leaves the spinner empty. Otherwise
	 * both collections are rebuilt. For example, data [{"id":"7","name":"A"}] gives schools
	 * [{index 0, id "7", name "A"}] and schools_name ["A"], then posts 1557.
	 */
	private void ProcessSchoolList(JsonElement je) {
		Message message = new Message();
		if (je == null) {
			message.what = 1555;
			handler.sendMessage(message);
		} else if (!je.isJsonNull()) {
			JsonArray array = je.getAsJsonArray();
			schools = new ArrayList<Map>();
			schools_name = new String[array.size()];
			for (int i = 0; i < array.size(); i++) {
				JsonObject jo = array.get(i).getAsJsonObject();
				Map map = new HashMap();
				map.put("index", i);
				map.put("id", jo.get("id").getAsString());
				map.put("name", jo.get("name").getAsString());
				schools_name[i] = jo.get("name").getAsString();
				schools.add(map);
			}
			message.what = 1557;
			handler.sendMessage(message);
		}
	}

	private void SetSpinnerAdapter() {
		// The array is passed as is, so item order in the spinner equals order in schools.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
				R.layout.schools_list_item, R.id.coach_register_school_item_name,
				schools_name);
		school.setAdapter(adapter);
		school.setPrompt("请选择驾校");
	}

	private void InitialView() {
		name = (EditText) findViewById(R.id.coach_register_name);
		phone = (EditText) findViewById(R.id.coach_register_phone);
		check_num = (EditText) findViewById(R.id.coach_register_check_num);
		ID = (EditText) findViewById(R.id.coach_register_ID);
		certificate_num = (EditText) findViewById(R.id.coach_register_certificate_ID);
		password = (EditText) findViewById(R.id.coach_register_password);
		re_password = (EditText) findViewById(R.id.coach_register_re_password);
		getCheckNum = (TextView) findViewById(R.id.coach_register_get_check_num);
		commit = (Button) findViewById(R.id.coach_register_commit);
		school = (Spinner) findViewById(R.id.coach_register_school);
		carType = (Spinner) findViewById(R.id.coach_register_car_type);
		agree = (CheckBox) findViewById(R.id.agree_checkbox);
		user_agreement = (TextView)findViewById(R.id.user_agreement);
		laws = (TextView)findViewById(R.id.laws);
		// Only these four views get the click listener, and onClick dispatches on their ids.
		getCheckNum.setOnClickListener(this);
		commit.setOnClickListener(this);
		user_agreement.setOnClickListener(this);
		laws.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.coach_register_get_check_num:
			GetCheckNo();
			break;
		case R.id.coach_register_commit:
			CheckInputText();
			break;
		case R.id.user_agreement:
			Intent intent_u = new Intent(context, AgreementDisplay.class);
			intent_u.putExtra("type","user_agreement");
			startActivity(intent_u);
			break;
		case R.id.laws:
			Intent intent_l = new Intent(context, AgreementDisplay.class);
			intent_l.putExtra("type","laws");
			startActivity(intent_l);
			break;
		default:
			break;
		}
	}

	/**
	 * Reads every field, then checks them in a fixed order and stops at the first failure with a
	 * toast and usually a focus change. Returns true once the request is sent, not when the server
	 * accepts it.
	 */
	private boolean CheckInputText() {
		sname = name.getText().toString().trim();
		sphone = phone.getText().toString().trim();
		scheck_num = check_num.getText().toString().trim();
		// Null when the list never loaded or came back empty; the "list not loaded" check below
		// then blocks submission. For example, spinner position 2 yields schools.get(2).get("id").
		sschool = schools == null || schools.isEmpty() ? null : schools.get(school.getSelectedItemPosition()).get("id").toString();
		sID = ID.getText().toString().trim();
		scertificate_num = certificate_num.getText().toString().trim();
		// Positions 0, 1 and 2 map to "41", "42" and "45". Any other position keeps the previous
		// scar_type, which is null before the first mapped selection.
		switch (carType.getSelectedItemPosition()) {
		case 0:
			scar_type = "41";
			break;
		case 1:
			scar_type = "42";
			break;
		case 2:
			scar_type = "45";
			break;
		}
		spassword = password.getText().toString().trim();
		sre_password = re_password.getText().toString().trim();
		boolean valid = false;
		if (sname == null) {
			name.requestFocus();
			Toast.makeText(context, "请输入姓名", Toast.LENGTH_SHORT).show();
		} else if (sname.length() < 2) {
			name.requestFocus();
			Toast.makeText(context, "请输入正确的姓名", Toast.LENGTH_SHORT).show();
		} else if (sphone == null) {
			Toast.makeText(context, "请输入手机号", Toast.LENGTH_SHORT).show();
		} else if (sphone.length() != 11) {
			phone.requestFocus();
			Toast.makeText(context, "请输入正确的手机号", Toast.LENGTH_SHORT).show();
		} else if (scheck_num == null) {
			check_num.requestFocus();
			Toast.makeText(context, "请输入验证码", Toast.LENGTH_SHORT).show();
		} else if (scheck_num.length() < 4) {
			check_num.requestFocus();
			Toast.makeText(context, "请输入正确的验证码", Toast.LENGTH_SHORT).show();
		} else if (sID == null) {
			ID.requestFocus();
			Toast.makeText(context, "请输入身份证号", Toast.LENGTH_SHORT).show();
		} else if (sID.length() != 18) {
			ID.requestFocus();
			Toast.makeText(context, "请输入正确的身份证号", Toast.LENGTH_SHORT).show();
		} else if (scertificate_num == null) {
			certificate_num.requestFocus();
			Toast.makeText(context, "请输入教练证号", Toast.LENGTH_SHORT).show();
		} else if (scertificate_num.length() < 5) {
			// The certificate field is the only one cleared on a too-short entry.
			certificate_num.setText("");
			certificate_num.requestFocus();
			Toast.makeText(context, "请输入正确的教练证号", Toast.LENGTH_SHORT).show();
		} else if (sschool == null) {
			Toast.makeText(context, "未获取驾校列表", Toast.LENGTH_SHORT).show();
		} else if (spassword.length() == 0) {
			password.requestFocus();
			Toast.makeText(context, "请设定密码", Toast.LENGTH_SHORT).show();
		} else if (sre_password.length() == 0) {
			re_password.requestFocus();
			Toast.makeText(context, "请再次输入密码", Toast.LENGTH_SHORT).show();
		} else if (!spassword.equals(sre_password)) {
			Toast.makeText(context, "你输入的两次密码不一致", Toast.LENGTH_SHORT).show();
			// A mismatch clears both password fields so the user retypes the pair.
			password.setText("");
			re_password.setText("");
			password.requestFocus();
		} else if (!agree.isChecked()) {
			Toast.makeText(context, "请阅读并同意平台协议", Toast.LENGTH_SHORT).show();
		} else {
			showprocessdialog("正在注册");
			String url = CoachURLValue.BASEServer + CoachURLValue.CoachRegister + CoachURLValue.CoachRole;
			Log.e("CoachRegister", "scar_type>>>>>" + scar_type);
			Ion.with(context)
					.load(url)
					.setBodyParameter("action","register")
					.setBodyParameter("info[full_name]", sname)
					.setBodyParameter("info[email]", "user@mail.example")
					.setBodyParameter("info[contact_no]", sphone)
					.setBodyParameter("info[password]", spassword)
					.setBodyParameter("info[icode]", scheck_num)
					.setBodyParameter("info[teach_type]", scar_type)
					.setBodyParameter("info[cert_id]", scertificate_num)
					.setBodyParameter("info[iden_id]", sID)
					.setBodyParameter("info[school_id]", sschool)
					.asJsonObject()
					.setCallback(new FutureCallback<JsonObject>() {
						@Override
						public void onCompleted(Exception e, JsonObject result) {
							// A parsed reply posts 2048 or 2049 under the same error/status rule
							// as the school list. An exception with no result posts 2050.
							dismissprocessdialog();
							Message message = new Message();
							if(result != null){
								Log.e("SchoolRegister", "result>>>>>" + result.toString());
								if(result.get("error").getAsString().equals("no error") && result.get("status").getAsString().equals("OK")){
									message.what = 2048;
									handler.sendMessage(message);
								}else{
									message.what = 2049;
									handler.sendMessage(message);
								}
							}else if(e != null){
								Log.e("SchoolRegister", "Exception>>>>>" + e.toString());
								message.what = 2050;
								handler.sendMessage(message);
							}
						}
					});
			valid = true;
		}
		return valid;
	}

	private void showprocessdialog(String title) {
		// A new dialog is created on each call and replaces pd. A dialog still showing from an
		// earlier call is no longer reachable from pd.
		pd = new ProgressDialog(context);
		pd.setTitle(title);
		pd.setMessage("请稍后...");
		pd.show();
	}

	private void dismissprocessdialog() {
		if (pd != null) {
			if (pd.isShowing()) {
				pd.dismiss();
			}
		}
	}

	/**
	 * Uses the untrimmed phone text, unlike CheckInputText. The URL has no role suffix. Only
	 * success changes state: the button is disabled, the countdown starts and 1519 is posted.
	 * Failures are only logged.
	 */
	private void GetCheckNo() {
		String url = CoachURLValue.BASEServer + CoachURLValue.GetCheckNo;
		String phonenum = phone.getText().toString();
		if (phonenum == null || phonenum.length() == 0) {
			Toast.makeText(context, "请输入手机号", Toast.LENGTH_SHORT).show();
		} else if (phonenum.length() != 11) {
			Toast.makeText(context, "请输入正确的手机号", Toast.LENGTH_SHORT).show();
		} else {
			showprocessdialog("正在获取");
			Ion.with(context).load(url)
					.setBodyParameter("info[contact_no]", phonenum)
					.asJsonObject().setCallback(new FutureCallback<JsonObject>() {
				@Override
				public void onCompleted(Exception e, JsonObject result) {
					dismissprocessdialog();
					if(result != null){
						if(result.get("error").getAsString().equals("no error") && result.get("status").getAsString().equals("OK")){
							// Disabling the button here stops a second countdown thread from
							// starting while one is running; 1521 re-enables it.
							getCheckNum.setEnabled(false);
							Thread timethread = new Thread(runnable);
							timethread.start();
							Message message = new Message();
							message.what = 1519;
							handler.sendMessage(message);
						}
					}
					if (e != null){
						Log.e("GetCheckNo","Exception>>>>"+e.toString());
					}
				}
			});
		}
	}

	// Counts down the resend delay once per second, then re-enables the button
	Runnable runnable = new Runnable() {
		@Override
		public void run() {
			// The decrement comes before each post, so the label shows 59 first and 0 last. About
			// a second after the 0 is shown, 1521 restores the button. An interrupt only prints
			// the trace and the loop goes on.
			for (int i = 0; i < 60; i++) {
				--time;
				Message message = new Message();
				message.what = 1520;
				handler.sendMessage(message);
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			Message message = new Message();
			message.what = 1521;
			handler.sendMessage(message);
		}
	};
}
