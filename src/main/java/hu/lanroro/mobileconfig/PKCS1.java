/*
 * Marks certificates that come from pkcs1 payloads; CertificatePayload does all the parsing.
 */
package hu.lanroro.mobileconfig;

import com.dd.plist.NSDictionary;

/** A com.apple.security.pkcs1 payload: an intermediate certificate. */
public class PKCS1 extends CertificatePayload {

    PKCS1(NSDictionary payload) throws Exception {
        super(payload);
    }
}
