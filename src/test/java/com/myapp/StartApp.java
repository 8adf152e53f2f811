package com.myapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start command (README): does the host's part only. With the stub backend up, it launches the
 * manifest's launcher activity, lets the splash ad run out into TabActivity, opens each tab and
 * prints what it shows, writing a PNG of each under target/.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestBase {
    private static final int[] TABS = {R.id.navigation_home, R.id.navigation_software, R.id.navigation_article, R.id.navigation_mine};
    private static final String[] NAMES = {"home", "software", "article", "mine"};

    @Test
    public void start() throws Exception {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Robolectric.buildActivity(Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher)
                .setup().visible();
        loadAds();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        TabActivity tabs = launchStarted(TabActivity.class);
        for (int i = 0; i < TABS.length; i++) {
            tabs.findViewById(TABS[i]).performClick();
            loadAds();
            System.out.println("== " + NAMES[i] + " ==\n" + texts(tabs.findViewById(R.id.fragment_container)));
            View root = tabs.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/tab-" + NAMES[i] + ".png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
    }
}
