/*
 * Carries one downloadable entry: display data, URLs, category, timestamps and the permission
 * flags that say whether and how it may be downloaded. Several getters merge two spellings of the
 * same value. Each returns a primary field and falls back to its twin when the primary is null, so
 * either key variant in a response yields a result. Everything else is a plain accessor, and
 * getFormattedSize substitutes a placeholder only when the size is missing.
 */
package com.myapp.model;

/**
 * 文件项数据模型类
 * 封装单个文件或软件的信息和元数据
 * 包含文件的基本信息、权限要求、分类等数据
 */
public class FileItem {
    /**
     * Snake_case field names are kept as they are, so a mapper that binds fields by name expects
     * keys such as download_url and category_id.
     */
    private String id;
    private String name;
    private String name_all;  // 有些API返回的是name_all字段
    private String description;
    private String desc;  // 有些API返回的是desc字段
    private String version;
    private String size;
    private String icon;
    private String ico;  // 有些API返回的是ico字段
    private String time;  // 时间字段
    /**
     * Unset int and boolean fields read as 0 and false, so a missing download count or permission
     * flag cannot be told apart from an explicit 0 or false.
     */
    private int download_count;
    private String download_url;
    private String direct_download_url;  // 直接下载URL字段
    private String page_url;  // 页面URL字段
    private String desc_img_url;  // 描述图片URL字段
    private int category_id;
    private String category_name;  // 分类名称字段
    private String created_at;
    private String updated_at;

    // 权限相关字段
    private boolean can_download;          // 是否可以下载
    private boolean need_login;            // 是否需要登录
    private boolean need_vip;              // 是否需要VIP权限
    private boolean need_ads;              // 是否需要看广告
    private boolean show_ads;              // 是否显示广告
    /**
     * These free-text fields describe why a permission applies; nothing in this class derives them
     * from the boolean flags.
     */
    private String permission_source;     // 权限来源说明
    private String permission_message;    // 权限提示信息

    // Getters and Setters
    public String getId() { return id; }
    public void setId(String id) { this.id = id; }

    /**
     * Only null triggers the fallback, and an empty name is returned as is; with name null and
     * name_all "Demo", this returns "Demo".
     */
    public String getName() {
        // 优先使用name字段，如果没有则使用name_all字段
        return name != null ? name : name_all;
    }
    /**
     * Writes only name; once name is non-null, getName ignores name_all.
     */
    public void setName(String name) { this.name = name; }

    public String getNameAll() { return name_all; }
    public void setNameAll(String name_all) { this.name_all = name_all; }

    /**
     * The order is the reverse of getName: desc wins, so setDescription has no visible effect
     * through this getter while desc is non-null.
     */
    public String getDescription() {
        // 优先使用desc字段，如果没有则使用description字段
        return desc != null ? desc : description;
    }
    public void setDescription(String description) { this.description = description; }

    public String getDesc() { return desc; }
    public void setDesc(String desc) { this.desc = desc; }

    public String getVersion() { return version; }
    public void setVersion(String version) { this.version = version; }

    public String getDescImgUrl() { return desc_img_url; }
    public void setDescImgUrl(String desc_img_url) { this.desc_img_url = desc_img_url; }

    // 权限相关Getters和Setters
    public boolean isCanDownload() { return can_download; }
    public void setCanDownload(boolean can_download) { this.can_download = can_download; }

    public boolean isNeedLogin() { return need_login; }
    public void setNeedLogin(boolean need_login) { this.need_login = need_login; }

    public boolean isNeedVip() { return need_vip; }
    public void setNeedVip(boolean need_vip) { this.need_vip = need_vip; }

    public boolean isNeedAds() { return need_ads; }
    public void setNeedAds(boolean need_ads) { this.need_ads = need_ads; }

    public String getPermissionSource() { return permission_source; }
    public void setPermissionSource(String permission_source) { this.permission_source = permission_source; }

    public String getCategoryName() { return category_name; }
    public void setCategoryName(String category_name) { this.category_name = category_name; }

    public String getPageUrl() { return page_url; }
    public void setPageUrl(String page_url) { this.page_url = page_url; }

    public String getDirectDownloadUrl() { return direct_download_url; }
    public void setDirectDownloadUrl(String direct_download_url) { this.direct_download_url = direct_download_url; }

    public boolean isShowAds() { return show_ads; }
    public void setShowAds(boolean show_ads) { this.show_ads = show_ads; }

    public String getPermissionMessage() { return permission_message; }
    public void setPermissionMessage(String permission_message) { this.permission_message = permission_message; }

    public String getSize() { return size; }
    public void setSize(String size) { this.size = size; }

    /**
     * Uses the same null-only fallback as getName, with icon preferred over ico.
     */
    public String getIcon() {
        // 优先使用icon字段，如果没有则使用ico字段
        return icon != null ? icon : ico;
    }
    public void setIcon(String icon) { this.icon = icon; }

    public String getIco() { return ico; }
    public void setIco(String ico) { this.ico = ico; }

    public String getTime() { return time; }
    public void setTime(String time) { this.time = time; }

    public int getDownloadCount() { return download_count; }
    public void setDownloadCount(int download_count) { this.download_count = download_count; }

    public String getDownloadUrl() { return download_url; }
    public void setDownloadUrl(String download_url) { this.download_url = download_url; }

    public int getCategoryId() { return category_id; }
    public void setCategoryId(int category_id) { this.category_id = category_id; }

    public String getCreatedAt() { return created_at; }
    public void setCreatedAt(String created_at) { this.created_at = created_at; }

    public String getUpdatedAt() { return updated_at; }
    public void setUpdatedAt(String updated_at) { this.updated_at = updated_at; }

    /**
     * 格式化文件大小显示
     */
    public String getFormattedSize() {
        // A null size becomes "未知"; an empty or unformatted string passes through unchanged,
        // because no unit conversion happens.
        if (size == null) return "未知";
        // 大小字段原样返回
        return size;
    }
}
