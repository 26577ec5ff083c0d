/*
 * Certificate exception that carries an error type and the certificate that caused it. The type
 * constants are built once at class initialization.
 */
package com.ibm.jsse2.util;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

public class ChainValidationException extends CertificateException {
private static final long serialVersionUID = -2752173582448460967L;
  
  /**
   * Each type constant is an interned String from decode, which the Object-typed constructors rely
   * on when casting the type to String.
   */
  public static final Object noPath;
  public static final Object unusedType;
  public static final Object invalidExtension;
  public static final Object expired;
  public static final Object notYetValid;
  public static final Object verifyFailed;
  public static final Object issuerMismatch;
  public static final Object pathValidationFailed;
  public static final Object untrusted;

  private Object type;
  private X509Certificate cert;

  static {
    noPath = decode("");
    unusedType = decode("");
    invalidExtension = decode("");
    expired = decode("");
    notYetValid = decode("");
    verifyFailed = decode("");
    issuerMismatch = decode("");
    pathValidationFailed = decode("");
    untrusted = decode("");
  }

  // Strings are stored XOR-masked with a five-character key.
  private static String decode(String string) {
    char[] chars = string.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int k;
      switch (i % 5) {
        case 0: k = 17;
                break;
        case 1: k = 50;
                break;
        case 2: k = 87;
                break;
        case 3: k = 105;
                break;
        default: k = 118;
                break;
      }
      chars[i] = (char) (chars[i] ^ k);
    }
    return new String(chars).intern();
  }

  /**
   * Message-only constructors leave type and cert null, so getErrorType and getCertificate return
   * null.
   */
  public ChainValidationException(String msg) {
    super(msg);
  }

  public ChainValidationException(String msg, Throwable cause) {
    super(msg);
    initCause(cause);
  }

  /**
   * The type must be a String, or the cast in the delegated constructor throws ClassCastException.
   */
  public ChainValidationException(Object type) {
    this(type, null);
  }

  /**
   * The message is the type string itself.
   */
  public ChainValidationException(Object type, X509Certificate cert) {
    super((String)type);
    this.type = type;
    this.cert = cert;
  }

  public ChainValidationException(Object type, X509Certificate cert,
    Throwable cause) {
    this(type, cert);
    initCause(cause);
  }

  /**
   * Keeps a separate message while still recording the type and certificate for callers.
   */
  public ChainValidationException(String msg, Object type, X509Certificate cert) {
    super(msg);
    this.type = type;
    this.cert = cert;
  }

  public ChainValidationException(String msg, Object type, X509Certificate cert,
    Throwable cause) {
    this(msg, type, cert);
    initCause(cause);
  }

  public Object getErrorType() {
    return type;
  }

  public X509Certificate getCertificate() {
    return cert;
  }
}
