/*
 * Builds the home screen: a swipeable image carousel with dot and N/total page indicators that
 * advances itself on a timer, a two-column grid of tools, a banner ad and a template feed ad from
 * the ad SDK, and a version check against the site config. onCreateView wires the views and starts
 * the carousel, tool, ad and config requests. Each network callback hops to the UI thread before
 * touching views. Pull-to-refresh reruns the carousel and tool requests, counts their replies down
 * to close the spinner, and reloads both ads with their dismissed flags cleared. Banner ad events
 * share one request id and a server token so their logs can be joined, and tool taps may pass
 * through a reward ad before the link opens.
 */
package com.myapp.fragment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.myapp.AdConfigManager;
import com.myapp.FAQActivity;
import com.myapp.FileDetailActivityNew;
import com.myapp.R;
import com.myapp.WebViewActivity;
import com.myapp.model.Banner;
import com.myapp.model.SiteConfig;
import com.myapp.model.Tool;
import com.myapp.network.ApiService;
import com.myapp.util.AdUtils;
import com.myapp.utils.MaterialDialogHelper;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.yinli.sspad.sdk.YLAdSdk;
import com.yinli.sspad.sdk.bean.AdInfo;
import com.yinli.sspad.sdk.listener.YLAdLoadAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class HomeFragment extends Fragment {
    private static final String TAG = "HomeFragment";
    
    private ViewPager mBannerViewPager;
    /**
     * Holds one dot view per banner; setupIndicators rebuilds it and updateIndicators recolors it.
     */
    private LinearLayout mIndicatorLayout;
    // 轮播下方以 TextView 展示页码
    private TextView mPageIndicator;
    /**
     * Replaced wholesale on each successful load rather than mutated. BannerAdapter and the
     * auto-scroll task read this field directly, so a new list changes the page count and the wrap
     * point at once.
     */
    private List<Banner> mBanners = new ArrayList<>();
    /**
     * Bound to the main looper, so the retry and auto-scroll runnables posted here run on the UI
     * thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * The auto-scroll task currently posted, or null when stopped; startBannerAutoScroll replaces
     * it and stopBannerAutoScroll removes it.
     */
    private Runnable mBannerRunnable;
    /**
     * Delay in milliseconds before the first advance and between later advances.
     */
    private static final long BANNER_AUTO_SCROLL_INTERVAL = 3000; // 3秒
    
    private RecyclerView mToolsRecyclerView;
    private SmartRefreshLayout mRefreshLayout;
    private ToolsAdapter mToolsAdapter;
    /**
     * True only while a pull-to-refresh is in progress. Loads started from onCreateView leave it
     * false, so their replies close nothing.
     */
    private boolean mIsRefreshing = false;
    /**
     * Number of carousel and tool replies the current refresh still awaits. startHomeRefresh sets
     * it to 2 and finishHomeRefreshIfNeeded counts it down.
     */
    private int mPendingRefreshCalls = 0;
    /**
     * Backing list for ToolsAdapter. It is replaced on each successful load, and the replacement
     * is followed by notifyDataSetChanged.
     */
    private List<Tool> mTools = new ArrayList<>();
    
    // Banner广告相关
    private FrameLayout mBannerAdView;
    private FrameLayout mBannerAdContainer; // 包含标签+广告视图的整体容器
    private FrameLayout mFeedAdView;
    private FrameLayout mFeedAdContainer; // 包含标签+广告视图的整体容器
    /**
     * Counts delayed retries while the banner slot id is still empty. It is reset to 0 before each
     * fresh load, so a refresh gets the full allowance again.
     */
    private int mBannerRetryCount = 0;
    /**
     * With 600 ms between tries, six retries wait about 3.6 seconds in total before the banner
     * container is hidden.
     */
    private static final int BANNER_MAX_RETRY = 6;
    /**
     * Both dismissed flags are cleared only by startHomeRefresh, so a pull-to-refresh is what lets
     * a closed ad come back.
     */
    private boolean mBannerAdDismissed = false; // 本次会话是否已关闭横幅广告
    private boolean mFeedAdDismissed = false; // 本次会话是否已关闭模板广告

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        
        // initViews must run first because it assigns the ViewPager, the refresh layout, the tools
        // adapter and the banner ad views that the loaders and their callbacks dereference.
        initViews(view);
        loadBanners();
        loadTools();
        initFaqButton(view);
        initFeedAd(view);
        
        // 获取站点配置并检查版本
        getSiteConfig();
        
        return view;
    }

    /**
     * Restarts the carousel timer each time the fragment returns to the foreground, and the first
     * advance comes one interval later. Before banners arrive the task returns without reposting,
     * so setupBanner has to start it again.
     */
    @Override
    public void onResume() {
        super.onResume();
        // 恢复自动滚动
        startBannerAutoScroll();
    }

    /**
     * Removes the pending advance so the ViewPager is not driven while the fragment is paused.
     */
    @Override
    public void onPause() {
        super.onPause();
        // 暂停自动滚动
        stopBannerAutoScroll();
    }

    /**
     * Looks up the carousel, indicator, refresh and grid views, configures pull-to-refresh and the
     * grid, then starts the banner ad. The tools adapter must exist before any loadTools reply
     * calls notifyDataSetChanged on it.
     */
    private void initViews(View view) {
        mBannerViewPager = view.findViewById(R.id.banner_viewpager);
        mIndicatorLayout = view.findViewById(R.id.indicator_layout);
        mRefreshLayout = view.findViewById(R.id.refresh_layout);
        TextView noticeText = view.findViewById(R.id.notice_text_home);
        if (noticeText != null) {
            // A TextView only runs a marquee while it is selected, so this lets the notice scroll
            // if its layout uses marquee ellipsizing.
            noticeText.setSelected(true);
        }
        // 页码
        mPageIndicator = view.findViewById(R.id.page_indicator);
        
        // 配置下拉刷新
        mRefreshLayout.setEnableRefresh(true);
        mRefreshLayout.setEnableLoadMore(false); // 不使用加载更多功能
        // Each pull calls startHomeRefresh. The spinner keeps turning until
        // finishHomeRefreshIfNeeded has seen both replies.
        mRefreshLayout.setOnRefreshListener(refreshLayout -> startHomeRefresh());
        
        // 初始化工具列表
        mToolsRecyclerView = view.findViewById(R.id.tools_recycler_view);
        // Two columns, with each tool item taking one cell.
        mToolsRecyclerView.setLayoutManager(new GridLayoutManager(getContext(), 2));
        mToolsAdapter = new ToolsAdapter();
        mToolsRecyclerView.setAdapter(mToolsAdapter);
        
        // 初始化Banner广告
        initBannerAd(view);
    }

    /**
     * The counter is set to 2 before loadBanners and loadTools start, so neither reply can bring
     * it to zero early. Both ad reloads sit in try blocks, so an exception there cannot stop the
     * data loads from starting.
     */
    private void startHomeRefresh() {
        mIsRefreshing = true;
        mPendingRefreshCalls = 2;
        // 刷新时允许重新展示广告
        mBannerAdDismissed = false;
        mFeedAdDismissed = false;
        try {
            // 重新加载横幅广告（不影响轮播主流程）
            mBannerRetryCount = 0;
            // Resetting the counter first gives the empty-slot-id case a fresh set of six retries.
            loadBannerAdWithRetry();
        } catch (Exception ignored) {}
        try {
            // 重新加载模板信息流广告
            loadFeedAd();
        } catch (Exception ignored) {}
        // 并行刷新轮播与工具列表
        loadBanners();
        loadTools();
    }

    /**
     * Each carousel and tool reply calls this once, whether it succeeded or failed. Example: a
     * refresh sets the counter to 2, the tool reply brings it to 1, the carousel reply brings it
     * to 0, and only then does the spinner stop. Replies outside a refresh return at once, and
     * Math.max keeps an extra reply from going below zero.
     */
    private void finishHomeRefreshIfNeeded() {
        if (!mIsRefreshing) return;
        mPendingRefreshCalls = Math.max(0, mPendingRefreshCalls - 1);
        if (mPendingRefreshCalls == 0) {
            mIsRefreshing = false;
            mRefreshLayout.finishRefresh();
        }
    }

    /**
     * The FAQ button is optional in the layout; when it is absent, no listener is set.
     */
    private void initFaqButton(View view) {
        TextView faqButton = view.findViewById(R.id.faq_button);
        if (faqButton != null) {
            faqButton.setOnClickListener(v -> {
                Intent intent = new Intent(getContext(), FAQActivity.class);
                startActivity(intent);
            });
        }
    }

    /**
     * Caches both banner ad views before loading, because loadBannerAdWithRetry skips the load
     * while either view is null.
     */
    private void initBannerAd(View view) {
        mBannerAdView = view.findViewById(R.id.banner_ad_view);
        mBannerAdContainer = view.findViewById(R.id.banner_ad_container);
        mBannerRetryCount = 0;
        loadBannerAdWithRetry();
    }
    
    /**
     * Checks in order that the views exist, that the user has not closed the ad this session, and
     * that the AdConfigManager switch is on. The last two checks hide the container when they
     * fail. An empty slot id reposts this method after 600 ms until the retry limit is reached.
     * Otherwise a request_start log is posted and the SDK load starts, and each later event is
     * logged under the same request id.
     */
    private void loadBannerAdWithRetry() {
        if (mBannerAdView == null || mBannerAdContainer == null) {
            Log.w(TAG, "横幅广告容器未初始化，跳过加载");
            return;
        }
        
        // 如果用户已关闭则不再展示/加载
        if (mBannerAdDismissed) {
            mBannerAdContainer.setVisibility(View.GONE);
            return;
        }
        // 检查广告开关
        if (!AdConfigManager.getInstance().isBannerEnabled()) {
            Log.d(TAG, "横幅广告已被禁用，隐藏广告容器");
            mBannerAdContainer.setVisibility(View.GONE);
            return;
        }
        
        try {
            // 使用后台配置的横幅广告Slot ID
            final String slotId = AdConfigManager.getInstance().getBannerSlotId();
            Log.d(TAG, "使用横幅广告Slot ID: " + slotId);
            
            // Example: with no slot id yet, calls 1 to 6 each schedule another try, and the
            // seventh call finds the count at 6 and hides the container.
            if (slotId == null || slotId.trim().isEmpty()) {
                if (mBannerRetryCount < BANNER_MAX_RETRY) {
                    mBannerRetryCount++;
                    Log.w(TAG, "横幅广告Slot ID为空，延迟重试第" + mBannerRetryCount + "次");
                    mHandler.postDelayed(this::loadBannerAdWithRetry, 600);
                    return;
                }
                Log.e(TAG, "横幅广告Slot ID为空，放弃展示");
                mBannerAdContainer.setVisibility(View.GONE);
                return;
            }
            
            // 预埋请求事件（request_start）并拿到 token 用于闭环
            final String requestId = UUID.randomUUID().toString();
            // A one-element array lets the anonymous callbacks below write and read the token. If
            // the token reply arrives after an SDK event, that event is logged without a token.
            final String[] adTokenHolder = new String[1];
            HashMap<String, Object> req = new HashMap<>();
            req.put("request_id", requestId);
            req.put("event", "request_start");
            req.put("ad_type", "banner");
            req.put("slot_id", slotId);
            ApiService.getInstance().postAdLogWithToken(req, new ApiService.ApiCallback<String>() {
                // A null or blank token is ignored and the holder stays null.
                @Override public void onSuccess(String token) { if (token != null && !token.trim().isEmpty()) { adTokenHolder[0] = token; } }
                @Override public void onError(String message) { /* 忽略错误 */ }
            });
            
            // The SDK renders into mBannerAdView, while mBannerAdContainer, which also holds the
            // label, is the view that is shown or hidden.
            YLAdSdk.loadBannerAd(getActivity(), mBannerAdView, slotId, new YLAdLoadAdapter() {
                @Override
                public void onAdShow(AdInfo adInfo) {
                    super.onAdShow(adInfo);
                    Log.d(TAG, "横幅广告展示成功: " + adInfo);
                    // The container becomes visible here, when an ad actually shows, not when the
                    // load starts.
                    mBannerAdContainer.setVisibility(View.VISIBLE);
                    // 展示上报
                    HashMap<String, Object> map = new HashMap<>();
                    map.put("request_id", requestId);
                    map.put("event", "show");
                    map.put("ad_type", "banner");
                    map.put("slot_id", slotId);
                    String tk = adTokenHolder[0];
                    if (tk != null) map.put("token", tk);
                    map.put("ad_info", safeAdInfo(adInfo));
                    ApiService.getInstance().postAdLog(map, null);
                }
                
                @Override
                public void onAdClick(AdInfo adInfo) {
                    // The super call is wrapped so that a failure inside the SDK adapter still
                    // lets the click log go out.
                    try { super.onAdClick(adInfo); } catch (Throwable t) {
                        Log.e(TAG, "横幅广告点击回调super.onAdClick异常", t);
                    }
                    try {
                        Log.d(TAG, "横幅广告点击: " + adInfo);
                        HashMap<String, Object> map = new HashMap<>();
                        map.put("request_id", requestId);
                        map.put("event", "click");
                        map.put("ad_type", "banner");
                        map.put("slot_id", slotId);
                        String tk = adTokenHolder[0];
                        if (tk != null) map.put("token", tk);
                        map.put("ad_info", safeAdInfo(adInfo));
                        ApiService.getInstance().postAdLog(map, null);
                    } catch (Throwable t) {
                        Log.e(TAG, "横幅广告点击上报异常", t);
                    }
                }
                
                @Override
                public void onAdClose(AdInfo adInfo) {
                    try { super.onAdClose(adInfo); } catch (Throwable ignored) {}
                    // Set before the views are cleared. Any later loadBannerAdWithRetry call then
                    // hides the container instead of loading, until a refresh clears the flag.
                    mBannerAdDismissed = true;
                    // The field values are copied into locals so the posted lambda works on the
                    // views that existed when the ad closed.
                    final FrameLayout bannerAdView = mBannerAdView;
                    final FrameLayout bannerAdContainer = mBannerAdContainer;
                    // 关闭后移除广告视图并隐藏占位，防止空白占位持续显示
                    try {
                        if (getActivity() != null) {
                            // View changes are posted to the UI thread when an activity is
                            // attached; without one they run on the calling thread.
                            getActivity().runOnUiThread(() -> {
                                try {
                                    if (bannerAdView != null) {
                                        bannerAdView.removeAllViews();
                                    }
                                    if (bannerAdContainer != null) {
                                        bannerAdContainer.setVisibility(View.GONE);
                                    }
                                } catch (Exception ignored) {}
                            });
                        } else {
                            if (bannerAdView != null) bannerAdView.removeAllViews();
                            if (bannerAdContainer != null) bannerAdContainer.setVisibility(View.GONE);
                        }
                    } catch (Exception ignored) {}
                    try {
                        HashMap<String, Object> map = new HashMap<>();
                        map.put("request_id", requestId);
                        map.put("event", "close");
                        map.put("ad_type", "banner");
                        map.put("slot_id", slotId);
                        String tk = adTokenHolder[0];
                        if (tk != null) map.put("token", tk);
                        map.put("ad_info", safeAdInfo(adInfo));
                        ApiService.getInstance().postAdLog(map, null);
                    } catch (Throwable t) {
                        Log.e(TAG, "横幅广告关闭上报异常", t);
                    }
                }
                
                @Override
                public void onError(int errNo, String msg) {
                    super.onError(errNo, msg);
                    Log.e(TAG, "横幅广告加载失败: 错误码=" + errNo + ", 错误信息=" + msg);
                    // On a load error the container is hidden and the error code and message are
                    // logged with the request id. No retry follows.
                    mBannerAdContainer.setVisibility(View.GONE);
                    // 错误上报
                    HashMap<String, Object> map = new HashMap<>();
                    map.put("request_id", requestId);
                    map.put("event", "error");
                    map.put("ad_type", "banner");
                    map.put("slot_id", slotId);
                    String tk = adTokenHolder[0];
                    if (tk != null) map.put("token", tk);
                    map.put("error_code", errNo);
                    map.put("error_msg", msg);
                    ApiService.getInstance().postAdLog(map, null);
                }
            });
        } catch (Exception e) {
            // Any exception while setting up the request, including one thrown by the SDK call
            // itself, hides the container.
            Log.e(TAG, "加载横幅广告异常: " + e.getMessage());
            mBannerAdContainer.setVisibility(View.GONE);
        }
    }
    
    /**
     * Turns the SDK object into its toString text for logging. Null stays null, and a toString
     * that throws yields a fixed placeholder, so the log call still proceeds.
     */
    private String safeAdInfo(AdInfo adInfo) {
        if (adInfo == null) return null;
        try {
            // 只取字符串形式
            return String.valueOf(adInfo);
        } catch (Exception e) {
            return "<ad_info_unavailable>";
        }
    }

    /**
     * Caches the feed ad views and requests the first ad.
     */
    private void initFeedAd(View view) {
        mFeedAdView = view.findViewById(R.id.feed_ad_view);
        mFeedAdContainer = view.findViewById(R.id.feed_ad_container);
        loadFeedAd();
    }
    
    /**
     * Uses the same guard order as the banner ad, plus a check for an attached activity. Unlike
     * the banner, an empty slot id hides the container at once with no retry, and no events are
     * logged to the server.
     */
    private void loadFeedAd() {
        if (mFeedAdView == null || mFeedAdContainer == null) {
            return;
        }
        
        // 如果用户已关闭则不再展示/加载
        if (mFeedAdDismissed) {
            mFeedAdContainer.setVisibility(View.GONE);
            return;
        }
        // 安全检查：确保 Activity 存在
        if (getActivity() == null) {
            mFeedAdContainer.setVisibility(View.GONE);
            return;
        }
        
        // 检查广告开关
        if (!AdConfigManager.getInstance().isFeedEnabled()) {
            Log.d(TAG, "模板信息流广告已被禁用，隐藏广告容器");
            mFeedAdContainer.setVisibility(View.GONE);
            return;
        }
        
        try {
            // 使用后台配置的模板广告Slot ID
            final String slotId = AdConfigManager.getInstance().getFeedSlotId();
            Log.d(TAG, "使用模板信息流广告Slot ID: " + slotId);
            
            if (slotId == null || slotId.trim().isEmpty()) {
                mFeedAdContainer.setVisibility(View.GONE);
                return;
            }
            
            // 显示整体容器
            mFeedAdContainer.setVisibility(View.VISIBLE);
            
            // 清理可能存在的旧广告视图，避免重复叠加
            try {
                // Emptying the view before each load keeps a refreshed ad from stacking on top of
                // the previous one.
                mFeedAdView.removeAllViews();
            } catch (Exception ignored) {}

            // 使用模板广告（loadExpressAd）
            YLAdSdk.loadExpressAd(getActivity(), mFeedAdView, slotId, new YLAdLoadAdapter() {
                @Override
                public void onAdShow(AdInfo adInfo) {
                    try { super.onAdShow(adInfo); } catch (Throwable ignored) {}
                    Log.d(TAG, "模板信息流广告展示成功: " + adInfo);
                    // The height fix below runs on the UI thread and then waits one more frame on
                    // the ad child, so the child has been measured.
                    mFeedAdContainer.setVisibility(View.VISIBLE);
                    // 按广告内容高度调整容器高度
                    try {
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(() -> {
                                try {
                                    if (mFeedAdView == null) return;
                                    int childCount = mFeedAdView.getChildCount();
                                    if (childCount <= 0) return;
                                    final View adChild = mFeedAdView.getChildAt(0);
                                    // 等待下一帧测量完成
                                    adChild.post(() -> {
                                        try {
                                            int childHeight = adChild.getHeight();
                                            // A child that is not yet laid out reports 0, and in
                                            // that case the sizes stay as they are.
                                            if (childHeight <= 0) return;
                                            ViewGroup.LayoutParams lp = mFeedAdView.getLayoutParams();
                                            if (lp != null) {
                                                // Heights only grow here. WRAP_CONTENT (-2) and
                                                // MATCH_PARENT (-1) count as unset and are replaced
                                                // by a fixed value. Example: a 300 px container with
                                                // a 420 px ad child becomes 420, and a later 250 px
                                                // ad leaves it at 420.
                                                if (lp.height <= 0 || lp.height < childHeight) {
                                                    lp.height = childHeight;
                                                    mFeedAdView.setLayoutParams(lp);
                                                }
                                            }
                                            if (mFeedAdContainer != null) {
                                                ViewGroup.LayoutParams clp = mFeedAdContainer.getLayoutParams();
                                                if (clp != null && (clp.height <= 0 || clp.height < childHeight)) {
                                                    clp.height = childHeight;
                                                    mFeedAdContainer.setLayoutParams(clp);
                                                }
                                            }
                                        } catch (Exception ignored) {}
                                    });
                                } catch (Exception ignored) {}
                            });
                        }
                    } catch (Exception ignored) {}
                }
                
                @Override
                public void onAdClick(AdInfo adInfo) {
                    try { super.onAdClick(adInfo); } catch (Throwable ignored) {}
                }
                
                @Override
                public void onAdClose(AdInfo adInfo) {
                    try { super.onAdClose(adInfo); } catch (Throwable ignored) {}
                    // As with the banner, this stops reloads until a refresh clears the flag.
                    // Unlike the banner, nothing is cleared when no activity is attached.
                    mFeedAdDismissed = true;
                    // 关闭后移除广告视图并隐藏占位
                    try {
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(() -> {
                                try {
                                    if (mFeedAdView != null) {
                                        mFeedAdView.removeAllViews();
                                    }
                                    if (mFeedAdContainer != null) {
                                        mFeedAdContainer.setVisibility(View.GONE);
                                    }
                                } catch (Exception ignored) {}
                            });
                        }
                    } catch (Exception ignored) {}
                }
                
                @Override
                public void onError(int errNo, String msg) {
                    try { super.onError(errNo, msg); } catch (Throwable ignored) {}
                    Log.e(TAG, "模板信息流广告加载失败: 错误码=" + errNo + ", 错误信息=" + msg);
                    // The container stays hidden until the next loadFeedAd, which only a refresh
                    // triggers.
                    mFeedAdContainer.setVisibility(View.GONE);
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "加载模板信息流广告异常: " + e.getMessage());
            mFeedAdContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Fetches the carousel items. On success the list is swapped in, the pager is rebuilt and an
     * interstitial is requested. On error only the log and the refresh countdown run.
     */
    private void loadBanners() {
        ApiService.getInstance().getBanners(new ApiService.ApiCallback<List<Banner>>() {
            @Override
            public void onSuccess(List<Banner> banners) {
                if (getActivity() == null) return;
                getActivity().runOnUiThread(() -> {
                    // A null reply becomes an empty list, which setupBanner treats as nothing new
                    // to show.
                    mBanners = banners != null ? banners : new ArrayList<>();
                    setupBanner();
                    // showInterstitialAd is called after every successful carousel load, including
                    // loads from a refresh.
                    finishHomeRefreshIfNeeded();
                    
                    // 轮播图显示后展示插屏广告
                    AdUtils.showInterstitialAd(getActivity(), AdUtils.PageType.HOME);
                });
            }

            @Override
            public void onError(String error) {
                if (getActivity() == null) return;
                getActivity().runOnUiThread(() -> {
                    Log.e(TAG, "加载轮播图失败: " + error);
                    finishHomeRefreshIfNeeded();
                });
            }
        });
    }

    /**
     * Converts dp to pixels using the screen density, truncating the result. Example: 8 dp at
     * density 2.75 gives 22 px, and 4 dp gives 11 px.
     */
    private int dp(int value) {
        float d = getResources().getDisplayMetrics().density;
        return (int)(value * d);
    }

    /**
     * Asks ApiService for the site config and hands it to checkAppUpdate on the UI thread.
     * Failures are only logged.
     */
    private void getSiteConfig() {
        ApiService.getInstance().getSiteConfig(new ApiService.ApiCallback<SiteConfig>() {
            @Override
            public void onSuccess(SiteConfig config) {
                if (getActivity() == null) return;
                getActivity().runOnUiThread(() -> {
                    checkAppUpdate(config);
                });
            }

            @Override
            public void onError(String error) {
                Log.e(TAG, "获取站点配置失败: " + error);
            }
        });
    }

    /**
     * Both the version and the update url must be present and not blank; otherwise the method does
     * nothing.
     */
    private void checkAppUpdate(SiteConfig config) {
        if (config == null) return;
        
        String serverVersion = config.getAppVersion();
        String updateUrl = config.getAppUpdateUrl();
        
        if (serverVersion == null || serverVersion.trim().isEmpty() || 
            updateUrl == null || updateUrl.trim().isEmpty()) {
            Log.d(TAG, "版本更新信息不完整，跳过检查");
            return;
        }
        
        // 当前版本号
        String currentVersion = "1.0.0";
        // The comparison below is exact string equality. Any server value that differs from
        // currentVersion, whether higher, lower or differing only by spacing, shows the dialog.
        Log.d(TAG, "当前版本: " + currentVersion + ", 服务器版本: " + serverVersion);
        
        // 比较版本号
        if (!currentVersion.equals(serverVersion)) {
            // 版本不同，显示更新提示
            showUpdateDialog(serverVersion, updateUrl);
        } else {
            Log.d(TAG, "当前已是最新版本");
        }
    }

    /**
     * The dialog cannot be cancelled, so it closes only through its two buttons, and only the
     * positive button opens the update url.
     */
    private void showUpdateDialog(String serverVersion, String updateUrl) {
        if (getActivity() == null) return;
        
        new MaterialAlertDialogBuilder(getActivity())
            .setTitle("版本更新")
            .setMessage("发现新版本 " + serverVersion + "，是否立即更新？")
            .setPositiveButton("立即更新", (dialog, which) -> {
                // 打开更新地址
                openUpdateUrl(updateUrl);
            })
            .setNegativeButton("稍后更新", null)
            .setCancelable(false) // 不可通过返回键或点击外部取消
            .show();
    }

    /**
     * Trims the url, strips one leading and one trailing quote character, and sends it to whatever
     * app handles VIEW. Example: the text 'abc' with its single quotes becomes abc. A missing
     * handler throws, which is caught and reported with a toast.
     */
    private void openUpdateUrl(String updateUrl) {
        try {
            String cleanUrl = updateUrl.trim()
                .replaceAll("^'|^\"|'$|\"$", ""); // 移除首尾的单引号或双引号
            
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(cleanUrl));
            startActivity(intent);
            Log.d(TAG, "已打开更新地址: " + cleanUrl);
        } catch (Exception e) {
            Log.e(TAG, "打开更新地址失败: " + e.getMessage());
            if (getActivity() != null) {
                Toast.makeText(getActivity(), "打开更新地址失败", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Replaces the adapter on each load. An empty or null list keeps the old adapter and
     * indicators, and the old adapter, which reads mBanners, is told that its pages are gone.
     */
    private void setupBanner() {
        if (mBanners == null || mBanners.isEmpty()) {
            if (mBannerViewPager.getAdapter() != null) mBannerViewPager.getAdapter().notifyDataSetChanged();
            return;
        }

        BannerAdapter adapter = new BannerAdapter();
        // A new adapter is created each time so the pager re-reads the count from mBanners and
        // starts again at the first page, matching the 1/N text below.
        mBannerViewPager.setAdapter(adapter);

        // 设置指示器
        setupIndicators();

        // 初始化页码显示 1/N
        if (mPageIndicator != null) {
            mPageIndicator.setText("1/" + mBanners.size());
        }

        // 注册页面切换监听器
        // Every load registers it again, so the one from the load before is removed first.
        mBannerViewPager.clearOnPageChangeListeners();
        mBannerViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Keeps the dots and the N/total text in step for both user swipes and
                // auto-scroll, since setCurrentItem also fires onPageSelected.
                updateIndicators(position);
                if (mPageIndicator != null && mBanners.size() > 0) {
                    mPageIndicator.setText((position + 1) + "/" + mBanners.size());
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // A drag or settle stops the timer and idle restarts it with a full delay, so a
                // manual swipe gets a full interval before the next auto advance.
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    // 页面切换完成后继续自动滚动
                    startBannerAutoScroll();
                } else {
                    // 在滑动状态下停止自动滚动
                    stopBannerAutoScroll();
                }
            }
        });

        // 开始自动滚动
        startBannerAutoScroll();
    }

    /**
     * Fetches tools. Success replaces mTools (null becomes empty), refreshes the grid and shows
     * it, and both success and failure count down a pending refresh.
     */
    private void loadTools() {
        ApiService.getInstance().getTools(new ApiService.ApiCallback<List<Tool>>() {
            @Override
            public void onSuccess(List<Tool> tools) {
                if (getActivity() == null) return;
                getActivity().runOnUiThread(() -> {
                    mTools = tools != null ? tools : new ArrayList<>();
                    mToolsAdapter.notifyDataSetChanged();
                    // The grid is made visible on a successful load; an error leaves its
                    // visibility as the layout set it.
                    mToolsRecyclerView.setVisibility(View.VISIBLE);
                    finishHomeRefreshIfNeeded();
                });
            }

            @Override
            public void onError(String error) {
                if (getActivity() == null) return;
                getActivity().runOnUiThread(() -> {
                    Log.e(TAG, "加载工具列表失败: " + error);
                    finishHomeRefreshIfNeeded();
                });
            }
        });
    }

    /**
     * Cancels any pending advance first, so repeated calls from onResume, setupBanner and the page
     * listener keep one tracked task. The task moves one page forward and reposts itself, and the
     * modulo wraps the last page to the first. Example: 3 banners on page 2 gives (2+1)%3 = 0.
     */
    private void startBannerAutoScroll() {
        stopBannerAutoScroll();
        mBannerRunnable = new Runnable() {
            @Override
            public void run() {
                // 没有轮播图时不滚动，加载后由 setupBanner 重新启动
                if (mBanners.isEmpty()) return;
                int currentItem = mBannerViewPager.getCurrentItem();
                int nextItem = (currentItem + 1) % mBanners.size();
                mBannerViewPager.setCurrentItem(nextItem, true);
                mHandler.postDelayed(this, BANNER_AUTO_SCROLL_INTERVAL);
            }
        };
        mHandler.postDelayed(mBannerRunnable, BANNER_AUTO_SCROLL_INTERVAL);
    }

    /**
     * Removes only the task that mBannerRunnable refers to, then drops the reference so a later
     * stop does nothing.
     */
    private void stopBannerAutoScroll() {
        if (mBannerRunnable != null) {
            mHandler.removeCallbacks(mBannerRunnable);
            mBannerRunnable = null;
        }
    }

    /**
     * Creates one 8 dp dot with 4 dp side margins per banner, all unselected, then marks the first
     * to match the pager's starting page.
     */
    private void setupIndicators() {
        mIndicatorLayout.removeAllViews();
        
        for (int i = 0; i < mBanners.size(); i++) {
            View indicator = new View(getContext());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(8), dp(8));
            params.setMargins(dp(4), 0, dp(4), 0);
            indicator.setLayoutParams(params);
            indicator.setBackgroundResource(android.R.drawable.presence_invisible);
            mIndicatorLayout.addView(indicator);
        }
        
        // 设置第一个指示器为选中状态
        if (mBanners.size() > 0) {
            updateIndicators(0);
        }
    }

    /**
     * Marks the dot at position as online and every other dot as invisible. A position past the
     * last dot leaves all dots unselected.
     */
    private void updateIndicators(int position) {
        for (int i = 0; i < mIndicatorLayout.getChildCount(); i++) {
            View indicator = mIndicatorLayout.getChildAt(i);
            if (i == position) {
                indicator.setBackgroundResource(android.R.drawable.presence_online);
            } else {
                indicator.setBackgroundResource(android.R.drawable.presence_invisible);
            }
        }
    }

    private void handleBannerClick(String linkUrl) {
        if (getContext() == null) {
            return;
        }
        
        try {
            if (linkUrl.startsWith("myapp://")) {
                // 解析自定义URL
                handleInternalUrl(linkUrl);
            } else {
                // 打开外部链接
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(linkUrl));
                startActivity(intent);
            }
        } catch (Exception e) {
            Toast.makeText(getContext(), "打开链接失败", Toast.LENGTH_SHORT).show();
        }
    }

    private void handleInternalUrl(String linkUrl) {
        // 解析自定义URL
        Uri uri = Uri.parse(linkUrl);
        String host = uri.getHost();
        
        if ("detail".equals(host)) {
            // 跳转到文件详情页面
            String fileId = uri.getQueryParameter("id");
            String categoryId = uri.getQueryParameter("cate");
            
            Intent intent = new Intent(getContext(), FileDetailActivityNew.class);
            if (fileId != null) {
                intent.putExtra("file_id", Integer.parseInt(fileId));
            }
            if (categoryId != null) {
                intent.putExtra("category_id", Integer.parseInt(categoryId));
            }
            startActivity(intent);
        }
    }

    /**
     * Rejects a tool without a link. When the reward switch is on, a tool flagged need_ads goes
     * through a confirm dialog and then a reward ad. With the switch off, or without the flag, the
     * link opens directly.
     */
    private void handleToolClick(Tool tool) {
        if (tool == null) {
            return;
        }

        String linkUrl = tool.getLink_url();
        if (linkUrl == null || linkUrl.isEmpty()) {
            Toast.makeText(getContext(), "链接地址无效", Toast.LENGTH_SHORT).show();
            return;
        }

        // 检查是否需要广告
        if (tool.isNeed_ads()) {
            // 检查激励广告开关
            if (AdConfigManager.getInstance().isRewardEnabled()) {
                // 显示Material Design对话框
                MaterialDialogHelper.showMessage(
                    getContext(),
                    "需要观看广告",
                    "此工具需要看完广告才能解锁使用",
                    "好的",
                    () -> showRewardAd(linkUrl),
                    "取消",
                    () -> Toast.makeText(getContext(), "已取消操作", Toast.LENGTH_SHORT).show()
                );
            } else {
                // 激励广告被禁用，直接打开链接
                openToolLink(linkUrl);
            }
        } else {
            // 直接打开链接
            openToolLink(linkUrl);
        }
    }

    /**
     * Needs an attached activity for the ad. openToolLink is passed to AdUtils as the callback
     * that opens the link.
     */
    private void showRewardAd(String linkUrl) {
        Activity currentActivity = getActivity();
        if (currentActivity == null) {
            Toast.makeText(getContext(), "当前页面不可用", Toast.LENGTH_SHORT).show();
            return;
        }
        
        AdUtils.showRewardAd(currentActivity, linkUrl, () -> openToolLink(linkUrl));
    }

    private void openToolLink(String linkUrl) {
        try {
            if (linkUrl == null || linkUrl.isEmpty()) {
                Toast.makeText(getContext(), "链接地址无效", Toast.LENGTH_SHORT).show();
                return;
            }
            
            // 清理链接地址，移除反引号、单引号和首尾空格
            String cleanUrl = linkUrl.replaceAll("[`']", "").trim();
            String lower = cleanUrl.toLowerCase();
            
            // 检测是否是scheme格式的链接（如 myapp:// 等）
            boolean hasScheme = cleanUrl.matches("^[a-zA-Z][a-zA-Z0-9+\\-.]*:.*");
            boolean isHttpLink = lower.startsWith("http://") || lower.startsWith("https://");
            
            if (hasScheme && !isHttpLink) {
                // 这是应用间跳转链接，直接用 Intent.ACTION_VIEW 打开
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(cleanUrl));
                    startActivity(intent);
                } catch (Exception e) {
                    Toast.makeText(getContext(), "无法打开该链接", Toast.LENGTH_SHORT).show();
                }
                return;
            }
            
            // http/https 格式或无协议的，用 WebView 打开
            if (!hasScheme && !cleanUrl.startsWith("http://") && !cleanUrl.startsWith("https://")) {
                // At this point only links with no scheme can lack an http or https prefix.
                cleanUrl = "http://" + cleanUrl;
            }
            
            Log.d(TAG, "打开工具链接: " + cleanUrl);
            Intent intent = new Intent(getContext(), WebViewActivity.class);
            intent.putExtra("url", cleanUrl);
            intent.putExtra("title", "工具详情");
            startActivity(intent);
        } catch (Exception e) {
            Log.e(TAG, "打开工具链接失败: " + e.getMessage());
            Toast.makeText(getContext(), "打开链接失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Pages are built from mBanners at the moment each page is created, so the adapter keeps no
     * list of its own.
     */
    class BannerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return mBanners.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Each page is a new center-cropped ImageView loaded by Glide. The banner is captured
            // so its link is read when the page is tapped.
            ImageView imageView = new ImageView(getContext());
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            
            Banner banner = mBanners.get(position);
            Glide.with(getContext())
                    .load(banner.getImageUrl())
                    .into(imageView);
            
            imageView.setOnClickListener(v -> {
                String linkUrl = banner.getLinkUrl();
                // Tapping a banner that has no link does nothing.
                if (linkUrl != null && !linkUrl.isEmpty()) {
                    handleBannerClick(linkUrl);
                }
            });
            
            container.addView(imageView);
            return imageView;
        }

        /**
         * Removes the view of a page the pager discards. Together with isViewFromObject, this
         * makes the view itself serve as the page key.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    /**
     * Binds mTools to item_tool cells. The list is read live, so code that replaces it must then
     * call notifyDataSetChanged.
     */
    class ToolsAdapter extends RecyclerView.Adapter<ToolsAdapter.ToolViewHolder> {
        @Override
        public ToolViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_tool, parent, false);
            return new ToolViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ToolViewHolder holder, int position) {
            Tool tool = mTools.get(position);
            holder.toolName.setText(tool.getName());
            // Glide shows the system default app icon while loading and on failure. The click
            // listener captures this tool, and each rebind replaces it.
            holder.toolDescription.setText(tool.getDescription());

            // 加载图标
            Glide.with(getContext())
                    .load(tool.getIcon_url())
                    .placeholder(android.R.mipmap.sym_def_app_icon)
                    .error(android.R.mipmap.sym_def_app_icon)
                    .into(holder.toolIcon);

            // 点击事件
            holder.itemView.setOnClickListener(v -> handleToolClick(tool));
        }

        @Override
        public int getItemCount() {
            return mTools.size();
        }

        /**
         * Caches the icon, name and description views, which are looked up once per inflated cell.
         */
        class ToolViewHolder extends RecyclerView.ViewHolder {
            ImageView toolIcon;
            TextView toolName;
            TextView toolDescription;

            ToolViewHolder(View itemView) {
                super(itemView);
                toolIcon = itemView.findViewById(R.id.tool_icon);
                toolName = itemView.findViewById(R.id.tool_name);
                toolDescription = itemView.findViewById(R.id.tool_description);
            }
        }
    }
}
