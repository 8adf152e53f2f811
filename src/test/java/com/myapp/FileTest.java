/*
 * Exercises the file detail, download and file-list screens against the test backend, and checks
 * downloads by reading DownloadManager's own records instead of the UI. Each test picks its file
 * by id: '101' free, '102' login-only, '103' VIP, '104' reward ad, and '110' and '120' for the
 * fallbacks. Most tests open a detail through openDetail and press download through download.
 * Login state, site_config flags and the ad SDK's reward-verified flag change between steps, so
 * the order of steps inside each test matters. The file-list tests reach the RecyclerView by
 * walking the window's view tree.
 */
package com.myapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

public class FileTest extends AppTestBase {

    private static Intent detailIntent(String fileId) {
        // Only the file id varies between tests, so category_id and file_name are fixed values.
        return new Intent(RuntimeEnvironment.getApplication(), FileDetailActivityNew.class)
                .putExtra("file_id", fileId).putExtra("category_id", 1).putExtra("file_name", "文件");
    }

    private static FileDetailActivityNew openDetail(String fileId) {
        FileDetailActivityNew detail = launch(FileDetailActivityNew.class, detailIntent(fileId));
        // Returns only after tv_name has text, meaning the detail has been filled, so a caller can
        // press download at once.
        waitFor(() -> text(detail, R.id.tv_name).length() > 0);
        return detail;
    }

    private static void download(FileDetailActivityNew detail) {
        detail.findViewById(R.id.btn_download).performClick();
        // settle lets the click's work run before the caller looks for dialogs or DownloadManager
        // rows.
        settle();
    }

    /** Title and address of each download the app has handed to DownloadManager. */
    private static List<String> downloads() {
        DownloadManager manager = (DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE);
        List<String> rows = new ArrayList<>();
        // An empty Query matches every download, and try-with-resources closes the cursor. Each
        // row becomes title and URI joined by one space, the exact form the assertions compare
        // against.
        try (Cursor cursor = manager.query(new DownloadManager.Query())) {
            while (cursor.moveToNext()) {
                rows.add(cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TITLE)) + " "
                        + cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_URI)));
            }
        }
        return rows;
    }

    @Test
    public void freeFileShowsItsDetailDownloadsAndIsListedInDownloads() {
        // Before any download, the download list shows its empty view; after one download the view
        // is GONE and the list starts with the file name.
        assertEquals(View.VISIBLE, launch(DownloadListActivity.class).findViewById(R.id.tv_empty).getVisibility());
        FileDetailActivityNew detail = openDetail("101");
        assertEquals("文件助手", text(detail, R.id.tv_name));
        assertEquals("大小：2.0 MB    时间：2024-01-01    版本：1.0.0", text(detail, R.id.tv_info));
        assertEquals("分类：常用工具 ›", text(detail, R.id.tv_category));
        assertEquals("一款简单好用的小工具。", text(detail, R.id.tv_description));

        download(detail);
        // The title is the file name shown on the detail, and the URI is the backend's file
        // address on the local test port.
        assertEquals(List.of("文件助手 http://localhost:18080/files/101.apk"), downloads());
        DownloadListActivity list = launch(DownloadListActivity.class);
        assertEquals(View.GONE, list.findViewById(R.id.tv_empty).getVisibility());
        assertTrue(texts(list.findViewById(R.id.list_downloads)).startsWith("文件助手\n"));
    }

    @Test
    public void loginOnlyFileAsksAGuestToLogInAndDownloadsOnceLoggedIn() {
        // Built through a controller instead of launch, so the same activity can be paused and
        // resumed around the login below.
        ActivityController<FileDetailActivityNew> controller = Robolectric.buildActivity(FileDetailActivityNew.class, detailIntent("102")).setup().visible();
        FileDetailActivityNew detail = controller.get();
        waitFor(() -> text(detail, R.id.tv_name).length() > 0);
        download(detail);
        // As a guest, download only brings up a dialog whose positive button starts LoginActivity,
        // and DownloadManager stays empty.
        clickPositive("下载此文件需要先登录账号");
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(downloads().isEmpty());

        // The activity is paused before login and resumed after it, so the screen picks up the
        // login; the same download button then queues exactly one file.
        controller.pause();
        login("demo", "demo123");
        controller.resume();
        settle();
        download(detail);
        assertEquals(1, downloads().size());
    }

    @Test
    public void vipFilesAndBlockedFilesShowTheBackendsMessage() {
        // File 103 is refused with the backend's VIP message both as a guest and after logging in
        // as the demo user.
        download(openDetail("103"));
        dialogWith("该文件仅限VIP会员下载");
        login("demo", "demo123");
        download(openDetail("103"));
        dialogWith("该文件仅限VIP会员下载");

        // Turning on require_vip_download in site_config makes even the free file 101 answer with
        // the same message, and nothing is queued.
        data("site_config").addProperty("require_vip_download", true);
        download(openDetail("101"));
        dialogWith("该文件仅限VIP会员下载");
        assertTrue(downloads().isEmpty());
    }

    @Test
    public void adFileDownloadsOnlyAfterAVerifiedRewardAd() {
        FileDetailActivityNew detail = openDetail("104");
        download(detail);
        // The first pass watches the reward ad while verification is off, so nothing downloads.
        // After setRewardVerified(true), the same dialogs lead to the file being queued.
        clickPositive("此文件需要看完广告才能下载");
        loadAds();
        clickPositive("激励视频广告占位");
        assertTrue(downloads().isEmpty());

        com.yinli.sspad.sdk.YLAdSdk.setRewardVerified(true);
        download(detail);
        clickPositive("此文件需要看完广告才能下载");
        loadAds();
        clickPositive("激励视频广告占位");
        assertEquals(List.of("Note Pad http://localhost:18080/files/104.apk"), downloads());
    }

    @Test
    public void downloadFallsBackOnTheDownloadUrlThenOnThePageInTheWebView() {
        // File 110 downloads from its download URL. File 120 has only a web page, so download
        // opens WebViewActivity with that page as url and the file's shown name as title.
        download(openDetail("110"));
        assertEquals(List.of("Task Timer http://localhost:18080/files/110.apk"), downloads());

        FileDetailActivityNew pageOnly = openDetail("120");
        download(pageOnly);
        WebViewActivity web = launchStarted(WebViewActivity.class);
        assertTrue(web.getIntent().getStringExtra("url").startsWith("https://example.com/"));
        assertEquals(text(pageOnly, R.id.tv_name), web.getIntent().getStringExtra("title"));
    }

    @Test
    public void categoryRowOpensTheFileListWhichPagesToItsEndAndShowsItsBanner() {
        openDetail("101").findViewById(R.id.tv_category).performClick();
        FileListActivity files = launchStarted(FileListActivity.class);
        assertEquals("常用工具", files.getIntent().getStringExtra("category_name"));
        // The first page holds fifty items, and the banner is found by its text anywhere in the
        // window.
        waitFor(() -> list(files).getAdapter().getItemCount() == 50);
        loadAds();
        assertTrue(texts(files.getWindow().getDecorView()).contains("广告"));

        // Scrolling far past the end requests page 2: the list reaches sixty items and a toast
        // names page 2.
        list(files).scrollBy(0, 100000);
        waitFor(() -> list(files).getAdapter().getItemCount() == 60);
        assertEquals("已加载第2页", ShadowToast.getTextOfLatestToast());
        // Scrolling away and back to the end requests nothing more: the count stays at 60 and the
        // latest toast is still the page-2 one, so a short page ends paging.
        list(files).scrollBy(0, -500);
        list(files).scrollBy(0, 100000);
        settle();
        assertEquals(60, list(files).getAdapter().getItemCount());
        assertEquals("已加载第2页", ShadowToast.getTextOfLatestToast());

        // Position 59, the last row, opens the detail with file id '160' as a String extra.
        list(files).findViewHolderForAdapterPosition(59).itemView.performClick();
        assertEquals("160", nextStarted().getStringExtra("file_id"));
    }

    @Test
    public void fileListAsksForAFailedPageAgain() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileListActivity.class).putExtra("category_id", 1);
        FileListActivity files = launch(FileListActivity.class, intent);
        waitFor(() -> list(files).getAdapter().getItemCount() == 50);
        // With the backend stopped, the page-2 request fails and the latest toast starts with the
        // failure text.
        int port = backend.port();
        backend.stop();
        list(files).scrollBy(0, 100000);
        waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("加载失败"));

        // After the restart on the same port, scrolling away and back to the end must ask for page
        // 2 again, so a failed page is not counted as loaded.
        backend.start(port);
        list(files).scrollBy(0, -500);
        list(files).scrollBy(0, 100000);
        waitFor(() -> list(files).getAdapter().getItemCount() == 60);
        assertEquals("已加载第2页", ShadowToast.getTextOfLatestToast());
    }

    private static RecyclerView list(FileListActivity activity) {
        // The list is found by its type, the first RecyclerView in the window's view tree.
        return find(activity.getWindow().getDecorView());
    }

    /**
     * Depth-first search in child order: a RecyclerView returns itself, a ViewGroup returns the
     * first match among its children, and anything else, or a group with no match, gives null.
     */
    private static RecyclerView find(View view) {
        if (view instanceof RecyclerView) return (RecyclerView) view;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                RecyclerView found = find(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
