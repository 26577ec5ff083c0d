package com.ibm.jsse2.util;

import com.ibm.security.util.AlgorithmConstraints;

import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;

/**
 * Validates certificate chains. Implementations may also build a chain.
 */
public abstract class ChainValidator {

  /** ID for simple collection validator. */
  public static final String COLLECTION_VALIDATOR_ID = decode("");

  /** ID for CertPathValidator-based validator. */
  public static final String PKIX_VALIDATOR_ID = decode("");

  public static final String USAGE_VARIANT_1 = decode("");
  public static final String USAGE_VARIANT_2 = decode("");
  public static final String USAGE_VARIANT_3 = decode("");
  public static final String USAGE_VARIANT_4 = decode("");
  public static final String USAGE_VARIANT_5 = decode("");
  public static final String USAGE_VARIANT_6 = decode("");
  public static final String USAGE_VARIANT_7 = decode("");

  /** Obfuscated message texts. */
  private static final String[] strings = { decode(""), decode("") };
  
  /** An immutable zero-length array. */
  static final X509Certificate[] EMPTY_CHAIN = new X509Certificate[0];

  /** The CertificateUsageValidator */
  final CertificateUsageValidator validator;
  
  /** The second argument given at construction, also handed to the usage validator. */
  final String variant;

  /**
   * Optional {@code Date} at which chains are validated.
   * @deprecated for internal purposes only, do not use.
   */
  @Deprecated
  volatile Date date;

  /**
   * Create a new chain validator built upon a certificate usage validator of the specified type.
   * 
   * @param certificateUsageValidatorType certificate usage validator type
   * @param variant usage variant, passed on to the certificate usage validator
   */
  ChainValidator(String certificateUsageValidatorType, String variant) {
    this.variant = variant;
    this.validator = CertificateUsageValidator.create(certificateUsageValidatorType, variant);
  }

  /** Reverses the XOR obfuscation of a string constant. */
  private static String decode(String encoded) {
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
        case 0:
          key = 38;
          break;
        case 1:
          key = 118;
          break;
        case 2:
          key = 121;
          break;
        case 3:
          key = 8;
          break;
        default:
          key = 53;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars).intern();
  }

  /**
   * Create a new chain validator backed by the certificates in the specified key store.
   * 
   * @param validatorType chain validator type
   * @param variant value passed on to the chain validator
   * @param keyStore the key store holding the trusted certificates
   */
  public static ChainValidator createFromKeyStore(
      String validatorType, String variant, KeyStore keyStore) {
    return createFromCollection(validatorType, variant,
        KeyStoreCertificates.getCertificates(keyStore));
  }

  /**
   * Create a new chain validator backed by the specified collection of trusted certificates.
   * 
   * @param validatorType chain validator type
   * @param variant value passed on to the chain validator
   * @param trustedCerts the trusted certificates to use for certificate path validation
   */
  public static ChainValidator createFromCollection(
      String validatorType, String variant,
      Collection trustedCerts) {
    if (validatorType.equals(COLLECTION_VALIDATOR_ID))
      return new CertificateChainValidator(variant, trustedCerts);
    if (validatorType.equals(PKIX_VALIDATOR_ID))
      return new PkixChainValidator(variant, trustedCerts);
    throw new IllegalArgumentException(strings[0] +
      validatorType);
  }
  
  /**
   * Create a new chain validator backed by the specified parameter object. Only works for the
   * {@link #PKIX_VALIDATOR_ID} type.
   * 
   * @param validatorType chain validator type
   * @param variant value passed on to the chain validator
   * @param parameters the parameters object to use
   */
  public static ChainValidator createFromParameters(
      String validatorType, String variant, PKIXBuilderParameters parameters) {
    if (!validatorType.equals(PKIX_VALIDATOR_ID))
      throw new IllegalArgumentException(strings[1]);
    return new PkixChainValidator(variant, parameters);
  }

  /**
   * Validate a single certificate chain.
   * 
   * @param chain the certificate chain to be validated
   * @return the validated chain
   * @throws CertificateException if the chain cannot be validated
   */
  public final X509Certificate[] validate(X509Certificate[] chain) throws CertificateException {
    return validate(chain, null, null);
  }

  /**
   * Validate a single certificate chain.
   * 
   * @param chain the certificate chain to be validated
   * @param intermediateCerts additional certificates that may help to build a complete path.
   * May be null.
   * @return the validated chain
   * @throws CertificateException if the chain cannot be validated
   */
  public final X509Certificate[] validate(X509Certificate[] chain, Collection intermediateCerts)
    throws CertificateException {
    return validate(chain, intermediateCerts, null);
  }
  
  /**
   * Validate a single certificate chain.
   * 
   * @param chain the certificate chain to be validated
   * @param intermediateCerts additional certificates that may help to build a complete path.
   * May be null.
   * @param parameter object passed on to the certificate usage check
   * @return the validated chain
   * @exception CertificateException if the chain cannot be validated
   */
  public final X509Certificate[] validate(X509Certificate[] chain,
    Collection intermediateCerts, Object parameter) throws CertificateException {
    return validate(chain, intermediateCerts, null, parameter);
  }
  
  /**
   * Validate a single certificate chain and check the usage of its first certificate.
   * 
   * @param chain the certificate chain to be validated
   * @param intermediateCerts additional certificates that may help to build a complete path.
   * May be null.
   * @param algorithmConstraints For use in running certificate path building.
   * @param parameter object passed on to the certificate usage check
   * @return the validated chain
   * @throws CertificateException if the chain cannot be validated
   */
  public final X509Certificate[] validate(
      X509Certificate[] chain, Collection<X509Certificate> intermediateCerts,
      AlgorithmConstraints algorithmConstraints, Object parameter) throws CertificateException {
    X509Certificate[] workingChain = doValidate(chain, intermediateCerts, algorithmConstraints, parameter);
    
    // If the chain only has a trust anchor then skip this check
    if (workingChain.length > 1) {
      validator.checkCertificate(workingChain[0], parameter);
    }
    
    return workingChain;
  }
  
  /**
   * The internal class to actually perform the work - build and validate the chain.
   */
  abstract X509Certificate[] doValidate(
      X509Certificate[] chain, Collection<X509Certificate> intermediateCerts, AlgorithmConstraints algorithmConstraints, Object parameter)
    throws CertificateException;

  /**
   * Get the collection of trusted certificates used to back this chain validator. 
   */
  public abstract Collection getCertificates();
  
  /**
   * @deprecated This is for internal use only.
   */
  @Deprecated
  public void setDate(Date date) {
    this.date = date;
  }
}
