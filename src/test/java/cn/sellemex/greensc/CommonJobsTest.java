/*
 * Robolectric tests of the shared screens: role choice, login, password help, school and coach
 * registration, the agreement pages, the coach main screen's message icon, the session check on
 * the school main screen, and push notifications. Each test builds activities with Robolectric and
 * drives their views through the inherited click and type helpers. It follows each started intent
 * by hand into the next activity it builds. Accounts are created and read back through the shared
 * test server, with role "33" used for schools and "44" for coaches, so the tests can check what
 * the app sent. Asynchronous outcomes are awaited with idleUntil or toast before any assertion
 * relies on them.
 */
package cn.sellemex.greensc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import cn.sellemex.greensc.coach.activity.CoachRegisterActivity;
import cn.sellemex.greensc.common.AgreementDisplay;
import cn.sellemex.greensc.common.ChooseIdentityActivity;
import cn.sellemex.greensc.common.ConversationListActivity;
import cn.sellemex.greensc.common.FindPassword;
import cn.sellemex.greensc.common.LoginActivity;
import cn.sellemex.greensc.school.activity.RegisterActivity;
import cn.sellemex.greensc.school.data.SchoolInfo;
import io.rong.imkit.RongIM;
import io.rong.imlib.model.Message;
import io.rong.push.notification.PushMessageReceiver;

public class CommonJobsTest extends AppTest {

	/**
	 * Runs LoginActivity through its full setup lifecycle, passing the role in the "user_type"
	 * extra, which is the same extra the role choice screen is checked to send.
	 */
	private static LoginActivity loginScreen(String userType) {
		return Robolectric.buildActivity(LoginActivity.class, new Intent().putExtra("user_type", userType)).setup().get();
	}

	@Test
	public void coachChoiceOpensLoginWithoutSessionAndMainScreenWithOne() throws Exception {
		ChooseIdentityActivity choose = Robolectric.buildActivity(ChooseIdentityActivity.class).setup().get();
		// No session is saved yet, so the coach choice must lead to the coach login.
		click(choose, R.id.identity_coach);
		Intent next = shadowOf(choose).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("coach", next.getStringExtra("user_type"));

		// registerSchool returns the school's phone, and registerCoach attaches the coach to that
		// school. login ends on the given main activity with the session stored.
		login("coach", registerCoach("王教练", registerSchool("蓝天驾校")), cn.sellemex.greensc.coach.activity.MainActivity.class);
		// A fresh choice screen is built after login, so the click happens with the saved coach
		// session in place and must skip the login.
		choose = Robolectric.buildActivity(ChooseIdentityActivity.class).setup().get();
		click(choose, R.id.identity_coach);
		assertEquals(cn.sellemex.greensc.coach.activity.MainActivity.class.getName(),
				shadowOf(choose).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void loginSavesTheSessionOfEachRole() throws Exception {
		String school = registerSchool("红旗驾校");
		String coach = registerCoach("李教练", school);
		login("coach", coach, cn.sellemex.greensc.coach.activity.MainActivity.class);
		// The coach session is expected in the "CoachInfo" preferences file. The ID must equal the
		// id the server stored, and the code and token are only checked for being non-empty
		// because the server issues them.
		SharedPreferences coachInfo = RuntimeEnvironment.getApplication().getSharedPreferences("CoachInfo", Context.MODE_PRIVATE);
		assertEquals(server.user("44", coach).id, coachInfo.getString("ID", ""));
		assertEquals(coach, coachInfo.getString("Phone", ""));
		assertFalse(coachInfo.getString("Auth_code", "").isEmpty());
		assertFalse(coachInfo.getString("Token", "").isEmpty());

		login("school", school, cn.sellemex.greensc.school.activity.MainActivity.class);
		SharedPreferences schoolInfo = RuntimeEnvironment.getApplication().getSharedPreferences("SchoolInfo", Context.MODE_PRIVATE);
		assertEquals(server.user("33", school).id, schoolInfo.getString("ID", ""));
		// For the school, the saved code is compared with the static SchoolInfo.AUTH_CODE, so
		// login must fill that in-memory field as well as the file.
		assertEquals(SchoolInfo.AUTH_CODE, schoolInfo.getString("Auth_code", ""));
	}

	@Test
	public void loginFailuresShowTheirMessages() throws Exception {
		LoginActivity login = loginScreen("school");
		// An empty phone field is refused with a toast before any request is made, so no waiting
		// is needed.
		click(login, R.id.school_login_button);
		assertEquals("请输入手机号", ShadowToast.getTextOfLatestToast());

		// A registered phone with a wrong password; the test accounts use "123456", as the upload
		// helper's login shows.
		type(login, R.id.school_login_username, registerSchool("长城驾校"));
		type(login, R.id.school_login_password, "654321");
		click(login, R.id.school_login_button);
		idleUntil(() -> "登录失败, 请检查用户和密码".equals(ShadowToast.getTextOfLatestToast()));

		unreachable();
		// With the right password, a failure toast carrying an error code is still expected here,
		// and the login screen must stay open.
		type(login, R.id.school_login_password, "123456");
		click(login, R.id.school_login_button);
		idleUntil(() -> "登录失败 error=2228".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(login.isFinishing());
	}

	@Test
	public void forgotPasswordCallsCustomerServiceOnlyWithPermission() {
		FindPassword find = Robolectric.buildActivity(FindPassword.class).setup().get();
		// The first click must start a direct call intent.
		click(find, R.id.forget_password_call);
		Intent call = shadowOf(find).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:10000000000", call.getDataString());

		// Once CALL_PHONE is denied, the same click must start nothing.
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CALL_PHONE);
		click(find, R.id.forget_password_call);
		assertNull(shadowOf(find).getNextStartedActivity());
	}

	@Test
	public void registeredSchoolPhoneComesBackToLogin() throws Exception {
		LoginActivity login = loginScreen("school");
		click(login, R.id.school_login_register);
		// Registration is started for a result, so the login screen can take back the new phone.
		ShadowActivity.IntentForResult started = shadowOf(login).getNextStartedActivityForResult();
		RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, started.intent).setup().get();
		String phone = nextPhone();
		type(register, R.id.school_register_name, "平安驾校");
		type(register, R.id.school_register_address, "成都市锦江区东大街");
		type(register, R.id.school_register_phone, phone);
		type(register, R.id.school_register_password, "123456");
		type(register, R.id.school_register_repassword, "123456");
		((CheckBox) register.findViewById(R.id.agree_checkbox)).setChecked(true);
		click(register, R.id.school_register_commit);
		// The commit goes to the server asynchronously, and the screen finishing marks success.
		idleUntil(register::isFinishing);
		assertEquals("平安驾校", server.user("33", phone).name);

		// Robolectric does not pass the result between these two separately built activities, so
		// it is handed to the login screen here.
		shadowOf(login).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(register).getResultIntent());
		assertEquals(phone, ((TextView) login.findViewById(R.id.school_login_username)).getText().toString());
	}

	/** Fills the coach register screen but for its school, car type, check code and passwords. */
	private static void fillIn(CoachRegisterActivity register, String phone) {
		type(register, R.id.coach_register_name, "赵教练");
		type(register, R.id.coach_register_phone, phone);
		// An 18-digit ID number. The add-coach screen is shown elsewhere refusing a 17-digit one.
		type(register, R.id.coach_register_ID, "510101199001011234");
		type(register, R.id.coach_register_certificate_ID, "C20160001");
		((CheckBox) register.findViewById(R.id.agree_checkbox)).setChecked(true);
	}

	@Test
	public void coachRegistersWithTheIssuedCheckCode() throws Exception {
		unreachable();
		CoachRegisterActivity unlisted = Robolectric.buildActivity(CoachRegisterActivity.class).setup().get();
		// This first screen is built after unreachable(), so loading the school list must fail
		// with an error toast.
		toast("获取驾校列表出现错误 error=1556");
		// Points http.proxyPort at the test server's port so the following requests reach it.
		System.setProperty("http.proxyPort", "" + server.port());
		fillIn(unlisted, nextPhone());
		type(unlisted, R.id.coach_register_check_num, "1234");
		click(unlisted, R.id.coach_register_commit);
		// The commit is refused locally because the school list never arrived.
		toast("未获取驾校列表");

		registerSchool("东方驾校");
		final CoachRegisterActivity register = Robolectric.buildActivity(CoachRegisterActivity.class).setup().get();
		final Spinner schools = (Spinner) register.findViewById(R.id.coach_register_school);
		// The spinner gets its adapter only once the school list has loaded.
		idleUntil(() -> schools.getAdapter() != null);
		// The list may hold schools registered elsewhere in the run, so the index is found by
		// name. The loop relies on the school being present.
		int index = 0;
		while (!"东方驾校".equals(schools.getAdapter().getItem(index))) {
			index++;
		}
		schools.setSelection(index);
		((Spinner) register.findViewById(R.id.coach_register_car_type)).setSelection(1);

		String phone = nextPhone();
		fillIn(register, phone);
		final TextView getCode = (TextView) register.findViewById(R.id.coach_register_get_check_num);
		click(register, R.id.coach_register_get_check_num);
		// After the request the button shows a countdown ending in "s后重新获取" and is disabled.
		idleUntil(() -> getCode.getText().toString().endsWith("s后重新获取"));
		assertFalse(getCode.isEnabled());

		// Reads back the code the server issued for this phone.
		String code = server.issuedCode(phone);
		type(register, R.id.coach_register_check_num, code);
		click(register, R.id.coach_register_commit);
		// Even with the right code, a commit without passwords is refused locally.
		toast("请设定密码");
		type(register, R.id.coach_register_password, "123456");
		type(register, R.id.coach_register_re_password, "123456");
		// Picks a code that surely differs from the issued one. For example, an issued "4821"
		// gives "0000", and an issued "0000" gives "1111".
		type(register, R.id.coach_register_check_num, code.equals("0000") ? "1111" : "0000");
		click(register, R.id.coach_register_commit);
		idleUntil(() -> "注册失败 error=2049".equals(ShadowToast.getTextOfLatestToast()));
		// A refused registration must store no coach.
		assertNull(server.user("44", phone));

		type(register, R.id.coach_register_check_num, code);
		click(register, R.id.coach_register_commit);
		idleUntil(register::isFinishing);
		// The result carries the phone under "phone" for the login screen to fill in.
		assertEquals(phone, shadowOf(register).getResultIntent().getStringExtra("phone"));
		assertEquals("42", server.user("44", phone).fields.get("teach_type"));
	}

	@Test
	public void registerScreensOpenTheLawsAndTheAgreement() {
		// Both links open AgreementDisplay, which must take its title and text from the string
		// resources the intent names.
		RegisterActivity school = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		click(school, R.id.laws);
		AgreementDisplay laws = Robolectric.buildActivity(AgreementDisplay.class, shadowOf(school).getNextStartedActivity()).setup().get();
		assertEquals(laws.getString(R.string.laws_title), ((TextView) laws.findViewById(R.id.agreement_title)).getText().toString());
		assertEquals(laws.getString(R.string.laws_text), ((TextView) laws.findViewById(R.id.agreement_text)).getText().toString());

		CoachRegisterActivity coach = Robolectric.buildActivity(CoachRegisterActivity.class).setup().get();
		click(coach, R.id.user_agreement);
		AgreementDisplay agreement = Robolectric.buildActivity(AgreementDisplay.class, shadowOf(coach).getNextStartedActivity()).setup().get();
		assertEquals(agreement.getString(R.string.user_agreement_title), ((TextView) agreement.findViewById(R.id.agreement_title)).getText().toString());
	}

	@Test
	public void mailIconOpensConversationListAndLightsOnNewMessage() throws Exception {
		cn.sellemex.greensc.coach.activity.MainActivity main = login("coach", registerCoach("孙教练", registerSchool("星光驾校")),
				cn.sellemex.greensc.coach.activity.MainActivity.class);
		final ImageView mail = (ImageView) main.findViewById(R.id.coach_main_message_display);
		// Feeds a message straight into RongIM.receiveMessageListener. The icon must then switch
		// to the new_message drawable.
		RongIM.receiveMessageListener.onReceived(new Message(), 1);
		idleUntil(() -> shadowOf(mail.getDrawable()).getCreatedFromResId() == R.drawable.new_message);

		click(main, R.id.coach_main_message_display);
		Intent open = shadowOf(main).getNextStartedActivity();
		// The intent is resolved through the package manager, so an implicit intent matched by a
		// manifest filter passes as well as an explicit one.
		assertEquals(ConversationListActivity.class.getName(),
				main.getPackageManager().resolveActivity(open, 0).activityInfo.name);
		assertNotNull(Robolectric.buildActivity(ConversationListActivity.class, open).setup().get());
	}

	@Test
	public void mainScreenWithoutChatTokenSendsBackToLogin() {
		// Both the stored school info and the static token are cleared, so the main screen starts
		// with no chat token.
		SchoolInfo.ClearSchoolInfo(RuntimeEnvironment.getApplication());
		SchoolInfo.Token = "";
		cn.sellemex.greensc.school.activity.MainActivity main = Robolectric
				.buildActivity(cn.sellemex.greensc.school.activity.MainActivity.class).setup().get();
		assertTrue(main.isFinishing());
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("school", next.getStringExtra("user_type"));
	}

	@Test
	public void arrivedPushIsShownAsNotification() {
		Context app = RuntimeEnvironment.getApplication();
		// The broadcast is limited to the app's package, and idling the main looper runs the
		// receiver. Exactly one notification is expected, so nothing else may post one in this
		// test.
		app.sendBroadcast(new Intent(PushMessageReceiver.ACTION_ARRIVED).setPackage(app.getPackageName()));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(manager).getAllNotifications().size());
	}
}
