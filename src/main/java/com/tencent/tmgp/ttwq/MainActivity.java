/*
 * Hosts the Unity player and connects it to Android services. Lifecycle callbacks go to the GCloud
 * lifecycle hub and to the Unity player, and the static Instance set in onCreate is how Unity and
 * the static entry points reach this activity. Image picking stores the Unity callback names in
 * fields, then starts a picker and a cropper under request codes 3, 4 and 5; onActivityResult
 * routes those results until a path or an empty string is sent back to Unity. On each resume, a
 * probe restarts the process if Unity does not answer within five seconds. A MediaStore observer
 * on its own thread reports new images to Unity unless the app has just flagged its own save.
 */
package com.tencent.tmgp.ttwq;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.qq.e.adnet.ProductConfig;
import com.qq.e.comm.constants.LoadAdParams;
import com.qq.e.comm.constants.LoginType;
import com.qq.e.tg.rewardAD.TangramRewardAD;
import com.qq.e.tg.rewardAD.TangramRewardADListener;
import com.qq.e.tg.tangram.TangramAdManager;
import com.tencent.gcloud.plugin.GCloudAppLifecycle;
import com.tencent.qgame.apn.Global;
import com.tencent.yybutil.apkchannel.ApkChannelUtil;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;
import com.wildfox.camera.CropImageIntentBuilder;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;

public class MainActivity extends UnityPlayerActivity {
	static {
		// Runs once when the class is loaded, before any instance exists, so these native
		// libraries are present before onCreate runs.
		loadPluginByReflection("PluginCrosCurl");
        loadPluginByReflection("TDataMaster");
		loadPluginByReflection("MSDKCore");
		loadPluginByReflection("MSDKUnityAdapter");

		System.loadLibrary("UnityAdapter_shared");
	}

	/**
	 * Request codes passed to requestPermissions; the matching results arrive in
	 * onRequestPermissionsResult, which forwards them to GCloudAppLifecycle.
	 */
	static int MY_PERMISSIONS_REQUEST_READ_CONTACTS = 1123;
	static int MY_PERMISSIONS_REQUEST_RECORD_AUDIO = 1124;
	static int MY_PERMISSIONS_REQUEST_CAMERA = 1125;
	static int MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE = 1126;

	/**
	 * The next six fields are set by _OpenGallery or _OpenGalleryGetPath and read later by
	 * startPhotoCropping and onActivityResult, so a picker result is handled with the settings of
	 * the most recent call.
	 */
	private String Unity_GameObject_Name;  // Unity对象名称
	private String MonoBehaviour_Callback_Name;  // 回调脚本名称
    private String MonoBehaviour_Callback_Name_Cancel;  // 取消回调脚本名称
	private String Image_Save_Path;  // 图片临时缓存路径
	private int Image_Resolution;  // 图片分辨率
	private int Image_MaxKB;  // 图片最大尺寸
	private Uri Image_Temp_Uri;
	/**
	 * Assigned in onCreate; static callers and the ad code use it to reach the activity.
	 */
	public static MainActivity Instance;
	private static GLSurfaceView mSurfaceView;
	private boolean Is_Square_Cropping = true;  // 是否正方形裁剪
	/**
	 * True from the moment the cropper starts until its result (code 4) arrives, so the resume
	 * that follows the crop does not start the liveness probe.
	 */
	private boolean Is_Open_Cropping =  false;  // 是否正在打开裁剪窗口

	/**
	 * A cancelled Timer cannot schedule again, which is why CheckUnityLife replaces it with a new
	 * one.
	 */
	private Timer UnityLifetimer = new Timer();
	/**
	 * Stays false until Unity first calls _ResponUnityLife, so no probe runs before Unity has
	 * answered once.
	 */
	private boolean Unityhavestart = false;
	/**
	 * Tries the plugin loader first. Reflection failures, such as a missing class or method, and
	 * errors thrown inside loadLibrary all surface here as exceptions, and any of them leads to
	 * the direct System.loadLibrary call.
	 */
	public static void loadPluginByReflection(String pluginName) {
		try {
			Class<?> _cls = Class.forName("com.tencent.gcloud.plugin.PluginUtils");
			// 通过插件工具类加载，失败时直接加载本地库
			Method method = _cls.getDeclaredMethod("loadLibrary", new Class[] { String.class });
			method.invoke(_cls, new Object[] { pluginName });

		} catch (Exception e) {
			e.printStackTrace();
			try {
				System.loadLibrary(pluginName);
			} catch (Exception e2) {
				e2.printStackTrace();
			}
		}
	}

	private final int PermissionRequestCode = 100;

    /**
     * Asks only for permissions that are not yet granted, and skips null entries. If all are
     * granted, or the list is empty, no request is made and no result callback follows. A null
     * activity or list returns at once.
     */
    private void RequestPermission(Activity act, List<String> premissionList, int requestCode) {
        if (act == null || premissionList == null) {
            return;
        }
        List<String> reqPList = new ArrayList<>();

        // check permission
        for (int i = 0; i < premissionList.size(); i ++) {
            String permission = premissionList.get(i);
            if (permission == null)
                continue;
            if (ContextCompat.checkSelfPermission(act.getApplicationContext(), permission) != PackageManager.PERMISSION_GRANTED) {
                reqPList.add(permission);
            }
        }

        // request permission
        if (reqPList.size() > 0) {
            ActivityCompat.requestPermissions(act, reqPList.toArray(new String[reqPList.size()]), requestCode);
        }
    }
    private void GCloudSDKRequestDynamicPermissions() {
        List<String> premissionList = new ArrayList<>();

        RequestPermission(this, premissionList, PermissionRequestCode);
    }

	@Override
	protected void onCreate(Bundle bundle)
	{
		// Set before super.onCreate, so any static caller reached while the Unity player starts up
		// already finds this activity.
		Instance = this;
		Log.d("TXWQ", "TXWQ onCreate");
		super.onCreate(bundle);
		// On Android 9 and later, SHORT_EDGES lets the window draw into the cutout area;
		// getSafeInsets then reports how much to keep clear.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			final WindowManager.LayoutParams lp = getWindow().getAttributes();
			lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
			getWindow().setAttributes(lp);
		}
		// 布局延伸到状态栏下方
		getWindow().getDecorView().setSystemUiVisibility(
				View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
		);
		// 状态栏背景透明
		getWindow().setStatusBarColor(android.graphics.Color.TRANSPARENT);

		// 添加R插件生命周期监听者；注意：如果R插件不支持GLifecycleObserver接口，会添加失败
		GCloudAppLifecycle.Instance.addObserverByName("com.tdatamaster.tdm.gcloud.lifecycle.PluginReportLifecycle");
		// Observers are added by class name before GCloudAppLifecycle.onCreate, so they receive
		// that first callback.
		GCloudAppLifecycle.Instance.addObserverByName("com.tencent.gcloud.msdk.core.lifecycle.PluginMSDKLifecycle");

		// 动态申请权限
		GCloudSDKRequestDynamicPermissions();
		// 通知GCS生命周期
		GCloudAppLifecycle.Instance.onCreate(this, bundle);

		Log.d("TXWQ", "onInitTSDK::CreateSurfaceView");
		// The view is kept in a static field and handed to Global.init together with this
		// activity.
		mSurfaceView = new GLSurfaceView(this);
		{
			Log.d("TXWQ", "onInitTSDK::InitGlobal start");
			Global.g().init(this, mSurfaceView);
		}

		Log.d("TXWQ", "TXWQ onCreate Finishi");
	}

	@Override
	public void onStart()
	{
		Log.d("TXWQ", "TXWQ onStart");
		super.onStart();
		GCloudAppLifecycle.Instance.onStart();
		Log.d("TXWQ", "TXWQ onStart Finishi");
	}

	@Override
	public void onResume()
	{
		super.onResume();
		Log.d("TXWQ", "TXWQ onResume");
		GCloudAppLifecycle.Instance.onResume();
		mUnityPlayer.resume();
		mUnityPlayer.windowFocusChanged(true);
		applyImmersiveFlags();
		Log.d("TXWQ", "TXWQ onResume Finishi");
		// Runs after the player is resumed, so the LogCountDown message goes to a running player.
		CheckUnityLife();
	}

	@Override
	public void onPause()
	{
		Log.d("TXWQ", "TXWQ onPause");
		super.onPause();
		GCloudAppLifecycle.Instance.onPause();
		// Pausing the player and clearing focus mirrors onResume, which undoes both.
		mUnityPlayer.pause();
		mUnityPlayer.windowFocusChanged(false);
		// A paused player cannot answer, so the pending probe is cancelled; the next resume
		// starts a new one.
		if (UnityLifetimer != null) {
			UnityLifetimer.cancel();
		}
		Log.d("TXWQ", "TXWQ onPause Finishi");
	}

	@Override
	public void onStop()
	{
		Log.d("TXWQ", "TXWQ onStop");
		super.onStop();
		GCloudAppLifecycle.Instance.onStop();
		Log.d("TXWQ", "TXWQ onStop Finishi");
	}

	@Override
	public void onDestroy()
	{
		Log.d("TXWQ", "TXWQ onDestroy");
		super.onDestroy();
		// The observer is an inner class that holds this activity, so it is unregistered and its
		// thread quit here to stop the ContentResolver from keeping the activity alive.
		unregisterScreenShotObserver();
		GCloudAppLifecycle.Instance.onDestroy();
		Log.d("TXWQ", "TXWQ onDestroy Finishi");
	}

	@Override
	public void onRestart()
	{
		Log.d("TXWQ", "TXWQ onRestart");
		super.onRestart();
		GCloudAppLifecycle.Instance.onRestart();
		Log.d("TXWQ", "TXWQ onRestart Finishi");
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		GCloudAppLifecycle.Instance.onNewIntent(intent);
	}

	/**
	 * A public way for other code to push an intent through the same path as the system, including
	 * the forward to GCloudAppLifecycle.
	 */
	public void NotifyNewIntentEvent(Intent intent) {
		onNewIntent(intent);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("TXWQActivity", "onActivityResult        resultCode->" + resultCode + "data->" + data + "requestCode->" + requestCode);
        super.onActivityResult(requestCode, resultCode, data);
        // Every result goes to GCloud first, including the image request codes handled below.
        GCloudAppLifecycle.Instance.onActivityResult(requestCode, resultCode, data);
        // Flow: _OpenGallery starts code 3, which leads to the cropper under code 4, whose output
        // is compressed and returned to Unity. _OpenGalleryGetPath starts code 5, which returns a
        // path or calls the cancel callback.
        switch (requestCode) {
            case 2://相册
                startPhotoCropping(Image_Temp_Uri);

                break;
            case 3://截取
                // A picker closed without a choice returns null data, so nothing is cropped and
                // Unity gets no callback.
                if (data == null) return;
                try {
                    startPhotoCropping(data.getData());

                } catch (Exception e) {
                    Log.d("TXWQActivity", "startPhotoCropping Exception :" + e.getMessage());
                }
                break;
            case 4://剪裁
                try {
                    // Cleared first, so later resumes probe Unity again even if compression
                    // throws.
                    Is_Open_Cropping = false;

                    Log.d("TXWQActivity", "BitmapUtil  before compressAndSaveImage");
                    // On success Unity receives Image_Save_Path; otherwise it receives an empty
                    // string. An exception is only logged, so in that case Unity gets no message.
                    if (BitmapUtil.compressAndSaveImage(Image_Save_Path, Image_MaxKB)) {
                        UnityPlayer.UnitySendMessage(Unity_GameObject_Name, MonoBehaviour_Callback_Name, Image_Save_Path);
                    } else {
                        UnityPlayer.UnitySendMessage(Unity_GameObject_Name, MonoBehaviour_Callback_Name, "");
                    }
                } catch (Exception e)
                {
                    Log.d("TXWQActivity", "BitmapUtil Exception :" + e.getMessage());
                    Log.d("TXWQActivity", Log.getStackTraceString(e)); 
                }
                break;
            case 5://获取图片文件
            {
                Log.d("TXWQActivity", "resultCode :" + resultCode);
            
                // A cancelled pick calls the separate cancel callback. Any other result without
                // data sends nothing.
                if (resultCode == Activity.RESULT_CANCELED) { 
                    UnityPlayer.UnitySendMessage(Unity_GameObject_Name, MonoBehaviour_Callback_Name_Cancel, "");
                }
                else if (data != null) {
                    SendImageToUnity(data);
                }
            }
            break;
            default:
                break;
        }
    }

    /**
     * Resolves the picked image's content Uri to a file path and sends it to the callback stored
     * by _OpenGalleryGetPath.
     */
    private void SendImageToUnity(Intent data)
    {
        Uri selectedImage = data.getData();
        
        String selectedImagePath = null;
        
        // Takes the path from the MediaStore DATA column. If the provider returns no cursor, no
        // row or no such column, it falls back to the Uri's own path.
        Cursor cursor = getContentResolver().query(selectedImage, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        if (cursor == null) {
            selectedImagePath = selectedImage.getPath();
        } else {
            try {
                int column = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                selectedImagePath = cursor.moveToFirst() && column >= 0 ? cursor.getString(column) : selectedImage.getPath();
            } finally {
                cursor.close();
            }
        }

        UnityPlayer.UnitySendMessage(Unity_GameObject_Name, MonoBehaviour_Callback_Name, selectedImagePath);
    }

    // Handles 'requestPermissions' result.
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        GCloudAppLifecycle.Instance.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

	////////////////////////////////////////////////////////////
	// 用浏览器打开链接
	////////////////////////////////////////////////////////////
	public String OpenBrowser(String URLPath)
	{
	    Log.d("WQXG", "HLMJMainActivity OpenBrowser start");
        Uri uri = Uri.parse(URLPath);

        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        this.startActivity(intent);
        return "sucess";
    }

	/////////////////////////////////////////////////////////////////////////////
	// Get install package permission.
	/////////////////////////////////////////////////////////////////////////////
	public void GetInsatllPackagePremission() {
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.INSTALL_PACKAGES)
				!= PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.INSTALL_PACKAGES},
					MY_PERMISSIONS_REQUEST_RECORD_AUDIO);
		}
	}

	/**
	 * Returns 0 if the permission is granted and -1 otherwise; the caller must request it
	 * separately, for example with GetRecordAudioPremission.
	 */
	public int CheckRecordAudioPremission() {
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
				!= PackageManager.PERMISSION_GRANTED) {
			Log.d("TXWQ", "CheckRecordAudioPremission -1 ");
			return -1;
		} else {
			Log.d("TXWQ", "CheckRecordAudioPremission  PERMISSION_GRANTED");
			// 已经有了权限
			return 0;
		}
	}
	public int CheckCameraPremission() {
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
				!= PackageManager.PERMISSION_GRANTED) {
			Log.d("TXWQ", "CheckCameraPremission -1 ");
			return -1;
		} else {
			Log.d("TXWQ", "CheckCameraPremission  PERMISSION_GRANTED");
			// 已经有了权限
			return 0;
		}
	}

	public int CheckExternalStoragePremission() {
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			Log.d("TXWQ", "CheckExternalStoragePremission -1 ");
			return -1;
		} else {
			Log.d("TXWQ", "CheckExternalStoragePremission  PERMISSION_GRANTED");
			// 已经有了权限
			return 0;
		}
	}

	public void GetCameraPremission() {
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
				!= PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.CAMERA},
					MY_PERMISSIONS_REQUEST_CAMERA);
		}
	}

	public void GetExternalStoragePremission() {
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE);
		}
	}

	public void GetRecordAudioPremission() {
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
				!= PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.RECORD_AUDIO},
					MY_PERMISSIONS_REQUEST_RECORD_AUDIO);
		}
	}

    // 按名称申请权限，value 作为 requestCode
	public void GetRGamePremissionGrant(String premissionName, int value) {
		try {
			Log.d("TXWQ" , "GetRGamePremissionGrant  " + premissionName);
			if (ContextCompat.checkSelfPermission(this, premissionName)
					!= PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(Instance,
						new String[]{premissionName},
						value);
				Log.d("TXWQ", "GetRGamePremissionGrant requestPermissions value " + value);
			}
		} catch (Exception e) {
			Log.d("TXWQ", "GetPremissionGrant  exception" + e);
		}
	}

	/**
	 * The result arrives under request code 11001 in onRequestPermissionsResult and is forwarded
	 * to GCloudAppLifecycle.
	 */
	public void GetRecordPower(String PowerName) {
		// Request the permission
		if (ContextCompat.checkSelfPermission(this, PowerName)
				!= PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this,
					new String[]{PowerName}, 11001);
		}
	}

	public boolean GetRecord(String PowerName) {
		if (ContextCompat.checkSelfPermission(this, PowerName) == PackageManager.PERMISSION_GRANTED) {
			return true;
		} else {
			return false;
		}
	}
	/**
	 * Android returns false both before the first request and after the user has chosen not to be
	 * asked again, so true only means an earlier request was denied.
	 */
	public boolean GetRecordStat(String PowerName) {
		return ActivityCompat.shouldShowRequestPermissionRationale(this, PowerName);
	}
    /////////////////////////////////////////////////////////////////////////////
	// 更新渠道号
	/////////////////////////////////////////////////////////////////////////////
	public void  UpdateChannelInfo(String newChannel, String apkPath) throws Exception
	{
		PackageManager packageManager = MainActivity.Instance.getPackageManager();

		try {
			packageManager.getApplicationInfo(
					MainActivity.Instance.getApplicationContext().getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		// The signature check is only logged; the channel update runs for both APK kinds.
		boolean bSignatureV2 = ApkChannelUtil.isSignatureV2Apk(apkPath);
		Log.d("m_UpdateChannelInfo", "isSignatureV2Apk = " + bSignatureV2);
		if (bSignatureV2)   // V2 版本走这里
		{
			try {
				// An IOException is printed and passed on, so the caller learns the channel was not
				// written.
				ApkChannelUtil.updateChannel(apkPath, newChannel);
			} catch (IOException e) {
				e.printStackTrace();
				throw e;
			}
		}
		else                // V1 版本走这里
		{
			try {
				ApkChannelUtil.updateChannel(apkPath, newChannel);
			} catch (IOException e) {
				e.printStackTrace();
				throw e;
			}
		}
	}
    public void RecordShowDialogSetting()
    {
        RecordPermission.goToSetting(this);
    }

	//打开本地图库
	public void _OpenGallery(String gameObjectName, String callbackName, String savePath, int resolution, int maxKB,int isSquare)
	{
		try {
			Log.d("TXWQActivity", " _OpenGallery");
			Unity_GameObject_Name = gameObjectName;
			MonoBehaviour_Callback_Name = callbackName;
			Image_Save_Path = savePath;
			Image_Resolution = resolution;
			Image_MaxKB = maxKB;
			Is_Square_Cropping = 1 == isSquare;
		} catch (Exception e) {
			Log.d("TXWQActivity", "_OpenGallery Exception");
			return;
		}
		try {
			Intent intent = new Intent(Intent.ACTION_PICK, null);

			intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,"image/*");
			startActivityForResult(intent, 3);
		} catch (Exception e) {

		}
	}

	//打开本地图库，获取图片路径
	public void _OpenGalleryGetPath(String gameObjectName, String callbackName,String cancelCallbackName,String mineType)
	{
        try {
			Unity_GameObject_Name = gameObjectName;
			MonoBehaviour_Callback_Name = callbackName;
            MonoBehaviour_Callback_Name_Cancel = cancelCallbackName;
		} catch (Exception e) {
			Log.d("TXWQActivity", "_OpenGallery Exception");
			return;
		}

		try {
			Intent intent = new Intent(Intent.ACTION_PICK, null);

			intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, mineType);
			startActivityForResult(intent, 5);
		} catch (Exception e) {

		}
	}

	//保存图片到系统相册
	public void _SaveImageToGallery(String cacheImagePath,String fileName ,int width,int quality)
	{
		try {

			BitmapUtil.scaleAndSaveImage(cacheImagePath, width, width, quality);

			String newlyCreateImagePath = BitmapUtil.getRealFilePath(this, Uri.parse(MediaStore.Images.Media.insertImage(this.getContentResolver(), cacheImagePath, fileName, null)));
			Log.d("TXWQActivity", "newlyCreateImagePath: "+ newlyCreateImagePath );
			
			MediaScannerConnection.scanFile(this, new String[] { newlyCreateImagePath}, null,
					new MediaScannerConnection.OnScanCompletedListener() 
					{
						@Override
						public void onScanCompleted(String path, Uri uri)
						{
							Log.d("TXWQActivity", "Scanned " + path + ":");
							Log.d("TXWQActivity", "-> uri=" + uri);
						}
					});
		} catch (Exception e) {
			Log.d("TXWQActivity", "_SaveImageToGallery exception: " + e.getMessage());
			Log.d("TXWQActivity", Log.getStackTraceString(e));
		}
    }

	/**
	 * Inserts the cached file as it is, with no scaling step, then scans the new entry's path.
	 */
	public void _SaveImageToGallery(String cacheImagePath,String fileName ,int width ,int height,int quality)
	{
		try {

			String newlyCreateImagePath = BitmapUtil.getRealFilePath(this, Uri.parse(MediaStore.Images.Media.insertImage(this.getContentResolver(), cacheImagePath, fileName, null)));
			Log.d("TXWQActivity", "newlyCreateImagePath: "+ newlyCreateImagePath );

			MediaScannerConnection.scanFile(this, new String[] { newlyCreateImagePath}, null,
					new MediaScannerConnection.OnScanCompletedListener()
					{
						@Override
						public void onScanCompleted(String path, Uri uri)
						{
							Log.d("TXWQActivity", "Scanned " + path + ":");
							Log.d("TXWQActivity", "-> uri=" + uri);
						}
					});
		} catch (Exception e) {
			Log.d("TXWQActivity", "_SaveImageToGallery exception: " + e.getMessage());
			Log.d("TXWQActivity", Log.getStackTraceString(e));
		}
	}


		//剪切图片
	public void startPhotoCropping(Uri uri) {
		try {
			Uri outUri = Uri.fromFile(new File(Image_Save_Path));

			int aspectX = 0;
			int aspectY = 0;
			int outputX = 0;
			int outputY = 0;
			if (Is_Square_Cropping) {
				aspectX = 1;
				aspectY = 1;
				outputX = Image_Resolution;
				outputY = Image_Resolution;
			}

			// Set before launching, so the resume that follows the return from the cropper skips
			// the liveness probe.
			Is_Open_Cropping = true;
			CropImageIntentBuilder cropImage = new CropImageIntentBuilder(aspectX, aspectY, outputX, outputY, outUri);
			cropImage.setSourceImage(uri);

			// 设置裁剪区域边框颜色
			cropImage.setOutlineColor(0xFF03A9F4);

			// 设置输出格式
			cropImage.setOutputFormat(Bitmap.CompressFormat.JPEG.toString());

			// 是否开启人脸识别
			cropImage.setDoFaceDetection(false);

			try {
				startActivityForResult(cropImage.getIntent(this), 4);

			} catch (Exception e) {
				Log.d("TXWQActivity", "startPhotoCropping exception" + e.getMessage());
				Log.d("TXWQActivity", Log.getStackTraceString(e));
			}
		} catch (Exception e) {
			Log.d("TXWQActivity", "startPhotoCropping exception");
		}
	}
	/**
	 * Once Unity has answered before and no crop is open, this arms a 5000 ms timer and tells
	 * Unity to start its countdown. Unity is expected to reply through _ResponUnityLife, which
	 * cancels the timer. For example, a reply 1.2 s after resume stops the timer; no reply by 5 s
	 * runs RestartTXWQ on the timer's thread. onPause also cancels the timer.
	 */
	private void CheckUnityLife()
	{
		// 客户端保活 主动探测回显
		if(Unityhavestart && !Is_Open_Cropping) {
			Log.e("TXWQ", "TXWQ 检查Unity是否唤醒成功");
			if (UnityLifetimer != null) {
				UnityLifetimer.cancel();
			}
			UnityLifetimer = new Timer();
			TimerTask task = new TimerTask() {
				@Override
				public void run() {
					       
                       Log.e("TXWQ", "TXWQ Unity无回复 执行重启");
	        
                 RestartTXWQ();
				}
			};
			UnityLifetimer.schedule(task, 5000);
			// 通知倒计时
			UnityPlayer.UnitySendMessage("APPMainRoot", "LogCountDown", "");
		}
	}

	/**
	 * The first call also arms the probe for all later resumes by setting Unityhavestart.
	 */
	public void _ResponUnityLife()
	{
		Unityhavestart = true;
		if(UnityLifetimer != null)
		{
			UnityLifetimer.cancel();
		}
	}

	/**
	 * Launches the app's own entry activity in a fresh task, with CLEAR_TASK and NEW_TASK, then
	 * finishes and kills the current process, so Unity and all native state start from scratch.
	 */
	public void RestartTXWQ()
	{
		final Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
						| Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
		finish();
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	////////////////////////////////////////////////////////////
	// CloseTest
	////////////////////////////////////////////////////////////
	public void closeTest()
	{
	    RestartTXWQ();
	}



	////////////////////////////////////////////////////////////
	// GDTH5 ad begin
	/////////////////////////////////////////////////////////

	private String AdAPPID;
	private String GameAPPID;
	private String GameOpenID;
	private String Uid;
	private LoginType adLoginType;
	private boolean hasInit;
	private TangramRewardAD rewardAD;
	private boolean adLoaded;
	private boolean adCached;
	private boolean isVoluemOn;

	private String videoUnmetTipsText;
	private String videoShorterThanRewardTipsText;
	private String videoHasDoneTipsText;


	/**
	 * Must run before GetRewardAD, which reads the IDs and login type stored here. login_type 1
	 * selects WeiXin and 2 selects QQ; any other value is only logged and leaves adLoginType as it
	 * was, which is null before the first valid call. Always returns true.
	 */
	public boolean InitRewardAD(String ads_appid,int login_type ,String game_appid,String game_openid,String uid)
	{
		Log.i("InitRewardAD","TangramRewardADActivity InitTangramRewardAD init");
		if (login_type == 1)
			adLoginType = LoginType.WeiXin;
		else if(login_type == 2)
			adLoginType = LoginType.QQ;
		else
			Log.i("InitRewardAD","InitTangramRewardAD accountType error :  "+login_type);
		AdAPPID = ads_appid;
		GameAPPID = game_appid;
		GameOpenID = game_openid;
		Uid = uid;
		Log.i("InitRewardAD","InitTangramRewardAD InitTangramRewardAD AdAPPID: "+AdAPPID + " GameAPPID: "+ GameAPPID  + " GameOpenID: "  + GameOpenID );
		hasInit = true;
		TangramAdManager.getInstance().init(Instance, ads_appid, null);
		return hasInit;
	}
	/**
	 * Each call builds a new ad object that replaces the previous one in rewardAD and resets
	 * adLoaded and adCached. The load parameters combine the IDs from InitRewardAD with fixed
	 * pass-through values. The caller owns loading and showing the returned ad.
	 */
	public TangramRewardAD GetRewardAD(String posID, boolean voluemOn,TangramRewardADListener adListener)
	{
		Log.d("TXWQ", "TangramRewardADActivity  GetRewardAD posID:  " + posID + " voluemOn: " + voluemOn);
		isVoluemOn = voluemOn;
		rewardAD = new TangramRewardAD(Instance, AdAPPID, posID, adListener);
		rewardAD.setVideoVolumeOn(isVoluemOn);
		adLoaded = false;
		adCached = false;

		LoadAdParams loadAdParams = new LoadAdParams();
		loadAdParams.setLoginType(adLoginType);
		loadAdParams.setLoginAppId(GameAPPID);
		loadAdParams.setLoginOpenid(GameOpenID);
		loadAdParams.setFlowSourceId(10086);
		Map<String,Object> passThroughInfo = new HashMap<>();
		JSONArray jsonArray = new JSONArray();
		jsonArray.put("1");
		jsonArray.put("2");
		passThroughInfo.put("ecpm_level_request", jsonArray);
		passThroughInfo.put("puin", 11111);
		passThroughInfo.put("atid", 22222);
		loadAdParams.setPassThroughInfo(passThroughInfo);
		loadAdParams.setExperimentId(new String[]{"oldInterface"});
		loadAdParams.setExperimentType(1);

		loadAdParams.setUid(Uid);

		Map<String, Object> s2sExtInfo = new HashMap<>();
		s2sExtInfo.put("user_id", Uid);
		loadAdParams.setS2sExtInfo(s2sExtInfo);




		rewardAD.setLoadAdParams(loadAdParams);
		Log.d("TXWQ", "TangramRewardADActivity  GetRewardAD end ");



		return rewardAD;

	}

	/**
	 * The four values are static fields of ProductConfig, so they are shared by the whole process
	 * and stay set until changed again.
	 */
	public void SetGDTTestEnv(boolean is_test_ad_cgi_on,boolean is_test_control_server_on,boolean is_test_hippy_jsbundle_server_on,boolean is_test_hippy_template_server_on )
	{
		ProductConfig.testAdCgiOn = is_test_ad_cgi_on;
		ProductConfig.testControlServerOn = is_test_control_server_on;
		ProductConfig.testHippyJsBundleServerOn = is_test_hippy_jsbundle_server_on;
		ProductConfig.testHippyTemplateServerOn = is_test_hippy_template_server_on;
		Log.i("SetGDTTestEnv","testAdCgiOn: " + is_test_ad_cgi_on );
		Log.i("SetGDTTestEnv","testControlServerOn: " + is_test_control_server_on );
		Log.i("SetGDTTestEnv","testHippyJsBundleServerOn: " + is_test_hippy_jsbundle_server_on );
		Log.i("SetGDTTestEnv","testHippyTemplateServerOn: " + is_test_hippy_template_server_on );
	}

	/**
	 * 获取状态栏高度
	 */
	public int getStatusBarHeight() {
		int statusBarHeight = 0;
		try {
			int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
			if (resourceId > 0) {
				statusBarHeight = getResources().getDimensionPixelSize(resourceId);
			}
		} catch (Exception e) {
			Log.d("TXWQ", "getStatusBarHeight error: " + e.getMessage());
		}
		return statusBarHeight;
	}
	/**
	 * 获取导航栏高度，取不到 insets 时退回系统资源值
	 */
	public int getNavigationBarHeight() {
		int height = 0;
		try {
			View decorView = getWindow().getDecorView();
			WindowInsets windowInsets = decorView.getRootWindowInsets();
			if (windowInsets != null) {
				height = windowInsets.getStableInsetBottom();
			}
			if (height <= 0) {
				int resourceId = getResources().getIdentifier("navigation_bar_height", "dimen", "android");
				if (resourceId > 0) {
					height = getResources().getDimensionPixelSize(resourceId);
				}
			}
		} catch (Exception e) {
			Log.d("TXWQ", "getNavigationBarHeight error: " + e.getMessage());
		}
		Log.d("TXWQ", "getNavigationBarHeight = " + height);
		return height;
	}
	/**
	 * 获取安全区域（刘海屏/水滴屏），返回 [left, top, right, bottom]
	 */
	public int[] getSafeInsets() {
		int[] insets = {0, 0, 0, 0};
		try {
			View decorView = getWindow().getDecorView();
			WindowInsets windowInsets = decorView.getRootWindowInsets();
			if (windowInsets != null) {
				// 优先用 DisplayCutout（Android 9+）
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
					DisplayCutout cutout = windowInsets.getDisplayCutout();
					// Cutout values are used on any side. A cutout reporting no inset leaves all
					// four at 0, which hands over to the system-inset step.
					if (cutout != null) {
						insets[0] = cutout.getSafeInsetLeft();
						insets[1] = cutout.getSafeInsetTop();
						insets[2] = cutout.getSafeInsetRight();
						insets[3] = cutout.getSafeInsetBottom();
					}
				}
				// 兜底：用系统 insets
				if (insets[0] + insets[1] + insets[2] + insets[3] == 0) {
					insets[0] = windowInsets.getSystemWindowInsetLeft();
					insets[1] = windowInsets.getSystemWindowInsetTop();
					insets[2] = windowInsets.getSystemWindowInsetRight();
					insets[3] = windowInsets.getSystemWindowInsetBottom();
				}
			}
			// 补充：底部导航栏高度
			if (insets[3] <= 0) {
				int resourceId = getResources().getIdentifier("navigation_bar_height", "dimen", "android");
				if (resourceId > 0) {
					insets[3] = getResources().getDimensionPixelSize(resourceId);
				}
			}
		} catch (Exception e) {
			Log.d("TXWQ", "getSafeInsets error: " + e.getMessage());
		}
		return insets;
	}

	////////////////////////////////////////////////////////////
	// GDTH5 ad end
	////////////////////////////////////////////////////////////


	// ===== 沉浸式全面屏 =====

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			applyImmersiveFlags();
		}
	}

	/**
	 * Replaces the layout-only flags set in onCreate with a set that also hides the status and
	 * navigation bars.
	 */
	private void applyImmersiveFlags() {
		try {
			// 隐藏状态栏+导航栏 + 允许边到边渲染 + 沉浸式
			getWindow().getDecorView().setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_LAYOUT_STABLE
					| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
					| View.SYSTEM_UI_FLAG_FULLSCREEN
					| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
			Log.d("TXWQ", "applyImmersiveFlags done, SDK=" + Build.VERSION.SDK_INT);
		} catch (Exception e) {
			Log.d("TXWQ", "applyImmersiveFlags error: " + e.getMessage());
		}
	}

	// ===== 截图监听 =====

	private static String sUnityGameObjectName;
	/**
	 * 0 means the app has not saved an image; the gate in onChange then never applies.
	 */
	private static long sLastAppSaveTime = 0;
	private static final long APP_SAVE_GATE_MS = 5000;
	/**
	 * onChange runs on this thread's looper rather than the main thread.
	 */
	private HandlerThread mScreenShotHandlerThread;
	private ScreenShotContentObserver mScreenShotObserver;

	private void registerScreenShotObserver() {
		// A second start replaces the running observer and thread instead of leaking them.
		unregisterScreenShotObserver();
		try {
			mScreenShotHandlerThread = new HandlerThread("ScreenShotObserverThread");
			mScreenShotHandlerThread.start();
			mScreenShotObserver = new ScreenShotContentObserver(new Handler(mScreenShotHandlerThread.getLooper()));
			getContentResolver().registerContentObserver(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, mScreenShotObserver);
			Log.d("TXWQ", "ScreenShotObserver registered");
		} catch (Exception e) {
			Log.d("TXWQ", "registerScreenShotObserver error: " + e.getMessage());
		}
	}

	/**
	 * Does nothing for parts that are already null, so it can be called from onDestroy even if the
	 * observer was never started.
	 */
	private void unregisterScreenShotObserver() {
		try {
			if (mScreenShotObserver != null) {
				getContentResolver().unregisterContentObserver(mScreenShotObserver);
				mScreenShotObserver = null;
				Log.d("TXWQ", "ScreenShotObserver unregistered");
			}
			if (mScreenShotHandlerThread != null) {
				mScreenShotHandlerThread.quitSafely();
				mScreenShotHandlerThread = null;
			}
		} catch (Exception e) {
			Log.d("TXWQ", "unregisterScreenShotObserver error: " + e.getMessage());
		}
	}

	/**
	 * The name is stored even when there is no Instance, but in that case nothing is registered.
	 */
	public static void StartScreenShotObserver(String gameObjectName) {
		sUnityGameObjectName = gameObjectName;
		if (Instance != null) {
			Instance.registerScreenShotObserver();
		} else {
			Log.d("TXWQ", "StartScreenShotObserver: Instance is null, skip");
		}
	}

	public static void StopScreenShotObserver() {
		if (Instance != null) {
			Instance.unregisterScreenShotObserver();
		} else {
			Log.d("TXWQ", "StopScreenShotObserver: Instance is null, skip");
		}
	}

	/**
	 * Unity calls this just before saving an image itself. For example, a save at t=1000 ms hides
	 * a change at 3000 ms (2000 < 5000), while a change at 7000 ms is reported.
	 */
	public static void OnAppSaveImage() {
		sLastAppSaveTime = System.currentTimeMillis();
		Log.d("TXWQ", "ScreenShotObserver: app save gate set");
	}

	/**
	 * Watches the external images table and its descendants, so any insert, update or delete there
	 * fires onChange, not only screenshots. Each notification outside the gate sends one message,
	 * with no de-duplication.
	 */
	private class ScreenShotContentObserver extends ContentObserver {
		public ScreenShotContentObserver(Handler handler) {
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange, Uri uri) {
			Log.d("TXWQ", "ScreenShotObserver.onChange fired, uri=" + uri);
			long now = System.currentTimeMillis();
			// 应用自己保存图片后的短时间内不视为截图
			if (sLastAppSaveTime > 0 && (now - sLastAppSaveTime) < APP_SAVE_GATE_MS) {
				Log.d("TXWQ", "ScreenShotObserver.onChange: app save gate active, skip");
				return;
			}
			Log.d("TXWQ", "ScreenShotObserver: detected, posting UnitySendMessage to main thread");
			// The name is copied now, so a later StartScreenShotObserver call does not change a
			// message that has already been posted.
			final String goName = sUnityGameObjectName;
			// The message is posted to the main looper so that UnitySendMessage is not called from
			// the observer's handler thread.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					UnityPlayer.UnitySendMessage(goName, "OnScreenShotDetected", "");
					Log.d("TXWQ", "ScreenShotObserver: UnitySendMessage to '" + goName + "', method='OnScreenShotDetected'");
				}
			});
		}
	}

}
