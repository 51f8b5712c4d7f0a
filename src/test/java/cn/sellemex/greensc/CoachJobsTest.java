/*
 * Drives the coach screens end to end against the shared test server. Each test registers a new
 * school and coach, logs in through the app's own login screen, and checks the schedule lists,
 * lesson cancelling, lesson details, timetable publishing, profile editing or photo uploads.
 * Server data is seeded first. The tests then run the main looper until a view shows the expected
 * text, compared as every TextView's text in order, each followed by |. Some tests shrink
 * server.pageSize to force paging, and others point the proxy at a closed port to cut the network
 * and then point it back.
 */
package cn.sellemex.greensc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import cn.sellemex.greensc.coach.activity.CoachPostHeadImage;
import cn.sellemex.greensc.coach.activity.CoachPostNewPhoto;
import cn.sellemex.greensc.coach.activity.MainActivity;
import cn.sellemex.greensc.coach.activity.OrderDetails;
import cn.sellemex.greensc.coach.data.CoachInfo;
import cn.sellemex.greensc.common.ConversationActivity;

public class CoachJobsTest extends AppTest {
	/**
	 * Expected pending rows as text() renders them: student, type label, then date and slot.
	 */
	private static final String ZHANG = "学员: 张三|类型: 1对1教学|2026-05-01  8:00-9:00|";
	private static final String LI = "学员: 李四|类型: 全包教学|2026-05-02  8:00-9:00|";
	private static final String WANG = "学员: 王五|类型: 1对1教学|2026-05-03  8:00-9:00|";
	private static final String ZHAO = "学员: 赵六|类型: 全包教学|2026-05-04  8:00-9:00|";
	/**
	 * Set by coach() and read by lesson(), so coach() must run first in every test.
	 */
	private String coachId;

	@After
	public void pageBack() {
		// The server object is shared by all tests, so a page size lowered to 2 must be put back.
		server.pageSize = 10;
	}

	/** Registers a coach of a new school and returns its phone. */
	private String coach() throws Exception {
		String phone = registerCoach("周教练", registerSchool("阳光驾校"));
		coachId = server.user("44", phone).id;
		return phone;
	}

	/** A lesson booked with the coach in the student's app, at 8:00-9:00, by the student of phone 138000000NN. */
	private String lesson(String name, String nn, String type, String date, String fee, int status) {
		// Returns the id the server gives the lesson, which tests use to read back or change its
		// status and reasons.
		return server.addLesson(coachId, name, "138000000" + nn, type, date, "8:00-9:00", fee, status);
	}

	/** Runs the main looper, frames included, until the condition holds. */
	private static void settle(Callable<Boolean> condition) throws Exception {
		idleUntil(() -> {
			// idleFor also advances the clock 20 ms on each round, so posted frames and animations
			// run, which a plain idle would not do.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			return condition.call();
		});
	}

	/** All the texts under a view, in order, each followed by "|". */
	private static String text(View v) {
		// A TextView ends the recursion. Other groups add their children's texts depth-first, and
		// any other view adds nothing.
		if (v instanceof TextView) {
			return ((TextView) v).getText() + "|";
		}
		StringBuilder s = new StringBuilder();
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			s.append(text(((ViewGroup) v).getChildAt(i)));
		}
		return s.toString();
	}

	private static void shown(View v, String expected) throws Exception {
		// On timeout, the assertEquals reports the actual text rather than a bare "timed out".
		try {
			settle(() -> text(v).equals(expected));
		} catch (AssertionError e) {
			assertEquals(expected, text(v));
		}
	}

	/**
	 * Tab 1 holds the arrange pager and tab 2 the coach info, as the tests below use them.
	 */
	private static MainActivity tab(MainActivity main, int index) {
		((TabLayout) main.findViewById(R.id.coach_main_tabs)).getTabAt(index).select();
		return main;
	}

	@Test
	public void scheduleListsPendingRefreshesLoadsMoreAndListsDone() throws Exception {
		String phone = coach();
		String zhang = lesson("张三", "01", "66", "2026-05-01", "200", 0);
		lesson("李四", "02", "88", "2026-05-02", "3000", 0);
		lesson("王五", "03", "66", "2026-05-03", "200", 0);
		lesson("赵六", "04", "88", "2026-05-04", "3000", 0);
		lesson("钱七", "05", "66", "2026-04-01", "150", 1);
		lesson("孙八", "06", "88", "2026-04-02", "2800", 1);
		// With two rows per page, the first load shows only the first two of the four pending
		// lessons; the two lessons with status 1 belong in the done tab.
		server.pageSize = 2;
		MainActivity main = login("coach", phone, MainActivity.class);
		RecyclerView will = (RecyclerView) main.findViewById(R.id.coach_schedule_willdo_recyclerview);
		View layout = main.findViewById(R.id.coach_schedule_willdo_superswiperefreshlayout);
		shown(will, ZHANG + LI);

		// Marking the first lesson done before the pull checks that a refresh reloads from the
		// start and drops it.
		server.lesson(zhang).status = 1; // given meanwhile
		// A downward drag at the top is a pull that refreshes; an upward drag at the bottom is a
		// push that loads the next page.
		drag(layout, 20, 400);
		shown(will, LI + WANG);
		drag(layout, 300, 0);
		// After the refresh, two of the three remaining pending lessons are shown, so the push
		// adds only the last one.
		shown(will, LI + WANG + ZHAO);
		will.scrollToPosition(2);
		settle(() -> !will.canScrollVertically(1));
		// A push with nothing left only shows a toast.
		drag(layout, 300, 0);
		toast("没有更多了~");
		will.scrollToPosition(0);
		settle(() -> !will.canScrollVertically(-1));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); // the footer goes back
		unreachable();
		drag(layout, 20, 400);
		// With the network down, a refresh empties the list instead of keeping the old rows.
		shown(will, "");
		// Points the proxy back at the server so later requests reach it again.
		System.setProperty("http.proxyPort", "" + server.port());

		// The done tab lists only the two lessons seeded with status 1, loaded when its fragment
		// was created.
		shown(main.findViewById(R.id.coach_schedule_done_recyclerview),
				"学员: 钱七|类型: 1对1教学|2026-04-01  8:00-9:00|学员: 孙八|类型: 全包教学|2026-04-02  8:00-9:00|");
	}

	/** The pending list once it shows the given number of rows. */
	private static RecyclerView pending(MainActivity main, int rows) throws Exception {
		RecyclerView will = (RecyclerView) main.findViewById(R.id.coach_schedule_willdo_recyclerview);
		// Waiting for the row count also means the first page has arrived.
		settle(() -> will.getChildCount() == rows);
		return will;
	}

	private static void cancel(RecyclerView will, int row) {
		// Taps a row's cancel icon and commits the dialog with no reason ticked.
		will.getChildAt(row).findViewById(R.id.coach_schedule_will_cancel).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.cancel_commit).performClick();
	}

	@Test
	public void cancelIconCancelsItsLessonWithTheReasons() throws Exception {
		String phone = coach();
		String zhang = lesson("张三", "01", "66", "2026-05-01", "200", 0);
		String li = lesson("李四", "02", "88", "2026-05-02", "3000", 0);
		String wang = lesson("王五", "03", "66", "2026-05-03", "200", 0);
		lesson("赵六", "04", "88", "2026-05-04", "3000", 0);
		server.pageSize = 2;
		MainActivity main = login("coach", phone, MainActivity.class);
		RecyclerView will = pending(main, 2);
		// Cancels the first row, ticking the second reason box and typing a free-text reason.
		will.getChildAt(0).findViewById(R.id.coach_schedule_will_cancel).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		TextView question = (TextView) dialog.findViewById(android.R.id.title);
		assertTrue(question.isShown());
		assertEquals("确定要取消该学员的预约吗？", question.getText().toString());
		((CheckBox) dialog.findViewById(R.id.cancel_reason_2)).setChecked(true);
		((TextView) dialog.findViewById(R.id.cancel_other_reason)).setText("车坏了");
		dialog.findViewById(R.id.cancel_commit).performClick();
		shown(will, LI);
		assertEquals(2, server.lesson(zhang).status);
		// One flag per reason box, each followed by &: with only the second box ticked the string
		// is 0&1&0&0&, and the free text is stored separately.
		assertEquals("0&1&0&0&", server.lesson(zhang).reason);
		assertEquals("车坏了", server.lesson(zhang).otherReason);
		assertEquals(0, server.lesson(li).status);

		// the row that moved up acts on its own lesson
		will.getChildAt(0).performClick();
		assertEquals(li, shadowOf(main).getNextStartedActivity().getStringExtra("ID"));
		cancel(will, 0);
		shown(will, "");
		assertEquals(2, server.lesson(li).status);
		assertEquals("0&0&0&0&", server.lesson(li).reason);
		// the next page starts after the lessons still pending
		drag(main.findViewById(R.id.coach_schedule_willdo_superswiperefreshlayout), 300, 0);
		shown(will, WANG + ZHAO);

		// refused by the server (the lesson was given meanwhile): the row stays
		server.lesson(wang).status = 1;
		cancel(will, 0);
		// Waits for the dialog to close before checking that both rows are still there.
		idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
		shown(will, WANG + ZHAO);
	}

	@Test
	public void tappedLessonShowsItsDetailsCallsAndChatsWithTheStudent() throws Exception {
		String phone = coach();
		lesson("张三", "01", "66", "2026-05-01", "200", 0);
		String li = lesson("李四", "02", "88", "2026-05-02", "3000", 0);
		MainActivity main = login("coach", phone, MainActivity.class);
		// Tapping row 1 must open the second lesson, with its name and id passed as intent extras.
		pending(main, 2).getChildAt(1).performClick();
		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals("李四", open.getStringExtra("name"));
		assertEquals(li, open.getStringExtra("ID"));
		OrderDetails details = start(OrderDetails.class, open);
		// Waits for the amount first, so the other fields can then be read at once.
		shown(details.findViewById(R.id.order_details_amount), "3000|");
		assertEquals("李四|包干|2026-05-02|8:00-9:00|", text(details.findViewById(R.id.order_details_name))
				+ text(details.findViewById(R.id.order_details_type)) + text(details.findViewById(R.id.order_details_date))
				+ text(details.findViewById(R.id.order_details_time)));

		click(details, R.id.order_detail_ask);
		Intent call = shadowOf(details).getNextStartedActivity();
		// The ask button places a direct call to the student's phone.
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:13800000002", call.getDataString());

		click(details, R.id.order_detail_message);
		Intent chat = shadowOf(details).getNextStartedActivity();
		// The chat intent must resolve to ConversationActivity and carry the student's name as its
		// title.
		assertEquals(ConversationActivity.class.getName(), details.getPackageManager().resolveActivity(chat, 0).activityInfo.name);
		assertEquals("2213800000002", chat.getData().getQueryParameter("targetId"));
		assertEquals("李四", chat.getData().getQueryParameter("title"));
	}

	/** The day's page the arrange pager shows. */
	private static View onScreen(ViewPager pager) throws Exception {
		// Lets one frame run, then picks the attached page whose left edge equals the pager's
		// scroll position; neighbouring pages are attached too.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		for (int i = 0; i < pager.getChildCount(); i++) {
			View page = pager.getChildAt(i);
			if (page.getLeft() == pager.getScrollX() && page.findViewById(R.id.coach_arrange_table) != null) {
				return page;
			}
		}
		throw new AssertionError("no page on screen");
	}

	private static CheckBox slot(View page, int row, int id) {
		// Rows are ListView children, so only rows that are laid out can be read.
		return (CheckBox) ((ListView) page.findViewById(R.id.coach_arrange_table)).getChildAt(row).findViewById(id);
	}

	/** The first three rows of a day: "n" 全包 ticked, "1" 1对1 ticked. */
	private static String ticked(View page) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < 3; i++) {
			// Row 0 with only the one-to-one box ticked reads "-1 ".
			s.append(slot(page, i, R.id.coach_arrange_1vn_button).isChecked() ? "n" : "-")
					.append(slot(page, i, R.id.coach_arrange_1v1_button).isChecked() ? "1 " : "- ");
		}
		return s.toString();
	}

	@Test
	public void timetableCommitsTheTickedSlotsAndShowsThemBack() throws Exception {
		String phone = coach();
		Map<String, String> profile = server.user("44", phone).fields;
		profile.put("otof", "200");
		profile.put("lsf", "3000");
		MainActivity main = tab(login("coach", phone, MainActivity.class), 1);
		// Waits until CoachInfo holds the loaded prices, which the commit checks.
		idleUntil(() -> "200".equals(CoachInfo.Price_1v1));
		ViewPager days = (ViewPager) main.findViewById(R.id.coach_arrange_viewpager);
		View today = onScreen(days);
		String date = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		// Ticks one type in slot 0, the other type in slot 1 and both in slot 2. The server keeps
		// one code per slot, 14 in all, with 0 for an empty slot.
		slot(today, 0, R.id.coach_arrange_1v1_button).performClick();
		slot(today, 1, R.id.coach_arrange_1vn_button).performClick();
		slot(today, 2, R.id.coach_arrange_1vn_button).performClick();
		slot(today, 2, R.id.coach_arrange_1v1_button).performClick();
		today.findViewById(R.id.coach_arrange_commit).performClick();
		toast("发布成功");
		List<String> codes = Arrays.asList("66", "88", "77", "0", "0", "0", "0", "0", "0", "0", "0", "0", "0", "0");
		assertEquals(codes, server.dayTable(coachId, date));
		((CheckBox) today.findViewById(R.id.coach_arrange_1vn_checkbox)).setChecked(true);
		today.findViewById(R.id.coach_arrange_commit).performClick();
		toast("发布成功");
		codes = Arrays.asList("77", "88", "77", "88", "88", "88", "88", "88", "88", "88", "88", "88", "88", "88");
		assertEquals(codes, server.dayTable(coachId, date));

		((CheckBox) today.findViewById(R.id.coach_arrange_1v1_checkbox)).setChecked(true);
		((CheckBox) today.findViewById(R.id.coach_arrange_1vn_checkbox)).setChecked(false);
		// Flipping the day-wide boxes rewrites every row's ticks on screen without a commit.
		assertEquals("-1 -1 -1 ", ticked(onScreen(days)));
		days.setCurrentItem(1, false);
		onScreen(days);
		// Paging away and back reloads the day. With the network down that load fails, shows a
		// toast and disables commit.
		unreachable();
		days.setCurrentItem(0, false);
		toast("获取发布列表失败, 请稍后再试");
		assertFalse(today.findViewById(R.id.coach_arrange_commit).isEnabled());
		System.setProperty("http.proxyPort", "" + server.port());
		// Once the server is reachable again, the same paging reloads the committed table, which
		// replaces the unsaved edits on screen and enables commit.
		days.setCurrentItem(1, false);
		onScreen(days);
		days.setCurrentItem(0, false);
		idleUntil(() -> "n1 n- n1 ".equals(ticked(onScreen(days))));
		assertTrue(today.findViewById(R.id.coach_arrange_commit).isEnabled());

		// With the one-to-one price set to 0 and the profile refreshed, the commit is refused on
		// the device and the table stays unchanged.
		profile.put("otof", "0");
		click(main, R.id.coach_flush_info);
		idleUntil(() -> "0".equals(CoachInfo.Price_1v1));
		today.findViewById(R.id.coach_arrange_commit).performClick();
		toast("请设定1对1价格并保存");
		assertEquals(codes, server.dayTable(coachId, date));
	}

	private static CheckBox box(Activity activity, int id) {
		return (CheckBox) activity.findViewById(id);
	}

	@Test
	public void profileLoadsSavesRefusesAndLogsOut() throws Exception {
		String phone = coach();
		Map<String, String> profile = server.user("44", phone).fields;
		// The two done lessons give the earnings of 2950, which is 150 + 2800, and an order count
		// of 2.
		profile.put("star", "4.5");
		profile.put("tags", "101");
		profile.put("otof", "200");
		profile.put("lsf", "3000");
		profile.put("information", "十年教龄");
		profile.put("area", "锦江区");
		lesson("钱七", "05", "66", "2026-04-01", "150", 1);
		lesson("孙八", "06", "88", "2026-04-02", "2800", 1);
		MainActivity main = tab(login("coach", phone, MainActivity.class), 2);
		shown(main.findViewById(R.id.coach_name), "周教练|");
		assertEquals("2950|4.5|2预约|3000|200|十年教龄|", text(main.findViewById(R.id.coach_earnings))
				+ text(main.findViewById(R.id.coach_score)) + text(main.findViewById(R.id.coach_order_num))
				+ text(main.findViewById(R.id.coach_info_1vn_price)) + text(main.findViewById(R.id.coach_info_1v1_price))
				+ text(main.findViewById(R.id.coach_info)));
		assertEquals(4.5f, ((RatingBar) main.findViewById(R.id.coach_star)).getRating(), 0.01f);
		// The tags are read one digit per label: 101 ticks labels 1 and 3, and ticking label 2
		// later saves 111.
		assertTrue(box(main, R.id.coach_info_1vn_checkbox).isChecked() && box(main, R.id.coach_info_1v1_checkbox).isChecked());
		assertTrue(box(main, R.id.coach_label1).isChecked() && !box(main, R.id.coach_label2).isChecked()
				&& box(main, R.id.coach_label3).isChecked());
		Spinner area = (Spinner) main.findViewById(R.id.coach_area);
		assertEquals("锦江区", area.getSelectedItem());

		box(main, R.id.coach_info_1vn_checkbox).setChecked(false);
		box(main, R.id.coach_info_1v1_checkbox).setChecked(false);
		// With both types unticked, the commit is refused with a toast before any request.
		click(main, R.id.coach_info_commit);
		toast("请至少勾选一个类型");
		box(main, R.id.coach_info_1v1_checkbox).setChecked(true);
		type(main, R.id.coach_info_1v1_price, "250");
		type(main, R.id.coach_info, "");
		// An empty introduction is refused too, and the server keeps the old price.
		click(main, R.id.coach_info_commit);
		toast("请输入您的简介");
		assertEquals("200", profile.get("otof"));

		type(main, R.id.coach_info, "耐心细致");
		box(main, R.id.coach_label2).setChecked(true);
		area.setSelection(1);
		click(main, R.id.coach_info_commit);
		toast("提交成功");
		// With only the one-to-one type ticked, the group price is saved empty.
		assertEquals("250||111|耐心细致|武侯区", profile.get("otof") + "|" + profile.get("lsf") + "|" + profile.get("tags")
				+ "|" + profile.get("information") + "|" + profile.get("area"));
		SharedPreferences saved = main.getSharedPreferences("CoachInfo", Context.MODE_PRIVATE);
		// The saved price is also kept in the CoachInfo preferences file.
		assertEquals("250", saved.getString("Price_1v1", null));

		// Logging out clears those preferences and closes the main screen.
		click(main, R.id.coach_exit);
		assertTrue(saved.getAll().isEmpty());
		assertTrue(main.isFinishing());
	}

	/** Opens an upload screen from the info tab, picks a picture in the gallery, crops it and sends it. */
	private static void upload(MainActivity main, int opener, Class<? extends Activity> type) throws Exception {
		click(main, opener);
		// The info tab starts the upload screen for a result; the test builds that screen itself
		// from the captured intent.
		Activity post = start(type, shadowOf(main).getNextStartedActivityForResult().intent);
		click(post, R.id.school_add_photo);
		Intent gallery = shadowOf(post).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, gallery.getAction());
		Uri picked = Uri.parse("content://media/external/images/media/7");
		shadowOf(post).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picked));
		// Picking an image in the gallery must lead to a crop request for that same image.
		Intent crop = shadowOf(post).getNextStartedActivityForResult().intent;
		assertEquals(picked, crop.getData());
		shadowOf(post).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("output", picked)); // no picture in it
		click(post, R.id.school_commit_post);
		toast("请选择一张照片吧~");
		// The second crop result carries a 30x40 bitmap under data, which the upload accepts.
		shadowOf(post).receiveResult(crop, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(30, 40, Bitmap.Config.ARGB_8888)));
		click(post, R.id.school_commit_post);
		toast("上传成功~");
	}

	private static void deletePhoto(RecyclerView wall, int left) throws Exception {
		// A long click on the first photo asks to delete it, and the wait confirms the wall then
		// shows the expected count.
		assertTrue(wall.getChildAt(0).performLongClick());
		ShadowDialog.getLatestDialog().findViewById(R.id.del_photo_yes).performClick();
		settle(() -> wall.getChildCount() == left);
	}

	@Test
	public void photosAreUploadedShownAndDeleted() throws Exception {
		String phone = coach();
		MainActivity main = tab(login("coach", phone, MainActivity.class), 2);
		shown(main.findViewById(R.id.coach_name), "周教练|");
		upload(main, R.id.coach_photo, CoachPostHeadImage.class);
		// The head image is stored on the user apart from imgs, which only the next two uploads
		// fill.
		assertNotNull(server.user("44", phone).headImage);
		upload(main, R.id.coach_info_add_photo, CoachPostNewPhoto.class);
		upload(main, R.id.coach_info_add_photo, CoachPostNewPhoto.class);
		List<String> imgs = server.user("44", phone).imgs;
		assertEquals(2, imgs.size());
		String second = imgs.get(1);

		RecyclerView wall = (RecyclerView) main.findViewById(R.id.coach_photos);
		// Refreshes the info tab so the wall shows both uploaded photos.
		click(main, R.id.coach_flush_info);
		settle(() -> wall.getChildCount() == 2);
		deletePhoto(wall, 1);
		// Deleting row 0 removes the first photo and leaves the second, so the next delete of row
		// 0 must remove that second one.
		assertEquals(Arrays.asList(second), imgs);
		deletePhoto(wall, 0); // the photo that moved up
		assertEquals(Collections.emptyList(), imgs);
	}
}
