/*
 * Tests the sign button of MainActivity against the /sign exchange of StubServers: the URL is
 * typed, the button clicked and the result alert read. A success is proven by the stub's shared
 * verifiedSignatures counter rising by exactly one and by the URL field being cleared. A
 * certificate that the CA did not issue gets the unknown error, with the counter unchanged.
 */
package hu.lanroro.authenticator;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import java.net.URLEncoder;

import org.junit.Test;

import stubs.StubServers;

public class SignerTaskTest extends AppTest {

    private static final String SIGN_URL = "https://localhost:%d/sign";

    private static String sign(MainActivity main, String url) throws Exception {
        ((EditText) main.findViewById(R.id.url)).setText(url);
        main.findViewById(R.id.sign).performClick();
        return answerAlert();
    }

    @Test
    public void signsTheChallengeFromAPlainAndAWrappedUrl() throws Exception {
        storeCertificate(true);
        MainActivity main = startMain();
        String url = String.format(SIGN_URL, StubServers.httpsPort);
        // The second form URL-encodes the real address into the url query parameter of another
        // page, and both forms must reach the same /sign endpoint.
        for (String typed : new String[] {url, "https://portal.example/login?url=" + URLEncoder.encode(url, "UTF-8")}) {
            // The counter is static and counts across tests, so each check compares it with its
            // own value just before the click.
            int verified = StubServers.verifiedSignatures.get();
            assertEquals(string(R.string.msg_completed_succesfully), sign(main, typed));
            assertEquals(verified + 1, StubServers.verifiedSignatures.get());
            assertEquals("", ((EditText) main.findViewById(R.id.url)).getText().toString());
        }
    }

    @Test
    public void certificateThatTheCaDidNotIssueIsRefused() throws Exception {
        storeCertificate(false);
        int verified = StubServers.verifiedSignatures.get();
        assertEquals(string(R.string.error_unknown), sign(startMain(), String.format(SIGN_URL, StubServers.httpsPort)));
        // No second alert may follow the error.
        assertEquals(null, alert());
        assertEquals(verified, StubServers.verifiedSignatures.get());
    }
}
