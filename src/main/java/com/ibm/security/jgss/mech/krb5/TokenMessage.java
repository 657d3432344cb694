/*
 * The result of MessageToken.decodeToken; this class stores and returns the data array as given,
 * without copying it.
 */
package com.ibm.security.jgss.mech.krb5;

/**
 * The content of a per-message token: its sequence number and its data.
 */
class TokenMessage {

    private final long sequenceNumber;
    private final byte[] data;

    TokenMessage(long sequenceNumber, byte[] data) {
        this.sequenceNumber = sequenceNumber;
        this.data = data;
    }

    long getSequenceNumber() {
        return sequenceNumber;
    }

    byte[] getData() {
        return data;
    }
}
