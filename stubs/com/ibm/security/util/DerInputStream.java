// Stand-in for com.ibm.security.util.DerInputStream: hands on to the JDK's sun.security.util.DerInputStream.
package com.ibm.security.util;

import java.io.IOException;

public class DerInputStream extends sun.security.util.DerInputStream {

    public DerInputStream(byte[] data) throws IOException {
        super(data);
    }
}
