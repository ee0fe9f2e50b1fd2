/*
 * Tests enrolment through ActivityCreatePKCS12File against the local StubServers CA. Each test
 * goes through enrol, which waits for the profile to load, types the challenge only if loading
 * worked, then reads the alert that ends the activity. The profile comes either from an intent
 * with no data, the default profile, or from a file written to the cache dir and opened with
 * ACTION_VIEW. After each run the shared certificate store is counted: a success adds a
 * certificate that the stub CA signed, and any refusal must leave the store empty. The clock test
 * changes the static StubServers.timeOffset and puts it back in finally, so later tests see the
 * normal time.
 */
package hu.lanroro.authenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Collections;

import org.bouncycastle.asn1.x500.X500Name;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubs.StubServers;

public class EnrolTest extends AppTest {

    /** Loads the profile, types the challenge when the profile loads, and gives the alert that ends it. */
    private static String enrol(Intent intent, String challenge) throws Exception {
        ActivityCreatePKCS12File activity =
                Robolectric.buildActivity(ActivityCreatePKCS12File.class, intent).setup().get();
        // The wait ends in either of two ways. An enabled create button means the profile loaded
        // and the activity is ready for the challenge. An alert means loading failed before any
        // input was asked for, as in the refused-profile test.
        await(() -> activity.findViewById(R.id.create).isEnabled() || alert() != null);
        // Only a loaded profile gets the challenge and the click; when an alert came first, that
        // alert is itself the result.
        if (alert() == null) {
            ((EditText) activity.findViewById(R.id.challenge)).setText(challenge);
            activity.findViewById(R.id.create).performClick();
        }
        // Success and failure both end in an alert, and in both cases the activity must be
        // finishing once it has been answered.
        String message = answerAlert();
        assertTrue(activity.isFinishing());
        return message;
    }

    private static File profileFile(byte[] profile) throws Exception {
        // The file name is fixed, so each call overwrites the previous profile in the cache dir.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "profile.mobileconfig");
        Files.write(file.toPath(), profile);
        return file;
    }

    private static Intent view(File file) {
        // This is an explicit component intent carrying a file Uri as its data, so the activity
        // reads this profile instead of the default one it uses when no data is given.
        return new Intent(Intent.ACTION_VIEW, Uri.fromFile(file), RuntimeEnvironment.getApplication(),
                ActivityCreatePKCS12File.class);
    }

    @Test
    public void enrolsFromTheDefaultProfileAndFromASignedFile() throws Exception {
        MainActivity main = startMain();
        main.findViewById(R.id.new_certificate).performClick();
        // The button only asks for the enrolment activity to start for a result. Robolectric does
        // not launch it, so the intent is taken from the shadow and run by hand through enrol.
        Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(string(R.string.msg_scep_keypair_created), enrol(started, "secret"));
        // The list is checked only after RESULT_OK has been delivered back to MainActivity for
        // that same intent.
        shadowOf(main).receiveResult(started, Activity.RESULT_OK, null);
        ListView list = main.findViewById(R.id.certificates);
        assertEquals(1, list.getAdapter().getCount());
        assertTrue(list.getAdapter().getItem(0).toString().contains("CN=Test User"));

        // A second enrolment, this time from a file that the CA signed, must add a second entry,
        // so the store then holds 2.
        assertEquals(string(R.string.msg_scep_keypair_created),
                enrol(view(profileFile(StubServers.profile(true))), "secret"));
        KeyStoreManager manager = KeyStoreManager.getInstance();
        KeyStore certStore = manager.getCertStore();
        assertEquals(2, certStore.size());
        // Each alias must hold a certificate that the stub CA signed, since verify throws
        // otherwise. It must also hold a private key that opens with the master password in its
        // own key store.
        for (String alias : Collections.list(certStore.aliases())) {
            ((X509Certificate) certStore.getCertificate(alias)).verify(StubServers.caCert.getPublicKey());
            assertNotNull(manager.getKeyStore(alias).getKey(alias, manager.getMasterPassword()));
        }
    }

    @Test
    public void wrongChallengeIsRefused() throws Exception {
        // With no data the default profile is used. The stub CA accepts only the challenge in
        // StubServers.challenge, which is "secret" unless set otherwise, so "wrong" fails the SCEP
        // request.
        assertEquals(string(R.string.error_scep_request_failed),
                enrol(new Intent(RuntimeEnvironment.getApplication(), ActivityCreatePKCS12File.class), "wrong"));
        assertEquals(0, KeyStoreManager.getInstance().getCertStore().size());
    }

    @Test
    public void clockOutOfSyncStopsTheEnrolment() throws Exception {
        // This adds 120 seconds to the epoch that the stub time service returns, which is far
        // enough off for the activity to stop with the clock error.
        StubServers.timeOffset = 120;
        try {
            assertEquals(string(R.string.error_clock_out_of_sync),
                    enrol(new Intent(RuntimeEnvironment.getApplication(), ActivityCreatePKCS12File.class), "secret"));
        } finally {
            // The field is static and shared by every later test, so it is reset even when the
            // assertion fails.
            StubServers.timeOffset = 0;
        }
    }

    @Test
    public void alteredUnsignedOrUntrustedProfileIsRefused() throws Exception {
        // ISO-8859-1 maps each byte to one char and back, so the CMS bytes survive the round trip
        // except for the replaced name. The encapsulated XML is stored as plain text, so the name
        // is found, and the signature then no longer matches the content.
        byte[] altered = new String(StubServers.profile(true), "ISO-8859-1").replace("Test User", "Evil User")
                .getBytes("ISO-8859-1");
        KeyPair pair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        // The certificate is signed with its own key, so its chain never reaches the stub CA.
        X509Certificate selfSigned = StubServers.issue(pair.getPrivate(), new X500Name("CN=Other"), pair.getPublic(), null);
        // The three cases are: signed but then altered, unsigned, and signed by a certificate the
        // app has no reason to trust.
        for (byte[] profile : new byte[][] {altered, StubServers.profile(false),
                StubServers.profile(pair.getPrivate(), selfSigned)}) {
            assertEquals(string(R.string.error_failed_to_load_mobilconfig), enrol(view(profileFile(profile)), "secret"));
        }
        // None of the refused loads may leave a certificate behind.
        assertEquals(0, KeyStoreManager.getInstance().getCertStore().size());
    }
}
