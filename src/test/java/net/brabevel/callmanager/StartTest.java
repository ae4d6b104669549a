/*
 * Checks the first screen. After setup with contact permission, the splash shows over an invisible
 * WebView that has already loaded the portal base URL, with mixed content blocked and the
 * "callmanager" bridge attached. The page's pageLoadingFinish call then hides the splash and shows
 * the WebView.
 */
package net.brabevel.callmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startShowsSplashLoadsPortalThenShowsPage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View splash = activity.findViewById(R.id.intro_splash);
        WebView webView = activity.findViewById(R.id.wv_main);
        ShadowWebView page = shadowOf(webView);

        assertEquals(View.VISIBLE, splash.getVisibility());
        assertEquals(View.INVISIBLE, webView.getVisibility());
        // The base URL is loaded during setup, before the page reports that it has finished
        // loading.
        assertEquals(MainActivity.getBaseUrl(), page.getLastLoadedUrl());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.getSettings().getMixedContentMode());
        JsBridge bridge = (JsBridge) page.getJavascriptInterface("callmanager");
        assertNotNull(bridge);

        // Called directly on the test thread, the way the page calls it through the bridge. The
        // splash becomes GONE, so it no longer takes space.
        bridge.pageLoadingFinish();
        assertEquals(View.GONE, splash.getVisibility());
        assertEquals(View.VISIBLE, webView.getVisibility());
    }
}
