/*
 * Exposes methods to page JavaScript through a WebView. Each annotated method except the two toast
 * methods forwards its arguments unchanged to the registered JsCallback and does nothing while no
 * listener is set. The toast methods show text against the activity directly. WebView runs these
 * calls on a background thread rather than the UI thread, which is why MainActivity posts its
 * WebView work back with runOnUiThread.
 */
package net.brabevel.callmanager;

import android.app.Activity;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

/*
* Main activity에서 js-webview통신을 약속하기 위한 class이다
* JavaScript에서 java를 향하여 대응되는 함수를 부른다
* */
public class JsBridge {
    private Activity activity;//화면
    private WebView webView;//App페지를 현시하는데 사용하는 WebView
    private JsCallback listener;//사용자정의대면체

    public JsBridge(Activity activity, WebView webView) {
        this.webView = webView;
        this.activity = activity;
    }

    //Callback를 접수
    public void setListener(JsCallback cb) {
        listener = cb;
    }

    /**
     * The page passes rows as the page size; MainActivity treats page as zero-based, so page 0
     * with rows 20 asks for entries 0 to 19.
     */
    @JavascriptInterface
    public void getContacts(int page, int rows, String str) {
        if (listener != null)
            listener.onContactsRequested(page, rows, str);
    }

    @JavascriptInterface
    public void getPictures() {
        if (listener != null)
            listener.onPicturesRequested();
    }

    /**
     * Despite its name, this asks the activity to send the stored token back to the page; setToken
     * below is the call that saves one.
     */
    @JavascriptInterface
    public void getToken(String str) {
        if (listener != null)
            listener.pushToken(str);
    }

    @JavascriptInterface
    public void logOut() {
        if (listener != null)
            listener.onLogOut();
    }

    @JavascriptInterface
    public void pageLoadingFinish() {
        if (listener != null)
            listener.onPageFinished();
    }

    @JavascriptInterface
    public void sendCall(String str) {
        if (listener != null)
            listener.dialPhone(str);
    }

    @JavascriptInterface
    public void sendSMS(String str) {
        if (listener != null)
            listener.sendText(str);
    }

    @JavascriptInterface
    public void setToken(String str) {
        if (listener != null)
            listener.storeToken(str);
    }

    @JavascriptInterface
    public void toastLong(String str) {
        Toast.makeText(activity, str, Toast.LENGTH_LONG).show();
    }

    @JavascriptInterface
    public void toastShort(String str) {
        Toast.makeText(activity, str, Toast.LENGTH_SHORT).show();
    }


}
