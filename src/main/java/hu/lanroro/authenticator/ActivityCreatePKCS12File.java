/*
 * Enrolment screen. onCreate wires the create button and starts InitScepActivityTask with the
 * intent's data URI. onCallbackConfigLoaded then keeps the loaded Configuration, shows the first
 * SCEP payload's subject and enables the button. A click starts SCEPCertificateRequestTask with
 * that configuration, the master password from KeyStoreManager and the typed challenge. The time
 * difference is only held here, for other code to set and read.
 */
package hu.lanroro.authenticator;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import hu.lanroro.mobileconfig.Configuration;

/**
 * Enrols a new certificate by SCEP: loads the profile given as intent data (the default profile
 * without one), then requests the certificate with the challenge that the user types.
 */
public class ActivityCreatePKCS12File extends Activity {

    private Configuration configuration;
    /**
     * Null until setTimeDiff is first called, hence the boxed type.
     */
    private Long timeDiff;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_pkcs12_file);
        findViewById(R.id.create).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both the challenge and the configuration field are read at click time, not when
                // the listener is created.
                String challenge = ((EditText) findViewById(R.id.challenge)).getText().toString();
                new SCEPCertificateRequestTask(ActivityCreatePKCS12File.this, configuration,
                        KeyStoreManager.getInstance().getMasterPassword()).execute(challenge);
            }
        });
        new InitScepActivityTask(this).execute(getIntent().getData());
    }

    void onCallbackConfigLoaded(Configuration configuration) {
        // A null configuration closes the screen without enrolling.
        if (configuration == null) {
            finish();
            return;
        }
        this.configuration = configuration;
        ((TextView) findViewById(R.id.subject)).setText(configuration.getSCEPList().get(0).getSubject());
        findViewById(R.id.create).setEnabled(true);
    }

    /** Device time minus server time, in milliseconds, as the clock check measured it. */
    public void setTimeDiff(long timeDiff) {
        this.timeDiff = timeDiff;
    }

    public Long getTimeDiff() {
        return timeDiff;
    }
}
