package com.ibm.jsse2;

/** TLS hello extension types; the instances are canonical (compare with ==). */
final class ExtensionType {
    static final ExtensionType SERVER_NAME = new ExtensionType(0, "server_name");
    static final ExtensionType MAX_FRAGMENT = new ExtensionType(1, "max_fragment_length");
    /** elliptic_curves / supported_groups, id 10. */
    static final ExtensionType EC_CURVE_SELECTOR = new ExtensionType(10, "elliptic_curves");
    static final ExtensionType EC_POINT_FORMATS = new ExtensionType(11, "ec_point_formats");
    static final ExtensionType SIGNATURE_ALGORITHMS = new ExtensionType(13, "signature_algorithms");
    static final ExtensionType RENEGOTIATION_INFO = new ExtensionType(0xff01, "renegotiation_info");

    private static final ExtensionType[] KNOWN = {
        SERVER_NAME, MAX_FRAGMENT, EC_CURVE_SELECTOR, EC_POINT_FORMATS, SIGNATURE_ALGORITHMS, RENEGOTIATION_INFO
    };

    final int id;
    final String name;

    private ExtensionType(int id, String name) {
        this.id = id;
        this.name = name;
    }

    /** The constant of the wire id; a new instance for an id not known here. */
    static ExtensionType get(int id) {
        for (ExtensionType type : KNOWN) {
            if (type.id == id) {
                return type;
            }
        }
        return new ExtensionType(id, "type_" + id);
    }

    @Override
    public String toString() {
        return name;
    }
}
