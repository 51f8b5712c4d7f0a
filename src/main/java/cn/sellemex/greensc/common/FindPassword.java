/*
 * Password-recovery screen that offers a phone call to a fixed customer-service number. The
 * toolbar is installed as the action bar with its up arrow shown, and that arrow closes the
 * screen. Tapping the call icon dials directly, but only when the CALL_PHONE permission has
 * already been granted.
 */
package cn.sellemex.greensc.common;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import cn.sellemex.greensc.R;

public class FindPassword extends AppCompatActivity {
	/**
	 * Number dialled through a "tel:" URI when the call icon is tapped.
	 */
	private static final String CustomerServiceNo = "10000000000";
	private Toolbar toolbar;
	private ImageView call;
	private Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_find_password);

		context = this;
		// 初始化ToolBar
		toolbar = ((Toolbar) findViewById(R.id.forget_password_toolbar));
		toolbar.setTitle("");
		setSupportActionBar(toolbar);
		// getSupportActionBar() is non-null here because setSupportActionBar ran on the line
		// before. The up arrow it enables is handled as android.R.id.home in
		// onOptionsItemSelected.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		InitialView();

	}

	private void InitialView() {
		call = (ImageView) findViewById(R.id.forget_password_call);

		call.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// ACTION_CALL places the call immediately instead of opening the dialer.
				Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel" +
						":" + CustomerServiceNo));
				// Without the permission the tap does nothing: no call is made and no permission
				// request is shown.
				if (ActivityCompat.checkSelfPermission(FindPassword.this, Manifest
						.permission.CALL_PHONE) == PackageManager
						.PERMISSION_GRANTED) {
					startActivity(intent);
				}
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
			case android.R.id.home:
				this.finish();
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}

	}

}
