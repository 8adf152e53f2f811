/*
 * Builds a read-only list once in onCreate by querying the system download manager with no filter.
 * Each download becomes a title line plus a status line, and an empty-state view shows when there
 * are none. The list is not refreshed while the screen stays open.
 */
package com.myapp;

import android.app.DownloadManager;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.appbar.MaterialToolbar;

import java.util.ArrayList;
import java.util.List;

/**
 * 我的下载：列出本应用通过下载管理器发起的下载及其状态
 */
public class DownloadListActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download_list);
        MaterialToolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(v -> finish());

        List<String> rows = new ArrayList<>();
        DownloadManager downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        // Try-with-resources closes the cursor, and the null check makes a null cursor yield an
        // empty list.
        try (Cursor cursor = downloadManager.query(new DownloadManager.Query())) {
            while (cursor != null && cursor.moveToNext()) {
                String title = cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TITLE));
                int status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
                // Example row: a finished download titled "app.apk" shows "app.apk", then "已完成" on
                // the next line.
                rows.add(title + "\n" + statusText(status));
            }
        }
        ListView listView = findViewById(R.id.list_downloads);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
        findViewById(R.id.tv_empty).setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private String statusText(int status) {
        switch (status) {
            case DownloadManager.STATUS_PENDING:
                return "等待中";
            case DownloadManager.STATUS_RUNNING:
                return "下载中";
            case DownloadManager.STATUS_PAUSED:
                return "已暂停";
            case DownloadManager.STATUS_SUCCESSFUL:
                return "已完成";
            // Every status other than the four listed, including STATUS_FAILED, is shown as a
            // failed download.
            default:
                return "下载失败";
        }
    }
}
