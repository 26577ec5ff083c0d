/*
 * Checks KerberosSubjectProvider against a Subject built in memory that holds one
 * KerberosPrincipal and, among its private credentials, one KerberosKey. The lookups that take an
 * AccessControlContext run inside Subject.doAs, so AccessController.getContext carries that
 * subject. The name helpers and createServicePermission take their input directly and are called
 * outside doAs.
 */
package com.ibm.jsse2.kerberos;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.PrivilegedExceptionAction;
import java.util.Set;

import javax.crypto.SecretKey;
import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosKey;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.kerberos.ServicePermission;

import org.junit.jupiter.api.Test;

/**
 * AccessController, AccessControlContext and Subject.doAs are deprecated for removal in recent
 * JDKs.
 */
@SuppressWarnings("removal")
class KerberosSubjectProviderTest {

    @Test
    void subjectKeysAndNamesOfTheCallingContext() throws Exception {
        String name = "HTTP/host.example.com@EXAMPLE.COM";
        KerberosPrincipal principal = new KerberosPrincipal(name);
        KerberosKey key = new KerberosKey(principal, new byte[16], 17, 1);
        // The key sits in the private credential set (the fourth argument), where getKeys must
        // find it; the public set is empty.
        Subject subject = new Subject(false, Set.of(principal), Set.of(), Set.of(key));
        KerberosSubjectProvider provider = new KerberosSubjectProvider();

        // The cast chooses the PrivilegedExceptionAction overload of doAs; a bare lambda would
        // match both overloads.
        Subject.doAs(subject, (PrivilegedExceptionAction<Void>) () -> {
            AccessControlContext acc = AccessController.getContext();
            // Both lookups must return the very subject given to doAs, not a copy.
            assertSame(subject, provider.getSubject(acc));
            assertSame(subject, provider.getServiceSubject(acc));
            assertArrayEquals(new SecretKey[] {key}, provider.getKeys(acc));
            return null;
        });
        // Outside doAs on purpose: the name comes from the key's own principal, not from any
        // context.
        assertEquals(name, provider.getKeyPrincipalName(key));
        assertEquals("host.example.com", provider.getServiceName(principal));
        // A null principal gives null rather than an exception.
        assertNull(provider.getServiceName(null));
        assertInstanceOf(ServicePermission.class, provider.createServicePermission(name, "initiate"));
    }
}
