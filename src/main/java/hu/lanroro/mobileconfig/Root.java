/*
 * Marks certificates that come from root payloads; CertificatePayload does all the parsing.
 */
package hu.lanroro.mobileconfig;

import com.dd.plist.NSDictionary;

/** A com.apple.security.root payload: a trusted root certificate. */
public class Root extends CertificatePayload {

    Root(NSDictionary payload) throws Exception {
        super(payload);
    }
}
