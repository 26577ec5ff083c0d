/*
 * Provides Kerberos subjects, keys and service names to the caller through the KerberosSupport
 * interface. Subject and key lookups are passed to Krb5Util along with the caller's access control
 * context, and name handling uses the JDK and IBM Kerberos classes. The methods share no state, so
 * they may be called in any order.
 */
package com.ibm.jsse2.kerberos;

import com.ibm.jsse2.KerberosSupport;
import com.ibm.security.jgss.mech.krb5.Krb5Util;
import com.ibm.security.krb5.PrincipalName;

import java.security.AccessControlContext;
import java.security.Permission;
import java.security.Principal;

import javax.crypto.SecretKey;
import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosKey;
import javax.security.auth.kerberos.ServicePermission;
import javax.security.auth.login.LoginException;

public class KerberosSubjectProvider implements KerberosSupport {
	@Override
    public Subject getSubject(AccessControlContext acc) throws LoginException {
	    return Krb5Util.getSubject(3, acc);
    }

	@Override
    public Subject getServiceSubject(AccessControlContext acc) throws LoginException {
	    // The first argument 4 is the same one getKeys passes to Krb5Util.getKeys; getSubject
	    // passes 3 instead.
	    return Krb5Util.getSubject(4, acc);
    }

	@Override
    public SecretKey[] getKeys(AccessControlContext acc) throws LoginException {
	    return Krb5Util.getKeys(4, null, acc);
    }

	@Override
    public String getKeyPrincipalName(SecretKey key) {
	    // The cast throws ClassCastException unless the key is a KerberosKey.
	    KerberosKey krbKey = (KerberosKey) key;
	    return krbKey.getPrincipal().getName();
    }

	@Override
    public String getServiceName(Principal serverPrincipal) {
		if (serverPrincipal == null)
			return null;
		String serviceName = null;
		// Any parse failure is swallowed and gives null, the same result as a null principal or a
		// name with fewer than two components; for example, components ["a","b"] return "b" and
		// ["a"] returns null.
		try {
			PrincipalName sp = new PrincipalName(serverPrincipal.getName(), 3);
			String[] nameStrings = sp.getNameStrings();
			if (nameStrings.length >= 2)
				serviceName = nameStrings[1];
		} catch (Exception ex) {}
		return serviceName;
    }

	@Override
    public Permission createServicePermission(String service, String action) {
	    return new ServicePermission(service, action);
    }
}
