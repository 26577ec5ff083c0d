/*
 * Parses and re-encodes the server_name hello extension, keeping each entry's type and raw name
 * bytes in two parallel lists indexed alike. The parsing constructor checks that the declared list
 * length matches the extension length and that every entry fits in what remains. length and
 * writeTo then rebuild the same bytes, with the empty form written as just a type and a zero
 * length.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLProtocolException;

/** server_name (RFC 6066): a list of (name_type, name); a server sends it empty. */
final class ServerNameExtension extends HelloExtension {
    private final List<Integer> nameTypes = new ArrayList<Integer>();
    private final List<byte[]> names = new ArrayList<byte[]>();
    /** The length of the name list; -1 when the extension data are empty. */
    private final int listLength;

    ServerNameExtension(HandshakeInput in, int length) throws IOException {
        super(ExtensionType.SERVER_NAME);
        // Empty extension data mark the server's form; listLength becomes -1, which length and
        // writeTo test for.
        if (length == 0) {
            listLength = -1;
            return;
        }
        listLength = in.getInt16();
        if (listLength + 2 != length) {
            throw new SSLProtocolException("Invalid server_name extension");
        }
        int remaining = listLength;
        while (remaining > 0) {
            if (remaining < 3) {
                throw new SSLProtocolException("Invalid server_name extension");
            }
            int nameType = in.getInt8();
            int nameLength = in.getInt16();
            // Each entry takes 3 header bytes plus the name: with 14 bytes left, a name of 12
            // would overrun and fails, while one of 11 consumes all 14.
            if (nameLength > remaining - 3) {
                throw new SSLProtocolException("Invalid server_name extension");
            }
            nameTypes.add(nameType);
            names.add(in.getBytes(nameLength));
            remaining -= 3 + nameLength;
        }
    }

    @Override int length() {
        // Type and length fields take 4 bytes and the list length 2 more: one 11-byte host name
        // gives listLength 14 and a total of 20.
        return listLength < 0 ? 4 : 6 + listLength;
    }

    @Override void writeTo(ByteOutput out) throws IOException {
        out.putInt16(type.id);
        if (listLength < 0) {
            out.putInt16(0);
            return;
        }
        out.putInt16(listLength + 2);
        out.putInt16(listLength);
        for (int i = 0; i < names.size(); i++) {
            out.putInt8(nameTypes.get(i));
            out.putBytes16(names.get(i));
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("Extension ").append(type).append(": [");
        for (int i = 0; i < names.size(); i++) {
            if (i > 0) {
                sb.append(", ");
            }
            if (nameTypes.get(i) == 0) {
                sb.append("host_name=").append(new String(names.get(i), StandardCharsets.US_ASCII));
            } else {
                sb.append("type_").append(nameTypes.get(i)).append('=').append(toHex(names.get(i)));
            }
        }
        return sb.append(']').toString();
    }
}
