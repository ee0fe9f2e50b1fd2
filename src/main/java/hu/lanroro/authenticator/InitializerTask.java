/*
 * Loads the certificate store and then the trust store through the KeyStoreManager singleton in
 * the background, stopping at the first failure with an error result for that store. The activity
 * is told to continue only when both loads succeed.
 */
package hu.lanroro.authenticator;

public class InitializerTask extends
        ForegroundAsyncTask<MainActivity, Void, Boolean> {

    InitializerTask(MainActivity activity) {
        super(activity);
    }

    @Override
    protected AsyncTaskResult<Boolean> doInBackground(Void... arg0) {
        KeyStoreManager storeManager = KeyStoreManager.getInstance();

        // load certificate-store
        try {
            publishProgressMsg(R.string.progress_loading_keystore);
            // The returned store is discarded; the call is made only so that loading happens here,
            // and any exception it throws becomes the error result.
            storeManager.getCertStore();
        } catch (Exception e) {
            return new AsyncTaskResult<Boolean>("Failed to load cert store", e,
                    R.string.error_failed_to_load_keystore);
        }

        try {

            // load trust-store
            publishProgressMsg(R.string.progress_loading_truststore);
            storeManager.getTrustStore();
        } catch (Exception e) {
            return new AsyncTaskResult<Boolean>("Failed to load trust store", e,
                    R.string.error_failed_to_load_truststore);
        }
        return new AsyncTaskResult<Boolean>(Boolean.TRUE);
    }

    @Override
    protected void callback(AsyncTaskResult<Boolean> result) {
        // A null result, or any error result, leaves the activity without the initialized
        // callback.
        if (result != null && Boolean.TRUE.equals(result.getResult())) {
            // initialized -> can go on
            activity.callbackInitialized();
        }
    }

}
