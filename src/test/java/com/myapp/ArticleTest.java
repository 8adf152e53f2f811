/*
 * Drives the article tab of TabActivity under Robolectric against the test backend. It covers
 * pull-up paging, recovery after a failed page, the end-of-list footer, opening an article's
 * detail, search filtering and pull-to-refresh. Every test starts from openArticles, which
 * switches to the article tab and waits until twenty titles are shown. The helpers view and titles
 * then look up views inside the fragment at mFragments[2]. A test that stops the backend reads its
 * port first, so backend.start can bring it back on the address the app is already calling.
 */
package com.myapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.scwang.smart.refresh.layout.SmartRefreshLayout;

import org.junit.Test;

import java.time.Duration;
import java.util.List;

public class ArticleTest extends AppTestBase {

    private TabActivity openArticles() {
        TabActivity tabs = launch(TabActivity.class);
        tabs.findViewById(R.id.navigation_article).performClick();
        // The wait counts title rows, not adapter items, because the adapter holds more items than
        // titles (24 in the first test).
        waitFor(() -> titles(tabs).size() == 20);
        return tabs;
    }

    private static <T extends View> T view(TabActivity tabs, int id) {
        // Looks inside the fragment at mFragments[2] instead of the whole activity, so an id that
        // other tabs also use resolves to this tab's view. HomeTest, for example, finds a
        // refresh_layout on the home tab.
        return tabs.mFragments[2].getView().findViewById(id);
    }

    private static List<String> titles(TabActivity tabs) {
        return rowTexts(view(tabs, R.id.recycler_view), R.id.tv_title);
    }

    @Test
    public void articlesPageOnPullUpUntilAShortPageAndOpenTheirContent() {
        TabActivity tabs = openArticles();
        RecyclerView list = view(tabs, R.id.recycler_view);
        assertEquals(24, list.getAdapter().getItemCount());
        SmartRefreshLayout refresh = view(tabs, R.id.refresh_layout);
        // The port is kept so the restarted backend listens where the app sends its next load-more
        // request.
        int port = backend.port();
        backend.stop();
        // This load-more goes to a stopped backend and fails; the idles and settle let that
        // failure finish before the server comes back.
        refresh.autoLoadMore();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        backend.start(port);
        // The retried load-more must fetch the page that failed: the titles grow from 20 to 25, a
        // short page of five.
        refresh.autoLoadMore();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor(() -> titles(tabs).size() == 25);
        // After the short page, autoLoadMore returns false and the footer shows the library's
        // no-more-data string, so paging has ended.
        assertFalse(refresh.autoLoadMore());
        assertEquals(tabs.getString(com.scwang.smart.refresh.footer.classics.R.string.srl_footer_nothing),
                text(tabs, com.scwang.smart.refresh.footer.classics.R.id.srl_classics_title));

        // Robolectric only records started activities, so the intent is read with nextStarted and
        // then launched by hand to check the detail screen.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent intent = nextStarted();
        assertEquals(25, intent.getIntExtra("article_id", 0));
        ArticleDetailActivityNew detail = launch(ArticleDetailActivityNew.class, intent);
        waitFor(() -> text(detail, R.id.tv_content).length() > 0);
        assertEquals("新手入门教程", text(detail, R.id.tv_title));
        // The expected content is read from the backend fixture instead of being written here, so
        // the test follows whatever that first article holds.
        assertEquals(backend.data().getAsJsonArray("articles").get(0).getAsJsonObject().get("content").getAsString(),
                text(detail, R.id.tv_content));
    }

    @Test
    public void searchFiltersTheLoadedArticlesAndRefreshReloadsThemWithTheirBanners() {
        TabActivity tabs = openArticles();
        RecyclerView list = view(tabs, R.id.recycler_view);
        loadAds();
        // After the ads load, closing the first row with its × leaves the adapter at 20 items, the
        // same as the title count.
        clickText(list.findViewHolderForAdapterPosition(0).itemView, "×");
        assertEquals(20, list.getAdapter().getItemCount());

        EditText input = view(tabs, R.id.search_input);
        // Both expected titles contain the typed text, and no wait comes before reading them, so
        // filtering works on the rows already loaded.
        input.setText("安全");
        assertEquals(List.of("如何安全下载软件", "隐私安全指南"), titles(tabs));
        view(tabs, R.id.search_clear).performClick();
        assertEquals(20, titles(tabs).size());

        // Renaming the first article in the backend proves that refresh fetches again instead of
        // reusing the list. The adapter going back to 24 shows the closed row returns as well.
        backend.data().getAsJsonArray("articles").get(0).getAsJsonObject().addProperty("title", "新版入门教程");
        ((SmartRefreshLayout) view(tabs, R.id.refresh_layout)).autoRefresh();
        waitFor(() -> "新版入门教程".equals(titles(tabs).get(0)));
        assertEquals(24, list.getAdapter().getItemCount());
    }
}
