/*
 * Checks the bridge calls that the portal page makes, and how the activity handles its WebView:
 * dial and SMS intents, token storage, toasts, the back key, link routing, and JavaScript alerts
 * and window closing. Each test starts its own MainActivity through Page, with no extra
 * permissions. It then inspects what Robolectric recorded: started intents, toasts, dialogs and
 * WebView history.
 */
package net.brabevel.callmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToastPresenter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/**
 * The class-level shadow replaces Toast.makeText in every test here, so each toast carries a view
 * that can be inspected.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageCallsTest.TextToast.class)
public class PageCallsTest {

    /** Gives a text toast the platform's own view, as a device does for an app targeting SDK 22. */
    @Implements(Toast.class)
    public static class TextToast extends ShadowToast {
        @Implementation
        protected static Toast makeText(Context context, CharSequence text, int duration) {
            Toast toast = ShadowToast.makeText(context, text, duration);
            // Attaching the platform's text toast view lets the back-key test find the message
            // TextView and read its text size.
            toast.setView(ToastPresenter.getTextToastView(context, text));
            return toast;
        }
    }

    /**
     * JUnit creates a new instance for each test method, so every test gets its own activity.
     */
    private final Page page = Page.start();

    private Intent started() {
        // Each call consumes the next started intent and returns null once none is left.
        return shadowOf(page.activity).getNextStartedActivity();
    }

    @Test
    public void dialAndSmsOpenTheirAppsUnlessNumberIsEmpty() {
        page.bridge.sendCall("010-1234-5678");
        Intent dial = started();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(Uri.parse("tel:010-1234-5678"), dial.getData());
        // An empty number starts nothing, so no new intent is queued.
        page.bridge.sendCall("");
        assertNull(started());

        page.bridge.sendSMS("01012345678");
        Intent sms = started();
        assertEquals(Intent.ACTION_VIEW, sms.getAction());
        // The SMS goes out as ACTION_VIEW with the mms-sms type, and the number is carried in the
        // "address" extra.
        assertEquals("vnd.android-dir/mms-sms", sms.getType());
        assertEquals("01012345678", sms.getStringExtra("address"));
        page.bridge.sendSMS("");
        assertNull(started());
    }

    @Test
    public void tokenIsStoredAnsweredAndClearedOnLogOut() {
        page.bridge.setToken("t1");
        page.bridge.getToken("p1");
        // The stored token and the page's argument come back quoted in one sendToken call.
        assertEquals("javascript:sendToken('t1','p1')", page.lastUrl());
        page.bridge.logOut();
        page.bridge.getToken("p1");
        // After logOut, the stored token reads as an empty string.
        assertEquals("javascript:sendToken('','p1')", page.lastUrl());
    }

    @Test
    public void toastsShowTextWithTheirDuration() {
        page.bridge.toastShort("short");
        assertEquals("short", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());
        page.bridge.toastLong("long");
        assertEquals("long", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
    }

    private boolean back() {
        // Returns the result of onKeyDown. The tests below expect false on the home and login
        // pages, and true when the WebView goes back.
        return page.activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void backOnHomeWarnsThenClosesWithinTwoSeconds() {
        page.webView.loadUrl(MainActivity.getHomeUrl());
        assertFalse(back());
        assertFalse(page.activity.isFinishing());
        // The first back press on the home page only shows the end toast; the activity stays open.
        assertEquals(page.activity.getString(R.string.label_end_toast), ShadowToast.getTextOfLatestToast());
        TextView message = (TextView) ((ViewGroup) ShadowToast.getLatestToast().getView()).getChildAt(0);
        // The expected size is 15 scaled by the display density, so 15 px at density 1.
        assertEquals(15 * page.activity.getResources().getDisplayMetrics().density, message.getTextSize(), 0.01);

        // Idling for two seconds lets the first press expire. The next press, on the login page,
        // warns again as a second toast, and a press right after it finishes the activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        page.webView.loadUrl(MainActivity.getLoginUrl());
        assertFalse(back());
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(page.activity.isFinishing());
        back();
        assertTrue(page.activity.isFinishing());
    }

    @Test
    public void backElsewhereGoesBackInWebView() {
        ShadowWebView web = shadowOf(page.webView);
        // Two history entries give goBack something to return to. The contacts route is neither
        // home nor login, so back is passed to the WebView with no toast.
        web.pushEntryToHistory(MainActivity.getBaseUrl());
        web.pushEntryToHistory(MainActivity.getBaseUrl() + "/#/app/contacts");
        page.webView.loadUrl(MainActivity.getBaseUrl() + "/#/app/contacts");
        assertTrue(back());
        assertEquals(1, web.getGoBackInvocations());
        assertEquals(0, ShadowToast.shownToastCount());
        assertFalse(page.activity.isFinishing());
    }

    @Test
    public void portalLinksStayInWebViewOthersOpenOutside() {
        WebViewClient client = shadowOf(page.webView).getWebViewClient();
        String own = MainActivity.getBaseUrl() + "/#/app/group/3";
        // A portal URL is loaded in the same WebView and starts no outside app.
        assertTrue(client.shouldOverrideUrlLoading(page.webView, own));
        assertEquals(own, page.lastUrl());
        assertNull(started());

        // Both another host and the tel: scheme are handed to ACTION_VIEW, and the WebView's last
        // loaded URL stays the portal one.
        for (String other : new String[]{"https://other.example/page", "tel:0101234567"}) {
            assertTrue(client.shouldOverrideUrlLoading(page.webView, other));
            Intent view = started();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(Uri.parse(other), view.getData());
        }
        assertEquals(own, page.lastUrl());
    }

    @Test
    public void alertConfirmsOnOkAndCloseWindowFinishes() {
        List<JsResult> confirmed = new ArrayList<>();
        // The receiver collects each completed result, so the list size counts confirmations.
        JsResult result = new JsResult(confirmed::add);
        // Returning true means the app shows its own dialog for the alert.
        assertTrue(shadowOf(page.webView).getWebChromeClient().onJsAlert(page.webView, MainActivity.getBaseUrl(), "hello", result));
        AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("hello", shadowOf(alert).getMessage().toString());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The dialog button's handler runs through the main looper, so idling it is needed before
        // checking the result.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, confirmed.size());
        assertTrue(result.getResult());

        // A close-window request from the page finishes the activity.
        shadowOf(page.webView).getWebChromeClient().onCloseWindow(page.webView);
        assertTrue(page.activity.isFinishing());
    }
}
