// Stand-in for com.ibm.security.util.AlgorithmConstraints: the JDK's java.security.AlgorithmConstraints,
// which sun.security.provider.certpath.AlgorithmChecker takes.
package com.ibm.security.util;

public interface AlgorithmConstraints extends java.security.AlgorithmConstraints {
}
