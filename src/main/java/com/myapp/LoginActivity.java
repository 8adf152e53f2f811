/*
 * Collects a username and password and asks the backend to log in. On success it stores the
 * returned user and closes. On failure it shows the backend's message and stays open. A link opens
 * the user agreement screen.
 */
package com.myapp;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.appbar.MaterialToolbar;
import com.myapp.model.User;
import com.myapp.network.ApiService;

/**
 * 登录页面
 */
public class LoginActivity extends AppCompatActivity {
    private EditText etUsername;
    private EditText etPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        MaterialToolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(v -> finish());

        etUsername = findViewById(R.id.et_username);
        etPassword = findViewById(R.id.et_password);
        findViewById(R.id.btn_login).setOnClickListener(v -> login());
        findViewById(R.id.tv_agreement).setOnClickListener(v ->
                startActivity(new Intent(this, UserAgreementActivity.class)));
    }

    private void login() {
        // Only the username is trimmed; the password is sent exactly as typed, so leading or
        // trailing spaces count.
        String username = etUsername.getText().toString().trim();
        String password = etPassword.getText().toString();
        // If either field is empty, the method stops here with a toast and sends no request.
        if (username.isEmpty() || password.isEmpty()) {
            Toast.makeText(this, "请输入用户名和密码", Toast.LENGTH_SHORT).show();
            return;
        }
        ApiService.getInstance().login(username, password, new ApiService.ApiCallback<User>() {
            @Override
            public void onSuccess(User user) {
                // The user is stored before finish(), so the screen underneath, which reloads in
                // onResume, runs after the user has been saved.
                UserManager.getInstance().saveUser(user);
                Toast.makeText(LoginActivity.this, "登录成功", Toast.LENGTH_SHORT).show();
                finish();
            }

            @Override
            public void onError(String message) {
                Toast.makeText(LoginActivity.this, message, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
