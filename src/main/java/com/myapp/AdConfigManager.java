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
    private AdConfig config;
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
                config = data;
                loaded = true;
            }

            @Override
            public void onError(String message) {
                Log.e(TAG, "加载广告配置失败: " + message);
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    public boolean isSplashEnabled() {
        return isEnabled(config != null ? config.getSplash() : null);
    }

    public boolean isInterstitialEnabled() {
        return isEnabled(config != null ? config.getInterstitial() : null);
    }

    public boolean isBannerEnabled() {
        return isEnabled(config != null ? config.getBanner() : null);
    }

    public boolean isFeedEnabled() {
        return isEnabled(config != null ? config.getFeed() : null);
    }

    public boolean isRewardEnabled() {
        return isEnabled(config != null ? config.getReward() : null);
    }

    public String getSplashSlotId() {
        return slotIdOf(config != null ? config.getSplash() : null);
    }

    public String getInterstitialSlotId() {
        return slotIdOf(config != null ? config.getInterstitial() : null);
    }

    public String getBannerSlotId() {
        return slotIdOf(config != null ? config.getBanner() : null);
    }

    public String getFeedSlotId() {
        return slotIdOf(config != null ? config.getFeed() : null);
    }

    public String getRewardSlotId() {
        return slotIdOf(config != null ? config.getReward() : null);
    }

    private boolean isEnabled(AdConfig.AdItem item) {
        return !loaded || (item != null && item.isEnabled());
    }

    private String slotIdOf(AdConfig.AdItem item) {
        return item != null ? item.getSlotId() : null;
    }
}
