/*
 * Shows one of two texts from string resources, with a matching title, chosen by the "type" extra
 * of the starting intent.
 */
package cn.sellemex.greensc.common;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import cn.sellemex.greensc.R;

/**
 * 显示用户协议或法律法规
 */
public class AgreementDisplay extends AppCompatActivity {

	private TextView title;
	private TextView text;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.common_agreement_display);
		// The layout must be set before InitialView, because findViewById searches the content
		// view.
		InitialView();
	}

	private void InitialView() {
		title = (TextView) findViewById(R.id.agreement_title);
		// getStringExtra returns null when the extra is missing; calling equals on the literal
		// sends that case to the user agreement instead of throwing.
		text = (TextView) findViewById(R.id.agreement_text);

		// type 为 "laws" 时显示法律法规, 否则显示用户协议
		if ("laws".equals(getIntent().getStringExtra("type"))) {
			title.setText(R.string.laws_title);
			text.setText(R.string.laws_text);
		} else {
			title.setText(R.string.user_agreement_title);
			text.setText(R.string.user_agreement_text);
		}
	}
}
