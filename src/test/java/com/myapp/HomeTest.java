/*
 * Covers the home tab of TabActivity: the banner carousel, tool links, reward-ad gating,
 * pull-to-refresh, the update dialog, the FAQ screen, ad event logging, interstitial frequency and
 * banner retries while the ad config is missing. openHome launches TabActivity and returns once
 * the carousel shows its first of three pages and four tools are listed. Tests change backend data
 * or ad_config before opening a screen, and call restartApp when the change has to be present at
 * app start. Ad behaviour is checked through loadAds, the reward-verified flag of YLAdSdk and the
 * event logs the backend records.
 */
package com.myapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.gson.JsonArray;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.yinli.sspad.sdk.YLAdSdk;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

public class HomeTest extends AppTestBase {

    private TabActivity openHome() {
        TabActivity tabs = launch(TabActivity.class);
        // Waiting on both the indicator and the tool count means the banner and tool requests have
        // both answered before anything is clicked.
        waitFor(() -> "1/3".equals(text(tabs, R.id.page_indicator)) && tools(tabs).getAdapter().getItemCount() == 4);
        return tabs;
    }

    private static RecyclerView tools(TabActivity tabs) {
        return tabs.findViewById(R.id.tools_recycler_view);
    }

    private static void clickTool(TabActivity tabs, int position) {
        tools(tabs).findViewHolderForAdapterPosition(position).itemView.performClick();
        // settle lets the tool's dialog or started activity appear before the caller checks it.
        settle();
    }

    private static ViewGroup adView(TabActivity tabs, int id) {
        return tabs.findViewById(id);
    }

    @Test
    public void carouselScrollsAndOpensDetailAndOtherLinks() {
        TabActivity tabs = openHome();
        ViewPager pager = tabs.findViewById(R.id.banner_viewpager);
        assertEquals(3, ((ViewGroup) tabs.findViewById(R.id.indicator_layout)).getChildCount());
        // Three seconds of main-looper time advance the carousel once on its own, from item 0 to
        // item 1, with the indicator at '2/3'.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(1, pager.getCurrentItem());
        assertEquals("2/3", text(tabs, R.id.page_indicator));

        // Pager child 1 is a web link and starts ACTION_VIEW. Child 0 is a file banner and starts
        // the detail with file_id 101 and category_id 1 as int extras.
        pager.getChildAt(1).performClick();
        Intent view = nextStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/promo", view.getDataString());

        pager.getChildAt(0).performClick();
        Intent detail = nextStarted();
        assertEquals(101, detail.getIntExtra("file_id", 0));
        assertEquals(1, detail.getIntExtra("category_id", 0));
        FileDetailActivityNew activity = launch(FileDetailActivityNew.class, detail);
        waitFor(() -> "文件助手".equals(text(activity, R.id.tv_name)));
    }

    @Test
    public void toolsOpenHttpLinksInTheWebViewAndOtherSchemesOutside() {
        TabActivity tabs = openHome();
        // Tool 1 has an https link, so it opens in the in-app WebView under the toolbar title.
        // Tool 2 has a market: link, so it goes out as ACTION_VIEW.
        clickTool(tabs, 1);
        WebViewActivity web = launchStarted(WebViewActivity.class);
        assertEquals("https://example.com/speed", shadowOf((WebView) web.findViewById(R.id.web_view)).getLastLoadedUrl());
        assertEquals("工具详情", ((MaterialToolbar) web.findViewById(R.id.toolbar)).getTitle().toString());

        clickTool(tabs, 2);
        Intent market = nextStarted();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.example.cleaner", market.getDataString());
    }

    @Test
    public void adToolOpensOnlyAfterAVerifiedRewardAd() {
        TabActivity tabs = openHome();
        // With the reward unverified, no activity starts, a toast is shown, and the backend gets
        // one reward result with reward_verify false. After setRewardVerified(true), the same
        // steps open the tool's URL and the second result carries reward_verify true.
        clickTool(tabs, 0);
        clickPositive("此工具需要看完广告才能解锁使用");
        loadAds();
        clickPositive("激励视频广告占位");
        assertNull(nextStarted());
        assertEquals("未满足激励条件，请完整观看广告", ShadowToast.getTextOfLatestToast());
        waitFor(() -> backend.rewardResults().size() == 1);
        assertFalse(backend.rewardResults().get(0).get("reward_verify").getAsBoolean());

        YLAdSdk.setRewardVerified(true);
        clickTool(tabs, 0);
        clickPositive("此工具需要看完广告才能解锁使用");
        loadAds();
        clickPositive("激励视频广告占位");
        assertEquals("https://example.com/convert", launchStarted(WebViewActivity.class).getIntent().getStringExtra("url"));
        waitFor(() -> backend.rewardResults().size() == 2);
        assertTrue(backend.rewardResults().get(1).get("reward_verify").getAsBoolean());
    }

    @Test
    public void adToolOpensAtOnceWhenRewardAdsAreOff() throws Exception {
        // Reward ads are switched off before restartApp, so the restarted app opens tool 0
        // straight away with no ad dialog.
        data("ad_config").getAsJsonObject("reward").addProperty("enabled", false);
        restartApp();
        clickTool(openHome(), 0);
        assertEquals("https://example.com/convert", launchStarted(WebViewActivity.class).getIntent().getStringExtra("url"));
    }

    @Test
    public void pullToRefreshReloadsToolsAndClosedAdsThenStopsTheSpinner() {
        TabActivity tabs = openHome();
        loadAds();
        // Closing both the banner ad and the feed ad hides their containers; a refresh must bring
        // them back along with the tools.
        clickText(adView(tabs, R.id.banner_ad_view), "×");
        clickText(adView(tabs, R.id.feed_ad_view), "×");
        assertEquals(View.GONE, tabs.findViewById(R.id.banner_ad_container).getVisibility());
        assertEquals(View.GONE, tabs.findViewById(R.id.feed_ad_container).getVisibility());

        // Removing the fourth tool lets the wait tell the reloaded list (3 items) from the old one
        // (4), and !isRefreshing checks that the spinner stopped.
        backend.data().getAsJsonArray("tools").remove(3);
        SmartRefreshLayout refresh = tabs.findViewById(R.id.refresh_layout);
        refresh.autoRefresh();
        waitFor(() -> tools(tabs).getAdapter().getItemCount() == 3 && !refresh.isRefreshing());
        loadAds();
        assertEquals(View.VISIBLE, tabs.findViewById(R.id.banner_ad_container).getVisibility());
        assertEquals(1, adView(tabs, R.id.banner_ad_view).getChildCount());
        assertEquals(1, adView(tabs, R.id.feed_ad_view).getChildCount());

        // An empty banners array brings the pager adapter to zero. The layout pass and settle then
        // run the empty carousel, and any exception they throw fails the test.
        backend.data().add("banners", new JsonArray());
        ViewPager pager = tabs.findViewById(R.id.banner_viewpager);
        refresh.autoRefresh();
        waitFor(() -> pager.getAdapter().getCount() == 0 && !refresh.isRefreshing());
        pager.requestLayout();
        settle();
    }

    @Test
    public void updateDialogShowsOnlyForAnotherVersionAndOpensTheUpdateAddress() {
        openHome();
        // While the backend's app_version matches the app, no update dialog appears. Setting
        // '2.0.0' makes the next openHome offer one, and its positive button opens the update
        // address.
        assertFalse(dialogShown("版本更新"));

        data("site_config").addProperty("app_version", "2.0.0");
        openHome();
        clickPositive("发现新版本 2.0.0，是否立即更新？");
        Intent update = nextStarted();
        assertEquals(Intent.ACTION_VIEW, update.getAction());
        assertEquals("https://example.com/update", update.getDataString());
    }

    @Test
    public void faqShowsEightCardsAndABannerWhenBannersAreOn() throws Exception {
        openHome().findViewById(R.id.faq_button).performClick();
        FAQActivity faq = launchStarted(FAQActivity.class);
        loadAds();
        ViewGroup cards = faq.findViewById(R.id.faq_container);
        // Nine children are eight FAQ cards plus a banner at index 8; with banners disabled and
        // the app restarted, only the eight cards remain.
        assertEquals(9, cards.getChildCount());
        assertTrue(texts(cards.getChildAt(8)).contains("广告"));

        data("ad_config").getAsJsonObject("banner").addProperty("enabled", false);
        restartApp();
        assertEquals(8, ((ViewGroup) launch(FAQActivity.class).findViewById(R.id.faq_container)).getChildCount());
    }

    @Test
    public void homeAdsShowAndLogTheirEventsWithOneTokenPerRequest() {
        TabActivity tabs = openHome();
        loadAds();
        assertEquals(1, adView(tabs, R.id.feed_ad_view).getChildCount());
        dialogWith("插屏广告占位");
        adView(tabs, R.id.banner_ad_view).getChildAt(0).performClick();
        clickText(adView(tabs, R.id.banner_ad_view), "×");
        settle();
        // The banner's request_start entry holds the request_id and the issued_token. The show,
        // click and close entries must each carry that same request id and token, so one token
        // covers a whole request.
        String requestId = logs("banner", "request_start").get(0).get("request_id").getAsString();
        String token = logs("banner", "request_start").get(0).get("issued_token").getAsString();
        for (String event : new String[] {"show", "click", "close"}) {
            assertEquals(requestId, logs("banner", event).get(0).get("request_id").getAsString());
            assertEquals(token, logs("banner", event).get(0).get("token").getAsString());
        }
        // The home interstitial is logged with page_type HOME, and its show token equals the token
        // issued at its request_start.
        assertEquals("HOME", logs("interstitial", "show").get(0).get("page_type").getAsString());
        assertEquals(logs("interstitial", "request_start").get(0).get("issued_token"), logs("interstitial", "show").get(0).get("token"));
    }

    @Test
    public void interstitialShowsOncePerFiveMinutesPerPage() {
        // Opening home twice in a row logs a single interstitial show, while the file detail page
        // shows its own, so the limit is kept per page.
        openHome();
        loadAds();
        openHome();
        loadAds();
        assertEquals(1, logs("interstitial", "show").size());

        Intent detail = new Intent(RuntimeEnvironment.getApplication(), FileDetailActivityNew.class).putExtra("file_id", "101");
        launch(FileDetailActivityNew.class, detail);
        loadAds();
        assertEquals("FILE_DETAIL", logs("interstitial", "show").get(1).get("page_type").getAsString());

        // Moving the home page's last-shown time back five minutes in the ad_utils_pref
        // preferences lets the next home open show again, for three shows in all.
        RuntimeEnvironment.getApplication().getSharedPreferences("ad_utils_pref", 0).edit()
                .putLong("last_interstitial_time_home", System.currentTimeMillis() - Duration.ofMinutes(5).toMillis()).commit();
        openHome();
        loadAds();
        assertEquals(3, logs("interstitial", "show").size());
    }

    @Test
    public void bannerWaitsForItsSlotIdAndGivesUpAfterSixTries() throws Exception {
        // Clearing singletons and re-running Application.onCreate starts from a fresh config load.
        // Once AdConfigManager reports loaded, one more 600 ms of looper time lets the banner
        // fill.
        clearSingletons();
        RuntimeEnvironment.getApplication().onCreate();
        TabActivity waiting = launch(TabActivity.class);
        waitFor(() -> AdConfigManager.getInstance().isLoaded());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        loadAds();
        assertEquals(1, adView(waiting, R.id.banner_ad_view).getChildCount());

        // The second round clears singletons without calling onCreate, so the config stays
        // unloaded. The feed container stays hidden, and the banner container stays visible
        // through five 600 ms waits, then hides after the sixth.
        clearSingletons();
        TabActivity never = launch(TabActivity.class);
        assertEquals(View.GONE, never.findViewById(R.id.feed_ad_container).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600 * 5));
        assertEquals(View.VISIBLE, never.findViewById(R.id.banner_ad_container).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(View.GONE, never.findViewById(R.id.banner_ad_container).getVisibility());
    }
}
