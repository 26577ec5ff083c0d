/*
 * Represents the ec_point_formats hello extension in both directions: the parsing constructor
 * checks the declared extension length against the one-byte-counted list it reads, and writeTo and
 * length produce the same layout for sending. DEFAULT is the client's offer of the uncompressed
 * format only.
 */
package com.ibm.jsse2;

import java.io.IOException;

import javax.net.ssl.SSLProtocolException;

/** ec_point_formats (RFC 4492): a list of one-byte point formats. */
final class ECPointFormatsExtension extends HelloExtension {
    /** The formats a client offers: uncompressed. */
    static final ECPointFormatsExtension DEFAULT = new ECPointFormatsExtension(new byte[] { 0 });

    private final byte[] formats;

    private ECPointFormatsExtension(byte[] formats) {
        super(ExtensionType.EC_POINT_FORMATS);
        this.formats = formats;
    }

    ECPointFormatsExtension(HandshakeInput in, int length) throws IOException {
        super(ExtensionType.EC_POINT_FORMATS);
        // The body holds at least the one-byte count, so length 0 is refused before reading.
        if (length < 1) {
            throw new SSLProtocolException("Invalid ec_point_formats extension");
        }
        formats = in.getBytes8();
        // The extension length must equal the count byte plus the list: length 3 fits two formats,
        // and anything else is refused.
        if (formats.length + 1 != length) {
            throw new SSLProtocolException("Invalid ec_point_formats extension");
        }
    }

    /**
     * Two bytes of type, two of length, one of count, then the formats: 6 for DEFAULT.
     */
    @Override int length() { return 5 + formats.length; }

    @Override void writeTo(ByteOutput out) throws IOException {
        out.putInt16(type.id);
        out.putInt16(formats.length + 1);
        out.putBytes8(formats);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("Extension ").append(type).append(", formats: [");
        for (int i = 0; i < formats.length; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            switch (formats[i]) {
                case 0:
                    sb.append("uncompressed");
                    break;
                case 1:
                    sb.append("ansiX962_compressed_prime");
                    break;
                case 2:
                    sb.append("ansiX962_compressed_char2");
                    break;
                default:
                    // Masked so a byte above 127 prints as 0 to 255 rather than as a negative
                    // number.
                    sb.append("unknown format ").append(formats[i] & 0xff);
                    break;
            }
        }
        return sb.append(']').toString();
    }
}
