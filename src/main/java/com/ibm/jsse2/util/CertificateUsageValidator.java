/*
 * Checks that an X.509 certificate fits a usage chosen when the validator is created.
 * checkCertificate picks a check by comparing that usage with entries of stringTable. Each check
 * tests key-usage bits, extended key usages and, where required, a certificate type through
 * CertificateChainValidator.hasCertType, throwing ChainValidationException at the first failure.
 * Each check then removes the critical extensions it accepts and rejects any that are left. All
 * OIDs, messages and usage names are built once in the static initializers by passing literals
 * through prepare and then decode.
 */
package com.ibm.jsse2.util;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

class CertificateUsageValidator {
	/**
	 * Holds messages, usage names and accepted critical OIDs, looked up by index; all 23 slots are
	 * filled by the static block below before any instance exists.
	 */
	private static final String[] stringTable = new String[23];

	private final String label;
	/**
	 * Selects the check in checkCertificate, and for client checks also decides whether the
	 * certificate type is tested.
	 */
	private final String usage;

	private static final String identityOid;
	private static final String caExtensionOid;
	private static final String codeSigningOid;
	private static final String anyExtendedUsageOid;
	private static final String emailProtectionOid;
	private static final String clientAuthAltOid;
	private static final String allowedCriticalOid;
	private static final String serverAuthOid;
	private static final String clientAuthOid;
	private static final String ocspSigningOid;
	private static final String keyCertSignOid;
	
	static {
		identityOid = decode(prepare(""));
		serverAuthOid = decode(prepare(""));
		caExtensionOid = decode(prepare(""));
		anyExtendedUsageOid = decode(prepare(""));
		emailProtectionOid = decode(prepare(""));
		clientAuthAltOid = decode(prepare(""));
		allowedCriticalOid = decode(prepare(""));
		codeSigningOid = decode(prepare(""));
		clientAuthOid = decode(prepare(""));
		ocspSigningOid = decode(prepare(""));
		keyCertSignOid = decode(prepare(""));

		stringTable[0] = decode(prepare(""));
		stringTable[1] = decode(prepare(""));
		stringTable[2] = decode(prepare(""));
		stringTable[3] = decode(prepare(""));
		stringTable[4] = decode(prepare(""));
		stringTable[5] = decode(prepare(""));
		stringTable[6] = decode(prepare(""));
		stringTable[7] = decode(prepare(""));
		stringTable[8] = decode(prepare(""));
		stringTable[9] = decode(prepare(""));
		stringTable[10] = decode(prepare(""));
		stringTable[11] = decode(prepare(""));
		stringTable[12] = decode(prepare(""));
		stringTable[13] = decode(prepare(""));
		stringTable[14] = decode(prepare(""));
		stringTable[15] = decode(prepare(""));
		stringTable[16] = decode(prepare(""));
		stringTable[17] = decode(prepare(""));
		stringTable[18] = decode(prepare(""));
		stringTable[19] = decode(prepare(""));
		stringTable[20] = decode(prepare(""));
		stringTable[21] = decode(prepare(""));
		stringTable[22] = decode(prepare(""));
	}

	/**
	 * These are positions in the boolean array from getKeyUsage; hasKeyUsageBit treats a position
	 * past the end as an unset bit.
	 */
	private static final int digitalSignatureIndex = 0;
	private static final int keyEnciphermentIndex = 2;
	private static final int keyAgreementIndex = 4;

	/**
	 * These hold the usage names accepted by checkPurposeCertificate, grouped by the key-usage bit
	 * each one requires; a name in none of the lists is rejected with stringTable[20].
	 */
	private static final Collection<String> digitalSignatureUsages;
	private static final Collection<String> keyEnciphermentUsages;
	private static final Collection<String> keyAgreementUsages;
	static {
		String[] usages = new String[] {
			decode(prepare("")),
			decode(prepare("")),
			decode(prepare("")),
			decode(prepare("")),
			decode(prepare("")),
			decode(prepare("")),
		};
		// Arrays.asList gives a fixed-size list backed by the array, and contains is the only
		// method called on it.
		digitalSignatureUsages = Arrays.asList(usages);
		
		usages = new String[] {
			decode(prepare("")),
		};
		keyEnciphermentUsages = Arrays.asList(usages);
		
		usages = new String[] {
			decode(prepare("")),
			decode(prepare("")),
			decode(prepare("")),
			decode(prepare("")),
		};
		keyAgreementUsages = Arrays.asList(usages);
	}

	private CertificateUsageValidator(String label, String usage) {
		this.label = label;
		this.usage = usage;
	}

	static CertificateUsageValidator create(String label, String usage) {
		return (new CertificateUsageValidator(label, usage));
	}

	/**
	 * Branches are tried in order and the first equal name wins. The usages in stringTable[11],
	 * [6] and [16] share the client check, and a name matching none of them throws with
	 * stringTable[14] followed by the usage. parameter is read only for the usage in
	 * stringTable[13], where it must be a String or a ClassCastException results.
	 */
	void checkCertificate(X509Certificate cert, Object parameter) throws CertificateException {
		// The usage in stringTable[17] accepts any certificate, including one with unrecognized
		// critical extensions.
		if (usage.equals(stringTable[17])) {
			/* Don't do any checking */
		} else if (usage.equals(stringTable[13])) {
			checkPurposeCertificate(cert, (String) parameter);
		} else if (usage.equals(stringTable[15])) {
			checkCaCertificate(cert);
		} else if (usage.equals(stringTable[11])) {
			checkClientCertificate(cert);
		} else if (usage.equals(stringTable[6])) {
			checkClientCertificate(cert);
		} else if (usage.equals(stringTable[16])) {
			checkClientCertificate(cert);
		} else if (usage.equals(stringTable[12])) {
			checkOcspSigner(cert);
		} else {
			throw new CertificateException(stringTable[14] + usage);
		}
	}

	/*
	 * Return the set of critical extension OIDs for a certificate
	 */
    private Set<String> getCriticalOids(X509Certificate cert) {
		// getCriticalExtensionOIDs returns null when the certificate has no extensions; an empty
		// set is used instead so callers can remove from it and test isEmpty without a null check.
		Set<String> criticalSet = cert.getCriticalExtensionOIDs();
		if (criticalSet == null) {
			criticalSet = Collections.emptySet();
		}
		return criticalSet;
	}

	private void checkRemainingExtensions(Set<String> criticalSet) throws CertificateException {
		// Every check accepts stringTable[8] as critical; whatever is left after the caller's
		// removals is listed in the exception message.
		criticalSet.remove(stringTable[8]);
		if (!criticalSet.isEmpty()) {
			throw new CertificateException("Unrecognized critical extensions: " + criticalSet);
		}
	}

	private boolean hasExtendedUsage(X509Certificate cert, Set<String> criticalSet,
			String extendedUsageToCheck) throws CertificateException {
		// A missing extension and anyExtendedUsageOid both grant every extended usage, so a list
		// holding only anyExtendedUsageOid passes a check for serverAuthOid.
		List<String> usages = cert.getExtendedKeyUsage();
		if (usages == null) {
			/* No EKU section means that all usages apply */
			return true;
		}
		if (usages.contains(extendedUsageToCheck)) {
			return true;
		} else {
			/* anyExtendedKeyUsage also allows this usage */
			return usages.contains(anyExtendedUsageOid);
		}
	}

	private boolean hasKeyUsageBit(X509Certificate cert, int bit) throws CertificateException {
		boolean[] bits = cert.getKeyUsage();
		if (bits == null) {
			/* No KU section means that all usages apply */
			return true;
		}
		// Bits past the array length count as unset: a 3-element array queried at
		// keyAgreementIndex (4) returns false.
		return ((bits.length > bit) && bits[bit]);
	}

	/*
	 * The following is verified:
	 * KU: digitalSignature
	 * EKU: serverAuthOid, or any EKU
	 * Certificate type: caExtensionOid
	 */
	private void checkCaCertificate(X509Certificate cert)
			throws CertificateException {
		Set<String> criticalSet = getCriticalOids(cert);

		if (!hasKeyUsageBit(cert, digitalSignatureIndex)) {
			throw new ChainValidationException(stringTable[4],
					ChainValidationException.unusedType, cert);
		}

		if (!hasExtendedUsage(cert, criticalSet, serverAuthOid)) {
			throw new ChainValidationException(stringTable[2],
					ChainValidationException.unusedType, cert);
		}

		if (!CertificateChainValidator.hasCertType(cert, caExtensionOid)) {
			throw new ChainValidationException(stringTable[0],
					ChainValidationException.unusedType, cert);
		}

		// These three removals match those in checkPurposeCertificate, so both checks accept the
		// same critical extensions.
		criticalSet.remove(stringTable[3]);
		criticalSet.remove(allowedCriticalOid);
		criticalSet.remove(stringTable[1]);
		checkRemainingExtensions(criticalSet);
	}

	/*
	 * The following is verified:
	 * KU: Key Agreement, Digital Signature, or Key Encipherment, depending on the usage
	 * EKU: clientAuthAltOid, codeSigningOid or emailProtectionOid, or anyExtendedKeyUsage
	 * Certificate type: identityOid
	 */
	private void checkPurposeCertificate(X509Certificate cert, String usageToCheck)
			throws CertificateException {
		Set<String> criticalSet = getCriticalOids(cert);

		// Only the first list that holds usageToCheck decides which bit is required; a name found
		// in keyEnciphermentUsages needs bit 2 even if it also appears in a later list.
		if (keyEnciphermentUsages.contains(usageToCheck)) {
			if (!hasKeyUsageBit(cert, keyEnciphermentIndex)) {
				throw new ChainValidationException(stringTable[18],
						ChainValidationException.unusedType, cert);
			}
		} else if (digitalSignatureUsages.contains(usageToCheck)) {
			if (!hasKeyUsageBit(cert, digitalSignatureIndex)) {
				throw new ChainValidationException(stringTable[4],
						ChainValidationException.unusedType, cert);
			}
		} else if (keyAgreementUsages.contains(usageToCheck)) {
			if (!hasKeyUsageBit(cert, keyAgreementIndex)) {
				throw new ChainValidationException(stringTable[22],
						ChainValidationException.unusedType, cert);
			}
		} else {
			throw new CertificateException(stringTable[20] + usageToCheck);
		}

		// Passes if any one of the three extended usages is allowed; with no extended key usage
		// extension, the first call already returns true.
		if (!(hasExtendedUsage(cert, criticalSet, clientAuthAltOid)
				|| hasExtendedUsage(cert, criticalSet, codeSigningOid)
				|| hasExtendedUsage(cert, criticalSet, emailProtectionOid))) {
			throw new ChainValidationException(stringTable[19],
					ChainValidationException.unusedType, cert);
		}

		if (!CertificateChainValidator.hasCertType(cert, identityOid)) {
			throw new ChainValidationException(stringTable[21],
					ChainValidationException.unusedType, cert);
		}

		criticalSet.remove(stringTable[3]);
		criticalSet.remove(allowedCriticalOid);
		criticalSet.remove(stringTable[1]);
		checkRemainingExtensions(criticalSet);
	}

	/*
	 * The following is verified:
	 * KU: digitalSignature
	 * EKU: client auth, or anyExtendedKeyUsage
	 * Certificate type: keyCertSignOid, not checked for the usage in stringTable[6]
	 */
	private void checkClientCertificate(X509Certificate cert)
			throws CertificateException {
		Set<String> criticalSet = getCriticalOids(cert);

		if (!hasKeyUsageBit(cert, digitalSignatureIndex)) {
			throw new ChainValidationException(stringTable[4],
					ChainValidationException.unusedType, cert);
		}

		if (!hasExtendedUsage(cert, criticalSet, clientAuthOid)) {
			throw new ChainValidationException(stringTable[7],
					ChainValidationException.unusedType, cert);
		}

		// For the usage in stringTable[6], the type check is skipped and stringTable[1] stays in
		// the critical set, so a certificate marking that extension critical fails in
		// checkRemainingExtensions.
		if (!usage.equals(stringTable[6])) {
			if (!CertificateChainValidator.hasCertType(cert, keyCertSignOid)) {
				throw new ChainValidationException(stringTable[5],
						ChainValidationException.unusedType, cert);
			}
			criticalSet.remove(stringTable[1]);
		}

		criticalSet.remove(stringTable[3]);
		criticalSet.remove(allowedCriticalOid);
		checkRemainingExtensions(criticalSet);
	}

	/*
	 * The following is verified:
	 * KU: digitalSignature
	 * EKU: OcspSigning
	 * EKU must be present.
	 */
	private void checkOcspSigner(X509Certificate cert)
			throws CertificateException {
		Set<String> criticalSet = getCriticalOids(cert);

		/* Key Usage */
		if (!hasKeyUsageBit(cert, digitalSignatureIndex)) {
			throw new ChainValidationException(stringTable[4],
					ChainValidationException.unusedType, cert);
		}

		// This explicit null test is required because hasExtendedUsage would treat a missing
		// extension as allowing every usage, which would let such a certificate pass here.
		if (cert.getExtendedKeyUsage() == null) {
			throw new ChainValidationException(stringTable[10],
					ChainValidationException.unusedType, cert);
		}

		if (!hasExtendedUsage(cert, criticalSet, ocspSigningOid)) {
			throw new ChainValidationException(stringTable[9],
					ChainValidationException.unusedType, cert);
		}

		// No type check is made and stringTable[1] is not removed, so a certificate marking that
		// extension critical is rejected.
		criticalSet.remove(stringTable[3]);
		criticalSet.remove(allowedCriticalOid);
		checkRemainingExtensions(criticalSet);
	}

	/*
	 * First step of decoding a masked string constant: a single-character
	 * value gets its character masked once more.
	 */
	private static char[] prepare(String encoded) {
		// Empty input returns an empty array, which decode turns into an empty string.
		char[] chars = encoded.toCharArray();
		int length;
		do {
			length = chars.length;
			if (length != 1) {
				return chars;
			}
		} while (length == 0);
		// Together with decode, which xors index 0 with 0x75, a one-character value ends up xored
		// with 0x5 ^ 0x75 = 0x70.
		chars[0] ^= 0x5;
		return chars;
	}

	/*
	 * Second step of decoding a masked string constant: every character is
	 * xored with a key that repeats every five characters.
	 */
	private static String decode(char[] chars) {
		int i = 0;
		while (i < chars.length) {
			char key;
			// The key cycles with the position: index 7 gives 7 % 5 = 2 and key 0x27, while index
			// 9 falls to the default, 0x5.
			switch (i % 5) {
			case 0: key = 0x75; break;
			case 1: key = 0x7d; break;
			case 2: key = 0x27; break;
			case 3: key = 0x13; break;
			default: key = 0x5; break;
			}
			chars[i] ^= key;
			i++;
		}
		// Interning returns the canonical instance, so equal decoded strings share one object; the
		// comparisons above still use equals.
		return new String(chars).intern();
	}
}
