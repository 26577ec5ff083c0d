package com.ibm.jsse2;

/**
 * Marks a reader of incoming SSL/TLS records.
 */
interface InputRecord {
}
