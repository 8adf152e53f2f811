/*
 * Builds a static help page: onCreate inflates activity_faq, fits the toolbar under the status
 * bar, makes it the action bar with an up arrow that closes the page, then fills faq_container
 * with one card per question and answer pair. The FAQ text lives in an in-code array, and each
 * card is built in code by createFAQItem. A banner ad card is appended last when AdConfigManager
 * enables banners. The ad container is attached before the ad load starts, and the whole card is
 * hidden if the ad SDK reports an error.
 */
package com.myapp;

import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.card.MaterialCardView;
import com.yinli.sspad.sdk.YLAdSdk;
import com.yinli.sspad.sdk.bean.AdInfo;
import com.yinli.sspad.sdk.listener.YLAdLoadAdapter;

public class FAQActivity extends AppCompatActivity {
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faq);
        
        // initViews and initFAQItems look up views from activity_faq, so these calls must stay
        // after setContentView.
        initViews();
        initToolbar();
        initFAQItems();
    }
    
    private void initViews() {
        MaterialToolbar toolbar = findViewById(R.id.toolbar);
        
        // 获取状态栏高度
        int statusBarHeight = getStatusBarHeight();
        
        // 设置toolbar的padding，为状态栏留出空间
        toolbar.setPadding(toolbar.getPaddingLeft(), statusBarHeight, 
                         toolbar.getPaddingRight(), 0);
        
        // 设置toolbar的高度
        ViewGroup.LayoutParams params = toolbar.getLayoutParams();
        // Top padding equals the status bar height, so the height adds that inset to a 56dp bar;
        // e.g. a 48px status bar at density 2.0 gives 48 + 112 = 160px, leaving the bar content
        // its full 56dp below the inset.
        params.height = statusBarHeight + dp(56);
        toolbar.setLayoutParams(params);
    }
    
    private void initToolbar() {
        MaterialToolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        
        // getSupportActionBar() is non-null here only because setSupportActionBar ran on the line
        // above; swapping the two would throw a NullPointerException.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("常见问题");
        
        // The navigation icon closes the activity directly, without going through options-menu
        // handling.
        toolbar.setNavigationOnClickListener(v -> finish());
    }
    
    private int getStatusBarHeight() {
        int result = 0;
        // Looks up the platform dimension by name; an id of 0 means it was not found, so the
        // method returns 0 and the toolbar gets no top inset.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }
    
    // dp转px（四舍五入）
    private int dp(int dp) {
        // Adding 0.5 before the int cast rounds to the nearest pixel, so 10.6px becomes 11 rather
        // than 10.
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }
    
    private void initFAQItems() {
        // Each row is {question, answer}, and the loop reads index 0 and index 1; the \n breaks
        // inside the answers are rendered as line breaks by the answer TextView.
        String[][] faqData = {
            {"如何下载软件？", "1. 在软件详情页点击下载按钮\n2. 如果需要登录，请先登录账号\n3. 如果需要观看广告，请完整观看激励广告后即可下载\n4. 下载完成后，您可以在通知栏或下载管理中查看下载进度"},
            {"下载的软件无法安装怎么办？", "1. 请检查手机是否开启了允许安装未知来源应用的权限\n2. 请确保手机有足够的存储空间\n3. 请尝试重新下载软件，可能是下载过程中出现了错误\n4. 如果问题仍然存在，可能是软件与您的手机系统不兼容"},
            {"为什么需要观看广告才能下载？", "为了支持平台的运营和维护，部分软件需要观看广告后才能下载。广告收益将用于服务器维护、软件更新和内容审核等方面，谢谢您的理解与支持。"},
            {"如何成为VIP会员？", "1. 目前平台暂未开放VIP会员系统\n2. 我们正在努力开发会员功能，敬请期待\n3. 关注平台公告，了解最新动态"},
            {"软件下载速度慢怎么办？", "1. 下载速度可能受网络环境影响，请确保您的网络连接稳定\n2. 请尝试切换到Wi-Fi网络或4G网络\n3. 下载高峰期可能会影响下载速度，建议您错峰下载\n4. 如果问题仍然存在，可能是服务器负载过高，请稍后再试"},
            {"下载的软件有病毒吗？", "1. 平台会对所有软件进行严格的安全检测\n2. 建议您在下载前查看软件的安全评级和用户评价\n3. 下载完成后，建议您使用杀毒软件进行二次检测\n4. 如果您发现可疑软件，请立即停止使用并联系平台客服"},
            {"如何反馈问题？", "1. 您可以通过设置页面的意见反馈功能提交问题\n2. 也可以通过平台提供的联系方式反馈问题\n3. 我们会及时处理您的反馈，不断优化平台服务"},
            {"软件安装后无法打开怎么办？", "1. 请检查您的手机系统版本是否符合软件要求\n2. 请尝试清除软件数据和缓存后重新打开\n3. 请尝试卸载并重新安装软件\n4. 如果问题仍然存在，可能是软件与您的手机硬件不兼容"}
        };
        
        LinearLayout container = findViewById(R.id.faq_container);
        
        // Cards are appended in array order, and the banner is added after the loop so it always
        // ends up below the last question.
        for (int i = 0; i < faqData.length; i++) {
            MaterialCardView faqItem = createFAQItem(faqData[i][0], faqData[i][1]);
            container.addView(faqItem);
        }
        
        // 加载页面最下方横幅广告
        addBannerAd(container);
    }
    
    /**
     * 添加页面最下方横幅广告
     */
    private void addBannerAd(LinearLayout container) {
        // When banners are disabled, no card is added at all, so the page ends with the last FAQ
        // card.
        if (!AdConfigManager.getInstance().isBannerEnabled()) {
            return;
        }
        
        // Any exception while building the card or calling the SDK is only logged, so an ad
        // problem never stops the FAQ page; views attached before the exception stay in the
        // layout.
        try {
            // 先将广告容器添加到布局，确保它被正确渲染
            MaterialCardView bannerAdCard = new MaterialCardView(this);
            LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 
                LinearLayout.LayoutParams.WRAP_CONTENT
            );
            // setMargins takes raw pixels, so this gap is 16px at every screen density.
            cardParams.setMargins(0, 16, 0, 0); // 添加顶部间距
            bannerAdCard.setLayoutParams(cardParams);
            // Compat padding with zero elevation and radius gives the same flat, square look as
            // the FAQ cards built in createFAQItem.
            bannerAdCard.setUseCompatPadding(true);
            bannerAdCard.setCardElevation(0f);
            bannerAdCard.setRadius(0f);
            bannerAdCard.setCardBackgroundColor(getResources().getColor(R.color.surface));
            
            // 创建一个FrameLayout作为广告容器
            FrameLayout bannerContainer = new FrameLayout(this);
            // The fixed 80dp height reserves space for the banner, so the card has a size before
            // the ad arrives.
            LinearLayout.LayoutParams frameParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 
                dp(80) // 横幅广告高度
            );
            bannerContainer.setLayoutParams(frameParams);
            bannerContainer.setId(View.generateViewId()); // 生成唯一ID
            
            bannerAdCard.addView(bannerContainer);
            // The card is attached to the page before loadBannerAd is called, so the SDK receives
            // a container that is already in the view hierarchy.
            container.addView(bannerAdCard);
            
            // 使用AdConfigManager管理的广告位ID
            String slotId = AdConfigManager.getInstance().getBannerSlotId();
            
            // 使用横幅广告加载
            Log.d("FAQActivity", "使用横幅广告Slot ID: " + slotId);
            
            // onAdShow only logs. onError hides the whole card with GONE, so neither the card nor
            // its reserved 80dp takes any space when the ad fails. bannerAdCard is captured from
            // the enclosing method.
            YLAdSdk.loadBannerAd(this, bannerContainer, slotId, new YLAdLoadAdapter() {
                @Override
                public void onAdShow(AdInfo info) {
                    super.onAdShow(info);
                    Log.d("FAQActivity", "横幅广告展示成功: " + info);
                }
                
                @Override
                public void onError(int code, String message) {
                    super.onError(code, message);
                    Log.e("FAQActivity", "横幅广告加载失败: 错误码=" + code + ", 错误信息=" + message);
                    
                    // 广告加载失败，隐藏广告卡片
                    bannerAdCard.setVisibility(View.GONE);
                }
            });
            
        } catch (Exception e) {
            Log.e("FAQActivity", "加载横幅广告异常: " + e.getMessage());
        }
    }
    
    /**
     * Returns an unattached card holding a vertical stack of a bold question, a 1px divider and
     * the answer; the caller adds it to the container. The margin and content padding values are
     * raw pixels.
     */
    private MaterialCardView createFAQItem(String question, String answer) {
        MaterialCardView card = new MaterialCardView(this);
        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, 
            LinearLayout.LayoutParams.WRAP_CONTENT
        );
        cardParams.setMargins(0, 0, 0, 16);
        card.setLayoutParams(cardParams);
        card.setUseCompatPadding(true);
        card.setCardElevation(0f);
        card.setRadius(0f);
        card.setCardBackgroundColor(getResources().getColor(R.color.surface));
        
        LinearLayout cardContent = new LinearLayout(this);
        cardContent.setOrientation(LinearLayout.VERTICAL);
        cardContent.setPadding(16, 16, 16, 16);
        
        // 问题标题
        TextView questionView = new TextView(this);
        questionView.setText(question);
        questionView.setTextSize(16f);
        questionView.setTextColor(getResources().getColor(R.color.xiaomiTextPrimary));
        // Passing the current typeface keeps its family and only adds the bold style.
        questionView.setTypeface(questionView.getTypeface(), Typeface.BOLD);
        LinearLayout.LayoutParams questionParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, 
            LinearLayout.LayoutParams.WRAP_CONTENT
        );
        questionView.setLayoutParams(questionParams);
        questionView.setPadding(0, 0, 0, 8);
        cardContent.addView(questionView);
        
        // 分割线
        View divider = new View(this);
        divider.setBackgroundColor(getResources().getColor(R.color.divider));
        LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, 
            1
        );
        divider.setLayoutParams(dividerParams);
        divider.setPadding(0, 8, 0, 8);
        cardContent.addView(divider);
        
        // 回答内容
        TextView answerView = new TextView(this);
        answerView.setText(answer);
        answerView.setTextSize(14f);
        answerView.setTextColor(getResources().getColor(R.color.xiaomiTextSecondary));
        // A 1.5x line-height multiplier spaces out the numbered multi-line answers.
        answerView.setLineSpacing(0f, 1.5f);
        LinearLayout.LayoutParams answerParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, 
            LinearLayout.LayoutParams.WRAP_CONTENT
        );
        answerView.setLayoutParams(answerParams);
        cardContent.addView(answerView);
        
        card.addView(cardContent);
        return card;
    }
}
