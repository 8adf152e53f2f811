/*
 * Shows the account header and a list of action rows, and sends each tap to another screen, a
 * dialog, a browser link or the clipboard. onCreateView binds the views, attaches listeners and
 * fills the header once. onResume fills it again, asks ApiService for fresh user data when logged
 * in, and fetches the site config. updateUserInfo writes the logged-in or guest state read from
 * UserManager and ends by calling applyRemoteUiSwitches, which lets config flags hide rows and
 * override the guest header. The link and text handlers read siteConfig, which is null until the
 * first fetch succeeds, and show a toast when it or the needed field is missing.
 */
package com.myapp.fragment;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.card.MaterialCardView;
import com.myapp.ActivateActivity;
import com.myapp.DownloadListActivity;
import com.myapp.LoginActivity;
import com.myapp.R;
import com.myapp.UserManager;
import com.myapp.model.SiteConfig;
import com.myapp.model.User;
import com.myapp.network.ApiService;
import com.myapp.utils.MaterialDialogHelper;

public class MineFragment extends Fragment {
    
    private View rootView;
    private LinearLayout userInfoLayout;
    private MaterialCardView userInfoContainer;
    private TextView usernameText;
    private TextView vipStatusText;
    private TextView expireTimeText;
    private TextView remainingDaysText;
    private TextView loginPrompt;
    private View userInfoArrow;
    private View btnActivate;
    private View btnCardPurchase;
    private View btnChangePassword;
    private View btnLogout;
    /**
     * Null until getSiteConfig succeeds; while null, every visibility switch defaults to shown and
     * every link or text handler falls back to a toast.
     */
    private SiteConfig siteConfig;

    /**
     * Captured from the layout's initial text before updateUserInfo first overwrites it, so
     * applyRemoteUiSwitches can restore the guest header later.
     */
    private String defaultGuestTitleText;
    private String defaultGuestPromptText;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.fragment_mine, container, false);
        
        // Order matters: initListeners and updateUserInfo dereference the fields that initViews
        // assigns.
        initViews(rootView);
        initListeners();
        updateUserInfo();
        
        return rootView;
    }
    
    private void initViews(View view) {
        // Lookups go through rootView rather than the parameter; onCreateView passes rootView, so
        // both name the same view.
        userInfoLayout = rootView.findViewById(R.id.user_info_layout);
        userInfoContainer = rootView.findViewById(R.id.user_info_container);
        usernameText = rootView.findViewById(R.id.text_username);
        vipStatusText = rootView.findViewById(R.id.text_vip_status);
        expireTimeText = rootView.findViewById(R.id.text_expire_time);
        remainingDaysText = rootView.findViewById(R.id.text_remaining_days);
        loginPrompt = rootView.findViewById(R.id.text_login_prompt);

        // 箭头视图不一定存在于布局中，按名称查找
        int arrowId = 0;
        try {
            if (rootView.getContext() != null) {
                // getIdentifier returns 0 when the layout defines no such id, leaving
                // userInfoArrow null, so every later use of the arrow is null-guarded.
                arrowId = rootView.getResources().getIdentifier("user_info_arrow", "id", rootView.getContext().getPackageName());
            }
        } catch (Exception ignored) {
        }
        userInfoArrow = arrowId != 0 ? rootView.findViewById(arrowId) : null;
        
        // 操作按钮
        btnActivate = rootView.findViewById(R.id.btn_activate);
        btnCardPurchase = rootView.findViewById(R.id.btn_card_purchase);
        btnChangePassword = rootView.findViewById(R.id.btn_change_password);
        btnLogout = rootView.findViewById(R.id.btn_logout);

        try {
            // Must run before updateUserInfo replaces the text; String.valueOf copies the text
            // into a String so later setText calls do not change the saved copy.
            defaultGuestTitleText = usernameText != null ? String.valueOf(usernameText.getText()) : null;
        } catch (Exception ignored) {
            defaultGuestTitleText = null;
        }
        try {
            defaultGuestPromptText = loginPrompt != null ? String.valueOf(loginPrompt.getText()) : null;
        } catch (Exception ignored) {
            defaultGuestPromptText = null;
        }
    }
    
    private void initListeners() {
        // 用户信息布局点击事件
        userInfoLayout.setOnClickListener(v -> {
            if (getActivity() == null) {
                return;
            }
            if (!UserManager.getInstance().isLoggedIn()) {
                // 如果未登录，跳转到登录页面
                Intent intent = new Intent(getActivity(), LoginActivity.class);
                startActivity(intent);
            }
        });
        
        // 操作按钮点击事件
        btnActivate.setOnClickListener(v -> {
            if (getActivity() == null) {
                return;
            }
            if (UserManager.getInstance().isLoggedIn()) {
                Intent intent = new Intent(getActivity(), ActivateActivity.class);
                startActivity(intent);
            } else {
                Toast.makeText(getActivity(), "\u8bf7\u5148\u767b\u5f55", Toast.LENGTH_SHORT).show();
            }
        });
        
        // 退出登录按钮
        btnLogout.setOnClickListener(v -> {
            if (getActivity() == null) {
                return;
            }
            // The confirm callback logs out, then calls updateUserInfo so the header switches to
            // the guest state at once; getActivity is checked again because the dialog can outlive
            // the fragment's attachment.
            MaterialDialogHelper.showMessage(getActivity(),
                    "\u786e\u8ba4\u9000\u51fa",
                    "\u786e\u5b9a\u8981\u9000\u51fa\u767b\u5f55\u5417\uff1f",
                    "\u9000\u51fa",
                    () -> {
                        UserManager.getInstance().logout();
                        updateUserInfo();
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), "\u5df2\u9000\u51fa\u767b\u5f55", Toast.LENGTH_SHORT).show();
                        }
                    },
                    "\u53d6\u6d88",
                    null
            );
        });
        
        // 卡密购买
        btnCardPurchase.setOnClickListener(v -> {
            handleCardPurchase();
        });

        // QQ群聊
        rootView.findViewById(R.id.btn_qq_group).setOnClickListener(v -> {
            handleQQGroup();
        });
        
        // 联系方式
        rootView.findViewById(R.id.btn_contact).setOnClickListener(v -> {
            handleContact();
        });
        
        // 软件描述
        rootView.findViewById(R.id.btn_software_desc).setOnClickListener(v -> {
            handleSoftwareDesc();
        });

        // 我的下载
        rootView.findViewById(R.id.btn_download_list).setOnClickListener(v -> {
            if (getActivity() == null) {
                return;
            }
            Intent intent = new Intent(getActivity(), DownloadListActivity.class);
            startActivity(intent);
        });
        
        // 修改密码
        rootView.findViewById(R.id.btn_change_password).setOnClickListener(v -> {
            if (getActivity() == null) {
                return;
            }
            MaterialDialogHelper.showMessage(getActivity(),
                    "\u4fee\u6539\u5bc6\u7801",
                    "\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458\u4fee\u6539\u5bc6\u7801",
                    "\u786e\u5b9a",
                    null,
                    null,
                    null
            );
        });

        // 分享应用
        rootView.findViewById(R.id.btn_share).setOnClickListener(v -> {
            handleShare();
        });
        
        // 隐私协议
        rootView.findViewById(R.id.btn_privacy_policy).setOnClickListener(v -> {
            handlePrivacyPolicy();
        });
    }
    
    private void handlePrivacyPolicy() {
        if (getActivity() == null) {
            return;
        }
        // Fixed text of three paragraphs separated by blank lines, shown in a dialog with a single
        // dismiss button.
        String content = "\u672c\u8f6f\u4ef6\u8d44\u6e90\u6765\u6e90\u4e8e\u7f51\u7edc\u91c7\u96c6\u4e0e\u5206\u4eab\uff0c\u4ec5\u4f9b\u5b66\u4e60\u4ea4\u6d41\u3002\n\n" +
                "\u672c\u8f6f\u4ef6\u4e0d\u53c2\u4e0e\u4efb\u4f55\u7834\u89e3\u5185\u5bb9\u5236\u4f5c\u4e0e\u4f20\u64ad\uff0c\u975e\u672c\u8f6f\u4ef6\u4f5c\u8005\u5206\u4eab\u7834\u89e3\u3002\n\n" +
                "\u5982\u6709\u4fb5\u6743\u6216\u5176\u4ed6\u95ee\u9898\uff0c\u8bf7\u901a\u8fc7\u3010\u8054\u7cfb\u65b9\u5f0f\u3011\u8054\u7cfb\u4e0b\u67b6\u3002";
        MaterialDialogHelper.showMessage(getActivity(),
                "\u9690\u79c1\u534f\u8bae",
                content,
                "\u6211\u77e5\u9053\u4e86",
                null,
                null,
                null
        );
    }
    
    /**
     * Rewrites the header from UserManager's current user; it returns early if usernameText or
     * userInfoContainer is missing, and in that case the config switches are not applied either.
     */
    private void updateUserInfo() {
        if (usernameText == null || userInfoContainer == null) {
            return;
        }
        
        User user = UserManager.getInstance().getCurrentUser();
        
        if (user != null && user.isLoggedIn()) {
            // 已登录 - 显示用户信息
            String username = user.getUsername();
            String userId = user.getId();
            // Falls back in order: username, then a fixed prefix plus the id, then a fixed
            // unknown-user text; for example a null username with id "42" shows the prefix
            // followed by 42.
            usernameText.setText(username != null ? username : (userId != null ? "\u7528\u6237" + userId : "\u672a\u77e5\u7528\u6237"));
            
            // VIP状态
            if (vipStatusText != null) {
                if (user.isVip()) {
                    vipStatusText.setText("VIP\u7528\u6237");
                    vipStatusText.setTextColor(getResources().getColor(android.R.color.holo_green_dark));
                } else {
                    vipStatusText.setText("\u666e\u901a\u7528\u6237");
                    vipStatusText.setTextColor(getResources().getColor(android.R.color.holo_orange_dark));
                }
            }
            
            // 到期时间
            if (expireTimeText != null) {
                String expireTime = user.getVipExpireTime();
                if (expireTime != null) {
                    // 格式化时间显示
                    String formattedTime = expireTime.replace('T', ' ');
                    if (formattedTime.contains(".")) {
                        formattedTime = formattedTime.substring(0, formattedTime.indexOf('.'));
                    }
                    expireTimeText.setText(formattedTime);
                } else {
                    expireTimeText.setText("\u6c38\u4e45\u6709\u6548");
                }
            }
            
            // 剩余天数
            if (remainingDaysText != null) {
                remainingDaysText.setText(String.valueOf(user.getDaysLeft()));
                // 根据剩余天数设置颜色
                if (user.getDaysLeft() <= 3) {
                    remainingDaysText.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
                } else {
                    remainingDaysText.setTextColor(getResources().getColor(android.R.color.holo_green_dark));
                }
            }
            
            // 隐藏登录提示
            if (loginPrompt != null) {
                loginPrompt.setVisibility(View.GONE);
            }
            
            // 显示用户信息容器
            userInfoContainer.setVisibility(View.VISIBLE);
            
        } else {
            // 未登录
            usernameText.setText("\u70b9\u51fb\u767b\u5f55");

            if (loginPrompt != null) {
                loginPrompt.setVisibility(View.VISIBLE);
            }
            
            // 隐藏用户信息容器
            userInfoContainer.setVisibility(View.GONE);
        }

        // Runs last so the config flags always have the final say over what this method just set.
        applyRemoteUiSwitches();
    }

    /**
     * Applies the config's visibility flags to the header and action rows; each flag defaults to
     * true when siteConfig is null or its getter throws, so a missing config shows everything.
     */
    private void applyRemoteUiSwitches() {
        if (rootView == null) {
            return;
        }
        if (userInfoLayout == null) {
            return;
        }
        if (btnActivate == null || btnCardPurchase == null) {
            return;
        }

        boolean loggedIn = UserManager.getInstance().isLoggedIn();
        boolean showLogin = true;
        boolean showActivate = true;
        boolean showCardPurchase = true;
        if (siteConfig != null) {
            try {
                showLogin = siteConfig.isShowLogin();
            } catch (Exception ignored) {
            }
            try {
                showActivate = siteConfig.isShowCardActivate();
            } catch (Exception ignored) {
            }
            try {
                showCardPurchase = siteConfig.isShowCardPurchase();
            } catch (Exception ignored) {
            }
        }

        // The header row stays visible in every case; only its clickability changes.
        userInfoLayout.setVisibility(View.VISIBLE);

        // A logged-in user can always tap the row; a guest can tap it only when login is enabled.
        boolean allowUserInfoClick = showLogin || loggedIn;
        userInfoLayout.setClickable(allowUserInfoClick);
        userInfoLayout.setEnabled(allowUserInfoClick);

        // Three cases: guest with login disabled gets fixed replacement texts and no arrow; guest
        // with login enabled gets the captured default texts and the arrow; a logged-in user keeps
        // updateUserInfo's texts and gets the arrow.
        if (!loggedIn && !showLogin) {
            if (usernameText != null) {
                usernameText.setText("\u6682\u4e0d\u5f00\u653e\u767b\u5f55");
            }
            if (loginPrompt != null) {
                loginPrompt.setText("\u53ef\u76f4\u63a5\u6d4f\u89c8\u4e0e\u4e0b\u8f7d");
                loginPrompt.setVisibility(View.VISIBLE);
            }
            if (userInfoArrow != null) {
                userInfoArrow.setVisibility(View.GONE);
            }
        } else if (!loggedIn) {
            // If the default text could not be captured, the text set by updateUserInfo is left in
            // place.
            if (usernameText != null && defaultGuestTitleText != null) {
                usernameText.setText(defaultGuestTitleText);
            }
            if (loginPrompt != null) {
                if (defaultGuestPromptText != null) {
                    loginPrompt.setText(defaultGuestPromptText);
                }
                loginPrompt.setVisibility(View.VISIBLE);
            }
            if (userInfoArrow != null) {
                userInfoArrow.setVisibility(View.VISIBLE);
            }
        } else {
            if (userInfoArrow != null) {
                userInfoArrow.setVisibility(View.VISIBLE);
            }
        }

        // Visibility and enabled state are set together so a hidden row also ignores any click.
        btnActivate.setVisibility(showActivate ? View.VISIBLE : View.GONE);
        btnActivate.setEnabled(showActivate);

        btnCardPurchase.setVisibility(showCardPurchase ? View.VISIBLE : View.GONE);
        btnCardPurchase.setEnabled(showCardPurchase);

        if (btnChangePassword != null) {
            btnChangePassword.setVisibility(showLogin ? View.VISIBLE : View.GONE);
            btnChangePassword.setEnabled(showLogin);
        }

        if (btnLogout != null) {
            // Logout shows only when the user is logged in and login is enabled; with login
            // disabled a logged-in user has no logout row.
            boolean showLogout = loggedIn && showLogin;
            btnLogout.setVisibility(showLogout ? View.VISIBLE : View.GONE);
            btnLogout.setEnabled(showLogout);
        }
    }
    
    /**
     * Opens the configured purchase URL with ACTION_VIEW; an exception such as no app handling the
     * URI becomes a toast, and a null or empty URL gives a different toast.
     */
    private void handleCardPurchase() {
        if (getActivity() == null) {
            return;
        }
        
        if (siteConfig != null && siteConfig.getCardPurchaseUrl() != null && !siteConfig.getCardPurchaseUrl().isEmpty()) {
            // 打开购买链接
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(siteConfig.getCardPurchaseUrl()));
                startActivity(intent);
            } catch (Exception e) {
                Toast.makeText(getActivity(), "\u65e0\u6cd5\u6253\u5f00\u8d2d\u4e70\u94fe\u63a5", Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getActivity(), "\u6682\u65e0\u5361\u5bc6\u8d2d\u4e70\u5730\u5740", Toast.LENGTH_SHORT).show();
        }
    }
    
    /**
     * Same pattern as handleCardPurchase, using the group link from siteConfig.
     */
    private void handleQQGroup() {
        if (getActivity() == null) {
            return;
        }
        
        if (siteConfig != null && siteConfig.getQqGroupLink() != null && !siteConfig.getQqGroupLink().isEmpty()) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(siteConfig.getQqGroupLink()));
                startActivity(intent);
            } catch (Exception e) {
                Toast.makeText(getActivity(), "\u65e0\u6cd5\u6253\u5f00QQ\u7fa4\u94fe\u63a5", Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getActivity(), "\u6682\u65e0QQ\u7fa4\u94fe\u63a5", Toast.LENGTH_SHORT).show();
        }
    }
    
    /**
     * Shows the configured contact text in a one-button dialog, or a toast when it is null or
     * empty.
     */
    private void handleContact() {
        if (getActivity() == null) {
            return;
        }
        
        if (siteConfig != null && siteConfig.getContactInfo() != null && !siteConfig.getContactInfo().isEmpty()) {
            // 显示联系方式
            MaterialDialogHelper.showMessage(getActivity(),
                    "\u8054\u7cfb\u65b9\u5f0f",
                    siteConfig.getContactInfo(),
                    "\u786e\u5b9a",
                    null,
                    null,
                    null
            );
        } else {
            Toast.makeText(getActivity(), "\u6682\u65e0\u8054\u7cfb\u65b9\u5f0f", Toast.LENGTH_SHORT).show();
        }
    }
    
    /**
     * Shows the configured description in a one-button dialog, or a toast when it is null or
     * empty.
     */
    private void handleSoftwareDesc() {
        if (getActivity() == null) {
            return;
        }
        
        if (siteConfig != null && siteConfig.getSiteDescription() != null && !siteConfig.getSiteDescription().isEmpty()) {
            // 显示软件描述
            MaterialDialogHelper.showMessage(getActivity(),
                    "\u8f6f\u4ef6\u63cf\u8ff0",
                    siteConfig.getSiteDescription(),
                    "\u786e\u5b9a",
                    null,
                    null,
                    null
            );
        } else {
            Toast.makeText(getActivity(), "\u6682\u65e0\u8f6f\u4ef6\u63cf\u8ff0", Toast.LENGTH_SHORT).show();
        }
    }
    
    /**
     * Shows the download URL in a dialog; only the positive button copies it and confirms with a
     * toast, while the other button just closes the dialog.
     */
    private void handleShare() {
        if (getActivity() == null) {
            return;
        }
        
        if (siteConfig != null && siteConfig.getSoftwareDownloadUrl() != null && !siteConfig.getSoftwareDownloadUrl().isEmpty()) {
            String shareLink = siteConfig.getSoftwareDownloadUrl();
            MaterialDialogHelper.showMessage(getActivity(),
                    "\u5206\u4eab\u5e94\u7528",
                    shareLink,
                    "\u590d\u5236\u94fe\u63a5",
                    () -> {
                        copyToClipboard(shareLink);
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), "\u590d\u5236\u6210\u529f\uff0c\u60a8\u53ef\u4ee5\u5206\u4eab\u7ed9\u597d\u53cb\u4e86", Toast.LENGTH_SHORT).show();
                        }
                    },
                    "\u5173\u95ed",
                    null
            );
        } else {
            Toast.makeText(getActivity(), "\u6682\u65e0\u5206\u4eab\u94fe\u63a5", Toast.LENGTH_SHORT).show();
        }
    }
    
    /**
     * Puts the text on the system clipboard as plain text under a fixed label; if the service is
     * unavailable nothing is copied.
     */
    private void copyToClipboard(String text) {
        if (getActivity() == null) {
            return;
        }
        
        FragmentActivity activity = getActivity();
        ClipboardManager clipboard = (ClipboardManager) 
                activity.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            ClipData clip = ClipData.newPlainText("\u5206\u4eab\u94fe\u63a5", text);
            clipboard.setPrimaryClip(clip);
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() == null) {
            return;
        }
        // Draws the cached state first so the screen is correct before either network call
        // returns.
        updateUserInfo();
        
        // 刷新用户信息和网站配置
        if (UserManager.getInstance().isLoggedIn()) {
            ApiService.getInstance().getUserInfo(new ApiService.ApiCallback<User>() {
                @Override
                public void onSuccess(User userData) {
                    // The callback can arrive after the fragment is detached, so it checks
                    // getActivity before touching views.
                    if (getActivity() == null) {
                        return;
                    }
                    // userData is not read here; the refresh re-reads the current user from
                    // UserManager.
                    updateUserInfo();
                }
                
                @Override
                public void onError(String error) {
                    // A failure is only logged, and the header keeps what the first updateUserInfo
                    // call drew.
                    Log.e("MineFragment", "\u83b7\u53d6\u7528\u6237\u4fe1\u606f\u5931\u8d25: " + error);
                }
            });
        }
        
        // 刷新网站配置
        getSiteConfig();
    }
    
    private void getSiteConfig() {
        // Without an instance no fetch is made, and siteConfig keeps its previous value.
        if (ApiService.getInstance() == null) {
            Log.e("MineFragment", "ApiService\u5b9e\u4f8b\u4e3anull");
            return;
        }
        
        ApiService.getInstance().getSiteConfig(new ApiService.ApiCallback<SiteConfig>() {
            @Override
            public void onSuccess(SiteConfig data) {
                // Stored for the link and text handlers as well as for the switch pass that
                // follows; applyRemoteUiSwitches returns early if the views it needs are not
                // bound.
                siteConfig = data;
                applyRemoteUiSwitches();
            }
            
            @Override
            public void onError(String error) {
                // On failure siteConfig is not cleared, so the last successfully fetched config
                // and its switches stay in effect.
                Log.e("MineFragment", "\u83b7\u53d6\u7ad9\u70b9\u914d\u7f6e\u5931\u8d25: " + error);
            }
        });
    }
}
