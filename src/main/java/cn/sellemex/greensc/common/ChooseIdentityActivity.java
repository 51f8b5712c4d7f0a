/*
 * Lets the user pick the coach or the school identity and routes them to the right screen. A tap
 * builds CoachInfo or SchoolInfo from this context and checks the AUTH_CODE, ID and Token strings.
 * If any is empty, it opens LoginActivity with a "user_type" extra. If all three are set, it opens
 * that identity's MainActivity. Every branch calls finish(), so Back does not return to this
 * chooser.
 */
package cn.sellemex.greensc.common;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import cn.sellemex.greensc.R;
import cn.sellemex.greensc.coach.activity.MainActivity;
import cn.sellemex.greensc.coach.data.CoachInfo;
import cn.sellemex.greensc.school.data.SchoolInfo;

public class ChooseIdentityActivity extends AppCompatActivity implements View
																		.OnClickListener {

	private TextView coach;
	private TextView school;
	private Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.common_activity_choose_identity);
		context = this;
		coach = (TextView) findViewById(R.id.identity_coach);
		school = (TextView) findViewById(R.id.identity_school);

		coach.setOnClickListener(this);
		school.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.identity_coach:
				JudgeCoachLoginStatus();
				break;
			case R.id.identity_school:
				JudgeSchoolLoginStatus();
				break;
			default:
				break;
		}
	}

	/**
	 * Two checks send the user to login: an empty AUTH_CODE or ID, or an empty Token. Only when
	 * all three strings are non-empty does it open the coach MainActivity. The length() calls
	 * require the fields to be non-null.
	 */
	private void JudgeCoachLoginStatus() {
		CoachInfo c = new CoachInfo(context);
		Log.e("CoachInfo>>>>", "ID>>>>>>" + c.ID);

		// 当没有AUTH_CODE,ID 时,弹出登录页面
		if ((c.AUTH_CODE.length() == 0) || (c.ID.length() == 0)) {
			Intent intent = new Intent(context, LoginActivity.class);
			// LoginActivity compares this extra against the literals "coach" and "school", so the
			// value must match exactly.
			intent.putExtra("user_type", "coach");
			startActivity(intent);
			finish();

		} else {
			// 有AUTH_CODE, ID, 但却没有Token,弹出登录页面
			if (c.Token.length() == 0) {
				Intent intent = new Intent(context, LoginActivity.class);
				intent.putExtra("user_type", "coach");
				startActivity(intent);
				finish();

			} else {
				Intent intent = new Intent(context, MainActivity.class);
				startActivity(intent);
				finish();
			}
		}

	}

	/**
	 * Mirrors JudgeCoachLoginStatus but reads SchoolInfo, passes "school" as the extra and opens
	 * the school package's MainActivity.
	 */
	private void JudgeSchoolLoginStatus() {
		SchoolInfo s = new SchoolInfo(context);
		Log.e("SchoolInfo>>>>", "ID>>>>>>" + s.ID);

		if ((s.AUTH_CODE.length() == 0) || (s.ID.length() == 0)) {
			Intent intent = new Intent(context, LoginActivity.class);
			intent.putExtra("user_type", "school");
			startActivity(intent);
			finish();

		} else {
			// 有AUTH_CODE, ID, 但却没有Token,弹出登录页面
			if (s.Token.length() == 0) {
				Intent intent = new Intent(context, LoginActivity.class);
				intent.putExtra("user_type", "school");
				startActivity(intent);
				finish();

			} else {
				Intent intent = new Intent(context, cn.sellemex.greensc.school
																.activity
																.MainActivity.class);
				startActivity(intent);
				finish();
			}
		}
	}
}
