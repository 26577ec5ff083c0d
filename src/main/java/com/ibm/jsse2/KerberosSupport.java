package com.ibm.jsse2;

import java.security.AccessControlContext;
import java.security.Permission;
import java.security.Principal;

import javax.crypto.SecretKey;
import javax.security.auth.Subject;
import javax.security.auth.login.LoginException;

/**
 * What the provider needs from a Kerberos implementation: the subjects and
 * keys of the calling context, and service names and permissions.
 */
public interface KerberosSupport {

    Subject getSubject(AccessControlContext acc) throws LoginException;

    Subject getServiceSubject(AccessControlContext acc) throws LoginException;

    SecretKey[] getKeys(AccessControlContext acc) throws LoginException;

    String getKeyPrincipalName(SecretKey key);

    String getServiceName(Principal serverPrincipal);

    Permission createServicePermission(String service, String action);
}
