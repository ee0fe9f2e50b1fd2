/*
 * Stand-in: the served jscep releases have no org.jscep.x509.X509Util. This gives the one member
 * that the app calls, on Spongy Castle's X500Name.
 */
package org.jscep.x509;

import javax.security.auth.x500.X500Principal;

import org.spongycastle.asn1.x500.X500Name;

public class X509Util {

    public static X500Name toX509Name(X500Principal principal) {
        return X500Name.getInstance(principal.getEncoded());
    }
}
