// Stand-in for com.ibm.security.jgss.mech.krb5.Krb5Util: the Subject of an AccessControlContext
// (javax.security.auth.Subject.getSubject) and its private KerberosKey credentials.
package com.ibm.security.jgss.mech.krb5;

import java.security.AccessControlContext;
import java.util.Set;

import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosKey;
import javax.security.auth.login.LoginException;

public final class Krb5Util {

    private Krb5Util() {
    }

    /** The caller id is not used here. */
    public static Subject getSubject(int caller, AccessControlContext acc) throws LoginException {
        return Subject.getSubject(acc);
    }

    /** The caller id and the server principal name are not used here. */
    public static KerberosKey[] getKeys(int caller, String serverPrincipal, AccessControlContext acc)
            throws LoginException {
        Subject subject = getSubject(caller, acc);
        Set<KerberosKey> keys = subject == null ? Set.of() : subject.getPrivateCredentials(KerberosKey.class);
        return keys.toArray(new KerberosKey[0]);
    }
}
