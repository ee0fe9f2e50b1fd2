/*
 * Base of the certificate payload types: the constructor decodes the payload's PayloadContent
 * bytes into an X.509 certificate once, and subclasses add only their type.
 */
package hu.lanroro.mobileconfig;

import com.dd.plist.NSData;
import com.dd.plist.NSDictionary;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/** A payload whose PayloadContent is a DER encoded certificate. */
public abstract class CertificatePayload {

    private final X509Certificate certificate;

    CertificatePayload(NSDictionary payload) throws Exception {
        // A missing or non-data PayloadContent throws, which fails Configuration.parse for the
        // whole profile.
        byte[] der = ((NSData) payload.objectForKey("PayloadContent")).bytes();
        certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(der));
    }

    public X509Certificate getCertificate() {
        return certificate;
    }
}
