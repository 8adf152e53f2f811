/*
 * Shows one file's details and decides whether it can be downloaded. onCreate reads the intent,
 * wires the views and requests an interstitial ad. onResume reloads the detail into fileItem,
 * which openCategory and handleDownload both depend on and which blocks them while it is null.
 * handleDownload checks login, then VIP and the can-download flag, then the reward-ad requirement,
 * and only then calls startDownload. startDownload either enqueues the file with the system
 * download manager or opens the page URL in WebViewActivity.
 */
package com.myapp;

import android.app.DownloadManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.google.android.material.appbar.MaterialToolbar;
import com.myapp.model.FileItem;
import com.myapp.network.ApiService;
import com.myapp.util.AdUtils;
import com.myapp.utils.MaterialDialogHelper;

/**
 * 文件详情页面
 * 显示文件信息，按权限（登录、VIP、激励广告）处理下载
 */
public class FileDetailActivityNew extends AppCompatActivity {
    private String fileId;
    private int categoryId;
    private FileItem fileItem;

    private TextView tvName;
    private TextView tvInfo;
    private TextView tvCategory;
    private TextView tvDescription;
    private ImageView ivImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_detail);

        // 首页轮播传入int类型的file_id，软件列表传入String类型
        Object id = getIntent().getExtras() != null ? getIntent().getExtras().get("file_id") : null;
        // String.valueOf gives the same text for either extra type; for example, an int 42 and a
        // String "42" both become "42".
        fileId = id != null ? String.valueOf(id) : null;
        // Defaults to 0 when absent, and is used only as the fallback category in openCategory.
        categoryId = getIntent().getIntExtra("category_id", 0);
        String fileName = getIntent().getStringExtra("file_name");

        MaterialToolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(fileName != null ? fileName : "文件详情");
        toolbar.setNavigationOnClickListener(v -> finish());

        tvName = findViewById(R.id.tv_name);
        tvInfo = findViewById(R.id.tv_info);
        tvCategory = findViewById(R.id.tv_category);
        tvDescription = findViewById(R.id.tv_description);
        ivImage = findViewById(R.id.iv_image);
        tvCategory.setOnClickListener(v -> openCategory());
        findViewById(R.id.btn_download).setOnClickListener(v -> handleDownload());

        AdUtils.showInterstitialAd(this, AdUtils.PageType.FILE_DETAIL);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 每次回到页面都重新加载，登录后权限字段随之更新
        loadDetail();
    }

    private void loadDetail() {
        ApiService.getInstance().getFileDetail(fileId, new ApiService.ApiCallback<FileItem>() {
            @Override
            public void onSuccess(FileItem data) {
                // Results that arrive after the screen started finishing, or that carry no data,
                // are dropped, and the previous fileItem stays in place.
                if (isFinishing() || data == null) return;
                fileItem = data;
                tvName.setText(data.getName());
                tvInfo.setText("大小：" + data.getFormattedSize() + "    时间：" + data.getTime()
                        + "    版本：" + data.getVersion());
                tvCategory.setText("分类：" + data.getCategoryName() + " ›");
                tvDescription.setText(data.getDescription());
                // The image is loaded only when a URL is present; otherwise the view keeps
                // whatever it showed before.
                if (!TextUtils.isEmpty(data.getDescImgUrl())) {
                    Glide.with(FileDetailActivityNew.this)
                            .load(data.getDescImgUrl())
                            .placeholder(android.R.drawable.ic_menu_gallery)
                            .into(ivImage);
                }
            }

            @Override
            public void onError(String message) {
                Toast.makeText(FileDetailActivityNew.this, "加载失败: " + message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void openCategory() {
        if (fileItem == null) return;
        Intent intent = new Intent(this, FileListActivity.class);
        // The loaded file's own category wins, and the category from the intent is used only when
        // the file reports 0.
        intent.putExtra("category_id", fileItem.getCategoryId() != 0 ? fileItem.getCategoryId() : categoryId);
        intent.putExtra("category_name", fileItem.getCategoryName());
        startActivity(intent);
    }

    private void handleDownload() {
        if (fileItem == null) {
            Toast.makeText(this, "文件信息加载中，请稍候", Toast.LENGTH_SHORT).show();
            return;
        }
        UserManager userManager = UserManager.getInstance();
        // Login is checked first. The dialog's positive action opens LoginActivity, and the reload
        // in onResume picks up the new permission fields on return.
        if (fileItem.isNeedLogin() && !userManager.isLoggedIn()) {
            MaterialDialogHelper.showMessage(this, "需要登录", "下载此文件需要先登录账号",
                    "去登录", () -> startActivity(new Intent(this, LoginActivity.class)),
                    "取消", null);
            return;
        }
        // A VIP-only file for a non-VIP user, or a file the backend marks as not downloadable,
        // shows the backend's permission message with a single dismiss button.
        if ((fileItem.isNeedVip() && !userManager.getCurrentUser().isVip()) || !fileItem.isCanDownload()) {
            MaterialDialogHelper.showMessage(this, "无法下载", fileItem.getPermissionMessage(),
                    "我知道了", null, null, null);
            return;
        }
        // The ad requirement applies only while reward ads are enabled; if they are disabled, such
        // a file downloads without an ad. Before the ad config has loaded, isRewardEnabled()
        // reports true, so the requirement still applies.
        if (fileItem.isNeedAds() && AdConfigManager.getInstance().isRewardEnabled()) {
            MaterialDialogHelper.showMessage(this, "需要观看广告", "此文件需要看完广告才能下载",
                    "好的", () -> AdUtils.showRewardAd(this, downloadUrl(), this::startDownload),
                    "取消", null);
            return;
        }
        startDownload();
    }

    private String downloadUrl() {
        // A non-empty direct URL is preferred over the regular download URL.
        return !TextUtils.isEmpty(fileItem.getDirectDownloadUrl()) ? fileItem.getDirectDownloadUrl() : fileItem.getDownloadUrl();
    }

    /**
     * 通过系统下载管理器下载，进度显示在通知栏；没有下载地址时在应用内打开页面地址
     */
    private void startDownload() {
        String url = downloadUrl();
        // When the page URL is also empty, nothing opens and only a toast is shown.
        if (TextUtils.isEmpty(url)) {
            if (TextUtils.isEmpty(fileItem.getPageUrl())) {
                Toast.makeText(this, "暂无下载地址", Toast.LENGTH_SHORT).show();
                return;
            }
            Intent intent = new Intent(this, WebViewActivity.class);
            intent.putExtra("url", fileItem.getPageUrl());
            intent.putExtra("title", fileItem.getName());
            startActivity(intent);
            return;
        }
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setTitle(fileItem.getName());
        request.setDescription(fileItem.getFormattedSize());
        // The notification stays visible while the download runs and after it completes.
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        ((DownloadManager) getSystemService(DOWNLOAD_SERVICE)).enqueue(request);
        Toast.makeText(this, "已开始下载，可在通知栏查看进度", Toast.LENGTH_SHORT).show();
    }
}
