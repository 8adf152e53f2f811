/*
 * Shows a paged list of files for one category at a time, with category tabs, pull-to-refresh,
 * paging as the list scrolls, horizontal swipes that change category, a keyword search, and banner
 * ad slots mixed into the list. Creating the view loads the categories, builds the tabs and starts
 * loading the first category's files. Every ApiService answer is moved to the UI thread and
 * dropped if its category is no longer current; otherwise it updates the shared mFiles list, which
 * the adapter copies into its own list with ad placeholders added. The shared fields isLoading,
 * hasMore and mCurrentPage decide whether a load may start and which page it asks for, and each
 * change of category or search resets them. A global search runs on a background thread that asks
 * each category's first page in turn and appends the name matches through the UI thread, with
 * mGlobalSearchId telling a search whether it is still the current one.
 */
package com.myapp.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.tabs.TabLayout;
import com.myapp.AdConfigManager;
import com.myapp.DownloadListActivity;
import com.myapp.FileDetailActivityNew;
import com.myapp.R;
import com.myapp.model.Category;
import com.myapp.model.FileItem;
import com.myapp.network.ApiService;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.yinli.sspad.sdk.YLAdSdk;
import com.yinli.sspad.sdk.bean.AdInfo;
import com.yinli.sspad.sdk.listener.YLAdLoadAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * Hosts the tab bar, refresh layout and list, and keeps all paging and search state in its own
 * fields; the inner adapter reads mBannerDismissed and mCurrentCategoryId from it directly.
 */
public class SoftwareFragment extends Fragment {
    private static final String TAG = "SoftwareFragment";
    
    private TabLayout mTabLayout;
    private SmartRefreshLayout mRefreshLayout;
    private RecyclerView mRecyclerView;
    
    /**
     * Created once in initViews; every load or search gives it the whole of mFiles through
     * setData.
     */
    private SoftwareAdapter mAdapter;
    /**
     * Replaced as a whole by loadCategories. Index i matches tab i, and setCurrentCategoryId and
     * both swipe handlers depend on that to turn a category id into a tab position.
     */
    private List<Category> mCategories = new ArrayList<>();
    /**
     * Holds every page loaded so far for the current category or search. A refresh or a first
     * search page empties it, later pages append to it, and the code changes it only on the UI
     * thread.
     */
    private List<FileItem> mFiles = new ArrayList<>();
    /**
     * Stays 0 until the categories arrive. Load callbacks compare the category id they captured
     * with this value, so an answer for a category the user has left is ignored.
     */
    private int mCurrentCategoryId = 0;
    /**
     * Counts from 1. A scroll raises it before the request is sent, a failed scroll request lowers
     * it again, and every change of category or search sets it back to 1.
     */
    private int mCurrentPage = 1;
    
    // 搜索相关
    private EditText mSearchInput;
    private MaterialButton mSearchModeCurrent;
    private MaterialButton mSearchModeGlobal;
    private MaterialButtonToggleGroup mSearchModeToggle;
    private String mSearchMode = "current"; // "current" 或 "global"
    /**
     * The trimmed text from the search box. Matching is a case-insensitive substring test on each
     * item's name.
     */
    private String mSearchKeyword = "";
    /**
     * When true, pull-to-refresh and scroll paging call searchFiles instead of loadFiles.
     */
    private boolean mIsSearching = false;
    /**
     * Counts the global searches started and the tab switches that end one, so that only the
     * search still running fills the list.
     */
    private volatile int mGlobalSearchId = 0;
    
    /**
     * Set when the user closes a banner. It stops setData from adding ad placeholders and makes
     * every banner holder hide itself. Only pull-to-refresh sets it back to false.
     */
    private boolean mBannerDismissed = false;

    /**
     * initViews must run before loadCategories, because the category callback uses mTabLayout and
     * mAdapter.
     */
    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        
        View view = inflater.inflate(R.layout.fragment_software, container, false);
        initViews(view);
        loadCategories();
        return view;
    }
    
    /**
     * Callable from outside the fragment once its view exists, because it touches mSearchInput.
     * isLoading and hasMore are reset so that a request still running for the old category cannot
     * block this load.
     */
    public void setCurrentCategoryId(int categoryId) {
        mCurrentCategoryId = categoryId;
        mCurrentPage = 1;
        hasMore = true; // 重置是否还有更多数据
        isLoading = false; // 重置加载状态
        
        // 清除搜索状态
        if (mIsSearching) {
            // The text is cleared while mIsSearching is still true, so the text watcher calls
            // clearSearch, and that already starts loading mCurrentCategoryId. The loadFiles call
            // below then finds isLoading set and returns without sending a second request.
            mSearchInput.setText("");
            mIsSearching = false;
            mSearchKeyword = "";
        }
        
        loadFiles(mCurrentCategoryId, true, "【从首页跳转】"); // 加载数据
        
        // 更新Tab选中状态
        for (int i = 0; i < mCategories.size(); i++) {
            if (mCategories.get(i).getId() == categoryId) {
                updateTabSelection(i);
                break;
            }
        }
    }

    private void initViews(View view) {
        mTabLayout = view.findViewById(R.id.tab_layout);
        mRefreshLayout = view.findViewById(R.id.refresh_layout);
        mRecyclerView = view.findViewById(R.id.recycler_view);
        
        Log.d(TAG, "初始化视图完成");
        Log.d(TAG, "SmartRefreshLayout: " + (mRefreshLayout != null ? "存在" : "为空"));
        Log.d(TAG, "RecyclerView: " + (mRecyclerView != null ? "存在" : "为空"));

        // 初始化滚动通知
        TextView noticeText = view.findViewById(R.id.notice_text);
        if (noticeText != null) {
            // A MARQUEE ellipsis scrolls only while the view is selected or focused.
            // setSelected(true) starts the scrolling without focus, and turning focus off keeps
            // the notice from taking focus away from the search box.
            noticeText.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            noticeText.setSingleLine(true);
            noticeText.setMarqueeRepeatLimit(-1);
            noticeText.setSelected(true);
            noticeText.setFocusable(false);
            noticeText.setFocusableInTouchMode(false);
        }

        // 初始化SmartRefreshLayout - 启用下拉刷新
        mRefreshLayout.setEnableRefresh(true);
        mRefreshLayout.setEnableLoadMore(false); // 禁用SmartRefreshLayout的加载更多，使用RecyclerView滚动触发

        // A refresh starts over from page 1 and brings banners back by clearing mBannerDismissed
        // before the new data goes through setData.
        mRefreshLayout.setOnRefreshListener(refreshLayout -> {
            Log.d(TAG, "【下拉刷新】开始刷新");
            mBannerDismissed = false;
            mCurrentPage = 1;
            hasMore = true; // 重置是否还有更多数据
            isLoading = false; // 重置加载状态
            // During a search, a refresh runs the same search again; searchFiles sets isLoading
            // itself.
            if (mIsSearching) {
                searchFiles();
            } else {
                loadFiles(mCurrentCategoryId, true, "【下拉刷新】");
            }
        });

        // 下载列表按钮
        View downloadBtn = view.findViewById(R.id.btn_download_list);
        if (downloadBtn != null) {
            downloadBtn.setOnClickListener(v -> {
                Intent intent = new Intent(getActivity(), DownloadListActivity.class);
                startActivity(intent);
            });
        }
        
        // 初始化搜索功能
        initSearch(view);

        // 设置RecyclerView
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        mAdapter = new SoftwareAdapter();
        mRecyclerView.setAdapter(mAdapter);

        // 启用SmartRefreshLayout的下拉刷新功能
        mRefreshLayout.setEnableRefresh(true);
        mRefreshLayout.setEnableLoadMore(false); // 禁用加载更多，使用RecyclerView滚动触发
        Log.d(TAG, "SmartRefreshLayout已启用下拉刷新");
        
        // RecyclerView滚动监听器，滚动到底部附近时加载更多
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // 只在向下滚动时触发加载
                if (dy > 0) {
                    // Without this check, every scroll event near the bottom would raise
                    // mCurrentPage again while a page is still loading. hasMore turns false after
                    // a short page, and that ends paging.
                    if (isLoading || !hasMore) return;

                    LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                    if (layoutManager == null) return;

                    int visibleItemCount = layoutManager.getChildCount();
                    int totalItemCount = layoutManager.getItemCount();
                    int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();

                    // 当还剩3个条目到达底部就加载
                    if ((visibleItemCount + firstVisibleItemPosition) >= totalItemCount - 3) {
                        // The page number goes up before the request. The error handlers lower it
                        // again, so a failed page is asked for once more on the next scroll.
                        mCurrentPage++;
                        Log.d(TAG, "滚动触发加载更多: page=" + mCurrentPage);
                        Toast.makeText(getContext(), "正在加载第" + mCurrentPage + "页...", Toast.LENGTH_SHORT).show();

                        // 加载更多数据
                        if (mIsSearching) {
                            searchFiles();
                        } else {
                            loadFiles(mCurrentCategoryId, false);
                        }
                    }
                }
            }
        });

        // 左右滑动切换分类
        addSwipeGestureDetection();
    }

    /**
     * onError only logs. The tabs then stay empty and no file load starts, so the list stays empty
     * until something else triggers a load.
     */
    private void loadCategories() {
        ApiService.getInstance().getCategories(new ApiService.ApiCallback<List<Category>>() {
            @Override
            public void onSuccess(List<Category> data) {
                if (getActivity() == null) return;
                getActivity().runOnUiThread(() -> {
                    // A null answer becomes an empty list, so the later loops and size checks
                    // never meet null.
                    mCategories = data != null ? data : new ArrayList<>();
                    setupCategoryTabs();
                    // 默认加载第一个分类
                    if (!mCategories.isEmpty()) {
                        // Makes the first category current and loads its first page. If a load is
                        // already running, loadFiles skips this one.
                        mCurrentCategoryId = mCategories.get(0).getId();
                        loadFiles(mCurrentCategoryId, true, "【初始加载】");
                    }
                });
            }

            @Override
            public void onError(String error) {
                Log.e(TAG, "加载分类失败: " + error);
            }
        });
    }

    /**
     * Each tab's tag holds its category id as an Integer, which onTabSelected unboxes. Tabs are
     * added in the order of mCategories, so a tab's position equals the category's index.
     */
    private void setupCategoryTabs() {
        mTabLayout.removeAllTabs();
        for (int i = 0; i < mCategories.size(); i++) {
            Category category = mCategories.get(i);
            TabLayout.Tab tab = mTabLayout.newTab();
            tab.setText(category.getName());
            tab.setTag(category.getId());
            mTabLayout.addTab(tab);
        }
        mTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Casting the tag to int only works for tabs created above, since each of them
                // carries an Integer tag.
                mCurrentCategoryId = (int) tab.getTag();
                mCurrentPage = 1;
                hasMore = true; // 重置是否还有更多数据
                isLoading = false; // 重置加载状态
                // A global search of the category before stops filling the list.
                mGlobalSearchId++;
                
                // 清除搜索状态
                if (mIsSearching) {
                    mSearchInput.setText("");
                    mIsSearching = false;
                    mSearchKeyword = "";
                }
                
                Log.d(TAG, "【切换分类】categoryId=" + mCurrentCategoryId);
                loadFiles(mCurrentCategoryId, true, "【切换分类】");
                // The list content is replaced, so the view returns to the top instead of keeping
                // the previous category's scroll offset.
                mRecyclerView.scrollToPosition(0);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {}

            @Override
            public void onTabReselected(TabLayout.Tab tab) {}
        });

        if (mCategories.size() > 0) {
            mTabLayout.selectTab(mTabLayout.getTabAt(0));
        }
    }

    /**
     * Converts dp to pixels, rounding to the nearest whole pixel. For example, 3 dp at density
     * 2.75 gives 8.25 + 0.5 = 8.75, which is cut to 8.
     */
    private int dp(int dp) {
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Same load, using a default log tag.
     */
    private void loadFiles(int categoryId, boolean isRefresh) {
        loadFiles(categoryId, isRefresh, "【普通加载】");
    }
    
    // 防止重复加载的标志位
    private boolean isLoading = false;
    private boolean hasMore = true; // 是否还有更多数据
    
    /**
     * The page number is not a parameter. The request reads mCurrentPage at the moment of the
     * call, so callers set it first.
     */
    private void loadFiles(int categoryId, boolean isRefresh, String tag) {
        if (isLoading) {
            Log.d(TAG, "正在加载中，跳过请求");
            return;
        }
        
        isLoading = true;
        Log.d(TAG, tag + "开始加载: categoryId=" + categoryId + ", page=" + mCurrentPage);
        
        ApiService.getInstance().getFiles(categoryId, mCurrentPage, new ApiService.ApiCallback<List<FileItem>>() {
            @Override
            public void onSuccess(List<FileItem> data) {
                // If the fragment is no longer attached to an activity, the answer is dropped
                // before anything changes, including isLoading.
                if (getActivity() == null) return;
                getActivity().runOnUiThread(() -> {
                    // An answer for a category that is no longer selected is dropped. The load of
                    // the selected one is still under way and clears isLoading itself.
                    if (categoryId != mCurrentCategoryId) return;
                    isLoading = false;
                    Log.d(TAG, "加载成功: 获取到 " + (data != null ? data.size() : 0) + " 条数据");
                    
                    // A refresh replaces the list; a scroll load appends to it.
                    if (isRefresh) {
                        mFiles.clear();
                        Log.d(TAG, "刷新：清空旧数据");
                    }
                    
                    if (data != null && !data.isEmpty()) {
                        mFiles.addAll(data);
                        Log.d(TAG, "添加数据后总数: " + mFiles.size());
                    }
                    
                    // setData rebuilds the adapter's list from all of mFiles, ads included, so an
                    // appended page still ends up as a complete new list.
                    mAdapter.setData(mFiles);
                    mAdapter.notifyDataSetChanged();
                    
                    // 检查是否还有更多数据（每页20条，少于20条说明没有更多了）
                    if (data != null && data.size() >= 20) {
                        hasMore = true;
                        Log.d(TAG, "还有更多数据");
                    } else {
                        hasMore = false;
                        Log.d(TAG, "没有更多数据");
                    }
                    
                    // finishRefresh is also called for loads that the pull gesture did not start,
                    // such as tab switches; it just ends the refresh indicator.
                    if (isRefresh) {
                        Toast.makeText(getContext(), 
                            "刷新成功，已加载 " + mFiles.size() + " 条数据", 
                            Toast.LENGTH_SHORT).show();
                        mRefreshLayout.finishRefresh();
                    }
                });
            }

            @Override
            public void onError(String error) {
                if (getActivity() == null) return;
                getActivity().runOnUiThread(() -> {
                    if (categoryId != mCurrentCategoryId) return;
                    isLoading = false;
                    // A failed scroll load takes its page number back, so the next scroll asks
                    // for the same page again.
                    if (!isRefresh) mCurrentPage--;
                    Log.e(TAG, "加载失败: " + error);
                    Toast.makeText(getContext(), "加载失败: " + error, Toast.LENGTH_SHORT).show();
                    // Unlike the success path, this finishes the refresh for scroll loads as well.
                    mRefreshLayout.finishRefresh();
                });
            }
        });
    }

    /**
     * Called from setCurrentCategoryId with the index of the matching category, and selects that
     * category's tab.
     */
    private void updateTabSelection(int index) {
        mTabLayout.selectTab(mTabLayout.getTabAt(index));
    }
    
    // 左右滑动切换分类功能
    private void addSwipeGestureDetection() {
        // A move counts as a swipe once the horizontal distance is larger than the vertical one
        // and more than 100 raw pixels. Returning true makes RecyclerView send the rest of that
        // gesture to this listener's onTouchEvent, which does nothing, so the list neither scrolls
        // nor clicks and one gesture changes category only once.
        mRecyclerView.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener() {
            private float startX = 0;
            private float startY = 0;
            private static final int SWIPE_THRESHOLD = 100;

            @Override
            public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
                switch (e.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // The start point is taken on the down event, and every later move is
                        // measured from it.
                        startX = e.getX();
                        startY = e.getY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        float deltaX = e.getX() - startX;
                        float deltaY = e.getY() - startY;

                        if (Math.abs(deltaX) > Math.abs(deltaY) && Math.abs(deltaX) > SWIPE_THRESHOLD) {
                            // A negative deltaX means the finger moved left, which shows the next
                            // category.
                            if (deltaX < 0) {
                                switchToNextCategory();
                            } else {
                                switchToPreviousCategory();
                            }
                            return true;
                        }
                        break;
                }
                return false;
            }
        });
    }

    /**
     * Finds the current category's index by id. An index of −1 becomes 0, so the first category is
     * shown. On the last category nothing happens; for example, with 4 categories and index 3, 3 <
     * 3 is false.
     */
    private void switchToNextCategory() {
        if (mCategories == null || mCategories.isEmpty()) return;

        int currentIndex = -1;
        for (int i = 0; i < mCategories.size(); i++) {
            if (mCategories.get(i).getId() == mCurrentCategoryId) {
                currentIndex = i;
                break;
            }
        }

        // 未找到当前分类时切换到第一个分类
        if (currentIndex < mCategories.size() - 1) {
            int nextIndex = currentIndex + 1;
            mCurrentCategoryId = mCategories.get(nextIndex).getId();
            // Selecting the tab also runs onTabSelected, which resets the same state and asks for
            // the same category.
            mTabLayout.selectTab(mTabLayout.getTabAt(nextIndex));
            mCurrentPage = 1;
            hasMore = true; // 重置是否还有更多数据
            isLoading = false; // 重置加载状态
            loadFiles(mCurrentCategoryId, true, "【向右滑动切换分类】");
        }
    }

    /**
     * Mirrors switchToNextCategory, but does nothing when the current category is first or not
     * found, because −1 and 0 both fail the test currentIndex > 0.
     */
    private void switchToPreviousCategory() {
        if (mCategories == null || mCategories.isEmpty()) return;

        int currentIndex = -1;
        for (int i = 0; i < mCategories.size(); i++) {
            if (mCategories.get(i).getId() == mCurrentCategoryId) {
                currentIndex = i;
                break;
            }
        }

        if (currentIndex > 0) {
            int prevIndex = currentIndex - 1;
            mCurrentCategoryId = mCategories.get(prevIndex).getId();
            mTabLayout.selectTab(mTabLayout.getTabAt(prevIndex));
            mCurrentPage = 1;
            hasMore = true; // 重置是否还有更多数据
            isLoading = false; // 重置加载状态
            loadFiles(mCurrentCategoryId, true, "【向左滑动切换分类】");
        }
    }

    // Adapter: 支持普通项与广告项（每5条插入一个广告占位）
    class SoftwareAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private List<Object> items = new ArrayList<>();
        private static final int VIEW_TYPE_ITEM = 0;
        private static final int VIEW_TYPE_AD = 1;

        /**
         * Example with banners on and not closed and 12 files: "ad_top", files 0–4, "ad_4", files
         * 5–9, "ad_9", files 10–11, which is 15 entries. With exactly 10 files, i = 9 is the last
         * index, so no placeholder follows it. The entries are copied, so later changes to mFiles
         * show up only on the next setData.
         */
        void setData(List<FileItem> data) {
            items.clear();
            if (data == null) data = new ArrayList<>();
            // 顶部插入一次横幅占位（如未关闭且已启用）
            if (!mBannerDismissed && AdConfigManager.getInstance().isBannerEnabled()) items.add("ad_top");
            for (int i = 0; i < data.size(); i++) {
                items.add(data.get(i));
                // 每5条插入一个横幅占位，关闭后停止插入
                if (!mBannerDismissed && AdConfigManager.getInstance().isBannerEnabled()
                        && (i + 1) % 5 == 0 && i < data.size() - 1) {
                    items.add("ad_" + i);
                }
            }
            notifyDataSetChanged();
        }

        // 删除所有广告占位，只保留文件项（显示层面）
        void removeAllAdItems() {
            try {
                List<Object> onlyItems = new ArrayList<>();
                for (Object o : items) {
                    if (o instanceof FileItem) onlyItems.add(o);
                }
                items.clear();
                items.addAll(onlyItems);
                notifyDataSetChanged();
            } catch (Exception ignored) {}
        }

        @Override
        public int getItemViewType(int position) {
            return items.get(position) instanceof FileItem ? VIEW_TYPE_ITEM : VIEW_TYPE_AD;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            if (viewType == VIEW_TYPE_AD) {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_banner_ad, parent, false);
                return new BannerAdViewHolder(view);
            }
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_software, parent, false);
            return new ItemViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // This cast works because getItemViewType and onCreateViewHolder chose the holder type
            // from the same entry.
            if (holder instanceof ItemViewHolder) {
                FileItem item = (FileItem) items.get(position);
                ((ItemViewHolder) holder).bind(item);
            } else if (holder instanceof BannerAdViewHolder) {
                ((BannerAdViewHolder) holder).bind();
            }
        }

        @Override
        public int getItemCount() { return items.size(); }

        class ItemViewHolder extends RecyclerView.ViewHolder {
            ImageView ivIcon;
            TextView tvName, tvSize, tvTime;
            TextView btnDownload;

            ItemViewHolder(@NonNull View itemView) {
                super(itemView);
                ivIcon = itemView.findViewById(R.id.iv_icon);
                tvName = itemView.findViewById(R.id.tv_name);
                tvSize = itemView.findViewById(R.id.tv_size);
                tvTime = itemView.findViewById(R.id.tv_time);
                btnDownload = itemView.findViewById(R.id.btn_download);
            }

            /**
             * Glide.with(itemView) ties the image request to the item view, so a recycled view's
             * earlier request is replaced when into() targets the same ImageView.
             */
            void bind(FileItem item) {
                tvName.setText(item.getName());
                tvSize.setText(item.getFormattedSize());
                // 显示时间，无时间时清空
                if (item.getTime() != null && !item.getTime().isEmpty()) {
                    tvTime.setText(item.getTime());
                } else {
                    tvTime.setText("");
                }

                // 加载图标
                if (item.getIco() != null && !item.getIco().isEmpty()) {
                    // The icon URL is a fixed image base followed by the item's ico value.
                    String iconUrl = "https://image.woozooo.com/image/ico/" + item.getIco();
                    Glide.with(itemView)
                        .load(iconUrl)
                        .placeholder(android.R.color.darker_gray)
                        .into(ivIcon);
                }

                // 点击事件
                itemView.setOnClickListener(v -> {
                    String fileId = item.getId();
                    if (fileId != null && fileId.endsWith("/")) fileId = fileId.substring(0, fileId.length() - 1);
                    Intent intent = new Intent(getContext(), FileDetailActivityNew.class);
                    intent.putExtra("file_id", fileId);
                    intent.putExtra("category_id", mCurrentCategoryId);
                    intent.putExtra("file_name", item.getName());
                    startActivity(intent);
                });
                btnDownload.setOnClickListener(v -> {
                    String fileId = item.getId();
                    if (fileId != null && fileId.endsWith("/")) fileId = fileId.substring(0, fileId.length() - 1);
                    Intent intent = new Intent(getContext(), FileDetailActivityNew.class);
                    intent.putExtra("file_id", fileId);
                    intent.putExtra("category_id", mCurrentCategoryId);
                    intent.putExtra("file_name", item.getName());
                    startActivity(intent);
                });
            }
        }

        /**
         * Holds the container that is shown or hidden and the frame into which the ad view is
         * loaded.
         */
        class BannerAdViewHolder extends RecyclerView.ViewHolder {
            FrameLayout bannerAdView; View adContainer;

            BannerAdViewHolder(@NonNull View itemView) {
                super(itemView);
                bannerAdView = itemView.findViewById(R.id.banner_ad_view);
                adContainer = itemView.findViewById(R.id.banner_ad_container);
            }

            /**
             * Each bind, recycled ones included, starts a new ad request with a new request id, so
             * scrolling back to a slot loads another banner.
             */
            void bind() {
                if (mBannerDismissed) { adContainer.setVisibility(View.GONE); return; }
                if (getActivity() == null) { adContainer.setVisibility(View.GONE); return; }
                
                // 检查横幅广告是否开启
                if (AdConfigManager.getInstance().isBannerEnabled()) {
                    try {
                        String slotId = AdConfigManager.getInstance().getBannerSlotId();
                        Log.d(TAG, "使用横幅广告Slot ID: " + slotId);
                        if (slotId == null || slotId.trim().isEmpty()) { adContainer.setVisibility(View.GONE); return; }

                        // 生成本次横幅广告请求的 request_id，并在回调中维持
                        final String requestId = UUID.randomUUID().toString();
                        // A one-element array lets the anonymous callbacks store and read the
                        // token. Reports sent before the token arrives leave out the "token" key.
                        final String[] adTokenHolder = new String[1];
                        // 请求开始 - 上报获取token
                        {
                            HashMap<String, Object> reqReport = new HashMap<>();
                            reqReport.put("request_id", requestId);
                            reqReport.put("event", "request_start");
                            reqReport.put("ad_type", "banner");
                            reqReport.put("slot_id", slotId);
                            ApiService.getInstance().postAdLogWithToken(reqReport, new ApiService.ApiCallback<String>() {
                                @Override public void onSuccess(String data) {
                                    if (data != null && !data.trim().isEmpty()) {
                                        adTokenHolder[0] = data;
                                    }
                                }
                                @Override public void onError(String error) {}
                            });
                        }

                        // Removes any ad view left over from a previous bind before the new load
                        // fills the frame.
                        try { if (bannerAdView != null) { bannerAdView.removeAllViews(); } } catch (Exception ignored) {}
                        adContainer.setVisibility(View.VISIBLE);

                        YLAdSdk.loadBannerAd(getActivity(), bannerAdView, slotId, new YLAdLoadAdapter() {
                            @Override
                            public void onAdShow(AdInfo adInfo) {
                                // The super call is wrapped so that an exception in the library's
                                // default handler cannot stop the report below.
                                try { super.onAdShow(adInfo); } catch (Throwable t) {}
                                Log.d(TAG, "横幅广告展示成功: " + adInfo);
                                adContainer.setVisibility(View.VISIBLE);
                                // 上报广告展示
                                try {
                                    HashMap<String, Object> report = new HashMap<>();
                                    report.put("request_id", requestId);
                                    report.put("event", "show");
                                    report.put("ad_type", "banner");
                                    report.put("slot_id", slotId);
                                    if (adTokenHolder[0] != null) report.put("token", adTokenHolder[0]);
                                    report.put("ad_info", safeAdInfo(adInfo));
                                    ApiService.getInstance().postAdLog(report, null);
                                } catch (Throwable t) {
                                    Log.e(TAG, "横幅广告show上报异常", t);
                                }
                            }
                            @Override
                            public void onAdClick(AdInfo adInfo) {
                                try { super.onAdClick(adInfo); } catch (Throwable t) {}
                                // 上报广告点击
                                try {
                                    HashMap<String, Object> report = new HashMap<>();
                                    report.put("request_id", requestId);
                                    report.put("event", "click");
                                    report.put("ad_type", "banner");
                                    report.put("slot_id", slotId);
                                    if (adTokenHolder[0] != null) report.put("token", adTokenHolder[0]);
                                    report.put("ad_info", safeAdInfo(adInfo));
                                    ApiService.getInstance().postAdLog(report, null);
                                } catch (Throwable t) {
                                    Log.e(TAG, "横幅广告click上报异常", t);
                                }
                            }
                            @Override
                            public void onAdClose(AdInfo adInfo) {
                                try { super.onAdClose(adInfo); } catch (Throwable t) {}
                                // The flag is set first, so any bind or setData that runs before
                                // the UI update below already skips ads.
                                mBannerDismissed = true;
                                try {
                                    if (getActivity() != null) {
                                        // The hide and the list change are done on the UI thread;
                                        // runOnUiThread runs them immediately when the callback is
                                        // already on that thread.
                                        getActivity().runOnUiThread(() -> {
                                            try {
                                                adContainer.setVisibility(View.GONE);
                                                SoftwareAdapter.this.removeAllAdItems();
                                            } catch (Exception ignored2) {}
                                        });
                                    } else {
                                        adContainer.setVisibility(View.GONE);
                                    }
                                } catch (Exception ignored) {}
                                // 上报广告关闭
                                try {
                                    HashMap<String, Object> report = new HashMap<>();
                                    report.put("request_id", requestId);
                                    report.put("event", "close");
                                    report.put("ad_type", "banner");
                                    report.put("slot_id", slotId);
                                    if (adTokenHolder[0] != null) report.put("token", adTokenHolder[0]);
                                    report.put("ad_info", safeAdInfo(adInfo));
                                    ApiService.getInstance().postAdLog(report, null);
                                } catch (Throwable t) {
                                    Log.e(TAG, "横幅广告close上报异常", t);
                                }
                            }
                            @Override
                            public void onError(int errorCode, String msg) {
                                try { super.onError(errorCode, msg); } catch (Throwable t) {}
                                Log.e(TAG, "横幅广告加载失败: 错误码=" + errorCode + ", 错误信息=" + msg);
                                // Hides the slot so that a failed load leaves no empty space in
                                // the list.
                                adContainer.setVisibility(View.GONE);
                                // 上报错误
                                try {
                                    HashMap<String, Object> report = new HashMap<>();
                                    report.put("request_id", requestId);
                                    report.put("event", "error");
                                    report.put("ad_type", "banner");
                                    report.put("slot_id", slotId);
                                    if (adTokenHolder[0] != null) report.put("token", adTokenHolder[0]);
                                    report.put("error_code", errorCode);
                                    report.put("error_msg", msg);
                                    ApiService.getInstance().postAdLog(report, null);
                                } catch (Throwable t) {
                                    Log.e(TAG, "横幅广告error上报异常", t);
                                }
                            }
                        });
                    } catch (Exception e) {
                        Log.e(TAG, "加载横幅广告异常: " + e.getMessage());
                        adContainer.setVisibility(View.GONE);
                    }
                } else {
                    adContainer.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * A null AdInfo stays null. If its toString throws, a fixed marker string is reported instead.
     */
    private String safeAdInfo(AdInfo adInfo) {
        if (adInfo == null) return null;
        try { return String.valueOf(adInfo); } catch (Exception e) { return "<ad_info_unavailable>"; }
    }


    /**
     * setChecked at the end fires the toggle listener, which applies the "current" styling.
     * mIsSearching is false at that point, so no search starts.
     */
    private void initSearch(View view) {
        mSearchInput = view.findViewById(R.id.search_input);
        ImageButton searchClear = view.findViewById(R.id.search_clear);
        mSearchModeCurrent = view.findViewById(R.id.search_mode_current);
        mSearchModeGlobal = view.findViewById(R.id.search_mode_global);
        mSearchModeToggle = view.findViewById(R.id.search_mode_toggle);
        
        // 搜索输入框文本变化监听
        mSearchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                searchClear.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
            }
            
            @Override
            public void afterTextChanged(Editable s) {
                // Emptying the box during a search returns the list to the current category's
                // files.
                if (s.length() == 0 && mIsSearching) {
                    clearSearch();
                }
            }
        });
        
        // 搜索输入框回车搜索
        mSearchInput.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                performSearch();
                return true;
            }
            return false;
        });
        
        // 清除按钮
        searchClear.setOnClickListener(v -> {
            mSearchInput.setText("");
            clearSearch();
        });
        
        // 搜索模式切换
        mSearchModeToggle.addOnButtonCheckedListener((group, checkedId, isChecked) -> {
            if (isChecked) {
                if (checkedId == R.id.search_mode_current) {
                    switchSearchMode("current");
                } else if (checkedId == R.id.search_mode_global) {
                    switchSearchMode("global");
                }
            }
        });
        
        // 初始化搜索模式
        mSearchModeCurrent.setChecked(true);
    }
    
    /**
     * Highlights the chosen button and dims the other through text, fill and stroke colours, then
     * runs the active search again in the new mode.
     */
    private void switchSearchMode(String mode) {
        mSearchMode = mode;
        
        // 更新按钮样式
        if ("current".equals(mode)) {
            mSearchModeCurrent.setTextColor(getResources().getColor(R.color.softwarePrimary));
            mSearchModeCurrent.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.xiaomiBackground)));
            mSearchModeCurrent.setStrokeColor(getResources().getColorStateList(R.color.softwarePrimary));
            
            mSearchModeGlobal.setTextColor(getResources().getColor(R.color.xiaomiTextSecondary));
            mSearchModeGlobal.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.surface)));
            mSearchModeGlobal.setStrokeColor(getResources().getColorStateList(R.color.xiaomiDivider));
        } else {
            mSearchModeGlobal.setTextColor(getResources().getColor(R.color.softwarePrimary));
            mSearchModeGlobal.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.xiaomiBackground)));
            mSearchModeGlobal.setStrokeColor(getResources().getColorStateList(R.color.softwarePrimary));
            
            mSearchModeCurrent.setTextColor(getResources().getColor(R.color.xiaomiTextSecondary));
            mSearchModeCurrent.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.surface)));
            mSearchModeCurrent.setStrokeColor(getResources().getColorStateList(R.color.xiaomiDivider));
        }
        
        // 如果已有搜索词，重新搜索
        if (mIsSearching) {
            // performSearch reads the box again, so the search uses whatever text is there now.
            performSearch();
        }
    }
    
    /**
     * A keyword that is blank after trimming ends the search instead. Otherwise it starts from
     * page 1 and hides the keyboard before the request.
     */
    private void performSearch() {
        mSearchKeyword = mSearchInput.getText().toString().trim();
        if (mSearchKeyword.isEmpty()) {
            clearSearch();
            return;
        }
        
        mIsSearching = true;
        mCurrentPage = 1;
        
        // 隐藏键盘
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mSearchInput.getWindowToken(), 0);
        
        searchFiles();
    }
    
    /**
     * Resets the search state and loads the first page of the current category; if a request is
     * running, loadFiles skips the load.
     */
    private void clearSearch() {
        mSearchKeyword = "";
        mIsSearching = false;
        mCurrentPage = 1;
        loadFiles(mCurrentCategoryId, true, "【清除搜索】");
    }
    
    /**
     * isLoading is set here for both modes, and each path clears it when it finishes, including
     * searchGlobal's early returns.
     */
    private void searchFiles() {
        if (isLoading) return;
        isLoading = true;
        
        if ("global".equals(mSearchMode)) {
            // 全局搜索：搜索所有分类
            searchGlobal();
        } else {
            // 区域搜索：只搜索当前分类
            searchInCurrentCategory();
        }
    }
    
    /**
     * The keyword is not sent to the server. The normal category page is fetched and filtered by
     * name on the device, so a page can return 20 files and still show no match.
     */
    private void searchInCurrentCategory() {
        // 实现区域搜索逻辑
        int categoryId = mCurrentCategoryId;
        ApiService.getInstance().getFiles(categoryId, mCurrentPage, new ApiService.ApiCallback<List<FileItem>>() {
            @Override
            public void onSuccess(List<FileItem> data) {
                if (getActivity() == null) return;
                getActivity().runOnUiThread(() -> {
                    // As in loadFiles, an answer for a category that is no longer selected is
                    // dropped.
                    if (categoryId != mCurrentCategoryId) return;
                    isLoading = false;
                    
                    if (data != null && !data.isEmpty()) {
                        // 过滤匹配的搜索结果
                        List<FileItem> filteredData = new ArrayList<>();
                        // Both sides are lowercased, so "Map" matches "mapview".
                        String keyword = mSearchKeyword.toLowerCase();
                        
                        for (FileItem item : data) {
                            if (item.getName() != null && item.getName().toLowerCase().contains(keyword)) {
                                filteredData.add(item);
                            }
                        }
                        
                        // Page 1 replaces the earlier results; later pages are appended when they
                        // contain matches.
                        if (mCurrentPage == 1) {
                            mFiles.clear();
                        }
                        
                        if (!filteredData.isEmpty()) {
                            mFiles.addAll(filteredData);
                            mAdapter.setData(mFiles);
                            
                            if (mCurrentPage == 1) {
                                Toast.makeText(getContext(), "找到 " + mFiles.size() + " 个结果", Toast.LENGTH_SHORT).show();
                            }
                        } else if (mCurrentPage == 1) {
                            mAdapter.setData(mFiles);
                            Toast.makeText(getContext(), "未找到相关应用", Toast.LENGTH_SHORT).show();
                        }
                        
                        // 是否还有更多数据的判断逻辑
                        if (filteredData.size() < 10 && data.size() >= 20) {
                            // 如果本页匹配项较少但原始数据足够多，说明可能还有更多匹配项
                            hasMore = true;
                        } else {
                            // Either branch leaves hasMore true exactly when the raw page had 20
                            // or more entries, whatever the number of matches; for example, 20
                            // entries with 3 matches keeps paging open.
                            hasMore = data.size() >= 20;
                        }
                    } else {
                        // 网络层面没有数据
                        if (mCurrentPage == 1) {
                            // An empty first page empties the list and shows the not-found toast;
                            // an empty later page only stops paging.
                            mFiles.clear();
                            mAdapter.setData(mFiles);
                            Toast.makeText(getContext(), "未找到相关应用", Toast.LENGTH_SHORT).show();
                        }
                        hasMore = false;
                    }
                    
                    // Called on every success, so a refresh that started the search always ends.
                    mRefreshLayout.finishRefresh();
                });
            }
            
            @Override
            public void onError(String error) {
                if (getActivity() == null) return;
                getActivity().runOnUiThread(() -> {
                    if (categoryId != mCurrentCategoryId) return;
                    isLoading = false;
                    // Only a scroll page is taken back; page 1 stays 1.
                    if (mCurrentPage > 1) mCurrentPage--;
                    Toast.makeText(getContext(), "搜索失败: " + error, Toast.LENGTH_SHORT).show();
                    mRefreshLayout.finishRefresh();
                });
            }
        });
    }
    
    /**
     * Clears the list, then a background thread asks each category for page 1 in tab order and
     * appends the matches as each answer arrives. isLoading stays set until every category has
     * been tried.
     */
    private void searchGlobal() {
        // 实现全局搜索逻辑 - 搜索所有分类
        if (mCategories == null || mCategories.isEmpty()) {
            isLoading = false;
            Toast.makeText(getContext(), "分类列表为空，请稍后重试", Toast.LENGTH_SHORT).show();
            mRefreshLayout.finishRefresh();
            return;
        }
        
        // 全局搜索不支持分页，只在第一页时执行
        if (mCurrentPage > 1) {
            isLoading = false;
            Toast.makeText(getContext(), "全局搜索不支持加载更多", Toast.LENGTH_SHORT).show();
            return;
        }
        
        // A search started again, by a pull-to-refresh, takes a new id, and the one before it
        // stops handing on its results.
        int searchId = ++mGlobalSearchId;
        // The list is emptied at once so that earlier results do not mix with matches arriving
        // later.
        mFiles.clear();
        mAdapter.setData(mFiles);
        
        // 显示全局搜索提示
        Toast.makeText(getContext(), "正在全局搜索...", Toast.LENGTH_SHORT).show();
        
        // 在后台线程中依次搜索每个分类
        new Thread(() -> {
            // The keyword is read once when the thread starts, so editing the box during the
            // search does not change what is matched.
            String keyword = mSearchKeyword.toLowerCase();
            
            for (Category category : mCategories) {
                // A search that was started again or ended by a tab switch asks for no more.
                if (searchId != mGlobalSearchId) break;
                try {
                    // The callback sets completed and adds to a synchronized list, because it may
                    // run on another thread. The loop below checks completed every 100 ms, at most
                    // 50 times, so about 5 s per category; after a timeout the list is usually
                    // empty and that category adds nothing.
                    boolean[] completed = {false};
                    List<FileItem> result = Collections.synchronizedList(new ArrayList<>());
                    
                    ApiService.getInstance().getFiles(category.getId(), 1, new ApiService.ApiCallback<List<FileItem>>() {
                        @Override
                        public void onSuccess(List<FileItem> data) {
                            if (data != null) {
                                result.addAll(data);
                            }
                            completed[0] = true;
                        }

                        @Override
                        public void onError(String error) {
                            completed[0] = true;
                        }
                    });
                    
                    // 等待最多5秒
                    for (int i = 0; !completed[0] && i < 50; i++) {
                        Thread.sleep(100);
                    }
                    
                    // A category that returned nothing in time posts nothing to the UI thread.
                    if (!result.isEmpty()) {
                        // 过滤匹配的搜索结果
                        List<FileItem> matches = new ArrayList<>();
                        for (FileItem item : result) {
                            if (item.getName() != null && item.getName().toLowerCase().contains(keyword)) {
                                matches.add(item);
                            }
                        }
                        
                        // 更新UI
                        // The matches are appended on the UI thread, so only that thread changes
                        // mFiles. They come in category order, earlier categories first.
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(() -> {
                                // Matches from a search that was replaced or ended by a tab switch
                                // are thrown away here, after they reached the UI thread.
                                if (searchId != mGlobalSearchId) return;
                                mFiles.addAll(matches);
                                mAdapter.setData(mFiles);
                            });
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "全局搜索错误: " + e.getMessage());
                }
            }
            
            // Cleared only after every category has been tried, which blocks scroll and refresh
            // loads for the whole search. A search that was started again leaves it to the new one.
            if (searchId != mGlobalSearchId) return;
            isLoading = false;
            if (getActivity() != null) {
                getActivity().runOnUiThread(() -> {
                    // The final count covers every category appended, because it runs after the
                    // loop and is queued behind the earlier UI updates.
                    if (mFiles.isEmpty()) {
                        Toast.makeText(getContext(), "未找到相关应用", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getContext(), "找到 " + mFiles.size() + " 个结果", Toast.LENGTH_SHORT).show();
                    }
                    mRefreshLayout.finishRefresh();
                });
            }
        }).start();
    }



}
