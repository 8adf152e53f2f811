/*
 * Single gateway to the backend. Each public method names a path, an optional JSON body and the
 * type to parse, and hands them to request(). request() runs on a cached thread pool, unwraps the
 * {code, msg, data} envelope with Gson and posts the outcome to the main thread. getUserInfo wraps
 * its callback so the user is saved first. The singleton is created lazily and reads its base URL
 * through MyApplication, so it must not be used before the Application's onCreate has run.
 */
package com.myapp.network;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.myapp.MyApplication;
import com.myapp.R;
import com.myapp.UserManager;
import com.myapp.model.AdConfig;
import com.myapp.model.Article;
import com.myapp.model.Banner;
import com.myapp.model.Category;
import com.myapp.model.FileItem;
import com.myapp.model.SiteConfig;
import com.myapp.model.Tool;
import com.myapp.model.User;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 后端接口服务
 * 请求在后台线程执行，回调统一在主线程返回；已登录用户的令牌随每个请求发送
 */
public class ApiService {
    private static final String TAG = "ApiService";
    // 文件列表每页数量
    public static final int FILE_PAGE_SIZE = 50;

    private static ApiService instance;

    private final String baseUrl;
    private final Gson gson = new Gson();
    /**
     * A cached pool gives each request an idle thread or a new one, so concurrent requests do not
     * wait for each other.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Bound to the main looper, so every callback runs on the UI thread and may touch views.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public interface ApiCallback<T> {
        void onSuccess(T data);

        void onError(String message);
    }

    private ApiService() {
        // 后端地址来自字符串资源
        baseUrl = MyApplication.getInstance().getString(R.string.api_base_url);
    }

    public static synchronized ApiService getInstance() {
        if (instance == null) {
            instance = new ApiService();
        }
        return instance;
    }

    public void getBanners(ApiCallback<List<Banner>> callback) {
        request("GET", "banners", null, new TypeToken<List<Banner>>() {}.getType(), callback);
    }

    public void getTools(ApiCallback<List<Tool>> callback) {
        request("GET", "tools", null, new TypeToken<List<Tool>>() {}.getType(), callback);
    }

    public void getCategories(ApiCallback<List<Category>> callback) {
        request("GET", "categories", null, new TypeToken<List<Category>>() {}.getType(), callback);
    }

    public void getFiles(int categoryId, int page, ApiCallback<List<FileItem>> callback) {
        // Example: category 3, page 2 gives "files?category_id=3&page=2&page_size=50", which is
        // appended to baseUrl with no separator added.
        request("GET", "files?category_id=" + categoryId + "&page=" + page + "&page_size=" + FILE_PAGE_SIZE,
                null, new TypeToken<List<FileItem>>() {}.getType(), callback);
    }

    public void getFileDetail(String fileId, ApiCallback<FileItem> callback) {
        // The ID is URL-encoded because it is a String that may hold any characters. The other IDs
        // are ints and are appended directly.
        request("GET", "file?id=" + Uri.encode(fileId), null, FileItem.class, callback);
    }

    public void getArticles(int page, int size, ApiCallback<List<Article>> callback) {
        request("GET", "articles?page=" + page + "&page_size=" + size, null,
                new TypeToken<List<Article>>() {}.getType(), callback);
    }

    public void getArticleDetail(int articleId, ApiCallback<Article> callback) {
        request("GET", "article?id=" + articleId, null, Article.class, callback);
    }

    public void getSiteConfig(ApiCallback<SiteConfig> callback) {
        request("GET", "site_config", null, SiteConfig.class, callback);
    }

    public void getAdConfig(ApiCallback<AdConfig> callback) {
        request("GET", "ad_config", null, AdConfig.class, callback);
    }

    public void login(String username, String password, ApiCallback<User> callback) {
        Map<String, Object> body = new HashMap<>();
        body.put("username", username);
        body.put("password", password);
        request("POST", "login", body, User.class, callback);
    }

    /**
     * 获取当前用户信息，成功后由UserManager保存最新的用户
     */
    public void getUserInfo(ApiCallback<User> callback) {
        // Wraps the caller's callback so a non-null user is saved before the caller sees it. A
        // null user is passed on without being saved.
        request("GET", "user/info", null, User.class, new ApiCallback<User>() {
            @Override
            public void onSuccess(User user) {
                if (user != null) {
                    UserManager.getInstance().saveUser(user);
                }
                callback.onSuccess(user);
            }

            @Override
            public void onError(String message) {
                callback.onError(message);
            }
        });
    }

    public void activateCard(String cardKey, ApiCallback<User> callback) {
        Map<String, Object> body = new HashMap<>();
        body.put("card_key", cardKey);
        request("POST", "card/activate", body, User.class, callback);
    }

    public void postAdLog(Map<String, Object> log, ApiCallback<Void> callback) {
        request("POST", "ad/log", log, Void.class, callback);
    }

    /**
     * 上报广告事件，后端返回用于关联后续事件的token
     */
    public void postAdLogWithToken(Map<String, Object> log, ApiCallback<String> callback) {
        // String.class expects data to be a JSON string. Anything else makes Gson throw, and the
        // call then reports a network failure.
        request("POST", "ad/log", log, String.class, callback);
    }

    public void postRewardResult(String requestId, String slotId, String transId, boolean rewardVerify,
                                 Map<String, Object> customData, String token, ApiCallback<Void> callback) {
        Map<String, Object> body = new HashMap<>();
        body.put("request_id", requestId);
        body.put("slot_id", slotId);
        body.put("trans_id", transId);
        body.put("reward_verify", rewardVerify);
        body.put("custom_data", customData);
        body.put("token", token);
        request("POST", "ad/reward", body, Void.class, callback);
    }

    /**
     * 在后台线程发送请求，解析 {code, msg, data} 结构；code 非 0 时以 msg 回调错误
     */
    private <T> void request(String method, String path, Object body, Type type, ApiCallback<T> callback) {
        // The token is read on the calling thread before the task is queued. A request therefore
        // keeps the token that was current when it was made, even if the user logs in or out
        // meanwhile.
        String token = UserManager.getInstance().getToken();
        executor.execute(() -> {
            T data;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + path).openConnection();
                connection.setRequestMethod(method);
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(15000);
                // No Authorization header is sent without a token, so logged-out requests go
                // without one.
                if (token != null && !token.isEmpty()) {
                    connection.setRequestProperty("Authorization", "Bearer " + token);
                }
                // Only calls with a body enable output and set a JSON content type; GET calls pass
                // null and send no body.
                if (body != null) {
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(gson.toJson(body).getBytes(StandardCharsets.UTF_8));
                    }
                }
                JsonObject result;
                // Statuses of 400 and above read the error stream, so the msg in a backend error
                // envelope still reaches onError. If there is no error body, the null stream
                // throws and the call fails as a network error.
                InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
                try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                    result = JsonParser.parseReader(reader).getAsJsonObject();
                } finally {
                    // Disconnect runs after the body is read, whether parsing succeeds or throws.
                    connection.disconnect();
                }
                // A missing code or msg, or a body that is not a JSON object, throws and lands in
                // the catch below.
                if (result.get("code").getAsInt() != 0) {
                    deliverError(callback, result.get("msg").getAsString());
                    // The return skips the success post, so each request posts one outcome, either
                    // an error or a success.
                    return;
                }
                data = gson.fromJson(result.get("data"), type);
            } catch (Exception e) {
                Log.e(TAG, "请求失败: " + path, e);
                deliverError(callback, "网络请求失败: " + e.getMessage());
                return;
            }
            // A null callback makes the request fire-and-forget, and deliverError applies the same
            // check.
            if (callback != null) {
                mainHandler.post(() -> callback.onSuccess(data));
            }
        });
    }

    private void deliverError(ApiCallback<?> callback, String message) {
        if (callback != null) {
            mainHandler.post(() -> callback.onError(message));
        }
    }
}
