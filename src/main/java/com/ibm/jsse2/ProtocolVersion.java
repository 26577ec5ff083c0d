/*
 * Keeps the fixed protocol versions as shared instances; fromBytes maps wire bytes and valueOf
 * maps JSSE names onto them.
 */
package com.ibm.jsse2;

/**
 * An SSL/TLS protocol version. The instances are canonical: compare them with ==.
 */
final class ProtocolVersion {

    static final ProtocolVersion NULL = new ProtocolVersion(0xffff, "NONE");
    static final ProtocolVersion SSL_V2_HELLO = new ProtocolVersion(0x0002, "SSLv2Hello");
    static final ProtocolVersion SSL30 = new ProtocolVersion(0x0300, "SSLv3");
    static final ProtocolVersion TLS10 = new ProtocolVersion(0x0301, "TLSv1");
    static final ProtocolVersion TLS11 = new ProtocolVersion(0x0302, "TLSv1.1");
    static final ProtocolVersion TLS12 = new ProtocolVersion(0x0303, "TLSv1.2");

    static final ProtocolVersion MIN = SSL30;
    static final ProtocolVersion MAX = TLS12;
    static final ProtocolVersion DEFAULT = TLS12;
    /** The version of the records read before one is negotiated. */
    static final ProtocolVersion INITIAL = TLS10;

    /**
     * The versions fromBytes and valueOf search; NULL is not among them, so neither lookup answers
     * it.
     */
    private static final ProtocolVersion[] KNOWN = { SSL_V2_HELLO, SSL30, TLS10, TLS11, TLS12 };

    /** The version as one number, major << 8 | minor. */
    final int v;
    final byte major;
    final byte minor;
    final String name;

    private ProtocolVersion(int v, String name) {
        this.v = v;
        // The unsigned shift and byte casts split v into its two wire bytes: 0x0303 gives major 3,
        // minor 3.
        this.major = (byte) (v >>> 8);
        this.minor = (byte) v;
        this.name = name;
    }

    static ProtocolVersion fromBytes(byte major, byte minor) {
        // Masking with 0xff keeps bytes above 127 from sign-extending before they are combined.
        int v = ((major & 0xff) << 8) | (minor & 0xff);
        for (ProtocolVersion known : KNOWN) {
            if (known.v == v) {
                return known;
            }
        }
        // An unlisted pair gets a fresh instance that == never matches; bytes 3, 4 give
        // "Unknown-3.4".
        return new ProtocolVersion(v, "Unknown-" + (major & 0xff) + "." + (minor & 0xff));
    }

    /** The version of a JSSE protocol name such as "TLSv1.2". */
    static ProtocolVersion valueOf(String name) {
        for (ProtocolVersion known : KNOWN) {
            if (known.name.equals(name)) {
                return known;
            }
        }
        // "TLSv1.0" is taken as a second name for TLS10, whose own name is "TLSv1".
        if ("TLSv1.0".equals(name)) {
            return TLS10;
        }
        throw new IllegalArgumentException("Unsupported protocol: " + name);
    }

    @Override
    public String toString() {
        return name;
    }
}
