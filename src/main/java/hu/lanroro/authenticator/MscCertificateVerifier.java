/*
 * jscep calls verify with the CA certificate it received. An exact match among the profile's roots
 * is accepted at once. Otherwise it tries to build a PKIX path from the CA certificate through the
 * given intermediates to one of the roots. Any build failure is logged and rejects the CA.
 */
package hu.lanroro.authenticator;

import java.security.cert.CertPathBuilder;
import java.security.cert.CertStore;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jscep.client.verification.CertificateVerifier;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Accepts the SCEP CA's certificate when it is one of the profile's roots or chains to one of them. */
public class MscCertificateVerifier implements CertificateVerifier {
    private static final Logger LOGGER = LoggerFactory.getLogger(MscCertificateVerifier.class);

    private final List<X509Certificate> roots;
    private final List<X509Certificate> intermediates;

    public MscCertificateVerifier(List<X509Certificate> roots, List<X509Certificate> intermediates) {
        this.roots = roots;
        this.intermediates = intermediates;
    }

    @Override
    public boolean verify(X509Certificate caCert) {
        // Matches by certificate equality, so a root that is itself the CA needs no path building.
        if (roots.contains(caCert)) {
            return true;
        }
        try {
            Set<TrustAnchor> anchors = new HashSet<TrustAnchor>();
            for (X509Certificate root : roots) {
                anchors.add(new TrustAnchor(root, null));
            }
            X509CertSelector target = new X509CertSelector();
            target.setCertificate(caCert);
            // An empty roots list makes this constructor throw, which ends in the catch and
            // rejects the CA.
            PKIXBuilderParameters parameters = new PKIXBuilderParameters(anchors, target);
            // Revocation is not checked, so building needs no CRL or OCSP access.
            parameters.setRevocationEnabled(false);
            List<X509Certificate> certificates = new ArrayList<X509Certificate>(intermediates);
            // The target must sit in a store for the builder to find it; the intermediates bridge
            // the gap between it and a root.
            certificates.add(caCert);
            parameters.addCertStore(CertStore.getInstance("Collection",
                    new CollectionCertStoreParameters(certificates)));
            CertPathBuilder.getInstance("PKIX").build(parameters);
            return true;
        } catch (Exception e) {
            LOGGER.warn("SCEP CA certificate does not chain to the profile's roots", e);
            return false;
        }
    }
}
