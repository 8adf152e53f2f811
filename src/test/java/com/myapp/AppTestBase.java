package com.myapp;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.myapp.network.ApiService;
import com.yinli.sspad.sdk.YLAdSdk;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import stub.backend.StubBackend;

/**
 * Runs the app against the stub backend. The app's requests reach it through the JVM's HTTP proxy
 * settings, so the backend address in the app's resources stays as it is.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static StubBackend backend;

    @BeforeClass
    public static void startBackend() {
        if (backend == null) {
            backend = new StubBackend(StubBackend.defaultData());
            backend.start();
        }
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(backend.port()));
        System.setProperty("http.nonProxyHosts", "");
    }

    /** The next test starts a fresh app against a fresh backend, as a new run would. */
    @After
    public void resetApp() throws Exception {
        for (Class<?> type : new Class<?>[] {UserManager.class, AdConfigManager.class, ApiService.class}) {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        YLAdSdk.reset();
        backend.stop();
        backend = null;
        startBackend();
    }

    /** Runs the main looper until the condition holds (network answers arrive on other threads). */
    protected static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("condition not met in time");
    }
}
