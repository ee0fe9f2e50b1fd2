/*
 * Checks the device clock against a time service in the background, then loads a mobileconfig,
 * accepts it only when its CMS signature verifies and a signer certificate passes the path check,
 * and parses its signed content into a Configuration. doInBackground calls timeCheck first and
 * stops on its error result; loadConfiguration runs only when timeCheck returns null. The measured
 * clock offset is handed to the activity as a side effect. callback passes the parsed
 * Configuration, or null, to the activity after the base class has handled the result.
 */
package hu.lanroro.authenticator;

import android.net.Uri;

import hu.lanroro.authenticator.util.CertificateUtil;
import hu.lanroro.mobileconfig.Configuration;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.Collection;
import java.util.Date;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongycastle.cert.X509CertificateHolder;
import org.spongycastle.cert.jcajce.JcaX509CertificateConverter;
import org.spongycastle.cms.CMSException;
import org.spongycastle.cms.CMSProcessable;
import org.spongycastle.cms.CMSSignedData;
import org.spongycastle.cms.SignerInformation;
import org.spongycastle.cms.SignerInformationStore;
import org.spongycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.spongycastle.util.Store;

public class InitScepActivityTask extends
        ForegroundAsyncTask<ActivityCreatePKCS12File, Uri, Configuration> {
    private static final Logger LOGGER = LoggerFactory
            .getLogger(InitScepActivityTask.class);
    /**
     * Default mobileconfig location, chosen by MainApplication.TEST and used when the given Uri is
     * null or has an unsupported scheme.
     */
    private static final String SCEP_URL = MainApplication.TEST ? // 
            "http://static.vendor.example/iProfiles/test_signed.mobileconfig"
            : "http://static.vendor.example/iProfiles/prod_signed.mobileconfig";

    // for SCEP time-sync
    private static final String TIME_SERVICE = "http://time.vendor.example/epoch";
    /**
     * Allowed clock offset in either direction, 60 000 ms; an offset of exactly ±60 000 ms still
     * passes because the checks use strict comparisons.
     */
    private static final long TIME_POSITIVE_TRESHOLD_MS = 60 * 1000;
    private static final long TIME_NEGATIVE_TRESHOLD_MS = -TIME_POSITIVE_TRESHOLD_MS;
    /**
     * Longest accepted round trip of the time query; a slower answer is reported as an error
     * rather than used for the offset.
     */
    private static final long TIME_QUERY_MAX_MS = 4000;

    public InitScepActivityTask(ActivityCreatePKCS12File activity) {
        super(activity);
    }

    /**
     * Opens a new stream on every call, so the caller owns it and must close it. content Uris go
     * through the activity's ContentResolver, file Uris through a FileInputStream, and http and
     * https Uris through URLConnection; any other scheme, and a null Uri, fall back to SCEP_URL.
     */
    private InputStream getConfigurationInputStream(Uri data) throws Exception {
        InputStream iStream;
        if (data != null) {
            LOGGER.debug("SCEP: Data: {}", data.toString());
            String scheme = data.getScheme();
            if ("content".equals(scheme)) {
                iStream = activity.getContentResolver().openInputStream(data);
            } else if ("file".equals(scheme)) {
                // Converting to a java.net.URI lets File turn the file Uri into a local path;
                // File(URI) throws IllegalArgumentException for a URI it can't map.
                iStream = new FileInputStream(new File(new URI(data.toString())));
            } else if ("http".equals(scheme) || "https".equals(scheme)) {
                iStream = new URL(data.toString()).openConnection().getInputStream();
            } else {
                // schema not supported
                // -> use default
                LOGGER.debug("SCEP: Using default URL: {}", SCEP_URL);
                iStream = new URL(SCEP_URL).openConnection().getInputStream();
            }
        } else {
            LOGGER.debug("SCEP: Using default URL: {}", SCEP_URL);
            iStream = new URL(SCEP_URL).openConnection().getInputStream();
        }
        return iStream;
    }

    /**
     * Returns null when the clock is within the thresholds and an error result otherwise;
     * doInBackground treats any non-null value as a stop. The server answer is read as a single
     * line holding whole seconds since the epoch.
     */
    private AsyncTaskResult<Configuration> timeCheck() {
        // check server-device time is in sync         
        InputStream iStream = null;
        publishProgressMsg(R.string.progress_timesync_check);
        LOGGER.info("System time: {}", new Date());

        try {
            URL url = new URL(TIME_SERVICE);
            // pre and post bracket the whole request, so the round trip can both be limited and be
            // used to estimate when the server read its clock.
            long pre = System.currentTimeMillis();
            iStream = url.openConnection().getInputStream();
            String timeStr = new BufferedReader(
                    new InputStreamReader(iStream)).readLine();
            long post = System.currentTimeMillis();
            LOGGER.debug("Time query: " + (post - pre));

            // check query-response time is okay (not too slow, maybe offline or bad network?)
            if (post - pre > TIME_QUERY_MAX_MS) {
                // Reached when the round trip exceeds 4000 ms, for example 4001 ms; a round trip
                // of exactly 4000 ms passes.
                return new AsyncTaskResult<Configuration>(
                        "Time query takes too much time: " + (post - pre)
                                + "ms", R.string.error_can_not_check_time_sync);
            }

            // get datetime from service (seconds since epoch)
            long serverTime;
            try {
                // Seconds are scaled to milliseconds. An empty response makes readLine return
                // null, and parseLong then throws NumberFormatException, which is handled here as
                // well.
                serverTime = Long.parseLong(timeStr) * 1000;
            } catch (NumberFormatException e) {
                return new AsyncTaskResult<Configuration>(
                        "Failed to get server time", e,
                        R.string.error_can_not_check_time_sync);
            }
            // the server time is assumed to belong to the middle of the measured query time
            long deviceTime = pre + (post - pre) / 2;
            // Positive means the device is ahead. Example: pre 1 000 000 and post 1 002 000 give
            // deviceTime 1 001 000; a server answer of 1000 s is 1 000 000 ms, so timeDiff is 1000
            // ms, well inside ±60 000 ms.
            long timeDiff = deviceTime - serverTime;
            // Stored before the threshold checks, so the activity receives the offset even when a
            // check then fails.
            activity.setTimeDiff(timeDiff);

            LOGGER.info("Server time: " + serverTime + " Device time: "
                    + deviceTime + " diff:" + timeDiff);

            // check time treshold
            if (timeDiff > TIME_POSITIVE_TRESHOLD_MS) {
                return new AsyncTaskResult<Configuration>(
                        "Time positive treshold reached (device in the future): "
                                + timeDiff + "ms",
                        R.string.error_clock_out_of_sync);
            }

            // check time treshold
            if (timeDiff < TIME_NEGATIVE_TRESHOLD_MS) {
                return new AsyncTaskResult<Configuration>(
                        "Time negative treshold reached (device in the past): "
                                + timeDiff + "ms",
                        R.string.error_clock_out_of_sync);
            }

            // okay
            LOGGER.info("Time sync check: OK");
        } catch (MalformedURLException e) {
            return new AsyncTaskResult<Configuration>(
                    "Invalid time service URL: " + TIME_SERVICE, e,
                    R.string.error_can_not_check_time_sync);
        } catch (IOException e) {
            return new AsyncTaskResult<Configuration>(
                    "Failed to get server time",
                    R.string.error_can_not_check_time_sync);
        } finally {
            // Runs on every return path, including the early error returns; closeQuietly ignores
            // iStream when it is still null because the URL or the connection failed before
            // assignment.
            IOUtils.closeQuietly(iStream);
        }

        // no error
        return null;
    }

    /**
     * Opens the mobileconfig, reads it as CMS SignedData and requires every matched signer
     * certificate to verify its signature. Any exception, including a verification failure or a
     * missing path-check pass, becomes an error result instead of propagating.
     */
    private AsyncTaskResult<Configuration> loadConfiguration(Uri data) {
        // check signature
        InputStream iStream = null;
        ByteArrayOutputStream baos = null;
        publishProgressMsg(R.string.progress_loading_mobilconfig);
        try {
            iStream = getConfigurationInputStream(data);

            // verify signature validity
            try {
                // The constructor consumes the stream. Input that is not CMS raises CMSException,
                // which is rethrown below as an unsigned-config error.
                CMSSignedData signedData = new CMSSignedData(iStream);
                Store certStore = signedData.getCertificates();
                SignerInformationStore signers = signedData.getSignerInfos();
                Collection<? extends SignerInformation> c = signers.getSigners();
                boolean trusted = false;
                for (SignerInformation signer : c) {
                    // Certificates are matched by the signer's identifier; a signer with no
                    // matching certificate is skipped and adds nothing to trusted.
                    Collection<?> certCollection = certStore.getMatches(signer
                            .getSID());
                    for (Object object : certCollection) {
                        X509CertificateHolder certHolder = (X509CertificateHolder) object;
                        LOGGER.debug("Signer subject: {}", certHolder
                                .getSubject().toString());

                        // verify signer signature
                        if (!signer
                                .verify(new JcaSimpleSignerInfoVerifierBuilder()
                                        .build(certHolder))) { // throws CMSException if failed       
                            // SIGNATURE VERIFY FAILED!
                            LOGGER.debug("Signature-verification failed on mobileconfig!");
                            throw new Exception(
                                    "Signature-verification failed on mobileconfig!");
                        } else {
                            LOGGER.debug("Signature-verification succeeded on mobileconfig!");
                        }
                        // the signer must chain to a root of the trust store
                        trusted |= CertificateUtil.validateCertPath(
                                new JcaX509CertificateConverter().getCertificate(certHolder), null);
                    }
                }
                // Results are combined with |=, so one certificate passing validateCertPath is
                // enough. With no signers, or no matching certificates, the flag stays false and
                // the file is refused.
                if (!trusted) {
                    throw new Exception("Mobileconfig is not signed by a trusted signer!");
                }

                // -> get clear text
                baos = new ByteArrayOutputStream();
                // The verified payload is copied into baos, and its non-null value selects the
                // parse path below.
                CMSProcessable signedContent = signedData.getSignedContent();
                signedContent.write(baos);
            } catch (CMSException e) {
                LOGGER.warn("Mobileconfig is not signed", e);
                throw new Exception("Mobileconfig is not signed", e);
            }

            Configuration mconfig;
            if (baos != null) {
                // try to parse from clear-text
                mconfig = Configuration.parse(baos.toByteArray());
            } else {
                // not reached: a mobileconfig that is not signed (or did not verify as signed)
                // is refused above
                IOUtils.closeQuietly(iStream);
                iStream = getConfigurationInputStream(data);
                mconfig = Configuration.parse(iStream);
            }
            return new AsyncTaskResult<Configuration>(mconfig);
        } catch (Exception e) {
            return new AsyncTaskResult<Configuration>(
                    "Failed to parse mobileconfig", e,
                    R.string.error_failed_to_load_mobilconfig);
        } finally {
            // Both streams are closed whatever the outcome; baos is still null when opening or
            // reading the input failed before the payload was copied.
            IOUtils.closeQuietly(baos);
            IOUtils.closeQuietly(iStream);
        }
    }

    /**
     * Needs at least one argument; that Uri may itself be null, which loads the default URL.
     */
    @Override
    protected AsyncTaskResult<Configuration> doInBackground(Uri... params) {
        // check the device clock against the time service first
        AsyncTaskResult<Configuration> result = timeCheck();
        if (result != null) {
            // time sync failed
            // -> return it 
            return result;
        }

        // load (and verify) configuration file
        return loadConfiguration(params[0]);
    }

    @Override
    protected void callback(AsyncTaskResult<Configuration> result) {
        super.callback(result);
        // A null result becomes a null Configuration, so the activity is notified on failure as
        // well as on success.
        activity.onCallbackConfigLoaded(result == null ? null : result
                .getResult());
    }

}
