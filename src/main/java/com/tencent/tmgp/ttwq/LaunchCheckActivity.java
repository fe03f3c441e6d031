/*
 * Routes a launch: if no MainActivity instance is recorded, it starts one carrying the launch
 * intent's extras; otherwise it passes the intent to the running instance, then it finishes
 * itself.
 */
package com.tencent.tmgp.ttwq;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class LaunchCheckActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent launchIntent = getIntent();
		if (MainActivity.Instance == null) {
			Intent intent = new Intent(this, MainActivity.class);
			// Copies only the extras, not the launch intent's action or data.
			intent.putExtras(launchIntent);
			startActivity(intent);
		} else {
			// Forward the intent to the already running main activity
			MainActivity.Instance.NotifyNewIntentEvent(launchIntent);
		}

		Log.i("LaunchCheckActivity", "onCreate called");
		finish();
	}

}
