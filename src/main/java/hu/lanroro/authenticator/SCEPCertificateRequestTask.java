/*
 * Enrols a new key pair for a client certificate over SCEP, using the first SCEP entry of a
 * configuration, then checks the issued certificate and stores it with the private key.
 * doInBackground runs the steps in order: generateKeyPair, then requestCertificate with the
 * challenge password from params[0], then a short wait, path validation and
 * storeKeyPairAndCertificate under a random alias. Each step reports its stage through
 * publishProgressMsg. Failures are wrapped in CustomException, whose string resource id and
 * optional argument doInBackground copies into the AsyncTaskResult. callback then closes the
 * activity.
 */
package hu.lanroro.authenticator;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import hu.lanroro.authenticator.util.CertificateUtil;
import hu.lanroro.mobileconfig.Configuration;
import hu.lanroro.mobileconfig.PKCS1;
import hu.lanroro.mobileconfig.Root;
import hu.lanroro.mobileconfig.SCEP;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.net.URL;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.sql.Date;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.security.auth.x500.X500Principal;

import org.jscep.client.Client;
import org.jscep.client.EnrollmentResponse;
import org.jscep.x509.X509Util;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongycastle.asn1.ASN1InputStream;
import org.spongycastle.asn1.ASN1Sequence;
import org.spongycastle.asn1.DERPrintableString;
import org.spongycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.spongycastle.asn1.x509.SubjectPublicKeyInfo;
import org.spongycastle.cert.X509CertificateHolder;
import org.spongycastle.cert.X509v3CertificateBuilder;
import org.spongycastle.operator.ContentSigner;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;
import org.spongycastle.pkcs.PKCS10CertificationRequest;
import org.spongycastle.pkcs.PKCS10CertificationRequestBuilder;
import org.spongycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

public class SCEPCertificateRequestTask extends
		ForegroundAsyncTask<ActivityCreatePKCS12File, String, Boolean> {
	private static final Logger LOGGER = LoggerFactory
			.getLogger(SCEPCertificateRequestTask.class);
	private static final long DAY_IN_MILLIS = 24 * 60 * 60 * 1000L;
	private static final long MINIMUM_SLEEP_BEFORE_CERTIFICATE_CHECK_MS = 2000;

	/**
	 * Inner, non-static class because its constructors read the activity to localise the message.
	 * msgId and msgArg are kept so that doInBackground can hand the resource and its format
	 * argument to the result, not only the rendered text.
	 */
	private class CustomException extends Exception {
		private static final long serialVersionUID = 1L;
		private Integer msgId;
		private String msgArg;

		public CustomException(int msgId, Throwable cause) {
			super(activity.getString(msgId), cause);
			this.msgId = msgId;
		}

		public CustomException(int msgId) {
			super(activity.getString(msgId));
			this.msgId = msgId;
		}

		public CustomException(int msgId, String msgArg) {
			super(activity.getString(msgId, msgArg));
			this.msgId = msgId;
			this.msgArg = msgArg;
		}

		public Integer getMsgId() {
			return msgId;
		}

		public String getMsgArg() {
			return msgArg;
		}
	}

	private final Configuration configuration;
	private final char[] passwd;

	public SCEPCertificateRequestTask(ActivityCreatePKCS12File activity,
			Configuration configuration, char[] passwd) {
		super(activity);
		this.configuration = configuration;
		// Copies the caller's array element by element, so later changes to the caller's array do
		// not alter the password used for the key store.
		this.passwd = new char[passwd.length];
		for (int i = 0; i < passwd.length; i++) {
			this.passwd[i] = passwd[i];
		}
	}

	/**
	 * Key algorithm and size come from the first SCEP entry. Any failure, including an empty SCEP
	 * list or an unknown algorithm, becomes error_failed_to_generate_keypair.
	 */
	private KeyPair generateKeyPair() throws CustomException {
		try {
			publishProgressMsg(R.string.msg_generating_key_pair);
			SCEP scep = configuration.getSCEPList().get(0);
			KeyPairGenerator keyPairGenerator = KeyPairGenerator
					.getInstance(scep.getKeyType());
			keyPairGenerator.initialize(scep.getKeySize());
			return keyPairGenerator.generateKeyPair();
		} catch (Exception e) {
			throw new CustomException(R.string.error_failed_to_generate_keypair, e);
		}
	}
	
	/**
	 * Builds a throwaway self-signed identity certificate and a PKCS#10 request for the same
	 * subject and key. It sends them to the SCEP server and polls while the answer is pending. The
	 * root and PKCS1 certificates from the configuration are given to the verifier that checks the
	 * server.
	 */
	protected Certificate requestCertificate(KeyPair keyPair, String challengePassword) throws Exception {
		publishProgressMsg(R.string.msg_scep_prepairing_request);
		List<X509Certificate> rootList = new ArrayList<X509Certificate>();
		for (Root r : configuration.getRootList()) {
			rootList.add(r.getCertificate());
		}
		List<X509Certificate> intermediateList = new ArrayList<X509Certificate>();
		for (PKCS1 pkcs : configuration.getPKCS1List()) {
			intermediateList.add(pkcs.getCertificate());			
		}
		SCEP scep = configuration.getSCEPList().get(0);
		// The same signer signs both the identity certificate and the request.
		ContentSigner cs = new JcaContentSignerBuilder("SHA1withRSA").build(keyPair.getPrivate());
		SubjectPublicKeyInfo pkInfo = new SubjectPublicKeyInfo((ASN1Sequence)new ASN1InputStream(keyPair.getPublic().getEncoded()).readObject());
		X500Principal subject = new X500Principal(scep.getSubject());
		LOGGER.debug("subject: {}", subject.getName());
		// Issuer and subject are the same name, and the serial is 1. Validity runs 30 days either
		// side of now: 30 × 86,400,000 = 2,592,000,000 ms each way.
		X509v3CertificateBuilder b = new X509v3CertificateBuilder(X509Util.toX509Name(subject), BigInteger.ONE, 
				new Date(System.currentTimeMillis() - 30*DAY_IN_MILLIS), new Date(System.currentTimeMillis()+30*DAY_IN_MILLIS),
				X509Util.toX509Name(subject), pkInfo);
		X509CertificateHolder ch = b.build(cs);
    	// Turns the spongycastle holder into a JCA X509Certificate through its DER encoding,
    	// because the SCEP client takes the JCA type.
    	CertificateFactory cf = CertificateFactory.getInstance("X.509", "BC");
		X509Certificate identity = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(ch.toASN1Structure().getEncoded()));

		PKCS10CertificationRequestBuilder crb = new JcaPKCS10CertificationRequestBuilder(subject, keyPair.getPublic()); 
		DERPrintableString password = new DERPrintableString(challengePassword);
		crb.addAttribute(PKCSObjectIdentifiers.pkcs_9_at_challengePassword, password);
		PKCS10CertificationRequest csr = crb.build(cs);		

		URL url = new URL(scep.getURL());
		
		Client client = new Client(url, new MscCertificateVerifier(rootList, intermediateList));
		publishProgressMsg(R.string.msg_scep_request);
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(activity);
		Long deadline = null;
		// scep_timeout is read in seconds. For example, 60 gives a deadline of now + 60,000 ms. If
		// it is missing, zero or negative, there is no deadline and only the retry count limits
		// polling.
		if (sharedPrefs.contains("scep_timeout")) {
			long timeoutSeconds = sharedPrefs.getInt("scep_timeout", -1);
			if (timeoutSeconds > 0) {
				deadline = System.currentTimeMillis() + 1000 * timeoutSeconds;
				LOGGER.debug("SCEP timeout property: {} sec", timeoutSeconds);
			}
			else {
				LOGGER.debug("SCEP timeout property set to undefined");
			}
		}
		else {
			LOGGER.debug("SCEP timeout property not defined");
		}
		
		// The request is passed as an org.bouncycastle PKCS10CertificationRequest rebuilt from the
		// encoding of the spongycastle one.
		EnrollmentResponse er = client.enrol(identity, keyPair.getPrivate(), new org.bouncycastle.pkcs.PKCS10CertificationRequest(csr.getEncoded()));

		int count = 0;
		int maxCount = scep.getRetries();
		long delayMs = scep.getRetryDelay() * 1000L;
		// Polls at most getRetries() times, sleeping retryDelay seconds before each poll. Before
		// sleeping, the loop gives up if the sleep would pass the deadline. Example: 3 retries, a
		// 10 s delay and a 25 s timeout give polls at about 10 s and 20 s, then a timeout at the
		// third check, since 20 s + 10 s passes 25 s.
		while (er.isPending() && count < maxCount) {
			if (deadline != null && (System.currentTimeMillis() + delayMs) > deadline) {
				throw new CustomException(R.string.error_scep_request_timeout);
			}
			Thread.sleep(delayMs);
			publishProgressMsg(R.string.msg_scep_request_retry, ++count);
			er = client.poll(identity, keyPair.getPrivate(), subject, er.getTransactionId());
		}
		if (er.isSuccess()) {
			// Passing a null selector returns every certificate in the store; the first one the
			// iterator yields is taken as the issued certificate.
			return er.getCertStore().getCertificates(null).iterator().next();
		} else if (er.isFailure()) {
			throw new CustomException(R.string.error_scep_request_failed);
		} else if (er.isPending()) {
			// A still-pending answer reports how many polls were made.
			throw new CustomException(R.string.error_scep_request_pending, String.valueOf(count));
		}
		throw new CustomException(R.string.error_unknown);
	}

	/**
	 * Creates a key store holding the private key with a one-element chain, the issued certificate
	 * only, protected by the copied password. Any failure becomes
	 * error_failed_to_store_cert_and_keypair.
	 */
	private KeyStore storeKeyPairAndCertificate(String alias, Certificate cert, KeyPair keyPair) throws Exception {
		try {
			publishProgressMsg(R.string.msg_scep_store_keypair_and_cert);
			Certificate[] chain = new Certificate[1];
			chain[0] = cert;
			return KeyStoreManager.getInstance().createKeyStore(alias, keyPair.getPrivate(), chain, passwd);
		}
		catch (Exception e) {
			throw new CustomException(R.string.error_failed_to_store_cert_and_keypair, e);
		}
	}
	
	@Override
	protected AsyncTaskResult<Boolean> doInBackground(String... params) {
		try {
			KeyPair kp = generateKeyPair();			
			
			Certificate cert = requestCertificate(kp, params[0]);
			// Wait a short time before validating the received certificate.
			long endTime = System.currentTimeMillis() + MINIMUM_SLEEP_BEFORE_CERTIFICATE_CHECK_MS;
			// Sleeps until MINIMUM_SLEEP_BEFORE_CERTIFICATE_CHECK_MS has passed since the
			// certificate arrived. After an interrupt it works out the time left and sleeps again.
			// It stops once 10 ms or less remain.
			for(long waitTime = endTime - System.currentTimeMillis(); waitTime > 10; waitTime = endTime - System.currentTimeMillis()) {
				try {
					LOGGER.debug("Sleep {} ms", waitTime);
					Thread.sleep(waitTime);
				} catch (InterruptedException e) {
					LOGGER.debug("Sleep interrupted");
				}
			}
			Long timeDiff = activity.getTimeDiff();
			Date date = null;
			// A negative time difference from the activity moves the validation time forward by
			// its size. For example, −5000 checks the path at now + 5000 ms. Otherwise date stays
			// null.
			if (timeDiff != null && timeDiff < 0) {
				LOGGER.debug("Time diff: {}", timeDiff);
				date =  new Date(System.currentTimeMillis() + Math.abs(timeDiff));
				LOGGER.debug("Set time for cert validity check: {}", date.toString());
			}
			// A failed path validation ends with error_failed_path_validation. Only in a TEST
			// build can the user accept the certificate anyway, by answering the question with
			// TRUE.
			if (!CertificateUtil.validateCertPath((X509Certificate)cert, date) && (!MainApplication.TEST ||
					!Boolean.TRUE.equals(getAnswer(activity.getString(R.string.question_use_not_validated_cert))))) {
				return new AsyncTaskResult<Boolean>(R.string.error_failed_path_validation);
			}
			// A fresh random UUID alias means each enrolment creates its own key store entry.
			String alias = UUID.randomUUID().toString();
			storeKeyPairAndCertificate(alias, cert, kp);
		} catch (CustomException e) {
			return new AsyncTaskResult<Boolean>("SCEP FAILED", e, e.getMsgId(), e.getMsgArg());
		} catch (Exception e) {
			return new AsyncTaskResult<Boolean>("SCEP FAILED", e, R.string.error_unknown);
		}
		return new AsyncTaskResult<Boolean>(Boolean.TRUE, R.string.msg_scep_keypair_created);
	}

	@Override
	protected void callback(AsyncTaskResult<Boolean> result) {
		if (result != null && Boolean.TRUE.equals(result.getResult())) {
			activity.setResult(Activity.RESULT_OK);
		}
		activity.finish();
	}
}
