package net.brabevel.callmanager;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import net.brabevel.lib.util.TaskRunner;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Plays the portal page: starts MainActivity and reads what the app loads into its WebView. */
final class Page {
    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final WebView webView;
    final JsBridge bridge;

    private Page(ActivityController<MainActivity> controller) {
        this.controller = controller;
        activity = controller.get();
        webView = activity.findViewById(R.id.wv_main);
        // "callmanager" is the name the app registers its bridge under. It must match for the page
        // to reach it.
        bridge = (JsBridge) shadowOf(webView).getJavascriptInterface("callmanager");
    }

    static Page start(String... permissions) {
        // Only the listed permissions are granted. All others stay denied.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        return new Page(Robolectric.buildActivity(MainActivity.class).setup());
    }

    /** Waits for the app's background tasks, then runs what they handed to the UI thread. */
    void drain() throws InterruptedException {
        // TaskRunner has one thread, so this latch opens only after every task queued before it
        // has finished.
        CountDownLatch done = new CountDownLatch(1);
        TaskRunner.execute(done::countDown);
        // Bounded, so a stuck task fails the test instead of hanging it.
        assertTrue(done.await(10, TimeUnit.SECONDS));
        // Runs after the tasks, because results they post to the UI thread exist only once they
        // finish.
        shadowOf(Looper.getMainLooper()).idle();
    }

    String lastUrl() {
        return shadowOf(webView).getLastLoadedUrl();
    }
}
