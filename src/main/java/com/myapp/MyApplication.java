/*
 * Exposes the running Application statically and starts the ad config load at process start.
 */
package com.myapp;

import android.app.Application;

public class MyApplication extends Application {
    private static MyApplication instance;

    public static MyApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // This must come first, because ApiService's constructor reads its base URL through
        // getInstance().
        instance = this;
        // 启动时加载一次广告配置
        AdConfigManager.getInstance().loadConfig();
    }
}
