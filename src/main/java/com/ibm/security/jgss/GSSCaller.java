/*
 * An immutable label that toString shows as GSSCaller{name}. It is compared by identity because
 * equals is not overridden, and CALLER_UNKNOWN serves callers with no name.
 */
package com.ibm.security.jgss;

/**
 * Who calls the GSS framework; handed on to the mechanism factories.
 */
public class GSSCaller {

    public static final GSSCaller CALLER_UNKNOWN = new GSSCaller("UNKNOWN");

    private final String name;

    public GSSCaller(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "GSSCaller{" + name + "}";
    }
}
