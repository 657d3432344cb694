package com.ibm.security.jgss;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.jgss.spi.GSSContextSpi;
import com.ibm.security.jgss.spi.GSSCredentialSpi;
import com.ibm.security.jgss.spi.GSSNameSpi;
import com.ibm.security.jgss.spi.MechanismFactory;

import java.security.AccessController;
import java.security.Provider;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

 /**
 * The interface with the JGSS application programmers use to create GSS-API objects.
 */

public class GSSManagerImpl extends GSSManager {

  /**
   * An Oid value that may be used with this class.
   */
  static public Oid MECH_TYPE_KRB5 = null;
  static public Oid MECH_TYPE_KRB5_RFC1510 = null;
  static public Oid MECH_TYPE_SPKM1 = null;
  static public Oid MECH_TYPE_SPKM2 = null;
  static public Oid MECH_TYPE_SPNEGO = null;

  private MechanismRegistry registry = null;

  static final public String GSS_PROVIDER_PROPERTY_PREFIX = "";
  static public final int GSS_PROVIDER_PROPERTY_PREFIX_LEN = GSS_PROVIDER_PROPERTY_PREFIX.length();

  private static String encodedStrings[] = { decode(unmask("")),
          decode(unmask("")),
          decode(unmask("")),
          decode(unmask("")),
          decode(unmask("")),
          decode(unmask("")),
          decode(unmask("")),
          decode(unmask("")),
          decode(unmask("")),
  };

  static {
    try {
      MECH_TYPE_KRB5 = new Oid(encodedStrings[5]);
      MECH_TYPE_KRB5_RFC1510 = new Oid(encodedStrings[4]);
      MECH_TYPE_SPKM1 = new Oid(encodedStrings[6]);
      MECH_TYPE_SPKM2 = new Oid(encodedStrings[8]);
      MECH_TYPE_SPNEGO = new Oid(encodedStrings[7]);
    } catch (Exception e) {
      new Debug().out(Debug.OPTS_CAT_CREDENTIAL, decode(unmask("")) + e);
    }
  }

  /**
   * Constructs a GSSManagerImpl.
   *
   * @param caller The calling context.
   */
  public GSSManagerImpl(GSSCaller caller) throws GSSException {
    registry = new MechanismRegistry(caller);
  }

  /**
   * Constructs a GSSManagerImpl for an unknown caller.
   *
   */
  public GSSManagerImpl() throws GSSException {
    this(GSSCaller.CALLER_UNKNOWN);
  }

  /**
   * Returns the mechanisms that are supported by one or more installed providers.
   *
   * @return An array of the mechanisms that are supported by one or more providers installed on the system; each is represented by an Oid.
   */
  public Oid[] getMechs() {
    return registry.getMechs();
  }

  /**
   * Returns the mechanisms that support the specified name type. For example if the NT_HOSTBASED_SERVICE name type is passed to this method, it will return only mechanisms supporting that name type.
   *
   * The alternative hostbased service name type is queried as NT_HOSTBASED_SERVICE.
   *
   * @param nameType The Oid for the name type that is being queried.
   *
   * @return An array of the mechanisms that support the specified name type; each is represented by an Oid.
   */
  public Oid[] getMechsForName(Oid nameType) {
    if (nameType != null)
      if (nameType.equals(GSSNameImpl.HOSTBASED_SERVICE_ALIAS))
        nameType = GSSName.NT_HOSTBASED_SERVICE;

    return registry.getMechsForName(nameType);
  }

  /**
   * Returns the list of name types that are supported by a mechanism. The application programmer can use this method to find out which name types are supported by a mechanism.
   *
   * @param mech The mechanism being queried.
   *
   * @return An array of the name types supported by the specified mechanism; each is represented by an Oid.
   *
   * @exception GSSException Mechanism not supported by any provider.
   */
  public Oid[] getNamesForMech(Oid mech) throws GSSException {
    return registry.getNamesForMech(mech);
  }

  /**
   * Creates a service bound GSS-API name from a string. The specified string represents a service of the specified name type. It is converted into a GSS-API name object that is bound to either a default principal for that service (if there is one), or to any principal that is used to represent that service.
   *
   * @param nameStr A string representing a service name.
   * @param nameType Oid representing the type of the input name.
   */
  public org.ietf.jgss.GSSName createName(String nameStr, Oid nameType) throws GSSException {
    return new GSSNameImpl(this, nameStr, nameType);
  }

  /**
   * Creates a GSS-API name from a byte[]. The specified byte[] contains a name of the specified type. It is converted into a GSS-API name object that is bound to either a default principal for that service (if there is one), or to any principal that is used to represent that service.
   *
   * @param name A byte[] representing a service name.
   * @param nameType Oid representing the type of the input name.
   *
   */
  public org.ietf.jgss.GSSName createName(byte[] name, Oid nameType) throws GSSException {
    return new GSSNameImpl(this, name, nameType);
  }

  /**
   * Creates a GSS-API name from a string. The specified string represents a name of the specified name type.
   *
   * @param nameStr A string representing a name.
   * @param nameType Oid representing the type of the input name.
   * @param mech The Oid for the mechanism to create this name.
   *
   */
  public org.ietf.jgss.GSSName createName(String nameStr, Oid nameType, Oid mech) throws GSSException {
    return new GSSNameImpl(this, nameStr, nameType, mech);
  }

  /**
   * Creates a GSS-API name from a byte[]. The specified byte[] contains a name of the specified name type.
   *
   * @param name A byte[] representing a name.
   * @param nameType Oid representing the type of the contents of the specified byte[].
   * @param mech The Oid for the mechanism to create this name.
   *
   */
  public org.ietf.jgss.GSSName createName(byte[] name, Oid nameType, Oid mech) throws GSSException {
    return new GSSNameImpl(this, name, nameType, mech);
  }

  /**
   * Creates a credential that contains mechanism-specific credential elements for a single principal. This operation adds all acquirable credentials for the specified principal to the returned credential.
   *
   * @param usage The intended usage for this credential object. The value of this parameter must be one of: GSSCredential.ACCEPT_ONLY, GSSCredential.INITIATE_ONLY, and GSSCredential.INITIATE_AND_ACCEPT.
   *
   */
  public org.ietf.jgss.GSSCredential createCredential(int usage) throws GSSException {
    return new GSSCredentialImpl(this, usage);
  }

  /**
   * Creates a credential by acquiring the credentials for a single name. That is, the resulting GSSCredential contains only the specified mechanism, which may be a special Oid indicating the default mechanism. This is in contrast to the createCredential(int usage) method, which returns a credential containing all mechanisms supported by GSS-API.
   *
   * @param aName Name of the principal to acquire a credential for.
   * @param lifetime The number of seconds that credentials should remain valid
   * @param mech The Oid of the desired mechanism type.
   * @param usage The intended usages for this credential object. The value of this parameter must be one of:
   *   - GSSCredential.ACCEPT_ONLY
   *   - GSSCredential.INITIATE_ONLY
   *   - GSSCredential.INITIATE_AND_ACCEPT
   *
   *          See createCredential(int usage) for more details.
   */
  public org.ietf.jgss.GSSCredential createCredential(org.ietf.jgss.GSSName aName, int lifetime, Oid mech, int usage) throws GSSException {
    return new GSSCredentialImpl(this, aName, lifetime, mech, usage);
  }

  /**
   * Creates a credential by acquiring the credentials for a single name. The resulting GSSCredential will only contain credentials for mechanisms specified in the passed argument.
   *
   * @param name Name of the principal to acquire a credential for.
   * @param usage The intended usages for this credential object. The value of this parameter must be one of:
   *   - GSSCredential.ACCEPT_ONLY
   *   - GSSCredential.INITIATE_ONLY
   *   - GSSCredential.INITIATE_AND_ACCEPT
   *             See createCredential(int usage) for more details.
   *
   * @param lifetime The number of seconds that credentials should remain valid.
   * @param mechs Array of Oids indicating the mechanisms for which the credential is to be acquired.
   *
   */
  public org.ietf.jgss.GSSCredential createCredential(org.ietf.jgss.GSSName name, int lifetime, Oid[] mechs, int usage) throws GSSException {
    return new GSSCredentialImpl(this, name, lifetime, mechs, usage);
  }

  /**
   * Creates a GSSContext to establish a security context with a target peer using the specified mechanism.
   *
   * @param peer The name of the target peer.
   * @param mech The Oid of the desired mechanism.
   * @param cred The credential to use to establish the context; otherwise the default credential is used for the default mechanism.
   * @param lifetime The lifetime, in seconds, requested for the security context. See GSSContext Integer.MAX_VALUE to request the maximum lifetime permitted for the default mechanism.
   *
   * @return A GSSContext instance.
   */
  public org.ietf.jgss.GSSContext createContext(org.ietf.jgss.GSSName peer, Oid mech, org.ietf.jgss.GSSCredential cred, int lifetime) throws GSSException {
    return new GSSContextImpl(this, peer, mech, cred, lifetime);
  }

  /**
   * Creates a GSSContext to receive a token from a context initiator.
   *
   * @return A GSSContext that will be used to receive the token from a context initiator.
   *
   */
  public org.ietf.jgss.GSSContext createContext(org.ietf.jgss.GSSCredential cred) throws GSSException {
    return new GSSContextImpl(this, cred);
  }

  /**
   * Creates a GSS-API security context from values previously obtained from GSSContext.export(). The context must have been previously exported with GSSContext.export(), and the importing principal must be trusted to have imported it.
   *
   * @param interProcessToken The token previously obtained from GSSContext.export().
   *
   * @return A GSSContext reconstructed from the interProcessToken.
   */
  public org.ietf.jgss.GSSContext createContext(byte[] interProcessToken) throws GSSException {
    return new GSSContextImpl(this, interProcessToken);
  }

  /**
   * Allows an application to find out if an implementation supports a particular mechanism; and if it does, to influence how the mechanism will be used. This is done by placing the provider for the named mechanism first in the list of providers for that particular mechanism.
   *
   * Place the provider at the front of the list for the specified mechanism.
   *
   * @param provider
   * @param mech
   *
   * @exception GSSException - provider does not support the mechanism.
   */
  public void addProviderAtFront(java.security.Provider provider, Oid mech) throws GSSException {
    registry.addProviderAtFront(provider, mech);
  }

  /**
   * Allows an application to find out if an implementation supports a particular mechanism; and if it does, to influence how the mechanism will be used. This is done by placing the provider for the named mechanism last in the list of providers for that particular mechanism.
   *
   * @param provider - provider to place at the end of the list.
   * @param mech - mechanism to order.
   *
   * @exception GSSException - provider does not support the mechanism.
   */
  public void addProviderAtEnd(java.security.Provider provider, Oid mech) throws GSSException {
    registry.addProviderAtEnd(provider, mech);
  }

  /**
   * Returns a boolean value that informs the caller if the use of the Subject credentials is enforced.
   */
  public static boolean useSubjectCredsOnly() {
    String propVal = (String) AccessController.doPrivileged(new SubjectCredsOnlyPropertyAction());
    if (propVal == null) {
      return true;
    } else {
      return new Boolean(propVal).booleanValue();
    }
  }

  /**
   * Get the default Kerberos v5 mechanism.
   *
   * @return MECH_TYPE_KRB5
   */
  final static Oid getKrb5MechType() {
    return MECH_TYPE_KRB5;
  }

  /**
   * Get mechanism configured for the TYPE.
   *
   * @param type
   */
  MechanismFactory getMechFactory(Oid type) {
    return registry.getMechFactory(type);
  }

  /**
   * Creates a name based on the input string and mechanism information.
   *
   * @param nameStr
   * @param nameType
   * @param type
   *
   */
  GSSNameSpi createNameElement(String nameStr, Oid nameType, Oid type) throws GSSException {
    MechanismFactory imp = getMechFactory(type);
    if (imp == null) {
      I18NException.throwGSSException((GSSException.BAD_MECH), 0, encodedStrings[2], new String[] { type.toString() });
    }
    return imp.getNameElement(nameStr, nameType);
  }

  /**
   * Creates a name based on the input byte[] and mechanism information.
   *
   * @param name
   * @param nameType
   * @param type
   *
   */
  GSSNameSpi createNameElement(byte[] name, Oid nameType, Oid type) throws GSSException {
    MechanismFactory imp = getMechFactory(type);
    if (imp == null) {
      I18NException.throwGSSException((GSSException.BAD_MECH), 0, encodedStrings[2], new String[] { type.toString() });
    }
    return imp.getNameElement(name, nameType);
  }

  /**
   * Creates the MechanismCredential for the associated Mechanism.
   *
   * @param mechName principal whose credential is to be acquired; null means target default name.
   * @param lifetime number of seconds desired for which credential referenced is valid; indefinite means if credential expires, continued use of credential is unspecified.
   * @param mech mechanism to use.
   * @param credUsage usage of credential.
   *
   */
  public GSSCredentialSpi createMechCredential(GSSNameSpi mechName, int credUsage, int lifetime, int reqLifetime, Oid mech) throws GSSException {
    MechanismFactory imp = getMechFactory(mech);
    if (imp == null) {
      I18NException.throwGSSException((GSSException.BAD_MECH), 0, encodedStrings[0], new String[] { mech.toString() });
    }
    return imp.getCredentialElement(mechName, credUsage, lifetime, reqLifetime);
  }

  /**
   * Creates a MechanismContext for internal client use based on the MechanismFactory for mech.
   *
   * @param mechName
   * @param cred
   * @param mech
   *
   */
  public GSSContextSpi createMechContext(GSSNameSpi mechName, GSSCredentialSpi cred, int reqLifetime, Oid mech) throws GSSException {
    MechanismFactory imp = getMechFactory(mech);
    if (imp == null) {
      I18NException.throwGSSException((GSSException.BAD_MECH), 0, encodedStrings[1], new String[] { mech.toString() });
    }
    return imp.getMechanismContext(mechName, cred, reqLifetime);
  }

  /**
   * Creates a MechanismContext for client use based on the MechanismFactory for mech and the specified credential.
   *
   * @param cred
   * @param mech
   *
   */
  public GSSContextSpi createMechContext(GSSCredentialSpi cred, Oid mech) throws GSSException {
    MechanismFactory imp = getMechFactory(mech);
    if (imp == null) {
      I18NException.throwGSSException((GSSException.BAD_MECH), 0, encodedStrings[1], new String[] { mech.toString() });
    }
    return imp.getMechanismContext(cred);
  }

  /**
   * Creates a MechanismContext based on the MechanismFactory for mech, the specified credential and the given context.
   *
   * @param cred
   * @param mech
   * @param channelBinding
   */
  public GSSContextSpi createMechContext(GSSCredentialSpi cred, Oid mech, GSSContext channelBinding) throws GSSException {
    MechanismFactory imp = getMechFactory(mech);
    if (imp == null) {
      I18NException.throwGSSException((GSSException.BAD_MECH), 0, encodedStrings[1], new String[] { mech.toString() });
    }
    return imp.getMechanismContext(cred, channelBinding);

  }

  /**
   * Creates a MechanismContext based on the MechanismFactory for mech and the passed in token.
   *
   * @param exportedContext
   * @param mech
   */
  public GSSContextSpi createMechContext(byte[] exportedContext, Oid mech) throws GSSException {
    MechanismFactory imp = getMechFactory(mech);
    if (imp == null) {
      I18NException.throwGSSException((GSSException.BAD_MECH), 0, encodedStrings[1], new String[] { mech.toString() });
    }
    return imp.getMechanismContext(exportedContext);
  }

  public GSSNameImpl createName(GSSNameSpi name) throws GSSException {
    return new GSSNameImpl(this, name);
  }

  /**
   *
   * @param credElement
   *
   */
  GSSCredentialImpl createCredentialImpl(GSSCredentialSpi credElement) throws GSSException {
    return new GSSCredentialImpl(this, credElement);
  }

  public static boolean useAllCreds() {
    String tmpStr = (String) AccessController.doPrivileged(new UseAllCredsPropertyAction());
    if (tmpStr == null) {
      return false;
    } else {
      return (encodedStrings[3].equalsIgnoreCase(tmpStr));
    }
  }

  // First step of unmasking a stored string; only single characters are changed here.
  private static char[] unmask( String x ) {
    char c[] = x.toCharArray();
    if( c.length == 1 ) c[0] ^= '\u0019';
    return c;
  }

  // Second step: XORs every character with a five-character key.
  private static String decode( char[] cs ) {
    for( int i = 0; i < cs.length; i+=1 ) {
      switch( i % 5 ) {
        case 0: cs[i] ^= 'X'; break;
        case 1: cs[i] ^= '?'; break;
        case 2: cs[i] ^= 'b'; break;
        case 3: cs[i] ^= 'x'; break;
        default: cs[i] ^= '\u0019'; break;
      }
    }
    return new String( cs ).intern();
  }

}
