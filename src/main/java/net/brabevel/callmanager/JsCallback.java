/*
 * Actions the page can request through JsBridge; MainActivity implements every one.
 */
package net.brabevel.callmanager;

public interface JsCallback {
    void onContactsRequested(int page, int count, String query);

    void dialPhone(String s);

    void sendText(String s);

    void pushToken(String s);

    void storeToken(String s);

    void onPicturesRequested();

    void onLogOut();

    void onPageFinished();
}
