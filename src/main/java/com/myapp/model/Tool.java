/*
 * Gson-filled tool entry. Unlike the other models, its getters keep the snake_case names, and
 * need_ads is false when the key is missing.
 */
package com.myapp.model;

/**
 * 首页工具数据模型类
 */
public class Tool {
    private String name;
    private String description;
    private String icon_url;
    private String link_url;
    private boolean need_ads;  // 是否需要看完激励广告才能打开

    public String getName() { return name; }

    public String getDescription() { return description; }

    public String getIcon_url() { return icon_url; }

    public String getLink_url() { return link_url; }

    public boolean isNeed_ads() { return need_ads; }
}
