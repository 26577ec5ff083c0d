// Stand-in for com.ibm.security.util.DerValue: hands on to the JDK's sun.security.util.DerValue.
package com.ibm.security.util;

import java.io.IOException;

public class DerValue extends sun.security.util.DerValue {

    public DerValue(byte[] encoding) throws IOException {
        super(encoding);
    }
}
