/*
 * Robolectric tests of the school role's screens: the main screen's coach list with refresh,
 * paging and search, adding coaches, coach details with lesson tabs, the profile tab, and photo
 * upload and deletion. Tests seed the shared test server directly by registering users, adding
 * lessons, editing user fields and setting pageSize. They then log in as the school and check both
 * the rows the lists bind and the users the server stored. Pictures are checked by drawing
 * ImageViews until the loaded image has an expected width, so each test gives its pictures
 * distinct widths to tell them apart. pageSize is restored after each test so a smaller page set
 * by one test does not carry into the next.
 */
package cn.sellemex.greensc;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.koushikdutta.ion.Ion;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.sellemex.greensc.school.activity.AddCoachActivity;
import cn.sellemex.greensc.school.activity.CoachDetailsActivity;
import cn.sellemex.greensc.school.activity.MainActivity;
import cn.sellemex.greensc.school.activity.SchoolPostHeadImage;
import cn.sellemex.greensc.school.activity.SchoolPostNewPhoto;
import greenserver.GreenServer;

public class SchoolJobsTest extends AppTest {
	@After
	public void resetPageSize() {
		server.pageSize = 10;
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/**
	 * Loading is asynchronous, so this waits until the adapter reports exactly n items rather than
	 * at least n.
	 */
	private static void count(RecyclerView list, int n) throws Exception {
		idleUntil(() -> list.getAdapter().getItemCount() == n);
	}

	/** Each row as the list binds it: the texts of the given views joined by "|". */
	private static List<String> rows(RecyclerView list, int... ids) {
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
			// A fresh holder is created and bound for each position instead of reading attached
			// children, so rows off screen are read too. This relies on every row using view type
			// 0.
			RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, 0);
			list.getAdapter().bindViewHolder(holder, i);
			StringBuilder row = new StringBuilder();
			for (int id : ids) {
				// The separator goes only between texts. With COACH_ROW a row reads like
				// "张伟|本月订单数: 1|" followed by the phone.
				row.append(row.length() == 0 ? "" : "|").append(text(holder.itemView, id));
			}
			rows.add(row.toString());
		}
		return rows;
	}

	/** Draws the view (Ion loads on drawing) until it shows a picture of the given width. */
	private static void showsPicture(ImageView view, int width) throws Exception {
		// The 100x100 canvas only gives draw a target. The view is redrawn on every pass because
		// loading starts on drawing.
		Canvas canvas = new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
		idleUntil(() -> {
			view.draw(canvas);
			return view.getDrawable().getIntrinsicWidth() == width;
		});
	}

	/** The coach's own app logs in and uploads a head photo. */
	private static void coachPhoto(String coach, int width) throws Exception {
		// A square JPEG of the given width, so the later check on the shown picture's width can
		// tell which photo it is.
		File file = File.createTempFile("photo", ".jpg");
		try (FileOutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(width, width, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// Logs in as the coach over HTTP to get the session that the upload sends as auth_code.
		String session = post("user/login/role/44", "info[contact_no]", coach, "info[password]", "123456").get("session").getAsString();
		// A multipart upload marked as the head image. get() blocks until the server answers, so
		// the photo is stored before the test goes on.
		Ion.with(RuntimeEnvironment.getApplication()).load("http://127.0.0.1:" + server.port() + "/greenServer/user/postImage/role/44")
				.setMultipartParameter("auth_code", session).setMultipartParameter("info[id]", server.user("44", coach).id)
				.setMultipartParameter("info[type]", "head").setMultipartFile("file", file).asJsonObject().get();
	}

	private static void pull(Activity main) {
		// Drags the swipe layout downward, the opposite of push, to trigger a refresh.
		drag(main.findViewById(R.id.school_swipe_refresh_layout), 10, 300);
	}

	/** Scrolls to the list's bottom, then drags upward. */
	private static void push(Activity main) {
		RecyclerView list = (RecyclerView) main.findViewById(R.id.school_coach);
		// Scrolling and then idling lets the list lay out with its last row in place before the
		// drag starts.
		list.scrollToPosition(list.getAdapter().getItemCount() - 1);
		shadowOf(Looper.getMainLooper()).idle();
		drag(main.findViewById(R.id.school_swipe_refresh_layout), 300, 10);
	}

	private static void search(Activity main, String key) {
		// The same button turns into "清除" after a search, and a second click clears the search.
		type(main, R.id.all_coach_search_text, key);
		click(main, R.id.all_coach_search_button);
	}

	private static String thisMonth(int day) {
		// For day 3 this gives the current year and month followed by "-03", so lessons count
		// toward this month's orders.
		return new SimpleDateFormat("yyyy-MM-").format(new Date()) + String.format("%02d", day);
	}

	private static String id(String coach) {
		return server.user("44", coach).id;
	}

	/**
	 * Name, this month's order count and phone of each coach row.
	 */
	private static final int[] COACH_ROW = {R.id.school_each_coach_name, R.id.school_each_coach_order_num, R.id.school_each_coach_phone};

	@Test
	public void coachListShowsRefreshesPagesAndSearches() throws Exception {
		String school = registerSchool("蓝天驾校");
		String zhang = registerCoach("张伟", school), li = registerCoach("李娜", school);
		coachPhoto(zhang, 24);
		// Zhang's only lesson this month, so his row must show 1 order.
		server.addLesson(id(zhang), "学员甲", nextPhone(), "66", thisMonth(10), "8:00-9:00", "100", 0);
		// A page of 2 splits the three coaches of this test over two pages.
		server.pageSize = 2;
		MainActivity main = login("school", school, MainActivity.class);
		RecyclerView list = (RecyclerView) main.findViewById(R.id.school_coach);
		count(list, 2);
		assertEquals(asList("张伟|本月订单数: 1|" + zhang, "李娜|本月订单数: 0|" + li), rows(list, COACH_ROW));
		showsPicture((ImageView) list.getChildAt(0).findViewById(R.id.school_each_coach_photo), 24);

		// Wang and Li's lesson are added after the first load, so they show only after reloading.
		String wang = registerCoach("王强", school);
		server.addLesson(id(li), "学员乙", nextPhone(), "88", thisMonth(11), "9:00-10:00", "120", 0);
		// A refresh reloads just the first page. It keeps 2 rows, but Li's count rises to 1.
		pull(main);
		count(list, 2);
		assertEquals("李娜|本月订单数: 1|" + li, rows(list, COACH_ROW).get(1));
		// Loading more adds the next page, which holds Wang as the third row.
		push(main);
		count(list, 3);
		assertEquals("王强|本月订单数: 0|" + wang, rows(list, COACH_ROW).get(2));
		// No page is left, so this push only brings the "no more" toast.
		push(main);
		toast("没有更多了~");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

		// With a page of 10, clearing a search reloads all three coaches at once.
		server.pageSize = 10;
		search(main, "王");
		assertEquals(asList("王强"), rows(list, R.id.school_each_coach_name));
		assertEquals("清除", text(main.getWindow().getDecorView(), R.id.all_coach_search_button));
		click(main, R.id.all_coach_search_button);
		count(list, 3);
		// Searches by the phone from its fourth character on, which must match only Li.
		search(main, li.substring(3));
		assertEquals(asList("李娜"), rows(list, R.id.school_each_coach_name));
		click(main, R.id.all_coach_search_button);
		count(list, 3);
		// No coach matches, so the toast shows and the list is emptied.
		search(main, "赵");
		toast("没有找到符合条件的教练");
		assertEquals(0, list.getAdapter().getItemCount());
		click(main, R.id.all_coach_search_button);
		count(list, 3);
		// An empty key is refused locally and leaves the three rows in place.
		search(main, "");
		assertEquals("请输入搜索关键字~", ShadowToast.getTextOfLatestToast());
		assertEquals(3, list.getAdapter().getItemCount());
	}

	@Test
	public void addCoachAddsAValidCoachAndRefusesOthers() throws Exception {
		String school = registerSchool("红旗驾校");
		String taken = registerCoach("李教练", school);
		MainActivity main = login("school", school, MainActivity.class);
		RecyclerView list = (RecyclerView) main.findViewById(R.id.school_coach);
		count(list, 1);
		View fab = main.findViewById(R.id.fab);
		assertEquals(View.VISIBLE, fab.getVisibility());
		click(main, R.id.fab);
		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals(AddCoachActivity.class.getName(), open.getComponent().getClassName());
		AddCoachActivity add = Robolectric.buildActivity(AddCoachActivity.class, open).setup().get();
		String phone = nextPhone();
		type(add, R.id.add_coach_name, "周教练");
		type(add, R.id.add_coach_phone, phone);
		type(add, R.id.add_coach_certificate_num, "C20160002");
		// A 17-digit ID is refused locally, and nothing reaches the server.
		type(add, R.id.add_coach_ID_num, "51010119900101123");
		((Spinner) add.findViewById(R.id.add_coach_type)).setSelection(2);
		click(add, R.id.add_coach_commit);
		assertEquals("请输入正确的身份证号", ShadowToast.getTextOfLatestToast());
		assertEquals(null, server.user("44", phone));

		type(add, R.id.add_coach_ID_num, "510101199001011235");
		click(add, R.id.add_coach_commit);
		idleUntil(add::isFinishing);
		GreenServer.User added = server.user("44", phone);
		// The coach must be stored with the logged-in school's id.
		assertEquals(asList("周教练", "45", server.user("33", school).id),
				asList(added.name, added.fields.get("teach_type"), added.fields.get("school_id")));
		// The new coach appears only after a refresh, as the second row.
		pull(main);
		count(list, 2);
		assertEquals("周教练|本月订单数: 0|" + phone, rows(list, COACH_ROW).get(1));

		add = Robolectric.buildActivity(AddCoachActivity.class, open).setup().get();
		type(add, R.id.add_coach_name, "钱教练");
		// A phone already registered is refused by the server, and the existing coach keeps its
		// name.
		type(add, R.id.add_coach_phone, taken);
		type(add, R.id.add_coach_certificate_num, "C20160003");
		type(add, R.id.add_coach_ID_num, "510101199001011236");
		click(add, R.id.add_coach_commit);
		toast("添加失败, 该手机号已注册");
		assertEquals("李教练", server.user("44", taken).name);

		((TabLayout) main.findViewById(R.id.tabs)).getTabAt(1).select();
		assertEquals(View.GONE, fab.getVisibility());
	}

	@Test
	public void coachDetailsShowTheCoachAndHisLessons() throws Exception {
		String school = registerSchool("东方驾校");
		String sun = registerCoach("孙教练", school), zhao = registerCoach("赵教练", school);
		coachPhoto(zhao, 20);
		server.addLesson(id(zhao), "学员甲", nextPhone(), "66", thisMonth(3), "8:00-9:00", "100", 0);
		server.addLesson(id(zhao), "学员乙", nextPhone(), "88", thisMonth(4), "9:00-10:00", "120", 0);
		// The last argument sorts lessons into the tabs: 0 lands in the pending tab and 1 in the
		// done tab, as the asserts below show.
		server.addLesson(id(zhao), "学员丙", nextPhone(), "66", thisMonth(1), "10:00-11:00", "100", 1);
		server.addLesson(id(sun), "学员丁", nextPhone(), "66", thisMonth(2), "8:00-9:00", "100", 0);
		MainActivity main = login("school", school, MainActivity.class);
		RecyclerView list = (RecyclerView) main.findViewById(R.id.school_coach);
		count(list, 2);
		// Rows follow registration order, so row 1 is Zhao.
		assertTrue(list.getChildAt(1).performClick());
		Intent open = shadowOf(main).getNextStartedActivity();
		CoachDetailsActivity details = Robolectric.buildActivity(CoachDetailsActivity.class, open).setup().get();
		View d = details.getWindow().getDecorView();
		idleUntil(() -> text(d, R.id.school_coach_details_type).length() > 0);
		// The order count includes Zhao's done lesson, giving 3. The car type shows as "C1" for a
		// coach made by registerCoach.
		assertEquals(asList("赵教练", "C1", "手机号: " + zhao, "预约数: 3"), asList(text(d, R.id.school_coach_details_name),
				text(d, R.id.school_coach_details_type), text(d, R.id.school_coach_details_phone), text(d, R.id.school_coach_details_order_num)));
		showsPicture((ImageView) d.findViewById(R.id.school_coach_details_photo), 20);
		List<Fragment> tabs = details.getSupportFragmentManager().getFragments();
		// The first fragment holds pending lessons and the second holds done ones.
		RecyclerView willDo = (RecyclerView) tabs.get(0).getView(), done = (RecyclerView) tabs.get(1).getView();
		count(willDo, 2);
		count(done, 1);
		int[] row = {R.id.school_coach_order_student_name, R.id.school_coach_order_type, R.id.school_coach_order_time};
		// The lesson type "66" is shown as 1对1教学 and "88" as 全包教学.
		assertEquals(asList("学员: 学员甲|类型: 1对1教学|" + thisMonth(3) + " 8:00-9:00", "学员: 学员乙|类型: 全包教学|" + thisMonth(4) + " 9:00-10:00"),
				rows(willDo, row));
		assertEquals(asList("学员: 学员丙|类型: 1对1教学|" + thisMonth(1) + " 10:00-11:00"), rows(done, row));

		// a coach without done lessons: the done tab says so
		assertTrue(list.getChildAt(0).performClick());
		// Sun has no done lessons, so this details screen must show the empty-tab toast.
		Robolectric.buildActivity(CoachDetailsActivity.class, shadowOf(main).getNextStartedActivity()).setup();
		toast("没有已完成订单哦~");
		// the server out of reach: the details say so
		try (ServerSocket closed = new ServerSocket(0)) {
			// The socket is closed when the try block ends, so the port it took has nothing
			// listening and the details request fails. The proxy stays pointed there for the rest
			// of this test.
			System.setProperty("http.proxyPort", "" + closed.getLocalPort());
		}
		Robolectric.buildActivity(CoachDetailsActivity.class, open).setup();
		toast("未获取该教练信息, 请稍后再试");
	}

	@Test
	public void profileLoadsSavesAndLogsOut() throws Exception {
		String school = registerSchool("长城驾校");
		String coach = registerCoach("吴教练", school);
		// A done lesson priced "150" is what the earnings field must show.
		server.addLesson(id(coach), "学员甲", nextPhone(), "66", thisMonth(3), "8:00-9:00", "150", 1);
		GreenServer.User user = server.user("33", school);
		// Fields are set directly on the stored user, so the profile tab must load them from the
		// server. Only the photo count is checked, not the image itself.
		user.fields.put("details", "老牌驾校");
		user.imgs.add("http://127.0.0.1:" + server.port() + "/greenServer/img/none.jpg");
		MainActivity main = login("school", school, MainActivity.class);
		((TabLayout) main.findViewById(R.id.tabs)).getTabAt(1).select();
		View v = main.getWindow().getDecorView();
		idleUntil(() -> text(v, R.id.school_name).length() > 0);
		assertEquals(asList("长城驾校", "5.0", "150", "成都市武侯区一环路", "老牌驾校"), asList(text(v, R.id.school_name),
				text(v, R.id.school_score), text(v, R.id.school_earnings), text(v, R.id.school_address), text(v, R.id.school_info)));
		assertEquals(5.0f, ((RatingBar) v.findViewById(R.id.school_star)).getRating(), 0);
		count((RecyclerView) v.findViewById(R.id.school_photos), 1);

		// An empty description is refused locally.
		type(main, R.id.school_info, "");
		click(main, R.id.school_commit);
		assertEquals("请输入驾校简介", ShadowToast.getTextOfLatestToast());
		type(main, R.id.school_info, "三十年老校, 通过率高");
		click(main, R.id.school_commit);
		toast("提交成功");
		// The save must reach the server's stored user.
		assertEquals("三十年老校, 通过率高", user.fields.get("details"));

		click(main, R.id.school_exit);
		assertTrue(main.isFinishing());
		// Logging out must empty the SchoolInfo preferences.
		assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("SchoolInfo", Context.MODE_PRIVATE).getAll().isEmpty());
	}

	/** Plays the gallery and the crop app on the upload screen, then uploads. */
	private static void upload(Activity post, int width, Callable<Boolean> uploaded) throws Exception {
		click(post, R.id.school_add_photo);
		IntentForResult pick = shadowOf(post).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		// A made-up gallery result. The screen must answer it by starting the crop app.
		shadowOf(post).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		IntentForResult crop = shadowOf(post).getNextStartedActivityForResult();
		assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
		// A 3:4 bitmap; for example, width 30 gives 30x40. Only the width is checked later.
		Bitmap picture = Bitmap.createBitmap(width, width * 4 / 3, Bitmap.Config.ARGB_8888);
		shadowOf(post).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("data", picture));
		// Clearing toasts keeps an earlier "上传成功~" from satisfying the check below.
		ShadowToast.reset();
		click(post, R.id.school_commit_post);
		// Waits for the server side to hold the upload.
		idleUntil(uploaded);
		toast("上传成功~");
	}

	private static void deleteFirstPhoto(RecyclerView wall) {
		// A long press must open the confirm dialog, and its yes button deletes the photo.
		assertTrue(wall.findViewHolderForAdapterPosition(0).itemView.performLongClick());
		assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.del_photo_yes).performClick());
	}

	@Test
	public void photosUploadShowAndDelete() throws Exception {
		String school = registerSchool("平安驾校");
		GreenServer.User user = server.user("33", school);
		MainActivity main = login("school", school, MainActivity.class);
		((TabLayout) main.findViewById(R.id.tabs)).getTabAt(1).select();
		click(main, R.id.school_photo);
		upload(Robolectric.buildActivity(SchoolPostHeadImage.class, shadowOf(main).getNextStartedActivity()).setup().get(), 30,
				() -> user.headImage != null);
		// The head image is 30 wide and the wall photos are 36 and 42, so each picture can be told
		// apart by width.
		for (int n = 1; n <= 2; n++) {
			// Copied so the lambda captures a value that does not change.
			int photos = n;
			click(main, R.id.school_info_add_photo);
			upload(Robolectric.buildActivity(SchoolPostNewPhoto.class, shadowOf(main).getNextStartedActivity()).setup().get(), 30 + 6 * n,
					() -> user.imgs.size() == photos);
		}

		RecyclerView wall = (RecyclerView) main.findViewById(R.id.school_photos);
		// Reloads the profile so the wall lists both uploads.
		click(main, R.id.school_flush_info);
		count(wall, 2);
		shadowOf(Looper.getMainLooper()).idle();
		showsPicture((ImageView) main.findViewById(R.id.school_photo), 30);
		// The first wall photo must be the first upload, 36 wide.
		showsPicture((ImageView) wall.findViewHolderForAdapterPosition(0).itemView, 36);

		// Keeping the second URL checks that deletion removes position 0 and leaves the other
		// photo in order.
		String second = user.imgs.get(1);
		deleteFirstPhoto(wall);
		idleUntil(() -> user.imgs.equals(asList(second)) && wall.getAdapter().getItemCount() == 1);
		deleteFirstPhoto(wall);
		idleUntil(() -> user.imgs.isEmpty() && wall.getAdapter().getItemCount() == 0);
	}
}
