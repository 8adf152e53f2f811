/*
 * Shows the user agreement as fixed text in a full-screen page with a transparent status bar; the
 * toolbar's navigation button closes the page.
 */
package com.myapp;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.appbar.MaterialToolbar;

/**
 * 用户协议页面
 */
public class UserAgreementActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // 设置沉浸式状态栏
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // The transparent color shows only because the window draws the system bar backgrounds,
        // set by the flag above.
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        // LAYOUT_FULLSCREEN lets the content extend under the status bar. LAYOUT_STABLE keeps the
        // insets fixed when the bars change.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        
        setContentView(R.layout.activity_user_agreement);
        
        // 初始化视图
        initViews();
    }
    
    /**
     * 初始化视图
     */
    private void initViews() {
        // 设置工具栏
        MaterialToolbar toolbar = findViewById(R.id.toolbar);
        // Closes only this page and returns to whatever screen opened it.
        toolbar.setNavigationOnClickListener(v -> finish());
        
        // 设置用户协议内容
        TextView contentTextView = findViewById(R.id.tv_content);
        // The agreement text is fixed in code rather than loaded from a resource or the network.
        contentTextView.setText("用户协议\n\n" +
                "欢迎使用我们的应用！本协议是您与我们之间关于使用本应用的法律协议。\n\n" +
                "1. 您必须年满18周岁才能使用本应用。\n\n" +
                "2. 您不得使用本应用进行任何违法活动。\n\n" +
                "3. 我们保留随时修改本协议的权利。\n\n" +
                "4. 您的个人信息将按照我们的隐私政策进行保护。\n\n" +
                "5. 本应用提供的内容仅供参考，我们不保证其准确性。\n\n" +
                "6. 您使用本应用即表示同意本协议的所有条款。\n\n" +
                "如有任何问题，请联系我们的客服。");
    }
}
