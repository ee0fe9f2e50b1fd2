/*
 * Downloads one HTTPS page using a client certificate and saves it as a temporary HTML file for a
 * WebActivity to show. On the background thread, doInBackground first deletes old saved pages. It
 * then builds an Apache HttpClient whose https scheme uses the alias's key store, the trust store
 * and a hostname verifier that adds a certificate status check, fetches the URL and copies a text
 * body into a new file. The verifier may block that thread on a question to the user through
 * getAnswer. The file, or an error code, then reaches callback on the UI thread, which either
 * loads the page or closes the activity.
 */
package hu.lanroro.authenticator;

import android.net.Uri;

import hu.lanroro.authenticator.util.CertificateUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.util.Date;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.security.cert.X509Certificate;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConnectToHttpsUrlTask extends ForegroundAsyncTask<WebActivity, String, File> {

    private static final Logger LOGGER = LoggerFactory.getLogger(ConnectToHttpsUrlTask.class);

    private static final String TMP_FILE_NAME_PREFIX = "page-";

    private static final String TMP_FILE_NAME_EXT = "html";

    public ConnectToHttpsUrlTask(WebActivity activity, String url, String alias) {
        super(activity);
        this.url = url;
        this.alias = alias;
        if (url == null || url.length() == 0) {
            throw new IllegalArgumentException("URL should not be null or empty");
        }
        if (alias == null || alias.length() == 0) {
            throw new IllegalArgumentException("alias should not be null or empty");
        }
        if (activity == null) {
            throw new IllegalArgumentException("activity should not be null");
        }
    }

    private final String url;
    private final String alias;

    /**
     * Names the file after the current time in milliseconds, so a time of 12345 gives
     * page-12345.html in the app temp directory.
     */
    private File getTmpFile() {
        return new File(MainApplication.APP_TMP_DIR, TMP_FILE_NAME_PREFIX + new Date().getTime() + "."
                + TMP_FILE_NAME_EXT);
    }

    @Override
    protected AsyncTaskResult<File> doInBackground(String... params) {
        // Runs first so that pages saved by earlier runs don't pile up beside the one saved now.
        this.cleanupTmpDirectory();
        HttpClient httpClient = new DefaultHttpClient();
        InputStream is = null;
        FileOutputStream fos = null;

        KeyStoreManager km = KeyStoreManager.getInstance();

        KeyStore keyStore;
        try {
            // A failure here returns before any request is made.
            keyStore = km.getKeyStore(alias);
        } catch (Exception e) {
            return new AsyncTaskResult<File>("Failed to open key store", e, R.string.error_failed_to_load_cert);
        }

        HttpEntity httpEntity;
        try {
            KeyStore trustStore = KeyStoreManager.getInstance().getTrustStore();

            // The master password unlocks the client key in keyStore, and trustStore decides which
            // server certificates the handshake accepts.
            SSLSocketFactory socketFactory =
                    new SSLSocketFactory(keyStore, new String(km.getMasterPassword()), trustStore);
            // The factory's own verifier becomes the delegate, so normal hostname matching still
            // runs before the extra status check.
            X509HostnameVerifier oldVerifier = socketFactory.getHostnameVerifier();
            socketFactory.setHostnameVerifier(new CustomHostnameVerifier(oldVerifier));

            Scheme httpsScheme = new Scheme("https", socketFactory, 443);
            httpClient.getConnectionManager().getSchemeRegistry().register(httpsScheme);

            CookieStore cookieStore = new BasicCookieStore();
            HttpContext httpContext = new BasicHttpContext();
            httpContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);

            HttpResponse httpResponse = httpClient.execute(new HttpGet(url), httpContext);

            // Any status other than 200, such as 404, is thrown here so that the generic catch
            // below reports error_unknown.
            if (httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                throw new Exception("Failed to connect");
            }

            httpEntity = httpResponse.getEntity();

        } catch (SSLException e) {
            // SSLException is caught before Exception so that handshake and verifier rejections
            // show error_ssl_failed; each early return shuts the client down itself.
            LOGGER.error("SSL error!", e);
            httpClient.getConnectionManager().shutdown();
            return new AsyncTaskResult<File>("Failed to connect", e, R.string.error_ssl_failed);
        } catch (Exception e) {
            LOGGER.error("Connection failed", e);
            httpClient.getConnectionManager().shutdown();
            return new AsyncTaskResult<File>("Failed to connect", e, R.string.error_unknown);
        }

        // The prefix tests below accept parameters such as "text/html; charset=UTF-8".
        String contentType = httpEntity.getContentType() == null ? "" : httpEntity.getContentType().getValue();

        // Only text/html and text/plain bodies are saved; any other or missing type is reported
        // without an exception.
        if (contentType.startsWith("text/html") || contentType.startsWith("text/plain")) {
            try {
                is = httpEntity.getContent();

                File destination = getTmpFile();

                fos = new FileOutputStream(destination);

                // Copies in 1024-byte chunks until read returns -1 at the end of the stream.
                byte[] data = new byte[1024];
                int len;
                while ((len = is.read(data)) > 0) {
                    fos.write(data, 0, len);
                }
                fos.flush();

                return new AsyncTaskResult<File>(destination);
            } catch (Exception e) {
                return new AsyncTaskResult<File>("Failed to save file", e, R.string.error_unknown);
            } finally {
                // This runs even after the return above, closing both streams before the client is
                // shut down.
                IOUtils.closeQuietly(fos);
                IOUtils.closeQuietly(is);

                httpClient.getConnectionManager().shutdown();
            }
        } else {
            LOGGER.error("Unknown content type: " + contentType);
            httpClient.getConnectionManager().shutdown();
            // Only a display code is set, so the base class shows the error_unknown text and
            // callback then gets a null result and closes the activity.
            return new AsyncTaskResult<File>(R.string.error_unknown);
        }
    }

    /**
     * Wraps the factory's verifier: the session and socket checks add verifyCertificateStatus
     * after the delegate passes, while the certificate and name checks only delegate.
     */
    private class CustomHostnameVerifier implements X509HostnameVerifier {

        final X509HostnameVerifier delegate;

        public CustomHostnameVerifier(X509HostnameVerifier delegate) {
            this.delegate = delegate;
        }

        /**
         * Passes chain entries 1 and 0 to CertificateUtil.verify. A true or false result is final,
         * any exception (a chain shorter than two included) gives false, and null falls through to
         * asking the user, which blocks the handshake thread until they answer or the task is
         * cancelled.
         */
        private boolean verifyCertificateStatus(SSLSession session) {
            try {
                X509Certificate[] certChain = session.getPeerCertificateChain();

                LOGGER.info("Cert chain length: {}", certChain.length);

                Boolean result =
                        CertificateUtil.verify(
                                CertificateUtil.convertX509Cert(certChain[1]),
                                CertificateUtil.convertX509Cert(certChain[0])
                                );

                if (result != null) {
                    return result;
                }
            } catch (Exception e) {
                LOGGER.warn("Certificate verification failed", e);
                return false;
            }

            // Status unknown: let the user decide whether to accept the certificate
            return getAnswer(activity.getString(R.string.question_use_not_verified_certificate));

        }

        @Override
        public boolean verify(String hostname, SSLSession session) {
            LOGGER.debug("Verify host:" + hostname + " by session");
            // Stopping here means the user is never asked about a host whose name doesn't match.
            if (!delegate.verify(hostname, session)) {
                LOGGER.info("Delegate cerification failed");
                return false;
            }

            return verifyCertificateStatus(session);
        }

        @Override
        public void verify(String hostname, SSLSocket ssl) throws IOException {
            LOGGER.debug("Verify host:" + hostname + " by socket");
            // The delegate throws SSLException on a mismatch, which skips the status check.
            delegate.verify(hostname, ssl);
            if (!verifyCertificateStatus(ssl.getSession())) {
                throw new SSLException("SSLSocket verification failed");
            }
        }

        /**
         * This overload and the next skip the status check, because they get no session to read a
         * chain from.
         */
        @Override
        public void verify(String hostname, java.security.cert.X509Certificate cert) throws SSLException {
            LOGGER.debug("Verify host:" + hostname + " by cert");
            delegate.verify(hostname, cert);
        }

        @Override
        public void verify(String hostname, String[] cns, String[] subjectAlts) throws SSLException {
            LOGGER.debug("Verify host:" + hostname + " by cns and subjectAlts");
            delegate.verify(hostname, cns, subjectAlts);
        }

    }

    @Override
    protected void callback(AsyncTaskResult<File> resultWrapper) {
        // A cancelled task, a missing wrapper or a result with no file closes the activity instead
        // of loading a page.
        if (!this.isCancelled() && resultWrapper != null && resultWrapper.getResult() != null) {
            activity.loadPage(Uri.fromFile(resultWrapper.getResult()).toString());
        } else {
            activity.finish();
        }
    }

    private void cleanupTmpDirectory() {
        File tmpDir = new File(MainApplication.APP_TMP_DIR);
        File[] files = tmpDir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                // String.matches must fit the whole name, so page-12345.html is deleted but
                // page-12345.html.bak is kept; the dot before the extension is escaped.
                return filename.matches(TMP_FILE_NAME_PREFIX + ".*\\." + TMP_FILE_NAME_EXT);
            }
        });

        for (File file : files) {
            // A failed delete is only logged, and the loop goes on with the remaining files.
            boolean result = file.delete();
            LOGGER.info("Delete file: " + file + "  success:" + result);
        }

    }

}
