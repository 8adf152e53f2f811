/*
 * Shows a splash ad at launch and then hands off to TabActivity. AdConfigManager decides whether
 * the ad runs and which slot it uses. ApiService receives a "request_start" log and then one log
 * per ad event, all sharing one request id. All exits (splash off, blank slot, load error, ad
 * closed, exception, timeout) go through gotoMainActivity, and hasJumped lets only the first one
 * act. A 3000 ms timer starts in onCreate and is cancelled when the ad shows. After that, leaving
 * depends on the ad SDK calling onAdClose or onError.
 */
package com.myapp;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import com.myapp.network.ApiService;
import com.yinli.sspad.sdk.YLAdSdk;
import com.yinli.sspad.sdk.bean.AdInfo;
import com.yinli.sspad.sdk.listener.YLAdLoadAdapter;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * 开屏广告页面
 * 用于在应用启动时展示开屏广告
 */
public class SplashActivity extends AppCompatActivity {
    private static final String TAG = "SplashActivity";
    
    // 广告加载超时时间（毫秒）
    private static final int AD_LOAD_TIMEOUT = 3000;
    
    /**
     * Container the SDK draws into. It stays null when the splash is off, because the layout is
     * never inflated on that path.
     */
    private ViewGroup mAdLayout;
    /**
     * Non-null only while the timeout is pending. The show callback, gotoMainActivity and
     * onDestroy each set it to null after cancelling, so any later cancel is skipped.
     */
    private Handler mTimeoutHandler;
    /**
     * First-call-wins guard. Several paths can reach gotoMainActivity for one launch, for example
     * the timeout firing and then an SDK error arriving.
     */
    private boolean hasJumped = false;
    /**
     * A fresh UUID for each ad request. It is sent with every event so the server can group the
     * start, show, click, close and error logs of one load.
     */
    private String mRequestId;
    /**
     * Filled in asynchronously by the request_start callback. Events that fire before it arrives,
     * or after that call fails, are sent without a "token" key.
     */
    private String mAdLogToken;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Log.d(TAG, "开屏广告页面创建");
        
        // Read before setContentView. If it is false, the ad request is delayed rather than
        // skipped.
        boolean adConfigLoaded = AdConfigManager.getInstance().isLoaded();
        Log.d(TAG, "广告配置加载状态: " + (adConfigLoaded ? "已加载" : "未加载"));
        
        // Read even when the config may not be loaded yet. requestSplashAd reads it again before
        // loading.
        boolean splashEnabled = AdConfigManager.getInstance().isSplashEnabled();
        Log.d(TAG, "开屏广告开关状态: " + (splashEnabled ? "开启" : "关闭"));
        
        // 如果开屏广告未开启，直接跳转到主页面
        if (!splashEnabled) {
            Log.d(TAG, "开屏广告已关闭，直接跳转主页面");
            // Returns before setContentView and before the timeout starts, so nothing is inflated
            // and no timer is left pending.
            gotoMainActivity();
            return;
        }
        
        // 设置内容视图
        setContentView(R.layout.activity_splash);
        
        // 初始化广告容器
        mAdLayout = findViewById(R.id.splash_ad_container);
        Log.d(TAG, "广告容器初始化完成");
        
        // 如果广告配置未加载，延迟500ms后再请求广告
        if (!adConfigLoaded) {
            Log.d(TAG, "广告配置未加载，等待500ms后重试加载广告");
            // The 500 ms retry does nothing once the activity is finishing, for example after the
            // user backed out. It shares its time with the 3000 ms timeout, which was started just
            // below.
            new Handler().postDelayed(() -> {
                if (isFinishing()) return;
                Log.d(TAG, "重试加载开屏广告");
                // Runs about 500 ms after onCreate, so the ad has roughly the remaining 2500 ms of
                // the 3000 ms timeout to show.
                requestSplashAd();
            }, 500);
        } else {
            requestSplashAd();
        }
        
        // 启动广告加载超时计时器
        startAdLoadTimeout();
    }
    
    /**
     * 请求开屏广告
     */
    private void requestSplashAd() {
        // Reached from onCreate directly, or from the delayed retry when the config was not loaded
        // yet.
        Log.d(TAG, "开始加载开屏广告");
        
        // 再次检查是否已开启
        if (!AdConfigManager.getInstance().isSplashEnabled()) {
            // Covers config that finished loading during the 500 ms wait and turned the splash
            // off.
            Log.d(TAG, "开屏广告已被禁用，直接跳转主页面");
            gotoMainActivity();
            return;
        }
        
        try {
            // 获取开屏广告Slot ID
            final String slotId = AdConfigManager.getInstance().getSplashSlotId();
            Log.d(TAG, "使用开屏广告Slot ID: " + slotId);

            // A null or whitespace-only slot ID stops the flow before any log is posted or any SDK
            // call is made.
            if (slotId == null || slotId.trim().isEmpty()) {
                Log.e(TAG, "开屏广告Slot ID为空，跳转主页面");

                gotoMainActivity();
                return;
            }

            // Clearing the token here keeps a token from an earlier request from being attached to
            // this request's events.
            mRequestId = UUID.randomUUID().toString();
            mAdLogToken = null;

            Map<String, Object> requestParams = new HashMap<>();
            requestParams.put("request_id", mRequestId);
            requestParams.put("event", "request_start");
            requestParams.put("ad_type", "splash");
            requestParams.put("slot_id", slotId);
            // The SDK load starts right after this call without waiting for its reply. Only a
            // non-blank reply is stored as the token.
            ApiService.getInstance().postAdLogWithToken(requestParams, new ApiService.ApiCallback<String>() {
                @Override
                public void onSuccess(String data) {
                    if (data != null && !data.trim().isEmpty()) {
                        mAdLogToken = data;
                    }
                }

                // On failure the token stays null, so later reports simply omit it.
                @Override
                public void onError(String message) {

                }
            });
            
            // 使用YLAdSdk直接加载开屏广告
            YLAdSdk.loadSplashAd(this, mAdLayout, slotId, new YLAdLoadAdapter() {
                // The "show" report goes first; the timeout is cancelled after it.
                @Override
                public void onAdShow(AdInfo adInfo) {
                    super.onAdShow(adInfo);
                    Log.d(TAG, "开屏广告展示成功: " + adInfo);

                    Map<String, Object> reportParams = new HashMap<>();
                    reportParams.put("request_id", mRequestId);
                    reportParams.put("event", "show");
                    reportParams.put("ad_type", "splash");
                    reportParams.put("slot_id", slotId);
                    if (mAdLogToken != null) {
                        reportParams.put("token", mAdLogToken);
                    }
                    reportParams.put("ad_info", String.valueOf(adInfo));
                    // A null callback means the outcome of the report is not observed.
                    ApiService.getInstance().postAdLog(reportParams, null);

                    // 广告展示成功，取消超时Handler
                    if (mTimeoutHandler != null) {
                        // With the timer removed, the timeout can no longer pull the user away
                        // from a visible ad. Clearing the field makes the later cancels in
                        // gotoMainActivity and onDestroy skip it.
                        mTimeoutHandler.removeCallbacksAndMessages(null);
                        mTimeoutHandler = null;
                        Log.d(TAG, "广告展示成功，已取消超时Handler");
                    }
                }
                
                // The error is always reported. If the timeout already fired, gotoMainActivity
                // returns at the hasJumped check.
                @Override
                public void onError(int errorCode, String errorMsg) {
                    super.onError(errorCode, errorMsg);
                    Log.e(TAG, "开屏广告加载失败: 错误码=" + errorCode + ", 错误信息=" + errorMsg);

                    Map<String, Object> reportParams = new HashMap<>();
                    reportParams.put("request_id", mRequestId);
                    reportParams.put("event", "error");
                    reportParams.put("ad_type", "splash");
                    reportParams.put("slot_id", slotId);
                    if (mAdLogToken != null) {
                        reportParams.put("token", mAdLogToken);
                    }
                    // errorCode is boxed to an Integer in the map; error_msg may be null.
                    reportParams.put("error_code", errorCode);
                    reportParams.put("error_msg", errorMsg);
                    ApiService.getInstance().postAdLog(reportParams, null);

                    // 广告加载失败，直接跳转主页面
                    gotoMainActivity();
                }
                
                @Override
                public void onAdClick(AdInfo adInfo) {
                    // The base call and the click report are wrapped in separate try blocks, so a
                    // throw in one still lets the other run. Neither exception escapes back into
                    // the SDK.
                    try {
                        super.onAdClick(adInfo);
                    } catch (Throwable t) {
                        Log.e(TAG, "开屏广告点击回调super.onAdClick异常", t);
                    }

                    try {
                        Log.d(TAG, "开屏广告点击: " + adInfo);

                        Map<String, Object> reportParams = new HashMap<>();
                        reportParams.put("request_id", mRequestId);
                        reportParams.put("event", "click");
                        reportParams.put("ad_type", "splash");
                        reportParams.put("slot_id", slotId);
                        if (mAdLogToken != null) {
                            reportParams.put("token", mAdLogToken);
                        }
                        reportParams.put("ad_info", String.valueOf(adInfo));
                        ApiService.getInstance().postAdLog(reportParams, null);
                    } catch (Throwable t) {
                        Log.e(TAG, "开屏广告点击上报异常", t);
                    }
                }
                
                // A close reached after the timeout jump is still reported, but does not start
                // TabActivity again.
                @Override
                public void onAdClose(AdInfo adInfo) {
                    super.onAdClose(adInfo);
                    Log.d(TAG, "开屏广告关闭: " + adInfo);

                    Map<String, Object> reportParams = new HashMap<>();
                    reportParams.put("request_id", mRequestId);
                    reportParams.put("event", "close");
                    reportParams.put("ad_type", "splash");
                    reportParams.put("slot_id", slotId);
                    if (mAdLogToken != null) {
                        reportParams.put("token", mAdLogToken);
                    }
                    reportParams.put("ad_info", String.valueOf(adInfo));
                    ApiService.getInstance().postAdLog(reportParams, null);

                    // 广告关闭，跳转主页面
                    gotoMainActivity();
                }
            });
        } catch (Exception e) {
            // Catches only exceptions thrown while setting up the request. Exceptions thrown later
            // inside the SDK callbacks are not caught here.
            Log.e(TAG, "加载开屏广告异常: " + e.getMessage(), e);
            // 出现异常，直接跳转主页面
            gotoMainActivity();
        }
    }
    
    /**
     * 启动广告加载超时计时器
     * 如果超过设定时间广告仍未展示，则跳转到主页面
     */
    private void startAdLoadTimeout() {
        // The no-argument Handler binds to the looper of the calling thread, which here is the
        // main thread running onCreate.
        mTimeoutHandler = new Handler();
        mTimeoutHandler.postDelayed(() -> {
            // Fires 3000 ms after onCreate whatever the ad state is, unless the show callback,
            // gotoMainActivity or onDestroy cancels it first.
            Log.w(TAG, "开屏广告加载超时(" + AD_LOAD_TIMEOUT + "ms)，直接跳转主页");
            gotoMainActivity();
        }, AD_LOAD_TIMEOUT);
    }
    
    /**
     * 跳转到主页面
     */
    private void gotoMainActivity() {
        if (hasJumped) {
            return;
        }
        
        // Set before starting the activity, so a callback that arrives afterwards returns at the
        // guard above.
        hasJumped = true;
        
        // 取消超时Handler
        if (mTimeoutHandler != null) {
            mTimeoutHandler.removeCallbacksAndMessages(null);
            mTimeoutHandler = null;
        }
        
        Log.d(TAG, "已跳转到主页面");
        
        // 跳转到主页面
        Intent intent = new Intent(this, TabActivity.class);
        // CLEAR_TASK together with NEW_TASK clears the current task, so Back from TabActivity does
        // not return to the splash.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        // 取消超时Handler
        if (mTimeoutHandler != null) {
            // Stops a pending timeout from calling gotoMainActivity after destruction. The 500 ms
            // retry is not removed here; its own isFinishing check covers that case.
            mTimeoutHandler.removeCallbacksAndMessages(null);
            mTimeoutHandler = null;
        }
        
        Log.d(TAG, "开屏广告页面销毁");
    }
}
