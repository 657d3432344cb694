package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.internal.KRBError;

/**
 * class Krb5TokenErrorUtil takes a KRB_ERROR token in the form of a byte array
 * and converts it to a KRBError object. It also makes available error code,
 * string and data information.
 */

public class Krb5TokenErrorUtil {

    static final int TOKEN_TYPE = 2;
    private KrbMessage message = null;
    private KRBError krbError = null;
    public int errorCode = -1; /* errorCode */
    public String eText = null; /* errorString */
    public byte[] eData = null; /* errorData */
    private boolean errorToken = false;

    /**
     * A static final String used for i18n messages.
     */
    private static final String messageKey = decode("");

    public Krb5TokenErrorUtil(byte[] ticket, int tkOffset, int tkLen)
            throws Exception {

        try {
            message = new KrbMessage(TOKEN_TYPE, ticket, tkOffset, tkLen);

            KrbMessage innerMessage = (KrbMessage) message.getMessage();
            if (innerMessage.getMessageType() == KrbMessage.KRB_ERROR) {
                krbError = innerMessage.getKrbError();
                errorToken = true;
                errorCode = krbError.errorCode;
                eText = krbError.eText;
                eData = krbError.eData;
            } else
                errorToken = false;
        } catch (Exception e) {
            I18NException.throwException(messageKey, new String[] { e
                    .toString() });
        }
    }

    /**
     * Indicate whether the byte[] passed into the class was in fact an error
     * token
     *
     * @return a boolean indicating whether the byte array was an error token or
     *         not.
     */
    public final boolean isErrorToken() {
        return errorToken;
    }

    /**
     * Returns the error code from the KRBError.
     *
     * @return an int representing the error_code field in the KRBError
     *         structure.
     */
    public final int getErrorCode() {
        return errorCode;
    }

    /**
     * Returns the error string from the KRBError.
     *
     * @return A String described by the e-text (error string) in the KRBError
     *         structure.
     */
    public final String getErrorString() {
        return eText;
    }

    /**
     * Returns the error data from the KRBError.
     *
     * @return A byte[] containing the error data reported in the KRBError
     *         structure.
     */
    public final byte[] getEData() {
        return eData;
    }

    private static String decode(String in) {

        char[] source = in.toCharArray();

        for (int i = 0; i < source.length; i++) {
            switch (i % 5) {
            case 0:
                source[i] ^= (char) 2;
                break;
            case 1:
                source[i] ^= (char) 11;
                break;
            case 2:
                source[i] ^= (char) 48;
                break;
            case 3:
                source[i] ^= (char) 12;
                break;
            case 4:
                source[i] ^= (char) 126;
                break;
            }
        }

        return new String(source).intern();
    }
}
