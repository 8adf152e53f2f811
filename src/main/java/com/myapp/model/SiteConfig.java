/*
 * Maps the site settings payload onto fields through Gson's SerializedName keys, so snake_case
 * JSON names land in camelCase fields. The three show flags start as true. The class has an
 * implicit no-argument constructor, so Gson runs those initializers: a key absent from the JSON
 * leaves the flag on, while an explicit false turns it off. Other booleans fall back to false and
 * strings to null when their keys are missing.
 */
package com.myapp.model;

import com.google.gson.annotations.SerializedName;

/**
 * 网站配置数据模型类
 * 包含网站的各种配置信息，如登录设置、卡密功能等
 */
public class SiteConfig {

    /**
     * 用户ID
     */
    @SerializedName("user_id")
    private int userId;
    /**
     * 是否显示登录功能
     */
    @SerializedName("show_login")
    private boolean showLogin = true;

    /**
     * 是否显示卡密激活功能
     */
    @SerializedName("show_card_activate")
    private boolean showCardActivate = true;

    /**
     * 是否显示卡密充值功能
     */
    @SerializedName("show_card_purchase")
    private boolean showCardPurchase = true;
    
 
    
    /**
     * Each field binds to the key named in its annotation, not to its Java name; renaming the Java
     * field keeps the mapping, while changing the annotation string changes which key is read.
     */
    @SerializedName("site_name")
    private String siteName;
    
    @SerializedName("allow_register")
    private boolean allowRegister;
    
    /**
     * Reads false when the key is absent, unlike the show flags above, which default to true.
     */
    @SerializedName("require_login_download")
    private boolean requireLoginDownload;
    
    @SerializedName("require_vip_download")
    private boolean requireVipDownload;
    
    /**
     * URL-like strings are held verbatim with no format check, and each may be null if the payload
     * omits it.
     */
    @SerializedName("card_purchase_url")
    private String cardPurchaseUrl;
    
    @SerializedName("qq_group_link")
    private String qqGroupLink;
    
    @SerializedName("contact_info")
    private String contactInfo;
    
    @SerializedName("site_description")
    private String siteDescription;
    
    @SerializedName("software_download_url")
    private String softwareDownloadUrl;
    
    /**
     * The version is kept as text; nothing here compares or parses it.
     */
    @SerializedName("app_version")
    private String appVersion;
    
    @SerializedName("app_update_url")
    private String appUpdateUrl;

    // Getters and Setters

    public int getUserId() {
        // Reads 0 when user_id is missing, since an int field has no null state.
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }
    
    public String getSiteName() {
        return siteName;
    }
    
    public void setSiteName(String siteName) {
        this.siteName = siteName;
    }
    
    public boolean isAllowRegister() {
        return allowRegister;
    }
    
    public void setAllowRegister(boolean allowRegister) {
        this.allowRegister = allowRegister;
    }
    
    public boolean isRequireLoginDownload() {
        return requireLoginDownload;
    }
    
    public void setRequireLoginDownload(boolean requireLoginDownload) {
        this.requireLoginDownload = requireLoginDownload;
    }
    
    public boolean isRequireVipDownload() {
        return requireVipDownload;
    }
    
    public void setRequireVipDownload(boolean requireVipDownload) {
        this.requireVipDownload = requireVipDownload;
    }
    
    public String getCardPurchaseUrl() {
        return cardPurchaseUrl;
    }
    
    public void setCardPurchaseUrl(String cardPurchaseUrl) {
        this.cardPurchaseUrl = cardPurchaseUrl;
    }
    
    public String getQqGroupLink() {
        return qqGroupLink;
    }
    
    public void setQqGroupLink(String qqGroupLink) {
        this.qqGroupLink = qqGroupLink;
    }
    
    public String getContactInfo() {
        return contactInfo;
    }
    
    public void setContactInfo(String contactInfo) {
        this.contactInfo = contactInfo;
    }
    
    public String getSiteDescription() {
        return siteDescription;
    }
    
    public void setSiteDescription(String siteDescription) {
        this.siteDescription = siteDescription;
    }
    
    public String getSoftwareDownloadUrl() {
        return softwareDownloadUrl;
    }
    
    public void setSoftwareDownloadUrl(String softwareDownloadUrl) {
        this.softwareDownloadUrl = softwareDownloadUrl;
    }
    
    public String getAppVersion() {
        return appVersion;
    }
    
    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }
    
    public String getAppUpdateUrl() {
        return appUpdateUrl;
    }
    
    public void setAppUpdateUrl(String appUpdateUrl) {
        this.appUpdateUrl = appUpdateUrl;
    }

    // 显示开关的Getter和Setter方法
    public boolean isShowLogin() {
        // Returns true unless the payload carries show_login as false or a setter clears it.
        return showLogin;
    }

    public void setShowLogin(boolean showLogin) {
        this.showLogin = showLogin;
    }

    /**
     * Follows the same default-true rule as isShowLogin, keyed by show_card_activate.
     */
    public boolean isShowCardActivate() {
        return showCardActivate;
    }

    public void setShowCardActivate(boolean showCardActivate) {
        this.showCardActivate = showCardActivate;
    }

    /**
     * Follows the same default-true rule, keyed by show_card_purchase.
     */
    public boolean isShowCardPurchase() {
        return showCardPurchase;
    }

    public void setShowCardPurchase(boolean showCardPurchase) {
        this.showCardPurchase = showCardPurchase;
    }


}
