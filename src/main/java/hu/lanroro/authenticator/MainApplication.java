/*
 * Runs before any activity. It records the cache directory path and hands the application context
 * to KeyStoreManager, which needs it for every call.
 */
package hu.lanroro.authenticator;

import android.app.Application;

public class MainApplication extends Application {

    /** Selects the test profile of the SCEP service instead of the production one. */
    public static final boolean TEST = false;

    /** Directory of the pages saved by ConnectToHttpsUrlTask. */
    public static String APP_TMP_DIR;

    @Override
    public void onCreate() {
        super.onCreate();
        // Null until this line runs.
        APP_TMP_DIR = getCacheDir().getAbsolutePath();
        KeyStoreManager.getInstance().setContext(getApplicationContext());
    }
}
