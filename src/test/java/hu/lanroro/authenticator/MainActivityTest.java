/*
 * Checks what MainActivity shows at start. A stored certificate must be listed with no alert, and
 * a certstore.p12 in the files dir that does not parse must give the keystore load error.
 */
package hu.lanroro.authenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class MainActivityTest extends AppTest {

    @Test
    public void startListsTheEnrolledCertificate() throws Exception {
        storeCertificate(true);
        ListView list = startMain().findViewById(R.id.certificates);
        assertEquals(null, alert());
        assertEquals(1, list.getAdapter().getCount());
        assertTrue(list.getAdapter().getItem(0).toString().contains("CN=Test User"));
    }

    @Test
    public void damagedCertificateStoreIsReported() throws Exception {
        // The bytes are written before the activity starts, so its first load meets a file of that
        // name that is not PKCS12, instead of finding no store at all.
        try (FileOutputStream out = new FileOutputStream(
                new File(RuntimeEnvironment.getApplication().getFilesDir(), "certstore.p12"))) {
            out.write("damaged".getBytes());
        }
        startMain();
        assertEquals(string(R.string.error_failed_to_load_keystore), alert());
    }
}
