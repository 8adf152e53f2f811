package com.myapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class UserStateTest extends AppTestBase {

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @Test
    public void loggedInUserIsKeptAcrossARestart() throws Exception {
        login("demo", "demo123");
        clearSingletons();
        assertTrue(UserManager.getInstance().isLoggedIn());
        assertEquals("demo", UserManager.getInstance().getCurrentUser().getUsername());
        assertEquals("1001", UserManager.getInstance().getCurrentUser().getId());
    }

    @Test
    public void unreadableOrExpiredStoredUserCountsAsAGuest() throws Exception {
        prefs().edit().putString("user_info", "{not json").commit();
        clearSingletons();
        assertNotNull(UserManager.getInstance().getCurrentUser());
        assertFalse(UserManager.getInstance().isLoggedIn());

        long anHourAgo = System.currentTimeMillis() / 1000 - 3600;
        prefs().edit().putString("user_info", "{\"id\":\"1001\",\"username\":\"demo\",\"token\":\"t1\",\"expires_at\":" + anHourAgo + "}").commit();
        clearSingletons();
        assertFalse(UserManager.getInstance().isLoggedIn());
        TabActivity tabs = launch(TabActivity.class, new android.content.Intent(RuntimeEnvironment.getApplication(), TabActivity.class).putExtra("fragment_index", 3));
        assertEquals("点击登录", text(tabs, R.id.text_username));
    }
}
