/*
 * Loads native ads through the ad SDK, caches each returned ad under its aid, and reports each
 * load result both to a caller-supplied callback and to a Unity object through UnitySendMessage.
 * initAdManager must run first: it stores the login values, creates the SDK manager with this
 * object as its listener, and builds the request parameters that every later loadData call reuses.
 * The SDK answers a load with onADLoaded or onNoAD, which clear the loading flag, fill the cache
 * or leave it alone, and turn the first ad into a JSON string. Cached ads are destroyed when
 * replaced under the same aid, when cleared by aid or all at once, and on destroy, and every clear
 * runs on the main thread.
 */
package com.qq.e.union.demo;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.qq.e.comm.constants.LoadAdParams;
import com.qq.e.comm.constants.LoginType;
import com.qq.e.comm.util.AdError;
import com.qq.e.tg.nativ.NativeADUnifiedListener;
import com.qq.e.tg.nativ.NativeUnifiedAD;
import com.qq.e.tg.nativ.NativeUnifiedADData;
import com.qq.e.tg.nativ.NativeUnifiedParams;
import com.unity3d.player.UnityPlayer;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * NativeAdModel - 广告数据模型层
 * 职责：管理 NativeUnifiedAD 的初始化、数据加载、状态维护和数据提供。
 * 所有多个广告数据（aid -> NativeUnifiedADData）的管理都在这里。
 */
public class NativeAdModel implements NativeADUnifiedListener {
    private static final String TAG = "NativeAd";
    /**
     * Number of ads requested per loadData call; onADLoaded still loops over the whole returned
     * list, but only the first entry's JSON is reported.
     */
    private static final int AD_COUNT = 1;

    // 多 ad 数据缓存：aid -> NativeUnifiedADData
    private final Map<String, NativeUnifiedADData> mAdDataMap = new HashMap<>();

    /**
     * Null until initAdManager runs and again after destroy; loadData checks it and reports a
     * failure instead of loading.
     */
    private NativeUnifiedAD mAdManager;
    /**
     * Holds the callback of the latest loadData call, so a newer call redirects the results of any
     * earlier request still pending.
     */
    private AdCallback mCallback;
    /**
     * True from loadData until the SDK answers with onADLoaded or onNoAD, or until destroy resets
     * it.
     */
    private boolean mLoadingAd = false;
    private boolean mPreloadVideo = false;
    /**
     * Copied in initAdManager before buildDefaultLoadParams reads them; because mLoadParams is
     * built only once, later changes to these fields would not reach the request.
     */
    private String GameAPPID;
    private String GameOpenID;
    private int GameLoginType;
    /**
     * Built once per initAdManager and passed unchanged to every load request.
     */
    private LoadAdParams mLoadParams;

    /**
     * 回调接口，用于通知广告加载结果
     */
    public interface AdCallback {
        void onAdLoaded(String adDataJson);
        void onAdLoadFailed(String error);
    }

    /**
     * 初始化 AdManager
     */
    public void initAdManager(Context context, String posId, String appId, String GameOpenID, int GameLoginType, int minDuration, int maxDuration) {
        // These assignments must come before buildDefaultLoadParams below, which reads them into
        // the login fields of the request parameters.
        this.GameAPPID = appId;
        this.GameOpenID = GameOpenID;
        this.GameLoginType = GameLoginType;
        NativeUnifiedParams unifiedParams = new NativeUnifiedParams();
        // The SDK gets the context and this listener only through weak references, so this model
        // has to stay strongly referenced elsewhere or the listener can be garbage collected.
        unifiedParams.setWeakContext(new WeakReference<>(context));
        unifiedParams.setAppId(appId);
        unifiedParams.setPosId(posId);
        unifiedParams.setWeakNativeListener(new WeakReference<>(this));
        mAdManager = new NativeUnifiedAD(unifiedParams);
        mAdManager.setMinVideoDuration(minDuration);
        mAdManager.setMaxVideoDuration(maxDuration);
        mAdManager.setVideoPlayPolicy(1);
        mAdManager.setVideoADContainerRender(1);
        // 构建默认 LoadAdParams
        mLoadParams = buildDefaultLoadParams();
        Log.d(TAG, "initAdManager: posId=" + posId + ", appId=" + appId);
    }

    /**
     * 加载广告
     * <p>
     * 注意：调用此方法前必须先调用 {@link #initAdManager(Context, String, String, String, int, int, int)} 初始化。
     * 如果 {@link #mAdManager} 为 null（未初始化），内部会拦截并通过回调返回错误，不执行加载。
     *
     * @param preloadVideo 是否预加载视频
     * @param callback     回调接口
     */
    public void loadData(boolean preloadVideo, AdCallback callback) {
        // Without a manager the call only reports failure; mCallback and the loading flag are left
        // untouched, and with a null callback the failure goes unreported.
        if (mAdManager == null) {
            // AdManager 未初始化，拦截加载并通过回调通知调用方
            if (callback != null) {
                callback.onAdLoadFailed("AdManager not initialized. Call initAdManager first.");
            }
            return;
        }
        // Set before the request is sent so the listener methods find this callback even if the
        // SDK answers during the loadData call itself.
        mCallback = callback;
        mPreloadVideo = preloadVideo;
        mLoadingAd = true;
        Log.d(TAG, "[loadData] GameAPPID=" + GameAPPID + ", GameOpenID=" + GameOpenID + ", GameLoginType=" + GameLoginType + ", mLoadParams=" + (mLoadParams != null ? mLoadParams.toString() : "null"));
        mAdManager.loadData(AD_COUNT, mLoadParams);
    }

    /**
     * 获取广告数据（取第一个，保持向后兼容）
     */
    @Deprecated
    public NativeUnifiedADData getAdData() {
        // HashMap iteration order is unspecified, so with several aids cached this returns
        // whichever ad the map yields first, not necessarily the earliest loaded.
        return mAdDataMap.isEmpty() ? null : mAdDataMap.values().iterator().next();
    }

    /**
     * 根据 aid 获取广告数据
     */
    public NativeUnifiedADData getAdData(String aid) {
        // A null or empty aid returns null without touching the map.
        if (aid == null || aid.isEmpty()) {
            return null;
        }
        return mAdDataMap.get(aid);
    }

    /**
     * 获取当前已加载的所有广告 aid 集合
     */
    public Set<String> getLoadedAdAids() {
        // This is the map's live key view: it reflects later loads and clears, and removing a key
        // through it drops the ad from the cache without destroying it.
        return mAdDataMap.keySet();
    }

    /**
     * 广告加载中状态
     */
    public boolean isLoading() {
        return mLoadingAd;
    }

    /**
     * 获取是否预加载视频
     */
    public boolean isPreloadVideo() {
        return mPreloadVideo;
    }

    public LoadAdParams getLoadParams() {
        return mLoadParams;
    }

    public void destroy() {
        // ClearAllAD may only queue the clear on the main thread, while the manager, callback and
        // flag are reset at once; after this, loadData reports the not-initialized error until
        // initAdManager runs again.
        ClearAllAD();
        mAdManager = null;
        mCallback = null;
        mLoadingAd = false;
    }

    /**
     * Shared by all instances to post cache clears onto the main looper.
     */
    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    /**
     * 清除所有广告数据
     * 确保在UI线程执行，避免与请求线程并发冲突
     */
    public void ClearAllAD() {
        // On the main thread the clear finishes before returning; from any other thread it is only
        // queued, so the cache may still hold ads when this method returns.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            doClearAllAD();
        } else {
            Log.d(TAG, "ClearAllAD called from non-UI thread, posting to main");
            sMainHandler.post(this::doClearAllAD);
        }
    }

    private void doClearAllAD() {
        // 先销毁所有广告，再清空缓存
        for (NativeUnifiedADData ad : mAdDataMap.values()) {
            if (ad != null) {
                ad.destroy();
            }
        }
        Log.d(TAG, "ClearAllAD");
        mAdDataMap.clear();
    }

    /**
     * 清除指定 aid 的广告数据
     * 确保在UI线程执行，避免与请求线程并发冲突
     *
     * @param aid 要清除的广告 aid
     */
    public void ClearAD(String aid) {
        // A null or empty aid is ignored; any other aid follows the same thread rule as
        // ClearAllAD.
        if (aid == null || aid.isEmpty()) {
            return;
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            doClearAD(aid);
        } else {
            sMainHandler.post(() -> doClearAD(aid));
        }
    }

    private void doClearAD(String aid) {
        Log.d(TAG, "ClearAD aid " + aid);
        // Removing first and destroying only a found entry makes an unknown aid a no-op.
        NativeUnifiedADData data = mAdDataMap.remove(aid);
        if (data != null) {
            data.destroy();
        }
    }

    // ==================== NativeADUnifiedListener 实现 ====================

    @Override
    public void onADLoaded(List<NativeUnifiedADData> adList) {
        // Cleared before the list is checked so isLoading turns false even when the load yields
        // nothing.
        mLoadingAd = false;
        if (adList != null && adList.size() > 0) {
            for (NativeUnifiedADData ad : adList) {
                if (ad != null) {
                    // A null aid is stored under the HashMap null key, which getAdData(String)
                    // never looks up because it rejects null.
                    String aid = ad.getAid();
                    // 如果已存在同 aid 的旧广告，先销毁
                    NativeUnifiedADData oldAd = mAdDataMap.get(aid);
                    // An ad already cached under this aid is destroyed only when it is a different
                    // object, so a re-delivered identical object stays alive before put overwrites
                    // the entry.
                    if (oldAd != null && oldAd != ad) {
                        oldAd.destroy();
                    }
                    mAdDataMap.put(aid, ad);
                    Log.d(TAG, "Ad loaded: aid=" + aid
                            + ", AppName=" + ad.getAppName()
                            + ", CorporateImageName=" + ad.getCorporateImageName());
                }
            }
            // 返回第一个ad的基础DTO
            NativeUnifiedADData firstAd = adList.get(0);
            // Only the first list entry is serialized; with AD_COUNT at 1 it is the single ad
            // requested.
            String dto = buildAdDataDto(firstAd);
            if (mCallback != null) {
                mCallback.onAdLoaded(dto);
            }
            // 直接通过 UnitySendMessage 通知 Unity
            notifyUnity("OnAdLoaded", dto);
        } else {
            // A null or empty list counts as a failure and is reported through both channels with
            // the same message.
            if (mCallback != null) {
                mCallback.onAdLoadFailed("Ad list is empty");
            }
            notifyUnity("OnLoadFailed", "Ad list is empty");
        }
    }

    @Override
    public void onNoAD(AdError error) {
        mLoadingAd = false;
        // Example: an error with code 1 and message x becomes "ErrorCode:1 Msg:x", the same text
        // sent to the callback and to Unity's OnLoadFailed.
        String msg = "ErrorCode:" + error.getErrorCode() + " Msg:" + error.getErrorMsg();
        Log.d(TAG, "onNoAd: " + msg);
        if (mCallback != null) {
            mCallback.onAdLoadFailed(msg);
        }
        notifyUnity("OnLoadFailed", msg);
    }

    /**
     * 构建广告数据 JSON DTO 字符串
     */
    public static String buildAdDataDto(NativeUnifiedADData ad) {
        // Every string field falls back to "" when the SDK returns null, so each of those keys
        // holds a string; numeric and boolean fields are copied as returned.
        JSONObject dto = new JSONObject();
        try {
            // 媒体和广告标识
            dto.put("aid", ad.getAid() != null ? ad.getAid() : "");
            // 基本信息
            dto.put("title", ad.getTitle() != null ? ad.getTitle() : "");
            dto.put("desc", ad.getDesc() != null ? ad.getDesc() : "");
            // 图片资源
            dto.put("iconUrl", ad.getIconUrl() != null ? ad.getIconUrl() : "");
            dto.put("imgUrl", ad.getImgUrl() != null ? ad.getImgUrl() : "");
            // 应用信息
            dto.put("appName", ad.getAppName() != null ? ad.getAppName() : "");
            // 广告类型
            dto.put("adPatternType", ad.getAdPatternType());
            dto.put("isAppAd", ad.isAppAd());
            // getAppStatus is called only for app ads; every other ad gets -1.
            dto.put("appStatus", ad.isAppAd() ? ad.getAppStatus() : -1);
            // 按钮信息
            dto.put("buttonText", ad.getButtonTxt() != null ? ad.getButtonTxt() : "");
            dto.put("leftButtonText", ad.getLeftButtonText() != null ? ad.getLeftButtonText() : "");
            // 视频相关
            dto.put("videoDuration", ad.getVideoDuration());
            // eCPM 信息
            dto.put("ecpm", ad.getECPM());
            dto.put("ecpmLevel", ad.getECPMLevel() != null ? ad.getECPMLevel() : "");
            // 特殊广告标记
            dto.put("isWeChatCanvasAd", ad.isWeChatCanvasAd());
            dto.put("progress", ad.getProgress());
            // 图片尺寸
            dto.put("pictureWidth", ad.getPictureWidth());
            dto.put("pictureHeight", ad.getPictureHeight());
            // 互动广告
            dto.put("isInteractiveAd", ad.getIsInteractiveAd());
            // 视频素材
            dto.put("videoMaterialUrl", ad.getVideoMaterialUrl() != null ? ad.getVideoMaterialUrl() : "");
            // 多图素材列表（只取URL）
            if (ad.getImgList() != null) {
                JSONArray imgArray = new JSONArray();
                for (String imgUrl : ad.getImgList()) {
                    imgArray.put(imgUrl != null ? imgUrl : "");
                }
                dto.put("imgList", imgArray);
            }
        } catch (JSONException e) {
            // A JSON error is only printed; keys added before it remain and the partial object is
            // still returned as a string.
            e.printStackTrace();
        }
        return dto.toString();
    }

    /**
     * 构建默认的 LoadAdParams，用于演示 SDK 各 API 的用法。
     */
    private LoadAdParams buildDefaultLoadParams() {
        // Every option gets a fixed demo value except the login app id, openid and login type,
        // which come from the fields set in initAdManager.
        LoadAdParams loadAdParams = new LoadAdParams();

        // ==================== 实验相关 ====================

        // 实验ID列表
        loadAdParams.setExperimentId(new String[]{"expId1", "expId2"});

        // 实验类型
        loadAdParams.setExperimentType(1);

        // ==================== 流量标识 ====================

        // 流量标识前缀
        loadAdParams.setReqSource("tangramsdk");

        // 流量标识后缀
        loadAdParams.setStrSourceFrom("tangramSDKAndDemo");

        // ==================== 用户信息 ====================

        // 用户类型
        loadAdParams.setUserType(99);

        // 用户标识
        loadAdParams.setUid("test123");

        // 登录授权应用ID
        loadAdParams.setLoginAppId(GameAPPID);

        // 登录授权openid
        loadAdParams.setLoginOpenid(GameOpenID);

        // LoginType 映射：GameLoginType int（1=微信, 2=QQ）→ LoginType 枚举
        LoginType loginType;
        // Example: GameLoginType 2 selects the second named type; any value other than 1 or 2,
        // such as 0, selects LoginType.Unknow.
        if (GameLoginType == 1) {
            loginType = LoginType.WeiXin;
        } else if (GameLoginType == 2) {
            loginType = LoginType.QQ;
        } else {
            loginType = LoginType.Unknow;
        }
        loadAdParams.setLoginType(loginType);

        Log.d(TAG, "[buildDefaultLoadParams] setLoginAppId=" + GameAPPID + ", setLoginOpenid=" + GameOpenID + ", setLoginType=" + GameLoginType);

        // ==================== 根级透传参数 ====================
        Map<String, Object> rootPassThrough = new HashMap<>();
        rootPassThrough.put("medium_app_version_id", 111);
        rootPassThrough.put("medium_app_version_id_string", "1.1.1.1");
        loadAdParams.setRootPassThrough(rootPassThrough);

        // ==================== 透传信息 ====================

        Map<String, Object> card = new HashMap<>();
        // The passthrough card holds a JSONArray of level strings and a boolean, and the whole map
        // is handed to the SDK as built.
        JSONArray ecpmLevelRequest = new JSONArray();
        ecpmLevelRequest.put("1");
        ecpmLevelRequest.put("2");
        card.put("ecpm_level_request", ecpmLevelRequest);
        card.put("support_login",true);
        loadAdParams.setPassThroughInfo(card);
        //   ecpm_level_request 请求的 ECPM 档位
        //   support_login 是否支持登录态

        // 屏蔽广告的应用包名列表
        loadAdParams.setApkNames(new String[]{"com.xunmeng.pinduoduo",
                "com.smile.gifmaker",
                "com.jingdong.app.mall"});

        // 附加用户类型列表
        loadAdParams.setUserTypeList(new int[]{300103});

        return loadAdParams;
    }

    /**
     * 直接通过 UnitySendMessage 通知 Unity
     */
    private void notifyUnity(String methodName, String message) {
        // Exceptions from UnitySendMessage are logged and swallowed, so the listener method that
        // called this still returns normally.
        try {
            Log.d(TAG, "notifyUnity  " + methodName + " " + message);
            // Each message goes to the Unity object named NativeADHelper, with the given method
            // name and the message string as its argument.
            UnityPlayer.UnitySendMessage("NativeADHelper", methodName, message);
        } catch (Exception e) {
            Log.e(TAG, "notifyUnity failed: " + e.getMessage());
        }
    }
}
