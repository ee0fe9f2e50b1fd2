/*
 * Main screen. onCreate takes the intent's data string as the URL and reads the finishOnReady
 * extra, wires three buttons and starts InitializerTask; callbackInitialized fills the certificate
 * list. List rows map to the aliases field, so getSelectedAlias turns the checked row into the
 * alias that SignerTask or WebActivity receives. A successful enrolment reported to
 * onActivityResult refills the list. clearUrl and isFinishOnReady are public for code outside this
 * class.
 */
package hu.lanroro.authenticator;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lists the enrolled certificates; the chosen one signs a server's challenge or opens a page, and
 * a new one is enrolled by SCEP.
 */
public class MainActivity extends Activity {
    private static final Logger LOGGER = LoggerFactory.getLogger(MainActivity.class);
    private static final int REQUEST_NEW_CERTIFICATE = 1;

    /**
     * Runs parallel to the list rows: index i holds the alias whose subject is shown in row i.
     */
    private final List<String> aliases = new ArrayList<String>();
    private EditText url;
    private ListView certificates;
    private boolean finishOnReady;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        url = findViewById(R.id.url);
        certificates = findViewById(R.id.certificates);
        if (getIntent().getDataString() != null) {
            url.setText(getIntent().getDataString());
        }
        // Only the exact value "yes" turns this on; null or any other value leaves it false.
        finishOnReady = "yes".equals(getIntent().getStringExtra("finishOnReady"));

        findViewById(R.id.sign).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new SignerTask(MainActivity.this, getSelectedAlias()).execute(url.getText().toString());
            }
        });
        findViewById(R.id.open).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, WebActivity.class);
                intent.setData(Uri.parse(url.getText().toString()));
                intent.putExtra("alias", getSelectedAlias());
                // The raw extra is passed on unchanged, including null.
                intent.putExtra("finishOnReady", getIntent().getStringExtra("finishOnReady"));
                startActivity(intent);
            }
        });
        findViewById(R.id.new_certificate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(MainActivity.this, ActivityCreatePKCS12File.class),
                        REQUEST_NEW_CERTIFICATE);
            }
        });

        new InitializerTask(this).execute();
    }

    private String getSelectedAlias() {
        int position = certificates.getCheckedItemPosition();
        // Null when no row is checked, for example when the store is empty; the started task or
        // activity then gets a null alias.
        return position == ListView.INVALID_POSITION ? null : aliases.get(position);
    }

    /** Fills the list with the certificate store's certificates, the first one chosen. */
    void callbackInitialized() {
        // Cleared first, so a refill after an enrolment does not duplicate entries.
        aliases.clear();
        List<String> subjects = new ArrayList<String>();
        try {
            KeyStore certStore = KeyStoreManager.getInstance().getCertStore();
            for (String alias : Collections.list(certStore.aliases())) {
                // The certificate is fetched and cast before either list grows, so a failing entry
                // leaves aliases and subjects the same length.
                X509Certificate cert = (X509Certificate) certStore.getCertificate(alias);
                aliases.add(alias);
                subjects.add(cert.getSubjectX500Principal().getName());
            }
        } catch (Exception e) {
            LOGGER.error("Failed to list the certificates", e);
            AlertDialogHelper.show(this, R.string.error_failed_to_load_keystore, null);
        }
        // Reached after a failure too, so the list always gets an adapter, showing whatever rows
        // loaded before the error.
        certificates.setAdapter(new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_single_choice, subjects));
        if (!subjects.isEmpty()) {
            // Checks the first row, so a selection exists whenever there is any certificate.
            certificates.setItemChecked(0, true);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed enrolment leaves the list unchanged.
        if (requestCode == REQUEST_NEW_CERTIFICATE && resultCode == RESULT_OK) {
            callbackInitialized();
        }
    }

    public void clearUrl() {
        url.setText("");
    }

    public boolean isFinishOnReady() {
        return finishOnReady;
    }
}
