/*
 * Shows the files of one category, identified by the intent extras "category_id" and
 * "category_name". The whole layout is built in code: a header with a back arrow and title, a
 * RecyclerView over a FileAdapter with a progress bar and empty-state text overlaid, and a bottom
 * banner slot. Paging works in two steps: loadFiles fetches page 1 and replaces the adapter data,
 * then a scroll listener calls loadMoreFiles near the end of the list to append later pages.
 * currentPage, isLoading and hasMore hold the paging state. API callbacks post their work through
 * mainHandler, so these fields and the views change only on the main thread.
 */
package com.myapp;

import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.myapp.adapter.FileAdapter;
import com.myapp.model.FileItem;
import com.myapp.network.ApiService;
import com.yinli.sspad.sdk.YLAdSdk;
import com.yinli.sspad.sdk.listener.YLAdLoadAdapter;

import java.util.List;

/**
 * 文件列表页面
 * 显示指定分类下的所有页面文件
 * A paged list of files for one category, with the header, list and banner slot all built in
 * code.
 */
public class FileListActivity extends Activity {
    
    // UI组件
    private RecyclerView recyclerView;
    /**
     * The progress bar and empty text sit in the same FrameLayout as the list; the load callbacks
     * switch their visibility.
     */
    private ProgressBar progressBar;
    private TextView emptyText;
    private FrameLayout bannerContainer;
    private FileAdapter adapter;
    
    // 数据
    private Handler mainHandler;
    /**
     * Defaults to 0 when the extra is absent. It is passed to the adapter and to every getFiles
     * request.
     */
    private int categoryId;
    /**
     * Used only for the header title; it is null if the extra was not supplied.
     */
    private String categoryName;
    
    // 分页相关
    private int currentPage = 1;
    /**
     * Set only by loadMoreFiles, so the many onScrolled events near the list end start at most one
     * page request at a time.
     */
    private boolean isLoading = false;
    /**
     * Becomes false once a page comes back empty or shorter than ApiService.FILE_PAGE_SIZE, which
     * stops further page requests.
     */
    private boolean hasMore = true;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Network callbacks may arrive off the main thread, so their UI and state updates are
        // posted to this main-looper handler.
        mainHandler = new Handler(Looper.getMainLooper());
        
        // 获取传递的参数
        categoryId = getIntent().getIntExtra("category_id", 0);
        categoryName = getIntent().getStringExtra("category_name");
        
        // 创建UI
        createUI();
        // createUI must run first because the banner load, the list load and the scroll listener
        // all use the views it assigns to fields.
        loadBannerAd();
        
        // 加载数据
        loadFiles();
        
        // 设置滚动监听
        setupScrollListener();
    }
    
    /**
     * 设置滚动监听
     */
    private void setupScrollListener() {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                
                // Only downward scrolls (dy > 0) can trigger paging, and only while no page
                // request is pending and more pages may exist.
                if (dy > 0 && !isLoading && hasMore) {
                    // The cast holds because createUI installs a LinearLayoutManager.
                    LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                    int visibleItemCount = layoutManager.getChildCount();
                    int totalItemCount = layoutManager.getItemCount();
                    int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
                    
                    // 当滚动到倒数第3个时开始加载下一页
                    if ((visibleItemCount + firstVisibleItem) >= (totalItemCount - 3)) {
                        loadMoreFiles();
                    }
                }
            }
        });
    }
    
    /**
     * 创建UI
     */
    private void createUI() {
        // 创建根布局
        FrameLayout rootLayout = new FrameLayout(this);
        // A three-stop vertical gradient fills the root, behind the header, list and banner.
        rootLayout.setBackground(new GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            new int[]{0xFFDCE7F7, 0xFFF0F4F8, 0xFFFAFBFD}
        ));
        setContentView(rootLayout);
        
        // 创建主内容布局（包含广告）
        LinearLayout mainContentLayout = new LinearLayout(this);
        mainContentLayout.setOrientation(LinearLayout.VERTICAL);
        mainContentLayout.setLayoutParams(new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        ));
        
        // ===== 顶部：返回按钮和标题栏 =====
        LinearLayout headerLayout = new LinearLayout(this);
        headerLayout.setOrientation(LinearLayout.HORIZONTAL);
        headerLayout.setBackgroundColor(0xFF667EEA);
        headerLayout.setGravity(Gravity.CENTER_VERTICAL);
        headerLayout.setPadding(dp(16), dp(12), dp(16), dp(12));
        LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        );
        headerLayout.setLayoutParams(headerParams);
        
        // 返回按钮
        TextView backText = new TextView(this);
        backText.setText("←");
        backText.setTextSize(24);
        backText.setTextColor(0xFFFFFFFF);
        backText.setPadding(dp(8), dp(4), dp(8), dp(4));
        backText.setOnClickListener(v -> finish());
        headerLayout.addView(backText);
        
        // 标题
        TextView titleText = new TextView(this);
        titleText.setText("📦 " + categoryName);
        titleText.setTextSize(18);
        titleText.setTextColor(0xFFFFFFFF);
        titleText.setTypeface(null, Typeface.BOLD);
        titleText.setSingleLine(true);
        titleText.setEllipsize(TextUtils.TruncateAt.END);
        // Zero width with weight 1 lets the title take whatever width the back arrow leaves, and
        // single-line ellipsizing cuts long category names with an ellipsis.
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
            0,
            LinearLayout.LayoutParams.WRAP_CONTENT,
            1.0f
        );
        titleParams.leftMargin = dp(12);
        titleText.setLayoutParams(titleParams);
        headerLayout.addView(titleText);
        
        mainContentLayout.addView(headerLayout);
        
        // ===== 中部：文件列表 =====
        FrameLayout listContainer = new FrameLayout(this);
        // Zero height with weight 1 makes the list fill the space between the header and the
        // banner; the banner's height wraps its content.
        LinearLayout.LayoutParams listParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            0,
            1.0f
        );
        listContainer.setLayoutParams(listParams);
        
        // RecyclerView
        recyclerView = new RecyclerView(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new FileAdapter(this, categoryId);
        recyclerView.setAdapter(adapter);
        listContainer.addView(recyclerView);
        
        // 进度条
        progressBar = new ProgressBar(this);
        FrameLayout.LayoutParams progressParams = new FrameLayout.LayoutParams(
            dp(50), dp(50)
        );
        progressParams.gravity = Gravity.CENTER;
        progressBar.setLayoutParams(progressParams);
        // Added after the RecyclerView so it is drawn on top of it. It is visible from creation
        // until the first response arrives.
        listContainer.addView(progressBar);
        
        // 空状态
        emptyText = new TextView(this);
        emptyText.setText("暂无文件");
        emptyText.setTextSize(16);
        emptyText.setTextColor(0xFF999999);
        emptyText.setGravity(Gravity.CENTER);
        emptyText.setVisibility(View.GONE);
        FrameLayout.LayoutParams emptyParams = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        );
        emptyParams.gravity = Gravity.CENTER;
        // Starts GONE. loadFiles shows it for an empty first page, and its error callback shows it
        // with the error message.
        listContainer.addView(emptyText, emptyParams);
        
        mainContentLayout.addView(listContainer);
        
        // ===== 底部：广告栏 =====
        bannerContainer = new FrameLayout(this);
        bannerContainer.setBackgroundColor(0xFFFFFFFF);
        LinearLayout.LayoutParams bannerParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        );
        bannerContainer.setLayoutParams(bannerParams);
        mainContentLayout.addView(bannerContainer);
        
        // 将主内容添加到根布局
        rootLayout.addView(mainContentLayout);
    }
    
    /**
     * 加载文件列表
     */
    private void loadFiles() {
        // Resets paging to page 1 and allows further pages again before the first request.
        currentPage = 1;
        hasMore = true;
        
        progressBar.setVisibility(View.VISIBLE);
        emptyText.setVisibility(View.GONE);
        
        ApiService.getInstance().getFiles(categoryId, currentPage, new ApiService.ApiCallback<List<FileItem>>() {
            @Override
            public void onSuccess(List<FileItem> result) {
                mainHandler.post(() -> {
                    progressBar.setVisibility(View.GONE);
                    
                    // A null or empty first page shows the empty state and disables paging, so
                    // scrolling never requests page 2.
                    if (result == null || result.isEmpty()) {
                        emptyText.setVisibility(View.VISIBLE);
                        hasMore = false;
                    } else {
                        // setData replaces the list rather than appending. A full page (size at
                        // least FILE_PAGE_SIZE) keeps hasMore true so scrolling may ask for the
                        // next page; any shorter page ends paging.
                        adapter.setData(result);
                        // 如果返回数量等于pageSize，说明可能还有更多
                        hasMore = result.size() >= ApiService.FILE_PAGE_SIZE;
                    }
                });
            }
            
            @Override
            public void onError(String message) {
                // On a first-page failure the empty-state text is reused to show the message, and
                // a toast repeats it.
                mainHandler.post(() -> {
                    progressBar.setVisibility(View.GONE);
                    emptyText.setText("加载失败: " + message);
                    emptyText.setVisibility(View.VISIBLE);
                    Toast.makeText(FileListActivity.this, "加载失败: " + message, Toast.LENGTH_SHORT).show();
                });
            }
        });
    }
    
    /**
     * 加载更多文件
     */
    private void loadMoreFiles() {
        // Repeats the scroll listener's check, so a call from anywhere else cannot start an
        // overlapping or useless request.
        if (isLoading || !hasMore) {
            return;
        }
        
        isLoading = true;
        // The page number is bumped before the request, so the toasts and getFiles all use the
        // page being fetched.
        currentPage++;
        
        Toast.makeText(this, "加载第" + currentPage + "页...", Toast.LENGTH_SHORT).show();
        
        ApiService.getInstance().getFiles(categoryId, currentPage, new ApiService.ApiCallback<List<FileItem>>() {
            @Override
            public void onSuccess(List<FileItem> result) {
                mainHandler.post(() -> {
                    isLoading = false;
                    
                    if (result == null || result.isEmpty()) {
                        hasMore = false;
                        Toast.makeText(FileListActivity.this, "已加载全部数据", Toast.LENGTH_SHORT).show();
                    } else {
                        // addData appends below the rows already loaded, unlike setData in
                        // loadFiles.
                        adapter.addData(result);
                        hasMore = result.size() >= ApiService.FILE_PAGE_SIZE;
                        Toast.makeText(FileListActivity.this, "已加载第" + currentPage + "页", Toast.LENGTH_SHORT).show();
                    }
                });
            }
            
            @Override
            public void onError(String message) {
                mainHandler.post(() -> {
                    isLoading = false;
                    // Rolls the page number back, so the next scroll retries the same page instead
                    // of skipping it.
                    currentPage--; // 恢复页码
                    Toast.makeText(FileListActivity.this, "加载失败: " + message, Toast.LENGTH_SHORT).show();
                });
            }
        });
    }
    
    /**
     * 加载横幅广告
     */
    private void loadBannerAd() {
        try {
            // Fills the bottom container with the configured banner slot. Failures are only
            // logged, and the container stays in the layout either way.
            YLAdSdk.loadBannerAd(this, bannerContainer, AdConfigManager.getInstance().getBannerSlotId(), new YLAdLoadAdapter() {
                @Override
                public void onError(int code, String message) {
                    Log.d("FileListActivity", "广告加载失败: " + message);
                }
            });
        } catch (Exception e) {
            Log.e("FileListActivity", "广告加载异常: " + e.getMessage());
        }
    }
    
    private int dp(int dp) {
        // Truncates without rounding, unlike the FAQ page's helper; e.g. dp(12) at density 2.625
        // is 31.5, which becomes 31.
        return (int) (dp * getResources().getDisplayMetrics().density);
    }
}
