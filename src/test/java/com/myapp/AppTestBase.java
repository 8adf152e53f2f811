package com.myapp;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.myapp.network.ApiService;
import com.yinli.sspad.sdk.YLAdSdk;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import stub.backend.StubBackend;

/**
 * Runs the app against the stub backend. The app's requests reach it through the JVM's HTTP proxy
 * settings, so the backend address in the app's resources stays as it is.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Shared by every test and replaced after each one.
     */
    protected static StubBackend backend;

    @BeforeClass
    public static void startBackend() {
        // A backend is created only when none exists. resetApp clears it and calls this method, so
        // each test gets a fresh one.
        if (backend == null) {
            backend = new StubBackend(StubBackend.defaultData());
            backend.start();
        }
        // Set on every start because each new backend may have a different port.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(backend.port()));
        // Emptied because the JVM's default list bypasses the proxy for local hosts.
        System.setProperty("http.nonProxyHosts", "");
    }

    /** The app has gone through its start: its ad config has arrived. */
    @Before
    public void awaitAppStart() {
        // MyApplication starts the config load. Waiting for it means slot flags reflect the
        // backend, not the all-enabled state used before loading.
        waitFor(() -> AdConfigManager.getInstance().isLoaded());
    }

    /** The next test starts a fresh app against a fresh backend, as a new run would. */
    @After
    public void resetApp() throws Exception {
        // Singletons are cleared before the backend is replaced, so the next test creates new
        // ones.
        clearSingletons();
        YLAdSdk.reset();
        backend.stop();
        backend = null;
        startBackend();
    }

    /** What a new process has: no app singletons yet. */
    protected static void clearSingletons() throws Exception {
        // Each class must keep a static field named exactly instance. Clearing it makes the next
        // getInstance build a new object, and ApiService then rereads its base URL and gets a new
        // thread pool.
        for (Class<?> type : new Class<?>[] {UserManager.class, AdConfigManager.class, ApiService.class}) {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    /** Starts the app process again (after a test changed the backend's data), config loaded. */
    protected static void restartApp() throws Exception {
        clearSingletons();
        // Runs onCreate again on the same application object, which resets its instance and starts
        // a new config load.
        RuntimeEnvironment.getApplication().onCreate();
        waitFor(() -> AdConfigManager.getInstance().isLoaded());
    }

    protected static JsonObject data(String key) {
        return backend.data().getAsJsonObject(key);
    }

    /**
     * Both fields must match exactly. A log without ad_type or event throws.
     */
    protected static List<JsonObject> logs(String adType, String event) {
        return backend.adLogs().stream()
                .filter(log -> adType.equals(log.get("ad_type").getAsString()) && event.equals(log.get("event").getAsString()))
                .collect(Collectors.toList());
    }

    protected static <T extends Activity> T launch(Class<T> type) {
        return launch(type, new Intent(RuntimeEnvironment.getApplication(), type));
    }

    protected static <T extends Activity> T launch(Class<T> type, Intent intent) {
        // setup runs create, start and resume, so onResume loads are started. settle then lets
        // their answers arrive.
        T activity = Robolectric.buildActivity(type, intent).setup().visible().get();
        settle();
        return activity;
    }

    /** The activity the app asked Android to start last, launched as Android would. */
    protected static <T extends Activity> T launchStarted(Class<T> type) {
        Intent intent = nextStarted();
        assertNotNull("no activity started", intent);
        // Only explicit intents are expected here.
        if (!intent.getComponent().getClassName().equals(type.getName())) fail("started " + intent.getComponent());
        return launch(type, intent);
    }

    protected static Intent nextStarted() {
        // Each call consumes one started intent and returns the next one.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Logs in through the login screen, as a user would. */
    protected static void login(String username, String password) {
        LoginActivity login = launch(LoginActivity.class);
        type(login, R.id.et_username, username);
        type(login, R.id.et_password, password);
        login.findViewById(R.id.btn_login).performClick();
        // finish() runs only on a successful login, so a rejected login fails the test once
        // waitFor runs out.
        waitFor(login::isFinishing);
    }

    /** The showing dialog whose text contains the given words. */
    protected static Dialog dialogWith(String words) {
        settle();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Matches any substring of the dialog's shown text.
            if (dialog.isShowing() && texts(dialog.getWindow().getDecorView()).contains(words)) return dialog;
        }
        fail("no dialog shows " + words);
        // Never reached after fail.
        return null;
    }

    protected static boolean dialogShown(String words) {
        settle();
        return ShadowDialog.getShownDialogs().stream()
                .anyMatch(dialog -> dialog.isShowing() && texts(dialog.getWindow().getDecorView()).contains(words));
    }

    protected static void click(Dialog dialog, int which) {
        // Both AppCompat and framework alert dialogs are handled.
        View button = dialog instanceof androidx.appcompat.app.AlertDialog
                ? ((androidx.appcompat.app.AlertDialog) dialog).getButton(which)
                : ((android.app.AlertDialog) dialog).getButton(which);
        button.performClick();
        settle();
    }

    protected static void clickPositive(String words) {
        click(dialogWith(words), DialogInterface.BUTTON_POSITIVE);
    }

    /** Taps the shown text under the view, as a user would. */
    protected static void clickText(View root, String text) {
        View view = find(root, text);
        if (view == null) fail("nothing shows " + text);
        view.performClick();
        settle();
    }

    private static View find(View view, String text) {
        // Hidden views and everything under them are skipped.
        if (!view.isShown()) return null;
        // Needs an exact match of the whole text, not a substring.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The given text of each content row the list holds, in order (ad rows left out). */
    protected static List<String> rowTexts(RecyclerView list, int textId) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getItemCount(); i++) {
            // View type 0 counts as content; every other type is treated as an ad row. Each row is
            // bound into a new holder, whatever is currently on screen.
            if (list.getAdapter().getItemViewType(i) == 0) {
                RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, 0);
                list.getAdapter().bindViewHolder(holder, i);
                rows.add(((TextView) holder.itemView.findViewById(textId)).getText().toString());
            }
        }
        return rows;
    }

    /** Every text shown under the view, one line each. */
    protected static String texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return String.join("\n", out);
    }

    private static void collect(View view, List<String> out) {
        if (!view.isShown()) return;
        // A non-empty TextView, including a button, is taken as one line. Empty TextViews add
        // nothing.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }

    /** Lets the ads asked for so far load (their log tokens have arrived first) and show. */
    protected static void loadAds() {
        // About 60 rounds, each at least 10 ms, let the log tokens arrive. The main-looper clock
        // then moves forward by the SDK's load time so delayed loads fire.
        run(() -> false, 60);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(YLAdSdk.LOAD_TIME_MS));
        settle();
    }

    /** Runs the main looper until the condition holds (network answers arrive on other threads). */
    protected static void waitFor(BooleanSupplier condition) {
        // 1000 rounds, each with at least a 10 ms sleep, allow at least 10 s.
        if (!run(condition, 1000)) fail("condition not met in time");
    }

    /** Runs the main looper for a moment, so that every answer under way has arrived. */
    protected static void settle() {
        // 30 rounds, or at least 300 ms.
        run(() -> false, 30);
    }

    private static boolean run(BooleanSupplier condition, int rounds) {
        for (int i = 0; i < rounds; i++) {
            // idle() runs only tasks due now. Answers posted from worker threads during the sleep
            // are picked up on the next round.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        return false;
    }
}
