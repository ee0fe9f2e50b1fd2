/*
 * Signs a digest the caller has already prepared with an RSA private key.
 */
package hu.lanroro.authenticator.util;

import java.security.PrivateKey;
import java.security.Signature;

public class CryptoUtil {

    /** The RSA PKCS#1 v1.5 signature of the hash as given, not hashed again. */
    public static byte[] signHash(byte[] hash, PrivateKey privateKey) throws Exception {
        // NONEwithRSA pads the bytes exactly as given, so the caller supplies any DigestInfo
        // wrapping; with a 2048 bit key at most 245 bytes fit.
        Signature signature = Signature.getInstance("NONEwithRSA");
        signature.initSign(privateKey);
        signature.update(hash);
        return signature.sign();
    }
}
