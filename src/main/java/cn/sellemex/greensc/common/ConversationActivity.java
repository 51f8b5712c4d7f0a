/*
 * Shows the conversation layout. The screen closes on any options-menu selection, because
 * onOptionsItemSelected calls finish() before delegating to the superclass.
 */
package cn.sellemex.greensc.common;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import cn.sellemex.greensc.R;

public class ConversationActivity extends AppCompatActivity {
	private static final String TAG = ConversationActivity.class.getSimpleName
			();

	@Override
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.conversation);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// finish() runs for every menu item, not only the home arrow.
		finish();
		return super.onOptionsItemSelected(item);
	}
}
