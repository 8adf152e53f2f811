/*
 * Reads the version code from the package manager and returns 1 if that lookup throws. The
 * app-name and version-name methods return fixed text and ignore their context.
 */
package com.myapp.util;

import android.content.Context;
import android.util.Log;

/**
 * 应用信息工具类
 * 用于获取应用的版本信息等
 */
public class AppInfoUtil {
    private static final String TAG = "AppInfoUtil";
    
    /**
     * 获取应用版本代码
     *
     * @param context 上下文
     * @return 应用版本代码
     */
    public static int getAppVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            Log.e(TAG, "获取应用版本代码失败: " + e.getMessage());
            return 1;
        }
    }
    
    /**
     * 获取应用名称
     *
     * @param context 上下文
     * @return 应用名称
     */
    public static String getAppName(Context context) {
        return "琳琅软件库";
    }


    /**
     * This string is not taken from the installed package, so it can disagree with
     * getAppVersionCode.
     */
    public static String getAppVersion(Context context) {
        return "1.0.0";
    }

}
