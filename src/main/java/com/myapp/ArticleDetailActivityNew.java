/*
 * Shows one article. The title passed in the intent fills the toolbar and heading at once. The
 * article fetched by ID then replaces the heading and fills the body, or the body shows the error
 * message.
 */
package com.myapp;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.appbar.MaterialToolbar;
import com.myapp.model.Article;
import com.myapp.network.ApiService;

/**
 * 文章详情页面
 */
public class ArticleDetailActivityNew extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_article_detail);
        // The intent's title is shown right away so the page is not blank while the request runs.
        // The toolbar keeps this title even after the fetched title arrives.
        String title = getIntent().getStringExtra("article_title");
        MaterialToolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(title);
        toolbar.setNavigationOnClickListener(v -> finish());

        TextView tvTitle = findViewById(R.id.tv_title);
        TextView tvContent = findViewById(R.id.tv_content);
        tvTitle.setText(title);
        // A missing article_id extra defaults to 0, which is sent to the backend as is.
        ApiService.getInstance().getArticleDetail(getIntent().getIntExtra("article_id", 0),
                new ApiService.ApiCallback<Article>() {
                    @Override
                    public void onSuccess(Article article) {
                        tvTitle.setText(article.getTitle());
                        tvContent.setText(article.getContent());
                    }

                    @Override
                    public void onError(String message) {
                        tvContent.setText("加载失败: " + message);
                    }
                });
    }
}
