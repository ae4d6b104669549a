/*
 * Application subclass that installs MultiDex before startup and publishes itself and its context
 * through static getters. It also starts a contact load as soon as the process is created.
 * requestContacts checks the read-contacts permission, clears the shared ContactIndex and reloads
 * it, then reports 0 when loading is done. If the permission is missing it reports -1 and leaves
 * the index untouched. The ready flag is reset in onCreate and set only after a load reports 0.
 */
package net.brabevel.callmanager;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;

import net.brabevel.callmanager.contacts.ContactIndex;
import net.brabevel.lib.util.ResultCallback;

public class App extends MultiDexApplication {

    private static App instance = null;
    private static Context appContext = null;
    private static String pendingKey = null;
    private static boolean ready = false;

    public static App getInstance() {
        return instance;
    }

    public static Context getAppContext() {
        return appContext;
    }

    /**
     * Permissions are granted at install time on API 22 and lower, so the runtime check only runs
     * from API 23 on.
     */
    private boolean hasContactsPermission() {
        if (Build.VERSION.SDK_INT <= 22)
            return true;
        return checkSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The callback may be null. Code -1 means no load was attempted. Code 0 arrives only after
     * ContactIndex reports done. The index is cleared first so entries from an earlier load are
     * dropped before reloading.
     */
    public void requestContacts(final ResultCallback.IntCallback result) {
        if (!hasContactsPermission()) {
            if (result != null)
                result.onResult(-1);
        } else {
            ContactIndex.clear();
            ContactIndex.loadContacts(getAppContext(), new ResultCallback.DoneCallback() {
                public void onDone() {
                    if (result != null)
                        result.onResult(0);
                }
            });
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs inside attachBaseContext, before onCreate, so classes in secondary dex files can
        // load before any app code touches them.
        MultiDex.install(this);
    }

    public void onCreate() {
        super.onCreate();
        // Both statics are set before requestContacts runs, because requestContacts passes
        // getAppContext() to the loader and would otherwise pass null.
        appContext = this;
        instance = this;
        ready = false;
        requestContacts(new ResultCallback.IntCallback() {
            public void onResult(int id) {
                if (id == 0)
                    App.ready = true;
            }
        });
    }

    public void onLowMemory() {
        super.onLowMemory();
    }

    public void onTerminate() {
        super.onTerminate();
    }

    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
    }
}
