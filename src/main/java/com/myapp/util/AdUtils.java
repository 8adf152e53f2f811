package com.myapp.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.myapp.AdConfigManager;
import com.myapp.network.ApiService;
import com.yinli.sspad.sdk.YLAdSdk;
import com.yinli.sspad.sdk.bean.AdInfo;
import com.yinli.sspad.sdk.listener.YLAdLoadAdapter;

import java.util.HashMap;
import java.util.UUID;

/**
 * 广告工具类
 * 用于集中管理和处理不同页面显示插屏广告的逻辑
 */
public class AdUtils {
    // 记录上次显示插屏广告时间的SharedPreferences文件名
    private static final String PREF_NAME = "ad_utils_pref";
    
    // 各页面类型的键名
    private static final String KEY_LAST_INTERSTITIAL_TIME_HOME = "last_interstitial_time_home";
    /**
     * Each page type keeps its own timestamp, so showing on one page does not throttle the other.
     */
    private static final String KEY_LAST_INTERSTITIAL_TIME_FILE_DETAIL = "last_interstitial_time_file_detail";
    
    // 广告频率控制时间间隔 (5分钟)
    private static final long INTERSTITIAL_INTERVAL = 5 * 60 * 1000;
    private static final String TAG = "AdUtils";
    
    /**
     * 页面类型枚举，区分不同页面的插屏广告
     */
    public enum PageType {
        HOME,          // 主页
        FILE_DETAIL    // 文件详情页
    }
    
    /**
     * 显示插屏广告（如果在允许的时间间隔内）
     * @param activity 当前活动
     * @param pageType 页面类型，用于区分不同页面的广告频率
     */
    public static void showInterstitialAd(final Activity activity, PageType pageType) {
        if (activity == null) {
            Log.e(TAG, "showInterstitialAd: Activity is null");
            return;
        }
        
        // 根据广告配置判断是否开启插屏广告
        AdConfigManager adManager = AdConfigManager.getInstance();
        boolean isInterstitialEnabled = adManager.isInterstitialEnabled();
        
        if (!isInterstitialEnabled) {
            Log.d(TAG, "插屏广告已禁用");
            return;
        }
        
        // 检查广告频率控制
        if (!canShowInterstitialAd(activity, pageType)) {
            Log.d(TAG, pageType.name() + " 插屏广告频率控制，暂时不展示");
            return;
        }
        
        // 获取插屏广告位ID
        final String slotId = adManager.getInterstitialSlotId();
        if (slotId == null || slotId.isEmpty()) {
            Log.e(TAG, "插屏广告Slot ID为空");
            return;
        }

        // One id ties request_start with every later event of this load.
        final String requestId = UUID.randomUUID().toString();
        // 异步获取的日志token，后续事件上报时附带
        final String[] adTokenHolder = new String[1];

        java.util.HashMap<String, Object> reqStart = new java.util.HashMap<>();
        reqStart.put("request_id", requestId);
        reqStart.put("event", "request_start");
        reqStart.put("ad_type", "interstitial");
        reqStart.put("slot_id", slotId);
        reqStart.put("page_type", pageType.name());

        // Fire-and-forget; failure is ignored and the ad still loads.
        ApiService.getInstance().postAdLogWithToken(reqStart, new ApiService.ApiCallback<String>() {
            @Override
            public void onSuccess(String data) {
                // Blank responses leave the token null so no empty token is attached.
                if (data != null && !data.trim().isEmpty()) {
                    adTokenHolder[0] = data;
                }
            }

            @Override
            public void onError(String message) {
            }
        });
        
        // 加载插屏广告
        Log.d(TAG, pageType.name() + " 开始加载插屏广告，Slot ID: " + slotId);
        YLAdSdk.loadInteractionAd(activity, slotId,
                new YLAdLoadAdapter() {
                    // 广告展示回调
                    @Override
                    public void onAdShow(AdInfo adInfo) {
                        super.onAdShow(adInfo);
                        Log.d(TAG, pageType.name() + " 插屏广告展示成功");
                        
                        java.util.HashMap<String, Object> payload = new java.util.HashMap<>();
                        payload.put("request_id", requestId);
                        payload.put("event", "show");
                        payload.put("ad_type", "interstitial");
                        payload.put("slot_id", slotId);
                        payload.put("page_type", pageType.name());
                        String token = adTokenHolder[0];
                        if (token != null) {
                            payload.put("token", token);
                        }
                        // Null adInfo gives a null ad_info entry rather than skipping the key.
                        String adInfoStr = safeAdInfo(adInfo);
                        payload.put("ad_info", adInfoStr);
                        ApiService.getInstance().postAdLog(payload, null);
                        // 更新最后显示时间
                        updateLastInterstitialTime(activity, pageType);
                    }
                    
                    @Override
                    public void onAdClick(AdInfo adInfo) {
                        super.onAdClick(adInfo);
                        Log.d(TAG, pageType.name() + " 插屏广告点击");
                        
                        java.util.HashMap<String, Object> payload = new java.util.HashMap<>();
                        payload.put("request_id", requestId);
                        payload.put("event", "click");
                        payload.put("ad_type", "interstitial");
                        payload.put("slot_id", slotId);
                        payload.put("page_type", pageType.name());
                        String token = adTokenHolder[0];
                        if (token != null) {
                            payload.put("token", token);
                        }
                        String adInfoStr = safeAdInfo(adInfo);
                        payload.put("ad_info", adInfoStr);
                        ApiService.getInstance().postAdLog(payload, null);
                    }
                    
                    @Override
                    public void onError(int code, String msg) {
                        super.onError(code, msg);
                        Log.e(TAG, pageType.name() + " 插屏广告加载失败: 错误码=" + code + ", 错误信息=" + msg);

                        java.util.HashMap<String, Object> payload = new java.util.HashMap<>();
                        payload.put("request_id", requestId);
                        payload.put("event", "error");
                        payload.put("ad_type", "interstitial");
                        payload.put("slot_id", slotId);
                        payload.put("page_type", pageType.name());
                        String token = adTokenHolder[0];
                        if (token != null) {
                            payload.put("token", token);
                        }
                        payload.put("error_code", code);
                        payload.put("error_msg", msg);
                        ApiService.getInstance().postAdLog(payload, null);
                    }
                    
                    @Override
                    public void onAdClose(AdInfo adInfo) {
                        super.onAdClose(adInfo);
                        Log.d(TAG, pageType.name() + " 插屏广告关闭");
                        
                        java.util.HashMap<String, Object> payload = new java.util.HashMap<>();
                        payload.put("request_id", requestId);
                        payload.put("event", "close");
                        payload.put("ad_type", "interstitial");
                        payload.put("slot_id", slotId);
                        payload.put("page_type", pageType.name());
                        String token = adTokenHolder[0];
                        if (token != null) {
                            payload.put("token", token);
                        }
                        String adInfoStr = safeAdInfo(adInfo);
                        payload.put("ad_info", adInfoStr);
                        ApiService.getInstance().postAdLog(payload, null);
                    }
                });
    }

    private static String safeAdInfo(AdInfo adInfo) {
        if (adInfo == null) {
            return null;
        }
        try {
            // Catches exceptions thrown by adInfo's toString so logging never breaks the ad
            // callback.
            return String.valueOf(adInfo);
        } catch (Exception e) {
            return "<ad_info_unavailable>";
        }
    }
    
    /**
     * 检查是否可以显示插屏广告（距离上次显示已超过指定时间间隔）
     */
    private static boolean canShowInterstitialAd(Context context, PageType pageType) {
        SharedPreferences sp = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // Missing key reads as 0, so the first call on a page always passes.
        long lastTime = sp.getLong(getTimeKeyByPageType(pageType), 0);
        long currentTime = System.currentTimeMillis();
        
        // If the clock moves back before the stored time the difference is negative and ads stay
        // blocked until it catches up.
        return (currentTime - lastTime) >= INTERSTITIAL_INTERVAL;
    }
    
    /**
     * 更新最后显示插屏广告的时间
     */
    private static void updateLastInterstitialTime(Context context, PageType pageType) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit();
        editor.putLong(getTimeKeyByPageType(pageType), System.currentTimeMillis());
        // apply writes asynchronously; the value is visible in-process at once.
        editor.apply();
    }
    
    /**
     * 根据页面类型获取对应的时间键名
     */
    private static String getTimeKeyByPageType(PageType pageType) {
        switch (pageType) {
            case FILE_DETAIL:
                return KEY_LAST_INTERSTITIAL_TIME_FILE_DETAIL;
            case HOME:
            // Any future enum value shares the home timestamp until given its own key.
            default:
                return KEY_LAST_INTERSTITIAL_TIME_HOME;
        }
    }
}
