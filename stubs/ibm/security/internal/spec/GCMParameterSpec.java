/*
 * Stand-in for the platform's GCM parameter spec (ibm.security.internal.spec.GCMParameterSpec),
 * a GCM spec that also carries the additional authenticated data. No GCM suite is
 * negotiated here (the record cipher tells GCM by a hidden, empty name), so this only
 * holds the values.
 */
package ibm.security.internal.spec;

import java.security.spec.AlgorithmParameterSpec;

public class GCMParameterSpec implements AlgorithmParameterSpec {

    private final int tagLength;
    private final byte[] iv;
    private byte[] aad;

    public GCMParameterSpec(int tagLength, byte[] iv) {
        this.tagLength = tagLength;
        this.iv = iv.clone();
    }

    public void setAAD(byte[] data, int offset, int length) {
        aad = java.util.Arrays.copyOfRange(data, offset, offset + length);
    }
}
