package com.ibm.security.jgss.mech.krb5;

/**
 * What owns the Kerberos credentials that an action puts into a Subject.
 */
interface CredentialOwner {
}
