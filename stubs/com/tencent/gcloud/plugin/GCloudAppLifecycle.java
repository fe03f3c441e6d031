// Stand-in for the game platform SDK's lifecycle hub (a host SDK, not rebuilt here): it logs,
// under the tag "GCloudAppLifecycle", each observer added and each lifecycle call forwarded to it.
package com.tencent.gcloud.plugin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.Arrays;

public class GCloudAppLifecycle {
    private static final String TAG = "GCloudAppLifecycle";
    public static final GCloudAppLifecycle Instance = new GCloudAppLifecycle();

    /**
     * Only logs here: no observer is loaded or registered, so the calls below reach none, whereas
     * the SDK's hub forwards them to its added observers.
     */
    public void addObserverByName(String className) {
        Log.i(TAG, "addObserverByName " + className);
    }

    public void onCreate(Activity activity, Bundle savedInstanceState) {
        Log.i(TAG, "onCreate " + activity.getClass().getSimpleName());
    }

    public void onStart() {
        Log.i(TAG, "onStart");
    }

    public void onResume() {
        Log.i(TAG, "onResume");
    }

    public void onPause() {
        Log.i(TAG, "onPause");
    }

    public void onStop() {
        Log.i(TAG, "onStop");
    }

    public void onDestroy() {
        Log.i(TAG, "onDestroy");
    }

    public void onRestart() {
        Log.i(TAG, "onRestart");
    }

    public void onNewIntent(Intent intent) {
        Log.i(TAG, "onNewIntent " + intent);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "onActivityResult " + requestCode + " " + resultCode);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.i(TAG, "onRequestPermissionsResult " + requestCode + " " + Arrays.toString(permissions));
    }
}
