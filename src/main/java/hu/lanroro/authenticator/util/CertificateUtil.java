/*
 * Certificate helpers. validateCertPath checks a single certificate against the bundled trust
 * store. verify asks the OCSP responder that getOcspUrl finds in the certificate for its status.
 * Two converters turn a javax certificate into a java.security one, and a certificate into PEM
 * text. validateCertPath turns every failure into false, while verify passes network and parsing
 * exceptions to its caller.
 */
package hu.lanroro.authenticator.util;

import hu.lanroro.authenticator.KeyStoreManager;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.cert.CertPathValidator;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongycastle.asn1.x509.AccessDescription;
import org.spongycastle.asn1.x509.AuthorityInformationAccess;
import org.spongycastle.asn1.x509.Extension;
import org.spongycastle.asn1.x509.GeneralName;
import org.spongycastle.cert.jcajce.JcaX509CertificateHolder;
import org.spongycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.spongycastle.cert.ocsp.BasicOCSPResp;
import org.spongycastle.cert.ocsp.CertificateID;
import org.spongycastle.cert.ocsp.CertificateStatus;
import org.spongycastle.cert.ocsp.OCSPReqBuilder;
import org.spongycastle.cert.ocsp.OCSPResp;
import org.spongycastle.cert.ocsp.RevokedStatus;
import org.spongycastle.cert.ocsp.SingleResp;
import org.spongycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.spongycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

public class CertificateUtil {
    private static final Logger LOGGER = LoggerFactory.getLogger(CertificateUtil.class);

    /** PKIX validation, without revocation check, against the trust store's roots at the date (now when null). */
    public static boolean validateCertPath(X509Certificate cert, Date date) {
        try {
            // Every trusted certificate entry of the trust store becomes an anchor. The path holds
            // only the certificate itself, so it must be issued directly by one of them.
            PKIXParameters parameters = new PKIXParameters(KeyStoreManager.getInstance().getTrustStore());
            parameters.setRevocationEnabled(false);
            // A null date means the current time.
            parameters.setDate(date);
            CertPathValidator.getInstance("PKIX").validate(CertificateFactory.getInstance("X.509")
                    .generateCertPath(Collections.singletonList(cert)), parameters);
            return true;
        } catch (Exception e) {
            LOGGER.warn("Certificate path validation failed", e);
            return false;
        }
    }

    /**
     * The certificate's status by OCSP at the responder that its Authority Information Access
     * names, the response checked with the issuer's key: TRUE good, FALSE revoked or a response
     * that does not verify, null when no responder is named or the status is unknown.
     */
    public static Boolean verify(X509Certificate issuer, X509Certificate cert) throws Exception {
        String responder = getOcspUrl(cert);
        if (responder == null) {
            LOGGER.info("No OCSP responder in the certificate");
            return null;
        }
        // The ID holds SHA-1 hashes of the issuer's name and key plus the serial number; the same
        // object is later matched against the response entries.
        CertificateID id = new CertificateID(new JcaDigestCalculatorProviderBuilder().build()
                .get(CertificateID.HASH_SHA1), new JcaX509CertificateHolder(issuer), cert.getSerialNumber());
        byte[] request = new OCSPReqBuilder().addRequest(id).build().getEncoded();

        HttpURLConnection connection = (HttpURLConnection) new URL(responder).openConnection();
        // Enabling output makes this a POST with the DER request as its body.
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/ocsp-request");
        OutputStream out = connection.getOutputStream();
        out.write(request);
        out.close();
        // An HTTP error status makes this throw, so the caller gets an exception rather than a
        // status.
        InputStream in = connection.getInputStream();
        OCSPResp response;
        try {
            response = new OCSPResp(in);
        } finally {
            IOUtils.closeQuietly(in);
        }
        // The response object is null when the responder's status is not successful, and that case
        // is treated below as a response that does not verify.
        BasicOCSPResp basic = (BasicOCSPResp) response.getResponseObject();
        // Only a signature by the issuer's own key verifies; a response signed with any other key
        // gives FALSE.
        if (basic == null || !basic.isSignatureValid(new JcaContentVerifierProviderBuilder().build(issuer.getPublicKey()))) {
            LOGGER.warn("OCSP response does not verify, status {}", response.getStatus());
            return Boolean.FALSE;
        }
        for (SingleResp single : basic.getResponses()) {
            // Entries for other certificates are skipped; if none matches, the result is null.
            if (id.equals(single.getCertID())) {
                Object status = single.getCertStatus();
                LOGGER.info("OCSP status of {}: {}", cert.getSerialNumber(), status);
                if (status == CertificateStatus.GOOD) {
                    return Boolean.TRUE;
                }
                // An unknown status gives null.
                return status instanceof RevokedStatus ? Boolean.FALSE : null;
            }
        }
        return null;
    }

    private static String getOcspUrl(X509Certificate cert) throws Exception {
        // The value is the DER OCTET STRING that wraps the extension, which parseExtensionValue
        // unwraps.
        byte[] extension = cert.getExtensionValue(Extension.authorityInfoAccess.getId());
        if (extension == null) {
            return null;
        }
        AuthorityInformationAccess aia =
                AuthorityInformationAccess.getInstance(JcaX509ExtensionUtils.parseExtensionValue(extension));
        for (AccessDescription description : aia.getAccessDescriptions()) {
            // The first OCSP entry given as a URI wins; other name forms are skipped.
            if (AccessDescription.id_ad_ocsp.equals(description.getAccessMethod())
                    && description.getAccessLocation().getTagNo() == GeneralName.uniformResourceIdentifier) {
                return description.getAccessLocation().getName().toString();
            }
        }
        return null;
    }

    public static X509Certificate convertX509Cert(javax.security.cert.X509Certificate cert) throws Exception {
        // Re-parses the DER encoding to move between the two certificate APIs.
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(cert.getEncoded()));
    }

    public static String convertToPem(X509Certificate cert) throws Exception {
        // Lines are 64 characters, each followed by a newline including the last, so the END line
        // starts on its own line. For example, a 1000 byte certificate gives 1336 characters: 20
        // full lines and one of 56.
        return "-----BEGIN CERTIFICATE-----\n" + new Base64(64, "\n".getBytes()).encodeToString(cert.getEncoded())
                + "-----END CERTIFICATE-----\n";
    }
}
