/*
 * A TextInputCallback subclass, told apart only by its type, for the module's prompt asking for
 * the default credential cache name.
 */
package com.ibm.security.auth.callback;

import javax.security.auth.callback.TextInputCallback;

/**
 * The prompt of the Kerberos login module for the name of the default credential cache.
 */
public class DefaultCcacheTextInputCallback extends TextInputCallback {

    private static final long serialVersionUID = 1L;

    public DefaultCcacheTextInputCallback(String prompt) {
        super(prompt);
    }
}
