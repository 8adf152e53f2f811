/*
 * Shows a paged article list fetched through ApiService, with pull-to-refresh, load-more, a local
 * text filter and banner ad slots mixed into the list. Each loaded page goes into mArticles on the
 * UI thread, then performSearch filters it by the current keyword and hands the result to
 * ArticleAdapter.setData, which adds ad markers between the articles. The flag mBannerDismissed is
 * shared by the refresh listener, setData, the ad view holder and the ad close callback. initViews
 * must run before the first loadArticles call, because the load callback uses both the adapter and
 * the refresh layout.
 */
package com.myapp.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.myapp.AdConfigManager;
import com.myapp.ArticleDetailActivityNew;
import com.myapp.R;
import com.myapp.model.Article;
import com.myapp.network.ApiService;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.yinli.sspad.sdk.YLAdSdk;
import com.yinli.sspad.sdk.bean.AdInfo;
import com.yinli.sspad.sdk.listener.YLAdLoadAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class ArticleFragment extends Fragment {

    private static final String TAG = "ArticleFragment";

    private SmartRefreshLayout mRefreshLayout;
    private RecyclerView mRecyclerView;
    private EditText mSearchInput;
    private TextView mSearchClear;
    private ArticleAdapter mAdapter;
    /**
     * Every article loaded since the last refresh, in page order; performSearch filters this list,
     * and the adapter only receives copies or this list itself.
     */
    private List<Article> mArticles = new ArrayList<>();
    /**
     * Gets the same pages as mArticles and is cleared on the same refresh, so both lists hold the
     * same articles.
     */
    private List<Article> mAllArticles = new ArrayList<>();
    /**
     * 1-based page number sent to getArticles; load-more raises it before the request and a failed
     * load-more lowers it again.
     */
    private int mCurrentPage = 1;
    /**
     * Trimmed search box text, kept in step by the text watcher; an empty value means no filter.
     */
    private String mSearchKeyword = "";
    /**
     * Once true, setData adds no ad markers and ad holders hide themselves; only a pull-to-refresh
     * sets it back to false.
     */
    private boolean mBannerDismissed = false;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Passing false leaves attaching the view to the fragment host; the layout must contain
        // every id that initViews looks up.
        View view = inflater.inflate(R.layout.fragment_article, container, false);

        initViews(view);
        // The adapter is created in initViews, so that call has to run before this first load,
        // whose callback writes into the adapter. A recreated view starts again from page 1.
        mCurrentPage = 1;
        loadArticles(true);

        return view;
    }

    private void initViews(View view) {
        mRefreshLayout = view.findViewById(R.id.refresh_layout);
        mRecyclerView = view.findViewById(R.id.recycler_view);
        mSearchInput = view.findViewById(R.id.search_input);
        mSearchClear = view.findViewById(R.id.search_clear);

        // A vertical linear list, one row per adapter item, so ad slots sit full width between
        // article rows.
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        mAdapter = new ArticleAdapter();
        mRecyclerView.setAdapter(mAdapter);

        // 设置下拉刷新
        mRefreshLayout.setOnRefreshListener(refreshLayout -> {
            // 重置横幅广告关闭状态，确保刷新后横幅广告能重新显示
            mBannerDismissed = false;
            // A refresh always asks for page 1 again, and its result replaces the list instead of
            // adding to it.
            mCurrentPage = 1;
            loadArticles(true);
        });

        // 设置上拉加载更多
        mRefreshLayout.setOnLoadMoreListener(refreshLayout -> {
            // The page number rises before the request is sent, so loadArticles asks for the next
            // page.
            mCurrentPage++;
            loadArticles(false);
        });

        // 搜索功能
        initSearch(view);
    }
    
    private void initSearch(View view) {
        // 搜索输入监听
        mSearchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Keeps the keyword and the clear button current while typing; the list itself is
                // filtered only in afterTextChanged.
                mSearchKeyword = s.toString().trim();
                updateSearchClearButton();
            }
            
            @Override
            public void afterTextChanged(Editable s) {
                // Filtering runs on every edit, including the edit made by the clear button's
                // setText("").
                mSearchKeyword = s.toString().trim();
                updateSearchClearButton();
                
                // 实时搜索
                performSearch();
            }
        });
        
        // 搜索按钮
        mSearchInput.setOnEditorActionListener((v, actionId, event) -> {
            // Only the keyboard's search action is handled; returning true consumes it, and
            // returning false lets other actions take their default path.
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                performSearch();
                // 隐藏键盘
                InputMethodManager imm = 
                    (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mSearchInput.getWindowToken(), 0);
                return true;
            }
            return false;
        });
        
        // 清除按钮
        mSearchClear.setOnClickListener(v -> {
            // setText("") makes the text watcher empty the keyword and filter the list, so the
            // performSearch call below runs with an empty keyword and shows all loaded articles.
            mSearchInput.setText("");
            performSearch();
            // 隐藏键盘
            InputMethodManager imm = 
                (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mSearchInput.getWindowToken(), 0);
        });
    }
    
    private void updateSearchClearButton() {
        // GONE, not INVISIBLE, so the clear button takes no space while the box is empty.
        if (mSearchKeyword.isEmpty()) {
            mSearchClear.setVisibility(View.GONE);
        } else {
            mSearchClear.setVisibility(View.VISIBLE);
        }
    }
    
    private void performSearch() {
        // With no keyword the full loaded list goes to the adapter, which still adds its ad
        // markers.
        if (mSearchKeyword.isEmpty()) {
            // 显示所有文章
            mAdapter.setData(mArticles);
        } else {
            // 过滤文章
            List<Article> filteredArticles = new ArrayList<>();
            // Matching uses String.contains, so it is case-sensitive: the keyword "Java" matches a
            // title "Learning Java" but not "java tips". Articles with a null title and a null
            // summary never match, and only articles already loaded are searched.
            for (Article article : mArticles) {
                // 搜索标题和摘要
                if ((article.getTitle() != null && article.getTitle().contains(mSearchKeyword)) ||
                    (article.getSummary() != null && article.getSummary().contains(mSearchKeyword))) {
                    filteredArticles.add(article);
                }
            }
            mAdapter.setData(filteredArticles);
        }
    }

    private void loadArticles(boolean isRefresh) {
        // The page size of 20 has to stay equal to the 20 in the short-page check below, or the
        // end of the list is judged wrongly.
        ApiService.getInstance().getArticles(mCurrentPage, 20, new ApiService.ApiCallback<List<Article>>() {
            @Override
            public void onSuccess(List<Article> articles) {
                // A callback that arrives after the fragment has left its activity is dropped,
                // since the views can no longer be updated.
                if (getActivity() == null) return;
                getActivity().runOnUiThread(() -> {
                    if (isRefresh) {
                        // A refresh clears the old pages only once its result has arrived, so the
                        // old list stays on screen while page 1 is loading.
                        mArticles.clear();
                        mAllArticles.clear();
                        mRefreshLayout.finishRefresh();
                    } else {
                        mRefreshLayout.finishLoadMore();
                    }

                    // A page with articles updates the adapter, and so does an empty or null
                    // refresh, which leaves the list empty.
                    boolean hasArticles = articles != null && !articles.isEmpty();
                    if (hasArticles) {
                        mArticles.addAll(articles);
                        mAllArticles.addAll(articles);
                    }
                    if (hasArticles || isRefresh) {
                        // 如果当前有搜索关键词，应用搜索过滤；没有关键词时 performSearch 显示全部文章
                        performSearch();
                    }

                    // A null page or one with fewer than 20 items means the server has nothing
                    // more, so load-more is turned off; a page of exactly 20 keeps it on.
                    if (articles == null || articles.size() < 20) {
                        mRefreshLayout.setNoMoreData(true);
                    }
                });
            }

            @Override
            public void onError(String error) {
                if (getActivity() == null) return;
                getActivity().runOnUiThread(() -> {
                    if (isRefresh) {
                        // Passing false marks the refresh or load as failed so the layout shows
                        // its failure state. A failed load-more takes its page number back, so the
                        // next pull asks for the same page again.
                        mRefreshLayout.finishRefresh(false);
                    } else {
                        mCurrentPage--;
                        mRefreshLayout.finishLoadMore(false);
                    }
                    // Failures are only logged; the list keeps whatever it already showed.
                    Log.e(TAG, "加载文章失败: " + error);
                });
            }
        });
    }

    // 文章列表适配器（支持广告）
    class ArticleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * Holds Article rows and String ad markers; any entry that is not an Article is treated as
         * an ad slot.
         */
        private List<Object> items = new ArrayList<>(); // 可以是 Article 或广告标记
        private static final int VIEW_TYPE_ITEM = 0;
        private static final int VIEW_TYPE_AD = 1;
        
        /**
         * Rebuilds items from scratch. For example, 12 articles with ads on give "ad_top",
         * articles 0 to 4, "ad_4", articles 5 to 9, "ad_9", articles 10 and 11, which is 15 items;
         * with exactly 10 articles no marker follows the last one, so only "ad_4" is added.
         */
        void setData(List<Article> articles) {
            items.clear();
            if (articles == null) {
                articles = new ArrayList<>();
            }
            
            // 检查是否应该显示横幅广告（使用动态配置）
            boolean showBannerAd = !mBannerDismissed && AdConfigManager.getInstance().isBannerEnabled();
            
            // 在顶部添加广告位（如果还没有被关闭）
            if (showBannerAd) {
                // The marker text is never read back; getItemViewType only checks that the entry
                // is not an Article.
                items.add("ad_top"); // 添加到顶部列表第一项
            }
            
            // 添加文章和底部广告
            for (int i = 0; i < articles.size(); i++) {
                // The index i counts within the list passed in, so after filtering the ads follow
                // every fifth matching article and not every fifth loaded one.
                items.add(articles.get(i));
                // 每5篇文章插入1个广告位
                if (!mBannerDismissed && 
                    AdConfigManager.getInstance().isBannerEnabled() && 
                    (i + 1) % 5 == 0 && i < articles.size() - 1) {
                    items.add("ad_" + i); // 广告标记
                }
            }
            // A full rebind means every visible ad holder runs bind again and sends a new ad
            // request.
            notifyDataSetChanged();
        }

        // 创建一个只包含文章（不含任何广告）的新列表，替换适配器数据
        void removeAllAdItems() {
            // Keeps the articles in their order and drops every marker, including the top one;
            // used after the user closes a banner.
            try {
                List<Object> newItems = new ArrayList<>();
                for (Object item : items) {
                    if (item instanceof Article) {
                        newItems.add(item);
                    }
                }
                items.clear();
                items.addAll(newItems);
                notifyDataSetChanged();
            } catch (Exception ignored) {}
        }
        
        @Override
        public int getItemViewType(int position) {
            // Works together with onCreateViewHolder and onBindViewHolder: the type chosen here
            // decides which holder class the item gets.
            Object item = items.get(position);
            if (item instanceof Article) {
                return VIEW_TYPE_ITEM;
            } else {
                return VIEW_TYPE_AD;
            }
        }
        
        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Only two layouts exist: item_banner_ad for any marker and item_article for articles.
            if (viewType == VIEW_TYPE_AD) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_banner_ad, parent, false);
                return new BannerAdViewHolder(view);
            } else {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_article, parent, false);
                return new ItemViewHolder(view);
            }
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // The holder class follows the view type, so the cast to Article only runs for article
            // positions.
            if (holder instanceof ItemViewHolder) {
                Article article = (Article) items.get(position);
                ((ItemViewHolder) holder).bind(article);
            } else if (holder instanceof BannerAdViewHolder) {
                ((BannerAdViewHolder) holder).bind();
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
        
        // 横幅广告 ViewHolder
        class BannerAdViewHolder extends RecyclerView.ViewHolder {
            /**
             * The ad SDK draws the banner into this frame; holders get reused, so it may still
             * hold the previous banner.
             */
            FrameLayout bannerAdView;
            /**
             * Outer view whose visibility decides whether the ad row takes any space.
             */
            View adContainer;
            
            BannerAdViewHolder(View itemView) {
                super(itemView);
                bannerAdView = itemView.findViewById(R.id.banner_ad_view);
                adContainer = itemView.findViewById(R.id.banner_ad_container);
            }
            
            /**
             * Each bind starts a new banner request with its own request id. The request is
             * skipped, and the row collapsed, when the banner was dismissed, the fragment is
             * detached, banners are off in the config or the slot id is blank.
             */
            void bind() {
                // 如果已经被用户关闭，隐藏广告容器
                if (mBannerDismissed) {
                    // The marker may still be in items when this runs, so the row is collapsed
                    // instead of being removed.
                    adContainer.setVisibility(View.GONE);
                    return;
                }
                
                // 检查 Activity 是否存在
                if (getActivity() == null) {
                    adContainer.setVisibility(View.GONE);
                    return;
                }

                // 加载横幅广告
                if (AdConfigManager.getInstance().isBannerEnabled()) {
                    try {
                        // 使用动态配置的 slot_id
                        String slotId = AdConfigManager.getInstance().getBannerSlotId();
                        Log.d(TAG, "使用横幅广告Slot ID: " + slotId);
                        
                        // 如果 slotId 为空，不加载广告
                        if (slotId == null || slotId.trim().isEmpty()) {
                            // A null, empty or whitespace-only slot id leaves the row collapsed
                            // and sends no log.
                            adContainer.setVisibility(View.GONE);
                            return;
                        }
                        
                        // 创建 request_id 用于跟踪整个广告流程（在 try 块中定义，供回调使用）
                        final String requestId = UUID.randomUUID().toString();
                        // One-element array so the async log callback can store the token and the
                        // later ad callbacks can read it; it stays null if the log call fails or
                        // has not answered yet.
                        final String[] adTokenHolder = new String[1]; // 用于存储token
                        
                        // 上报 request_start
                        HashMap<String, Object> ev = new HashMap<>();
                        // Every event in this request's log carries the same request_id, ad_type
                        // and slot_id, so the server can join start, show, click, close and error
                        // records.
                        ev.put("request_id", requestId);
                        ev.put("event", "request_start");
                        ev.put("ad_type", "banner");
                        ev.put("slot_id", slotId);
                        ApiService.getInstance().postAdLogWithToken(ev, new ApiService.ApiCallback<String>() {
                            @Override public void onSuccess(String token) {
                                // Blank tokens are ignored, so later events only add a token key
                                // when a real one came back.
                                if (token != null && !token.trim().isEmpty()) {
                                    adTokenHolder[0] = token;
                                }
                            }
                            @Override public void onError(String error) { }
                        });
                        
                        // 清空容器
                        try {
                            if (bannerAdView != null) {
                                // Clears any banner left from an earlier bind before the SDK adds
                                // a new one.
                                bannerAdView.removeAllViews();
                            }
                        } catch (Exception e) {
                            // 忽略清空错误
                        }
                        // The row is shown before loading finishes; onError collapses it again if
                        // the load fails.
                        adContainer.setVisibility(View.VISIBLE);
                        
                        // The SDK fills bannerAdView and reports through the overrides below, each
                        // of which logs one event.
                        YLAdSdk.loadBannerAd(getActivity(), bannerAdView, slotId, new YLAdLoadAdapter() {
                            @Override
                            public void onAdShow(AdInfo info) {
                                // Exceptions from the base callback are swallowed so the row
                                // update and the event log still run.
                                try { super.onAdShow(info); } catch (Throwable ignored) {}
                                Log.d(TAG, "横幅广告展示成功: " + info);
                                adContainer.setVisibility(View.VISIBLE);
                                try {
                                    HashMap<String, Object> ev = new HashMap<>();
                                    ev.put("request_id", requestId);
                                    ev.put("event", "show");
                                    ev.put("ad_type", "banner");
                                    ev.put("slot_id", slotId);
                                    // The token is sent only if the request_start reply has
                                    // already arrived by the time the banner is shown.
                                    if (adTokenHolder[0] != null) ev.put("token", adTokenHolder[0]);
                                    ev.put("ad_info", info != null ? String.valueOf(info) : null);
                                    ApiService.getInstance().postAdLog(ev, null);
                                } catch (Throwable t) {
                                    Log.e(TAG, "横幅广告show上报异常", t);
                                }
                            }
                            
                            @Override
                            public void onAdClick(AdInfo info) {
                                try { super.onAdClick(info); } catch (Throwable ignored) {}
                                try {
                                    HashMap<String, Object> ev = new HashMap<>();
                                    ev.put("request_id", requestId);
                                    ev.put("event", "click");
                                    ev.put("ad_type", "banner");
                                    ev.put("slot_id", slotId);
                                    if (adTokenHolder[0] != null) ev.put("token", adTokenHolder[0]);
                                    ev.put("ad_info", info != null ? String.valueOf(info) : null);
                                    ApiService.getInstance().postAdLog(ev, null);
                                } catch (Throwable t) {
                                    Log.e(TAG, "横幅广告click上报异常", t);
                                }
                            }
                            
                            @Override
                            public void onAdClose(AdInfo info) {
                                try { super.onAdClose(info); } catch (Throwable ignored) {}
                                // Set first, so a setData that runs later already adds no ads,
                                // even before the posted UI work below runs.
                                mBannerDismissed = true;
                                try {
                                    // 在主线程中隐藏广告容器并移除所有广告项
                                    if (getActivity() != null) {
                                        // Hiding and removing the ad rows is posted to the UI
                                        // thread, since removeAllAdItems changes items and
                                        // notifies the RecyclerView.
                                        getActivity().runOnUiThread(() -> {
                                            try {
                                                adContainer.setVisibility(View.GONE);
                                                // 从列表中移除所有广告项
                                                removeAllAdItems();
                                            } catch (Exception ignored) {}
                                        });
                                    } else {
                                        // With no activity the row is only hidden, and the markers
                                        // stay in items until the next setData.
                                        adContainer.setVisibility(View.GONE);
                                    }
                                } catch (Exception ignored) {}
                                try {
                                    HashMap<String, Object> ev = new HashMap<>();
                                    ev.put("request_id", requestId);
                                    ev.put("event", "close");
                                    ev.put("ad_type", "banner");
                                    ev.put("slot_id", slotId);
                                    if (adTokenHolder[0] != null) ev.put("token", adTokenHolder[0]);
                                    ev.put("ad_info", info != null ? String.valueOf(info) : null);
                                    ApiService.getInstance().postAdLog(ev, null);
                                } catch (Throwable t) {
                                    Log.e(TAG, "横幅广告close上报异常", t);
                                }
                            }
                            
                            @Override
                            public void onError(int code, String message) {
                                try { super.onError(code, message); } catch (Throwable ignored) {}
                                Log.e(TAG, "横幅广告加载失败: 错误码=" + code + ", 错误信息=" + message);
                                // Collapses the row that was made visible before loading, so a
                                // failed ad leaves no blank gap.
                                adContainer.setVisibility(View.GONE);
                                try {
                                    HashMap<String, Object> ev = new HashMap<>();
                                    ev.put("request_id", requestId);
                                    ev.put("event", "error");
                                    ev.put("ad_type", "banner");
                                    ev.put("slot_id", slotId);
                                    if (adTokenHolder[0] != null) ev.put("token", adTokenHolder[0]);
                                    // Error events carry the SDK's code and message instead of
                                    // ad_info.
                                    ev.put("error_code", code);
                                    ev.put("error_msg", message);
                                    ApiService.getInstance().postAdLog(ev, null);
                                } catch (Throwable t) {
                                    Log.e(TAG, "横幅广告error上报异常", t);
                                }
                            }
                        });
                    } catch (Exception e) {
                        // Any exception while preparing or starting the load collapses the row; it
                        // does not reach the adapter.
                        Log.e(TAG, "加载横幅广告异常: " + e.getMessage());
                        adContainer.setVisibility(View.GONE);
                    }
                } else {
                    // With banners off in the config the row stays collapsed, which covers markers
                    // added before the config changed.
                    adContainer.setVisibility(View.GONE);
                }
            }
        }

        class ItemViewHolder extends RecyclerView.ViewHolder {
            TextView tvTitle, tvSummary, tvViewCount, tvAuthor, tvTime;
            ImageView ivCover;
            View coverContainer;
            TextView tvTag;
            TextView tvCoverPlaceholder;
            View tagDivider;

            ItemViewHolder(View itemView) {
                super(itemView);
                tvTitle = itemView.findViewById(R.id.tv_title);
                tvSummary = itemView.findViewById(R.id.tv_summary);
                tvViewCount = itemView.findViewById(R.id.tv_view_count);
                tvAuthor = itemView.findViewById(R.id.tv_author);
                tvTime = itemView.findViewById(R.id.tv_time);
                ivCover = itemView.findViewById(R.id.iv_cover);
                coverContainer = itemView.findViewById(R.id.cover_container);
                tvTag = itemView.findViewById(R.id.tv_tag);
                tvCoverPlaceholder = itemView.findViewById(R.id.tv_cover_placeholder);
                tagDivider = itemView.findViewById(R.id.tag_divider);
            }

            void bind(Article article) {
                tvTitle.setText(article.getTitle());
                // getViewCount is joined into the text as is, so a count of 12 shows as "12次阅读".
                tvViewCount.setText(article.getViewCount() + "次阅读");
                
                // 更新作者显示（使用authorDisplayName）
                try {
                    // The author text's parent view is shown or hidden as a whole, so its whole
                    // row disappears when there is no display name.
                    View authorParent = tvAuthor != null ? (View) tvAuthor.getParent() : null;
                    if (article.getAuthorDisplayName() != null && !article.getAuthorDisplayName().isEmpty()) {
                        tvAuthor.setText(article.getAuthorDisplayName());
                        if (authorParent != null) {
                            authorParent.setVisibility(View.VISIBLE);
                        }
                    } else {
                        tvAuthor.setText("");
                        if (authorParent != null) {
                            authorParent.setVisibility(View.GONE);
                        }
                    }
                } catch (Exception ignored) {}
                
                // 格式化时间：只显示 yyyy-mm-dd
                if (article.getCreatedAt() != null && !article.getCreatedAt().isEmpty()) {
                    // Only the first 10 characters are kept, so a 19-character timestamp loses its
                    // time part; strings shorter than 10 are shown unchanged.
                    String createdAt = article.getCreatedAt();
                    // 如果包含时间部分，只取日期部分（前10个字符：yyyy-mm-dd）
                    if (createdAt.length() >= 10) {
                        createdAt = createdAt.substring(0, 10);
                    }
                    tvTime.setText(createdAt);
                } else {
                    tvTime.setText("未知时间");
                }

                // 处理标签：显示第一个标签
                try {
                    String primaryTag = null;
                    if (article.getTags() != null && !article.getTags().isEmpty()) {
                        // Only the first tag is shown; the other tags are never displayed.
                        primaryTag = article.getTags().get(0);
                    }
                    
                    View tagContainer = tvTag != null ? (View) tvTag.getParent() : null;
                    // The tag's parent and the divider are hidden together when the first tag is
                    // null or empty; if tvTag is missing from the layout, nothing is changed.
                    if (tvTag != null && tagContainer != null && primaryTag != null && !primaryTag.isEmpty()) {
                        tvTag.setText(primaryTag);
                        tagContainer.setVisibility(View.VISIBLE);
                        if (tagDivider != null) {
                            tagDivider.setVisibility(View.VISIBLE);
                        }
                    } else if (tagContainer != null) {
                        tagContainer.setVisibility(View.GONE);
                        if (tagDivider != null) {
                            tagDivider.setVisibility(View.GONE);
                        }
                    }
                } catch (Exception ignored) {}

                // 处理摘要
                if (article.getSummary() != null && !article.getSummary().isEmpty()) {
                    // Visibility is set in both branches because holders are reused; without the
                    // else, a reused row could keep another article's summary.
                    tvSummary.setText(article.getSummary());
                    tvSummary.setVisibility(View.VISIBLE);
                } else {
                    tvSummary.setVisibility(View.GONE);
                }

                // 处理封面图片
                if (article.getCoverImage() != null && !article.getCoverImage().trim().isEmpty()) {
                    // The URL is trimmed, then one leading and one trailing quote, single or
                    // double, are removed, so 'x' and "x" both load as x.
                    String coverUrl = article.getCoverImage().trim();
                    // 移除可能存在的首尾引号
                    coverUrl = coverUrl.replaceAll("^'|^\"|'$|\"$", "");
                    if (coverContainer != null) coverContainer.setVisibility(View.VISIBLE);
                    ivCover.setVisibility(View.VISIBLE);
                    if (tvCoverPlaceholder != null) tvCoverPlaceholder.setVisibility(View.GONE);
                    // Glide ties the load to ivCover, so a recycled row drops the earlier image
                    // request; the gallery icon shows while loading and when loading fails.
                    Glide.with(itemView.getContext())
                            .load(coverUrl)
                            .placeholder(android.R.drawable.ic_menu_gallery)
                            .error(android.R.drawable.ic_menu_gallery)
                            .into(ivCover);
                } else {
                    // 无封面：保留封面区域并显示占位
                    if (coverContainer != null) coverContainer.setVisibility(View.VISIBLE);
                    // The cover area keeps its space and shows the placeholder text instead of the
                    // image, so rows with and without covers have the same layout.
                    ivCover.setVisibility(View.GONE);
                    if (tvCoverPlaceholder != null) tvCoverPlaceholder.setVisibility(View.VISIBLE);
                }

                // 点击跳转到详情页
                itemView.setOnClickListener(v -> {
                    // The detail screen gets the id and title as extras; the listener captures
                    // this bind's article, and rebinding the holder replaces it.
                    Intent intent = new Intent(getContext(), ArticleDetailActivityNew.class);
                    intent.putExtra("article_id", article.getId());
                    intent.putExtra("article_title", article.getTitle());
                    startActivity(intent);
                });
            }
        }
    }
}
