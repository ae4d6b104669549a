/*
 * Hosts the web portal in a WebView and serves its native requests. The page calls in through
 * JsBridge, and answers go back by loading javascript: URLs on the UI thread. Contacts are
 * reloaded in the background at startup, grouped and sorted by letter, then flattened into
 * allContacts; the page pages through that list or through a search result. For uploads, the
 * WebView's file callback is kept while a dialog starts the camera or gallery. onActivityResult
 * then resizes the image and returns its Uri, and every failure or dismissal answers the callback
 * with null.
 */
package net.brabevel.callmanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import net.brabevel.common.CharUtils;
import net.brabevel.lib.Logger;
import net.brabevel.lib.util.FileUtils;
import net.brabevel.lib.util.ImageUtils;
import net.brabevel.lib.util.ResultCallback;
import net.brabevel.lib.util.TaskRunner;
import net.brabevel.lib.util.TokenStore;
import net.brabevel.callmanager.contacts.ContactIndex;
import net.brabevel.callmanager.contacts.model.ContactEntry;
import net.brabevel.callmanager.dialog.ListDialog;
import net.brabevel.customview.LoadingProgrerss;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * WebKit에 적용하기 위한 Activity
 * WebView의 인스턴스 생성, 전역변수 처리, 취소/유무조사
 * 페지경로 얻기
 */

public class MainActivity extends Activity implements JsCallback {

    private WebView webView;

    /**
     * Camera captures are written here under timestamped names.
     */
    private final String cameraDir = "" + Environment.getExternalStorageDirectory().getAbsolutePath() + "/DCIM/Camera/";
    /**
     * Set by openCamera or resolvePickedFile; scanMediaFile broadcasts it on older APIs.
     */
    private Uri photoUri = null;//저장된 사진의 uri 경로
    /**
     * Filled only by openCamera on API 24+ and cleared by resolvePickedFile; isPhotoMissing relies
     * on it from API 24 on.
     */
    private String photoPath = "";//API 24 이상에서 사용할 사진 경로
    /**
     * The file path handed to compressImage, from either the camera target or the resolved gallery
     * pick.
     */
    private String currentPath = "";//최근사진경로
    private String lastPath = "";
    /**
     * Holds the resized image Uri last delivered to the page.
     */
    private Uri pendingUri = null;//최근 결정된 Uri경로
    /**
     * Null until first needed; onContactsRequested may build it from whatever groups exist, and
     * loadContactsData replaces it after the load.
     */
    private List<ContactEntry> allContacts = null;//전체 연락처
    private List<ContactEntry> filteredContacts = null;//검색된 연락처
    /**
     * Starts empty, and empty queries never reach the search, so the first real query always
     * searches.
     */
    private String lastSearch = "";//조사를 진행할때 마지막조사단어
    /**
     * Reset when the picker opens and set when an item is chosen; the dismiss listener cancels the
     * upload only while it is still false.
     */
    private boolean pickerChosen = false;//선택마감
    private View splashView = null;//시작된직후 로고화면을 보여준다
    /**
     * Keyed by index letter. onDestroy sets it to null, which makes a late loadContactsData return
     * early.
     */
    private HashMap<String, List<ContactEntry>> contactsByGroup = new HashMap<String, List<ContactEntry>>();
    private List<String> groupNames = null;
    private boolean exitHintShown = false;//종료 안내 토스트를 이미 보여주었는지 여부

    private LoadingProgrerss loadingView = null;
    /**
     * Created on the main thread, so its message is handled there. onKeyDown posts message 0 with
     * a 2000 ms delay, and its arrival re-arms the exit hint.
     */
    Handler exitHandler = new Handler() {
        public void handleMessage(Message msg) {
            exitHintShown = false;
        }
    };
    /**
     * Lent to the loading view for its animation and cleared in onDestroy.
     */
    private Handler handler = new Handler();
    private JsBridge jsBridge;
    // API 5.0 미만에서 하나의 파일을 전달하기 위해 사용하는 콜백
    private ValueCallback<Uri> filePathCallback;
    // API 5.0 이상에서 파일 목록을 전달하기 위해 사용하는 콜백
    private ValueCallback<Uri[]> filePathsCallback;

    /**
     * Loaded first in onCreate; isAppUrl compares other links against its scheme, host and port.
     */
    public static String getBaseUrl() {
        return "https://portal.example";
    }

    /**
     * onKeyDown matches the home and group-terms pages by substring and the login and new-group
     * pages by exact equality.
     */
    public static String getHomeUrl() {
        return "https://portal.example/#/app/home";
    }

    public static String getLoginUrl() {
        return "https://portal.example/#/login";
    }

    public static String getNewGroupUrl() {
        return "https://portal.example/#/app/insert-group/new";
    }

    public static String getGroupTermsUrl() {
        return "https://portal.example/#/app/group-terms/m/";
    }

    /**
     * Nests twice under the app directory, giving external root + "/Callmanager/Temp/Temp";
     * compressImage writes resized images here.
     */
    public static String getTempDir() {
        return getAppTempDir() + "/Temp";
    }

    public static String getAppTempDir() {
        return getAppDir() + "/Temp";
    }

    public static String getAppDir() {
        return getExternalRoot() + "/Callmanager";
    }

    public static String getExternalRoot() {
        return Environment.getExternalStorageDirectory() + "";
    }

    /**
     * Runs on a TaskRunner thread and replaces filteredContacts with a fresh list before filling
     * it. The query's first character decides the mode: an alphabetic start tries the lowercase
     * then the uppercase form, so "Ki" tries "ki" then "KI"; anything else is matched as given.
     * The query must be non-empty and allContacts non-null, which onContactsRequested ensures.
     */
    private void searchContacts(final String query, final ResultCallback.DoneCallback result) {
        TaskRunner.execute(new Runnable() {
            public void run() {
                filteredContacts = new ArrayList<ContactEntry>();
                List<ContactEntry> contactList = allContacts;
                for (int i = 0; i < contactList.size(); i++) {
                    ContactEntry entry = contactList.get(i);
                    if (CharUtils.isAlphabet(query.charAt(0))) {
                        // The else-if adds an entry that matches both forms only once.
                        if (CharUtils.matches(entry.name, query.toLowerCase()))
                            filteredContacts.add(entry);
                        else if (CharUtils.matches(entry.name, query.toUpperCase()))
                            filteredContacts.add(entry);
                    } else {
                        if (CharUtils.matches(entry.name, query))
                            filteredContacts.add(entry);
                    }
                }
                // Called on the worker thread, so the caller moves its WebView work to the UI
                // thread.
                if (result != null)
                    result.onDone();
            }
        });
    }

    /**
     * Completion fires whatever code App returns, so result also runs after a -1, when the index
     * was not reloaded.
     */
    private void loadContactsAsync(final ResultCallback.DoneCallback result) {
        TaskRunner.execute(new Runnable() {
            public void run() {
                App.getInstance().requestContacts(new ResultCallback.IntCallback() {
                    public void onResult(int code) {
                        if (result != null)
                            result.onDone();
                    }
                });
            }
        });
    }

    /**
     * True for a null intent or one without a data Uri; the gallery result uses it.
     */
    private boolean isIntentEmpty(Intent intent) {
        if (intent != null && intent.getData() != null) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * ACTION_DIAL only opens the dialer with the number filled in; the user still places the call.
     */
    private void dialNumber(String number) {
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number));
        startActivity(intent);
    }

    /**
     * Opens the messaging app with the number in the "address" extra; a failure such as no
     * matching activity is printed and dropped.
     */
    private void sendSmsTo(String number) {
        try {
            Intent sendIntent = new Intent(Intent.ACTION_VIEW);
            sendIntent.putExtra("address", number);
            sendIntent.setType("vnd.android-dir/mms-sms");
            startActivity(sendIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showSplash() {
        if (loadingView != null)
            loadingView.startAnimation();
    }

    private void hideSplash() {
        if (loadingView != null)
            loadingView.stopAnimation();
        if (exitHandler != null)
            exitHandler.removeCallbacks(null);
    }

    /**
     * WebView expects each file-chooser callback to be answered once. Null tells the page nothing
     * was picked, and clearing the field prevents a second answer.
     */
    private void cancelFileChooser() {
        if (filePathCallback != null) {
            filePathCallback.onReceiveValue(null);
            filePathCallback = null;
        }
        if (filePathsCallback != null) {
            filePathsCallback.onReceiveValue(null);
            filePathsCallback = null;
        }
    }

    /**
     * Synchronized with onContactsRequested and onDestroy so paging and teardown never see the
     * maps half built. Only letters from getSortedLetters that have index entries get a group, so
     * letters [A, B] with entries only under B store just B. The groups are then flattened into
     * allContacts.
     */
    private synchronized void loadContactsData()
    {
        if (contactsByGroup == null)
            return;
        TreeMap<String, ConcurrentHashMap<String, ContactEntry>> datas = ContactIndex.getIndexExcludingSelf();
        Logger.log("datas size : " + datas.size());
        groupNames = ContactIndex.getSortedLetters();
        for (String letter : groupNames) {
            if (datas.containsKey(letter)) {
                List<ContactEntry> contacts = new ArrayList<ContactEntry>();
                // ConcurrentHashMap values come out in no fixed order, so each group is sorted by
                // name after copying.
                contacts.addAll(datas.get(letter).values());
                Logger.log("contacts size : " + contacts.size());
                for(int i = 0 ; i < contacts.size() ; i ++)
                {
                    Logger.log("name : " + contacts.get(i).name);
                    Logger.log("phone : " + contacts.get(i).number);
                }
                ContactIndex.sortByName(contacts);
                contactsByGroup.put(letter, contacts);
            }
        }
        allContacts = collectContacts();
    }

    /**
     * Concatenates groups in groupNames order. Any exception, such as groupNames still being null
     * before the first load, is printed and the list gathered so far is returned.
     */
    private List<ContactEntry> collectContacts() {
        List<ContactEntry> result = new ArrayList<ContactEntry>();
        try {
            for (String letter : groupNames) {
                if (contactsByGroup.containsKey(letter))
                    result.addAll(contactsByGroup.get(letter));
            }
        }catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * Reached from the bridge thread. An "undefined" or empty query pages the full list at once. A
     * new query searches in the background and then pages the matches on the UI thread, while a
     * repeated query reuses filteredContacts.
     */
    @Override
    public synchronized void onContactsRequested(final int page, final int count, final String str) {
        if (allContacts == null)
            allContacts = collectContacts();
        if ("undefined".equals(str) || TextUtils.isEmpty(str)) {
            loadContactsPage(page, count, str);
        } else {
            if (!lastSearch.equals(str)) {
                searchContacts(str, new ResultCallback.DoneCallback() {
                    public void onDone() {
                        // Set only after the search completes, so an identical query arriving
                        // earlier runs its own search.
                        lastSearch = str;
                        Runnable runnable = new Runnable() {
                            @Override
                            public void run() {
                                loadFilteredPage(page, count, str);
                            }
                        };
                        MainActivity.this.runOnUiThread(runnable);
                    }
                });
            } else
                loadFilteredPage(page, count, str);

        }
    }

    /**
     * Prefers the MediaStore DATA column when the query returns a row and falls back to
     * FileUtils.getPath. Any exception leaves currentPath empty, which makes compressImage report
     * -1. The cursor is closed in every case.
     */
    public void resolvePickedFile(Context context, Uri uri) {
        photoUri = uri;
        photoPath = "";
        Cursor cursor = null;
        try {
            String[] proj = {MediaStore.Images.Media.DATA};
            cursor = getContentResolver().query(photoUri, proj, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                cursor.moveToFirst();
                int dataColumn = cursor.getColumnIndex(proj[0]);
                currentPath = cursor.getString(dataColumn);
            } else {
                currentPath = FileUtils.getPath(context, photoUri);
            }
        } catch (Exception e) {
            e.printStackTrace();
            currentPath = "";
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * On API 21+ the Uri[] callback receives a one-element array; older APIs use the single-Uri
     * callback. A null uri leaves both callbacks as they are.
     */
    public void onFileChosen(Uri uri) {
        if (uri != null) {
            if (Build.VERSION.SDK_INT >= 21) {
                if (filePathsCallback != null) {
                    filePathsCallback.onReceiveValue(new Uri[]{uri});
                    filePathsCallback = null;
                }
            } else {
                if (filePathCallback != null) {
                    filePathCallback.onReceiveValue(uri);
                    filePathCallback = null;
                }
            }
        }
    }

    @Override
    public void dialPhone(String str) {
        if (!TextUtils.isEmpty(str)) {
            dialNumber(str);
        }
    }

    /**
     * An empty path reports -1 with "" on the caller's thread. Otherwise ImageUtils.resize runs on
     * a TaskRunner thread with the temp directory and 1000 by 1000, and reports 0 with the Uri it
     * returns, on that thread.
     */
    protected void compressImage(final String sourceImagePath, final ResultCallback.UriCallback result) {
        if (TextUtils.isEmpty(sourceImagePath)) {
            if (result != null)
                result.onResult(-1, "");
        } else {
            TaskRunner.execute(new Runnable() {
                public void run() {
                    Uri uri = ImageUtils.resize(MainActivity.getTempDir(), sourceImagePath, 1000, 1000);
                    if (result != null)
                        result.onResult(0, uri);
                }
            });
        }
    }

    //사진을 얻기위한 창을 연다
    public void openImageChooser(final ResultCallback.IntCallback result) {
        // Reset before showing so a true value left from an earlier pick cannot suppress
        // cancellation.
        pickerChosen = false;
        ListDialog.showFromResource(this, getString(R.string.choice_works), R.array.pictures_list);
        ListDialog.getInstance().setItemListener(new ListDialog.OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index) {
                // Indexes follow R.array.pictures_list: 0 starts the camera, 1 the gallery.
                switch (index) {
                    case 0:
                        openCamera();
                        break;
                    case 1:
                        openGallery();
                        break;
                }
                pickerChosen = true;
                if (result != null)
                    result.onResult(0);
            }
        });
        ListDialog.getInstance().setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                ((ListDialog) dialog).onDialogDismissed();
                // Dismissal also follows a selection, so the flag separates a real pick from back
                // or an outside tap, which must answer the WebView with null.
                if (!pickerChosen) {
                    cancelFileChooser();
                }
            }
        });
    }

    @Override
    public void sendText(String str) {
        if (!TextUtils.isEmpty(str)) {
            sendSmsTo(str);
        }
    }

    /**
     * Pages are zero-based. With 45 contacts, page 2 and count 20 give from 40 and limit min(60,
     * 45) = 45, so contact_count is 5 and total_count 45. For page 3, from 60 exceeds limit 45 and
     * data is empty. The result is always false.
     */
    public boolean loadContactsPage(int page, int count, String str) {
        final JSONObject object = new JSONObject();
        int total = allContacts.size();
        int from = page * count;
        int limit = (page + 1) * count;
        try {
            if (limit > total)
                limit = total;
            int contactCount = 0;
            JSONArray datas = new JSONArray();
            for (int i = from; i < limit; i++) {
                JSONObject contact = new JSONObject();
                contact.put("name", allContacts.get(i).name);
                contact.put("mobi_phone", allContacts.get(i).number);
                contactCount++;
                datas.put(contact);
            }
            object.put("data", datas);
            object.put("contact_count", contactCount);
            object.put("total_count", total);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Logger.log("object.toString() : " + object.toString());
        // loadUrl must run on the UI thread, and this method is reached from bridge or worker
        // threads.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // JSON 문자열을 JavaScript 문자열 리터럴로 안전하게 전달한다
                webView.loadUrl("javascript:sendContacts(" + JSONObject.quote(object.toString()) + ")");
            }
        });
        return false;

    }

    /**
     * Calls the page's sendToken with the stored token and the page's own argument, both as
     * single-quoted string literals, on the UI thread.
     */
    @Override
    public void pushToken(final String str) {
        final String token = TokenStore.getInstance(this).getToken();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl("javascript:sendToken('" + token + "','" + str + "')");
            }
        });
    }

    /**
     * Same paging as loadContactsPage, but over the last search result; total_count is the number
     * of matches.
     */
    public boolean loadFilteredPage(int page, int count, String str) {
        final JSONObject object = new JSONObject();
        int total = filteredContacts.size();
        int from = page * count;
        int limit = (page + 1) * count;
        try {
            if (limit > total)
                limit = total;
            int contactCount = 0;
            JSONArray datas = new JSONArray();
            for (int i = from; i < limit; i++) {
                JSONObject contact = new JSONObject();
                contact.put("name", filteredContacts.get(i).name);
                contact.put("mobi_phone", filteredContacts.get(i).number);
                contactCount++;
                datas.put(contact);
            }
            object.put("data", datas);
            object.put("contact_count", contactCount);
            object.put("total_count", total);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // JSON 문자열을 JavaScript 문자열 리터럴로 안전하게 전달한다
                webView.loadUrl("javascript:sendContacts(" + JSONObject.quote(object.toString()) + ")");
            }
        });
        return false;

    }

    @Override
    public void storeToken(String str) {
        // The stored token is what pushToken later sends back; onLogOut overwrites it with an
        // empty string.
        TokenStore.getInstance(this).setToken(str);
    }

    /**
     * False for a null or empty path as well as a missing file.
     */
    public boolean fileExists(String path) {
        if (!TextUtils.isEmpty(path)) {
            File file = new File(path);
            if (file != null && file.exists())
                return true;
        }
        return false;
    }

    @Override
    public void onPicturesRequested() {
        Logger.log("onUpdatePictures");
    }

    @Override
    public void onLogOut() {
        TokenStore.getInstance(this).setToken("");
    }

    /**
     * Acts only while the splash is still visible, so later page loads change nothing. The view
     * changes are posted because this runs on the bridge thread.
     */
    @Override
    public void onPageFinished() {
        if (splashView != null && splashView.getVisibility() == View.VISIBLE) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    hideSplash();
                    webView.setVisibility(View.VISIBLE);
                    splashView.setVisibility(View.GONE);
                }
            };
            MainActivity.this.runOnUiThread(runnable);
        }
    }

    //사진촬영을 위해 사진찍기Activity를 이용합니다
    public void openCamera() {
        try {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            File cameraFile = new File(cameraDir);
            if (!cameraFile.exists()) {
                cameraFile.mkdirs();
                try {
                    cameraFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            File file = new File(cameraFile, formatter.format(Calendar.getInstance().getTime()) + ".jpg");
            if (Build.VERSION.SDK_INT >= 24) {
                photoUri = FileProvider.getUriForFile(this, "net.brabevel.callmanager", file);
                photoPath = file.getAbsolutePath();
                currentPath = photoPath;
            } else {
                photoUri = Uri.fromFile(file);
                currentPath = photoUri.getPath();
            }
            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            startActivityForResult(intent, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //갤러리에서 사진을 선택하기위하여 이용합니다
    public void openGallery() {
        // Request code 1 routes the result to the gallery branch, which reads the picked Uri from
        // the intent data.
        try {
            Intent imageFileIntent = new Intent(Intent.ACTION_PICK);
            imageFileIntent.setType("vnd.android.cursor.dir/image");
            startActivityForResult(imageFileIntent, 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //경로를 진행할 경로저장이 유무를 검사
    public boolean isPhotoMissing() {
        // On API 24+ only photoPath is checked; below that the file at photoUri's path must
        // actually exist.
        boolean missing;
        if (Build.VERSION.SDK_INT >= 24)
            missing = photoPath == null || photoPath.isEmpty();
        else
            missing = photoUri == null || !fileExists(photoUri.getPath());
        return missing;
    }

    //scanmedia : 사진을 저장할때 현지파일이름을 지금존재하는 부의 관리하에 끌어들이기위하여 사용합니다
    public void scanMedia() {
        scanMediaFile();
    }

    public void scanMediaFile() {
        try {
            // Scans the single photo on API 19 to 22, broadcasts a remount of the whole external
            // storage below 19, and does nothing from 23 on.
            if (Build.VERSION.SDK_INT < 23) {
                if (Build.VERSION.SDK_INT < 23 && Build.VERSION.SDK_INT >= 19) {
                    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    mediaScanIntent.setData(photoUri);
                    sendBroadcast(mediaScanIntent);
                } else
                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory())));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //Activity가 생성된후 호출되는 함수
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The contact load starts before the WebView exists, so early page requests may see an
        // empty list until loadContactsData replaces allContacts.
        loadContactsAsync(new ResultCallback.DoneCallback() {
            public void onDone() {
                loadContactsData();
            }
        });

        splashView = findViewById(R.id.intro_splash);
        if(splashView != null)
        {
            if (handler != null)
                handler.removeCallbacks(null);
            loadingView = splashView.findViewById(R.id.dotsProgressBar);
            if(loadingView != null)
                loadingView.setHandler(handler);
            showSplash();
        }
        webView = findViewById(R.id.wv_main);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setUseWideViewPort(true);

        jsBridge = new JsBridge(this, webView);
        jsBridge.setListener(this);
        // Registered under "callmanager" before loadUrl so the first page already sees the bridge
        // object.
        webView.addJavascriptInterface(jsBridge, "callmanager");
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onCloseWindow(WebView window) {
                super.onCloseWindow(window);
                finish();
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                new AlertDialog.Builder(MainActivity.this)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                result.confirm();
                            }
                        })
                        .setCancelable(false)
                        .create()
                        .show();
                return true;
            }

            // An older pending callback is answered with null before it is replaced. Returning
            // true tells WebView the app will deliver the answer later.
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                if (filePathsCallback != null) {
                    filePathsCallback.onReceiveValue(null);
                }
                filePathsCallback = filePathCallback;
                openImageChooser(new ResultCallback.IntCallback() {
                    public void onResult(int result) {

                    }
                });
                return true;
            }
        });
        if (Build.VERSION.SDK_INT >= 21) {
            // Mixed content is refused, and third-party cookies are accepted for this WebView, on
            // API 21+.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            cookieManager.setAcceptThirdPartyCookies(webView, true);
        }
        // Fixing text zoom at 100 keeps the system font scale from resizing page text.
        webView.getSettings().setTextZoom(100);
        webView.setWebViewClient(new CallWebViewClient());
        webView.loadUrl(getBaseUrl());
    }

    /**
     * Both overloads, the request-based one and the string-based one, route to openUrl.
     */
    private class CallWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return openUrl(view, request.getUrl());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return openUrl(view, Uri.parse(url));
        }

        /**
         * Links to the portal itself load in this WebView; any other Uri, such as another site or
         * a tel: link, goes to an external app, and a failure is printed. Returning true always,
         * because the load is done here by hand.
         */
        private boolean openUrl(WebView view, Uri uri) {
            if (isAppUrl(uri)) {
                view.loadUrl(uri.toString());
            } else {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, uri));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return true;
        }

        private boolean isAppUrl(Uri uri) {
            if (uri == null)
                return false;
            // A portal link with another path matches. A different scheme or an explicit port
            // differs: both sides report -1 when no port is given, so adding ":8443" breaks the
            // match.
            Uri base = Uri.parse(getBaseUrl());
            return base.getScheme().equalsIgnoreCase(uri.getScheme())
                    && base.getHost().equalsIgnoreCase(uri.getHost())
                    && base.getPort() == uri.getPort();
        }
    }

    @Override
    protected synchronized void onDestroy() {
        // Synchronized with loadContactsData so the maps are not cleared mid-build. Nulling
        // contactsByGroup makes a later load return early, and the shared ContactIndex is cleared
        // as well.
        super.onDestroy();
        if (exitHandler != null)
            exitHandler.removeCallbacksAndMessages(null);
        if (handler != null)
            handler.removeCallbacksAndMessages(null);
        if (contactsByGroup != null) {
            contactsByGroup.clear();
            contactsByGroup = null;
        }
        if (groupNames != null) {
            groupNames.clear();
            groupNames = null;
        }
        ContactIndex.clear();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Any result other than OK answers the WebView with null, including a cancelled camera or
        // gallery.
        if (resultCode != Activity.RESULT_OK) {
            cancelFileChooser();
        } else {
            switch (requestCode) {
                case 0:
                    // Camera branch: the file must exist before it is scanned, resized and
                    // delivered. The resize callback runs on a worker thread and answers the
                    // WebView from there.
                    if (!isPhotoMissing()) {
                        scanMedia();
                        compressImage(currentPath, new ResultCallback.UriCallback() {
                            public void onResult(int resultCode, Object uri) {
                                if (resultCode == 0) {
                                    pendingUri = (Uri) uri;
                                    onFileChosen(pendingUri);
                                } else {
                                    cancelFileChooser();
                                }
                            }
                        });
                    } else {
                        cancelFileChooser();
                    }
                    break;
                case 1:
                    // Gallery branch: the picked Uri is resolved to a file path, then resized like
                    // the camera photo; a missing Uri or a failed resize cancels.
                    if (!isIntentEmpty(intent)) {
                        Uri uri = intent.getData();
                        resolvePickedFile(this, uri);
                        compressImage(currentPath, new ResultCallback.UriCallback() {
                            @Override
                            public void onResult(int result, Object extras) {
                                if (result == 0) {
                                    pendingUri = (Uri) extras;
                                    onFileChosen(pendingUri);
                                } else {
                                    cancelFileChooser();
                                }
                            }
                        });
                    } else {
                        cancelFileChooser();
                    }
                    break;
            }
        }
    }

    /*
    * 현재 페지가 home, login, 그룹 생성 또는 그룹 약관 페지이면 첫 번째 back에서 종료 안내를 보여주고
    * 2초 안에 다시 누르면 Activity를 종료합니다.
    * 그 외의 페지에서는 WebView에서 이전 페지로 이동합니다 */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Without an original URL, default handling applies. On a top-level page the first back
        // only shows the hint and returns false, and a second press before exitHandler re-arms
        // calls finish. Other pages go back in history, or fall to default handling when there is
        // none.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.getOriginalUrl() != null) {
            //종료 안내를 보여줄 페지인지 검사
            boolean cancel = webView.getOriginalUrl().contains(getHomeUrl()) || webView.getOriginalUrl().equals(getLoginUrl()) || webView.getOriginalUrl().equals(getNewGroupUrl());
            if (cancel || webView.getOriginalUrl().contains(getGroupTermsUrl())) {
                //처음 back를 누른 경우 종료 안내를 보여준다
                if (!exitHintShown) {
                    Toast toast = Toast.makeText(this, getString(R.string.label_end_toast), Toast.LENGTH_SHORT);
                    ViewGroup group = (ViewGroup) toast.getView();
                    // The message text sits in child 0 of the toast view and is set to 15 dp.
                    TextView messageTextView = (TextView) group.getChildAt(0);
                    messageTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
                    toast.show();
                    exitHintShown = true;
                    exitHandler.sendEmptyMessageDelayed(0, 2000);
                    return false;
                }
                finish();
            } else if (webView.canGoBack()) {
                webView.goBack();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
