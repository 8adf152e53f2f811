/*
 * Keeps the logged-in user in memory and mirrors it to the default SharedPreferences. The whole
 * User is stored as JSON, with the token and expiry also under their own keys. The first
 * getInstance call loads any stored user, and later calls share that one instance.
 */
package com.myapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.myapp.model.User;

public class UserManager {
    private static final String KEY_USER_INFO = "user_info";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_EXPIRES_AT = "expires_at";

    private static UserManager instance;
    private SharedPreferences sharedPreferences;
    private Gson gson;
    private User currentUser;

    /**
     * Private so getInstance controls creation; loading stored data here means the first caller
     * gets the saved user.
     */
    private UserManager(Context context) {
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        gson = new Gson();
        loadUserFromStorage();
    }

    /**
     * synchronized so concurrent first calls create one instance. It uses the application context
     * from MyApplication, so no activity is held.
     */
    public static synchronized UserManager getInstance() {
        if (instance == null) {
            instance = new UserManager(MyApplication.getInstance());
        }
        return instance;
    }

    /**
     * Missing or unparsable JSON falls back to an empty User instead of null.
     */
    private void loadUserFromStorage() {
        String userJson = sharedPreferences.getString(KEY_USER_INFO, null);
        if (userJson != null) {
            try {
                currentUser = gson.fromJson(userJson, User.class);
            } catch (Exception e) {
                e.printStackTrace();
                currentUser = new User();
            }
        } else {
            currentUser = new User();
        }
    }

    /**
     * apply writes to disk asynchronously; the in-memory user changes at once. user must not be
     * null, because its getters are called.
     */
    public void saveUser(User user) {
        this.currentUser = user;
        sharedPreferences.edit()
                .putString(KEY_USER_INFO, gson.toJson(user))
                .putString(KEY_TOKEN, user.getToken())
                .putLong(KEY_EXPIRES_AT, user.getExpiresAt())
                .apply();
    }

    public User getCurrentUser() {
        return currentUser;
    }

    /**
     * The null check covers currentUser being set to null through saveUser.
     */
    public boolean isLoggedIn() {
        return currentUser != null && currentUser.isLoggedIn();
    }

    /**
     * Keeps a non-null empty User in memory while removing all three stored keys.
     */
    public void logout() {
        currentUser = new User();
        sharedPreferences.edit()
                .remove(KEY_USER_INFO)
                .remove(KEY_TOKEN)
                .remove(KEY_EXPIRES_AT)
                .apply();
    }

    /**
     * Returns the in-memory token; the separately stored token key is not read here.
     */
    public String getToken() {
        return currentUser != null ? currentUser.getToken() : null;
    }
}
