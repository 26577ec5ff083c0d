/*
 * Parses and writes the elliptic_curves hello extension and answers curve questions for the
 * handshake. Three curves are supported, kept in three parallel arrays that indexOf indexes. A
 * curve is usable when it is in that list, the platform can build its parameters, and the given
 * AlgorithmConstraints, if any, permit EC key agreement with them. getActiveCurve picks from the
 * peer's list in the peer's order, while getDefaultCurve and getPreferredCurve fall back to this
 * side's order.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.security.AlgorithmConstraints;
import java.security.AlgorithmParameters;
import java.security.CryptoPrimitive;
import java.security.GeneralSecurityException;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.util.EnumSet;

import javax.net.ssl.SSLProtocolException;

/** The elliptic_curves (supported_groups) extension, id 10, and the curve helpers. */
final class EcCurveSelector extends HelloExtension {

    /** The named curves this side supports (TLS NamedCurve ids), in preference order, with names and OIDs. */
    private static final int[] SUPPORTED_IDS = { 23, 24, 25 };
    /**
     * Index i of SUPPORTED_NAMES and SUPPORTED_OIDS describes SUPPORTED_IDS[i], so the three
     * arrays must change together.
     */
    private static final String[] SUPPORTED_NAMES = { "secp256r1", "secp384r1", "secp521r1" };
    private static final String[] SUPPORTED_OIDS = { "1.2.840.10045.3.1.7", "1.3.132.0.34", "1.3.132.0.35" };

    /** The curves a client offers. */
    static final EcCurveSelector DEFAULT = new EcCurveSelector(SUPPORTED_IDS);

    private final int[] curveIds;

    EcCurveSelector(int[] curveIds) {
        super(ExtensionType.EC_CURVE_SELECTOR);
        // Copied so later changes to the caller's array do not alter the extension; getCurveIds
        // also returns a copy.
        this.curveIds = curveIds.clone();
    }

    EcCurveSelector(HandshakeInput in, int length) throws IOException {
        super(ExtensionType.EC_CURVE_SELECTOR);
        // The body must hold at least the two-byte list length.
        if (length < 2) {
            throw new SSLProtocolException("Invalid elliptic_curves extension");
        }
        int listLength = in.getInt16();
        // The list must fill the body exactly and hold whole two-byte ids: length 8 with list
        // length 6 gives three ids, while an odd list length is refused.
        if (listLength + 2 != length || (listLength & 1) != 0) {
            throw new SSLProtocolException("Invalid elliptic_curves extension");
        }
        curveIds = new int[listLength / 2];
        for (int i = 0; i < curveIds.length; i++) {
            curveIds[i] = in.getInt16();
        }
    }

    int[] getCurveIds() {
        return curveIds.clone();
    }

    boolean contains(int curveId) {
        for (int id : curveIds) {
            if (id == curveId) {
                return true;
            }
        }
        return false;
    }

    /** The first of these curves this side supports and the constraints permit; -1 when none. */
    int getActiveCurve(AlgorithmConstraints constraints) {
        // The order comes from the peer's list, so for a peer list {25, 23} curve 25 is chosen
        // when both pass.
        for (int id : curveIds) {
            if (isSupported(id) && isAvailableCurve(id, constraints) && isPermittedCurve(id, constraints)) {
                return id;
            }
        }
        return -1;
    }

    /** The named curve id of the parameters; -1 when none. */
    static int getCurveIndex(ECParameterSpec params) {
        if (params == null) {
            return -1;
        }
        // Matches by value, not identity: curve, generator, order and cofactor must all equal
        // those of a supported curve. Curves whose parameters are null are skipped.
        for (int id : SUPPORTED_IDS) {
            ECParameterSpec known = getParameters(id);
            if (known != null
                    && known.getCurve().equals(params.getCurve())
                    && known.getGenerator().equals(params.getGenerator())
                    && known.getOrder().equals(params.getOrder())
                    && known.getCofactor() == params.getCofactor()) {
                return id;
            }
        }
        return -1;
    }

    /** The OID of a supported curve; null for any other id. */
    static String getCurveOid(int curveId) {
        int index = indexOf(curveId);
        return index < 0 ? null : SUPPORTED_OIDS[index];
    }

    static boolean isSupported(int curveId) {
        return indexOf(curveId) >= 0;
    }

    /** The curve when it is supported, available and permitted, else the default curve. */
    static int getPreferredCurve(int curveId, AlgorithmConstraints constraints) {
        // For example, an unsupported id 22 falls to getDefaultCurve, which gives 23 when the
        // platform has secp256r1 and the constraints allow it.
        if (isSupported(curveId) && isAvailableCurve(curveId, constraints) && isPermittedCurve(curveId, constraints)) {
            return curveId;
        }
        return getDefaultCurve(constraints);
    }

    /** The first supported curve that is available and permitted; -1 when none. */
    static int getDefaultCurve(AlgorithmConstraints constraints) {
        for (int id : SUPPORTED_IDS) {
            if (isAvailableCurve(id, constraints) && isPermittedCurve(id, constraints)) {
                return id;
            }
        }
        return -1;
    }

    /** Whether the platform has the curve. */
    static boolean isAvailableCurve(int curveId, AlgorithmConstraints constraints) {
        String oid = getCurveOid(curveId);
        return oid != null && CryptoUtil.isCurveAvailable(oid);
    }

    /** Whether the constraints (null: none) permit key agreement on the curve. */
    static boolean isPermittedCurve(int curveId, AlgorithmConstraints constraints) {
        if (constraints == null) {
            return true;
        }
        // With constraints present, an unknown or unbuildable curve counts as not permitted.
        AlgorithmParameters params = getAlgorithmParameters(curveId);
        return params != null
                && constraints.permits(EnumSet.of(CryptoPrimitive.KEY_AGREEMENT), "EC", params);
    }

    /** The parameters of a supported curve; null when unknown or unavailable. */
    static ECParameterSpec getParameters(int curveId) {
        AlgorithmParameters params = getAlgorithmParameters(curveId);
        if (params == null) {
            return null;
        }
        try {
            return params.getParameterSpec(ECParameterSpec.class);
        } catch (GeneralSecurityException e) {
            return null;
        }
    }

    private static AlgorithmParameters getAlgorithmParameters(int curveId) {
        String oid = getCurveOid(curveId);
        if (oid == null) {
            return null;
        }
        try {
            // Each call builds fresh parameters from the OID; failures become null, which callers
            // treat as unavailable.
            AlgorithmParameters params = AlgorithmParameters.getInstance("EC");
            params.init(new ECGenParameterSpec(oid));
            return params;
        } catch (GeneralSecurityException e) {
            return null;
        }
    }

    private static int indexOf(int curveId) {
        for (int i = 0; i < SUPPORTED_IDS.length; i++) {
            if (SUPPORTED_IDS[i] == curveId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Two bytes each of type, extension length and list length, then two per id: 12 for the three
     * DEFAULT ids.
     */
    @Override int length() { return 6 + 2 * curveIds.length; }

    @Override void writeTo(ByteOutput out) throws IOException {
        out.putInt16(type.id);
        // The extension length covers the list length field plus the ids: 8 for three ids.
        out.putInt16(2 + 2 * curveIds.length);
        out.putInt16(2 * curveIds.length);
        for (int id : curveIds) {
            out.putInt16(id);
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("Extension ").append(type).append(", curve names: {");
        for (int i = 0; i < curveIds.length; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            int index = indexOf(curveIds[i]);
            // Ids outside the supported list print as unknown, with their number.
            sb.append(index < 0 ? "unknown curve " + curveIds[i] : SUPPORTED_NAMES[index]);
        }
        return sb.append('}').toString();
    }
}
