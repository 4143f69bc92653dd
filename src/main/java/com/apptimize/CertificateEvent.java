/*
 * Map of report parameters built from the subject and issuer names of one X.509 certificate.
 */
package com.apptimize;

import java.security.cert.X509Certificate;
import java.util.HashMap;

/** Parameters of a debug-certificate report: the certificate's subject and issuer. */
class CertificateEvent extends HashMap<String, Object> {
    CertificateEvent(X509Certificate certificate) {
        // X500Principal.getName() gives the RFC 2253 string form of each distinguished name.
        put("subject", certificate.getSubjectX500Principal().getName());
        put("issuer", certificate.getIssuerX500Principal().getName());
    }
}
