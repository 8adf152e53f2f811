/*
 * Read-only user record that Gson fills from backend responses.
 */
package com.myapp.model;

/**
 * 用户数据模型类
 * 字段名与后端返回的键名一致
 */
public class User {
    private String id;
    private String username;
    private String token;
    private long expires_at;  // 登录过期时间（Unix秒）
    private boolean is_vip;
    private String vip_expire_time;  // VIP到期时间（ISO文本）
    private int days_left;

    public String getId() { return id; }

    public String getUsername() { return username; }

    public String getToken() { return token; }

    public long getExpiresAt() { return expires_at; }

    public boolean isVip() { return is_vip; }

    public String getVipExpireTime() { return vip_expire_time; }

    public int getDaysLeft() { return days_left; }

    /**
     * 持有令牌且令牌未过期时视为已登录
     */
    public boolean isLoggedIn() {
        // expires_at is in seconds and is scaled to milliseconds before it is compared with the
        // clock; for example, 100 becomes 100000 ms, long past. A null or empty token, or an
        // expiry of 0, counts as logged out.
        return token != null && !token.isEmpty() && expires_at * 1000L > System.currentTimeMillis();
    }
}
