/*
 * Holds the app-wide ad configuration as a lazily created singleton. loadConfig() fetches it
 * asynchronously, and its callback swaps in the result and sets loaded. The per-ad-type getters
 * read whichever config is current, and every enabled check and slot ID lookup goes through the
 * two private helpers.
 */
package com.myapp;

import android.util.Log;

import com.myapp.model.AdConfig;
import com.myapp.network.ApiService;

/**
 * 广告配置管理
 * 配置在应用启动时从后端加载一次。加载完成之前，每个广告位都视为开启且没有广告位ID；
 * 加载完成之后，广告位存在且开启时才算开启。
 */
public class AdConfigManager {
    private static final String TAG = "AdConfigManager";

    private static AdConfigManager instance;
    private AdConfig config = new AdConfig();
    private boolean loaded = false;

    public static synchronized AdConfigManager getInstance() {
        if (instance == null) {
            instance = new AdConfigManager();
        }
        return instance;
    }

    public void loadConfig() {
        ApiService.getInstance().getAdConfig(new ApiService.ApiCallback<AdConfig>() {
            @Override
            public void onSuccess(AdConfig data) {
                // A null payload is replaced with a fresh AdConfig, so config itself is never null
                // when the getters below read it.
                config = data != null ? data : new AdConfig();
                loaded = true;
            }

            @Override
            public void onError(String message) {
                // On failure loaded stays false, so every slot keeps reporting enabled unless
                // loadConfig() is called again and succeeds.
                Log.e(TAG, "加载广告配置失败: " + message);
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    public boolean isSplashEnabled() {
        return isEnabled(config.getSplash());
    }

    public boolean isInterstitialEnabled() {
        return isEnabled(config.getInterstitial());
    }

    public boolean isBannerEnabled() {
        return isEnabled(config.getBanner());
    }

    public boolean isFeedEnabled() {
        return isEnabled(config.getFeed());
    }

    public boolean isRewardEnabled() {
        return isEnabled(config.getReward());
    }

    public String getSplashSlotId() {
        return slotIdOf(config.getSplash());
    }

    public String getInterstitialSlotId() {
        return slotIdOf(config.getInterstitial());
    }

    public String getBannerSlotId() {
        return slotIdOf(config.getBanner());
    }

    public String getFeedSlotId() {
        return slotIdOf(config.getFeed());
    }

    public String getRewardSlotId() {
        return slotIdOf(config.getReward());
    }

    private boolean isEnabled(AdConfig.AdItem item) {
        // Before loading, even a null item returns true. After loading, a null or disabled item
        // returns false, and only a present, enabled item returns true.
        return !loaded || (item != null && item.isEnabled());
    }

    private String slotIdOf(AdConfig.AdItem item) {
        return item != null ? item.getSlotId() : null;
    }
}
