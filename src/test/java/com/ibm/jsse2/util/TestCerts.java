package com.ibm.jsse2.util;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

import sun.security.x509.AlgorithmId;
import sun.security.x509.BasicConstraintsExtension;
import sun.security.x509.CertificateAlgorithmId;
import sun.security.x509.CertificateExtensions;
import sun.security.x509.CertificateSerialNumber;
import sun.security.x509.CertificateValidity;
import sun.security.x509.CertificateVersion;
import sun.security.x509.CertificateX509Key;
import sun.security.x509.KeyUsageExtension;
import sun.security.x509.X500Name;
import sun.security.x509.X509CertImpl;
import sun.security.x509.X509CertInfo;

/** Makes keys and X.509 v3 certificates for tests. */
public final class TestCerts {

    public static final long DAY = 24L * 60 * 60 * 1000;

    /** A certificate with the private key of its subject. */
    public record Issued(X509Certificate cert, PrivateKey key) {
    }

    private static final AtomicLong serial = new AtomicLong(System.currentTimeMillis());

    private TestCerts() {
    }

    /** A self-signed CA (basic constraints CA, no path length limit), valid from yesterday for a year. */
    public static Issued ca(String dn) throws Exception {
        return issue(dn, null, null, days(-1), days(365), Integer.MAX_VALUE, null);
    }

    /** An end-entity certificate (no basic constraints), valid from yesterday for a year. */
    public static Issued leaf(String dn, Issued issuer) throws Exception {
        return issue(dn, issuer, null, days(-1), days(365), -1, null);
    }

    /** Now plus the given number of days. */
    public static Date days(int n) {
        return new Date(System.currentTimeMillis() + n * DAY);
    }

    /**
     * A certificate for a new RSA key.
     *
     * @param issuer the issuer; null for a self-signed certificate
     * @param signer the key that signs instead of the issuer's; null for the issuer's
     * @param pathLen -1 for no basic constraints, else a CA with this path length
     *     (Integer.MAX_VALUE: no limit)
     * @param keyUsage the key usage bits; null for no key usage extension
     */
    public static Issued issue(String dn, Issued issuer, PrivateKey signer, Date from, Date to,
            int pathLen, boolean[] keyUsage) throws Exception {
        return issue(dn, issuer, signer, from, to, pathLen, keyUsage, "RSA", 2048, "SHA256withRSA");
    }

    /** A self-signed end-entity certificate for a new key of the given algorithm and size. */
    public static Issued selfSigned(String dn, String keyAlgorithm, int keySize, String sigAlgorithm) throws Exception {
        return issue(dn, null, null, days(-1), days(365), -1, null, keyAlgorithm, keySize, sigAlgorithm);
    }

    private static Issued issue(String dn, Issued issuer, PrivateKey signer, Date from, Date to,
            int pathLen, boolean[] keyUsage, String keyAlgorithm, int keySize, String sigAlgorithm) throws Exception {
        KeyPairGenerator gen = KeyPairGenerator.getInstance(keyAlgorithm);
        gen.initialize(keySize);
        KeyPair keys = gen.generateKeyPair();
        X500Name subject = new X500Name(dn);
        CertificateExtensions ext = new CertificateExtensions();
        if (pathLen >= 0) {
            ext.set(BasicConstraintsExtension.NAME, new BasicConstraintsExtension(true, pathLen));
        }
        if (keyUsage != null) {
            ext.set(KeyUsageExtension.NAME, new KeyUsageExtension(keyUsage));
        }
        X509CertInfo info = new X509CertInfo();
        info.set(X509CertInfo.VERSION, new CertificateVersion(CertificateVersion.V3));
        info.set(X509CertInfo.SERIAL_NUMBER,
            new CertificateSerialNumber(BigInteger.valueOf(serial.incrementAndGet())));
        info.set(X509CertInfo.ALGORITHM_ID, new CertificateAlgorithmId(AlgorithmId.get(sigAlgorithm)));
        info.set(X509CertInfo.SUBJECT, subject);
        info.set(X509CertInfo.ISSUER,
            issuer == null ? subject : X500Name.asX500Name(issuer.cert().getSubjectX500Principal()));
        info.set(X509CertInfo.KEY, new CertificateX509Key(keys.getPublic()));
        info.set(X509CertInfo.VALIDITY, new CertificateValidity(from, to));
        info.set(X509CertInfo.EXTENSIONS, ext);
        X509CertImpl cert = new X509CertImpl(info);
        if (signer == null) {
            signer = issuer == null ? keys.getPrivate() : issuer.key();
        }
        cert.sign(signer, sigAlgorithm);
        return new Issued(cert, keys.getPrivate());
    }
}
