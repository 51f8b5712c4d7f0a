package cn.sellemex.greensc;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

import cn.sellemex.greensc.common.ChooseIdentityActivity;
import cn.sellemex.greensc.common.LoginActivity;

public class CommonJobsTest extends AppTest {
	@Test
	public void coachChoiceWithoutSessionOpensCoachLogin() {
		ChooseIdentityActivity choose = Robolectric.buildActivity(ChooseIdentityActivity.class).setup().get();
		click(choose, R.id.identity_coach);
		Intent next = shadowOf(choose).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("coach", next.getStringExtra("user_type"));
	}
}
