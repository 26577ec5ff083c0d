/*
 * Stand-in for the platform's PKCS#11 token key (com.ibm.pkcs11.P11Key). There is no
 * token device here, so no key is ever one of these.
 */
package com.ibm.pkcs11;

public interface P11Key {

    /** Releases the key object on the token. */
    void rm();
}
