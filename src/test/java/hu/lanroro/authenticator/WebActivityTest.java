/*
 * Tests WebActivity by typing a URL into MainActivity, pressing open and building WebActivity from
 * the intent that MainActivity started, since Robolectric does not start it. The stub HTTPS site
 * wants a client certificate, and its page, which names that certificate's subject, is checked
 * through the last URL the WebView loaded. That URL is read back from disk as a local file. Other
 * tests cover a revoked server certificate, a server certificate with no OCSP responder (the user
 * is asked about it), and responses whose content type is other than expected or missing.
 */
package hu.lanroro.authenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebView;
import android.widget.EditText;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.robolectric.Robolectric;

import stubs.StubServers;

public class WebActivityTest extends AppTest {

    /** Types the URL in MainActivity, presses open and starts WebActivity as asked. */
    private static WebActivity open(String url) throws Exception {
        storeCertificate(true);
        MainActivity main = startMain();
        ((EditText) main.findViewById(R.id.url)).setText(url);
        main.findViewById(R.id.open).performClick();
        return Robolectric.buildActivity(WebActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    private static String loadedPage(WebActivity web) throws Exception {
        // The activity is expected to load a local file rather than the remote URL, because the
        // path is read straight from disk.
        String url = await(() -> shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());
        return new String(Files.readAllBytes(Paths.get(Uri.parse(url).getPath())), "UTF-8");
    }

    @Test
    public void opensThePageWithTheClientCertificate() throws Exception {
        WebActivity web = open("https://localhost:" + StubServers.httpsPort + "/");
        assertTrue(loadedPage(web).contains("CN=Test User"));
    }

    @Test
    public void revokedServerCertificateFails() throws Exception {
        // Revoked serials live in a shared static set, cleared in finally so that later tests get
        // GOOD OCSP answers again.
        StubServers.revoked.add(StubServers.serverCert.getSerialNumber());
        try {
            WebActivity web = open("https://localhost:" + StubServers.httpsPort + "/");
            assertEquals(string(R.string.error_ssl_failed), answerAlert());
            assertTrue(web.isFinishing());
        } finally {
            StubServers.revoked.clear();
        }
    }

    @Test
    public void unknownStatusIsAskedAndAccepted() throws Exception {
        // This port's server certificate names no OCSP responder, so its status cannot be checked.
        // After the question is answered the page must still load.
        WebActivity web = open("https://localhost:" + StubServers.httpsNoResponderPort + "/");
        assertEquals(string(R.string.question_use_not_verified_certificate), answerAlert());
        assertTrue(loadedPage(web).contains("CN=Test User"));
    }

    @Test
    public void otherOrMissingContentTypeIsRefused() throws Exception {
        // The stub answers /file with application/octet-stream and sends /bare with no content
        // type set; both must end in the unknown error.
        for (String path : new String[] {"/file", "/bare"}) {
            open("https://localhost:" + StubServers.httpsPort + path);
            assertEquals(string(R.string.error_unknown), answerAlert());
        }
    }
}
