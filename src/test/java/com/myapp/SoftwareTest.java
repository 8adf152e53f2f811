package com.myapp;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.myapp.fragment.SoftwareFragment;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.List;

public class SoftwareTest extends AppTestBase {

    private TabActivity openSoftware() {
        TabActivity tabs = launch(TabActivity.class);
        tabs.findViewById(R.id.navigation_software).performClick();
        waitFor(() -> names(tabs).size() == 50);
        return tabs;
    }

    /** A view of the software tab (the other tabs reuse some ids). */
    private static <T extends android.view.View> T view(TabActivity tabs, int id) {
        return tabs.mFragments[1].getView().findViewById(id);
    }

    private static RecyclerView list(TabActivity tabs) {
        return view(tabs, R.id.recycler_view);
    }

    private static List<String> names(TabActivity tabs) {
        return rowTexts(list(tabs), R.id.tv_name);
    }

    private static int selectedTab(TabActivity tabs) {
        return ((TabLayout) tabs.findViewById(R.id.tab_layout)).getSelectedTabPosition();
    }

    private static void swipe(TabActivity tabs, float fromX, float toX) {
        long now = SystemClock.uptimeMillis();
        list(tabs).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, 200, 0));
        list(tabs).dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, toX, 205, 0));
        list(tabs).dispatchTouchEvent(MotionEvent.obtain(now, now + 60, MotionEvent.ACTION_UP, toX, 205, 0));
    }

    @Test
    public void listsCategoryFilesPagesOnScrollAndOpensDetails() {
        TabActivity tabs = openSoftware();
        TabLayout tabLayout = tabs.findViewById(R.id.tab_layout);
        assertEquals("常用工具", tabLayout.getTabAt(0).getText());
        assertEquals(3, tabLayout.getTabCount());

        list(tabs).findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent detail = nextStarted();
        assertEquals("101", detail.getStringExtra("file_id"));
        assertEquals(1, detail.getIntExtra("category_id", 0));
        assertEquals("文件助手", detail.getStringExtra("file_name"));
        list(tabs).findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.btn_download).performClick();
        assertEquals("102", nextStarted().getStringExtra("file_id"));

        list(tabs).scrollBy(0, 100000);
        waitFor(() -> names(tabs).size() == 60);
        assertEquals("文件助手", names(tabs).get(0));

        tabs.findViewById(R.id.btn_download_list).performClick();
        launchStarted(DownloadListActivity.class);
    }

    @Test
    public void swipesChangeCategoryAndPullToRefreshReloads() {
        TabActivity tabs = openSoftware();
        swipe(tabs, 300, 100);
        waitFor(() -> names(tabs).size() == 7);
        assertEquals(1, selectedTab(tabs));
        swipe(tabs, 100, 300);
        waitFor(() -> names(tabs).size() == 50);
        assertEquals(0, selectedTab(tabs));

        backend.data().getAsJsonArray("files").remove(0);
        ((SmartRefreshLayout) view(tabs, R.id.refresh_layout)).autoRefresh();
        waitFor(() -> "清理助手".equals(names(tabs).get(0)));
    }

    @Test
    public void listBannersSitOnTopAndEveryFifthRowAndAClosedOneRemovesThemUntilRefresh() {
        TabActivity tabs = openSoftware();
        assertEquals(60, list(tabs).getAdapter().getItemCount());
        for (int position : new int[] {0, 6, 12, 54}) {
            assertEquals(1, list(tabs).getAdapter().getItemViewType(position));
        }
        loadAds();
        clickText(list(tabs).findViewHolderForAdapterPosition(0).itemView, "×");
        assertEquals(50, list(tabs).getAdapter().getItemCount());
        settle();
        String closed = logs("banner", "close").get(0).get("request_id").getAsString();
        assertTrue(logs("banner", "request_start").stream().anyMatch(start -> closed.equals(start.get("request_id").getAsString())
                && start.get("issued_token").equals(logs("banner", "close").get(0).get("token"))));

        ((SmartRefreshLayout) view(tabs, R.id.refresh_layout)).autoRefresh();
        waitFor(() -> list(tabs).getAdapter().getItemCount() == 60);
    }

    @Test
    public void searchFiltersTheCurrentCategoryOrAllOfThemAndClearingGoesBack() {
        TabActivity tabs = openSoftware();
        EditText input = view(tabs, R.id.search_input);
        input.setText("扫描");
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> names(tabs).size() == 3);
        assertEquals(List.of("二维码扫描", "文档扫描仪", "名片扫描"), names(tabs));

        input.setText("播放器");
        tabs.findViewById(R.id.search_mode_global).performClick();
        ((SmartRefreshLayout) view(tabs, R.id.refresh_layout)).autoRefresh();
        waitFor(() -> "找到 2 个结果".equals(ShadowToast.getTextOfLatestToast()));
        settle();
        assertEquals(List.of("本地播放器", "音乐播放器"), names(tabs));
        assertEquals(0, selectedTab(tabs));

        input.setText("");
        waitFor(() -> names(tabs).size() == 50);

        input.setText("播放器");
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ((TabLayout) tabs.findViewById(R.id.tab_layout)).getTabAt(1).select();
        waitFor(() -> names(tabs).size() == 7);
        settle();
        settle();
        assertEquals(7, names(tabs).size());
    }

    @Test
    public void aPageOfThePreviousCategoryArrivingAfterATabSwitchIsLeftOut() throws Exception {
        TabActivity tabs = openSoftware();
        Socket held;
        String request;
        try (ServerSocket slowNetwork = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            System.setProperty("http.proxyPort", String.valueOf(slowNetwork.getLocalPort()));
            list(tabs).scrollBy(0, 100000);
            do {
                held = slowNetwork.accept();
                request = new BufferedReader(new InputStreamReader(held.getInputStream(), UTF_8)).readLine();
            } while (!request.contains("/api/files?"));
            System.setProperty("http.proxyPort", String.valueOf(backend.port()));
        }
        ((TabLayout) tabs.findViewById(R.id.tab_layout)).getTabAt(1).select();
        waitFor(() -> names(tabs).size() == 7);

        Proxy stub = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", backend.port()));
        byte[] page = new URL(request.split(" ")[1]).openConnection(stub).getInputStream().readAllBytes();
        try (OutputStream out = held.getOutputStream()) {
            out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/json\r\nContent-Length: " + page.length
                    + "\r\nConnection: close\r\n\r\n").getBytes(UTF_8));
            out.write(page);
        }
        settle();
        assertEquals(7, names(tabs).size());
    }

    @Test
    public void setCurrentCategoryIdLoadsThatCategoryAndSelectsItsTab() {
        TabActivity tabs = openSoftware();
        ((SoftwareFragment) tabs.mFragments[1]).setCurrentCategoryId(3);
        waitFor(() -> names(tabs).size() == 3);
        assertEquals(2, selectedTab(tabs));
        assertTrue(names(tabs).contains("电池管理"));
    }
}
