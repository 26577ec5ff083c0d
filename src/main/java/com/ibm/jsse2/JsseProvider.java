package com.ibm.jsse2;

import java.security.Provider;

/**
 * The provider the JDK's security framework loads: SSLContext "TLS" and its
 * aliases, served by ConnectionContext.
 */
public final class JsseProvider extends Provider {

    private static final long serialVersionUID = 1L;

    public JsseProvider() {
        super("JSSE", "1.0", "SSL 3.0 and TLS 1.0-1.2 provider");
        put("SSLContext.TLS", ConnectionContext.class.getName());
        for (String alias : new String[] { "SSL", "SSLv3", "TLSv1", "TLSv1.1", "TLSv1.2" }) {
            put("Alg.Alias.SSLContext." + alias, "TLS");
        }
    }
}
