// Stand-in for com.ibm.security.krb5.PrincipalName: parses a name of the form service/host@REALM
// itself (the JDK's sun.security.krb5.PrincipalName canonicalizes a service host name through DNS).
package com.ibm.security.krb5;

public class PrincipalName {

    private final String[] nameStrings;

    /** The name type is not used here. */
    public PrincipalName(String name, int type) {
        int at = name.lastIndexOf('@');
        nameStrings = (at < 0 ? name : name.substring(0, at)).split("/");
    }

    public String[] getNameStrings() {
        return nameStrings.clone();
    }
}
