package cn.sellemex.greensc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import cn.sellemex.greensc.common.LoginActivity;
import greenserver.GreenServer;

/** What every job's test starts from: the server stand-in behind the proxy setting, and ways to reach a screen. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected static GreenServer server;
	private static int phones;

	@Before
	public void startServer() throws Exception {
		if (server == null) {
			server = GreenServer.start();
		}
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + server.port());
		Application app = RuntimeEnvironment.getApplication();
		// granted as the device user would
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	/** Runs the main looper until the condition holds (Ion answers on it), failing after 10 s. */
	protected static void idleUntil(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
	}

	/** Points the proxy setting at a closed port, as when the network is down. */
	protected static void unreachable() throws Exception {
		try (ServerSocket closed = new ServerSocket(0)) {
			System.setProperty("http.proxyPort", "" + closed.getLocalPort());
		}
	}

	protected static String nextPhone() {
		return String.format("139%08d", ++phones);
	}

	/** A call straight to the stand-in, as another client (the student's app, or a registration already made). */
	protected static JsonObject post(String path, String... keysAndValues) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port() + "/greenServer/" + path)
				.openConnection(Proxy.NO_PROXY);
		c.setDoOutput(true);
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			body.append(i == 0 ? "" : "&").append(URLEncoder.encode(keysAndValues[i], "UTF-8")).append('=')
					.append(URLEncoder.encode(keysAndValues[i + 1], "UTF-8"));
		}
		try (OutputStream out = c.getOutputStream()) {
			out.write(body.toString().getBytes(StandardCharsets.UTF_8));
		}
		return new JsonParser().parse(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8)).getAsJsonObject();
	}

	/** Registers a school and returns its phone; the password is "123456". */
	protected static String registerSchool(String name) throws Exception {
		String phone = nextPhone();
		assertEquals("no error", post("user/register/role/33", "info[full_name]", name, "info[contact_no]", phone,
				"info[password]", "123456", "info[address]", "成都市武侯区一环路").get("error").getAsString());
		return phone;
	}

	/** Registers a coach of the given school and returns its phone; the password is "123456". */
	protected static String registerCoach(String name, String schoolPhone) throws Exception {
		String phone = nextPhone();
		post("user/identityCode", "info[contact_no]", phone);
		assertEquals("no error", post("user/register/role/44", "info[full_name]", name, "info[contact_no]", phone,
				"info[password]", "123456", "info[icode]", server.issuedCode(phone), "info[teach_type]", "41",
				"info[cert_id]", "C123456", "info[iden_id]", "510101199001011234", "info[school_id]",
				server.user("33", schoolPhone).id).get("error").getAsString());
		return phone;
	}

	/** Logs in on the app's own login screen and returns the main screen it opens, started. */
	protected static <T extends Activity> T login(String userType, String phone, Class<T> main) throws Exception {
		final LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
				new Intent().putExtra("user_type", userType)).setup().get();
		((TextView) login.findViewById(R.id.school_login_username)).setText(phone);
		((TextView) login.findViewById(R.id.school_login_password)).setText("123456");
		click(login, R.id.school_login_button);
		idleUntil(() -> login.isFinishing());
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(main.getName(), next.getComponent().getClassName());
		return start(main, next);
	}

	protected static <T extends Activity> T start(Class<T> type, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(type, intent);
		return controller.setup().get();
	}

	protected static void click(Activity activity, int id) {
		View v = activity.findViewById(id);
		assertTrue(v.performClick());
	}

	protected static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	/** Waits for the toast, then forgets it so that the same text can be awaited again. */
	protected static void toast(String text) throws Exception {
		idleUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
		ShadowToast.reset();
	}

	/** A finger dragged over the view from one height to another. */
	protected static void drag(View v, float from, float to) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, from, 0));
		for (int i = 1; i <= 10; i++) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 50, from + (to - from) * i / 10, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, 50, to, 0));
	}
}
