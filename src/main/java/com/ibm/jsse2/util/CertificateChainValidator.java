/*
 * Validates an X.509 certificate chain against a fixed collection of certificates held in memory.
 * The constructor indexes that collection by subject name. doValidate first calls completePath,
 * which either cuts the chain at the first cert found in the collection or appends one collection
 * cert that signs the chain's last cert. It then walks the completed chain from its trusted end
 * down to index 0. At each step it checks the block list, algorithm constraints, validity at a
 * single date, issuer-name linkage and signature, and for certs above index 0 the basic
 * constraints, key usage and variant-dependent cert type.
 */
package com.ibm.jsse2.util;

import com.ibm.jsse2.Debug;
import com.ibm.security.cert.AlgorithmChecker;
import com.ibm.security.util.AlgorithmConstraints;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;
import com.ibm.security.x509.NetscapeCertTypeExtension;
import com.ibm.security.x509.X509CertImpl;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import sun.security.util.UntrustedCertificates;

final public class CertificateChainValidator extends ChainValidator {
    // The strings below are decoded in this order when the class is initialized.

    /** Key usage extension. */
    final static String keyUsageOid = xorToString(toXorChars(""));

    /** Cert type name looked up in the Netscape cert type extension. */
    private static final String caCertTypeOid = xorToString(toXorChars(""));

    final static String extraOid = xorToString(toXorChars(""));

    /** Extended key usage extension. */
    final static String extendedKeyUsageOid = xorToString(toXorChars(""));

    /** Cert type name looked up in the Netscape cert type extension. */
    private static final String serverCertTypeOid = xorToString(toXorChars(""));

    /** Netscape cert type extension. */
    final static String netscapeCertTypeOid = xorToString(toXorChars(""));

    /** Basic constraints extension. */
    final static String basicConstraintsOid = xorToString(toXorChars(""));

    /**
     * Entries are read by fixed index for messages, debug option names and variant names, so each
     * entry must keep its position.
     */
    private final static String[] stringTable = {
      xorToString(toXorChars("")),
      xorToString(toXorChars("")),
      xorToString(toXorChars("")),
      xorToString(toXorChars("")),
      xorToString(toXorChars("")),
      xorToString(toXorChars("")),
      xorToString(toXorChars("")),
      xorToString(toXorChars("")),
      xorToString(toXorChars("")),
      xorToString(toXorChars("")),
      xorToString(toXorChars("")),
      xorToString(toXorChars("")),
      xorToString(toXorChars("")),
      xorToString(toXorChars("")),
      xorToString(toXorChars("")),
      xorToString(toXorChars("")),
      xorToString(toXorChars("")),
      xorToString(toXorChars("")),
      xorToString(toXorChars("")),
      xorToString(toXorChars("")),
      xorToString(toXorChars(""))
    };

    final static ObjectIdentifier netscapeCertTypeId = 
    NetscapeCertTypeExtension.NetscapeCertType_Id;

    private static final Debug debug = Debug.getInstance(xorToString(toXorChars("")));

    /**
     * The constructor's cast assumes every element is an X509Certificate; getCertificates returns
     * this same reference.
     */
    private final Collection certificates;
    
    /**
     * A map from Subject X500Principal to X509Certificate list
     * (containing all certs with that subject).
     */
    private final Map<X500Principal,List<X509Certificate>> certsBySubject;

    /**
     * Builds certsBySubject once, so later issuer and trust lookups are map hits rather than scans
     * of the whole collection.
     */
    CertificateChainValidator(String variant, Collection certificates) {
	super(stringTable[16], variant);
	this.certificates = certificates;
	certsBySubject = new HashMap();
        // Certs sharing a subject all stay in one list in iteration order, so completePath can try
        // each issuer candidate and findTrustedCopy can match any copy.
        for (X509Certificate cert : (Collection<X509Certificate>) certificates) {
	    X500Principal subject = cert.getSubjectX500Principal();
	    List<X509Certificate> bySubject = certsBySubject.get(subject);
	    if (bySubject == null) {
		bySubject = new ArrayList(2);
		certsBySubject.put(subject, bySubject);
	    }
	    bySubject.add(cert);
        }
    }

    @Override
    public Collection getCertificates() {
	return certificates;
    }

    /**
     * Returns the completed chain, whose last element came from the trusted collection, or throws
     * on the first failing check; later checks assume the earlier ones passed for the same cert.
     */
    @Override
    X509Certificate[] doValidate(X509Certificate[] chain, Collection<X509Certificate> checked, AlgorithmConstraints constraints, Object parameter) throws CertificateException {
        if (chain == null || chain.length == 0) {
            throw new CertificateException(stringTable[17]);
        }
        // One date is fixed here so every cert, including the anchor, is checked against the same
        // instant.
        Date date = this.date;
        if (date == null) {
            date  = new Date();
        }

	// The returned chain may be shorter (cut at a trusted cert) or one longer (trusted issuer
	// appended), so its length is re-read below rather than taken from the caller's array.
	chain = completePath(chain, date);
	X509Certificate trustedCert = chain[chain.length-1];

	if (UntrustedCertificates.isUntrusted(trustedCert)) {
            throw new ChainValidationException(stringTable[18] + trustedCert.getSubjectX500Principal(), ChainValidationException.untrusted, trustedCert);
	}

	// Algorithm checks
	TrustAnchor anchor = new TrustAnchor(chain[chain.length-1], null);
        // Only certs below the anchor are passed to check; the second checker applies caller
        // constraints and exists only when constraints is non-null.
        AlgorithmChecker algCheck = new AlgorithmChecker(anchor);
	AlgorithmChecker algCheckConstraints = null;
	if (null != constraints)
	    algCheckConstraints = new AlgorithmChecker(anchor, constraints);

	// Work from the trusted end of the chain down to index 0.
        for (int i = chain.length - 2; i >= 0; i--) {
            // For a chain of length 3 the loop runs i=1 (chain[1] under chain[2]) then i=0
            // (chain[0] under chain[1]); a chain of length 1 skips the loop.
            X509Certificate issuerCert = chain[i + 1];
            X509Certificate issuedCert = chain[i];

            if (UntrustedCertificates.isUntrusted(issuedCert)) {
                throw new ChainValidationException(stringTable[18] + issuedCert.getSubjectX500Principal(), ChainValidationException.untrusted, issuedCert);
            }

	    // Algorithm checks
	    try {
		algCheck.check(issuedCert, Collections.<String>emptySet());
		if (null != algCheckConstraints)
		    algCheckConstraints.check(issuedCert, Collections.<String>emptySet());
	    } catch (CertPathValidatorException e) {
                throw new ChainValidationException(ChainValidationException.pathValidationFailed, issuedCert, e);
	    }

            try {
                issuedCert.checkValidity(date);
            } catch (CertificateExpiredException e) {
                throw new ChainValidationException(ChainValidationException.expired, issuedCert);
            } catch (CertificateNotYetValidException e) {
                throw new ChainValidationException(ChainValidationException.notYetValid, issuedCert);
            }
            // Name linkage is tested before the signature, so a wrong issuer reports
            // issuerMismatch instead of verifyFailed.
            if (!issuedCert.getIssuerX500Principal().equals(issuerCert.getSubjectX500Principal())) {
                throw new ChainValidationException(ChainValidationException.issuerMismatch, issuedCert);
            }
            try {
                // Verify issuedCert signature.
                // Pass the issuer public key directly.
                issuedCert.verify(issuerCert.getPublicKey());
            } catch (GeneralSecurityException e) {
                throw new ChainValidationException(ChainValidationException.verifyFailed, issuedCert, e);
            }
            // The extensions of the cert at index 0 are not checked here.
            if (i != 0) {
                // Passing i as pathLenExclEE gives the number of certs below this one, excluding
                // index 0.
                checkCertExtensions(issuedCert, i);
            }
        }

        // Check the last cert of the chain, the trust anchor.
        int n = chain.length - 1;
        X509Certificate anchorCert = chain[n];
        try {
            anchorCert.checkValidity(date);
        } catch (CertificateExpiredException e) {
            throw new ChainValidationException(ChainValidationException.expired, anchorCert);
        } catch (CertificateNotYetValidException e) {
            throw new ChainValidationException(ChainValidationException.notYetValid, anchorCert);
        }
        // A lone trusted cert, or an anchor below version 3, has no CA extension checks.
        if (n != 0 && anchorCert.getVersion() == 3) {
            checkCertExtensions(anchorCert, chain.length - 1);
        }

        return chain;
    }

    /**
     * Each check removes the OIDs it handles from the critical-extension set; a null set becomes
     * the empty set so the removals stay harmless.
     */
    private void checkCertExtensions(X509Certificate caCert, int pathLenExclEE) throws CertificateException {
        Set s = caCert.getCriticalExtensionOIDs();
        if (s == null) {
            s = Collections.EMPTY_SET;
        }
        checkBasicConstraints(caCert, s, pathLenExclEE);
        checkKeyUsage(caCert, s);
        checkCertType(caCert, s);
    }

    private void checkCertType(X509Certificate caCert, Set s) throws CertificateException {
        // stringTable[8] skips this check; variants 14 and 12 need the server type, 10 and 15 need
        // the CA type, and any other variant throws a plain CertificateException.
        if (!variant.equals(stringTable[8])) {
            if (variant.equals(stringTable[14]) || variant.equals(stringTable[12])) {
                if (hasCertType(caCert, serverCertTypeOid)) {
                    s.remove(netscapeCertTypeOid);
                } else {
                    throw new ChainValidationException(stringTable[13], ChainValidationException.invalidExtension, caCert);
                }
            } else if (variant.equals(stringTable[10]) || variant.equals(stringTable[15])) {
                if (hasCertType(caCert, caCertTypeOid)) {
                    s.remove(netscapeCertTypeOid);
                } else {
                    throw new ChainValidationException(stringTable[11], ChainValidationException.invalidExtension, caCert);
                }
            } else {
                throw new CertificateException(stringTable[9] + variant);
            }
        }
    }

    /**
     * Returns true when the cert has no cert type extension at all, and false when it cannot be
     * parsed.
     */
    static boolean hasCertType(X509Certificate cert, String oid) {
        try {
            NetscapeCertTypeExtension ext;
            if (cert instanceof X509CertImpl) {
                ext = (NetscapeCertTypeExtension)((X509CertImpl)cert).getExtension(netscapeCertTypeId);
                if (ext == null) {
                    return true;
                }
            } else {
                // Non-X509CertImpl certs give the raw extension value, an OCTET STRING wrapping a
                // BIT STRING, which is unwrapped twice before parsing.
                byte[] extval = cert.getExtensionValue(netscapeCertTypeOid);
                if (extval == null) {
                    return true;
                }
                DerInputStream in = new DerInputStream(extval);
                byte[] encoded = in.getOctetString();
                encoded = new DerValue(encoded).getUnalignedBitString().toByteArray();
                ext = new NetscapeCertTypeExtension(encoded);
            }
            // The extension reports each named type as a Boolean, which is unboxed here.
            return ((Boolean)ext.get(oid)).booleanValue();
        } catch (IOException e) {
            return false;
        }
    }

    private void checkBasicConstraints(X509Certificate caCert, Set s, int pathLenExclEE) throws CertificateException {
        s.remove(basicConstraintsOid);
        // getBasicConstraints returns -1 for a non-CA cert. With pathLenExclEE 3 and pathLen 1, 2
        // > 1 fails, while pathLenExclEE 2 passes, since 1 > 1 is false.
        int pathLen = caCert.getBasicConstraints();
        if (pathLen < 0) {
            throw new ChainValidationException(stringTable[20], ChainValidationException.invalidExtension, caCert);
        } else if (pathLenExclEE - 1 > pathLen) {
            throw new ChainValidationException(stringTable[19], ChainValidationException.invalidExtension, caCert);
        }
    }

    private void checkKeyUsage(X509Certificate caCert, Set s) throws CertificateException {
        s.remove(keyUsageOid);
        s.remove(extendedKeyUsageOid);
        // A null key usage means the extension is absent, which is accepted; when present, the
        // array must reach bit 5 and have it set.
        boolean[] ku = caCert.getKeyUsage();
        if (ku != null) {
            // Bit 5 is keyCertSign.
	    if (ku.length < 6 || !ku[5]) {
		throw new ChainValidationException(stringTable[7], ChainValidationException.invalidExtension, caCert);
	    }
        }
    }

    /**
     * Returns the chain cut at its first trusted cert, or extended by one trusted issuer of its
     * last cert, or throws noPath.
     */
    private X509Certificate[] completePath(X509Certificate[] chain, Date date) throws CertificateException {
	// If any cert of the chain is trusted, the chain ends at the first one.
	for (int i = 0; i < chain.length; i++) {
	    X509Certificate trustedCert = findTrustedCopy(chain[i]);
	    if (trustedCert != null) {
		if (debug != null && Debug.isOn(stringTable[5])) {
		    System.out.println(stringTable[1]);
		    System.out.println(trustedCert);
		}
		// If chain[1] of a 3-cert chain is in the collection, this returns chain[0..1], so certs
		// above the trusted one are dropped unchecked.
		return Arrays.copyOf(chain, i + 1);
	    }
	}
	// Otherwise try to append a trusted issuer of the chain's last cert.
	List<X509Certificate> tmp = new ArrayList<X509Certificate>(chain.length);
	for (int i = 0; i < chain.length; i++) {
	    tmp.add(chain[i]);
	    if (debug != null && Debug.isOn(stringTable[5])) {
		System.out.println(stringTable[3] + chain[i].toString());
	    }
	}

	// Only the last cert is considered for an appended issuer; one extra level is added at most.
	X509Certificate end = chain[chain.length-1];
        X500Principal subjectX500 = end.getSubjectX500Principal();
        X500Principal issuerX500 = end.getIssuerX500Principal();

	// A self-signed last cert has no issuer to look up.
	if (!subjectX500.equals(issuerX500)) {
	    List<X509Certificate> subjBySubj = certsBySubject.get(issuerX500);
	    if (subjBySubj != null) {
		// The first candidate that is valid at date and verifies end's signature wins; a failing
		// candidate is only logged and the next one is tried.
		for (X509Certificate candidate : subjBySubj) {

		    try {
			// Check that the certificate verifies.
			candidate.checkValidity(date);
			end.verify(candidate.getPublicKey());
			tmp.add(candidate);

			if (debug != null && Debug.isOn(stringTable[5])) {
			    System.out.println(stringTable[1]);
			    System.out.println(candidate);
			}
			return tmp.toArray(EMPTY_CHAIN);
		    }
		    catch (CertificateExpiredException ex) {
			if (debug != null && Debug.isOn(stringTable[5])) {
			    System.out.println(stringTable[6]);
			    System.out.println(candidate);
			}
		    }
		    catch (CertificateNotYetValidException ex) {
			if (debug != null && Debug.isOn(stringTable[5])) {
			    System.out.println(stringTable[2]);
			    System.out.println(candidate);
			}
		    }
		    catch (GeneralSecurityException ex) {
			if (debug != null && Debug.isOn(stringTable[5])) {
			    System.out.println(stringTable[4]);
			    System.out.println(candidate);
			}
		    }
		}
	    }
	}

	if (debug != null && Debug.isOn(stringTable[5])) {
	    System.out.println(stringTable[0]);
	}
	// Reached when the last cert is self-issued or no stored cert with its issuer name both is
	// valid and verifies it.
	throw new ChainValidationException(ChainValidationException.noPath);
    }

    /**
     * X509Certificate.equals compares encoded forms, so a match returns the chain's own object,
     * not the stored copy.
     */
    private X509Certificate findTrustedCopy(X509Certificate cert) {
	X500Principal subject = cert.getSubjectX500Principal();
	List<X509Certificate> subjBySubj = certsBySubject.get(subject);
	if (subjBySubj == null)
	    return null;
	for (X509Certificate candidate : subjBySubj) {
	    if (candidate.equals(cert))
		return cert;
	}
	return null;
    }

    // A single-character string is masked once more before decoding.
    private static char[] toXorChars(String string) {
        char[] xorChars = string.toCharArray();
        if (xorChars.length < 2 && xorChars.length > 0) {
            xorChars[0] ^= 17;
        }    
        return xorChars;
    }

    // Strings are stored XOR-masked with a five-character key.
    private static String xorToString(char[] xorChars) {
      for (int i = 0; i < xorChars.length; i++) {
        int k = 17;
        switch (i % 5) {
          case 0: k = 58;
                  break;
          case 1: k = 121;
                  break;
          case 2: k = 68;
                  break;
          case 3: k = 109;
                  break;
        }
        xorChars[i] ^= k;
      }    
      return new String(xorChars).intern();
    }
}
