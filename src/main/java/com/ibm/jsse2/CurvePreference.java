package com.ibm.jsse2;

/**
 * Suite B curve preference, from com.ibm.jsse2.suiteB: 0 none, 1 for 128 (P-256), 2 for 192 (P-384).
 */
final class CurvePreference {

    static final int mode = modeOf(System.getProperty("com.ibm.jsse2.suiteB"));

    private CurvePreference() {
    }

    static int modeOf(String value) {
        return "128".equals(value) ? 1 : "192".equals(value) ? 2 : 0;
    }
}
