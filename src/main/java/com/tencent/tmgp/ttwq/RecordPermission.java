package com.tencent.tmgp.ttwq;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

public class RecordPermission {

	/**
	 * Opens this app's page in the system settings, where the user can grant a denied permission.
	 */
	public static void goToSetting(Activity activity) {
		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
		activity.startActivity(intent);
	}
}
