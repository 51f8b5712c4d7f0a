/*
 * Displays the conversation list layout, with no setup beyond inflating it.
 */
package cn.sellemex.greensc.common;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import cn.sellemex.greensc.R;

public class ConversationListActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.conversationlist);

	}
}
