/*
 * Checks the mine tab of TabActivity for a guest and a logged-in user: login, logout, card
 * activation and the entries driven by site_config. openMine builds TabActivity straight onto that
 * tab and returns its controller, so a test can pause and resume the same activity around a login
 * made elsewhere. Tests set site_config values before calling openMine so the tab is built with
 * them. Results are read from view text and visibility, from toasts and started intents, and from
 * UserManager's state.
 */
package com.myapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class MineTest extends AppTestBase {

    private static ActivityController<TabActivity> openMine() {
        // fragment_index 3 opens the activity directly on the mine tab, and settle lets its first
        // requests finish before a test reads the views.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TabActivity.class).putExtra("fragment_index", 3);
        ActivityController<TabActivity> controller = Robolectric.buildActivity(TabActivity.class, intent).setup().visible();
        settle();
        return controller;
    }

    private static int visibility(TabActivity tabs, int id) {
        return tabs.findViewById(id).getVisibility();
    }

    private static String shown(TabActivity tabs) {
        return texts(tabs.mFragments[3].getView());
    }

    @Test
    public void guestSeesTheLoginRowAndTheSwitchedOnEntries() {
        TabActivity tabs = openMine().get();
        // A guest sees the login prompt, with the user info and logout hidden and change-password
        // visible. Activate answers with a toast, and tapping the user row starts LoginActivity.
        assertEquals("点击登录", text(tabs, R.id.text_username));
        assertEquals(View.GONE, visibility(tabs, R.id.user_info_container));
        assertEquals(View.GONE, visibility(tabs, R.id.btn_logout));
        assertEquals(View.VISIBLE, visibility(tabs, R.id.btn_change_password));
        tabs.findViewById(R.id.btn_activate).performClick();
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
        tabs.findViewById(R.id.user_info_layout).performClick();
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void remoteSwitchesHideLoginActivationAndPurchase() {
        // With these three flags off, the user row shows a no-login message and cannot be clicked.
        // Its arrow, activate, card purchase and even change-password are hidden.
        data("site_config").addProperty("show_login", false);
        data("site_config").addProperty("show_card_activate", false);
        data("site_config").addProperty("show_card_purchase", false);
        TabActivity tabs = openMine().get();
        assertEquals("暂不开放登录", text(tabs, R.id.text_username));
        assertEquals("可直接浏览与下载", text(tabs, R.id.text_login_prompt));
        for (int id : new int[] {R.id.user_info_arrow, R.id.btn_activate, R.id.btn_card_purchase, R.id.btn_change_password}) {
            assertEquals(View.GONE, visibility(tabs, id));
        }
        assertFalse(tabs.findViewById(R.id.user_info_layout).isClickable());

        // After logging in with the same flags, the row shows the user name and becomes clickable,
        // yet logout stays hidden.
        login("demo", "demo123");
        tabs = openMine().get();
        assertEquals("demo", text(tabs, R.id.text_username));
        assertTrue(tabs.findViewById(R.id.user_info_layout).isClickable());
        assertEquals(View.GONE, visibility(tabs, R.id.btn_logout));
    }

    @Test
    public void loginFillsTheUserViewFromTheBackendAndLogoutEmptiesIt() {
        ActivityController<TabActivity> controller = openMine();
        TabActivity tabs = controller.get();
        // The tab is paused before the login and the backend's vip_expire_time changed, so the
        // resume must fetch the user again. The ISO timestamp is shown with the T replaced by a
        // space and the milliseconds and zone dropped, while UserManager keeps the raw string.
        controller.pause();
        login("demo", "demo123");
        backend.data().getAsJsonArray("users").get(0).getAsJsonObject().addProperty("vip_expire_time", "2025-07-01T08:00:00.000Z");
        controller.resume();
        waitFor(() -> "2025-07-01 08:00:00".equals(text(tabs, R.id.text_expire_time)));
        assertEquals("demo", text(tabs, R.id.text_username));
        assertEquals("普通用户", text(tabs, R.id.text_vip_status));
        assertEquals("0", text(tabs, R.id.text_remaining_days));
        assertEquals(View.VISIBLE, visibility(tabs, R.id.user_info_container));
        assertEquals("2025-07-01T08:00:00.000Z", UserManager.getInstance().getCurrentUser().getVipExpireTime());

        // Logout goes through a confirm dialog; confirming shows a toast, resets the row to the
        // guest prompt and clears UserManager's login.
        tabs.findViewById(R.id.btn_logout).performClick();
        clickPositive("确定要退出登录吗？");
        assertEquals("已退出登录", ShadowToast.getTextOfLatestToast());
        assertEquals("点击登录", text(tabs, R.id.text_username));
        assertEquals(View.GONE, visibility(tabs, R.id.user_info_container));
        assertFalse(UserManager.getInstance().isLoggedIn());
    }

    @Test
    public void loginRefusesEmptyFieldsAndWrongPasswordsAndLinksTheAgreement() {
        LoginActivity login = launch(LoginActivity.class);
        // Empty fields get a toast at once. A wrong password waits for the backend's error toast
        // and leaves the login screen open and the user logged out.
        login.findViewById(R.id.btn_login).performClick();
        assertEquals("请输入用户名和密码", ShadowToast.getTextOfLatestToast());
        type(login, R.id.et_username, "demo");
        type(login, R.id.et_password, "wrong");
        login.findViewById(R.id.btn_login).performClick();
        waitFor(() -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.isFinishing());
        assertFalse(UserManager.getInstance().isLoggedIn());

        login.findViewById(R.id.tv_agreement).performClick();
        // The agreement link starts UserAgreementActivity, whose content starts with its heading.
        assertTrue(text(launchStarted(UserAgreementActivity.class), R.id.tv_content).startsWith("用户协议"));
    }

    @Test
    public void activationRefusesAnEmptyKeyAndShowsTheBackendsRefusal() {
        login("demo", "demo123");
        openMine().get().findViewById(R.id.btn_activate).performClick();
        ActivateActivity activate = launchStarted(ActivateActivity.class);
        // An empty key is refused locally, and a typed key is refused by the backend with a toast;
        // the screen stays open either way.
        activate.findViewById(R.id.btn_activate).performClick();
        assertEquals("请输入卡密", ShadowToast.getTextOfLatestToast());
        type(activate, R.id.et_card_key, "ABCD-EFGH-1234");
        activate.findViewById(R.id.btn_activate).performClick();
        waitFor(() -> "卡密无效或已被使用".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(activate.isFinishing());
    }

    @Test
    public void siteConfigLinksAndDialogsOpenWithTheirText() {
        TabActivity tabs = openMine().get();
        // Each site_config entry opens a dialog with its text, and each dialog is closed through
        // its positive button before the next click.
        tabs.findViewById(R.id.btn_contact).performClick();
        click(dialogWith("客服邮箱：support@example.com"), DialogInterface.BUTTON_POSITIVE);
        tabs.findViewById(R.id.btn_software_desc).performClick();
        click(dialogWith("MyApp 是一个收录常用软件的下载资源库。"), DialogInterface.BUTTON_POSITIVE);
        tabs.findViewById(R.id.btn_privacy_policy).performClick();
        click(dialogWith("隐私协议"), DialogInterface.BUTTON_POSITIVE);
        tabs.findViewById(R.id.btn_change_password).performClick();
        click(dialogWith("请联系管理员修改密码"), DialogInterface.BUTTON_POSITIVE);

        // Share shows the download URL in a dialog, and its positive button copies that URL to the
        // clipboard and shows a toast.
        tabs.findViewById(R.id.btn_share).performClick();
        clickPositive("https://example.com/download/app.apk");
        ClipboardManager clipboard = (ClipboardManager) tabs.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("https://example.com/download/app.apk", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("复制成功，您可以分享给好友了", ShadowToast.getTextOfLatestToast());

        // Card purchase and the group entry open their site_config addresses as data URIs, and the
        // download list entry starts DownloadListActivity.
        tabs.findViewById(R.id.btn_card_purchase).performClick();
        assertEquals("https://example.com/shop", nextStarted().getDataString());
        tabs.findViewById(R.id.btn_qq_group).performClick();
        assertEquals("https://example.com/group", nextStarted().getDataString());
        tabs.findViewById(R.id.btn_download_list).performClick();
        launchStarted(DownloadListActivity.class);
    }

    @Test
    public void missingSiteConfigTextsShowAToastInstead() {
        // An empty contact_info and an absent software_download_url are handled the same way: each
        // entry shows a toast instead of a dialog.
        data("site_config").addProperty("contact_info", "");
        data("site_config").remove("software_download_url");
        TabActivity tabs = openMine().get();
        tabs.findViewById(R.id.btn_contact).performClick();
        assertEquals("暂无联系方式", ShadowToast.getTextOfLatestToast());
        tabs.findViewById(R.id.btn_share).performClick();
        assertEquals("暂无分享链接", ShadowToast.getTextOfLatestToast());
    }
}
