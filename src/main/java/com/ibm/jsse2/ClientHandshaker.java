/*
 * Drives the client half of an SSL/TLS handshake. processMessage dispatches each server message by
 * type and keeps types rising through lastMessage. Its handlers fill shared fields (peer and
 * temporary keys, DH/ECDH agreements, the certificate request, the session), which
 * processServerHelloDone then uses to send the client certificate, key exchange, CertificateVerify
 * and Finished. getKickstartMessage builds the client hello and decides whether a cached session
 * is offered. With useDelegatedTasks set, costly steps become HandshakeTask objects in tasks,
 * processEngineState moves a numeric stage forward as they report status 1, and getHandshakeStatus
 * maps that stage to an engine status.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.math.BigInteger;
import java.security.AccessController;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PrivilegedAction;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.ECParameterSpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import javax.crypto.SecretKey;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLProtocolException;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.net.ssl.X509TrustManager;
import javax.security.auth.x500.X500Principal;

/**
 * Client side of the SSL/TLS handshake. The messages are either processed
 * inline or, in delegated task mode, handed to tasks that the engine runs.
 */

final class ClientHandshaker extends Handshaker {
	/* Peer public key taken from the server certificate */
	private PublicKey		peerPublicKey;

	/* Key sent by the server in its key exchange message */
	private PublicKey		serverEphemeralKey;
	/**
	 * Server's DH public value from a DH server key exchange. It is combined with dhKeyAgreement
	 * to get the pre-master secret, either inline in processServerHelloDone or in
	 * PreMasterKeyTask.
	 */
	private BigInteger		serverDhPublic;

	/**
	 * Client DH key pair, built from the server's modulus and base either inline or by
	 * DhKeyGenTask. It stays null until a DH server key exchange has been processed, and
	 * processServerHelloDone treats null as a protocol error.
	 */
	private DhKeyAgreement	dhKeyAgreement;
	/**
	 * Client ECDH key pair. For ephemeral suites it is built on the server's temporary key's
	 * curve. For static ECDH suites it is built on the curve of the certificate's EC key.
	 */
	private EcdhKeyAgreement	ecdhKeyAgreement;

	/**
	 * Non-null only after the server sent a certificate request. processServerHelloDone and stage
	 * 14 of processEngineState use it to decide whether a client Certificate message is written.
	 */
	private HandshakeMessages.CertificateRequestMsg certificateRequest;
	/**
	 * Set when a server key exchange arrives and cleared by serverHello. For RSA suites it picks
	 * the certificate key or serverEphemeralKey. For export RSA it also picks the trust manager
	 * auth type.
	 */
	private boolean			serverKeyExchangeSeen;

	/* the protocol version used in the client hello */
	private ProtocolVersion	sessionVersion;

	/**
	 * Set once in the static initializer from a boolean debug property that defaults to false.
	 */
	private static final boolean debugEnabled;
	/**
	 * Result of the privileged property lookup in the static initializer. When it is false and
	 * enforceCertHash is set, getKickstartMessage keeps the cached session's peer certificates.
	 */
	private static boolean legacyPropertyEnabled;

	/**
	 * Peer certificates of the cached session, captured by getKickstartMessage before a
	 * non-rejoinable session is dropped.
	 */
	private X509Certificate[] resumedPeerCertificates = null;

	/**
	 * Set by the constructor. When true, the handshake is bound to the connection's earlier state
	 * in three ways: the peer certificate hash must match the recorded one, the server hello must
	 * echo the previous verify data, and the client hello carries a renegotiation info extension
	 * instead of the SCSV.
	 */
	private boolean enforceCertHash;
	/**
	 * Extensions of the first client hello built in getKickstartMessage.
	 * certificateAlgorithmsAllowed reads the signature algorithms extension from it.
	 */
	private HelloExtensions extensions; 

	/**
	 * Message and debug-category text used by index throughout the class, filled once by the
	 * static initializer.
	 */
	private static final String[] STRINGS;

	static {
		// Each stored entry goes through mask and then decode. The results are kept in the same
		// order, so index n of STRINGS comes from entry n here.
		String[] encoded = {
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", ""
		};
		String[] decoded = new String[encoded.length];
		for (int index = 0; index < encoded.length; index++) {
			decoded[index] = decode(mask(encoded[index]));
		}
		STRINGS = decoded;

		// Initialize debugging capabilities
		debugEnabled = Debug.getBooleanProperty(
				decode(mask("")), 
				false);

		 // The property read runs inside AccessController.doPrivileged, so it is checked against
		 // this class's permissions and not those of its callers. Its boolean result sets
		 // legacyPropertyEnabled.
		 if ((Boolean)AccessController.doPrivileged(new PrivilegedAction() {
			 private final String propertyName = unscramble("".toCharArray(), 54, 63, 101, 111, 20);

			 @Override
			 public Object run() {
				 return Boolean.valueOf(
						 Debug.getBooleanProperty(
								 propertyName, 
								 false));				 
			 }
		 })){
			// if debug enabled, print message
			if (debugOut != null && Debug.isOn(STRINGS[0]) && !renegotiationCertHash) {
				System.out.println(decode(mask("")));
			}             
			legacyPropertyEnabled = true;
		 } else {
			if (debugOut != null && Debug.isOn(STRINGS[0]) && !renegotiationCertHash) {
				System.out.println(decode(mask("")));
			}             
			 legacyPropertyEnabled = false;			 
		 }
	}

	/**
	 * Passes two fixed true flags to the Handshaker constructor and keeps enforceCertHash for the
	 * renegotiation checks.
	 */
	ClientHandshaker(ConnectionContext context, ConnectionConfig config,
			HandshakeConfig handshakeConfig, 
			ProtocolVersion version, boolean enableNewSession, 
			boolean enforceCertHash) {
		super(context, config, handshakeConfig, 
				true, true);
		// Enforce Cert Hash		
		this.enforceCertHash = enforceCertHash;
	}
		
	/* Dispatches an incoming handshake message by its type */
	@Override
	void processMessage(byte type, int messageLen) throws IOException {
		// Server messages must arrive in rising type order. A hello request (type 0) is exempt
		// because it may come at any time. Example: once a certificate (11) has set lastMessage to
		// 11, a second certificate or a late server hello (2) is rejected here.
		if (this.lastMessage >= type && type != 0) {
			throw new SSLProtocolException(STRINGS[79] + type);
		}
		
		switch (type) {
		case 0:
			processHelloRequest(new HandshakeMessages.HelloRequest(input));
			break;
		case 2:
			serverHello(new HandshakeMessages.ServerHelloMessage(
					input, messageLen));
			break;
		case 11:
			/*
			 * Anonymous and Kerberos key exchanges must not receive a server certificate
			 */
			if (keyExchange == CipherSuite.KeyExchangeType.K_DH_ANON || keyExchange == CipherSuite.KeyExchangeType.K_ECDH_ANON || 
					    keyExchange == CipherSuite.KeyExchangeType.K_KRB5 || keyExchange == CipherSuite.KeyExchangeType.K_KRB5_EXPORT) {
				// TLS alert 10 (unexpected_message): anonymous and Kerberos suites authenticate
				// without a server certificate.
				state.fatal((byte) 10, STRINGS[75]);
			}
			
			// In delegated mode the chain is only parsed and checked for shape here. The trust
			// manager call is deferred to ServerCertVerifyTask, and processEngineState waits for
			// that task at stage 14.
			if (useDelegatedTasks) {
				HandshakeMessages.CertificateMsg mesg = new HandshakeMessages.CertificateMsg(input);
				
				X509Certificate[] peerCerts = mesg.getCertificateChain();
				
				if (debugOut != null && Debug.isOn(STRINGS[0])){
					mesg.print(System.out);
				}
				
				/* The server certificate message must contain at least one certificate */
				if (peerCerts.length == 0) {
					// Alert 42 (bad_certificate) for an empty chain. Alert 42 is also used below
					// when a certificate's signature algorithm was not offered.
					state.fatal((byte) 42, STRINGS[61]);
				}
					
				/* TLS 1.2: the certificate signature algorithms must have been offered */
				if (protocolVersion.v == ProtocolVersion.TLS12.v) {
					if (!certificateAlgorithmsAllowed(peerCerts)) {
						state.fatal((byte) 42, STRINGS[64]);
					}
				}
				
				// The task is registered under its class, and processEngineState looks it up that
				// way through isTaskDone.
				ServerCertVerifyTask task = new ServerCertVerifyTask(peerCerts);
				
				tasks.put(ServerCertVerifyTask.class, task);
				
				// With certificate-hash tracking on, the leaf hash is either checked against the
				// recorded hash (enforceCertHash, a renegotiation) or recorded for a later
				// handshake to check.
				if (renegotiationCertHash)
				{
					MessageDigest md = CryptoUtil.newCertHashDigest();
					byte[] reconstructedHash = null;
					try {
						// Only the leaf certificate is hashed, so the rest of the chain does not
						// affect the stored hash. An encoding failure ends the handshake with
						// alert 40.
						reconstructedHash = md.digest(peerCerts[0].getEncoded());
					} catch (CertificateEncodingException e) {
						state.fatal((byte) 40, STRINGS[62]);
					}
					
					if(enforceCertHash)
					{
						/*
						 * The certificate hash must match the one recorded for the connection
						 */
						if (state.getCertHash() == null || !MessageDigest.isEqual(state.getCertHash(), reconstructedHash)) {
							state.fatal((byte) 40, STRINGS[58]);
						}
					}
					else {
						state.setCertHash(reconstructedHash);
					}
				}
				// The session records the chain now, and its trust check runs later when the
				// engine executes ServerCertVerifyTask.
				session.setPeerCertificates(peerCerts);
				
				// The leaf key is what signed server key exchange messages are checked against.
				// Plain RSA and static ECDH key exchange also use it directly.
				peerPublicKey = peerCerts[0].getPublicKey();
				
				if (Debug.isOn(STRINGS[6])){
					Debug.println(Debug.logger, STRINGS[72]);
				}
			} else {
				processCertificate(new HandshakeMessages.CertificateMsg(input));
				// processCertificate has just checked the chain and stored it in the session, so
				// index 0 is its leaf.
				peerPublicKey = session.getPeerCertificates()[0].getPublicKey();
			}

			break;
		case 12:
			// Set before parsing, so a message that fails to parse still leaves the flag set.
			// serverHello clears it for the next handshake.
			serverKeyExchangeSeen = true;
			switch (keyExchange) {
			case K_RSA:
			case K_RSA_FIPS:
			case K_RSA_EXPORT:
				// For RSA suites the message carries a temporary RSA key, parsed with
				// peerPublicKey. Any GeneralSecurityException is turned into an SSL exception by
				// throwSslException.
				HandshakeMessages.RsaKeyExchangeMsg mesg;
				try {
					mesg = new HandshakeMessages.RsaKeyExchangeMsg(input, 
							peerPublicKey);
					processRsaKeyExchange(mesg);
				} catch (GeneralSecurityException e) {
					throwSslException(STRINGS[80], e);
				}
				break;
			case K_DH_ANON:
				// Anonymous DH messages are parsed without a signing key or randoms, so no
				// signature is checked.
				try {
					processDhServerKeyExchange(
							new HandshakeMessages.DhServerKeyExchangeMsg(input, protocolVersion, 
									cipherSuite.exportable));
				} catch (GeneralSecurityException e) {
					throwSslException(STRINGS[80], e);
				}
				break;
			case K_DHE_RSA:
			case K_DHE_DSS:
				try {
					// Signed DH messages are given the certificate key, both randoms, the message
					// length and the local signature algorithms. A signature over the randoms and
					// parameters can then be checked while parsing.
					processDhServerKeyExchange(
							new HandshakeMessages.DhServerKeyExchangeMsg(input, peerPublicKey,
									clientRandom.randomBytes, serverRandom.randomBytes, 
									messageLen, getLocalSupportedSignAlgs(), protocolVersion,
									cipherSuite.exportable));
				} catch (GeneralSecurityException e) {
					throwSslException(STRINGS[80], e);
				}
				break;
			case K_ECDH_ANON:
			case K_ECDHE_ECDSA:
			case K_ECDHE_RSA:
				try {  
	                processEcServerKeyExchange(
	                        new HandshakeMessages.EcServerKeyExchangeMsg(
	                        		input,
	                                peerPublicKey,
	                                clientRandom.randomBytes, serverRandom.randomBytes,
	                                getLocalSupportedSignAlgs(),
	                                protocolVersion));
	            } catch (GeneralSecurityException ex) {
	            	throwSslException(STRINGS[80], ex);
	            }
				break;
			// Static DH and ECDH suites take the server key from its certificate, so a key
			// exchange message for them is a protocol error.
			case K_DH_DSS:
			case K_DH_RSA:
			case K_ECDH_RSA:
			case K_ECDH_ECDSA:
				// static DH keys need no server key exchange message
				throw new SSLProtocolException(
						STRINGS[76] + keyExchange);
			// Kerberos suites never expect a server key exchange either.
			case K_KRB5:
			case K_KRB5_EXPORT:
				throw new SSLProtocolException(
						STRINGS[73]);
			default:
				throw new SSLProtocolException(
						STRINGS[81] + keyExchange);
			}
			break;
		// A certificate request is refused outright for anonymous suites.
		case 13:
			// Anonymous key exchanges cannot authenticate the client
			if (keyExchange == CipherSuite.KeyExchangeType.K_DH_ANON || keyExchange == CipherSuite.KeyExchangeType.K_ECDH_ANON) {
				throw new SSLHandshakeException(STRINGS[77]);
			}
			certificateRequest = new HandshakeMessages.CertificateRequestMsg(input, protocolVersion);
			// From TLS 1.2 the request must list signature algorithms. They are filtered by
			// algorithmConstraints, and an empty result ends the handshake. The filtered set is
			// what a CertificateVerify algorithm is later chosen from.
			if (protocolVersion.v >= ProtocolVersion.TLS12.v) {
				Collection algorithms = certificateRequest.getSignAlgorithms();
				if (algorithms != null && !algorithms.isEmpty() ) {
					// reduce to the signature algorithms supported on both sides
					Collection mutualAlgorithms = KeyExchangeUtil.getPermittedAlgorithms(algorithmConstraints, algorithms);
					if (mutualAlgorithms.isEmpty()) {
						throw new SSLHandshakeException(STRINGS[82]);
					} else {
						setPeerSupportedSignAlgs(mutualAlgorithms);
					}
					
					session.setPeerSupportedSignatureAlgorithms(mutualAlgorithms);
					
				} else {
					throw new SSLHandshakeException(STRINGS[74]);
				}
			}
			break;
		case 14:
			processServerHelloDone(
					new HandshakeMessages.ServerHelloDone(input));
			break;
		case 20:
			processFinished(new HandshakeMessages.Finished(
					protocolVersion, input, cipherSuite));
			break;
		default:
			throw new SSLProtocolException(
					STRINGS[78] + type);
		}
		// lastMessage only moves forward, so a hello request (0) never lowers it.
		if (this.lastMessage < type) {
			this.lastMessage = type;
		}
	}
	
	/* 
	 * A hello request restarts the handshake unless one is already under way.
	 */
	private void processHelloRequest(HandshakeMessages.HelloRequest mesg) throws IOException {
		if ( debugOut != null && Debug.isOn(STRINGS[0]) ){
			mesg.print(System.out);
		}
		// lastMessage below 1 means no server hello has been seen yet, so a new client hello is
		// started. During a handshake in progress the request is ignored.
		if (lastMessage < 1) {
			kickstart();
		}
	}

	
	/*
	 * Processes the server hello: checks the negotiated version and cipher
	 * suite, the renegotiation indication and whether a session is resumed.
	 */
	private void serverHello(HandshakeMessages.ServerHelloMessage mesg) throws IOException {
		
		// Cleared at each server hello so that a flag from an earlier handshake on this connection
		// cannot steer RSA key selection in this one.
		serverKeyExchangeSeen = false;
		
		if ( debugOut != null && Debug.isOn(STRINGS[0])) {
			mesg.print(System.out);
		}	

		// Anonymous suites get no server certificate, so the trust manager is asked up front, with
		// a null chain, whether it accepts an anonymous server. A RejectingTrustManager refuses
		// without being called.
		if (mesg.cipherSuite.keyExchange == CipherSuite.KeyExchangeType.K_DH_ANON || mesg.cipherSuite.keyExchange == CipherSuite.KeyExchangeType.K_ECDH_ANON) {
			
			X509TrustManager tm = context.getTrustManager();
			
			if (tm instanceof RejectingTrustManager) {
				throw new SSLHandshakeException(STRINGS[18] + mesg.cipherSuite);
			}
			
			String authType = mesg.cipherSuite.keyExchange.name;
			
			// for trust manager null cert is acceptable for anonymous
			try {
				// An IllegalArgumentException and a CertificateException from the trust manager
				// both become the same handshake failure, naming the trust manager class and the
				// suite.
				tm.checkServerTrusted(null, authType);
			} catch (IllegalArgumentException e) {
				throw new SSLHandshakeException(STRINGS[33]+ tm.getClass().getName() + 
						STRINGS[26] + mesg.cipherSuite);
			} catch (CertificateException ce) {
				throw new SSLHandshakeException(STRINGS[33]+ tm.getClass().getName() + 
						STRINGS[26] + mesg.cipherSuite);
			}
			
			// An anonymous suite has no certificate to hash. On renegotiation, a hash recorded by
			// the earlier handshake is fatal. On an initial handshake, the recorded hash is
			// cleared.
			if (renegotiationCertHash) {
				if (enforceCertHash)
				{
					/*
					 * No certificate hash may have been recorded for an anonymous suite
					 */
					if(state.getCertHash() != null)
					{
						state.fatal((byte) 40, STRINGS[20]);
					} 
				}
				else {
					state.setCertHash(null);
				}
			}
		}
		
		
		ProtocolVersion pv = mesg.protocolVersion;

		// The server's version must be negotiable. Both the handshake hash and the handshaker then
		// switch to it.
		if (!isNegotiable(pv)) {
			throw new SSLHandshakeException(
					STRINGS[14] + pv
					+ STRINGS[29] + STRINGS[23]);
		}
		this.handshakeHash.setVersion(pv);

		this.setVersion(pv);
		
		// Kept before the remaining checks, because signed key exchange messages and key
		// derivation need it.
		serverRandom = mesg.serverRandom;  
		
		// Alert 47 (illegal_parameter) if the chosen suite is not one this side can negotiate.
		if (!isNegotiable(mesg.cipherSuite)) {
			state.fatal((byte) 47, (STRINGS[17] + mesg.cipherSuite));
		}

		this.setCipherSuite(mesg.cipherSuite);
		
		// From TLS 1.2 the Finished hash uses the hash of the suite's PRF.
		if (this.protocolVersion.v >= ProtocolVersion.TLS12.v)
			this.handshakeHash.setFinishedHashAlgorithm(this.cipherSuite.prf.getHashName());
		
		// Only the null compression method (0) is accepted. Any other value gets alert 47.
		if (mesg.compressionMethod != 0) { 
			state.fatal((byte) 47, (STRINGS[32] + mesg.compressionMethod));
		}
		
		/*
		 * Check whether the server signalled support for secure renegotiation.
		 */
		
		if(!enforceCertHash)
		{
			// On an initial handshake the server's renegotiation info must be empty. A missing
			// extension is fatal only when renegotiationMode is 1 or 3, and otherwise just logged.
			// Example: renegotiationMode 2 with a server that omits the extension prints a debug
			// line and continues.
			try {
				boolean serverSignaledSR = checkSecureRenegotiation(mesg);
				state.setSecureRenegotiation(serverSignaledSR);
				
				if (!serverSignaledSR) {
					if ((renegotiationMode != 1) && (renegotiationMode != 3)) {
						if ( debugOut != null && Debug.isOn(STRINGS[0])) {
							System.out.println(STRINGS[19]);
						}
					} else {
						state.fatal((byte) 40, STRINGS[25]);
					}
				}
			} catch(IOException e) {
				throw e;
			}
		} else {
			// On renegotiation, a connection that negotiated secure renegotiation must see the
			// previous verify data echoed back.
			if(state.isSecureRenegotiation())
			{
				checkSecureRenegotiationResume(mesg);
			} 
			else if( clientAuthRequest == 1 )
			{
				// When clientAuthRequest is 1, renegotiating without the extension is tolerated. A
				// server that now sends renegotiation info although the first handshake had none
				// still gets alert 40.
				if( mesg.extensions.get(ExtensionType.RENEGOTIATION_INFO) != null )
				{
					// Received Renegotiation Indication
					state.fatal((byte) 40, STRINGS[13]);
				}

				if( debugOut != null && Debug.isOn(STRINGS[0]))
				{
					System.out.println(STRINGS[28]);
				}
				
			}
			else
			{
				// Otherwise renegotiation without the indication is refused. From TLS 1.0 the
				// warning alert 100 (no_renegotiation) goes out before the fatal alert 40, and
				// older versions get only the fatal alert.
				if( debugOut != null && Debug.isOn(STRINGS[0]))
				{
					System.out.println(STRINGS[22]);
				}
				// send the no_renegotiation warning before failing
				if(this.protocolVersion.v >= ProtocolVersion.TLS10.v)
				{
					state.warning((byte) 100);
					state.fatal((byte) 40, STRINGS[16]);
				}
				// older protocols only get the fatal alert
				else
				{
					state.fatal((byte) 40, STRINGS[16]);
				}
			}
		}

		// session here is the cached one offered in the client hello. The server resumes it by
		// echoing its id.
		if (session != null) {
			// A matching session id means the server resumes the session
			if (session.getSessionId().equals(mesg.sessionId) ) {
				CipherSuite oldCipherSuite = session.getSuite();
				// A resumed session must keep both the suite and the protocol version it was
				// created with. Either change is a protocol error.
				if (cipherSuite != oldCipherSuite)
					throw new SSLProtocolException(STRINGS[31]);
				
				ProtocolVersion oldProtocolVersion = session.getProtocolVersion();
				if (this.protocolVersion != oldProtocolVersion)
					throw new SSLProtocolException(STRINGS[24]);
				
				// If we are still here, we have a resumed session
				resumingSession = true;
				// Resumption skips certificate, key exchange and server hello done. lastMessage
				// therefore jumps to 19, and Finished (20) is the next message processMessage
				// accepts.
				lastMessage = 19;
				
				// Keys come from the cached master secret. In delegated mode CalculateKeysTask
				// does this work, and stage 19 makes processEngineState ask for tasks until it has
				// run.
				if (useDelegatedTasks) {

					Handshaker.CalculateKeysTask keysTask = new Handshaker.CalculateKeysTask(session.getMasterSecret());
					tasks.put(Handshaker.CalculateKeysTask.class, keysTask);
					
					stage = 19;
					
					if (Debug.isOn(STRINGS[6])){
						Debug.println(Debug.logger, STRINGS[12]);
					}
					
				} else {
					calculateConnectionKeys(session.getMasterSecret());
				}
				
				if ( debugOut != null && Debug.isOn(STRINGS[27])) {
					System.out.println(STRINGS[21] + session);
				}
				return;
			} else {
				// The offered session was declined. If new sessions are not allowed, the handshake
				// stops here.
				session = null; // nuke old session
				if (!enableNewSession) { 
					throw new SSLException(STRINGS[15]);
				}
			}
		}
		// If we are still here, then create a new session.
		session = new SSLSessionImpl(protocolVersion, cipherSuite, getLocalSupportedSignAlgs(), mesg.sessionId, state.getPeerHost(), state.getPeerPort());
		
		if ( debugOut != null && Debug.isOn(STRINGS[0])) {
			System.out.println(STRINGS[30] + cipherSuite);
		}	
	}

	
	/* RSA server key exchange: verifies the signature and keeps the temporary key */ 
	private void processRsaKeyExchange(HandshakeMessages.RsaKeyExchangeMsg mesg) throws IOException, GeneralSecurityException {

		if (debugOut != null && Debug.isOn(STRINGS[0])){
			mesg.print(System.out);
		}
		
		// The temporary RSA key is accepted only if mesg.verify, given the certificate key and
		// both randoms, succeeds. Otherwise the handshake ends with alert 40 (handshake_failure).
		if (!mesg.verify(peerPublicKey, clientRandom, serverRandom)){
			state.fatal((byte) 40, 
					STRINGS[69]);
		}
		// serverKeyExchangeSeen is now set, so RSA key exchange in processServerHelloDone and
		// PreMasterKeyTask will take this key.
		serverEphemeralKey = mesg.getPublicKey();
	}

	private void processDhServerKeyExchange(HandshakeMessages.DhServerKeyExchangeMsg mesg) 
		throws IOException
	{

		if (debugOut != null && Debug.isOn(STRINGS[0])) {
			mesg.print(System.out);
		}
		
		// The server value is kept for the agreement. The client key pair comes from the server's
		// modulus and base, built by DhKeyGenTask in delegated mode or right away otherwise.
		serverDhPublic = mesg.getServerPublicKey();
		if (useDelegatedTasks) {
			DhKeyGenTask dhKeyGen = new DhKeyGenTask(mesg.getModulus(), 
					mesg.getBase());
			tasks.put(
					DhKeyGenTask.class, 
					dhKeyGen);
			
			if (Debug.isOn(STRINGS[6])){
				Debug.println(Debug.logger, STRINGS[83]);
			}

		} else {
			dhKeyAgreement = new DhKeyAgreement(mesg.getModulus(),
					mesg.getBase(),
					context.getSecureRandom());
		}
	}
	

	private void processEcServerKeyExchange(HandshakeMessages.EcServerKeyExchangeMsg mesg)
	    throws IOException
	{
	
		if (debugOut != null && Debug.isOn(STRINGS[0])) {
			mesg.print(System.out);
		}
		
		// The server's temporary EC key gives both the curve for the client key pair and the peer
		// key for the agreement later.
		ECPublicKey	pubkey = mesg.getPublicKey();
		ECParameterSpec params = pubkey.getParams();
		serverEphemeralKey = pubkey;
		
		if (useDelegatedTasks) {
			EcKeyGenTask ecdhKeyGen = new EcKeyGenTask(params,context.getSecureRandom());
			tasks.put(EcKeyGenTask.class, 
					ecdhKeyGen);
			
			if (Debug.isOn(STRINGS[6])){
				Debug.println(Debug.logger, STRINGS[45]);
			}
		} else {
			ecdhKeyAgreement = new EcdhKeyAgreement(params, context.getSecureRandom());
		}
	}

	private void processServerHelloDone(HandshakeMessages.ServerHelloDone mesg) throws IOException {

		if (debugOut != null && Debug.isOn(STRINGS[0])) {
			mesg.print(System.out);
		}
		
		input.updateDigest(); 
		
		HandshakeMessages.CertificateMsg certMsg = null;
		PrivateKey clientPrivateKey = null;
		String keyAlg = null;

		// See if the server asked for a certificate --- ignore
		// the request if one can't be selected.

		if (certificateRequest != null) {
			
			// Only key types that this code maps are passed to the key manager: type 1 and type 2
			// each give one entry, while 64 (ecdsa_sign) and all other types give none. Duplicates
			// are dropped, so a request listing type 1 twice yields one key type.
			X509ExtendedKeyManager x509km = context.getKeyManager();
			
			if (debugOut != null && Debug.isOn(STRINGS[0])) {
				System.out.println(
						STRINGS[47] + x509km.getClass().getName());
			}
			
			ArrayList<String> alist = new ArrayList<String>(4);
			
			for (int i = 0; i < certificateRequest.types.length; i++) {
				switch (certificateRequest.types[i]) {
					case 1:
						keyAlg = STRINGS[56];
						break;
					case 2:
						keyAlg = STRINGS[52];
						break;
					case 64:
						keyAlg = null;
						break;
					default:	
						keyAlg = null;
				}

				if (keyAlg != null && !alist.contains(keyAlg)) {
					alist.add(keyAlg);
				}
			}
			
			String[] keyTypes = null;
			String alias = null;
			int keyTypeCount = alist.size();
			
			// With no usable key type, the key manager is not consulted, no alias is chosen, and
			// the client answers without a certificate.
			if (keyTypeCount != 0) {
				keyTypes = alist.toArray(new String[keyTypeCount]);
			
				if (useDelegatedTasks) {
					ClientCertTask clientCertTask = null;
					// In delegated mode the alias choice moves to ClientCertTask. If building the
					// task throws, the error is only logged and no task is registered.
					try {
						clientCertTask = new ClientCertTask(keyTypes, certificateRequest.getAuthorities());
					} catch (IOException e) {
						if (Debug.isOn(STRINGS[6])) {
			                Debug.print(Debug.logger, e.toString());
			                e.printStackTrace();
			            }
					}
					if (clientCertTask != null) {
						tasks.put(
								ClientCertTask.class, 
								clientCertTask);
					}
				} else {
					alias = x509km.chooseClientAlias(
							keyTypes, 
							certificateRequest.getAuthorities(), 
							null);
				}
			}

			X509Certificate[] clientCerts = null;
			
			// Inline mode: the chain and private key come straight from the key manager. The key
			// is stored in the session and kept in clientPrivateKey for CertificateVerify.
			if (!useDelegatedTasks) {
			
			if (alias != null) {
				
				clientCerts = x509km.getCertificateChain(alias);
				
				// A missing or empty chain, or a leaf without a public key, leaves certMsg null,
				// and the client then answers as if it had no certificate.
				if (clientCerts != null && clientCerts.length != 0) {
					
					PublicKey publicKey = clientCerts[0].getPublicKey();
					
					if (publicKey != null) {
						certMsg = new HandshakeMessages.CertificateMsg(clientCerts);
						clientPrivateKey = x509km.getPrivateKey(alias);
						session.setLocalPrivateKey(clientPrivateKey);
						session.setLocalCertificates(clientCerts);
					}
				}
			}

			// Example: under SSLv3 no Certificate message is written at all, and only the warning
			// alert 41 goes out.
			if (certMsg == null) {
				
				/*
				 * From TLS 1.0 on an empty chain is sent; otherwise a
				 * no_certificate warning.
				 */
				if (protocolVersion.v >= ProtocolVersion.TLS10.v) {
					
					X509Certificate[] zeroLengthChain = new X509Certificate[0];
					certMsg = new HandshakeMessages.CertificateMsg(zeroLengthChain);
					
				} else {
					state.warning(
						(byte) 41);
				}
			}

			if (certMsg != null) {
				
				if ( debugOut != null && Debug.isOn(STRINGS[0]) ){
					certMsg.print(System.out);
				}
				
				certMsg.write(output);
			}
		}
	}
		
		// Stage 14 tells processEngineState and getHandshakeStatus where to resume. The client
		// certificate, key exchange, CertificateVerify and Finished are all sent from there
		// instead of below.
		if (useDelegatedTasks) {
			
			// the key exchange message is sent once the delegated tasks are done
			PreMasterKeyTask preMasterKeyTask = new PreMasterKeyTask();
			tasks.put(PreMasterKeyTask.class, preMasterKeyTask);
			stage = 14;
			
			if (Debug.isOn(STRINGS[6])) {
				Debug.println(Debug.logger, STRINGS[54]);
			}
			return;
		}
		
		HandshakeMessages keyExchangeMsg = null;
		PublicKey  rsaKey;
		 
		/* Create key exchange messages based on the cipher suite. */
		switch (keyExchange) {
		
		case K_RSA:
		case K_RSA_FIPS:
		case K_RSA_EXPORT:

			// Plain RSA needs a certificate key, either to encrypt with directly or because any
			// temporary key was verified against it.
			if (peerPublicKey == null)
				throw new SSLProtocolException(
						STRINGS[50]);
			
			/*
			 * Plain RSA uses the certificate key unless the server sent a
			 * key exchange message; export RSA uses the certificate key only
			 * when it is at most 512 bits long.
			 */
			if (keyExchange == CipherSuite.KeyExchangeType.K_RSA || keyExchange == CipherSuite.KeyExchangeType.K_RSA_FIPS) {
				// Example: K_RSA_EXPORT with a 1024-bit certificate key and a server key exchange
				// uses serverEphemeralKey. With a 512-bit RSA certificate key, the certificate key
				// is used even if a temporary key was sent.
				rsaKey = (!serverKeyExchangeSeen) ? peerPublicKey : serverEphemeralKey;
				
			} else if (peerPublicKey instanceof RSAPublicKey && CryptoUtil.getKeySize(peerPublicKey) <= 512) {
				rsaKey = peerPublicKey;
			} else if (serverEphemeralKey == null) {
				throw new SSLProtocolException(STRINGS[46]);
			} else {
				rsaKey = serverEphemeralKey;
			}
			
			// RsaKeyExchange creates and encrypts the pre-master secret. sessionVersion, the
			// version offered in the client hello, is passed alongside the negotiated one because
			// a TLS RSA pre-master secret embeds the client's offered version.
			keyExchangeMsg = new RsaKeyExchange(protocolVersion, sessionVersion, context.getSecureRandom(), rsaKey);
			
			break;
			
		case K_DH_ANON:
		case K_DHE_DSS:
		case K_DHE_RSA:
			// A DH suite without dhKeyAgreement means no server key exchange was processed.
			if (dhKeyAgreement == null)
				throw new SSLProtocolException(
						STRINGS[55]);
			keyExchangeMsg = new DhKeyExchange(dhKeyAgreement.getPublicKey());
			break;

		case K_ECDH_ANON:
		case K_ECDHE_ECDSA:
		case K_ECDHE_RSA:
			if (ecdhKeyAgreement == null)
				throw new SSLProtocolException(
						STRINGS[51]);
			keyExchangeMsg = new EcdhKeyExchange(ecdhKeyAgreement.getPublicKey());
			
		break;

		case K_DH_DSS:
		case K_DH_RSA:
			keyExchangeMsg = new DhKeyExchange();
			
			break;
			
			// Static ECDH builds the client key pair on the curve of the server certificate's key,
			// so a non-EC certificate key is a protocol error.
			case K_ECDH_ECDSA:
			case K_ECDH_RSA:
				if (peerPublicKey == null)
					throw new SSLProtocolException(
							STRINGS[50]);
				if (!(peerPublicKey instanceof ECPublicKey))
					throw new SSLProtocolException(
							STRINGS[48]);
				ECParameterSpec params = ((ECPublicKey)peerPublicKey).getParams();
				
				ecdhKeyAgreement = new EcdhKeyAgreement(params, context.getSecureRandom());
				keyExchangeMsg = new EcdhKeyExchange(ecdhKeyAgreement.getPublicKey());

			
			break;

		default:
			throw new RuntimeException(
					STRINGS[10] + keyExchange);
		}

		if ( debugOut != null && Debug.isOn(STRINGS[0]) ){
			keyExchangeMsg.print(System.out);
		}
		
		keyExchangeMsg.write(output);
		
		output.completeMessage();
		output.flush();
		
		// Compute the pre-master secret
		SecretKey preMasterSecret = null;
		
		// The pre-master secret depends on the key exchange. RSA reuses the secret made inside
		// RsaKeyExchange. DH combines the client pair with serverDhPublic. Ephemeral ECDH uses
		// serverEphemeralKey, and static ECDH uses the certificate key.
		switch (keyExchange) {
		case K_RSA:
		case K_RSA_FIPS:
		case K_RSA_EXPORT:
			
			preMasterSecret = ((RsaKeyExchange)keyExchangeMsg).preMaster;
		
			 break;
	
		case K_DH_ANON:
		case K_DHE_DSS:
		case K_DHE_RSA:
			try {
				preMasterSecret = 
					dhKeyAgreement.getAgreedSecret(serverDhPublic, true);
			} catch (IOException e) {
				throw e;
			}
			break;
			
		case K_ECDH_ANON:
		case K_ECDHE_ECDSA:
		case K_ECDHE_RSA:
			preMasterSecret = ecdhKeyAgreement.getAgreedSecret(serverEphemeralKey);	
			
		break;
			
		case K_ECDH_ECDSA:
		case K_ECDH_RSA:
			preMasterSecret = ecdhKeyAgreement.getAgreedSecret(peerPublicKey);	
		
			break;
			
		default:
			throw new IOException(STRINGS[53] + keyExchange);
		}

		// Runs before CertificateVerify and Finished, both of which are given
		// session.getMasterSecret().
		calculateKeys(preMasterSecret, 
				null);

		/*
		 * Send a certificate verify message only when a client private key was selected.
		 */
		if (clientPrivateKey != null) {

			HandshakeMessages.CertificateVerify certVerify = null;
			
			try {
				
				// From TLS 1.2 the signature algorithm is chosen from the filtered peer list to
				// fit the client key. Its hash name is set on the handshake hash before
				// CertificateVerify is built, and a missing algorithm or hash ends the handshake.
				KeyExchangeUtil alg = null;
				// required for TLS1.2
				if (protocolVersion.v >= ProtocolVersion.TLS12.v) {
					alg = KeyExchangeUtil.getPreferableAlgorithm(getPeerSupportedSignAlgs(), clientPrivateKey.getAlgorithm(), clientPrivateKey);
					if (alg == null) {
						throw new SSLHandshakeException(STRINGS[49]);
					}
					String sigAlg = KeyExchangeUtil.getHashAlgorithmName(alg);
					if (sigAlg == null || sigAlg.length() == 0) {
						throw new SSLHandshakeException(
								STRINGS[57]);
					} 			
					this.handshakeHash.setCertificateVerifyAlgorithm(sigAlg);		
				}
				
				certVerify = new HandshakeMessages.CertificateVerify(protocolVersion, this.handshakeHash,
						clientPrivateKey,
						session.getMasterSecret(),
						context.getSecureRandom(), alg);
				
				
			} catch (GeneralSecurityException e) {
				// Signing failures end the handshake with alert 40, with the cause attached.
				state.fatalWithCause(
						(byte) 40, 
						STRINGS[8], 
						e);
				certVerify = null;
			}

			if ( debugOut != null && Debug.isOn(STRINGS[0]) ) {
				certVerify.print(System.out);
			}
			certVerify.write(output);
			output.completeMessage();

		} else	{
			// Without a client key no CertificateVerify is sent, and for TLS 1.2 the handshake
			// hash is told that no such algorithm is in use.
			if (protocolVersion.v >= ProtocolVersion.TLS12.v) {
				this.handshakeHash.setCertificateVerifyAlgorithm(null);		
			}
		}

		// ChangeCipherSpec and the client Finished follow. false marks that the handshake is not
		// over, because the server's Finished is still to come.
		sendClientFinished(false);
	}
	
	private void processFinished(HandshakeMessages.Finished mesg) throws IOException {
		
		if ( debugOut != null && Debug.isOn(STRINGS[0]) ){
			mesg.print(System.out);
		}
		
		// Sender code 2 marks the server side. The check uses the running handshake hash and the
		// session master secret.
		boolean verified = mesg.verify(handshakeHash, 
				2, 
				session.getMasterSecret());

		// The server verify data is saved whatever the check result.
		// checkSecureRenegotiationResume compares against it in a later handshake.
		state.setServerVerifyData(mesg.getVerifyData());
		
		if (!verified) {
			state.fatal((byte) 47, STRINGS[66]);
		}

		/*
		 * A resumed session answers the server finished with the client finished.
		 */
		if (resumingSession) {
			// On resumption the server's Finished comes first. It is added to the hash before the
			// client Finished is computed, and stage 20 then marks the handshake finished.
			input.updateDigest();
			sendClientFinished(true);
			stage = 20;
		}
		
		// Only full handshakes add the session to the client cache, and only if it is rejoinable.
		// Resumed sessions came from that cache.
		session.setLastAccessedTime(System.currentTimeMillis());
		
		// cache a new session only when it can be resumed
		if (!resumingSession) {
			
			if (session.isRejoinable()) {
				
				if ( debugOut != null && Debug.isOn(STRINGS[27]) ) {
					System.out.println(STRINGS[67]);
				}
				
				ClientSessionCache cache = (ClientSessionCache)context.engineGetClientSessionContext();
				
				cache.put(session);
				
			} else {
				
				if ( debugOut != null && Debug.isOn(STRINGS[27]) ) {
					System.out.println(STRINGS[68] + session); 
				}
			}
		}
	}

	/**
	 * Sender code 1 marks the client side. The verify data is saved for the next renegotiation's
	 * extension and for checkSecureRenegotiationResume. Setting lastMessage to 19 leaves Finished
	 * (20), besides a hello request, as the only message processMessage still accepts.
	 */
	private void sendClientFinished(boolean endsHandshake) throws IOException {
		// Send a client finished message and update session state
		HandshakeMessages.Finished mesg = new HandshakeMessages.Finished(protocolVersion, 
				this.handshakeHash,
				1, 
				session.getMasterSecret(),
				cipherSuite);

		state.setClientVerifyData(mesg.getVerifyData());

		sendChangeCipherAndFinish(mesg, endsHandshake); 
		lastMessage = 19; 
	}
	
	/* 
	 * Builds the client hello, resuming a cached session where possible.
	 */
	@Override
	HandshakeMessages getKickstartMessage() throws SSLException {

		// Starts from the empty session id, which the hello carries when nothing is resumed.
		SessionId sessionId = SSLSessionImpl.emptySession.getSessionId();				
		CipherSuiteList cipherSuites = getActiveCipherSuites();
		
		sessionVersion = this.protocolVersion;
		// A first hello is built only for its extensions and a client random. The hello returned
		// is rebuilt below with the chosen id and suites, and clientRandom is replaced then.
		HandshakeMessages.ClientHello clientHello = new HandshakeMessages.ClientHello(context.getSecureRandom(), this.protocolVersion, null, null);
		
		this.extensions = clientHello.extensions;
		clientRandom = clientHello.clientRandom;
		// The cache lookup is keyed by peer host and port.
		session = ((ClientSessionCache) context.engineGetClientSessionContext()).get(state.getPeerHost(), 
				state.getPeerPort());
				
		// Specify if this is a new or resumed session		
		if ( debugOut != null && Debug.isOn(STRINGS[27]) ){
			if (session != null){
				System.out.println((STRINGS[37]) + session +
						((session.isRejoinable())?
								"" :
									(STRINGS[41])));
			} else {
				System.out.println(STRINGS[38]);
			}
		}
			
		if (session != null) {
			// Peer certificates are read before a non-rejoinable session is discarded. If the
			// session has no verified peer, the field keeps its previous value.
			if (!legacyPropertyEnabled && enforceCertHash){
				try {
					resumedPeerCertificates = (X509Certificate[])session.getPeerCertificates();
				} catch (SSLPeerUnverifiedException e) {
					// keep the previous certificates
				}	
			}
			
			if (!session.isRejoinable()) {
				session = null;
			}
		}
		
		// A cached session is offered only while its suite and the current protocol version are
		// still negotiable. Otherwise the hello starts a new session.
		if (session != null) {
			
			/*
			 * The cached cipher suite and protocol version must still be enabled.
			 */
			
			CipherSuite cs = session.getSuite();
			ProtocolVersion ver = this.protocolVersion;
			
			if (!isNegotiable(cs)) {
				if (debugOut != null && Debug.isOn(STRINGS[27]) ){
					System.out.println(STRINGS[35]);
				}
				session = null; 
			} 
			if (session != null && !isNegotiable(ver)) {
				if (debugOut != null && Debug.isOn(STRINGS[27]) ){ 
					System.out.println(STRINGS[42]);
				}
				session = null; 
			} 
			if (session != null) {
				if (debugOut != null && (Debug.isOn(STRINGS[0]) || 
							Debug.isOn(STRINGS[27]))) {
					System.out.println(STRINGS[39] + session);
				}
				
				sessionId = session.getSessionId();
				sessionVersion = ver;
				setVersion(ver);
			} 
			// Example: with enableNewSession false and a cached session using suite S, the hello
			// offers just S. The renegotiation SCSV is added too if it was in the list and
			// enforceCertHash is off.
			if (!enableNewSession) {
				
				/*
				 * Without new sessions only the cached cipher suite is offered.
				 */
				if (session == null) {
					throw new SSLException(STRINGS[36]);
				}
				
				ArrayList<CipherSuite> cipherList = new ArrayList<CipherSuite>(2);
				cipherList.add(cs);
								
				if(!enforceCertHash && cipherSuites.contains(CipherSuite.RENEGOTIATION_SCSV)) {
					cipherList.add(CipherSuite.RENEGOTIATION_SCSV);
				}
				cipherSuites = new CipherSuiteList(cipherList);
			}
		} 
		// Also covers the case where the cache held no session at all.
		if (session == null && !enableNewSession) {
			throw new SSLHandshakeException(STRINGS[34]);
		}
		
		/*
		 * Remove the renegotiation SCSV from the list when the cert hash is enforced.
		 */
		if(enforceCertHash && cipherSuites.contains(CipherSuite.RENEGOTIATION_SCSV))
		{
			// On renegotiation the SCSV is removed because the full renegotiation info extension
			// is added below instead.
			ArrayList<CipherSuite> cipherList = new ArrayList<CipherSuite>(cipherSuites.size() - 1);
			for(CipherSuite cs : cipherSuites.collection())
			{
				if( CipherSuite.RENEGOTIATION_SCSV != cs )
				{
					cipherList.add(cs);
				}
			}
			cipherSuites = new CipherSuiteList(cipherList);
		}
		
		/*
		 * Verify at least one supported cipher suite exists in the client hello.
		 */
		boolean isOneCiphersuiteValid = false;
		// At least one offered suite must be negotiable. Otherwise no server could pick one, and
		// the hello is not sent.
		for(CipherSuite cs : cipherSuites.collection())
		{
			if(isNegotiable(cs))
			{
				isOneCiphersuiteValid = true;
				break;
			}
		}
		
		if(!isOneCiphersuiteValid)
		{
			throw new SSLHandshakeException(STRINGS[40]);
		}
		
		// CurvePreference.mode 1 or 2 asks for the offered suite list to be reordered before the
		// hello is built.
		if (CurvePreference.mode == 1 || CurvePreference.mode == 2) {
			cipherSuites.reorder();
		}
		
		clientHello = new HandshakeMessages.ClientHello(context.getSecureRandom(),
				sessionVersion, sessionId, cipherSuites);
		clientRandom = clientHello.clientRandom;

		// Renegotiation sends the previous client verify data. An initial handshake adds an empty
		// extension only when the SCSV is not already in the list, so the server gets exactly one
		// of the two signals.
		if(enforceCertHash)
		{
			clientHello.extensions.add(new RenegotiationInfoExtension(state.getClientVerifyData()));
		} 
		else
		{
			if (!cipherSuites.contains(CipherSuite.RENEGOTIATION_SCSV)) {	
				clientHello.extensions.add(RenegotiationInfoExtension.EMPTY);
			} 
		} 

		return clientHello;
	}
	
	/* 
	 * Any alert received during the handshake ends it.
	 */
	@Override
	void handshakeAlert(byte level) throws SSLProtocolException {
		// The received byte is turned into alert text, which goes into the SSLProtocolException.
		// Every alert reaching this method fails the handshake.
		String alertMsg = AlertText.getDescription(level);
		if (debugOut != null && Debug.isOn(STRINGS[0])) {
			System.out.println(
					STRINGS[70] + alertMsg);		
		}
		throw new  SSLProtocolException(STRINGS[71] + alertMsg);
	}
	
	
	/*
	 * Checks the server certificate chain with the trust manager and records
	 * it in the session.
	 */
	private void processCertificate(HandshakeMessages.CertificateMsg mesg) throws IOException {
		
		if ( debugOut != null && Debug.isOn(STRINGS[0]) ) {
			mesg.print(System.out);
		}
		
	    X509Certificate[] peerCerts = mesg.getCertificateChain();
	    
	    /* The server certificate message must contain at least one certificate */
	    if (peerCerts.length == 0) {
	      state.fatal((byte) 42, STRINGS[61]);
	    }
	    
	    /* TLS 1.2: the certificate signature algorithms must have been offered */
	    if (protocolVersion.v == ProtocolVersion.TLS12.v) {
	       
	      if (!certificateAlgorithmsAllowed(peerCerts)) {
	        state.fatal((byte) 42, STRINGS[64]);
	      }
	    }
	    
	    X509TrustManager x509tm = context.getTrustManager();
	    try
	    {
	    	String keyExType;
	    	
	    	// Export RSA without a server key exchange authenticates with the certificate key
	    	// alone, so it is checked with the plain RSA auth type. Example: K_RSA_EXPORT with no
	    	// key exchange seen gives K_RSA's name.
	    	if (keyExchange == CipherSuite.KeyExchangeType.K_RSA_EXPORT && !serverKeyExchangeSeen) {
	    		keyExType = CipherSuite.KeyExchangeType.K_RSA.name;
	    	} else {
	    		keyExType = keyExchange.name;
	    	}
	    	
	    	String hostName = state.getHostName();
	    	
	    	if (x509tm instanceof DelegatingTrustManager) {
	    		/*
	    		 * Clone the peerCerts array to avoid tainting of the original chain.
	    		 */
	    		((DelegatingTrustManager) x509tm).checkServerTrusted(peerCerts.clone(), 
	    				keyExType);
	    	} else if (hostName == null) {
	    		/*
	    		 * Clone the peerCerts array to avoid tainting of the original chain.
	    		 */
	    		x509tm.checkServerTrusted(peerCerts!=null? peerCerts.clone(): peerCerts, 
	    				keyExType);
	    	} else {
	    		throw new RuntimeException(STRINGS[65]);
	    	}
	    } catch (CertificateException ex) {
	    	// The exception text picks the alert. A match on STRINGS[60] or STRINGS[63] gives 45
	    	// (certificate_expired), a match on STRINGS[59] gives 44 (certificate_revoked), and
	    	// otherwise 46 (certificate_unknown) follows.
	    	String txt = ex.getMessage();
	    	if (txt != null) {
	    		if (txt.contains(STRINGS[60]) || 
	    				txt.contains(STRINGS[63])) {
	    			state.fatalFromException((byte) 45, ex);
	    		}
	    		if (txt.contains(STRINGS[59])) {
	    			state.fatalFromException((byte) 44, ex);
	    		}
	    	}
	    	state.fatalFromException((byte) 46, ex);
	    }
	    
	    // Same certificate-hash rule as the delegated path in processMessage, applied here after
	    // the trust check.
	    if(renegotiationCertHash)
    	{
	    	MessageDigest md = CryptoUtil.newCertHashDigest();
	    	byte[] reconstructedHash = null;
	    	
			try {
				reconstructedHash = md.digest(peerCerts[0].getEncoded());
			} catch (CertificateEncodingException e) {
				state.fatal((byte) 40, STRINGS[62]);
			}
						
			if(enforceCertHash)
			{
				/*
				 * The certificate hash must match the one recorded for the connection
				 */
				if (state.getCertHash() == null || !MessageDigest.isEqual(state.getCertHash(), reconstructedHash)) {
					state.fatal((byte) 40, STRINGS[58]);
				}
			}
			else {
				state.setCertHash(reconstructedHash);
			}
	    	
	    }

	    session.setPeerCertificates(peerCerts);
  }
	
	/*
	 * Returns whether the server hello carries a renegotiation indication
	 * with empty renegotiated connection data.
	 */
	private boolean checkSecureRenegotiation(HandshakeMessages.ServerHelloMessage mesg) throws IOException
	{
		boolean serverSignaledSecurityRenegotiationIndicator = false;

		RenegotiationInfoExtension ext = (RenegotiationInfoExtension) mesg.extensions.get(ExtensionType.RENEGOTIATION_INFO);

		// A missing extension returns false, which leaves serverHello to apply renegotiationMode.
		if (ext == null) {
			return serverSignaledSecurityRenegotiationIndicator;
		}
			
		// An initial handshake has no earlier verify data, so only an empty
		// renegotiated-connection value is valid. Anything else gets alert 40.
		if (ext.verifyDataLength == 0)
		{
			serverSignaledSecurityRenegotiationIndicator = true;
		}
		else
		{
			if(debugOut != null && Debug.isOn(STRINGS[0]))
			{
				System.out.println(STRINGS[88]);
			}
			
			// non-empty renegotiated connection data on the initial handshake is fatal
			state.fatal((byte) 40, STRINGS[88]);
		}

		return serverSignaledSecurityRenegotiationIndicator;

	}

	/*
	 * On a renegotiation the server hello must carry the verify data of the
	 * previous handshake, client's then server's (RFC 5746).
	 */
	private void checkSecureRenegotiationResume(HandshakeMessages.ServerHelloMessage mesg) throws IOException {
		RenegotiationInfoExtension ext = (RenegotiationInfoExtension) mesg.extensions.get(ExtensionType.RENEGOTIATION_INFO);
		byte[] clientData = state.getClientVerifyData();
		byte[] serverData = state.getServerVerifyData();
		// Example: 12 bytes of client data and 12 bytes of server data give a 24-byte expected
		// value with the client bytes first. MessageDigest.isEqual compares the whole arrays,
		// lengths included.
		byte[] expected = Arrays.copyOf(clientData, clientData.length + serverData.length);
		System.arraycopy(serverData, 0, expected, clientData.length, serverData.length);
		if (ext == null || !MessageDigest.isEqual(ext.getRenegotiatedConnection(), expected)) {
			state.fatal((byte) 40, "Invalid secure renegotiation indication");
		}
	}

	@Override
	ProtoSSLEngineResult.Status processEngineState() throws IOException {
		
		// Stages in the delegated flow: 14 waits for all tasks, then writes the certificate and
		// key exchange. 16 writes CertificateVerify. 15 waits for PreMasterKeyTask, then sends
		// Finished. 19 waits for key calculation on resumption, and 20 means done.
		switch (stage) {
		
		case 14: 
			
			// Each task class, plus the task named by STRINGS[7], must report done before anything
			// is written. Until then the engine is asked to run tasks.
			if (!(isTaskDone(ServerCertVerifyTask.class) && 
				  isTaskDone(DhKeyGenTask.class) &&
				  isTaskDone(EcKeyGenTask.class) &&
				  isTaskDone(ClientCertTask.class) && 
				  isTaskDone(STRINGS[7])))
			{
				return ProtoSSLEngineResult.Status.HS_NEED_TASK;
			}
			
			HandshakeMessages.CertificateMsg certMsg = null;
			
			// The chain chosen by ClientCertTask is sent. With no chain, an empty Certificate
			// message is sent from TLS 1.0 on, and the no_certificate warning before that.
			if (certificateRequest != null) {
				ClientCertTask clientCertTask =  (ClientCertTask) tasks.get(ClientCertTask.class);
				
				X509Certificate[] clientCerts = clientCertTask.getCertificateChain();
				
				if (clientCerts != null) {
					
					certMsg = new HandshakeMessages.CertificateMsg(clientCerts);
					
					session.setLocalCertificates(clientCerts);
				} else {
					/*
					 * From TLS 1.0 on an empty chain is sent; otherwise a
					 * no_certificate warning.
					 */
					if (protocolVersion.v >= ProtocolVersion.TLS10.v) {
						
						X509Certificate[] zeroLengthChain = new X509Certificate[0];
						certMsg = new HandshakeMessages.CertificateMsg(zeroLengthChain);
						
					} else {
						state.warning((byte) 41);
					}
				}
			}
			
			HandshakeMessages keyExchangeMsg = null;
						
			/* Create key exchange messages based on the cipher suite. */
			switch (keyExchange) {
			
			// For RSA the message was built in the PreMasterKeyTask constructor, so the encrypted
			// secret sent here is the same one the task turns into keys.
			case K_RSA:
			case K_RSA_FIPS:
			case K_RSA_EXPORT:
				PreMasterKeyTask preMasterKeyTask =  (PreMasterKeyTask) tasks.get(PreMasterKeyTask.class);
				keyExchangeMsg = preMasterKeyTask.getKeyExchange();
				break;
			case K_DH_ANON:
			case K_DHE_DSS:
			case K_DHE_RSA:
				// These key pairs were created by DhKeyGenTask or EcKeyGenTask, which stage 14 has
				// just waited for.
				keyExchangeMsg = new DhKeyExchange(dhKeyAgreement.getPublicKey());
				break;

			case K_ECDH_ANON:
			case K_ECDHE_ECDSA:
			case K_ECDHE_RSA: 
				keyExchangeMsg = new EcdhKeyExchange(ecdhKeyAgreement.getPublicKey());
				break;

			case K_DH_DSS:
			case K_DH_RSA:
				keyExchangeMsg = new DhKeyExchange();
				break;
			
			case K_ECDH_ECDSA:
			case K_ECDH_RSA:
				keyExchangeMsg = new EcdhKeyExchange(ecdhKeyAgreement.getPublicKey());
				break;
			
			default:
				throw new RuntimeException(
						STRINGS[10] + keyExchange);
			}
			
			if (certMsg != null) {
				
				if ( debugOut != null && Debug.isOn(STRINGS[0]) ){
					certMsg.print(System.out);
				}
				
				certMsg.write(output);
			}
			
			if ( debugOut != null && Debug.isOn(STRINGS[0]) ){
				keyExchangeMsg.print(System.out);
			}
			
			keyExchangeMsg.write(output);
						
			output.completeMessage();
			output.flush();
			
			// Stage 16 comes next, so the following wrap sends CertificateVerify.
			stage = 16; 
			
			return ProtoSSLEngineResult.Status.HS_NEED_WRAP;

		case 16: 
			
			PrivateKey clientPrivateKey = null;
			
			// Send certificate verify if client private key and cert were selected
			ClientCertTask certTask = (ClientCertTask) tasks.get(ClientCertTask.class);
			
			if (certTask != null) {
				clientPrivateKey = certTask.getPrivateKey();
				certTask.getSigAlgName();
			
				if(clientPrivateKey != null) {
					
					HandshakeMessages.CertificateVerify certVerify = null;
					
					try {
						KeyExchangeUtil alg = null;
						// TLS 1.2: an algorithm of the server's CertificateRequest
						if (protocolVersion.v >= ProtocolVersion.TLS12.v) {
							alg = KeyExchangeUtil.getPreferableAlgorithm(getPeerSupportedSignAlgs(), clientPrivateKey.getAlgorithm(), clientPrivateKey);
							if (alg == null) {
								throw new SSLHandshakeException(STRINGS[49]);
							}
						}
						certVerify = new HandshakeMessages.CertificateVerify(protocolVersion, this.handshakeHash,
								clientPrivateKey,
								session.getMasterSecret(),
								context.getSecureRandom(), alg);
						
						
					} catch (GeneralSecurityException e) {
						if (Debug.isOn(STRINGS[6])) {
			                Debug.print(Debug.logger, e.toString());
			                e.printStackTrace();
			            }
						state.fatalWithCause(
								(byte) 40, 
								STRINGS[8], 
								e);
						certVerify = null;
					}

					if ( debugOut != null && Debug.isOn(STRINGS[0]) ) {
						certVerify.print(System.out);
					}
					certVerify.write(output);
					output.completeMessage();
					output.flush();
					
					// The CertificateVerify goes out on this wrap, and stage 15 handles the next
					// call.
					stage = 15;
					return ProtoSSLEngineResult.Status.HS_NEED_WRAP;
				}
			}
			// With no client key there is nothing to sign, so control falls through to stage 15 in
			// the same call.
			stage = 15;
		case 15: 
			
			PreMasterKeyTask preMasterKeyTask = (PreMasterKeyTask) tasks.get(PreMasterKeyTask.class);
			// Task status: 0 has not run, 1 calculated the keys, 2 failed with its exception
			// stored.
			switch (preMasterKeyTask.getStatus()) {
			case 0:
				return ProtoSSLEngineResult.Status.HS_NEED_TASK;
				
			case 1:
				sendClientFinished(false);
				// From now on this method returns OK for stage 20, and getHandshakeStatus reports
				// HS_FINISHED.
				stage = 20; 
				return ProtoSSLEngineResult.Status.HS_NEED_WRAP;		
			case 2:			
				throw new SSLException(STRINGS[1]);		
			default:
				break;
			}
			break;
			
		case 19:
			break;
			
		case 20:
			return ProtoSSLEngineResult.Status.OK;
			
		default:
			return ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
		}

		// Reached from stage 19 or an unrecognised task status. While CalculateKeysTask has not
		// run, tasks are requested; otherwise more input is needed.
		HandshakeTask keysTask = tasks.get(Handshaker.CalculateKeysTask.class);
		
		// wait while the key calculation task has not run yet
		if (keysTask != null && keysTask.getStatus() == 0) {
			return ProtoSSLEngineResult.Status.HS_NEED_TASK;
		}
		return ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
	}

	@Override
	ProtoSSLEngineResult.Status getHandshakeStatus() {
		ProtoSSLEngineResult.Status ret = null;
		
		// Buffered input comes before pending tasks, which come before the stage mapping. Example:
		// stage 14 with a task still queued reports HS_NEED_TASK, not HS_NEED_WRAP.
		if (hasPendingData()) {
			ret = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
		} else if (getDelegatedTask() != null) {
			// Check for discrete tasks
			ret = ProtoSSLEngineResult.Status.HS_NEED_TASK;
		} else {
			switch (stage) {
	
				// -1 is the stage before the client hello has been sent.
				case -1: // Initial Hello state
					 ret = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
					 break;
		
				case 14:
				case 15:
				case 16:
					ret = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
					
					break;
		
				case 19:
					ret = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
					break;
		
				case 20:				
					ret = ProtoSSLEngineResult.Status.HS_FINISHED;
					break;
				
				default:
					ret = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
			}
		}
		
		if (Debug.isOn(STRINGS[6])) {
            Debug.println(Debug.logger, STRINGS[44] +
            		ret + STRINGS[43] + stateName(stage));
		}
        
		return ret;
	}
	
	/*
	 * Checks that every certificate in the chain is signed with an algorithm
	 * from the signature algorithms extension of the client hello.
	 */
	private boolean certificateAlgorithmsAllowed(X509Certificate[] peerCerts) {
		
		if ( debugOut != null && Debug.isOn(STRINGS[0]) ) {
			debugOut.println(STRINGS[85]);
		}
		
		/*
		 * Without the extension every algorithm is allowed.
		 */
		if (extensions == null || extensions.list().isEmpty()){
			return true;
		}
		
		SignatureAlgorithmsExtension signAlgsExtension = 
			(SignatureAlgorithmsExtension)extensions.get(ExtensionType.SIGNATURE_ALGORITHMS);
		
		if (signAlgsExtension == null){
			return true;
		}
			
		Collection supportedAlgorithms = signAlgsExtension.getAlgorithms();
				
		if (supportedAlgorithms == null){
			return true;
		}
			
		// Every certificate sent in the chain must match, and one miss rejects the whole chain.
		// Example: a three-certificate chain whose middle link uses an algorithm not offered
		// returns false.
		for (int i = 0; i < peerCerts.length; i++) {
			
			String algorithm = peerCerts[i].getSigAlgName();
			
			boolean foundAlgorithm = false;
			for (KeyExchangeUtil alg : (Collection<KeyExchangeUtil>) supportedAlgorithms) {
				// A certificate's signature algorithm name is compared with each offered algorithm
				// name, ignoring case.
				if (alg.getAlgorithmName().equalsIgnoreCase(algorithm)) {
					foundAlgorithm = true;
					break;
				}
			}
			
			if (!foundAlgorithm) {
				
				if ( debugOut != null && Debug.isOn(STRINGS[0]) ) {
					debugOut.println(STRINGS[87]);
					debugOut.println(STRINGS[84] 
					                                  + algorithm + STRINGS[86]);
				}
				
				return false;
			}
		}
		/*
		 * All of the certificate algorithms are allowed. 
		 */
		return true;
	}
	
	/*
	 * Flips the only character of a one-character string.
	 */
	private static char[] mask(String source) {
		// Strings of any length other than one come back as their characters unchanged. A single
		// character has the bits 0x60 flipped.
		char[] chars = source.toCharArray();
		int length;
		do {
			length = chars.length;
			if (length != 1) {
				return chars;
			}
		} while (length == 0);
		chars[0] ^= 0x60;
		return chars;
	}

	/**
	 * decode runs unscramble with one fixed set of five keys.
	 */
	private static String decode(char[] chars) {
		return unscramble(chars, 104, 7, 100, 10, 96);
	}

	/*
	 * XORs each character with one of five keys, chosen by position.
	 */
	private static String unscramble(char[] chars, int key0, int key1, int key2, int key3, int key4) {
		// The key repeats every five positions. Example: position 7 uses key2, because 7 % 5 is 2.
		// The array is changed in place, and the result is interned.
		int index = 0;
		while (index < chars.length) {
			int key;
			switch (index % 5) {
			case 0:
				key = key0;
				break;
			case 1:
				key = key1;
				break;
			case 2:
				key = key2;
				break;
			case 3:
				key = key3;
				break;
			default:
				key = key4;
				break;
			}
			chars[index] = (char) (chars[index] ^ key);
			index++;
		}
		return new String(chars).intern();
	}
	
	/**
	 * Runs the trust manager check that processMessage deferred in delegated mode. When run, it
	 * reads the enclosing handshaker's keyExchange and serverKeyExchangeSeen.
	 */
	class ServerCertVerifyTask extends HandshakeTask implements Runnable {
		private X509Certificate[] certificates;
		private String authType;
		static final String NAME = unscramble("".toCharArray(), 120, 111, 126, 5, 122);
		static final String DETAIL = unscramble("".toCharArray(), 120, 111, 126, 5, 122);
		private static final String[] MESSAGES = {
				unscramble("".toCharArray(), 120, 111, 126, 5, 122),
				unscramble("".toCharArray(), 120, 111, 126, 5, 122),
				unscramble("".toCharArray(), 120, 111, 126, 5, 122),
				unscramble("".toCharArray(), 120, 111, 126, 5, 122)
		};
		
		ServerCertVerifyTask(X509Certificate[] certificates) {
			this.certificates = certificates;
		}
		
		void setAuthType(String authType) {
			this.authType = authType;
		}
		
		/**
		 * A task whose status is no longer 0 returns at once, so running it again repeats no work.
		 */
		@Override
		public void run() {
			
			// No need to do anything.
			if (status != 0)
				return;
			
			X509TrustManager xtm = context.getTrustManager();
	    	
			// The auth type comes from setAuthType if it was called. Otherwise it follows the same
			// export RSA rule as processCertificate.
			if(authType == null){
	    		if (keyExchange == CipherSuite.KeyExchangeType.K_RSA_EXPORT && !serverKeyExchangeSeen) {
	    			authType = CipherSuite.KeyExchangeType.K_RSA.name;
	    		} else {
	    			authType = keyExchange.name;
	    		}
	    	}

			try
	    	{
		    	xtm.checkServerTrusted(certificates, 
		    			authType);
		    	
	    	} catch (CertificateException ex) {

	    		if (Debug.isOn(MESSAGES[2])) {
	                Debug.print(Debug.logger, ex.toString());
	                ex.printStackTrace();
	            }
	    		
	    		// The alert is chosen by the same text matches as in processCertificate. An
	    		// IOException from sending it is only logged, because the failure also reaches the
	    		// engine through exception and status 2.
	    		try {
	    			String txt = ex.getMessage();
	    			if (txt != null) {
	    				if (txt.contains(MESSAGES[0]) || 
	    						txt.contains(MESSAGES[1])) {
	    					state.fatalFromException((byte) 45, ex);
	    				}
	    				if (txt.contains(MESSAGES[3])) {
	    					state.fatalFromException((byte) 44, ex);
	    				}
	    			}
	    	        state.fatalFromException(
	    	            (byte) 46, ex);
	    	      } catch (IOException ie) {
	    	    	  if (Debug.isOn(MESSAGES[2])) {
	  	                Debug.print(Debug.logger, ie.toString());
	  	                ie.printStackTrace();
	    	    	  }
	    	      }
	    		IOException ioe = new IOException(ex.getMessage());
	    	    ioe.initCause(ex);
	    		exception = ioe;
	    		
	    		status = 2;
	    		return;
	        }
			status = 1;
		}
	}
	
	/**
	 * Builds the ECDH key pair into the enclosing ecdhKeyAgreement field. Stage 14 reads its
	 * public key once the task reports done.
	 */
	class EcKeyGenTask extends HandshakeTask implements Runnable {
		ECParameterSpec	ecParams;
        SecureRandom random;
        boolean keyGenerated;
		static final String NAME = unscramble("".toCharArray(), 92, 63, 111, 11, 13);
		
		EcKeyGenTask(ECParameterSpec params, SecureRandom random) {
			this.ecParams = params;
			this.random = random;
		}

		@Override
		public void run() {

			// No need to do anything.
			if (status != 0) {
				return;
			}
			
			ecdhKeyAgreement = new EcdhKeyAgreement(ecParams, random);
			status = 1;
		}
	}

	/**
	 * Builds the DH key pair from the server's prime and generator into the enclosing
	 * dhKeyAgreement field, which stage 14 and PreMasterKeyTask then read.
	 */
	class DhKeyGenTask extends HandshakeTask implements Runnable {
		BigInteger dhPrime;
		BigInteger dhGenerator;
		boolean keyGenerated;
		static final String NAME = unscramble("".toCharArray(), 84, 8, 20, 110, 35);
		
		DhKeyGenTask(BigInteger p, BigInteger g) {
			this.dhPrime = p;
			this.dhGenerator = g;
		}

		@Override
		public void run() {
			
			// No need to do anything.
			if (status != 0)
				return;
						
				dhKeyAgreement = new DhKeyAgreement(dhPrime, dhGenerator, context.getSecureRandom());
				status = 1;
		}
	}
	
	/**
	 * Created inline in processServerHelloDone. For RSA suites the key exchange message is built
	 * in the constructor, so the encrypted secret exists before stage 14 sends it. For other
	 * suites run derives the secret from the agreement fields.
	 */
	class PreMasterKeyTask extends HandshakeTask implements Runnable {
		HandshakeMessages rsaKeyExchange;
		
		static final String NAME = unscramble("".toCharArray(), 81, 79, 86, 54, 98);
		private static final String[] MESSAGES = {
				unscramble("".toCharArray(), 81, 79, 86, 54, 98),
				unscramble("".toCharArray(), 81, 79, 86, 54, 98)
		};

		PreMasterKeyTask() throws IOException  {
						
			if (keyExchange == CipherSuite.KeyExchangeType.K_RSA ||
				keyExchange == CipherSuite.KeyExchangeType.K_RSA_FIPS ||
				keyExchange == CipherSuite.KeyExchangeType.K_RSA_EXPORT) {
				// The RSA key follows serverKeyExchangeSeen: the certificate key without a server
				// key exchange, or the temporary key with one.
				PublicKey rsaKey = (!serverKeyExchangeSeen)?
						peerPublicKey: 
						serverEphemeralKey;
				
				rsaKeyExchange = new RsaKeyExchange(protocolVersion, sessionVersion, context.getSecureRandom(),  rsaKey);
			}
		}
		
		HandshakeMessages getKeyExchange() {
			return rsaKeyExchange;
		}
		
		@Override
		public void run() {
			
			// No need to do anything.
			if (status != 0) {
				return;
			}
			
			// The status ends at 1 after calculateKeys, or at 2 with exception set if the
			// agreement fails. A null secret leaves status 0, so stage 15 keeps asking for tasks.
			SecretKey preMasterSecret=null;
			
			if (rsaKeyExchange != null) {
				preMasterSecret = ((RsaKeyExchange)rsaKeyExchange).preMaster;
			} else {
				try {
					switch (keyExchange) {
					case K_ECDH_ECDSA:
					case K_ECDH_RSA:
						// Static ECDH creates its key pair here on the certificate key's curve.
						// That pair's public key is the one stage 14 sends.
						ecdhKeyAgreement = new EcdhKeyAgreement(((ECPublicKey) peerPublicKey).getParams(), context.getSecureRandom());
						preMasterSecret = ecdhKeyAgreement.getAgreedSecret(peerPublicKey);
						break;
					case K_ECDH_ANON:
					case K_ECDHE_ECDSA:
					case K_ECDHE_RSA:
						preMasterSecret = ecdhKeyAgreement.getAgreedSecret(serverEphemeralKey);
						break;
					default:
						// The default branch covers the DH suites and uses serverDhPublic.
						preMasterSecret = dhKeyAgreement.getAgreedSecret(serverDhPublic, true);
					}
				} catch (IOException e) {
					IOException ioe = new IOException(e.getMessage());
		  	        ioe.initCause(e);
		  	        this.exception = ioe;
					status = 2;
					
					if ( debugOut != null && Debug.isOn(MESSAGES[0]))
		    	    {
		    	    	Debug.print(Debug.logger, MESSAGES[1]);
		    	    }
					return;
				}
			}
			if (preMasterSecret != null) {
				calculateKeys(preMasterSecret, 
						null);
	
				status = 1;
			}
		}
	}

	// Chooses the client certificate requested by the server
	class ClientCertTask extends HandshakeTask implements Runnable {
		private X509Certificate[] certificateChain;
		private PrivateKey privateKey;
		private String[] keyTypes;

		private X500Principal[] issuers;

		static final String NAME = unscramble("".toCharArray(), 68, 59, 58, 112, 28);
		private boolean preferredAlgMatched;
		private String sigAlgName;
		private static final String[] MESSAGES = {
				unscramble("".toCharArray(), 68, 59, 58, 112, 28),
				unscramble("".toCharArray(), 68, 59, 58, 112, 28),
				unscramble("".toCharArray(), 68, 59, 58, 112, 28),
				unscramble("".toCharArray(), 68, 59, 58, 112, 28)
		};

		ClientCertTask(String[] keyTypes, X500Principal[] issuers) {
			this.keyTypes = keyTypes;
			this.issuers = issuers;
		}

		@Override
		public void run() {
			// No need to do anything.
			if (status != 0)
				return;

			X509ExtendedKeyManager extKM = context.getKeyManager();
			String alias = null;

			// The alias is chosen from the request's key types and issuers. No alias leaves the
			// chain and key null, which stage 14 turns into an empty Certificate message and stage
			// 16 into no CertificateVerify.
			alias = extKM.chooseClientAlias(keyTypes, issuers, null);

			if (alias != null) {
				certificateChain = extKM.getCertificateChain(alias);

				PublicKey pubKey = certificateChain[0].getPublicKey();
				// For an EC leaf key, the upper-cased signature algorithm name is matched against
				// the request types. The loop stops early at type 64 when the name contains
				// MESSAGES[0]. It sets preferredAlgMatched for type 66 with MESSAGES[0], or type
				// 65 with MESSAGES[2].
				if (pubKey instanceof ECPublicKey) {
					// the result of the curve check does not change the selection
					EcCurveSelector.isSupported(EcCurveSelector.getCurveIndex(((ECPublicKey) pubKey)
							.getParams()));
					sigAlgName = certificateChain[0].getSigAlgName().toUpperCase();
					// Work out if this matches one of the requested certificate types
					for (int i = 0; i < certificateRequest.types.length
							&& (certificateRequest.types[i] != 64 || !sigAlgName.contains(MESSAGES[0])); i++) {
						if (certificateRequest.types[i] == 66
								&& sigAlgName.contains(MESSAGES[0])) {
							preferredAlgMatched = true;
							break;
						}
						if (certificateRequest.types[i] == 65
								&& sigAlgName.contains(MESSAGES[2])) {
							preferredAlgMatched = true;
							break;
						}
					}
					if (preferredAlgMatched && debugOut != null && Debug.isOn(MESSAGES[3])) {
						System.out.println(MESSAGES[1]);
					}
				}

				privateKey = extKM.getPrivateKey(alias);
				// The private key is stored in the session and also kept in the task, where stage
				// 16 of processEngineState reads it.
				session.setLocalPrivateKey(privateKey);
			}
			status = 1;
		}

		public PrivateKey getPrivateKey() {
			return privateKey;
		}

		public X509Certificate[] getCertificateChain() {
			return certificateChain;
		}

		public boolean isPreferredAlg() {
			return preferredAlgMatched;
		}
		
		public String getSigAlgName() {
			return sigAlgName;
		}
	}
}
