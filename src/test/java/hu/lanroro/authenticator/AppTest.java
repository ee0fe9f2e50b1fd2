/*
 * Base for the Robolectric app tests. Before each test it starts the stub servers and routes HTTP
 * through them as a proxy. Subclasses then use these helpers to start MainActivity, store
 * certificates, and wait for and answer alerts. Results reach the main looper, so every wait idles
 * that looper and polls a condition until it holds or a minute passes.
 */
package hu.lanroro.authenticator;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Looper;
import android.widget.ListView;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.bouncycastle.asn1.x500.X500Name;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.StubServers;

/** Starts the stub servers, points the HTTP proxy setting at them, and drives the app's screens. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @Before
    public void startStubs() throws Exception {
        StubServers.start();
        // Connections that honour the standard proxy properties go to the stub HTTP port, whatever
        // host the URL names.
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", String.valueOf(StubServers.httpPort));
    }

    /** Runs the main looper until the condition gives something other than null or false. */
    static <T> T await(Callable<T> condition) throws Exception {
        // The deadline is 60000 ms, and the condition is polled every 20 ms.
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = condition.call();
            // Boolean false counts as not ready, so a Callable<Boolean> works as a plain condition
            // and any other object is returned as the result.
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            if (System.currentTimeMillis() > end) {
                // fail throws, which ends the loop.
                fail("timed out");
            }
            Thread.sleep(20);
        }
    }

    /** The message of the alert that shows now, or null. */
    static String alert() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // Searches newest first, so the latest showing alert wins; progress dialogs are
        // AlertDialogs too and are skipped.
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            Dialog dialog = dialogs.get(i);
            if (dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog) && dialog.isShowing()) {
                return shadowOf((AlertDialog) dialog).getMessage().toString();
            }
        }
        return null;
    }

    /** Waits for an alert, presses its OK button and gives its message. */
    static String answerAlert() throws Exception {
        String message = await(AppTest::alert);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idles so the listener and the dismissal run before returning.
        shadowOf(Looper.getMainLooper()).idle();
        return message;
    }

    static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** Stores a key and a certificate for it under a new alias, issued by the stub CA or self-signed. */
    static String storeCertificate(boolean byCa) throws Exception {
        KeyPair pair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        // A null signer has the stub servers issue the certificate from their CA, while the key's
        // own private key makes it self-signed.
        PrivateKey signer = byCa ? null : pair.getPrivate();
        Certificate cert = StubServers.issue(signer, new X500Name("CN=Test User,O=Authenticator Test"),
                pair.getPublic(), null);
        // A random alias keeps tests from overwriting each other's key store files.
        String alias = UUID.randomUUID().toString();
        KeyStoreManager manager = KeyStoreManager.getInstance();
        // Stored with the master password, the same one that getKeyStore reads with.
        manager.createKeyStore(alias, pair.getPrivate(), new Certificate[] {cert}, manager.getMasterPassword());
        return alias;
    }

    /** MainActivity started as the launcher starts it, once its list is filled. */
    static MainActivity startMain() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())).setup().get();
        ListView list = main.findViewById(R.id.certificates);
        // The adapter is set even when loading fails, and an alert shows then too, so either one
        // ends the wait.
        await(() -> list.getAdapter() != null || alert() != null);
        return main;
    }
}
