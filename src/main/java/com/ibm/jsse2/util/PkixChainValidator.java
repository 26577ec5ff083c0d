package com.ibm.jsse2.util;

import com.ibm.security.cert.AlgorithmChecker;
import com.ibm.security.util.AlgorithmConstraints;

import java.security.AccessController;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.cert.CertPath;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathValidator;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.PKIXCertPathValidatorResult;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import sun.security.action.GetBooleanAction;

/**
 * Chain validator implementation based on the PKIX CertPathValidator and CertPathBuilder classes. 
 * Supports partial chains that end in a trusted certificate.
 */
public final class PkixChainValidator extends ChainValidator {

  private final Set<X509Certificate> trustedCerts;
  private final Map<X500Principal, List<PublicKey>> keysByPrincipal;
  private final PKIXBuilderParameters parameters;
  private final CertificateFactory certFactory;
  private final boolean legacyMode;
  private int pathLength = -1;

  /** Obfuscated names and message texts. */
  private static final String[] strings = {
    decode(""), decode(""), decode(""), decode(""),
    decode(""), decode(""), decode(""), decode(""),
    decode(""), decode(""), decode(""), decode(""),
    decode(""), decode(""), decode(""), decode("")
  };
  
  /** Revocation checking is enabled if this system property is set. */
  private final static boolean checkRevocation = AccessController.doPrivileged(new GetBooleanAction(strings[15]));

  PkixChainValidator(String variant, Collection<X509Certificate> trustedCerts) {
    super(strings[1], variant);
    this.trustedCerts = (Set<X509Certificate>)(trustedCerts instanceof Set ? trustedCerts : new HashSet<X509Certificate>(trustedCerts));
    // Build a parameter object
    Set<TrustAnchor> trustAnchors = new HashSet<TrustAnchor>();
    for (X509Certificate cert : trustedCerts) {
      trustAnchors.add(new TrustAnchor(cert, null));
    }
    try {
      parameters = new PKIXBuilderParameters(trustAnchors, null);
    } catch (InvalidAlgorithmParameterException ex) {
      throw new RuntimeException(strings[7] + ex.toString(), ex);
    }

    // Enable or disable revocation as appropriate
    configureRevocation(variant);

    // Build the map of trusted keys
    keysByPrincipal = new HashMap<X500Principal, List<PublicKey>>();
    for (X509Certificate cert : trustedCerts) {
      X500Principal certPrincipal = cert.getSubjectX500Principal();
      List<PublicKey> keys;
      if (keysByPrincipal.containsKey(certPrincipal)) {
        keys = keysByPrincipal.get(certPrincipal);
      } else {
        keys = new ArrayList<PublicKey>();
        keysByPrincipal.put(certPrincipal, keys);
      }
      keys.add(cert.getPublicKey());
    }

    // Get certificate factory
    try {
      certFactory = CertificateFactory.getInstance(strings[3], strings[5]);
    } catch (CertificateException ex) {
      throw new RuntimeException(strings[8], ex);
    } catch (NoSuchProviderException ex) {
      throw new RuntimeException(strings[4], ex);
    }
    
    legacyMode = variant.equals(strings[6]);
  }

  /**
   * Create a new PKIX chain validator using the specified parameters object. Revocation
   * settings are taken from the parameters as given.
   * @param variant value passed on to the chain validator
   * @param params the parameters object to use
   */
  PkixChainValidator(String variant, PKIXBuilderParameters params) {
    super(strings[1], variant);
    trustedCerts = new HashSet<X509Certificate>();
    for (TrustAnchor anchor : params.getTrustAnchors()) {
      X509Certificate cert = anchor.getTrustedCert();
      if (cert != null) trustedCerts.add(cert);
    }
    this.parameters = params;

    // Build the map of trusted keys
    keysByPrincipal = new HashMap<X500Principal, List<PublicKey>>();
    for (X509Certificate cert : trustedCerts) {
      X500Principal certPrincipal = cert.getSubjectX500Principal();
      List<PublicKey> keys;
      if (keysByPrincipal.containsKey(certPrincipal)) {
        keys = keysByPrincipal.get(certPrincipal);
      } else {
        keys = new ArrayList<PublicKey>();
        keysByPrincipal.put(certPrincipal, keys);
      }
      keys.add(cert.getPublicKey());
    }

    // Get certificate factory
    try {
      certFactory = CertificateFactory.getInstance(strings[3], strings[5]);
    } catch (CertificateException ex) {
      throw new RuntimeException(strings[8], ex);
    } catch (NoSuchProviderException ex) {
      throw new RuntimeException(strings[4], ex);
    }
    
    legacyMode = variant.equals(strings[6]);
  }

  /** Reverses the XOR obfuscation of a string constant. */
  private static String decode(String encoded) {
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
        case 0:
          key = 30;
          break;
        case 1:
          key = 25;
          break;
        case 2:
          key = 68;
          break;
        case 3:
          key = 111;
          break;
        default:
          key = 21;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars).intern();
  }
  
  @Override
  public Collection getCertificates() {
    return trustedCerts;
  }
  
  /**
   * Get the length of the certificate path last validated by the CertPathValidator.
   * 
   * @return the certification path length, or -1 if none was validated yet
   */
  public int getPathLength() {
    return pathLength;
  }

  /**
   * Configure revocation based on the usage variant. Revocation is only enabled for
   * two specific values, and then only if the system property is set.
   */
  private void configureRevocation(String variant) {
    if ((variant == strings[9]) || (variant == strings[10])) {
      parameters.setRevocationEnabled(checkRevocation);
    } else {
      parameters.setRevocationEnabled(false);
    }
  }

  /**
   * Utility method to get the parameters.
   * @return The CertPath parameters
   */
  public PKIXBuilderParameters getParameters() {
    return parameters;
  }
  
  /**
   * Internal validation method used by the generic {@code validate} method.
   * Leads to PKIX parameter validation path.
   */
  @Override
  X509Certificate[] doValidate(X509Certificate[] chain, Collection<X509Certificate> intermediateCerts, AlgorithmConstraints algorithmConstraints, Object parameter)
    throws CertificateException {
    // A null or empty chain is rejected
    if ((chain == null) || (chain.length == 0)) throw new CertificateException(strings[11]);

    // Work on a copy, so that algorithm constraints and the other settings made
    // here do not change the shared parameters.
    PKIXBuilderParameters params = (PKIXBuilderParameters)parameters.clone();
    
    if (algorithmConstraints != null) {
      params.addCertPathChecker(new AlgorithmChecker(algorithmConstraints));
    }
    
    // The chain is not empty here, so it is safe to search the whole thing
    // and to use the last element directly.
    X500Principal lastIssuerName = null;
    for (int i = 0; i < chain.length; i++) {
      X509Certificate c = chain[i];
      X500Principal subjectName = c.getSubjectX500Principal();
      if ((i != 0) && !subjectName.equals(lastIssuerName)) {
        // We have broken the chain, so we have a partial chain.
        return (buildPath(chain, intermediateCerts, params));
      }
      if ((trustedCerts.contains(c))
       || (keysByPrincipal.containsKey(subjectName)
        && keysByPrincipal.get(subjectName).contains(c.getPublicKey()))) {
        // A trusted certificate was reached; validate the part of the
        // chain below it.
        if (i == 0) {
          // The leaf is trusted, so we are done.
          return (new X509Certificate[] { chain[0] });
        }
        X509Certificate[] partialChain = new X509Certificate[i];
        System.arraycopy(chain, 0, partialChain, 0, i);
        return (validatePath(partialChain, params));
      }
      // Extract the issuer name information
      lastIssuerName = c.getIssuerX500Principal();
    }
    
    // No certificate of the chain is trusted. See if the last one was
    // issued by a trusted certificate.
    X509Certificate c = chain[chain.length - 1];
    X500Principal lastCertIssuerName = c.getIssuerX500Principal();
    X500Principal lastSubjectName = c.getSubjectX500Principal();
    if (keysByPrincipal.containsKey(lastCertIssuerName)
      && !lastCertIssuerName.equals(lastSubjectName)) {
      if (verifySignature(keysByPrincipal.get(lastCertIssuerName), c)) {
        return (validatePath(chain, params));
      }
    }
    
    if (legacyMode) {
      // Trust the last certificate of the chain and validate the rest
      // against it, so that errors in the shorter chain are reported.
      // Either way no path is found.
      if (chain.length > 1) {
        X509Certificate[] partialChain = new X509Certificate[chain.length - 1];
        System.arraycopy(chain, 0, partialChain, 0, partialChain.length);
        try {
          params.setTrustAnchors(
            Collections.singleton(new TrustAnchor(chain[chain.length - 1], null)));
        } catch (InvalidAlgorithmParameterException e) {
          throw new CertificateException(e);
        }
        validatePath(partialChain, params);
      }
      throw new ChainValidationException(ChainValidationException.noPath);
    }
      
    // Otherwise let the path builder try to find a chain.
    return (buildPath(chain, intermediateCerts, params));
  }
  
  /**
   * In legacy mode, check that the certificate was signed with one of the given
   * keys. Otherwise the certificate is accepted here without a signature check.
   * @param verificationKeys
   * @param certificate
   * @return true if the certificate can be verified, otherwise false.
   */
  private boolean verifySignature(List<PublicKey> verificationKeys, X509Certificate certificate) {
    boolean verified = false;
    
    if (legacyMode) {
      for (PublicKey key : verificationKeys) {
        try {
          certificate.verify(key);
          return true;
        } catch (Exception ex) {
          // All we need is success from one. If none verify, then we
          // assume failure.
        }
      }
    } else {
      return true;
    }
    
    return verified;
  }
  
  /**
   * Translate a CertPath into a Certificate chain. The chain must terminate with a trust anchor.
   * @param path to translate
   */
  private static X509Certificate[] toChain(CertPath path, TrustAnchor anchor) throws CertificateException {
    List<? extends Certificate> certs = path.getCertificates();
    X509Certificate[] chain = new X509Certificate[certs.size() + 1];
    certs.toArray(chain);
    X509Certificate trustAnchor = anchor.getTrustedCert();
    if (trustAnchor == null) throw new ChainValidationException(strings[12]);
    chain[chain.length - 1] = trustAnchor;
    return chain;
  }
  
  /** Set the date in parameters if one has been configured. */
  private void applyDate(PKIXBuilderParameters parameters) {
    Date date = this.date;
    if (date != null) {
      parameters.setDate(date);
    }
  }
  
  /**
   * Validate a certificate path as given, without using the builder.
   */
  private X509Certificate[] validatePath(X509Certificate[] certChain, PKIXBuilderParameters params)
    throws CertificateException {

    try {
      applyDate(params);
      CertPathValidator validator = CertPathValidator.getInstance(strings[1], strings[0]);
      CertPath path = certFactory.generateCertPath(Arrays.asList(certChain));
      pathLength = certChain.length;
      PKIXCertPathValidatorResult result = (PKIXCertPathValidatorResult)validator.validate(path, params);
      return toChain(path, result.getTrustAnchor());
    } catch (GeneralSecurityException ex) {
      throw new ChainValidationException(strings[2] + ex.toString(), ex);
    }
  }

  /**
   * Build a certificate path. This is the more flexible but also more expensive alternative
   * to the validatePath method. The chain and the extra certificates are offered to the
   * builder through a certificate store.
   */
  private X509Certificate[] buildPath(X509Certificate[] chain, Collection<X509Certificate> extraCerts, PKIXBuilderParameters params)
    throws CertificateException {

    try {
      applyDate(params);
      // Build a certificate selector
      X509CertSelector selector = new X509CertSelector();
      selector.setCertificate(chain[0]);
      params.setTargetCertConstraints(selector);

      // Put the chain and the extra certificates into a store for the builder.
      Collection<Certificate> certs = new ArrayList<Certificate>();
      certs.addAll(Arrays.asList(chain));
      if (extraCerts != null) {
        certs.addAll(extraCerts);
      }
      CertStore store = CertStore.getInstance(strings[13], new CollectionCertStoreParameters(certs), strings[0]);
      params.addCertStore(store);
      
      // Build and validate the path.
      CertPathBuilder builder = CertPathBuilder.getInstance(strings[1], strings[0]);
      PKIXCertPathBuilderResult result = (PKIXCertPathBuilderResult)builder.build(params);
      return toChain(result.getCertPath(), result.getTrustAnchor());
    } catch (GeneralSecurityException ex) {
      throw new ChainValidationException(strings[14] + ex.toString(), ex);
    }
  }
}
