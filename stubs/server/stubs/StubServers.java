/*
 * Stand-in for the servers that the app talks to, on localhost, for the tests and for runs by
 * hand: the time service and the profile host (reached through the http.proxyHost setting, by
 * path), a SCEP CA on jscep's ScepServlet, an OCSP responder, and an HTTPS site with the signing
 * exchange. The CA is the test PKI in stubs/ca.p12.
 */
package stubs;

import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPRespBuilder;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.bouncycastle.cert.ocsp.Req;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.jcajce.JcaBasicOCSPRespBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.jscep.server.ScepServlet;
import org.jscep.transaction.FailInfo;
import org.jscep.transaction.OperationFailureException;
import org.jscep.transaction.TransactionId;
import org.jscep.transport.response.Capability;

public class StubServers {
    private static final char[] PASSWORD = "changeit".toCharArray();

    /** Settings: seconds added to the time service's answer, the SCEP challenge, revoked serials. */
    public static volatile long timeOffset = Long.getLong("stubs.timeOffset", 0);
    public static volatile String challenge = System.getProperty("stubs.challenge", "secret");
    public static final Set<BigInteger> revoked = ConcurrentHashMap.newKeySet();
    public static final AtomicInteger verifiedSignatures = new AtomicInteger();

    public static int httpPort, httpsPort, httpsNoResponderPort;
    public static X509Certificate caCert, serverCert;
    private static PrivateKey caKey;
    private static Server server;

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("http://localhost:" + httpPort + " (proxy for time.vendor.example, static.vendor.example),"
                + " https://localhost:" + httpsPort + "/ and /sign, https://localhost:" + httpsNoResponderPort
                + "/ (no OCSP responder)");
        server.join();
    }

    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        KeyStore ca = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("stubs.ca", "stubs/ca.p12"))) {
            ca.load(in, PASSWORD);
        }
        caCert = (X509Certificate) ca.getCertificate("ca");
        caKey = (PrivateKey) ca.getKey("ca", PASSWORD);
        server = new Server();
        ServerConnector http = new ServerConnector(server);
        http.setHost("localhost");
        server.addConnector(http);
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.addServlet(new ServletHolder(new Scep()), "/scep");
        context.addServlet(new ServletHolder(new Site()), "/*");
        server.setHandler(context);
        server.start();
        httpPort = http.getLocalPort();
        httpsPort = addHttps("http://localhost:" + httpPort + "/ocsp");
        httpsNoResponderPort = addHttps(null);
    }

    /** An HTTPS connector whose server certificate for localhost names the responder, if any. */
    private static int addHttps(String responder) throws Exception {
        KeyPair pair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        X509Certificate cert = issue(null, new X500Name("CN=localhost"), pair.getPublic(), responder);
        if (responder != null) {
            serverCert = cert;
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(null, null);
        keyStore.setKeyEntry("server", pair.getPrivate(), PASSWORD, new X509Certificate[] {cert, caCert});
        KeyStore trustStore = KeyStore.getInstance("PKCS12");
        trustStore.load(null, null);
        trustStore.setCertificateEntry("ca", caCert);
        SslContextFactory.Server ssl = new SslContextFactory.Server();
        ssl.setKeyStore(keyStore);
        ssl.setKeyStorePassword("changeit");
        ssl.setTrustStore(trustStore);
        ssl.setWantClientAuth(true);
        ServerConnector https = new ServerConnector(server, ssl);
        https.setHost("localhost");
        server.addConnector(https);
        https.start();
        return https.getLocalPort();
    }

    /** A certificate for the subject's key signed by the CA (signer null), or self-signed by the signer. */
    public static X509Certificate issue(PrivateKey signer, X500Name subject, PublicKey key, String responder)
            throws Exception {
        X500Name issuer = signer == null ? X500Name.getInstance(caCert.getSubjectX500Principal().getEncoded()) : subject;
        long now = System.currentTimeMillis();
        X509v3CertificateBuilder builder = new X509v3CertificateBuilder(issuer, new BigInteger(64, new SecureRandom()),
                new Date(now - 60000), new Date(now + 365 * 86400000L), subject,
                SubjectPublicKeyInfo.getInstance(key.getEncoded()));
        builder.addExtension(Extension.subjectAlternativeName, false,
                new GeneralNames(new GeneralName(GeneralName.dNSName, "localhost")));
        if (responder != null) {
            builder.addExtension(Extension.authorityInfoAccess, false, new AuthorityInformationAccess(
                    AccessDescription.id_ad_ocsp, new GeneralName(GeneralName.uniformResourceIdentifier, responder)));
        }
        return new JcaX509CertificateConverter().getCertificate(builder.build(signer(signer == null ? caKey : signer)));
    }

    private static ContentSigner signer(PrivateKey key) throws Exception {
        return new JcaContentSignerBuilder("SHA256withRSA").build(key);
    }

    /** The profile: a SCEP payload for this stub's CA and a root payload, CMS-signed by the CA when asked. */
    public static byte[] profile(boolean signed) throws Exception {
        return profile(signed ? caKey : null, caCert);
    }

    /** The profile, CMS-signed by the key with its certificate when a key is given. */
    public static byte[] profile(PrivateKey key, X509Certificate cert) throws Exception {
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<plist version=\"1.0\"><dict>"
                + "<key>PayloadContent</key><array>"
                + "<dict><key>PayloadType</key><string>com.apple.security.scep</string>"
                + "<key>PayloadContent</key><dict><key>URL</key><string>http://localhost:" + httpPort + "/scep</string>"
                + "<key>Subject</key><array><array><array><string>O</string><string>Authenticator Test</string></array>"
                + "</array><array><array><string>CN</string><string>Test User</string></array></array></array>"
                + "<key>Keysize</key><integer>2048</integer><key>RetryDelay</key><integer>1</integer></dict></dict>"
                + "<dict><key>PayloadType</key><string>com.apple.security.root</string><key>PayloadContent</key>"
                + "<data>" + Base64.getEncoder().encodeToString(caCert.getEncoded()) + "</data></dict>"
                + "</array></dict></plist>\n";
        byte[] data = xml.getBytes(StandardCharsets.UTF_8);
        if (key == null) {
            return data;
        }
        CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
        generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(
                new JcaDigestCalculatorProviderBuilder().build()).build(signer(key), cert));
        generator.addCertificates(new JcaCertStore(Collections.singletonList(cert)));
        return generator.generate(new CMSProcessableByteArray(data), true).getEncoded();
    }

    /** The time service, the profile host, the OCSP responder and the HTTPS site, by path. */
    static class Site extends HttpServlet {
        @Override
        protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
            String path = request.getRequestURI();
            try {
                if (path.equals("/epoch")) {
                    response.getWriter().println(System.currentTimeMillis() / 1000 + timeOffset);
                } else if (path.startsWith("/iProfiles/") && path.endsWith(".mobileconfig")) {
                    response.setContentType("application/x-apple-aspen-config");
                    response.getOutputStream().write(profile(!path.endsWith("/unsigned.mobileconfig")));
                } else if (path.equals("/")) {
                    X509Certificate[] client =
                            (X509Certificate[]) request.getAttribute("javax.servlet.request.X509Certificate");
                    if (client == null) {
                        response.sendError(403);
                        return;
                    }
                    response.setContentType("text/html");
                    response.getWriter().println("<html><body>Hello " + client[0].getSubjectX500Principal().getName()
                            + "</body></html>");
                } else if (path.equals("/bare")) {
                    response.getOutputStream().write(new byte[16]);
                } else if (path.equals("/file")) {
                    response.setContentType("application/octet-stream");
                    response.getOutputStream().write(new byte[16]);
                } else {
                    response.sendError(404);
                }
            } catch (Exception e) {
                throw new IOException(e);
            }
        }

        @Override
        protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
            try {
                if (request.getRequestURI().equals("/ocsp")) {
                    response.setContentType("application/ocsp-response");
                    response.getOutputStream().write(ocsp(new OCSPReq(request.getInputStream().readAllBytes())));
                } else if (request.getRequestURI().equals("/sign")) {
                    response.setContentType("application/json");
                    response.getWriter().println(sign(request));
                } else {
                    response.sendError(404);
                }
            } catch (Exception e) {
                throw new IOException(e);
            }
        }

        private static byte[] ocsp(OCSPReq ocspRequest) throws Exception {
            BasicOCSPRespBuilder builder = new JcaBasicOCSPRespBuilder(caCert.getPublicKey(),
                    new JcaDigestCalculatorProviderBuilder().build().get(
                            org.bouncycastle.cert.ocsp.CertificateID.HASH_SHA1));
            for (Req single : ocspRequest.getRequestList()) {
                builder.addResponse(single.getCertID(), revoked.contains(single.getCertID().getSerialNumber())
                        ? new RevokedStatus(new Date(), CRLReason.keyCompromise) : CertificateStatus.GOOD);
            }
            return new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL, builder.build(signer(caKey),
                    new X509CertificateHolder[] {new JcaX509CertificateHolder(caCert)}, new Date())).getEncoded();
        }

        /** The signing exchange: the certificate, then a random value to sign, then its signature. */
        private static String sign(HttpServletRequest request) throws Exception {
            HttpSession session = request.getSession(true);
            String cer = request.getParameter("cer");
            String signed = request.getParameter("signedhash");
            if (cer != null) {
                X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                        .generateCertificate(new java.io.ByteArrayInputStream(cer.getBytes(StandardCharsets.US_ASCII)));
                try {
                    cert.verify(caCert.getPublicKey());
                } catch (Exception e) {
                    return "{\"res\":1}";
                }
                session.setAttribute("cert", cert);
                return "{\"res\":0,\"url\":\"" + request.getRequestURL() + "\"}";
            }
            X509Certificate cert = (X509Certificate) session.getAttribute("cert");
            if (cert == null) {
                return "{\"res\":1}";
            }
            if (signed == null) {
                byte[] hash = new byte[32];
                new SecureRandom().nextBytes(hash);
                session.setAttribute("hash", hash);
                return "{\"res\":0,\"unsignedhash\":\"" + Base64.getEncoder().encodeToString(hash) + "\"}";
            }
            Signature signature = Signature.getInstance("NONEwithRSA");
            signature.initVerify(cert.getPublicKey());
            signature.update((byte[]) session.getAttribute("hash"));
            if (!signature.verify(Base64.getDecoder().decode(signed))) {
                return "{\"res\":2}";
            }
            verifiedSignatures.incrementAndGet();
            System.out.println("stub: signature verified for " + cert.getSubjectX500Principal().getName());
            return "{\"res\":0}";
        }
    }

    /** The SCEP CA: issues a certificate for the request's subject and key when its challenge is right. */
    static class Scep extends ScepServlet {
        @Override
        protected Set<Capability> doCapabilities(String identifier) {
            return EnumSet.of(Capability.POST_PKI_OPERATION, Capability.SHA_256, Capability.AES);
        }

        @Override
        protected List<X509Certificate> doGetCaCertificate(String identifier) {
            return Collections.singletonList(caCert);
        }

        @Override
        protected List<X509Certificate> getNextCaCertificate(String identifier) {
            return Collections.emptyList();
        }

        @Override
        protected List<X509Certificate> doGetCert(X500Name issuer, BigInteger serial) {
            return Collections.emptyList();
        }

        @Override
        protected List<X509Certificate> doGetCertInitial(X500Name issuer, X500Name subject, TransactionId id) {
            return Collections.emptyList();
        }

        @Override
        protected X509CRL doGetCrl(X500Name issuer, BigInteger serial) {
            return null;
        }

        @Override
        protected List<X509Certificate> doEnrol(PKCS10CertificationRequest csr, X509Certificate sender,
                TransactionId id) throws Exception {
            org.bouncycastle.asn1.pkcs.Attribute[] attributes =
                    csr.getAttributes(PKCSObjectIdentifiers.pkcs_9_at_challengePassword);
            if (attributes.length == 0 || !challenge.equals(
                    ((ASN1String) attributes[0].getAttrValues().getObjectAt(0)).getString())) {
                throw new OperationFailureException(FailInfo.badRequest);
            }
            return Collections.singletonList(
                    issue(null, csr.getSubject(), new JcaPKCS10CertificationRequest(csr).getPublicKey(), null));
        }

        @Override
        protected PrivateKey getRecipientKey() {
            return caKey;
        }

        @Override
        protected X509Certificate getRecipient() {
            return caCert;
        }

        @Override
        protected PrivateKey getSignerKey() {
            return caKey;
        }

        @Override
        protected X509Certificate getSigner() {
            return caCert;
        }

        @Override
        protected X509Certificate[] getSignerCertificateChain() {
            return new X509Certificate[] {caCert};
        }
    }
}
