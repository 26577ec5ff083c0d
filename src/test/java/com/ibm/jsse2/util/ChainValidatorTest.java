/*
 * Builds a small PKI once: Root, Inter (a CA with path length 0) and Leaf, plus an unrelated Other
 * CA with its own leaf. The shared validator trusts only Root. The nested groups cover chains
 * completed up to a trusted certificate, rejections that name the faulty certificate, and CA rules
 * on basic constraints, path length and key usage. validate returns the chain leaf first and
 * ending at the trusted certificate.
 */
package com.ibm.jsse2.util;

import static com.ibm.jsse2.util.TestCerts.days;
import static com.ibm.jsse2.util.TestCerts.issue;
import static com.ibm.jsse2.util.TestCerts.leaf;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertThrowsExactly;

import com.ibm.jsse2.util.TestCerts.Issued;

import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;

/** The collection validator; every usage variant is the empty string, which checks no usage. */
class ChainValidatorTest {

    /**
     * Static so the nested test classes can share them; each one costs a fresh 2048-bit RSA key in
     * TestCerts.
     */
    static Issued root, inter, leaf, other, otherLeaf;
    static ChainValidator validator;

    @BeforeAll
    static void setUp() throws Exception {
        root = TestCerts.ca("CN=Root");
        // Path length 0 lets Inter sign end-entity certificates but no further CA, which
        // pathLengthConstraint relies on.
        inter = issue("CN=Inter", root, null, days(-1), days(365), 0, null);
        leaf = leaf("CN=Leaf", inter);
        other = TestCerts.ca("CN=Other");
        otherLeaf = leaf("CN=Other Leaf", other);
        validator = create(root.cert());
    }

    static ChainValidator create(X509Certificate... trusted) {
        return ChainValidator.createFromCollection(ChainValidator.COLLECTION_VALIDATOR_ID,
            ChainValidator.USAGE_VARIANT_1, List.of(trusted));
    }

    /**
     * Keeps the argument order, so index 0 is the leaf.
     */
    static X509Certificate[] chain(Issued... certs) {
        X509Certificate[] chain = new X509Certificate[certs.length];
        for (int i = 0; i < certs.length; i++) {
            chain[i] = certs[i].cert();
        }
        return chain;
    }

    /** Validation fails with a ChainValidationException naming the given certificate. */
    static void rejects(X509Certificate failing, X509Certificate[] chain) {
        ChainValidationException e =
            assertThrows(ChainValidationException.class, () -> validator.validate(chain));
        // assertSame requires the exception to carry the same object that was in the chain, not an
        // equal one.
        assertSame(failing, e.getCertificate());
    }

    @Nested
    class Completes {
        @Test
        void chainEndingBelowOrAtTheTrustedCa() throws Exception {
            X509Certificate[] full = chain(leaf, inter, root);
            // Given (Leaf, Inter), the validator appends Root; passing the full chain returns the
            // same three certificates.
            assertArrayEquals(full, validator.validate(chain(leaf, inter)));
            // A clone is passed so the expected array stays intact even if validate writes into
            // its argument.
            assertArrayEquals(full, validator.validate(full.clone()));
        }

        @Test
        void chainEndsAtItsFirstTrustedCertificate() throws Exception {
            // an expired old root of the same name with another key follows the trusted CA
            Issued oldRoot = issue("CN=Root", null, null, days(-30), days(-1), Integer.MAX_VALUE, null);
            // Trusting Inter, the chain (Leaf, Inter, oldRoot) is cut to (Leaf, Inter); oldRoot is
            // never checked, so its expiry and different key don't matter.
            assertArrayEquals(chain(leaf, inter), create(inter.cert()).validate(chain(leaf, inter, oldRoot)));
        }

        @Test
        void fromKeyStoreTrustedAndKeyEntries() throws Exception {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            // Loading with null initializes an empty keystore.
            ks.load(null, null);
            ks.setCertificateEntry("root", root.cert());
            ks.setKeyEntry("other", other.key(), "pw".toCharArray(), chain(other));
            ChainValidator fromKs = ChainValidator.createFromKeyStore(
                ChainValidator.COLLECTION_VALIDATOR_ID, ChainValidator.USAGE_VARIANT_1, ks);
            assertArrayEquals(chain(leaf, inter, root), fromKs.validate(chain(leaf, inter)));
            // The certificate of a key entry also counts as trusted: Other Leaf alone is completed
            // with Other.
            assertArrayEquals(chain(otherLeaf, other), fromKs.validate(chain(otherLeaf)));
        }
    }

    @Nested
    class Rejects {
        @Test
        void expired() throws Exception {
            // Path length -1 means no basic constraints; the certificate was valid from 30 days
            // ago to yesterday.
            Issued old = issue("CN=Old", inter, null, days(-30), days(-1), -1, null);
            rejects(old.cert(), chain(old, inter));
        }

        @Test
        void signatureByAnotherKey() throws Exception {
            // The issuer name is Inter's, but Other's key signs it, so only the signature check
            // can catch it.
            Issued forged = issue("CN=Forged", inter, other.key(), days(-1), days(365), -1, null);
            rejects(forged.cert(), chain(forged, inter));
        }

        @Test
        void issuerNotMatching() {
            // Other Leaf names Other as its issuer, not Inter, so the child is the certificate
            // reported.
            rejects(otherLeaf.cert(), chain(otherLeaf, inter));
        }

        @Test
        void noTrustedCertificateReached() {
            // No certificate in the chain is at fault when none leads to a trusted one, so the
            // exception carries null.
            rejects(null, chain(otherLeaf));
        }

        @Test
        void emptyChainWithAPlainCertificateException() {
            // assertThrowsExactly rejects subclasses, so an empty chain must not raise a
            // ChainValidationException.
            assertThrowsExactly(CertificateException.class, () -> validator.validate(new X509Certificate[0]));
        }
    }

    @Nested
    class Rules {
        @Test
        void issuerWithoutBasicConstraintsIsNoCa() throws Exception {
            Issued notCa = leaf("CN=Not A CA", root);
            // Root trusts Not A CA, but it has no basic constraints, so it is named as the failing
            // issuer of Below.
            rejects(notCa.cert(), chain(leaf("CN=Below", notCa), notCa));
        }

        @Test
        void pathLengthConstraint() throws Exception {
            Issued sub = issue("CN=Sub", inter, null, days(-1), days(365), 0, null);
            // Sub is a CA below Inter, whose path length 0 allows none; the failure names Inter,
            // the certificate whose limit is broken.
            rejects(inter.cert(), chain(leaf("CN=Sub Leaf", sub), sub, inter));
        }

        @Test
        void caKeyUsageNeedsKeyCertSign() throws Exception {
            boolean[] signOnly = {true};
            // Indexes follow the X.509 key usage bits: 0 is digitalSignature and 5 is keyCertSign,
            // so signOnly lacks keyCertSign and certSign has it.
            boolean[] certSign = {true, false, false, false, false, true};
            Issued noCertSign = issue("CN=No Cert Sign", root, null, days(-1), days(365), 1, signOnly);
            rejects(noCertSign.cert(), chain(leaf("CN=Under No Cert Sign", noCertSign), noCertSign));
            Issued withCertSign = issue("CN=Cert Sign", root, null, days(-1), days(365), 1, certSign);
            Issued under = leaf("CN=Under Cert Sign", withCertSign);
            // The same CA with keyCertSign set completes to Root.
            assertArrayEquals(chain(under, withCertSign, root), validator.validate(chain(under, withCertSign)));
        }

        @Test
        void trustedLeafAlone() throws Exception {
            X509Certificate[] alone = chain(leaf);
            // A trusted leaf is its own end point: the one-element chain comes back without any
            // issuer added.
            assertArrayEquals(alone, create(leaf.cert()).validate(alone));
        }
    }
}
