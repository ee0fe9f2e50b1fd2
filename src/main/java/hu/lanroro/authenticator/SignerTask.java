/*
 * Signs a hash from a web server with a stored private key over one HTTPS session. doInBackground
 * loads the certificate and key store for the alias and builds an HTTPS client from the trust
 * store, sharing a cookie store across requests. It then makes three form POSTs: the PEM
 * certificate, an empty request that returns the unsigned hash, and the Base64 signature. Any
 * response may redirect the next POST through its "url" field. postJson turns every response into
 * JSON and rejects any non-zero "res". callback shows the success dialog and may finish the
 * activity.
 */
package hu.lanroro.authenticator;

import android.content.DialogInterface;

import hu.lanroro.authenticator.util.CertificateUtil;
import hu.lanroro.authenticator.util.ConnectionUtil;
import hu.lanroro.authenticator.util.CryptoUtil;

import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SignerTask extends ForegroundAsyncTask<MainActivity, String, Boolean> {
	private static final Logger LOGGER =  LoggerFactory.getLogger(SignerTask.class);
	private final String alias;

	/**
	 * The constant names are used, through name(), as the literal keys in URL query parameters,
	 * form fields and JSON responses, so renaming one changes the protocol.
	 */
	private static enum DataKeyword {
		unsignedhash,
		cer,
		signedhash,
		res,
		url,
		out,
	}
	
	public SignerTask(MainActivity activity, String alias) {
		super(activity);
		this.alias = alias;
	}

	/**
	 * Logs every key and value of a response at info level, including hashes and URLs.
	 */
	private void dumpJson(JSONObject json) throws JSONException {
		Iterator<String> iter = json.keys();
		while (iter.hasNext()) {
			String key = iter.next();			
	        LOGGER.info("JSON: " + key + "= "+ json.get(key).toString());
		}
	}
	
	/**
	 * Sends params as an URL-encoded form; null params give an empty body. It returns the parsed
	 * JSON only when "res" is 0. A non-zero code throws IllegalStateException, and a missing or
	 * non-numeric "res" makes getInt throw JSONException. Callers turn both into a failed result.
	 */
	private JSONObject postJson(HttpClient httpClient, HttpContext context, String url, Map<String, String> params) 
			throws Exception {
		LOGGER.debug("URL = " +url);
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();			
		if (params != null) {
			for (String name : params.keySet()) {
				nvps.add(new BasicNameValuePair(name, params.get(name)));
			}
		}
		HttpPost post = new HttpPost(url);		
		post.setEntity(new UrlEncodedFormEntity(nvps));		            
		String s = ConnectionUtil.readStringHttpClient(httpClient, context, post);
		JSONObject json = new JSONObject(s);
		dumpJson(json);
		int res = json.getInt(DataKeyword.res.name());
		if (res != 0 /* OK */) {
			throw new IllegalStateException("Server error code:"+res);
		}
		return json;
	}
	
	@Override
	protected AsyncTaskResult<Boolean> doInBackground(String... params) {
		LOGGER.info("Signer task started");
		KeyStoreManager keyStoreManager = KeyStoreManager.getInstance();
		X509Certificate cert;
		KeyStore keyStore; 
		try {
			// The certificate comes from the shared cert store, while the private key is later
			// read from the per-alias key store.
			cert = (X509Certificate)keyStoreManager.getCertStore().getCertificate(alias);
			keyStore = keyStoreManager.getKeyStore(alias);
		} catch (Exception e) {		
			return new AsyncTaskResult<Boolean>("Failed to load key store: " + alias, e, R.string.error_failed_to_load_cert);
		}
		KeyStore trustStore;
		try {
			trustStore = KeyStoreManager.getInstance().getTrustStore();
		} catch (Exception e) {
			return new AsyncTaskResult<Boolean>("Failed to load trust store", e, R.string.error_failed_to_load_truststore);
		}		

		LOGGER.debug("Init connection");
		HttpClient httpClient = new DefaultHttpClient();
		try {
			// HTTPS on port 443 uses a socket factory built from the app's trust store, so server
			// certificates are checked against it.
			SSLSocketFactory sf = new SSLSocketFactory(trustStore);
			httpClient.getConnectionManager().getSchemeRegistry()
				.register(new Scheme("https", sf, 443));
		} catch (Exception e) {
			return new AsyncTaskResult<Boolean>("Failed to initialize SSL socket factory", e);
		}
		BasicCookieStore cookieStore = new BasicCookieStore();
		// One context holding the cookie store is passed to every POST, so cookies set by earlier
		// responses are sent with the later requests.
		HttpContext httpContext = new BasicHttpContext();
		httpContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);
		
		String url = params[0];
		// If the start URL carries a "url" query parameter, that inner URL becomes the target, and
		// the first unsignedhash is read from the inner URL's own parameters.
		Map<String, String> urlparams = ConnectionUtil.getUrlParams(url);
	    if (urlparams.containsKey(DataKeyword.url.name())) {
	    	url = urlparams.get(DataKeyword.url.name());
	    }

	    urlparams = ConnectionUtil.getUrlParams(url);
		String unsignedHashValue = urlparams.get(DataKeyword.unsignedhash.name());

	    LOGGER.info("Sending certificate...");
		publishProgressMsg(R.string.progress_sending_cert);
	    Map<String, String> msgAddCert = new HashMap<String, String>();
	    try {
	    	String certpem = CertificateUtil.convertToPem(cert);
			msgAddCert.put(DataKeyword.cer.name(), certpem);		
		} catch (Exception e) {
			return new AsyncTaskResult<Boolean>("Failed to initialize cert message", e);
		}		
						
		JSONObject json;
		try {
			json = postJson(httpClient, httpContext, url, msgAddCert);
			if (json.has(DataKeyword.url.name())) {
				url = json.getString(DataKeyword.url.name());
			}
		} catch (Exception e) {
			return new AsyncTaskResult<Boolean>("Failed to send cert message", e);
		}

		try {
			// The empty POST must return "unsignedhash", which replaces any value taken from the
			// URL. A missing key makes getString throw, ending the task with "Failed to get
			// unsigned hash".
			json = postJson(httpClient, httpContext, url, null);
			unsignedHashValue = json.getString(DataKeyword.unsignedhash.name());
			if (json.has(DataKeyword.url.name())) {
				url = json.getString(DataKeyword.url.name());
			}
		} catch (Exception e) {
			return new AsyncTaskResult<Boolean>("Failed to get unsigned hash", e);
		}
		if (unsignedHashValue == null) {
			LOGGER.error("Failed to get unsigned hash");
			return new AsyncTaskResult<Boolean>(R.string.error_unknown);
        }

		LOGGER.debug("HASH (base64): {}", unsignedHashValue);
		Map<String, String> msgSigHash = new HashMap<String, String>();
		try {
			// The private key is unlocked with the key store manager's master password.
			PrivateKey privateKey = (PrivateKey) keyStore.getKey(alias, keyStoreManager.getMasterPassword());
			// The hash is Base64-decoded, signed by CryptoUtil.signHash, and the signature bytes
			// are Base64-encoded again for the signedhash field.
			byte[] signature = Base64.encodeBase64(
					CryptoUtil.signHash(
							Base64.decodeBase64(unsignedHashValue.getBytes()), privateKey));
			msgSigHash.put(DataKeyword.signedhash.name(), new String(signature));
		} catch (Exception e) {
			return new AsyncTaskResult<Boolean>("Failed to sign hash", e);
		}		

		publishProgressMsg(R.string.progress_sending_signed_hash);	
		try {
			// The reply to the signed hash is checked only for res == 0; its other content is not
			// read.
			json = postJson(httpClient, httpContext, url, msgSigHash);
		} catch (Exception e) {
			return new AsyncTaskResult<Boolean>("Failed to send signed hash", e);
		}		
		
		return new AsyncTaskResult<Boolean>(Boolean.TRUE);
	}

	@Override
	protected void callback(AsyncTaskResult<Boolean> result) {		
		// The base class callback runs first. The success dialog's OK button clears the activity's
		// URL. Finishing depends only on isFinishOnReady, whatever the result.
		super.callback(result);
		if (result != null && Boolean.TRUE.equals(result.getResult())) {				
			DialogInterface.OnClickListener okClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
					activity.clearUrl();
				}};
			AlertDialogHelper.show(activity, R.string.msg_completed_succesfully, okClickListener);
		}	
		if (activity.isFinishOnReady()) {
			activity.finish();
		}
	}
}
