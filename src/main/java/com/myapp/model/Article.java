/*
 * Plain data holder whose snake_case field names match the JSON keys. There are no setters, so
 * values only get in by reflection, as Gson does when ApiService parses a response.
 */
package com.myapp.model;

import java.util.List;

/**
 * 文章数据模型类
 */
public class Article {
    private int id;
    private String title;
    private String summary;
    private String content;
    private int view_count;
    private String author_display_name;
    private String created_at;
    private List<String> tags;
    private String cover_image;

    public int getId() { return id; }

    public String getTitle() { return title; }

    public String getSummary() { return summary; }

    public String getContent() { return content; }

    public int getViewCount() { return view_count; }

    public String getAuthorDisplayName() { return author_display_name; }

    public String getCreatedAt() { return created_at; }

    public List<String> getTags() { return tags; }

    public String getCoverImage() { return cover_image; }
}
