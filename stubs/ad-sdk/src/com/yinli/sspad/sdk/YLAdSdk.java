// Stand-in for the third-party ad SDK: no real ads, placeholders only.
package com.yinli.sspad.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.yinli.sspad.sdk.bean.AdInfo;
import com.yinli.sspad.sdk.listener.YLAdLoadAdapter;
import com.yinli.sspad.sdk.listener.YLRewardAdAdapter;

import java.util.HashMap;
import java.util.Map;

public final class YLAdSdk {
    private static final int ERROR_SLOT_EMPTY = 40001;
    private static final int ERROR_LOAD_FAILED = 50001;
    private static final long SPLASH_DURATION_MS = 3000;
    /** An ad takes this long to load before it shows or fails. */
    public static final long LOAD_TIME_MS = 500;

    private static volatile boolean rewardVerified = false;
    private static volatile boolean loadError = false;

    private YLAdSdk() {
    }

    /** Test control of the stand-in: value passed as "verified" to onReward (default false). */
    public static void setRewardVerified(boolean verified) {
        rewardVerified = verified;
    }

    /** Test control of the stand-in: when true every load posts onError (default false). */
    public static void setLoadError(boolean fail) {
        loadError = fail;
    }

    /** Test control of the stand-in: puts both controls back to their defaults. */
    public static void reset() {
        rewardVerified = false;
        loadError = false;
    }

    public static void loadSplashAd(Activity activity, ViewGroup container, String slotId, YLAdLoadAdapter listener) {
        if (failed(activity, slotId, listener)) {
            return;
        }
        final AdInfo info = new AdInfo("splash", slotId);
        main().postDelayed(() -> {
            if (container != null) {
                FrameLayout view = placeholder(activity, Color.parseColor("#37474F"), false, info, listener);
                TextView countdown = text(activity, "3", 14, Color.WHITE);
                view.addView(countdown, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
                container.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
            }
            if (listener != null) {
                listener.onAdShow(info);
            }
            main().postDelayed(() -> {
                if (listener != null) {
                    listener.onAdClose(info);
                }
            }, SPLASH_DURATION_MS);
        }, LOAD_TIME_MS);
    }

    public static void loadBannerAd(Activity activity, ViewGroup container, String slotId, YLAdLoadAdapter listener) {
        loadInline(activity, container, slotId, listener, "banner", Color.parseColor("#1565C0"), 60);
    }

    public static void loadExpressAd(Activity activity, ViewGroup container, String slotId, YLAdLoadAdapter listener) {
        loadInline(activity, container, slotId, listener, "express", Color.parseColor("#2E7D32"), 120);
    }

    public static void loadInteractionAd(Activity activity, String slotId, YLAdLoadAdapter listener) {
        if (failed(activity, slotId, listener)) {
            return;
        }
        final AdInfo info = new AdInfo("interaction", slotId);
        main().postDelayed(() -> showDialog(activity, "插屏广告占位", info, listener, () -> {
            if (listener != null) {
                listener.onAdClose(info);
            }
        }), LOAD_TIME_MS);
    }

    public static void loadRewardAd(Activity activity, String slotId, YLRewardAdAdapter listener) {
        if (failed(activity, slotId, listener)) {
            return;
        }
        final AdInfo info = new AdInfo("reward", slotId);
        main().postDelayed(() -> showDialog(activity, "激励视频广告占位", info, listener, () -> {
            if (listener != null) {
                Map<String, Object> customData = new HashMap<>();
                customData.put("slot_id", slotId);
                listener.onReward(info, rewardVerified, customData);
                listener.onAdClose(info);
            }
        }), LOAD_TIME_MS);
    }

    private static void loadInline(Activity activity, ViewGroup container, String slotId, YLAdLoadAdapter listener,
            String adType, int color, int heightDp) {
        if (failed(activity, slotId, listener)) {
            return;
        }
        final AdInfo info = new AdInfo(adType, slotId);
        main().postDelayed(() -> {
            if (container != null) {
                FrameLayout view = placeholder(activity, color, true, info, listener);
                container.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        dp(activity, heightDp)));
            }
            if (listener != null) {
                listener.onAdShow(info);
            }
        }, LOAD_TIME_MS);
    }

    private static Handler main() {
        return new Handler(Looper.getMainLooper());
    }

    /** Posts onError (after the load time) and returns true when the load cannot go ahead. */
    private static boolean failed(Activity activity, String slotId, YLAdLoadAdapter listener) {
        final int code;
        final String msg;
        if (slotId == null || slotId.trim().isEmpty()) {
            code = ERROR_SLOT_EMPTY;
            msg = "slot id is empty";
        } else if (loadError || activity == null || activity.isFinishing()) {
            code = ERROR_LOAD_FAILED;
            msg = "ad load failed";
        } else {
            return false;
        }
        main().postDelayed(() -> {
            if (listener != null) {
                listener.onError(code, msg);
            }
        }, LOAD_TIME_MS);
        return true;
    }

    private static FrameLayout placeholder(Context context, int color, boolean closable, AdInfo info,
            YLAdLoadAdapter listener) {
        FrameLayout view = new FrameLayout(context);
        view.setBackgroundColor(color);
        view.setOnClickListener(v -> {
            if (listener != null) {
                listener.onAdClick(info);
            }
        });
        view.addView(text(context, "广告", 18, Color.WHITE), new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        if (closable) {
            TextView close = text(context, "×", 18, Color.WHITE);
            close.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onAdClose(info);
                }
            });
            view.addView(close, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        }
        return view;
    }

    private static TextView text(Context context, String s, int sp, int color) {
        TextView tv = new TextView(context);
        tv.setText(s);
        tv.setTextColor(color);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        int pad = dp(context, 6);
        tv.setPadding(pad, pad / 2, pad, pad / 2);
        return tv;
    }

    private static int dp(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    private static void showDialog(Activity activity, String message, AdInfo info, YLAdLoadAdapter listener,
            Runnable onDismiss) {
        if (activity.isFinishing()) {
            if (listener != null) {
                listener.onError(ERROR_LOAD_FAILED, "ad load failed");
            }
            return;
        }
        final boolean[] done = {false};
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("广告")
                .setMessage(message)
                .setPositiveButton("关闭", (d, which) -> d.dismiss())
                .create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.setOnDismissListener(d -> {
            if (!done[0]) {
                done[0] = true;
                onDismiss.run();
            }
        });
        dialog.show();
        if (listener != null) {
            listener.onAdShow(info);
        }
    }
}
