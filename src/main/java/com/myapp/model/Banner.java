/*
 * Gson fills the snake_case fields, and both URLs are null when their keys are absent.
 */
package com.myapp.model;

/**
 * 轮播图数据模型类
 */
public class Banner {
    private String image_url;
    private String link_url;

    public String getImageUrl() { return image_url; }

    public String getLinkUrl() { return link_url; }
}
