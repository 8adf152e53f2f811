/*
 * Lets the user enter a card key and sends it to the backend for activation. On success the
 * returned user replaces the stored one and the screen closes. On failure the backend's message is
 * shown and the screen stays open for another try.
 */
package com.myapp;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.appbar.MaterialToolbar;
import com.myapp.model.User;
import com.myapp.network.ApiService;

/**
 * 卡密激活页面，激活由后端校验
 */
public class ActivateActivity extends AppCompatActivity {
    private EditText etCardKey;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activate);
        MaterialToolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(v -> finish());

        etCardKey = findViewById(R.id.et_card_key);
        findViewById(R.id.btn_activate).setOnClickListener(v -> activate());
    }

    private void activate() {
        // Surrounding whitespace is trimmed, so a key made only of spaces counts as empty and
        // never reaches the backend.
        String cardKey = etCardKey.getText().toString().trim();
        if (cardKey.isEmpty()) {
            Toast.makeText(this, "请输入卡密", Toast.LENGTH_SHORT).show();
            return;
        }
        ApiService.getInstance().activateCard(cardKey, new ApiService.ApiCallback<User>() {
            @Override
            public void onSuccess(User user) {
                // The user is saved before finish(), so it is stored by the time this screen
                // closes.
                UserManager.getInstance().saveUser(user);
                Toast.makeText(ActivateActivity.this, "激活成功", Toast.LENGTH_SHORT).show();
                finish();
            }

            @Override
            public void onError(String message) {
                Toast.makeText(ActivateActivity.this, message, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
