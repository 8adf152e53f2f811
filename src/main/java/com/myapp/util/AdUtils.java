/*
 * Shows interstitial and rewarded ads through YLAdSdk and reports each stage of each ad to the
 * backend via ApiService. An interstitial must pass three gates in order before it loads: the
 * remote enable switch, a per-page five-minute cooldown kept in SharedPreferences, and a non-empty
 * slot id. The cooldown timestamp is written only when an ad is actually shown. Each request gets
 * a random request_id that all its log events share, and a token fetched asynchronously at request
 * start is attached to later events if it has arrived by then. For rewarded ads, onReward records
 * the verification result and onAdClose acts on it.
 */
package com.myapp.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

import com.myapp.AdConfigManager;
import com.myapp.network.ApiService;
import com.yinli.sspad.sdk.YLAdSdk;
import com.yinli.sspad.sdk.bean.AdInfo;
import com.yinli.sspad.sdk.listener.YLAdLoadAdapter;
import com.yinli.sspad.sdk.listener.YLRewardAdAdapter;

import java.util.HashMap;
import java.util.Map;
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
     * Separate keys let the home page and the detail page each run their own cooldown, so showing
     * an ad on one does not delay the other.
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
        // Returns before preference access and the SDK load, both of which dereference the
        // activity.
        if (activity == null) {
            Log.e(TAG, "showInterstitialAd: Activity is null");
            return;
        }
        
        // 根据广告配置判断是否开启插屏广告
        AdConfigManager adManager = AdConfigManager.getInstance();
        
        // The enable check runs first, so a disabled placement never reads preferences or logs a
        // request.
        if (!adManager.isInterstitialEnabled()) {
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
        // Stopping here means no request_start event is logged when the slot is missing.
        if (slotId == null || slotId.isEmpty()) {
            Log.e(TAG, "插屏广告Slot ID为空");
            return;
        }

        // One id per call links the request_start, show, click, error and close events of the same
        // load on the backend.
        final String requestId = UUID.randomUUID().toString();
        // 异步获取的日志token，后续事件上报时附带
        final String[] adTokenHolder = new String[1];

        HashMap<String, Object> reqStart = new HashMap<>();
        reqStart.put("request_id", requestId);
        reqStart.put("event", "request_start");
        reqStart.put("ad_type", "interstitial");
        reqStart.put("slot_id", slotId);
        reqStart.put("page_type", pageType.name());

        // A failed or blank token response leaves the holder null; later events are still sent,
        // just without a token field.
        ApiService.getInstance().postAdLogWithToken(reqStart, new ApiService.ApiCallback<String>() {
            @Override
            public void onSuccess(String data) {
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
        // Loading starts immediately without waiting for the token, so an early show or error
        // event may go out without one.
        YLAdSdk.loadInteractionAd(activity, slotId,
                new YLAdLoadAdapter() {
                    // 广告展示回调
                    @Override
                    public void onAdShow(AdInfo adInfo) {
                        super.onAdShow(adInfo);
                        Log.d(TAG, pageType.name() + " 插屏广告展示成功");
                        
                        // Logs first and then starts the cooldown, so any display that fires this
                        // callback counts toward the interval even if the log post fails.
                        HashMap<String, Object> payload = new HashMap<>();
                        payload.put("request_id", requestId);
                        payload.put("event", "show");
                        payload.put("ad_type", "interstitial");
                        payload.put("slot_id", slotId);
                        payload.put("page_type", pageType.name());
                        String token = adTokenHolder[0];
                        if (token != null) {
                            payload.put("token", token);
                        }
                        // ad_info is the SDK object's string form, or null when the SDK passes
                        // none; see safeAdInfo.
                        payload.put("ad_info", safeAdInfo(adInfo));
                        ApiService.getInstance().postAdLog(payload, null);
                        // 更新最后显示时间
                        updateLastInterstitialTime(activity, pageType);
                    }
                    
                    @Override
                    public void onAdClick(AdInfo adInfo) {
                        super.onAdClick(adInfo);
                        Log.d(TAG, pageType.name() + " 插屏广告点击");
                        
                        HashMap<String, Object> payload = new HashMap<>();
                        payload.put("request_id", requestId);
                        payload.put("event", "click");
                        payload.put("ad_type", "interstitial");
                        payload.put("slot_id", slotId);
                        payload.put("page_type", pageType.name());
                        String token = adTokenHolder[0];
                        if (token != null) {
                            payload.put("token", token);
                        }
                        payload.put("ad_info", safeAdInfo(adInfo));
                        ApiService.getInstance().postAdLog(payload, null);
                    }
                    
                    // Errors do not touch the timestamp, so a failed load does not start a new
                    // cooldown; the payload carries the SDK code and message instead of ad_info.
                    @Override
                    public void onError(int code, String msg) {
                        super.onError(code, msg);
                        Log.e(TAG, pageType.name() + " 插屏广告加载失败: 错误码=" + code + ", 错误信息=" + msg);

                        HashMap<String, Object> payload = new HashMap<>();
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
                        // Closing does not update the cooldown either; only onAdShow does.
                        super.onAdClose(adInfo);
                        Log.d(TAG, pageType.name() + " 插屏广告关闭");
                        
                        HashMap<String, Object> payload = new HashMap<>();
                        payload.put("request_id", requestId);
                        payload.put("event", "close");
                        payload.put("ad_type", "interstitial");
                        payload.put("slot_id", slotId);
                        payload.put("page_type", pageType.name());
                        String token = adTokenHolder[0];
                        if (token != null) {
                            payload.put("token", token);
                        }
                        payload.put("ad_info", safeAdInfo(adInfo));
                        ApiService.getInstance().postAdLog(payload, null);
                    }
                });
    }

    /**
     * 显示激励广告。onReward 给出 true 之后 onAdClose 触发时才执行 onRewarded；出错或未满足激励条件时提示。
     * @param linkUrl 激励后要打开的地址，随广告事件一起上报
     */
    public static void showRewardAd(final Activity currentActivity, final String linkUrl, final Runnable onRewarded) {
        // Unlike showInterstitialAd, this path has no null-activity, enable-switch or empty-slot
        // check, and the slot id goes to the SDK exactly as AdConfigManager returns it.
        final String requestId = UUID.randomUUID().toString();
        final String slotId = AdConfigManager.getInstance().getRewardSlotId();
        final String[] adTokenHolder = new String[1];
        HashMap<String, Object> requestStart = new HashMap<>();
        requestStart.put("request_id", requestId);
        requestStart.put("event", "request_start");
        requestStart.put("ad_type", "reward");
        requestStart.put("slot_id", slotId);
        requestStart.put("link_url", linkUrl);
        // The same requestStart map is posted here to obtain a token and again through
        // postAdLogWithDebug below, so the backend receives two request_start submissions per
        // call.
        ApiService.getInstance().postAdLogWithToken(requestStart, new ApiService.ApiCallback<String>() {
            @Override
            public void onSuccess(String token) {
                if (token != null && !token.trim().isEmpty()) {
                    adTokenHolder[0] = token;
                }
            }
            @Override
            public void onError(String message) {}
        });
        
        postAdLogWithDebug(requestStart, "request_start");
        
        try {
            // Written by onReward and read in onAdClose; the array lets both callbacks share one
            // mutable flag.
            final boolean[] rewardVerified = new boolean[]{false};
            
            Toast.makeText(currentActivity, "正在加载广告...\n请完整观看广告后才能使用", Toast.LENGTH_SHORT).show();
            
            // 使用配置的激励广告Slot ID
            YLAdSdk.loadRewardAd(
                currentActivity,
                slotId,
                new YLRewardAdAdapter() {
                    @Override
                    public void onReward(AdInfo adInfo, boolean result, Map<String, Object> customData) {
                        // The verification result is reported twice: as a generic reward log event
                        // and through postRewardResult, both with the token if it has arrived by
                        // now. The close and error events below carry no token.
                        HashMap<String, Object> event = new HashMap<>();
                        event.put("request_id", requestId);
                        event.put("event", "reward");
                        event.put("ad_type", "reward");
                        event.put("slot_id", slotId);
                        event.put("link_url", linkUrl);
                        event.put("reward_verify", result);
                        event.put("extra_info", customData);
                        String tk = adTokenHolder[0];
                        if (tk != null) {
                            event.put("token", tk);
                        }
                        postAdLogWithDebug(event, "reward");
                        // The third argument is passed as null. The callback only logs, so a
                        // failed report does not change what happens at close.
                        ApiService.getInstance().postRewardResult(
                            requestId,
                            slotId,
                            null,
                            result,
                            customData,
                            adTokenHolder[0],
                            new ApiService.ApiCallback<Void>() {
                                @Override
                                public void onSuccess(Void data) {
                                    Log.d(TAG, "激励结果上报成功 request_id=" + requestId + ", reward_verify=" + result);
                                }
                                @Override
                                public void onError(String message) {
                                    Log.e(TAG, "激励结果上报失败 request_id=" + requestId + ": " + message);
                                }
                            }
                        );
                        // If onReward fires more than once, the last result decides the outcome at
                        // close.
                        rewardVerified[0] = result;
                    }
                    
                    // Worked cases: onReward(true) followed by a close shows a success toast and
                    // runs onRewarded; onReward(false), or a close with no onReward at all, shows
                    // the hint toast instead.
                    @Override
                    public void onAdClose(AdInfo adInfo) {
                        // 上报关闭事件
                        HashMap<String, Object> close = new HashMap<>();
                        close.put("request_id", requestId);
                        close.put("event", "close");
                        close.put("ad_type", "reward");
                        close.put("slot_id", slotId);
                        close.put("link_url", linkUrl);
                        postAdLogWithDebug(close, "close");
                        
                        // 广告关闭后，根据激励结果决定操作
                        if (currentActivity != null && !currentActivity.isFinishing()) {
                            // Toasts and onRewarded are posted to the UI thread rather than run on
                            // whichever thread delivers the SDK callback.
                            currentActivity.runOnUiThread(() -> {
                                if (rewardVerified[0]) {
                                    Toast.makeText(currentActivity, "✅ 观看完成！正在打开工具", Toast.LENGTH_SHORT).show();
                                    onRewarded.run();
                                } else {
                                    Toast.makeText(currentActivity, "未满足激励条件，请完整观看广告", Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }
                    
                    @Override
                    public void onError(int errorCode, String errorMsg) {
                        // 上报错误
                        HashMap<String, Object> err = new HashMap<>();
                        err.put("request_id", requestId);
                        err.put("event", "error");
                        err.put("ad_type", "reward");
                        err.put("slot_id", slotId);
                        err.put("link_url", linkUrl);
                        err.put("error_code", errorCode);
                        err.put("error_msg", errorMsg);
                        postAdLogWithDebug(err, "error");

                        // The error toast follows the same guard, and onRewarded is not called on
                        // this path.
                        if (currentActivity != null && !currentActivity.isFinishing()) {
                            currentActivity.runOnUiThread(() -> {
                                Log.e(TAG, "❌ 广告加载失败: " + errorMsg);
                                Toast.makeText(currentActivity, "广告加载失败，请重试", Toast.LENGTH_SHORT).show();
                            });
                        }
                    }
                }
            );
        } catch (Exception e) {
            // 上报异常
            HashMap<String, Object> ex = new HashMap<>();
            // The catch handles exceptions thrown synchronously by the Toast or by loadRewardAd
            // itself; e.getMessage() may be null, in which case error_msg is stored as null.
            ex.put("request_id", requestId);
            ex.put("event", "error");
            ex.put("ad_type", "reward");
            ex.put("slot_id", slotId);
            ex.put("link_url", linkUrl);
            ex.put("error_msg", e.getMessage());
            postAdLogWithDebug(ex, "exception");
            Log.e(TAG, "广告异常: " + e.getMessage());
            
            if (currentActivity != null && !currentActivity.isFinishing()) {
                currentActivity.runOnUiThread(() -> {
                    Toast.makeText(currentActivity, "广告加载失败，请重试", Toast.LENGTH_SHORT).show();
                });
            }
        }
    }

    /**
     * stage appears only in logcat; it is not added to the posted map.
     */
    private static void postAdLogWithDebug(HashMap<String, Object> map, String stage) {
        ApiService.getInstance().postAdLog(map, new ApiService.ApiCallback<Void>() {
            @Override
            public void onSuccess(Void data) {
                Log.d(TAG, "广告日志上报成功 stage=" + stage);
            }
            
            @Override
            public void onError(String message) {
                Log.e(TAG, "广告日志上报失败 stage=" + stage + ": " + message);
            }
        });
    }

    /**
     * Returns null for a null AdInfo, so the map holds a null value. Returns a placeholder if the
     * object's toString throws, so that exception does not abort the report.
     */
    private static String safeAdInfo(AdInfo adInfo) {
        if (adInfo == null) {
            return null;
        }
        try {
            return String.valueOf(adInfo);
        } catch (Exception e) {
            return "<ad_info_unavailable>";
        }
    }
    
    /**
     * 检查是否可以显示插屏广告（距离上次显示已超过指定时间间隔）
     */
    private static boolean canShowInterstitialAd(Context context, PageType pageType) {
        // A missing key yields 0, which makes the difference huge and allows the first show. For
        // example, last 1000000 and now 1200000 give 200000 < 300000, so the result is false; at
        // now 1300000 the difference is exactly 300000, which passes. A clock set backwards gives
        // a negative difference, which blocks ads until the clock catches up.
        SharedPreferences sp = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        long lastTime = sp.getLong(getTimeKeyByPageType(pageType), 0);
        long currentTime = System.currentTimeMillis();
        
        return (currentTime - lastTime) >= INTERSTITIAL_INTERVAL;
    }
    
    /**
     * 更新最后显示插屏广告的时间
     */
    private static void updateLastInterstitialTime(Context context, PageType pageType) {
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // without blocking the callback thread.
        SharedPreferences.Editor editor = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit();
        editor.putLong(getTimeKeyByPageType(pageType), System.currentTimeMillis());
        editor.apply();
    }
    
    /**
     * 根据页面类型获取对应的时间键名
     */
    private static String getTimeKeyByPageType(PageType pageType) {
        // Any value not listed falls to HOME's key through default. A null pageType would throw
        // NullPointerException at this switch, though showInterstitialAd already calls
        // pageType.name() before reaching it.
        switch (pageType) {
            case FILE_DETAIL:
                return KEY_LAST_INTERSTITIAL_TIME_FILE_DETAIL;
            case HOME:
            default:
                return KEY_LAST_INTERSTITIAL_TIME_HOME;
        }
    }
}
