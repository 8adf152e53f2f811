package com.myapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.JsonObject;
import com.myapp.fragment.ArticleFragment;
import com.myapp.fragment.HomeFragment;
import com.myapp.fragment.MineFragment;
import com.myapp.fragment.SoftwareFragment;
import com.yinli.sspad.sdk.YLAdSdk;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

public class StartupTest extends AppTestBase {

    private SplashActivity startSplash() {
        return launch(SplashActivity.class);
    }

    @Test
    public void splashShowsItsAdThenOpensTheTabsWhenTheAdCloses() {
        SplashActivity splash = startSplash();
        loadAds();
        assertEquals(1, ((ViewGroup) splash.findViewById(R.id.splash_ad_container)).getChildCount());
        assertNull(nextStarted());
        ((ViewGroup) splash.findViewById(R.id.splash_ad_container)).getChildAt(0).performClick();

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        launchStarted(TabActivity.class);
        settle();
        JsonObject start = logs("splash", "request_start").get(0);
        String token = start.get("issued_token").getAsString();
        for (String event : new String[] {"show", "click", "close"}) {
            JsonObject log = logs("splash", event).get(0);
            assertEquals(start.get("request_id"), log.get("request_id"));
            assertEquals(token, log.get("token").getAsString());
        }
    }

    @Test
    public void disabledSplashGoesStraightToTheTabs() throws Exception {
        data("ad_config").getAsJsonObject("splash").addProperty("enabled", false);
        restartApp();
        startSplash();
        launchStarted(TabActivity.class);
        assertTrue(logs("splash", "request_start").isEmpty());
    }

    @Test
    public void splashAdErrorIsLoggedAndOpensTheTabs() {
        YLAdSdk.setLoadError(true);
        startSplash();
        loadAds();
        launchStarted(TabActivity.class);
        waitFor(() -> logs("splash", "error").size() == 1);
        assertEquals(logs("splash", "request_start").get(0).get("issued_token"), logs("splash", "error").get(0).get("token"));
    }

    @Test
    public void splashRetriesOnceWhenTheConfigHasNotArrivedThenOpensTheTabs() throws Exception {
        clearSingletons();
        SplashActivity splash = startSplash();
        assertFalse(splash.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        launchStarted(TabActivity.class);
    }

    @Test
    public void bottomNavigationSwitchesTabsAndFragmentIndexOpensOne() {
        TabActivity tabs = launch(TabActivity.class);
        Class<?>[] fragments = {HomeFragment.class, SoftwareFragment.class, ArticleFragment.class, MineFragment.class};
        int[] items = {R.id.navigation_software, R.id.navigation_article, R.id.navigation_mine, R.id.navigation_home};
        for (int i = 0; i < items.length; i++) {
            tabs.findViewById(items[i]).performClick();
            settle();
            assertTrue(tabs.mFragments[(i + 1) % 4].isVisible());
            assertTrue(fragments[(i + 1) % 4].isInstance(tabs.mFragments[(i + 1) % 4]));
            assertFalse(tabs.mFragments[i].isVisible());
        }

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TabActivity.class).putExtra("fragment_index", 3);
        TabActivity mine = launch(TabActivity.class, intent);
        assertTrue(mine.mFragments[3].isVisible());
        assertEquals(R.id.navigation_mine, ((BottomNavigationView) mine.findViewById(R.id.bottom_navigation)).getSelectedItemId());

        ActivityController<TabActivity> rotated = Robolectric.buildActivity(TabActivity.class).setup().visible();
        rotated.get().findViewById(R.id.navigation_article).performClick();
        settle();
        TabActivity recreated = rotated.recreate().get();
        settle();
        assertEquals(2, ((ViewGroup) recreated.findViewById(R.id.fragment_container)).getChildCount());
        assertTrue(recreated.mFragments[2].isVisible());
        recreated.findViewById(R.id.navigation_home).performClick();
        settle();
        assertTrue(recreated.mFragments[0].isVisible());
        assertFalse(recreated.mFragments[2].isVisible());
    }
}
