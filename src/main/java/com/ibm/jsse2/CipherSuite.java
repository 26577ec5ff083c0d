/*
 * Builds, at class load, one canonical registry of the provider's SSL/TLS cipher suites. Each
 * suite combines a key exchange, bulk cipher, MAC and PRF with the range of protocol versions it
 * may be used with. The static block registers the suites in preference order into an id map and a
 * name map. valueOf looks a suite up by JSSE name or by its two wire bytes, and allSupported
 * returns the suites in that order, filtered by what the installed JCE providers and policy offer.
 * The nested types describe the parts of a suite, and the bulk ciphers probe their availability
 * once, when their constants are created.
 */
package com.ibm.jsse2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;

/**
 * An SSL/TLS cipher suite: key exchange, bulk cipher, MAC and PRF. The
 * instances are canonical: compare them with ==.
 */
final class CipherSuite {

    /** The key exchanges; name is the authentication type handed to trust managers. */
    enum KeyExchangeType {
        /**
         * K_RSA_FIPS shares the name "RSA" with K_RSA, so trust managers see the same
         * authentication type for both.
         */
        K_NULL("NULL"), K_RSA("RSA"), K_RSA_FIPS("RSA"), K_RSA_EXPORT("RSA_EXPORT"),
        K_DH_RSA("DH_RSA"), K_DH_DSS("DH_DSS"), K_DHE_DSS("DHE_DSS"), K_DHE_RSA("DHE_RSA"),
        K_DH_ANON("DH_anon"), K_ECDH_ECDSA("ECDH_ECDSA"), K_ECDH_RSA("ECDH_RSA"),
        K_ECDHE_ECDSA("ECDHE_ECDSA"), K_ECDHE_RSA("ECDHE_RSA"), K_ECDH_ANON("ECDH_anon"),
        K_KRB5("KRB5"), K_KRB5_EXPORT("KRB5_EXPORT"), K_SCSV("SCSV");

        final String name;

        KeyExchangeType(String name) {
            this.name = name;
        }

        boolean isEc() {
            // The ECDH, ECDHE and anonymous ECDH exchanges all start with "EC", so each of them
            // depends on EC_AVAILABLE.
            return name.startsWith("EC");
        }

        boolean isAvailable() {
            return !isEc() || EC_AVAILABLE;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /** A bulk cipher. */
    static final class CipherSuiteInfo {
        final String name;
        /** The JCE transformation. */
        final String algorithm;
        /** The JCE key algorithm. */
        final String keyAlgorithm;
        /** Key bytes taken from the key block, and the key length after export expansion. */
        final int keySize;
        final int expandedKeySize;
        final int ivLength;
        /** True for CBC ciphers: records carry padding and, from TLS 1.1 on, an explicit IV. */
        final boolean explicitIv;
        final boolean exportable;
        final boolean isAvailable;

        CipherSuiteInfo(String name, String algorithm, String keyAlgorithm, int keySize,
                int expandedKeySize, int ivLength, boolean exportable) {
            this.name = name;
            this.algorithm = algorithm;
            this.keyAlgorithm = keyAlgorithm;
            this.keySize = keySize;
            this.expandedKeySize = expandedKeySize;
            this.ivLength = ivLength;
            // Only the CBC ciphers below are given a non-zero IV length, so ivLength alone decides
            // explicitIv; RC4 and NULL get false.
            this.explicitIv = ivLength != 0;
            this.exportable = exportable;
            // The NULL cipher has no transformation and counts as available; every other cipher
            // needs both a JCE provider and a policy that allows its expanded key length.
            this.isAvailable = algorithm == null || available(algorithm, expandedKeySize);
        }

        private static boolean available(String algorithm, int keySize) {
            try {
                Cipher.getInstance(algorithm);
                // Compares in bits: AES_256 needs a maximum of at least 32 × 8 = 256, and RC4_40
                // is checked at its expanded 16 bytes, 128 bits, not at its 5 key bytes. Any
                // exception from the lookup counts as not available.
                return Cipher.getMaxAllowedKeyLength(algorithm) >= keySize * 8;
            } catch (Exception e) {
                return false;
            }
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /** A MAC: size in bytes and the hash behind it. */
    static final class MacAlg {
        final String name;
        final int size;
        final String hashName;

        MacAlg(String name, int size, String hashName) {
            this.name = name;
            this.size = size;
            this.hashName = hashName;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /** The TLS 1.2 PRF of a suite; suites of earlier versions use the MD5/SHA-1 one. */
    static final class Prf {
        final String name;
        private final String hashName;

        Prf(String name, String hashName) {
            this.name = name;
            this.hashName = hashName;
        }

        String getHashName() {
            return hashName;
        }
    }

    /**
     * Probes once, at class load, for an ECDH KeyAgreement; the result gates every EC key
     * exchange.
     */
    static final boolean EC_AVAILABLE = ecAvailable();

    static final CipherSuiteInfo NULL = new CipherSuiteInfo("NULL", null, null, 0, 0, 0, false);
    /**
     * The export ciphers draw 5 key bytes and expand them, RC4_40 to 16 and DES_40 to 8; the
     * non-export ciphers use the same number for both sizes.
     */
    static final CipherSuiteInfo RC4_40 = new CipherSuiteInfo("RC4_40", "RC4", "RC4", 5, 16, 0, true);
    static final CipherSuiteInfo RC4_128 = new CipherSuiteInfo("RC4_128", "RC4", "RC4", 16, 16, 0, false);
    static final CipherSuiteInfo DES_40 = new CipherSuiteInfo("DES40_CBC", "DES/CBC/NoPadding", "DES", 5, 8, 8, true);
    static final CipherSuiteInfo DES = new CipherSuiteInfo("DES_CBC", "DES/CBC/NoPadding", "DES", 8, 8, 8, false);
    static final CipherSuiteInfo DES3 = new CipherSuiteInfo("3DES_EDE_CBC", "DESede/CBC/NoPadding", "DESede", 24, 24, 8, false);
    static final CipherSuiteInfo AES_128 = new CipherSuiteInfo("AES_128_CBC", "AES/CBC/NoPadding", "AES", 16, 16, 16, false);
    static final CipherSuiteInfo AES_256 = new CipherSuiteInfo("AES_256_CBC", "AES/CBC/NoPadding", "AES", 32, 32, 16, false);

    static final MacAlg M_NULL = new MacAlg("NULL", 0, null);
    static final MacAlg M_MD5 = new MacAlg("MD5", 16, "MD5");
    static final MacAlg M_SHA = new MacAlg("SHA", 20, "SHA-1");
    static final MacAlg M_SHA256 = new MacAlg("SHA256", 32, "SHA-256");

    static final Prf P_NONE = new Prf("NONE", null);
    static final Prf P_SHA256 = new Prf("SHA256", "SHA-256");

    /**
     * Both maps keep insertion order, which is the preference order of the registrations below.
     * They must be declared before C_NULL and the static block, because static initialisers run in
     * text order and register writes into these maps.
     */
    private static final Map<Integer, CipherSuite> BY_ID = new LinkedHashMap<>();
    private static final Map<String, CipherSuite> BY_NAME = new LinkedHashMap<>();

    final String name;
    final int id;
    final KeyExchangeType keyExchange;
    final CipherSuiteInfo cipher;
    final MacAlg macAlg;
    final Prf prf;
    final boolean exportable;
    /** Enabled unless the application asks otherwise. */
    final boolean enabledByDefault;
    /** The first version the suite may be used with, and the first it may no longer be. */
    final int supported;
    final int obsoleted;

    private CipherSuite(String name, int id, KeyExchangeType keyExchange, CipherSuiteInfo cipher,
            MacAlg macAlg, int supported, int obsoleted) {
        this.name = name;
        this.id = id;
        this.keyExchange = keyExchange;
        this.cipher = cipher;
        this.macAlg = macAlg;
        // A suite that starts at TLS 1.2 gets the SHA-256 PRF; every other suite gets P_NONE.
        this.prf = supported >= ProtocolVersion.TLS12.v ? P_SHA256 : P_NONE;
        this.exportable = cipher.exportable;
        // The || binds loosest, so the renegotiation SCSV is always enabled. Any other suite is
        // enabled only when its cipher is not NULL or exportable and its key exchange is not
        // anonymous DH, anonymous ECDH or K_NULL.
        this.enabledByDefault = keyExchange == KeyExchangeType.K_SCSV || cipher != NULL && !cipher.exportable
                && keyExchange != KeyExchangeType.K_DH_ANON && keyExchange != KeyExchangeType.K_ECDH_ANON
                && keyExchange != KeyExchangeType.K_NULL;
        this.supported = supported;
        this.obsoleted = obsoleted;
    }

    /**
     * These two are registered ahead of the static block, so they come first in BY_ID order.
     * allSupported skips C_NULL, which leaves the SCSV at the head of the supported list whenever
     * it is available.
     */
    static final CipherSuite C_NULL = add("SSL_NULL_WITH_NULL_NULL", 0x0000, KeyExchangeType.K_NULL, NULL, M_NULL);
    static final CipherSuite RENEGOTIATION_SCSV = add("TLS_EMPTY_RENEGOTIATION_INFO_SCSV", 0x00ff, KeyExchangeType.K_SCSV, NULL, M_NULL);

    static {
        KeyExchangeType ecdheEcdsa = KeyExchangeType.K_ECDHE_ECDSA;
        KeyExchangeType ecdheRsa = KeyExchangeType.K_ECDHE_RSA;
        KeyExchangeType rsa = KeyExchangeType.K_RSA;
        KeyExchangeType ecdhEcdsa = KeyExchangeType.K_ECDH_ECDSA;
        KeyExchangeType ecdhRsa = KeyExchangeType.K_ECDH_RSA;
        KeyExchangeType dheRsa = KeyExchangeType.K_DHE_RSA;
        KeyExchangeType dheDss = KeyExchangeType.K_DHE_DSS;
        KeyExchangeType dhAnon = KeyExchangeType.K_DH_ANON;
        KeyExchangeType ecdhAnon = KeyExchangeType.K_ECDH_ANON;
        // in order of preference
        add12("TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA256", 0xc023, ecdheEcdsa, AES_128);
        add12("TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256", 0xc027, ecdheRsa, AES_128);
        add12("TLS_RSA_WITH_AES_256_CBC_SHA256", 0x003d, rsa, AES_256);
        add12("TLS_RSA_WITH_AES_128_CBC_SHA256", 0x003c, rsa, AES_128);
        add12("TLS_ECDH_ECDSA_WITH_AES_128_CBC_SHA256", 0xc025, ecdhEcdsa, AES_128);
        add12("TLS_ECDH_RSA_WITH_AES_128_CBC_SHA256", 0xc029, ecdhRsa, AES_128);
        add12("TLS_DHE_RSA_WITH_AES_256_CBC_SHA256", 0x006b, dheRsa, AES_256);
        add12("TLS_DHE_DSS_WITH_AES_256_CBC_SHA256", 0x006a, dheDss, AES_256);
        add12("TLS_DHE_RSA_WITH_AES_128_CBC_SHA256", 0x0067, dheRsa, AES_128);
        add12("TLS_DHE_DSS_WITH_AES_128_CBC_SHA256", 0x0040, dheDss, AES_128);
        add("TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA", 0xc00a, ecdheEcdsa, AES_256, M_SHA);
        add("TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA", 0xc014, ecdheRsa, AES_256, M_SHA);
        add("TLS_RSA_WITH_AES_256_CBC_SHA", 0x0035, rsa, AES_256, M_SHA);
        add("TLS_ECDH_ECDSA_WITH_AES_256_CBC_SHA", 0xc005, ecdhEcdsa, AES_256, M_SHA);
        add("TLS_ECDH_RSA_WITH_AES_256_CBC_SHA", 0xc00f, ecdhRsa, AES_256, M_SHA);
        add("TLS_DHE_RSA_WITH_AES_256_CBC_SHA", 0x0039, dheRsa, AES_256, M_SHA);
        add("TLS_DHE_DSS_WITH_AES_256_CBC_SHA", 0x0038, dheDss, AES_256, M_SHA);
        add("TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA", 0xc009, ecdheEcdsa, AES_128, M_SHA);
        add("TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA", 0xc013, ecdheRsa, AES_128, M_SHA);
        add("TLS_RSA_WITH_AES_128_CBC_SHA", 0x002f, rsa, AES_128, M_SHA);
        add("TLS_ECDH_ECDSA_WITH_AES_128_CBC_SHA", 0xc004, ecdhEcdsa, AES_128, M_SHA);
        add("TLS_ECDH_RSA_WITH_AES_128_CBC_SHA", 0xc00e, ecdhRsa, AES_128, M_SHA);
        add("TLS_DHE_RSA_WITH_AES_128_CBC_SHA", 0x0033, dheRsa, AES_128, M_SHA);
        add("TLS_DHE_DSS_WITH_AES_128_CBC_SHA", 0x0032, dheDss, AES_128, M_SHA);
        add("TLS_ECDHE_ECDSA_WITH_RC4_128_SHA", 0xc007, ecdheEcdsa, RC4_128, M_SHA);
        add("TLS_ECDHE_RSA_WITH_RC4_128_SHA", 0xc011, ecdheRsa, RC4_128, M_SHA);
        add("SSL_RSA_WITH_RC4_128_SHA", 0x0005, rsa, RC4_128, M_SHA);
        add("TLS_ECDH_ECDSA_WITH_RC4_128_SHA", 0xc002, ecdhEcdsa, RC4_128, M_SHA);
        add("TLS_ECDH_RSA_WITH_RC4_128_SHA", 0xc00c, ecdhRsa, RC4_128, M_SHA);
        add("SSL_RSA_WITH_RC4_128_MD5", 0x0004, rsa, RC4_128, M_MD5);
        add("TLS_ECDHE_ECDSA_WITH_3DES_EDE_CBC_SHA", 0xc008, ecdheEcdsa, DES3, M_SHA);
        add("TLS_ECDHE_RSA_WITH_3DES_EDE_CBC_SHA", 0xc012, ecdheRsa, DES3, M_SHA);
        add("SSL_RSA_WITH_3DES_EDE_CBC_SHA", 0x000a, rsa, DES3, M_SHA);
        add("TLS_ECDH_ECDSA_WITH_3DES_EDE_CBC_SHA", 0xc003, ecdhEcdsa, DES3, M_SHA);
        add("TLS_ECDH_RSA_WITH_3DES_EDE_CBC_SHA", 0xc00d, ecdhRsa, DES3, M_SHA);
        add("SSL_DHE_RSA_WITH_3DES_EDE_CBC_SHA", 0x0016, dheRsa, DES3, M_SHA);
        add("SSL_DHE_DSS_WITH_3DES_EDE_CBC_SHA", 0x0013, dheDss, DES3, M_SHA);
        add("SSL_RSA_FIPS_WITH_3DES_EDE_CBC_SHA", 0xfeff, KeyExchangeType.K_RSA_FIPS, DES3, M_SHA);
        // addUpTo sets an exclusive upper version: these DES suites may be used below TLS 1.2 but
        // not with it, and the 40-bit export suites further down stop before TLS 1.1.
        addUpTo("SSL_RSA_WITH_DES_CBC_SHA", 0x0009, rsa, DES, M_SHA, ProtocolVersion.TLS12);
        addUpTo("SSL_DHE_RSA_WITH_DES_CBC_SHA", 0x0015, dheRsa, DES, M_SHA, ProtocolVersion.TLS12);
        addUpTo("SSL_DHE_DSS_WITH_DES_CBC_SHA", 0x0012, dheDss, DES, M_SHA, ProtocolVersion.TLS12);
        addUpTo("SSL_RSA_FIPS_WITH_DES_CBC_SHA", 0xfefe, KeyExchangeType.K_RSA_FIPS, DES, M_SHA, ProtocolVersion.TLS12);
        // not enabled by default: anonymous, export and NULL suites
        add12("TLS_DH_anon_WITH_AES_256_CBC_SHA256", 0x006d, dhAnon, AES_256);
        add12("TLS_DH_anon_WITH_AES_128_CBC_SHA256", 0x006c, dhAnon, AES_128);
        add("TLS_ECDH_anon_WITH_AES_256_CBC_SHA", 0xc019, ecdhAnon, AES_256, M_SHA);
        add("TLS_DH_anon_WITH_AES_256_CBC_SHA", 0x003a, dhAnon, AES_256, M_SHA);
        add("TLS_ECDH_anon_WITH_AES_128_CBC_SHA", 0xc018, ecdhAnon, AES_128, M_SHA);
        add("TLS_DH_anon_WITH_AES_128_CBC_SHA", 0x0034, dhAnon, AES_128, M_SHA);
        add("TLS_ECDH_anon_WITH_RC4_128_SHA", 0xc016, ecdhAnon, RC4_128, M_SHA);
        add("SSL_DH_anon_WITH_RC4_128_MD5", 0x0018, dhAnon, RC4_128, M_MD5);
        add("TLS_ECDH_anon_WITH_3DES_EDE_CBC_SHA", 0xc017, ecdhAnon, DES3, M_SHA);
        add("SSL_DH_anon_WITH_3DES_EDE_CBC_SHA", 0x001b, dhAnon, DES3, M_SHA);
        addUpTo("SSL_DH_anon_WITH_DES_CBC_SHA", 0x001a, dhAnon, DES, M_SHA, ProtocolVersion.TLS12);
        addUpTo("SSL_RSA_EXPORT_WITH_RC4_40_MD5", 0x0003, KeyExchangeType.K_RSA_EXPORT, RC4_40, M_MD5, ProtocolVersion.TLS11);
        addUpTo("SSL_DH_anon_EXPORT_WITH_RC4_40_MD5", 0x0017, dhAnon, RC4_40, M_MD5, ProtocolVersion.TLS11);
        addUpTo("SSL_RSA_EXPORT_WITH_DES40_CBC_SHA", 0x0008, KeyExchangeType.K_RSA_EXPORT, DES_40, M_SHA, ProtocolVersion.TLS11);
        addUpTo("SSL_DHE_RSA_EXPORT_WITH_DES40_CBC_SHA", 0x0014, dheRsa, DES_40, M_SHA, ProtocolVersion.TLS11);
        addUpTo("SSL_DHE_DSS_EXPORT_WITH_DES40_CBC_SHA", 0x0011, dheDss, DES_40, M_SHA, ProtocolVersion.TLS11);
        addUpTo("SSL_DH_anon_EXPORT_WITH_DES40_CBC_SHA", 0x0019, dhAnon, DES_40, M_SHA, ProtocolVersion.TLS11);
        add12("TLS_RSA_WITH_NULL_SHA256", 0x003b, rsa, NULL);
        add("TLS_ECDHE_ECDSA_WITH_NULL_SHA", 0xc006, ecdheEcdsa, NULL, M_SHA);
        add("TLS_ECDHE_RSA_WITH_NULL_SHA", 0xc010, ecdheRsa, NULL, M_SHA);
        add("SSL_RSA_WITH_NULL_SHA", 0x0002, rsa, NULL, M_SHA);
        add("TLS_ECDH_ECDSA_WITH_NULL_SHA", 0xc001, ecdhEcdsa, NULL, M_SHA);
        add("TLS_ECDH_RSA_WITH_NULL_SHA", 0xc00b, ecdhRsa, NULL, M_SHA);
        add("TLS_ECDH_anon_WITH_NULL_SHA", 0xc015, ecdhAnon, NULL, M_SHA);
        add("SSL_RSA_WITH_NULL_MD5", 0x0001, rsa, NULL, M_MD5);
    }

    /**
     * add covers every version from MIN upward with no upper limit; add12 instead fixes the MAC at
     * SHA-256 and starts at TLS 1.2.
     */
    private static CipherSuite add(String name, int id, KeyExchangeType kx, CipherSuiteInfo cipher, MacAlg mac) {
        return register(new CipherSuite(name, id, kx, cipher, mac, ProtocolVersion.MIN.v, Integer.MAX_VALUE));
    }

    private static void add12(String name, int id, KeyExchangeType kx, CipherSuiteInfo cipher) {
        register(new CipherSuite(name, id, kx, cipher, M_SHA256, ProtocolVersion.TLS12.v, Integer.MAX_VALUE));
    }

    private static void addUpTo(String name, int id, KeyExchangeType kx, CipherSuiteInfo cipher, MacAlg mac,
            ProtocolVersion obsoleted) {
        register(new CipherSuite(name, id, kx, cipher, mac, ProtocolVersion.MIN.v, obsoleted.v));
    }

    private static CipherSuite register(CipherSuite suite) {
        // A later suite with the same id or name replaces the earlier one in that map.
        BY_ID.put(suite.id, suite);
        BY_NAME.put(suite.name, suite);
        // Names that start with "SSL_" also resolve under their "TLS_" spelling, so
        // "SSL_RSA_WITH_RC4_128_SHA" is found as "TLS_RSA_WITH_RC4_128_SHA" too.
        if (suite.name.startsWith("SSL_")) {
            BY_NAME.put("TLS_" + suite.name.substring(4), suite);
        }
        return suite;
    }

    private static boolean ecAvailable() {
        try {
            KeyAgreement.getInstance("ECDH");
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** The suite of a name; IllegalArgumentException when it is unknown. */
    static CipherSuite valueOf(String name) {
        CipherSuite suite = BY_NAME.get(name);
        // The NULL_WITH_NULL_NULL suite is in the map but cannot be requested by name.
        if (suite == null || suite == C_NULL) {
            throw new IllegalArgumentException("Unsupported cipher suite: " + name);
        }
        return suite;
    }

    /** The suite of a wire id; an unknown id gives a suite that is never available. */
    static CipherSuite valueOf(int id1, int id2) {
        // Masks both bytes so that negative Java bytes from the wire combine correctly: 0xc0 and
        // 0x23 give 0xc023.
        int id = ((id1 & 0xff) << 8) | (id2 & 0xff);
        CipherSuite suite = BY_ID.get(id);
        if (suite == null) {
            // ORing in 0x10000 and dropping the first digit pads the id to four hex digits: id
            // 0x3c becomes "1003c", then "003c".
            String hex = Integer.toHexString(0x10000 | id).substring(1);
            // This placeholder starts at Integer.MAX_VALUE and is obsoleted at 0, so isSupportedBy
            // is false for every version. It is not registered, so each call builds a new instance
            // that never equals a canonical suite under ==.
            suite = new CipherSuite("Unknown 0x" + hex, id, KeyExchangeType.K_NULL, NULL, M_NULL,
                    Integer.MAX_VALUE, 0);
        }
        return suite;
    }

    /** Every suite this provider implements, in order of preference. */
    static List<CipherSuite> allSupported() {
        List<CipherSuite> list = new ArrayList<>();
        for (CipherSuite suite : BY_ID.values()) {
            // Keeps BY_ID's preference order and drops the suites whose cipher, EC support or
            // first version this runtime cannot provide.
            if (suite != C_NULL && suite.isAvailable()) {
                list.add(suite);
            }
        }
        return Collections.unmodifiableList(list);
    }

    boolean isAvailable() {
        return cipher.isAvailable && keyExchange.isAvailable() && supported <= ProtocolVersion.MAX.v;
    }

    /** Whether the suite may be used with the given version. */
    boolean isSupportedBy(ProtocolVersion version) {
        // The lower bound is inclusive and the upper bound exclusive: a suite added with
        // addUpTo(..., TLS11) works with TLS 1.0 but not with TLS 1.1.
        return version.v >= supported && version.v < obsoleted;
    }

    @Override
    public String toString() {
        return name;
    }
}
