/*
 * getGeneralInstance builds the single instance on its first call, and getFormattedString layers
 * MessageFormat over getString, so formatting applies to the looked-up text or, failing that, to
 * the key.
 */
package com.ibm.security.jgss.i18n;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Looks up the messages of the library by key in its resource bundle;
 * a key that no bundle holds stands for itself.
 */
public class PropertyResource {

    private static final String GENERAL_BUNDLE = "com.ibm.security.jgss.i18n.general";

    private static PropertyResource general;

    private final ResourceBundle bundle;

    private PropertyResource(ResourceBundle bundle) {
        this.bundle = bundle;
    }

    /**
     * Returns the resource of the general messages.
     */
    public static synchronized PropertyResource getGeneralInstance() {
        // Synchronized, so concurrent first calls make only one instance; a failed bundle load is
        // kept as a null bundle and is not retried.
        if (general == null) {
            ResourceBundle bundle = null;
            try {
                bundle = ResourceBundle.getBundle(GENERAL_BUNDLE);
            } catch (MissingResourceException e) {
                // no bundle: every key stands for itself
            }
            general = new PropertyResource(bundle);
        }
        return general;
    }

    /**
     * Returns the message for the key, or the key itself when no bundle holds it.
     */
    public String getString(String key) {
        // containsKey is asked first because ResourceBundle.getString throws
        // MissingResourceException for an absent key.
        if (bundle != null && bundle.containsKey(key)) {
            return bundle.getString(key);
        }
        return key;
    }

    /**
     * Returns the message for the key, formatted with the arguments.
     */
    public String getFormattedString(String key, Object[] args) {
        return MessageFormat.format(getString(key), args);
    }
}
