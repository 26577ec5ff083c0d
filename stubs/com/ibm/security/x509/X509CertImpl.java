// Stand-in for com.ibm.security.x509.X509CertImpl: hands on to the JDK's sun.security.x509.X509CertImpl.
// Certificates made by the JDK's CertificateFactory are not instances of this class.
package com.ibm.security.x509;

import com.ibm.security.util.ObjectIdentifier;

public class X509CertImpl extends sun.security.x509.X509CertImpl {

    public Object getExtension(ObjectIdentifier id) {
        Object ext = getExtension(id.toJdk());
        if (ext instanceof sun.security.x509.NetscapeCertTypeExtension) {
            return new NetscapeCertTypeExtension((sun.security.x509.NetscapeCertTypeExtension) ext);
        }
        return ext;
    }
}
