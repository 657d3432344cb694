/*
 * A TextInputCallback subclass, told apart only by its type, so a handler can recognise the
 * module's keytab prompt.
 */
package com.ibm.security.auth.callback;

import javax.security.auth.callback.TextInputCallback;

/**
 * The prompt of the Kerberos login module for the keytab name or file.
 */
public class DefaultKeytabTextInputCallback extends TextInputCallback {

    private static final long serialVersionUID = 1L;

    public DefaultKeytabTextInputCallback(String prompt) {
        super(prompt);
    }
}
