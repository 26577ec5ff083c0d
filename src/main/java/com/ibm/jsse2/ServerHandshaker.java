/*
 * Runs the server side of an SSL/TLS handshake. It reads the client's handshake messages, agrees
 * on version, cipher suite and session, picks the server key material, and writes the server's
 * flight and its Finished message. processMessage checks message order and dispatches to one
 * handler per message type. The handlers share the negotiated state held in fields: keys,
 * certificate chain, key-agreement objects and the session. When useDelegatedTasks is set, costly
 * steps are queued as HandshakeTask objects in the tasks map, and processEngineState and
 * getHandshakeStatus drive a numbered stage machine that picks the flow up again after each task.
 * Message texts, debug keys and task keys come from a string table decoded once when the class
 * loads.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.security.AccessController;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import javax.crypto.SecretKey;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLProtocolException;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.net.ssl.X509TrustManager;

import sun.security.action.GetPropertyAction;

/**
 * Handshaker subclass for the server role. The inner task and verifier classes read and write this
 * object's fields through ServerHandshaker.this, so they share its state rather than copying it.
 */
final class ServerHandshaker extends Handshaker {
   /**
    * Client authentication mode. 0 means none: no CertificateRequest is sent and a client
    * Certificate message is fatal. 1 means requested: an empty chain and alert 41 are tolerated. 2
    * means required: K_DH_ANON suites are skipped, resumption needs a verified peer, and
    * processFinished checks the peer principal.
    */
   private byte clientAuth;
   /**
    * Server certificate chain and private key, set together by selectServerKey. tryCipherSuite
    * clears them before each candidate suite, so values from a rejected suite do not carry over to
    * the next one.
    */
   private X509Certificate[] certChain;
   private PrivateKey privateKey;
   /**
    * Set only by the second pass of suite selection, when an ephemeral RSA pair was obtained for a
    * K_RSA or K_RSA_EXPORT suite. It makes the RSA branches write a ServerKeyExchange.
    */
   private boolean useEphemeralRsa;
   /**
    * True from the acceptance of a non-empty client certificate until CertificateVerify is
    * processed. processFinished treats a value still true as a certificate that was never proven
    * and aborts.
    */
   private boolean clientCertReceived;
   /**
    * Ephemeral RSA pair from generateKeyPair. The private half replaces privateKey once the
    * ServerKeyExchange carrying the public half has been built.
    */
   private PrivateKey ephemeralPrivateKey;
   private PublicKey ephemeralPublicKey;
   /**
    * Key-agreement objects created during suite selection: DH by initDhKey, ECDH by chooseEcCurve
    * or initEcdhKeyExchange. They later combine with the client's public value from
    * ClientKeyExchange.
    */
   private DhKeyAgreement dhKeyExchange;
   private EcdhKeyAgreement ecdhKeyExchange;
   /**
    * Curves extension from the ClientHello. It is null when the client sent none, and both
    * chooseEcCurve and selectServerKey read null as no restriction from the client.
    */
   private EcCurveSelector supportedCurves;
   /**
    * Curve preference handed to getPreferredCurve. It stays -1 unless changed from outside this
    * class.
    */
   protected int preferredCurve = -1;
   /**
    * Signature algorithm used to sign the ServerKeyExchange on TLS 1.2. It is chosen in
    * tryCipherSuite for the DHE_DSS and ECDHE_ECDSA cases.
    */
   KeyExchangeUtil preferableSignatureAlgorithm;
   /**
    * The version the client offered, kept apart from protocolVersion, which is the version
    * answered. Key calculation uses this value.
    */
   private ProtocolVersion negotiatedVersion;
   /**
    * Checks deferred until a status call, keyed by string-table entries. It holds at most one
    * CertificateVerifier and one FinishedVerifier.
    */
   private HashMap pendingTasks;
   /**
    * Selects the alternative branches for renegotiation indication, resumption filtering and
    * certificate-hash comparison in processClientHello and processClientCertificate.
    */
   private boolean clientMode;
   /**
    * DH group size policy, set once by the static initializer from a system property and read by
    * initDhKey. It has three modes: match the certificate key, fixed 1024, or an explicit size.
    */
   private static boolean dhKeyMatchCert;
   private static boolean dhKey1024Default;
   private static int dhKeySize;
   /**
    * Decoded string table of 93 entries, shared by all instances. It holds alert texts, debug
    * category names, task keys and key type names.
    */
   private static String[] strings;

   static {
      // Fills the table with a step machine. Each pass decodes the current encoded text, stores it
      // at the current index and advances. Step -1 stores index 0, step k stores index k+1, and
      // step 91 stores index 92. Step 91 then publishes the table and reads the DH key-size
      // property.
      String[] table = new String[93];
      String[] target = table;
      int index = 0;
      String encoded = "";
      int step = -1;
      while (true) {
         // Decoding runs at the top of every pass, before the switch, so the value stored by each
         // case is the text set by the case that ran before it.
         String decoded = xorToString(toXorChars(encoded));
         switch (step) {
            case 0:
               target[index] = decoded;
               target = table;
               index = 2;
               encoded = "";
               step = 1;
               continue;
            case 1:
               target[index] = decoded;
               target = table;
               index = 3;
               encoded = "";
               step = 2;
               continue;
            case 2:
               target[index] = decoded;
               target = table;
               index = 4;
               encoded = "";
               step = 3;
               continue;
            case 3:
               target[index] = decoded;
               target = table;
               index = 5;
               encoded = "";
               step = 4;
               continue;
            case 4:
               target[index] = decoded;
               target = table;
               index = 6;
               encoded = "";
               step = 5;
               continue;
            case 5:
               target[index] = decoded;
               target = table;
               index = 7;
               encoded = "";
               step = 6;
               continue;
            case 6:
               target[index] = decoded;
               target = table;
               index = 8;
               encoded = "";
               step = 7;
               continue;
            case 7:
               target[index] = decoded;
               target = table;
               index = 9;
               encoded = "";
               step = 8;
               continue;
            case 8:
               target[index] = decoded;
               target = table;
               index = 10;
               encoded = "";
               step = 9;
               continue;
            case 9:
               target[index] = decoded;
               target = table;
               index = 11;
               encoded = "";
               step = 10;
               continue;
            case 10:
               target[index] = decoded;
               target = table;
               index = 12;
               encoded = "";
               step = 11;
               continue;
            case 11:
               target[index] = decoded;
               target = table;
               index = 13;
               encoded = "";
               step = 12;
               continue;
            case 12:
               target[index] = decoded;
               target = table;
               index = 14;
               encoded = "";
               step = 13;
               continue;
            case 13:
               target[index] = decoded;
               target = table;
               index = 15;
               encoded = "";
               step = 14;
               continue;
            case 14:
               target[index] = decoded;
               target = table;
               index = 16;
               encoded = "";
               step = 15;
               continue;
            case 15:
               target[index] = decoded;
               target = table;
               index = 17;
               encoded = "";
               step = 16;
               continue;
            case 16:
               target[index] = decoded;
               target = table;
               index = 18;
               encoded = "";
               step = 17;
               continue;
            case 17:
               target[index] = decoded;
               target = table;
               index = 19;
               encoded = "";
               step = 18;
               continue;
            case 18:
               target[index] = decoded;
               target = table;
               index = 20;
               encoded = "";
               step = 19;
               continue;
            case 19:
               target[index] = decoded;
               target = table;
               index = 21;
               encoded = "";
               step = 20;
               continue;
            case 20:
               target[index] = decoded;
               target = table;
               index = 22;
               encoded = "";
               step = 21;
               continue;
            case 21:
               target[index] = decoded;
               target = table;
               index = 23;
               encoded = "";
               step = 22;
               continue;
            case 22:
               target[index] = decoded;
               target = table;
               index = 24;
               encoded = "";
               step = 23;
               continue;
            case 23:
               target[index] = decoded;
               target = table;
               index = 25;
               encoded = "";
               step = 24;
               continue;
            case 24:
               target[index] = decoded;
               target = table;
               index = 26;
               encoded = "";
               step = 25;
               continue;
            case 25:
               target[index] = decoded;
               target = table;
               index = 27;
               encoded = "";
               step = 26;
               continue;
            case 26:
               target[index] = decoded;
               target = table;
               index = 28;
               encoded = "";
               step = 27;
               continue;
            case 27:
               target[index] = decoded;
               target = table;
               index = 29;
               encoded = "";
               step = 28;
               continue;
            case 28:
               target[index] = decoded;
               target = table;
               index = 30;
               encoded = "";
               step = 29;
               continue;
            case 29:
               target[index] = decoded;
               target = table;
               index = 31;
               encoded = "";
               step = 30;
               continue;
            case 30:
               target[index] = decoded;
               target = table;
               index = 32;
               encoded = "";
               step = 31;
               continue;
            case 31:
               target[index] = decoded;
               target = table;
               index = 33;
               encoded = "";
               step = 32;
               continue;
            case 32:
               target[index] = decoded;
               target = table;
               index = 34;
               encoded = "";
               step = 33;
               continue;
            case 33:
               target[index] = decoded;
               target = table;
               index = 35;
               encoded = "";
               step = 34;
               continue;
            case 34:
               target[index] = decoded;
               target = table;
               index = 36;
               encoded = "";
               step = 35;
               continue;
            case 35:
               target[index] = decoded;
               target = table;
               index = 37;
               encoded = "";
               step = 36;
               continue;
            case 36:
               target[index] = decoded;
               target = table;
               index = 38;
               encoded = "";
               step = 37;
               continue;
            case 37:
               target[index] = decoded;
               target = table;
               index = 39;
               encoded = "";
               step = 38;
               continue;
            case 38:
               target[index] = decoded;
               target = table;
               index = 40;
               encoded = "";
               step = 39;
               continue;
            case 39:
               target[index] = decoded;
               target = table;
               index = 41;
               encoded = "";
               step = 40;
               continue;
            case 40:
               target[index] = decoded;
               target = table;
               index = 42;
               encoded = "";
               step = 41;
               continue;
            case 41:
               target[index] = decoded;
               target = table;
               index = 43;
               encoded = "";
               step = 42;
               continue;
            case 42:
               target[index] = decoded;
               target = table;
               index = 44;
               encoded = "";
               step = 43;
               continue;
            case 43:
               target[index] = decoded;
               target = table;
               index = 45;
               encoded = "";
               step = 44;
               continue;
            case 44:
               target[index] = decoded;
               target = table;
               index = 46;
               encoded = "";
               step = 45;
               continue;
            case 45:
               target[index] = decoded;
               target = table;
               index = 47;
               encoded = "";
               step = 46;
               continue;
            case 46:
               target[index] = decoded;
               target = table;
               index = 48;
               encoded = "";
               step = 47;
               continue;
            case 47:
               target[index] = decoded;
               target = table;
               index = 49;
               encoded = "";
               step = 48;
               continue;
            case 48:
               target[index] = decoded;
               target = table;
               index = 50;
               encoded = "";
               step = 49;
               continue;
            case 49:
               target[index] = decoded;
               target = table;
               index = 51;
               encoded = "";
               step = 50;
               continue;
            case 50:
               target[index] = decoded;
               target = table;
               index = 52;
               encoded = "";
               step = 51;
               continue;
            case 51:
               target[index] = decoded;
               target = table;
               index = 53;
               encoded = "";
               step = 52;
               continue;
            case 52:
               target[index] = decoded;
               target = table;
               index = 54;
               encoded = "";
               step = 53;
               continue;
            case 53:
               target[index] = decoded;
               target = table;
               index = 55;
               encoded = "";
               step = 54;
               continue;
            case 54:
               target[index] = decoded;
               target = table;
               index = 56;
               encoded = "";
               step = 55;
               continue;
            case 55:
               target[index] = decoded;
               target = table;
               index = 57;
               encoded = "";
               step = 56;
               continue;
            case 56:
               target[index] = decoded;
               target = table;
               index = 58;
               encoded = "";
               step = 57;
               continue;
            case 57:
               target[index] = decoded;
               target = table;
               index = 59;
               encoded = "";
               step = 58;
               continue;
            case 58:
               target[index] = decoded;
               target = table;
               index = 60;
               encoded = "";
               step = 59;
               continue;
            case 59:
               target[index] = decoded;
               target = table;
               index = 61;
               encoded = "";
               step = 60;
               continue;
            case 60:
               target[index] = decoded;
               target = table;
               index = 62;
               encoded = "";
               step = 61;
               continue;
            case 61:
               target[index] = decoded;
               target = table;
               index = 63;
               encoded = "";
               step = 62;
               continue;
            case 62:
               target[index] = decoded;
               target = table;
               index = 64;
               encoded = "";
               step = 63;
               continue;
            case 63:
               target[index] = decoded;
               target = table;
               index = 65;
               encoded = "";
               step = 64;
               continue;
            case 64:
               target[index] = decoded;
               target = table;
               index = 66;
               encoded = "";
               step = 65;
               continue;
            case 65:
               target[index] = decoded;
               target = table;
               index = 67;
               encoded = "";
               step = 66;
               continue;
            case 66:
               target[index] = decoded;
               target = table;
               index = 68;
               encoded = "";
               step = 67;
               continue;
            case 67:
               target[index] = decoded;
               target = table;
               index = 69;
               encoded = "";
               step = 68;
               continue;
            case 68:
               target[index] = decoded;
               target = table;
               index = 70;
               encoded = "";
               step = 69;
               continue;
            case 69:
               target[index] = decoded;
               target = table;
               index = 71;
               encoded = "";
               step = 70;
               continue;
            case 70:
               target[index] = decoded;
               target = table;
               index = 72;
               encoded = "";
               step = 71;
               continue;
            case 71:
               target[index] = decoded;
               target = table;
               index = 73;
               encoded = "";
               step = 72;
               continue;
            case 72:
               target[index] = decoded;
               target = table;
               index = 74;
               encoded = "";
               step = 73;
               continue;
            case 73:
               target[index] = decoded;
               target = table;
               index = 75;
               encoded = "";
               step = 74;
               continue;
            case 74:
               target[index] = decoded;
               target = table;
               index = 76;
               encoded = "";
               step = 75;
               continue;
            case 75:
               target[index] = decoded;
               target = table;
               index = 77;
               encoded = "";
               step = 76;
               continue;
            case 76:
               target[index] = decoded;
               target = table;
               index = 78;
               encoded = "";
               step = 77;
               continue;
            case 77:
               target[index] = decoded;
               target = table;
               index = 79;
               encoded = "";
               step = 78;
               continue;
            case 78:
               target[index] = decoded;
               target = table;
               index = 80;
               encoded = "";
               step = 79;
               continue;
            case 79:
               target[index] = decoded;
               target = table;
               index = 81;
               encoded = "";
               step = 80;
               continue;
            case 80:
               target[index] = decoded;
               target = table;
               index = 82;
               encoded = "";
               step = 81;
               continue;
            case 81:
               target[index] = decoded;
               target = table;
               index = 83;
               encoded = "";
               step = 82;
               continue;
            case 82:
               target[index] = decoded;
               target = table;
               index = 84;
               encoded = "";
               step = 83;
               continue;
            case 83:
               target[index] = decoded;
               target = table;
               index = 85;
               encoded = "";
               step = 84;
               continue;
            case 84:
               target[index] = decoded;
               target = table;
               index = 86;
               encoded = "";
               step = 85;
               continue;
            case 85:
               target[index] = decoded;
               target = table;
               index = 87;
               encoded = "";
               step = 86;
               continue;
            case 86:
               target[index] = decoded;
               target = table;
               index = 88;
               encoded = "";
               step = 87;
               continue;
            case 87:
               target[index] = decoded;
               target = table;
               index = 89;
               encoded = "";
               step = 88;
               continue;
            case 88:
               target[index] = decoded;
               target = table;
               index = 90;
               encoded = "";
               step = 89;
               continue;
            case 89:
               target[index] = decoded;
               target = table;
               index = 91;
               encoded = "";
               step = 90;
               continue;
            case 90:
               target[index] = decoded;
               target = table;
               index = 92;
               encoded = "";
               step = 91;
               continue;
            case 91:
               {
                  target[index] = decoded;
                  strings = table;
                  // The property is looked up only when its name entry is non-empty. The lookup
                  // runs inside doPrivileged, so the permission check is made against this class's
                  // protection domain rather than its callers'.
                  String property = ServerHandshaker.strings[90].isEmpty() ? null : (String) AccessController.doPrivileged(new GetPropertyAction(ServerHandshaker.strings[90]));
                  // An unset or empty property turns all three settings off, and initDhKey then
                  // falls back to 1024 bits, or 512 for export suites.
                  if (property != null && property.length() != 0) {
                     String candidateEncoded = "";
                     int candidate = -1;
                     // Compares the property with two decoded keywords. The first comparison
                     // (candidate -1, the default branch) selects matching the certificate key
                     // size. The second (candidate 0) selects a fixed 1024-bit default. Any other
                     // text must be a number.
                     while (true) {
                        String candidateValue = xorToString(toXorChars(candidateEncoded));
                        switch (candidate) {
                           case 0:
                              if (candidateValue.equals(property)) {
                                 dhKey1024Default = true;
                                 dhKeyMatchCert = false;
                                 dhKeySize = -1;
                                 break;
                              }
                              dhKey1024Default = false;
                              dhKeyMatchCert = false;
                              try {
                                 dhKeySize = Integer.parseInt(property);
                                 // Only 1024 and 2048 are accepted. Any other number, or text that
                                 // is not a number, throws IllegalArgumentException out of the
                                 // static initializer. The JVM reports that as
                                 // ExceptionInInitializerError, and class initialization fails.
                                 if (dhKeySize != 1024 && dhKeySize != 2048) {
                                    throw new IllegalArgumentException(ServerHandshaker.strings[91]);
                                 }
                                 break;
                              } catch (NumberFormatException e) {
                                 throw new IllegalArgumentException(ServerHandshaker.strings[92]);
                              }
                           default:
                              if (candidateValue.equals(property)) {
                                 dhKey1024Default = false;
                                 dhKeyMatchCert = true;
                                 dhKeySize = -1;
                                 break;
                              }
                              candidateEncoded = "";
                              candidate = 0;
                              continue;
                        }
                        break;
                     }
                  } else {
                     dhKey1024Default = false;
                     dhKeyMatchCert = false;
                     dhKeySize = -1;
                  }
                  break;
               }
            default:
               target[index] = decoded;
               target = table;
               index = 1;
               encoded = "";
               step = 0;
               continue;
         }
         break;
      }
   }

   /**
    * Passes clientAuth != 0 to the base class as the flag that client authentication is in play.
    * pendingTasks starts empty, and the ephemeral-RSA and certificate-received flags start false.
    */
   ServerHandshaker(ConnectionContext context, ConnectionConfig configuration, HandshakeConfig handshakeConfig, byte clientAuth, boolean clientMode) {
      super(context, configuration, handshakeConfig, clientAuth != 0, false);
      this.useEphemeralRsa = false;
      this.clientCertReceived = false;
      this.pendingTasks = new HashMap();
      this.clientAuth = clientAuth;
      this.clientMode = clientMode;
   }

   /**
    * The new mode is read later when the CertificateRequest is built, when a client Certificate or
    * Finished arrives, and when an alert is handled.
    */
   void setClientAuth(byte clientAuth) {
      this.clientAuth = clientAuth;
   }

   /**
    * Dispatches one handshake message. A type is accepted when it is above lastMessage, when
    * lastMessage is 16 (ClientKeyExchange), or when it is 15 (CertificateVerify), which follows
    * ClientKeyExchange despite its lower number. Example: ClientHello (1), Certificate (11) and
    * ClientKeyExchange (16) leave lastMessage at 16. CertificateVerify (15) passes by its own rule
    * and lastMessage stays 16. Finished (20) then passes because 16 < 20.
    */
   @Override
   void processMessage(byte messageType, int messageLength) throws IOException {
      if (this.lastMessage < messageType || this.lastMessage == 16 || messageType == 15) {
         switch (messageType) {
            case 1:
               HandshakeMessages.ClientHello clientHello = null;

               try {
                  clientHello = new HandshakeMessages.ClientHello(this.input, messageLength);
               } catch (SSLProtocolException e) {
                  // A ClientHello that fails to parse becomes fatal alert 50 (decode_error).
                  this.state.fatal((byte)50, e.getMessage());
               }

               this.processClientHello(clientHello);
               break;
            case 11:
               // A client Certificate when no client authentication was asked for is answered with
               // alert 10 (unexpected_message).
               if (this.clientAuth == 0) {
                  this.state.fatal((byte)10, strings[24]);
               }

               this.processClientCertificate(new HandshakeMessages.CertificateMsg(this.input));
               break;
            case 15:
               // The CertificateVerify parser receives the set of algorithms the constraints
               // allow, together with the answered protocol version.
               Collection supportedAlgorithms = KeyExchangeUtil.getSupportedAlgorithms(this.algorithmConstraints);
               this.processCertificateVerify(new HandshakeMessages.CertificateVerify(this.input, supportedAlgorithms, this.protocolVersion));
               break;
            case 16:
               SecretKey preMasterSecret = null;
               // The premaster secret is derived per key-exchange family. For RSA, RsaKeyExchange
               // is built with privateKey, which is the ephemeral key if one was announced. For DH
               // and ECDH, the client's public value is combined with the agreement object made
               // during suite selection.
               switch (this.keyExchange) {
                  case K_RSA:
                  case K_RSA_EXPORT:
                     RsaKeyExchange rsaKeyExchange = new RsaKeyExchange(this.protocolVersion, ProtocolVersion.DEFAULT, CryptoUtil.getSecureRandom(), this.input, messageLength, this.privateKey);
                     preMasterSecret = this.computeRsaPremaster(rsaKeyExchange);
                     break;
                  case K_DHE_RSA:
                  case K_DHE_DSS:
                  case K_DH_ANON:
                     preMasterSecret = this.computeDhSecret(new DhKeyExchange(this.input));
                     // With delegated tasks, a key-calculation task is also registered.
                     // processCertificateVerify checks whether the task under strings[21] has
                     // finished before verifying directly.
                     if (this.useDelegatedTasks) {
                        DeferredKeyTask task = new DeferredKeyTask(preMasterSecret, this.negotiatedVersion);
                        this.tasks.put(strings[21], task);
                        if (Debug.isOn(strings[18])) {
                           Debug.println(Debug.logger, strings[25]);
                        }
                     }
                     break;
                  case K_ECDH_RSA:
                  case K_ECDH_ECDSA:
                  case K_ECDHE_RSA:
                  case K_ECDHE_ECDSA:
                  case K_ECDH_ANON:
                     preMasterSecret = this.computeEcdhSecret(new EcdhKeyExchange(this.input));
                     if (this.useDelegatedTasks) {
                        KeyExchangeTask task = new KeyExchangeTask(preMasterSecret, this.negotiatedVersion);
                        this.tasks.put(strings[22], task);
                        if (Debug.isOn(strings[18])) {
                           Debug.println(Debug.logger, strings[19]);
                        }
                     }
                     break;
                  default:
                     throw new SSLProtocolException(strings[16] + this.keyExchange);
               }

               // Keys are derived from negotiatedVersion, the client's offered version, rather
               // than from protocolVersion.
               this.calculateKeys(preMasterSecret, this.negotiatedVersion);
               break;
            case 20:
               this.processFinished(new HandshakeMessages.Finished(this.protocolVersion, this.input, this.cipherSuite));
               break;
            default:
               throw new SSLProtocolException(strings[23] + messageType);
         }

         // lastMessage only moves forward. A CertificateVerify arriving while lastMessage is below
         // 15 records 17. A ClientKeyExchange (16) after that fails the order check, because 17 is
         // neither below 16 nor equal to it, but Finished (20) still passes.
         if (this.lastMessage < messageType) {
            if (messageType == 15) {
               this.lastMessage = messageType + 2;
            } else {
               this.lastMessage = messageType;
            }
         }

      } else {
         // The exception text names the last accepted type and the rejected one.
         throw new SSLProtocolException(strings[20] + this.lastMessage + strings[17] + messageType);
      }
   }

   /**
    * Handles ClientHello in order: agrees on the version, checks the renegotiation indication,
    * tries to resume a cached session, and otherwise picks a cipher suite and builds a new session
    * before writing the server's flight. Without delegated tasks, ServerHello, Certificate,
    * ServerKeyExchange, CertificateRequest and ServerHelloDone are all written here. With
    * delegated tasks the method returns after queuing a task, and processEngineState writes the
    * rest.
    */
   private void processClientHello(HandshakeMessages.ClientHello mesg) throws IOException {
      if (this.debugOut != null && Debug.isOn(strings[1])) {
         mesg.print(System.out);
      }

      // Adds the ClientHello bytes to the handshake hash before anything is written, so the hash
      // follows the message order on the wire.
      this.input.updateDigest();
      HandshakeMessages.ServerHelloMessage serverHello = new HandshakeMessages.ServerHelloMessage();
      this.negotiatedVersion = mesg.protocolVersion;
      // Version rule: a client version below the enabled minimum is rejected, and one inside the
      // enabled range is used as is. One above the maximum is answered with the maximum. Example:
      // the client offers a version newer than any enabled one, so the ServerHello carries enabled
      // max while negotiatedVersion keeps the client's value.
      if (this.negotiatedVersion.v < this.enabledProtocols.min.v) {
         throw new SSLHandshakeException(strings[74] + this.negotiatedVersion + strings[64]);
      } else {
         ProtocolVersion version;
         if (this.negotiatedVersion.v <= this.enabledProtocols.max.v) {
            version = this.negotiatedVersion;
         } else {
            version = this.enabledProtocols.max;
         }

         this.setVersion(version);
         serverHello.protocolVersion = this.protocolVersion;
         this.clientRandom = mesg.clientRandom;
         this.serverRandom = new HelloRandom(this.context.getSecureRandom());
         serverHello.serverRandom = this.serverRandom;
         boolean secureRenegotiation;
         // When clientMode is false, the hello is checked for a renegotiation signal and the
         // result is stored in the connection state. A client without the signal is allowed on
         // only when renegotiationMode is 0 or 1; otherwise it gets alert 40 (handshake_failure).
         if (!this.clientMode) {
            secureRenegotiation = this.hasSecureRenegotiation(mesg);
            this.state.setSecureRenegotiation(secureRenegotiation);
            if (secureRenegotiation) {
               serverHello.extensions.add(RenegotiationInfoExtension.EMPTY);
            } else if (this.renegotiationMode != 0 && this.renegotiationMode != 1) {
               if (this.debugOut != null && Debug.isOn(strings[1])) {
                  System.out.println(strings[77]);
               }

               this.state.fatal((byte)40, strings[69]);
            } else if (this.debugOut != null && Debug.isOn(strings[1])) {
               System.out.println(strings[84]);
            }
         } else {
            // When clientMode is true, clientAuthRequest 3 refuses outright. On TLS 1.0 and later
            // a no_renegotiation warning (100) goes first, because that alert is not defined below
            // TLS 1.0.
            if (this.clientAuthRequest == 3) {
               if (this.protocolVersion.v >= ProtocolVersion.TLS10.v) {
                  this.state.warning((byte)100);
                  this.state.fatal((byte)40, strings[60]);
               } else {
                  this.state.fatal((byte)40, strings[60]);
               }
            }

            // If the connection already agreed on secure renegotiation, the new hello must not
            // carry the SCSV and must echo the stored client verify data. The ServerHello then
            // echoes both stored verify-data values.
            secureRenegotiation = this.state.isSecureRenegotiation();
            if (secureRenegotiation) {
               if (mesg.getCipherSuites().contains(CipherSuite.RENEGOTIATION_SCSV)) {
                  if (this.debugOut != null && Debug.isOn(strings[1])) {
                     System.out.println(strings[80]);
                  }

                  this.state.fatal((byte)40, strings[80]);
               }

               this.validateRenegotiation(mesg);
               serverHello.extensions.add(new RenegotiationInfoExtension(this.state.getClientVerifyData(), this.state.getServerVerifyData()));
            } else if (this.clientAuthRequest != 0) {
               if (mesg.cipherSuites.contains(CipherSuite.RENEGOTIATION_SCSV) || mesg.extensions.get(ExtensionType.RENEGOTIATION_INFO) != null) {
                  this.state.fatal((byte)40, strings[73]);
               }

               if (this.debugOut != null && Debug.isOn(strings[1])) {
                  System.out.println(strings[63]);
               }
            } else {
               if (this.debugOut != null && Debug.isOn(strings[1])) {
                  System.out.println(strings[83]);
               }

               // On an insecure connection with clientAuthRequest 0, the renegotiation is refused
               // with the same warning-then-fatal pattern.
               if (this.protocolVersion.v >= ProtocolVersion.TLS10.v) {
                  this.state.warning((byte)100);
                  this.state.fatal((byte)40, strings[76]);
               } else {
                  this.state.fatal((byte)40, strings[76]);
               }
            }
         }

         // Clearing session lets the code below tell a resumed handshake (session set) from a full
         // one (session still null).
         this.session = null;
         if (mesg.sessionId.length() != 0) {
            // The server session context is cast to ClientSessionCache and looked up by the
            // client's session id. A miss turns resumption off.
            ClientSessionCache cache = (ClientSessionCache)this.context.engineGetServerSessionContext();
            SSLSessionImpl sessionToResume = cache.get(mesg.sessionId.getId());
            if (sessionToResume == null) {
               this.resumingSession = false;
               if (this.clientMode && !secureRenegotiation) {
                  if (this.debugOut != null && Debug.isOn(strings[1])) {
                     System.out.println(strings[67]);
                  }

                  this.checkClientAuthRequired();
               }
            }

            // When clientMode is set on an insecure connection, only the previous session's id may
            // be resumed. Any other id discards the cache hit and runs checkClientAuthRequired.
            SessionId sessionId = this.state.getPreviousSessionId();
            if (!mesg.sessionId.equals(sessionId) && this.clientMode && !secureRenegotiation) {
               sessionToResume = null;
               this.resumingSession = false;
               if (this.debugOut != null && Debug.isOn(strings[1])) {
                  System.out.println(strings[59]);
               }

               this.checkClientAuthRequired();
            }

            // Resumption needs every one of these: a rejoinable session, the same protocol version
            // object, a verified peer when clientAuth is 2, and a suite that is still negotiable
            // and listed in this hello. Each failed test clears resumingSession, and the later
            // tests are guarded by it, so the first failure decides.
            if (sessionToResume != null) {
               this.resumingSession = sessionToResume.isRejoinable();
               if (this.resumingSession && sessionToResume.getProtocolVersion() != this.protocolVersion) {
                  if (this.clientMode && !secureRenegotiation && this.debugOut != null && Debug.isOn(strings[1])) {
                     System.out.println(strings[79]);
                  }

                  this.resumingSession = false;
               }

               if (this.resumingSession && this.clientAuth == 2) {
                  try {
                     sessionToResume.getPeerPrincipal();
                  } catch (SSLPeerUnverifiedException e) {
                     if (this.clientMode && !secureRenegotiation && this.debugOut != null && Debug.isOn(strings[1])) {
                        System.out.println(strings[72]);
                     }

                     this.resumingSession = false;
                  }
               }

               if (this.resumingSession) {
                  CipherSuite suite = sessionToResume.getSuite();
                  if (!this.isNegotiable(suite) || !mesg.getCipherSuites().contains(suite)) {
                     if (this.clientMode && !secureRenegotiation && this.debugOut != null && Debug.isOn(strings[1])) {
                        System.out.println(strings[62]);
                     }

                     this.resumingSession = false;
                  }

                  if (this.resumingSession) {
                     // Resuming on an insecure renegotiation still goes through sendNoAuthAlert,
                     // which aborts unless clientAuthRequest is 1 or 2.
                     if (this.clientMode && !secureRenegotiation) {
                        if (this.debugOut != null && Debug.isOn(strings[1])) {
                           System.out.println(strings[82]);
                        }

                        this.sendNoAuthAlert();
                     }

                     this.setCipherSuite(suite);
                  }
               }

               if (this.resumingSession) {
                  this.session = sessionToResume;
                  if (this.debugOut != null && (Debug.isOn(strings[1]) || Debug.isOn(strings[75]))) {
                     System.out.println(strings[66] + this.session);
                  }
               } else if (this.clientMode && !secureRenegotiation) {
                  if (this.debugOut != null && Debug.isOn(strings[1])) {
                     System.out.println(strings[85]);
                  }

                  this.checkClientAuthRequired();
               }
            }
         } else if (this.clientMode && !secureRenegotiation) {
            if (this.debugOut != null && Debug.isOn(strings[1])) {
               System.out.println(strings[78]);
            }

            this.checkClientAuthRequired();
         }

         // Nothing to resume, so a full handshake is needed, and enableNewSession can forbid it.
         if (this.session == null) {
            if (!this.enableNewSession) {
               throw new SSLException(strings[71]);
            }

            // May be null. Suite selection below reads the curves from this field, so it must be
            // set before selectCipherSuite or the setup task runs.
            this.supportedCurves = (EcCurveSelector)mesg.extensions.get(ExtensionType.EC_CURVE_SELECTOR);
            // On TLS 1.2, a signature_algorithms extension, if present, must list something the
            // algorithm constraints allow. An empty list or an empty intersection ends the
            // handshake. Without the extension nothing is recorded here.
            if (this.protocolVersion.v >= ProtocolVersion.TLS12.v) {
               SignatureAlgorithmsExtension requestedAlgorithms = (SignatureAlgorithmsExtension)mesg.extensions.get(ExtensionType.SIGNATURE_ALGORITHMS);
               if (requestedAlgorithms != null) {
                  Collection peerAlgorithms = requestedAlgorithms.getAlgorithms();
                  if (peerAlgorithms == null || peerAlgorithms.isEmpty()) {
                     throw new SSLHandshakeException(strings[61]);
                  }

                  Collection permittedAlgorithms = KeyExchangeUtil.getPermittedAlgorithms(this.algorithmConstraints, peerAlgorithms);
                  if (permittedAlgorithms.isEmpty()) {
                     throw new SSLHandshakeException(strings[81]);
                  }

                  this.setPeerSupportedSignAlgs(permittedAlgorithms);
               }
            }

            // Delegated path: suite selection and session creation move into SessionSetupTask.
            // Stage 2 tells processEngineState to write the ServerHello once that task is done, so
            // nothing is written here.
            if (this.useDelegatedTasks) {
               SessionSetupTask task = new SessionSetupTask(mesg, serverHello, version);
               this.tasks.put(strings[40], task);
               this.stage = 2;
               if (Debug.isOn(strings[18])) {
                  Debug.println(Debug.logger, strings[65]);
               }

               return;
            }

            // Direct path: selectCipherSuite either sets cipherSuite and the key fields or raises
            // fatal alert 40. The new session records the chosen suite and its private key.
            this.selectCipherSuite(mesg, version);
            this.session = new SSLSessionImpl(this.protocolVersion, this.cipherSuite, KeyExchangeUtil.getSupportedAlgorithms(this.algorithmConstraints), this.context.getSecureRandom(), this.state.getPeerHost(), this.state.getPeerPort());
            this.session.setSuite(this.cipherSuite);
            this.session.setLocalPrivateKey(this.privateKey);
         }

         // The ServerHello carries the suite, the session's id (the cached id when resuming) and
         // the session's compression method.
         serverHello.cipherSuite = this.cipherSuite;
         serverHello.sessionId = this.session.getSessionId();
         serverHello.compressionMethod = this.session.getCompression();
         if (this.debugOut != null && Debug.isOn(strings[1])) {
            serverHello.print(System.out);
            System.out.println(strings[48] + this.session.getSuite());
         }

         serverHello.write(this.output);
         // Resuming: connection keys come from the cached master secret, and the server sends its
         // Finished first with sendFinished(false). processFinished later checks the client's
         // Finished and skips sending, because resumingSession is true.
         if (this.resumingSession) {
            // With delegated tasks, key calculation is queued. Stage 3 makes processEngineState
            // flush the ServerHello and wait for the task before the Finished.
            if (this.useDelegatedTasks) {
               Handshaker.CalculateKeysTask task = new Handshaker.CalculateKeysTask(this.session.getMasterSecret());
               this.tasks.put(strings[43], task);
               this.stage = 3;
               if (Debug.isOn(strings[18])) {
                  Debug.println(Debug.logger, strings[70]);
               }

               return;
            }

            this.calculateConnectionKeys(this.session.getMasterSecret());
            this.sendFinished(false);
         } else {
            HandshakeMessages.ServerKeyExchange keyExchange;
            HandshakeMessages.CertificateRequestMsg certificateRequest;
            // Every suite except anonymous DH and anonymous ECDH sends the server certificate. An
            // anonymous suite with a chain, or a non-anonymous one without, is an internal error
            // and throws RuntimeException.
            if (this.keyExchange != CipherSuite.KeyExchangeType.K_DH_ANON && this.keyExchange != CipherSuite.KeyExchangeType.K_ECDH_ANON) {
               if (this.certChain == null) {
                  throw new RuntimeException(strings[50]);
               }

               HandshakeMessages.CertificateMsg certificateMsg = new HandshakeMessages.CertificateMsg(this.certChain);
               this.session.setLocalCertificates(this.certChain);
               if (this.debugOut != null && Debug.isOn(strings[1])) {
                  certificateMsg.print(System.out);
               }

               certificateMsg.write(this.output);
            } else if (this.certChain != null) {
               throw new RuntimeException(strings[45]);
            }

            // Chooses the ServerKeyExchange by key-exchange type. A null result means no message
            // is written.
            switch (this.keyExchange) {
               case K_RSA:
               case K_RSA_FIPS:
                  // Plain RSA sends one only when an ephemeral pair is in use. The message is
                  // built from the ephemeral public key and the certificate's private key.
                  // privateKey is then swapped for the ephemeral private key, because
                  // processMessage decrypts the client's premaster with privateKey.
                  if (!this.useEphemeralRsa) {
                     keyExchange = null;
                  } else {
                     try {
                        keyExchange = new HandshakeMessages.RsaKeyExchangeMsg(this.ephemeralPublicKey, this.privateKey, this.clientRandom, this.serverRandom, this.context.getSecureRandom());
                        this.privateKey = this.ephemeralPrivateKey;
                     } catch (GeneralSecurityException e) {
                        this.throwSslException(strings[55], e);
                        keyExchange = null;
                     }
                  }
                  break;
               case K_RSA_EXPORT:
                  // Export RSA sends a message unless there is no ephemeral pair and the
                  // certificate key is at most 512 bits. Example: a 512-bit certificate key
                  // without an ephemeral pair gives no message, while a 1024-bit one gives one.
                  if (!this.useEphemeralRsa && CryptoUtil.getKeySize(this.certChain[0].getPublicKey()) <= 512) {
                     keyExchange = null;
                  } else {
                     try {
                        keyExchange = new HandshakeMessages.RsaKeyExchangeMsg(this.ephemeralPublicKey, this.privateKey, this.clientRandom, this.serverRandom, this.context.getSecureRandom());
                        this.privateKey = this.ephemeralPrivateKey;
                     } catch (GeneralSecurityException e) {
                        this.throwSslException(strings[55], e);
                        keyExchange = null;
                     }
                  }
                  break;
               case K_DHE_RSA:
               case K_DHE_DSS:
                  // DHE sends the server's DH public value signed with privateKey and, on TLS 1.2,
                  // with preferableSignatureAlgorithm. Anonymous DH sends the value without a
                  // signature.
                  try {
                     keyExchange = new HandshakeMessages.DhServerKeyExchangeMsg(this.dhKeyExchange, this.privateKey, this.clientRandom.randomBytes, this.serverRandom.randomBytes, this.context.getSecureRandom(), this.preferableSignatureAlgorithm, this.protocolVersion);
                  } catch (GeneralSecurityException e) {
                     this.throwSslException(strings[52], e);
                     keyExchange = null;
                  }
                  break;
               case K_DH_ANON:
                  keyExchange = new HandshakeMessages.DhServerKeyExchangeMsg(this.dhKeyExchange, this.protocolVersion);
                  break;
               // Static ECDH takes the server's EC public key from the certificate, so no
               // ServerKeyExchange is needed.
               case K_ECDH_RSA:
               case K_ECDH_ECDSA:
                  keyExchange = null;
                  break;
               case K_ECDHE_RSA:
               case K_ECDHE_ECDSA:
               case K_ECDH_ANON:
                  // ECDHE and anonymous ECDH send the ephemeral curve point. For K_ECDH_ANON,
                  // privateKey is null, because tryCipherSuite cleared it and selected no key for
                  // that type.
                  try {
                     keyExchange = new HandshakeMessages.EcServerKeyExchangeMsg(this.ecdhKeyExchange, this.privateKey, this.clientRandom.randomBytes, this.serverRandom.randomBytes, this.context.getSecureRandom(), this.preferableSignatureAlgorithm, this.protocolVersion);
                  } catch (GeneralSecurityException e) {
                     this.throwSslException(strings[46], e);
                     keyExchange = null;
                  }
                  break;
               // The K_KRB5 types write no ServerKeyExchange.
               case K_KRB5:
               case K_KRB5_EXPORT:
                  keyExchange = null;
                  break;
               default:
                  throw new RuntimeException(strings[41] + this.keyExchange);
            }

            if (keyExchange != null) {
               if (this.debugOut != null && Debug.isOn(strings[1])) {
                  keyExchange.print(System.out);
               }

               keyExchange.write(this.output);
            }

            // A CertificateRequest goes out when client auth is on and the suite is neither
            // anonymous nor a K_KRB5 type. On TLS 1.2 the request lists the local signature
            // algorithms, and the hash algorithms behind them are handed to the handshake hash. An
            // empty list at either step ends the handshake.
            if (this.clientAuth != 0 && this.keyExchange != CipherSuite.KeyExchangeType.K_DH_ANON && this.keyExchange != CipherSuite.KeyExchangeType.K_ECDH_ANON && this.keyExchange != CipherSuite.KeyExchangeType.K_KRB5 && this.keyExchange != CipherSuite.KeyExchangeType.K_KRB5_EXPORT) {
               Collection keys = null;
               if (this.protocolVersion.v >= ProtocolVersion.TLS12.v) {
                  keys = this.getLocalSupportedSignAlgs();
                  if (keys.isEmpty()) {
                     throw new SSLHandshakeException(strings[68]);
                  }

                  Set acceptedSignatureAlgorithms = KeyExchangeUtil.getHashAlgorithms(keys);
                  if (acceptedSignatureAlgorithms.isEmpty()) {
                     throw new SSLHandshakeException(strings[68]);
                  }

                  this.handshakeHash.setAllowedAlgorithms(acceptedSignatureAlgorithms);
               }

               // The trust manager's accepted issuers are named in the request as the certificate
               // authorities the server will accept.
               X509Certificate[] acceptedIssuers = this.context.getTrustManager().getAcceptedIssuers();
               certificateRequest = new HandshakeMessages.CertificateRequestMsg(acceptedIssuers, this.keyExchange, keys, this.protocolVersion);
               if (this.debugOut != null && Debug.isOn(strings[1])) {
                  certificateRequest.print(System.out);
               }

               certificateRequest.write(this.output);
            } else if (this.protocolVersion.v >= ProtocolVersion.TLS12.v) {
               this.handshakeHash.setVerifyAlgorithm(null);
            }

            HandshakeMessages.ServerHelloDone helloDone = new HandshakeMessages.ServerHelloDone();
            if (this.debugOut != null && Debug.isOn(strings[1])) {
               helloDone.print(System.out);
            }

            // ServerHelloDone closes the flight, and the flush sends the buffered messages
            // together.
            helloDone.write(this.output);
            this.output.flush();
         }

      }
   }

   /**
    * Walks the client's suites in the client's order, in two passes. Pass 0 requires a server key
    * and certificate matching the suite. Pass 1 (checkServerKey false) accepts only K_RSA and
    * K_RSA_EXPORT with a fresh ephemeral RSA pair, or K_DH_ANON. The first suite that is enabled
    * for the version, is not K_DH_ANON when clientAuth is 2, and passes tryCipherSuite wins.
    * Example: the client lists an ECDHE_ECDSA suite and then an RSA suite, and the key manager
    * holds only an RSA key, so pass 0 rejects the first and takes the second. If neither pass
    * succeeds, the handshake ends with alert 40.
    */
   private void selectCipherSuite(HandshakeMessages.ClientHello clientHello, ProtocolVersion version) throws IOException {
      boolean checkServerKey = true;
      int pass = 0;

      while(pass <= 1) {
         Iterator suites = clientHello.cipherSuites.iterator();

         while(suites.hasNext()) {
            CipherSuite suite = (CipherSuite)suites.next();
            if (this.isEnabledSuite(suite, version) && (this.clientAuth != 2 || suite.keyExchange != CipherSuite.KeyExchangeType.K_DH_ANON) && this.tryCipherSuite(suite, checkServerKey, version)) {
               return;
            }
         }

         checkServerKey = false;
         ++pass;
      }

      this.state.fatal((byte)40, strings[58]);
   }

   /**
    * Returns true and records the suite when the key material it needs can be set up. A false
    * return leaves cipherSuite unchanged, because setCipherSuite is called only at the end. While
    * resumingSession is true, any suite is accepted without checks.
    */
   boolean tryCipherSuite(CipherSuite suite, boolean checkServerKey, ProtocolVersion version) throws IOException {
      if (this.debugOut != null && Debug.isOn(strings[1])) {
         this.debugOut.println(strings[4]);
      }

      if (this.resumingSession) {
         return true;
      } else if (!suite.isAvailable()) {
         return false;
      } else {
         CipherSuite.KeyExchangeType keyExchangeAlg = suite.keyExchange;
         // Resets key fields left over from earlier candidates, so a suite rejected halfway
         // through cannot leave its key or chain behind.
         this.privateKey = null;
         this.certChain = null;
         this.dhKeyExchange = null;
         this.ephemeralPrivateKey = null;
         this.ephemeralPublicKey = null;
         Collection keys = null;
         if (checkServerKey) {
            if (this.debugOut != null && Debug.isOn(strings[1])) {
               this.debugOut.println(strings[11]);
            }

            // Pass 0: selectServerKey is asked for the key type the suite authenticates with, and
            // the key-exchange object is then prepared. Anonymous types need no server key.
            switch (keyExchangeAlg) {
               case K_RSA:
               case K_RSA_EXPORT:
               case K_DHE_RSA:
               case K_ECDHE_RSA:
                  if (!this.selectServerKey(strings[8])) {
                     return false;
                  }
                  break;
               case K_DHE_DSS:
                  // On TLS 1.2 a signature algorithm usable with the key must be found; if none is
                  // found, the suite is rejected before any key is selected.
                  if (this.protocolVersion.v >= ProtocolVersion.TLS12.v) {
                     this.preferableSignatureAlgorithm = KeyExchangeUtil.getPreferableAlgorithm(keys, strings[5], this.privateKey);
                     if (this.preferableSignatureAlgorithm == null) {
                        if (this.debugOut != null && Debug.isOn(strings[1])) {
                           System.out.println(strings[12] + suite);
                        }

                        return false;
                     }
                  }

                  if (!this.selectServerKey(strings[5])) {
                     return false;
                  }

                  // The DH group size follows initDhKey's policy. The selected certificate key is
                  // passed in so the match-certificate mode can size the group from it.
                  this.initDhKey(suite.exportable, this.privateKey);
                  break;
               case K_DH_ANON:
                  this.initDhKey(suite.exportable, null);
                  break;
               case K_ECDH_RSA:
                  // On TLS 1.2 static ECDH asks for the key type at strings[9]; older versions ask
                  // for a different type name.
                  if (this.protocolVersion.v >= ProtocolVersion.TLS12.v) {
                     if (!this.selectServerKey(strings[9])) {
                        return false;
                     }
                  } else if (!this.selectServerKey(strings[10])) {
                     return false;
                  }

                  // Static ECDH builds the agreement from the selected private key and the leaf
                  // certificate's public key. That only works because selectServerKey has just set
                  // both.
                  this.initEcdhKeyExchange();
                  break;
               case K_ECDH_ECDSA:
                  if (this.protocolVersion.v >= ProtocolVersion.TLS12.v) {
                     if (!this.selectServerKey(strings[9])) {
                        return false;
                     }
                  } else if (!this.selectServerKey(strings[6])) {
                     return false;
                  }

                  this.initEcdhKeyExchange();
                  break;
               case K_ECDHE_ECDSA:
                  if (this.protocolVersion.v >= ProtocolVersion.TLS12.v) {
                     if (!this.selectServerKey(strings[9])) {
                        return false;
                     }
                  } else if (!this.selectServerKey(strings[6])) {
                     return false;
                  }

                  if (this.protocolVersion.v >= ProtocolVersion.TLS12.v) {
                     this.preferableSignatureAlgorithm = KeyExchangeUtil.getPreferableAlgorithm(keys, strings[3], this.privateKey);
                     if (this.preferableSignatureAlgorithm == null) {
                        if (this.debugOut != null && Debug.isOn(strings[1])) {
                           System.out.println(strings[12] + suite);
                        }

                        return false;
                     }
                  }

                  // Ephemeral ECDH also needs a curve both sides accept; without one the suite is
                  // rejected.
                  if (!this.chooseEcCurve()) {
                     return false;
                  }
                  break;
               case K_ECDH_ANON:
                  if (!this.chooseEcCurve()) {
                     return false;
                  }
                  break;
               default:
                  throw new RuntimeException(strings[7] + suite);
            }
         } else {
            // Pass 1 tries only K_RSA, K_RSA_EXPORT and K_DH_ANON. The RSA types still need a key
            // from the key manager plus an ephemeral RSA pair. They set useEphemeralRsa so
            // processClientHello writes a ServerKeyExchange.
            if (keyExchangeAlg != CipherSuite.KeyExchangeType.K_RSA && keyExchangeAlg != CipherSuite.KeyExchangeType.K_RSA_EXPORT && keyExchangeAlg != CipherSuite.KeyExchangeType.K_DH_ANON) {
               return false;
            }

            if (keyExchangeAlg == CipherSuite.KeyExchangeType.K_DH_ANON) {
               this.initDhKey(suite.exportable, null);
            } else {
               if (!this.selectServerKey(strings[5])) {
                  return false;
               }

               if (!this.generateKeyPair(suite.exportable)) {
                  return false;
               }

               this.useEphemeralRsa = true;
            }
         }

         // setCipherSuite runs only after all the suite's key material is ready.
         this.setCipherSuite(suite);
         return true;
      }
   }

   /**
    * Gets an export or non-export ephemeral RSA pair from the context's ephemeral key manager. A
    * null pair means none is available, and the caller rejects the suite.
    */
   private boolean generateKeyPair(boolean export) {
      KeyPair kp = this.context.getEphemeralKeyManager().getRsaKeyPair(export, this.context.getSecureRandom());
      if (kp == null) {
         return false;
      } else {
         this.ephemeralPublicKey = kp.getPublic();
         this.ephemeralPrivateKey = kp.getPrivate();
         return true;
      }
   }

   /**
    * Picks the DH group size. Export suites always get 512. Non-export suites start at 1024: the
    * fixed-1024 mode keeps it, and an explicit property size (1024 or 2048) replaces it. The
    * match-certificate mode uses 2048 when the server key is over 1024 bits. Example: a 2048-bit
    * DSA key gives 2048, a 1024-bit key gives 1024, and anonymous DH (serverKey null) stays at
    * 1024.
    */
   private void initDhKey(boolean export, Key serverKey) {
      int keylen = export ? 512 : 1024;
      if (!export) {
         if (dhKey1024Default) {
            keylen = 1024;
         } else if (dhKeyMatchCert) {
            if (serverKey != null) {
               keylen = CryptoUtil.getKeySize(serverKey) > 1024 ? 2048 : 1024;
            }
         } else if (dhKeySize > 0) {
            keylen = dhKeySize;
         }
      }

      this.dhKeyExchange = new DhKeyAgreement(keylen, this.context.getSecureRandom());
   }

   private boolean chooseEcCurve() {
      int selectedCurve = -1;
      if (this.supportedCurves != null) {
         // The client sent curves, the version is TLS 1.2 and CurvePreference.mode is non-zero, so
         // the configured preference (preferredCurve, -1 unless changed) decides instead of the
         // client's order.
         if (this.protocolVersion.v >= ProtocolVersion.TLS12.v && CurvePreference.mode != 0) {
            selectedCurve = EcCurveSelector.getPreferredCurve(this.preferredCurve, this.algorithmConstraints);
         } else {
            // Otherwise the client's list is scanned in order for a curve that is known and
            // available in the crypto provider. Below TLS 1.2, the first such curve only triggers
            // getActiveCurve, whose answer may be a different curve. On TLS 1.2 the first one the
            // constraints also allow is taken.
            for (int curve : this.supportedCurves.getCurveIds()) {
               if (EcCurveSelector.isSupported(curve) && CryptoUtil.isCurveAvailable(EcCurveSelector.getCurveOid(curve))) {
                  if (this.protocolVersion.v < ProtocolVersion.TLS12.v) {
                     selectedCurve = this.supportedCurves.getActiveCurve(this.algorithmConstraints);
                     break;
                  }

                  if (EcCurveSelector.isAvailableCurve(curve, this.algorithmConstraints) && EcCurveSelector.isPermittedCurve(curve, this.algorithmConstraints)) {
                     selectedCurve = curve;
                     break;
                  }
               }
            }
         }
      } else if (this.protocolVersion.v >= ProtocolVersion.TLS12.v) {
         if (CurvePreference.mode == 1) {
            selectedCurve = EcCurveSelector.getPreferredCurve(23, this.algorithmConstraints);
         } else if (CurvePreference.mode == 2) {
            selectedCurve = EcCurveSelector.getPreferredCurve(24, this.algorithmConstraints);
         } else {
            selectedCurve = EcCurveSelector.getDefaultCurve(this.algorithmConstraints);
         }
      } else {
         selectedCurve = EcCurveSelector.getDefaultCurve(this.algorithmConstraints);
      }

      // A negative id means no acceptable curve, so the suite is rejected and ecdhKeyExchange is
      // not touched.
      if (selectedCurve < 0) {
         return false;
      } else {
         this.ecdhKeyExchange = new EcdhKeyAgreement(selectedCurve, this.context.getSecureRandom());
         return true;
      }
   }

   private void initEcdhKeyExchange() {
      this.ecdhKeyExchange = new EcdhKeyAgreement(this.privateKey, this.certChain[0].getPublicKey());
   }

   /**
    * Accepts an alias only if it has a private key and a non-empty chain whose leaf key algorithm
    * matches both the private key's algorithm and the requested type. For the type at strings[9],
    * the leaf must also be an ECPublicKey on a supported curve, and one the client listed if it
    * listed any. Fields are set only on success, so a failed call leaves privateKey and certChain
    * as tryCipherSuite reset them.
    */
   private boolean selectServerKey(String keyType) {
      X509ExtendedKeyManager kmanager = this.context.getKeyManager();
      // No issuers or socket are given, so the key manager's choice depends on keyType alone.
      String alias = kmanager.chooseServerAlias(keyType, null, null);
      if (alias == null) {
         return false;
      } else {
         PrivateKey key = kmanager.getPrivateKey(alias);
         if (key == null) {
            return false;
         } else {
            X509Certificate[] certChain = kmanager.getCertificateChain(alias);
            if (certChain != null && certChain.length != 0) {
               String serverKeyAlg = keyType.split("")[0];
               PublicKey publicKey = certChain[0].getPublicKey();
               if (key.getAlgorithm().equals(serverKeyAlg) && publicKey.getAlgorithm().equals(serverKeyAlg)) {
                  if (serverKeyAlg.equals(strings[9])) {
                     if (!(publicKey instanceof ECPublicKey)) {
                        return false;
                     }

                     int keyCurve = EcCurveSelector.getCurveIndex(((ECPublicKey)publicKey).getParams());
                     if (!EcCurveSelector.isSupported(keyCurve)) {
                        return false;
                     }

                     if (this.supportedCurves != null && !this.supportedCurves.contains(keyCurve)) {
                        return false;
                     }
                  }

                  this.privateKey = key;
                  this.certChain = certChain;
                  return true;
               } else {
                  return false;
               }
            } else {
               return false;
            }
         }
      }
   }

   /**
    * Combines the client's DH public value with the server's DH key in dhKeyExchange. initDhKey
    * must have created that object during suite selection for this to work.
    */
   private SecretKey computeDhSecret(DhKeyExchange keyExchange) throws IOException {
      if (this.debugOut != null && Debug.isOn(strings[1])) {
         keyExchange.print(System.out);
      }

      return this.dhKeyExchange.getAgreedSecret(keyExchange.getClientPublicKey(), false);
   }

   /**
    * Combines the client's encoded EC point with the server side held in ecdhKeyExchange, whether
    * it is ephemeral (from chooseEcCurve) or static (from the certificate key).
    */
   private SecretKey computeEcdhSecret(EcdhKeyExchange keyExchange) throws IOException {
      if (this.debugOut != null && Debug.isOn(strings[1])) {
         keyExchange.print(System.out);
      }

      return this.ecdhKeyExchange.getAgreedSecret(keyExchange.getEncodedPoint());
   }

   /**
    * Checks the client's signature over the handshake hash, using the public key of the leaf
    * certificate that processClientCertificate stored in the session. Without delegated tasks it
    * verifies at once. With them, if the key task under strings[21] has not finished, a
    * CertificateVerifier that captures the current digests is parked in pendingTasks and run later
    * by a status call. A failed check gets alert 42 (bad_certificate).
    */
   private void processCertificateVerify(HandshakeMessages.CertificateVerify mesg) throws IOException {
      if (this.debugOut != null && Debug.isOn(strings[1])) {
         mesg.print(System.out);
      }

      try {
         PublicKey publicKey = this.session.getPeerCertificates()[0].getPublicKey();
         if (!this.useDelegatedTasks) {
            if (!mesg.verify(this.protocolVersion, this.handshakeHash, publicKey, this.session.getMasterSecret())) {
               this.state.fatal((byte)42, strings[54]);
            }
         } else if (!this.isTaskDone(strings[21])) {
            CertificateVerifier certVerify = new CertificateVerifier(mesg, this.handshakeHash, publicKey);
            this.pendingTasks.put(strings[51], certVerify);
            if (Debug.isOn(strings[18])) {
               Debug.println(Debug.logger, strings[86]);
            }
         } else if (!mesg.verify(this.protocolVersion, this.handshakeHash, publicKey, this.session.getMasterSecret())) {
            this.state.fatal((byte)42, strings[54]);
         }
      } catch (GeneralSecurityException e) {
         // A crypto failure during verification also gets alert 42, with the exception kept as the
         // cause.
         this.state.fatalWithCause((byte)42, strings[87], e);
      }

      // Clearing clientCertReceived marks the certificate as proven. processFinished aborts if it
      // is still set.
      this.clientCertReceived = false;
   }

   /**
    * Verifies the client's Finished against the handshake hash and the master secret, and stores
    * its verify data for a later renegotiation. For a full handshake it then sends the server's
    * Finished and caches the session.
    */
   private void processFinished(HandshakeMessages.Finished mesg) throws IOException {
      if (this.debugOut != null && Debug.isOn(strings[1])) {
         mesg.print(System.out);
      }

      // When client auth is required, getPeerPrincipal is called here so that a handshake without
      // an accepted peer certificate fails, the same call the resume check catches
      // SSLPeerUnverifiedException from.
      if (this.clientAuth == 2) {
         this.session.getPeerPrincipal();
      }

      // A certificate accepted with no CertificateVerify afterwards ends the handshake here with
      // alert 40.
      if (this.clientCertReceived) {
         this.state.fatal((byte)40, strings[88]);
      }

      // A null master secret means delegated key calculation has not finished. With delegated
      // tasks the check is parked as a FinishedVerifier, and stage 19 makes the status methods run
      // it. Without tasks a null secret is fatal.
      if (this.session.getMasterSecret() != null) {
         boolean validFinished;
         if (this.protocolVersion.v != ProtocolVersion.TLS12.v) {
            validFinished = mesg.verify(this.handshakeHash, 1, this.session.getMasterSecret());
         } else {
            String prfName = this.cipherSuite.prf.name;
            validFinished = mesg.verify(this.handshakeHash, 1, this.session.getMasterSecret());
         }

         // The client's verify data is stored before the result is checked. A later secure
         // renegotiation must echo this value.
         this.state.setClientVerifyData(mesg.getVerifyData());
         if (!validFinished) {
            this.state.fatal((byte)40, strings[47]);
         }

         // Delegated path returns here. Stage 20 marks a resumed handshake complete, since the
         // server's Finished went out first. Stage 19 leaves processEngineState to send the
         // server's Finished and cache the session.
         if (this.useDelegatedTasks) {
            if (this.resumingSession) {
               this.stage = 20;
               this.session.setLastAccessedTime(System.currentTimeMillis());
            } else {
               this.stage = 19;
            }

            return;
         }
      } else {
         if (this.useDelegatedTasks) {
            FinishedVerifier finTask = new FinishedVerifier(mesg);
            this.pendingTasks.put(strings[42], finTask);
            this.stage = 19;
            if (Debug.isOn(strings[18])) {
               Debug.println(Debug.logger, strings[89]);
            }

            return;
         }

         this.state.fatal((byte)40, strings[47]);
      }

      // Full handshake: the client's Finished is added to the hash before the server computes its
      // own Finished over it.
      if (!this.resumingSession) {
         this.input.updateDigest();
         this.sendFinished(true);
      }

      this.session.setLastAccessedTime(System.currentTimeMillis());
      ClientSessionCache cache;
      // Only new, rejoinable sessions are cached; a resumed session came from the cache already.
      if (!this.resumingSession && this.session.isRejoinable()) {
         cache = (ClientSessionCache)this.context.engineGetServerSessionContext();
         cache.put(this.session);
         if (this.debugOut != null && Debug.isOn(strings[75])) {
            System.out.println(strings[49] + this.session);
         }
      } else if (!this.resumingSession && this.debugOut != null && Debug.isOn(strings[75])) {
         System.out.println(strings[44] + this.session);
      }

   }

   /**
    * Flushes pending handshake messages first so they go out before ChangeCipherSpec. It then
    * builds the server Finished from the hash and master secret, with sender 2, where client
    * Finished checks use 1.
    */
   private void sendFinished(boolean sendNow) throws IOException {
      this.output.flush();
      HandshakeMessages.Finished finished;
      if (this.protocolVersion.v != ProtocolVersion.TLS12.v) {
         finished = new HandshakeMessages.Finished(this.protocolVersion, this.handshakeHash, 2, this.session.getMasterSecret(), this.cipherSuite);
      } else {
         String prfName = this.cipherSuite.prf.name;
         finished = new HandshakeMessages.Finished(this.protocolVersion, this.handshakeHash, 2, this.session.getMasterSecret(), this.cipherSuite);
      }

      // The server verify data is kept for the renegotiation_info of a later secure renegotiation.
      this.state.setServerVerifyData(finished.getVerifyData());
      this.sendChangeCipherAndFinish(finished, sendNow);
      // Only an immediate send records Finished (20) as the last message. The resumed and
      // delegated callers pass false.
      if (sendNow) {
         this.lastMessage = 20;
      }

   }

   /**
    * A server starts a new handshake by sending HelloRequest, which asks the client to send a
    * fresh ClientHello.
    */
   @Override
   HandshakeMessages getKickstartMessage() {
      return new HandshakeMessages.HelloRequest();
   }

   /**
    * Alert 41 (no_certificate) is accepted quietly when client auth is only requested (mode 1).
    * Every other alert ends the handshake with SSLProtocolException naming the alert.
    */
   @Override
   void handshakeAlert(byte alertLevelDescription) throws SSLProtocolException {
      String desc = AlertText.getDescription(alertLevelDescription);
      if (this.debugOut != null && Debug.isOn(strings[1])) {
         System.out.println(strings[0] + desc);
      }

      if (alertLevelDescription == 41 && this.clientAuth == 1) {
         return;
      }

      throw new SSLProtocolException(strings[2] + desc);
   }

   /**
    * The premaster secret was already recovered when RsaKeyExchange was built in processMessage;
    * this only prints the message and returns the value.
    */
   private SecretKey computeRsaPremaster(RsaKeyExchange keyExchange) throws IOException {
      if (this.debugOut != null && Debug.isOn(strings[1])) {
         keyExchange.print(System.out);
      }

      return keyExchange.preMaster;
   }

   /**
    * Handles the client's Certificate: applies the empty-chain and certificate-hash rules, checks
    * trust either directly or through CertTrustTask, then stores the chain in the session and sets
    * clientCertReceived.
    */
   private void processClientCertificate(HandshakeMessages.CertificateMsg mesg) throws IOException {
      if (this.debugOut != null && Debug.isOn(strings[1])) {
         mesg.print(System.out);
      }

      X509Certificate[] peerCerts = mesg.getCertificateChain();
      // An empty chain is fine only when client auth is requested (mode 1); with mode 0 or 2 it
      // gets alert 40.
      if (peerCerts.length == 0) {
         if (this.clientAuth == 1) {
            // With certificate-hash checks on, clientMode refuses an empty chain once a hash was
            // recorded, since the earlier certificate cannot be dropped. Otherwise the stored hash
            // is cleared.
            if (this.renegotiationCertHash) {
               if (this.clientMode) {
                  if (this.state.getCertHash() != null) {
                     this.state.fatal((byte)40, strings[29]);
                  }
               } else {
                  this.state.setCertHash(null);
               }
            }

            return;
         }

         this.state.fatal((byte)40, strings[26]);
      }

      byte[] certHash = null;
      // The leaf certificate's hash is compared with the stored one when clientMode is set, so the
      // same certificate must be shown again; otherwise the hash is stored for that later
      // comparison. A leaf that cannot be encoded gets alert 40.
      if (this.renegotiationCertHash) {
         MessageDigest md5digest = CryptoUtil.newCertHashDigest();

         try {
            certHash = md5digest.digest(peerCerts[0].getEncoded());
         } catch (CertificateEncodingException e) {
            this.state.fatal((byte)40, strings[34]);
         }

         if (this.clientMode) {
            if (this.state.getCertHash() == null || !MessageDigest.isEqual(this.state.getCertHash(), certHash)) {
               this.state.fatal((byte)40, strings[31]);
            }
         } else {
            this.state.setCertHash(certHash);
         }
      }

      // With delegated tasks, the trust check runs later in CertTrustTask, and the chain is stored
      // below before that check has run.
      if (this.useDelegatedTasks) {
         CertTrustTask trustTask = new CertTrustTask(peerCerts);
         this.tasks.put(strings[27], trustTask);
         if (Debug.isOn(strings[18])) {
            Debug.println(Debug.logger, strings[35]);
         }
      } else {
         X509TrustManager trustManager = this.context.getTrustManager();

         try {
            PublicKey publicKey = peerCerts[0].getPublicKey();
            String authType = null;
            // The authType passed to the trust manager follows the leaf key: RSA and DSA keys are
            // told apart by class, the EC type by algorithm name, and anything else gets a
            // fallback name.
            String algorithm = publicKey.getAlgorithm();
            if (publicKey instanceof RSAPublicKey) {
               authType = strings[8];
            } else if (publicKey instanceof DSAPublicKey) {
               authType = strings[5];
            } else if (algorithm.equals(strings[9])) {
               authType = strings[9];
            } else {
               authType = strings[32];
            }

            String hostName = this.state.getHostName();
            // A DelegatingTrustManager is called directly. A plain X509TrustManager with a known
            // host name throws RuntimeException instead. Either way the trust manager gets a clone
            // of the array rather than the one stored in the session.
            if (trustManager instanceof DelegatingTrustManager) {
               ((DelegatingTrustManager)trustManager).checkClientTrusted(peerCerts != null ? peerCerts.clone() : peerCerts, authType);
            } else {
               if (hostName != null) {
                  throw new RuntimeException(strings[28]);
               }

               trustManager.checkClientTrusted(peerCerts != null ? peerCerts.clone() : peerCerts, authType);
            }
         } catch (CertificateException e) {
            // Trust failures map to alerts by message text. Two phrases give 45
            // (certificate_expired), another gives 44 (certificate_revoked), and everything else
            // falls to 46 (certificate_unknown).
            String certExtraMsg = e.getMessage();
            if (certExtraMsg != null) {
               if (certExtraMsg.contains(strings[36]) || certExtraMsg.contains(strings[33])) {
                  this.state.fatalFromException((byte)45, e);
               }

               if (certExtraMsg.contains(strings[30])) {
                  this.state.fatalFromException((byte)44, e);
               }
            }

            this.state.fatalFromException((byte)46, e);
         }
      }

      // The chain becomes the session's peer certificates, and clientCertReceived requires a
      // CertificateVerify before Finished.
      this.clientCertReceived = true;
      this.session.setPeerCertificates(peerCerts);
   }

   /**
    * Advances the delegated-task flow by one step per call, keyed by stage, and tells the engine
    * what to do next. Labeled blocks let stages join a shared tail. Stages 2 and 11 go on to write
    * Certificate and ServerKeyExchange. Stage 12 skips to CertificateRequest and ServerHelloDone.
    * Stage 18 skips to the server Finished of a resumed handshake. Recording stage 12 before the
    * CertificateRequest step means a call that returns HS_NEED_TASK while issuers are pending does
    * not write Certificate or ServerKeyExchange twice on the next call.
    */
   @Override
   ProtoSSLEngineResult.Status processEngineState() throws IOException {
      ProtoSSLEngineResult.Status status = null;
      serverKeyExchangeSent: {
         serverHelloSent: {
            switch (this.stage) {
               // Stage 2: once SessionSetupTask is done, the ServerHello it holds is completed
               // from the chosen suite and session and written, and the flow goes on to the
               // certificate step. Until then the engine must run tasks.
               case 2:
                  if (this.isTaskDone(strings[40])) {
                     HandshakeMessages.ServerHelloMessage serverHello = ((SessionSetupTask)this.tasks.get(strings[40])).getServerHello();
                     serverHello.cipherSuite = this.cipherSuite;
                     serverHello.sessionId = this.session.getSessionId();
                     serverHello.compressionMethod = this.session.getCompression();
                     if (Debug.isOn(strings[18])) {
                        serverHello.print(System.out);
                        Debug.println(Debug.logger, strings[48] + this.session.getSuite());
                     }

                     serverHello.write(this.output);
                     this.stage = 11;
                     break serverHelloSent;
                  }

                  return ProtoSSLEngineResult.Status.HS_NEED_TASK;
               // Stage 3, resumed session: flushes the ServerHello and moves to 18. It reports
               // NEED_WRAP if the key task is already done and NEED_TASK otherwise; the next call,
               // in stage 18, sends the Finished.
               case 3:
                  this.output.flush();
                  this.stage = 18;
                  if (this.isTaskDone(strings[43])) {
                     return ProtoSSLEngineResult.Status.HS_NEED_WRAP;
                  }

                  return ProtoSSLEngineResult.Status.HS_NEED_TASK;
               // Stage 11 starts at the certificate step, and stage 12 starts at the
               // CertificateRequest step.
               case 11:
                  break serverHelloSent;
               case 12:
                  break serverKeyExchangeSent;
               // Stage 14: the server flight is out. Tasks queued by the client's messages run
               // first, then more input is needed.
               case 14:
                  if (this.getDelegatedTask() != null) {
                     return ProtoSSLEngineResult.Status.HS_NEED_TASK;
                  }

                  return ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
               case 18:
                  break;
               // Stage 19: runs the parked CertificateVerify and Finished checks, then sends the
               // server's Finished, caches a new rejoinable session and reports HS_FINISHED. A
               // resumed handshake has already sent its Finished and only waits for the client's.
               case 19:
                  {
                     if (this.resumingSession) {
                        return ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
                     }

                     if (this.getDelegatedTask() != null) {
                        return ProtoSSLEngineResult.Status.HS_NEED_TASK;
                     }

                     // Each parked check is removed after it runs, so a later call does not repeat
                     // it. A failure gets the same alert as the direct path: 42 for the signature,
                     // 40 for Finished.
                     Object verifyTask = this.pendingTasks.get(strings[51]);
                     if (verifyTask != null) {
                        boolean validVerify = ((CertificateVerifier)verifyTask).verify();
                        this.pendingTasks.remove(strings[51]);
                        if (!validVerify) {
                           this.state.fatal((byte)42, strings[54]);
                        }
                     }

                     Object finishedTask = this.pendingTasks.get(strings[42]);
                     if (finishedTask != null) {
                        boolean validFinished = ((FinishedVerifier)finishedTask).verify();
                        this.pendingTasks.remove(strings[42]);
                        if (!validFinished) {
                           this.state.fatal((byte)40, strings[47]);
                        }
                     }

                     this.input.updateDigest();
                     this.sendFinished(false);
                     this.session.setLastAccessedTime(System.currentTimeMillis());
                     if (!this.resumingSession && this.session.isRejoinable()) {
                        ((ClientSessionCache)this.context.engineGetServerSessionContext()).put(this.session);
                        if (Debug.isOn(strings[18])) {
                           Debug.println(Debug.logger, strings[49] + this.session);
                        }
                     } else if (!this.resumingSession && Debug.isOn(strings[18])) {
                        Debug.println(Debug.logger, strings[44] + this.session);
                     }

                     status = ProtoSSLEngineResult.Status.HS_FINISHED;
                     this.stage = 20;
                     return status;
                  }
               default:
                  return status;
            }

            // Stage 18: waits while the key-calculation task still has status 0 (not run), then
            // sends the server Finished and moves to 19.
            if (this.tasks.get(strings[43]).getStatus() == 0) {
               return ProtoSSLEngineResult.Status.HS_NEED_TASK;
            }

            this.sendFinished(false);
            status = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
            this.stage = 19;
            return status;
         }

         // Same certificate and ServerKeyExchange rules as the direct path in processClientHello,
         // including swapping privateKey to the ephemeral key after an RSA ServerKeyExchange.
         if (this.keyExchange != CipherSuite.KeyExchangeType.K_DH_ANON && this.keyExchange != CipherSuite.KeyExchangeType.K_ECDH_ANON) {
            if (this.certChain == null) {
               throw new RuntimeException(strings[50]);
            }

            HandshakeMessages.CertificateMsg certificateMsg = new HandshakeMessages.CertificateMsg(this.certChain);
            this.session.setLocalCertificates(this.certChain);
            if (Debug.isOn(strings[18])) {
               Debug.print(Debug.logger, "");
               certificateMsg.print(System.out);
            }

            certificateMsg.write(this.output);
         } else if (this.certChain != null) {
            throw new RuntimeException(strings[45]);
         }

         HandshakeMessages.ServerKeyExchange keyExchange;
         switch (this.keyExchange) {
            case K_RSA:
            case K_RSA_FIPS:
               if (!this.useEphemeralRsa) {
                  keyExchange = null;
                  break;
               }

               try {
                  keyExchange = new HandshakeMessages.RsaKeyExchangeMsg(this.ephemeralPublicKey, this.privateKey, this.clientRandom, this.serverRandom, this.context.getSecureRandom());
                  this.privateKey = this.ephemeralPrivateKey;
               } catch (GeneralSecurityException e) {
                  this.throwSslException(strings[55], e);
                  keyExchange = null;
               }
               break;
            case K_RSA_EXPORT:
               if (!this.useEphemeralRsa && CryptoUtil.getKeySize(this.certChain[0].getPublicKey()) <= 512) {
                  keyExchange = null;
                  break;
               }

               try {
                  keyExchange = new HandshakeMessages.RsaKeyExchangeMsg(this.ephemeralPublicKey, this.privateKey, this.clientRandom, this.serverRandom, this.context.getSecureRandom());
                  this.privateKey = this.ephemeralPrivateKey;
               } catch (GeneralSecurityException e) {
                  this.throwSslException(strings[55], e);
                  keyExchange = null;
               }
               break;
            case K_DHE_RSA:
            case K_DHE_DSS:
               try {
                  keyExchange = new HandshakeMessages.DhServerKeyExchangeMsg(this.dhKeyExchange, this.privateKey, this.clientRandom.randomBytes, this.serverRandom.randomBytes, this.context.getSecureRandom(), this.preferableSignatureAlgorithm, this.protocolVersion);
               } catch (GeneralSecurityException e) {
                  this.throwSslException(strings[52], e);
                  keyExchange = null;
               }
               break;
            case K_DH_ANON:
               keyExchange = new HandshakeMessages.DhServerKeyExchangeMsg(this.dhKeyExchange, this.protocolVersion);
               break;
            case K_ECDH_RSA:
            case K_ECDH_ECDSA:
               keyExchange = null;
               break;
            case K_ECDHE_RSA:
            case K_ECDHE_ECDSA:
            case K_ECDH_ANON:
               try {
                  keyExchange = new HandshakeMessages.EcServerKeyExchangeMsg(this.ecdhKeyExchange, this.privateKey, this.clientRandom.randomBytes, this.serverRandom.randomBytes, this.context.getSecureRandom(), this.preferableSignatureAlgorithm, this.protocolVersion);
               } catch (GeneralSecurityException e) {
                  this.throwSslException(strings[46], e);
                  keyExchange = null;
               }
               break;
            case K_KRB5:
            case K_KRB5_EXPORT:
               keyExchange = null;
               break;
            default:
               throw new RuntimeException(strings[41] + this.keyExchange);
         }

         if (keyExchange != null) {
            if (this.debugOut != null && Debug.isOn(strings[1])) {
               keyExchange.print(System.out);
            }

            keyExchange.write(this.output);
         }

         // Stage 12 is recorded before the CertificateRequest step, so a wait for issuers resumes
         // after this point.
         this.stage = 12;
      }

      if (this.clientAuth != 0 && this.keyExchange != CipherSuite.KeyExchangeType.K_DH_ANON && this.keyExchange != CipherSuite.KeyExchangeType.K_ECDH_ANON && this.keyExchange != CipherSuite.KeyExchangeType.K_KRB5 && this.keyExchange != CipherSuite.KeyExchangeType.K_KRB5_EXPORT) {
         // The issuers come from the AcceptedIssuersTask that SessionSetupTask queues under the
         // same condition; the engine must run tasks until its status is 1.
         HandshakeTask issuersTask = this.tasks.get(strings[53]);
         if (issuersTask.getStatus() != 1) {
            return ProtoSSLEngineResult.Status.HS_NEED_TASK;
         }

         Collection keys = KeyExchangeUtil.getSupportedAlgorithms(this.algorithmConstraints);
         HandshakeMessages.CertificateRequestMsg certReqMsg = new HandshakeMessages.CertificateRequestMsg(((AcceptedIssuersTask)issuersTask).getAcceptedIssuers(), this.keyExchange, keys, this.protocolVersion);
         if (Debug.isOn(strings[18])) {
            Debug.print(Debug.logger, "");
            certReqMsg.print(System.out);
         }

         certReqMsg.write(this.output);
      }

      HandshakeMessages.ServerHelloDone helloDone = new HandshakeMessages.ServerHelloDone();
      if (Debug.isOn(strings[18])) {
         Debug.print(Debug.logger, "");
         helloDone.print(System.out);
      }

      helloDone.write(this.output);
      this.output.flush();
      // Stage 14: the flight is complete and the client's messages come next.
      this.stage = 14;
      status = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
      return status;
   }

   /**
    * Reports the engine's next action without advancing the flow. The exceptions are stages 14 and
    * 19, where a parked CertificateVerify or Finished check runs and may end the handshake with a
    * fatal alert. Buffered handshake data always comes first as NEED_UNWRAP.
    */
   @Override
   ProtoSSLEngineResult.Status getHandshakeStatus() throws IOException {
      ProtoSSLEngineResult.Status status;
      if (this.hasPendingData()) {
         status = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
      } else {
         switch (this.stage) {
            // Stage -1 means the server has something to write before reading.
            case -1:
               status = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
               break;
            case 2:
            case 11:
            case 12:
               if (this.getDelegatedTask() != null) {
                  status = ProtoSSLEngineResult.Status.HS_NEED_TASK;
               } else {
                  status = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
               }
               break;
            case 3:
               status = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
               break;
            case 14:
               if (this.getDelegatedTask() != null) {
                  status = ProtoSSLEngineResult.Status.HS_NEED_TASK;
               } else {
                  // In stage 14 the last client message decides. After ClientHello, Certificate or
                  // ClientKeyExchange more input is expected. After CertificateVerify (15) the
                  // parked signature check runs and more input is expected. Any other value means
                  // a write.
                  switch (this.lastMessage) {
                     case 1:
                     case 11:
                     case 16:
                        status = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
                        break;
                     case 15:
                        Object verifyTask = this.pendingTasks.get(strings[51]);
                        if (verifyTask != null) {
                           boolean validVerify = ((CertificateVerifier)verifyTask).verify();
                           this.pendingTasks.remove(strings[51]);
                           if (!validVerify) {
                              this.state.fatal((byte)42, strings[54]);
                           }
                        }

                        status = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
                        break;
                     default:
                        status = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
                  }
               }
               break;
            case 18:
               if (this.getDelegatedTask() != null) {
                  status = ProtoSSLEngineResult.Status.HS_NEED_TASK;
               } else {
                  status = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
               }
               break;
            // Stage 19: pending tasks come first. A resumed handshake waits for the client's
            // Finished. Otherwise the parked Finished check runs and the server Finished is due.
            case 19:
               if (this.getDelegatedTask() != null) {
                  status = ProtoSSLEngineResult.Status.HS_NEED_TASK;
               } else if (this.resumingSession) {
                  status = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
               } else {
                  Object finishedTask = this.pendingTasks.get(strings[42]);
                  if (finishedTask != null) {
                     boolean validFinished = ((FinishedVerifier)finishedTask).verify();
                     this.pendingTasks.remove(strings[42]);
                     if (!validFinished) {
                        this.state.fatal((byte)40, strings[47]);
                     }
                  }

                  status = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
               }
               break;
            case 20:
               status = ProtoSSLEngineResult.Status.HS_FINISHED;
               break;
            // Any unlisted stage asks for more input.
            default:
               status = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
         }
      }

      if (Debug.isOn(strings[18])) {
         Debug.println(Debug.logger, strings[56] + status + strings[57] + this.stateName(this.stage));
      }

      return status;
   }

   /**
    * Decides whether a hello that cannot resume may go on. clientAuthRequest 1 lets it continue
    * with only a debug note. Any other value refuses: a no_renegotiation warning (100) on TLS 1.0
    * and later, then fatal alert 40.
    */
   private void checkClientAuthRequired() throws IOException {
      if (this.clientAuthRequest == 1) {
         if (this.debugOut != null && Debug.isOn(strings[1])) {
            System.out.println(strings[13]);
         }

      } else {
         if (this.debugOut != null && Debug.isOn(strings[1])) {
            System.out.println(strings[14]);
         }

         if (this.protocolVersion.v >= ProtocolVersion.TLS10.v) {
            this.state.warning((byte)100);
            this.state.fatal((byte)40, strings[15]);
         } else {
            this.state.fatal((byte)40, strings[15]);
         }

      }
   }

   /**
    * Same refusal pattern for a resumable hello on an insecure renegotiation. Values 1 and 2
    * continue, and every other value refuses.
    */
   private void sendNoAuthAlert() throws IOException {
      if (this.clientAuthRequest != 1 && this.clientAuthRequest != 2) {
         if (this.debugOut != null && Debug.isOn(strings[1])) {
            System.out.println(strings[39]);
         }

         if (this.protocolVersion.v >= ProtocolVersion.TLS10.v) {
            this.state.warning((byte)100);
            this.state.fatal((byte)40, strings[15]);
         } else {
            this.state.fatal((byte)40, strings[15]);
         }

      } else {
         if (this.debugOut != null && Debug.isOn(strings[1])) {
            System.out.println(strings[38]);
         }

      }
   }

   /**
    * For a first hello, the SCSV or an empty renegotiation_info extension signals support. A
    * non-empty extension gets alert 40, because a first handshake has no earlier verify data to
    * echo.
    */
   private boolean hasSecureRenegotiation(HandshakeMessages.ClientHello clientHello) throws IOException {
      boolean retVal = false;
      if (clientHello.cipherSuites.contains(CipherSuite.RENEGOTIATION_SCSV)) {
         retVal = true;
      }

      RenegotiationInfoExtension renegotiationInfo = (RenegotiationInfoExtension)clientHello.extensions.get(ExtensionType.RENEGOTIATION_INFO);
      if (renegotiationInfo == null) {
         return retVal;
      } else {
         if (renegotiationInfo.verifyDataLength == 0) {
            retVal = true;
         } else {
            if (this.debugOut != null && Debug.isOn(strings[1])) {
               System.out.println(strings[37]);
            }

            this.state.fatal((byte)40, strings[37]);
         }

         return retVal;
      }
   }

   // A renegotiating client hello must carry the client's previous verify data (RFC 5746).
   private void validateRenegotiation(HandshakeMessages.ClientHello clientHello) throws IOException {
      RenegotiationInfoExtension renegotiationInfo = (RenegotiationInfoExtension)clientHello.extensions.get(ExtensionType.RENEGOTIATION_INFO);
      if (renegotiationInfo == null || !MessageDigest.isEqual(renegotiationInfo.getRenegotiatedConnection(), this.state.getClientVerifyData())) {
         this.state.fatal((byte)40, "Invalid secure renegotiation indication");
      }
   }

   /**
    * Turns text into a char array. A one-character text has its only char XORed with 0x2b, and any
    * other length is returned unchanged.
    */
   private static char[] toXorChars(String text) {
      char[] chars = text.toCharArray();
      char[] current = chars;
      int length;
      char[] result;
      do {
         length = current.length;
         result = chars;
         if (length != 1) {
            return result;
         }
         chars = result;
         current = result;
      } while (length == 0);
      result = chars;
      current[0] ^= 0x2b;
      return result;
   }

   /**
    * XORs each char in place with a key picked by position mod 5 (48, 2, 43, 127, 43) and returns
    * the interned result. The phase flag alternates between transforming one char and testing
    * whether every position is done; a zero-length array skips the loop.
    */
   private static String xorToString(char[] chars) {
      int length = chars.length;
      int position = 0;
      int limit = length;
      char[] buffer = chars;
      int phase;
      if (length == 1) {
         phase = 0;
      } else {
         phase = 1;
      }
      while (true) {
         if (phase != 0) {
            if ((limit = limit) <= position) {
               return new String(buffer).intern();
            }
            phase = 0;
            continue;
         }
         char[] work = buffer;
         int offset = position;
         while (true) {
            char value = work[offset];
            int mask;
            switch (position % 5) {
               case 0:
                  mask = 48;
                  break;
               case 1:
                  mask = 2;
                  break;
               case 2:
                  mask = 43;
                  break;
               case 3:
                  mask = 127;
                  break;
               default:
                  mask = 43;
                  break;
            }
            work[offset] = (char) (value ^ mask);
            position++;
            if ((limit = limit) != 0) {
               phase = 1;
               break;
            }
            work = buffer;
            offset = limit;
         }
      }
   }

   /**
    * Holds a client Finished whose check was deferred because the master secret was not ready when
    * it arrived. processEngineState or getHandshakeStatus calls verify once key calculation has
    * run.
    */
   class FinishedVerifier {
      private HandshakeMessages.Finished finished;
      static String finishedKey;

      static {
         // Decodes finishedKey with a five-value XOR key by the same one-char-per-phase loop as
         // xorToString.
         char[] chars = "".toCharArray();
         int length = chars.length;
         int position = 0;
         int limit = length;
         char[] buffer = chars;
         int phase;
         if (length == 1) {
            phase = 0;
         } else {
            phase = 1;
         }
         while (true) {
            if (phase == 0) {
               char[] work = buffer;
               int offset = position;
               while (true) {
                  char value = work[offset];
                  int mask;
                  switch (position % 5) {
                     case 0:
                        mask = 84;
                        break;
                     case 1:
                        mask = 103;
                        break;
                     case 2:
                        mask = 52;
                        break;
                     case 3:
                        mask = 72;
                        break;
                     default:
                        mask = 104;
                        break;
                  }
                  work[offset] = (char) (value ^ mask);
                  position++;
                  if ((limit = limit) != 0) {
                     break;
                  }
                  work = buffer;
                  offset = limit;
               }
               phase = 1;
               continue;
            }
            if ((limit = limit) <= position) {
               String text = new String(buffer).intern();
               int remaining = limit;
               finishedKey = text;
               break;
            }
            phase = 0;
         }
      }

      /**
       * Keeps the parsed message only; the hash and master secret are read at verify time, not at
       * construction.
       */
      FinishedVerifier(HandshakeMessages.Finished finished) {
         this.finished = finished;
      }

      /**
       * Stores the client verify data, as processFinished does, then checks the message as the
       * client side (1) against the current hash and master secret.
       */
      boolean verify() {
         ServerHandshaker.this.state.setClientVerifyData(this.finished.getVerifyData());
         return this.finished.verify(ServerHandshaker.this.handshakeHash, 1, ServerHandshaker.this.session.getMasterSecret());
      }
   }

   /**
    * Defers a CertificateVerify check. It captures the hash state at the time the message arrived,
    * so a later check does not see messages added to the hash afterwards.
    */
   class CertificateVerifier {
      private HandshakeMessages.CertificateVerify certVerify;
      private MessageDigest md5;
      private MessageDigest sha;
      private byte[] savedHash;
      private PublicKey publicKey;
      static String verifyKey;

      static {
         // Decodes verifyKey with its own five-value XOR key.
         char[] chars = "".toCharArray();
         int length = chars.length;
         int position = 0;
         int limit = length;
         char[] buffer = chars;
         int phase;
         if (length == 1) {
            phase = 0;
         } else {
            phase = 1;
         }
         while (true) {
            if (phase == 0) {
               char[] work = buffer;
               int offset = position;
               while (true) {
                  char value = work[offset];
                  int mask;
                  switch (position % 5) {
                     case 0:
                        mask = 121;
                        break;
                     case 1:
                        mask = 65;
                        break;
                     case 2:
                        mask = 127;
                        break;
                     case 3:
                        mask = 113;
                        break;
                     default:
                        mask = 61;
                        break;
                  }
                  work[offset] = (char) (value ^ mask);
                  position++;
                  if ((limit = limit) != 0) {
                     break;
                  }
                  work = buffer;
                  offset = limit;
               }
               phase = 1;
               continue;
            }
            if ((limit = limit) <= position) {
               String text = new String(buffer).intern();
               int remaining = limit;
               verifyKey = text;
               break;
            }
            phase = 0;
         }
      }

      /**
       * The digest references are taken at construction, and savedHash is an explicit copy of the
       * hash data at that moment.
       */
      CertificateVerifier(HandshakeMessages.CertificateVerify certVerify, HandshakeHash hash, PublicKey publicKey) {
         this.certVerify = certVerify;
         this.publicKey = publicKey;
         this.md5 = hash.getMd5();
         this.sha = hash.getSha();
         byte[] data = hash.getData();
         // When getData returns null, savedHash stays null and verifyWithDigests receives null.
         if (data != null) {
            this.savedHash = new byte[hash.getData().length];
            System.arraycopy(hash.getData(), 0, this.savedHash, 0, data.length);
         }
      }

      /**
       * Any GeneralSecurityException counts as a failed verification, and the caller turns a false
       * result into alert 42.
       */
      boolean verify() {
         try {
            return this.certVerify.verifyWithDigests(ServerHandshaker.this.protocolVersion, this.md5, this.sha, this.savedHash, this.publicKey, ServerHandshaker.this.session.getMasterSecret());
         } catch (GeneralSecurityException e) {
            return false;
         }
      }
   }

   /**
    * Delegated key calculation queued after an ECDH ClientKeyExchange. run acts only while status
    * is 0, then sets 1, so a second run does nothing.
    */
   class KeyExchangeTask extends HandshakeTask implements Runnable {
      SecretKey key;
      ProtocolVersion version;
      static String taskKey;

      static {
         // Decodes taskKey with this class's five-value XOR key.
         char[] chars = "".toCharArray();
         int length = chars.length;
         int position = 0;
         int limit = length;
         char[] buffer = chars;
         int phase;
         if (length == 1) {
            phase = 0;
         } else {
            phase = 1;
         }
         while (true) {
            if (phase == 0) {
               char[] work = buffer;
               int offset = position;
               while (true) {
                  char value = work[offset];
                  int mask;
                  switch (position % 5) {
                     case 0:
                        mask = 122;
                        break;
                     case 1:
                        mask = 82;
                        break;
                     case 2:
                        mask = 22;
                        break;
                     case 3:
                        mask = 125;
                        break;
                     default:
                        mask = 11;
                        break;
                  }
                  work[offset] = (char) (value ^ mask);
                  position++;
                  if ((limit = limit) != 0) {
                     break;
                  }
                  work = buffer;
                  offset = limit;
               }
               phase = 1;
               continue;
            }
            if ((limit = limit) <= position) {
               String text = new String(buffer).intern();
               int remaining = limit;
               taskKey = text;
               break;
            }
            phase = 0;
         }
      }

      public KeyExchangeTask(SecretKey key, ProtocolVersion version) {
         this.key = key;
         this.version = version;
      }

      /**
       * Computes keys with the handshaker's negotiatedVersion and the stored premaster key.
       */
      @Override
      public void run() {
         if (this.status == 0) {
            ServerHandshaker.this.calculateKeys(this.key, ServerHandshaker.this.negotiatedVersion);
            this.status = 1;
         }
      }
   }

   /**
    * Delegated key calculation queued after a DH ClientKeyExchange. It runs once, guarded by
    * status as in KeyExchangeTask.
    */
   class DeferredKeyTask extends HandshakeTask implements Runnable {
      SecretKey key;
      ProtocolVersion version;
      static String taskKey;

      static {
         // Decodes this class's taskKey with its own five-value XOR key.
         char[] chars = "".toCharArray();
         int length = chars.length;
         int position = 0;
         int limit = length;
         char[] buffer = chars;
         int phase;
         if (length == 1) {
            phase = 0;
         } else {
            phase = 1;
         }
         while (true) {
            if (phase == 0) {
               char[] work = buffer;
               int offset = position;
               while (true) {
                  char value = work[offset];
                  int mask;
                  switch (position % 5) {
                     case 0:
                        mask = 125;
                        break;
                     case 1:
                        mask = 58;
                        break;
                     case 2:
                        mask = 44;
                        break;
                     case 3:
                        mask = 52;
                        break;
                     default:
                        mask = 21;
                        break;
                  }
                  work[offset] = (char) (value ^ mask);
                  position++;
                  if ((limit = limit) != 0) {
                     break;
                  }
                  work = buffer;
                  offset = limit;
               }
               phase = 1;
               continue;
            }
            if ((limit = limit) <= position) {
               String text = new String(buffer).intern();
               int remaining = limit;
               taskKey = text;
               break;
            }
            phase = 0;
         }
      }

      public DeferredKeyTask(SecretKey key, ProtocolVersion version) {
         this.key = key;
         this.version = version;
      }

      @Override
      public void run() {
         if (this.status == 0) {
            ServerHandshaker.this.calculateKeys(this.key, ServerHandshaker.this.negotiatedVersion);
            this.status = 1;
         }
      }
   }

   /**
    * Delegated trust check of the client's chain. Status 1 means trusted, and status 2 with
    * exception set means rejected.
    */
   class CertTrustTask extends HandshakeTask implements Runnable {
      private X509Certificate[] certificates;
      static String certKey;
      private static String[] texts;

      static {
         // Decodes seven table entries plus certKey. Step 6 decodes certKey first, step -1 fills
         // index 0, and steps 0 to 5 fill indexes 1 to 6, the last of which publishes texts.
         String[] table = new String[7];
         String[] target = table;
         int index = 0;
         String encoded = "";
         int step = 6;
         decode: while (true) {
            int current = step;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int position = 0;
            int limit = length;
            char[] buffer = chars;
            int phase;
            if (length == 1) {
               phase = 0;
            } else {
               phase = 1;
            }
            while (true) {
               if (phase == 0) {
                  char[] work = buffer;
                  int offset = position;
                  while (true) {
                     char value = work[offset];
                     int mask;
                     switch (position % 5) {
                        case 0:
                           mask = 59;
                           break;
                        case 1:
                           mask = 29;
                           break;
                        case 2:
                           mask = 121;
                           break;
                        case 3:
                           mask = 104;
                           break;
                        default:
                           mask = 63;
                           break;
                     }
                     work[offset] = (char) (value ^ mask);
                     position++;
                     if ((limit = limit) != 0) {
                        break;
                     }
                     work = buffer;
                     offset = limit;
                  }
                  phase = 1;
                  continue;
               }
               if ((limit = limit) <= position) {
                  String text = new String(buffer).intern();
                  int remaining = limit;
                  switch (current) {
                     case 0:
                        target[index] = text;
                        target = table;
                        index = 2;
                        encoded = "";
                        step = 1;
                        continue decode;
                     case 1:
                        target[index] = text;
                        target = table;
                        index = 3;
                        encoded = "";
                        step = 2;
                        continue decode;
                     case 2:
                        target[index] = text;
                        target = table;
                        index = 4;
                        encoded = "";
                        step = 3;
                        continue decode;
                     case 3:
                        target[index] = text;
                        target = table;
                        index = 5;
                        encoded = "";
                        step = 4;
                        continue decode;
                     case 4:
                        target[index] = text;
                        target = table;
                        index = 6;
                        encoded = "";
                        step = 5;
                        continue decode;
                     case 5:
                        target[index] = text;
                        texts = table;
                        break decode;
                     case 6:
                        certKey = text;
                        encoded = "";
                        step = -1;
                        continue decode;
                     default:
                        target[index] = text;
                        target = table;
                        index = 1;
                        encoded = "";
                        step = 0;
                        continue decode;
                  }
               }
               phase = 0;
            }
         }
      }

      public CertTrustTask(X509Certificate[] certificates) {
         this.certificates = certificates;
      }

      @Override
      public void run() {
         // Runs once while status is 0. authType follows the leaf key's class, RSA or DSA, with a
         // fallback name for any other key.
         if (this.status == 0) {
            X509TrustManager trustManager = ServerHandshaker.this.context.getTrustManager();
            try {
               PublicKey publicKey = this.certificates[0].getPublicKey();
               String authType;
               if (publicKey instanceof RSAPublicKey) {
                  authType = texts[3];
               } else if (publicKey instanceof DSAPublicKey) {
                  authType = texts[6];
               } else {
                  authType = texts[1];
               }

               trustManager.checkClientTrusted(this.certificates, authType);
               this.status = 1;
            } catch (CertificateException e) {
               if (Debug.isOn(texts[4])) {
                  Debug.println(Debug.logger, e.toString());
               }

               // Sends the fatal alert picked by message text: 45 or 44 for the matching phrases,
               // otherwise 46, the same mapping as processClientCertificate.
               try {
                  String message = e.getMessage();
                  if (message != null) {
                     if (message.contains(texts[2]) || message.contains(texts[5])) {
                        ServerHandshaker.this.state.fatalFromException((byte)45, e);
                     }

                     if (message.contains(texts[0])) {
                        ServerHandshaker.this.state.fatalFromException((byte)44, e);
                     }
                  }

                  ServerHandshaker.this.state.fatalFromException((byte)46, e);
               } catch (IOException alertError) {
                  // the failure is reported through this task's error below
               }

               // Status 2 marks the failure. The new IOException carries the original
               // CertificateException as its cause.
               this.status = 2;
               this.exception = (IOException)new IOException(e.getMessage()).initCause(e);
            }
         }
      }
   }

   /**
    * Fetches the trust manager's accepted issuers once, for the CertificateRequest that
    * processEngineState builds in stage 12.
    */
   class AcceptedIssuersTask extends HandshakeTask implements Runnable {
      private X509Certificate[] issuers;
      static String issuersKey;

      static {
         // Decodes issuersKey with this class's five-value XOR key.
         char[] chars = "".toCharArray();
         int length = chars.length;
         int position = 0;
         int limit = length;
         char[] buffer = chars;
         int phase;
         if (length == 1) {
            phase = 0;
         } else {
            phase = 1;
         }
         while (true) {
            if (phase == 0) {
               char[] work = buffer;
               int offset = position;
               while (true) {
                  char value = work[offset];
                  int mask;
                  switch (position % 5) {
                     case 0:
                        mask = 1;
                        break;
                     case 1:
                        mask = 105;
                        break;
                     case 2:
                        mask = 18;
                        break;
                     case 3:
                        mask = 24;
                        break;
                     default:
                        mask = 1;
                        break;
                  }
                  work[offset] = (char) (value ^ mask);
                  position++;
                  if ((limit = limit) != 0) {
                     break;
                  }
                  work = buffer;
                  offset = limit;
               }
               phase = 1;
               continue;
            }
            if ((limit = limit) <= position) {
               String text = new String(buffer).intern();
               int remaining = limit;
               issuersKey = text;
               break;
            }
            phase = 0;
         }
      }

      /**
       * Runs once while status is 0 and marks itself done with status 1.
       */
      @Override
      public void run() {
         if (this.status == 0) {
            this.issuers = ServerHandshaker.this.context.getTrustManager().getAcceptedIssuers();
            this.status = 1;
         }
      }

      public X509Certificate[] getAcceptedIssuers() {
         return this.issuers;
      }
   }

   /**
    * Delegated part of processClientHello: cipher suite selection and session creation. It holds
    * the ServerHello built before the task was queued, so processEngineState can complete and
    * write it.
    */
   class SessionSetupTask extends HandshakeTask implements Runnable {
      private HandshakeMessages.ClientHello clientHello;
      private HandshakeMessages.ServerHelloMessage serverHello;
      private ProtocolVersion version;
      static String setupKey;
      private static String issuersTaskKey;

      static {
         // Decodes issuersTaskKey first (step -1), then setupKey (step 0).
         String encoded = "";
         int step = -1;
         decode: while (true) {
            int current = step;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int position = 0;
            int limit = length;
            char[] buffer = chars;
            int phase;
            if (length == 1) {
               phase = 0;
            } else {
               phase = 1;
            }
            while (true) {
               if (phase == 0) {
                  char[] work = buffer;
                  int offset = position;
                  while (true) {
                     char value = work[offset];
                     int mask;
                     switch (position % 5) {
                        case 0:
                           mask = 19;
                           break;
                        case 1:
                           mask = 113;
                           break;
                        case 2:
                           mask = 39;
                           break;
                        case 3:
                           mask = 27;
                           break;
                        default:
                           mask = 27;
                           break;
                     }
                     work[offset] = (char) (value ^ mask);
                     position++;
                     if ((limit = limit) != 0) {
                        break;
                     }
                     work = buffer;
                     offset = limit;
                  }
                  phase = 1;
                  continue;
               }
               if ((limit = limit) <= position) {
                  String text = new String(buffer).intern();
                  int remaining = limit;
                  switch (current) {
                     case 0:
                        setupKey = text;
                        break decode;
                     default:
                        issuersTaskKey = text;
                        encoded = "";
                        step = 0;
                        continue decode;
                  }
               }
               phase = 0;
            }
         }
      }

      SessionSetupTask(HandshakeMessages.ClientHello clientHello, HandshakeMessages.ServerHelloMessage serverHello, ProtocolVersion version) {
         this.clientHello = clientHello;
         this.serverHello = serverHello;
         this.version = version;
      }

      /**
       * Runs once while status is 0. It selects the suite for the answered version and creates the
       * session from the chosen suite.
       */
      @Override
      public void run() {
         if (this.status == 0) {
            try {
               ServerHandshaker.this.selectCipherSuite(this.clientHello, this.version);
               ServerHandshaker.this.session = new SSLSessionImpl(ServerHandshaker.this.protocolVersion, ServerHandshaker.this.cipherSuite, KeyExchangeUtil.getSupportedAlgorithms(ServerHandshaker.this.algorithmConstraints), ServerHandshaker.this.context.getSecureRandom(), ServerHandshaker.this.state.getPeerHost(), ServerHandshaker.this.state.getPeerPort());
               this.status = 1;
               // Queues AcceptedIssuersTask under the same condition processEngineState uses to
               // send a CertificateRequest, so that step has an issuers task to wait for.
               if (ServerHandshaker.this.clientAuth != 0 && ServerHandshaker.this.keyExchange != CipherSuite.KeyExchangeType.K_DH_ANON && ServerHandshaker.this.keyExchange != CipherSuite.KeyExchangeType.K_ECDH_ANON && ServerHandshaker.this.keyExchange != CipherSuite.KeyExchangeType.K_KRB5 && ServerHandshaker.this.keyExchange != CipherSuite.KeyExchangeType.K_KRB5_EXPORT) {
                  AcceptedIssuersTask issuersTask = new AcceptedIssuersTask();
                  ServerHandshaker.this.tasks.put(issuersTaskKey, issuersTask);
               }
            } catch (IOException e) {
               // An IOException from suite selection or session creation is kept, and status 2
               // marks the task failed.
               this.exception = e;
               this.status = 2;
            }
         }
      }

      public HandshakeMessages.ServerHelloMessage getServerHello() {
         return this.serverHello;
      }
   }
}
