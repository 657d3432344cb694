package com.ibm.security.jgss.spi;

import org.ietf.jgss.GSSContext;

/**
 * A context element of one mechanism: the calls of a GSS-API security
 * context, carried out by that mechanism.
 */
public interface GSSContextSpi extends GSSContext {
}
