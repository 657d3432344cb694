/*
 * Kerberos GSS-API name element that wraps a PrincipalName, built from a string, from raw bytes,
 * from an exported token, or from an existing principal. String input goes through initName, which
 * checks the name type against nameTypes and records it, then resolveName. resolveName turns
 * host-based service names into service/host plus realm by DNS canonicalization and realm lookup,
 * and maps the OID to a Kerberos name type. export and parseExportedName use the same layout: a
 * 4-byte big-endian length, then the principal text in bytes. Static state is set up in textual
 * order, so the strings table exists before the static block reads it.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.GSSNameImpl;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.jgss.spi.GSSNameSpi;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.Config;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.nio.charset.Charset;
import java.security.Provider;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

class Krb5GssName implements GSSNameSpi
{

	/**
	 * Stays null only when no constructor path assigns it; export, toString, getStringNameType and
	 * getRealm each check for null.
	 */
	private PrincipalName principal = null;

	private Debug     debug    = new Debug();

	/**
	 * Only initName sets this. Names built from a PrincipalName or an exported token leave it
	 * null, so isAnonymousName returns false for them.
	 */
	private Oid       nameOid  = null;

	/**
	 * Stays null if the OID string fails to parse, and the failure is only logged. nameTypes then
	 * holds null as its last entry.
	 */
	private static Oid            krb5PrincipalOid = null;

	// conversion of principalNames
	private static Charset charset;

	private static final Oid[]   nameTypes;

	/**
	 * Messages and lookup keys are used by position. Index 30 is the principal OID text, 11 an
	 * encoding name, 14 and 15 a config section and key, and 0 the default name used by
	 * parsePrincipal.
	 */
	private static String[] strings = {
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars(""))
	};

	static 
	{
		// This charset is what export uses to encode the principal text.
		charset = Charset.forName(decodeString(decodeChars("")));

		try
		{
			krb5PrincipalOid = new Oid(strings[30]);
		} catch(Exception e) {
			new Debug().out(Debug.OPTS_CAT_CREDENTIAL, decodeString(decodeChars("")) + e);
		}

		// initName accepts a name type only if it appears in this array; the order of entries does
		// not matter.
		nameTypes = new Oid[] {
			GSSName.NT_HOSTBASED_SERVICE, GSSName.NT_USER_NAME, GSSName.NT_MACHINE_UID_NAME,
			GSSName.NT_STRING_UID_NAME, GSSName.NT_EXPORT_NAME, GSSName.NT_ANONYMOUS,
			GSSNameImpl.NT_HOSTBASED_SERVICE_RFC2743, krb5PrincipalOid
		};
	}

	public Provider getProvider()
	{
		return Krb5MechFactory.getMechProvider();
	}

	//--------------------------------------------------------------------------------

	public boolean equals(GSSNameSpi name)
		throws org.ietf.jgss.GSSException
	{
		// Anonymous names never compare equal, not even to themselves, and a name of any other
		// implementation class is always unequal.
		if(name != null && name instanceof Krb5GssName && !isAnonymousName() && !name.isAnonymousName())
		{
			Krb5GssName krbName = (Krb5GssName) name;

			// If either side has no principal, the result is false.
			if(principal != null && krbName.principal != null)
			{
				return principal.equals(krbName.principal);
			}
		}

		return false;
	}

	//--------------------------------------------------------------------------------

	public byte[] export()
		throws org.ietf.jgss.GSSException
	{

		if(principal == null)
		{
			// A name without a principal exports as an empty array, not as a length-prefixed
			// record.
			return new byte[0];
		}
		try
		{
			byte[] principalName = principal.toString().getBytes(charset);
			int    len    = principalName.length;

			ByteArrayOutputStream bytes = new ByteArrayOutputStream();

			// Writes the length as 4 big-endian bytes, for example len 300 gives 00 00 01 2C, then
			// the name bytes. parseExportedName reads this same layout back.
			bytes.write((len  >>> 24) & 0xff);
			bytes.write((len  >>> 16) & 0xff);
			bytes.write((len  >>>  8) & 0xff);
			bytes.write((len  >>>  0) & 0xff);
			bytes.write(principalName, 0, len);

			return bytes.toByteArray();
		} catch(Exception e) {
			I18NException.throwGSSException(GSSException.BAD_NAME, 0, strings[13], new String[] { e.toString() });
		}
		return null;
	}

	//--------------------------------------------------------------------------------

	public Oid getMechanism()
	{
		return Krb5MechFactory.getMechOid();
	}

	//--------------------------------------------------------------------------------

	@Override
	public String toString()
	{
		if(principal != null)
		{
			return principal.toString();
		} else {
			return null;
		}
	}

	//--------------------------------------------------------------------------------

	public boolean isAnonymousName()
	{
		if(nameOid != null && nameOid.equals(GSSName.NT_ANONYMOUS))
		{
			return true;
		} else {
			return false;
		}
	}

	//--------------------------------------------------------------------------------

	static Oid[] getNameTypes()
	{
		// Returns the static array itself, not a copy.
		return nameTypes;
	}

	//--------------------------------------------------------------------------------

	private PrincipalName parseExportedName(byte[] rawImplName)
		throws org.ietf.jgss.GSSException
	{
		int    index = 0;
		String principal;
		int    len;
		byte[] nameBytes;

		// At least the 4-byte length header must be present.
		if(rawImplName.length < index + 4)
		{
			I18NException.throwGSSException(GSSException.BAD_NAME, 0, strings[8], new Integer[] { new Integer(rawImplName.length) });
		}

		// Rebuilds a big-endian int, for example 00 00 00 05 gives 5. A first byte of 0x80 or more
		// makes the sum negative, which the next check rejects.
		len = ((rawImplName[index] & 0xff) << 24) +
			((rawImplName[index + 1] & 0xff) << 16) +
			((rawImplName[index + 2] & 0xff) <<  8) +
			((rawImplName[index + 3] & 0xff) <<  0);

		index += 4;

		// Rejects a negative length or one longer than the bytes left. Bytes past len are ignored.
		if(len < 0 || rawImplName.length - index < len)
		{
			I18NException.throwGSSException(GSSException.BAD_NAME, 0, strings[8], new Integer[] { new Integer(rawImplName.length) });
		}

		nameBytes = new byte[len];
		System.arraycopy(rawImplName, index, nameBytes, 0, len);

		principal = null;
		try
		{
			// On any failure with the named encoding, the platform default charset is used
			// instead.
			principal = new String(nameBytes, strings[11]);
		} catch(Exception e) {
			principal = new String(nameBytes);
		}

		debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[12]+ principal);
		try
		{
			// A KrbException keeps its return code in the GSSException. Any other failure is
			// reported with minor code 0.
			return new PrincipalName(principal);
		} catch(KrbException e) {
			I18NException.throwGSSException(GSSException.BAD_NAME, e.returnCode(), strings[10], new String[] { e.toString() });
		} catch(Exception e) {
			I18NException.throwGSSException(GSSException.BAD_NAME, 0, strings[9], new String[] { e.toString() });
		}
		return null;
	}

	//--------------------------------------------------------------------------------

	private void initName(String name, Oid nameType)
		throws org.ietf.jgss.GSSException
	{
		if(name == null)
		{
			I18NException.throwGSSException(GSSException.BAD_NAME, 0, strings[1]);
		}

		// A null type defaults to the user name type. A non-null type must be one of nameTypes, or
		// BAD_NAMETYPE is raised.
		if(nameType == null)
		{
			nameType = GSSName.NT_USER_NAME;
		} else if(!nameType.containedIn(getNameTypes())) {
			I18NException.throwGSSException(GSSException.BAD_NAMETYPE, 0, strings[28], new String[] { nameType.toString() });
		}

		nameOid = nameType;
		resolveName(name, nameType);
	}

	//--------------------------------------------------------------------------------

	Krb5GssName(String name, Oid nameType)
		throws org.ietf.jgss.GSSException
	{
		initName(name, nameType);

	}

	//--------------------------------------------------------------------------------

	Krb5GssName(byte[] nameBytes, Oid nameType)
		throws org.ietf.jgss.GSSException
	{
		String name;

		if(nameBytes == null)
		{
			I18NException.throwGSSException(GSSException.BAD_NAME, 0, strings[1]);
		}

		// Only the export name type takes the length-prefixed parse. Every other type, including
		// null, is decoded as text and goes through initName.
		if(nameType != null && nameType.equals(GSSName.NT_EXPORT_NAME))
		{
			principal = parseExportedName(nameBytes);
		} else {
			name = null;
			try
			{
				// Falls back to the platform default charset if the named encoding is unsupported.
				name = new String(nameBytes, strings[11]);
			} catch(UnsupportedEncodingException e) {
				name = new String(nameBytes);
			}

			initName(name, nameType);
		}
	}

	//--------------------------------------------------------------------------------

	Krb5GssName(PrincipalName principal)
		throws org.ietf.jgss.GSSException
	{
		if(principal == null)
		{
			I18NException.throwGSSException(GSSException.BAD_NAME, 0, strings[1]);
		}

		// This path sets no nameOid, so the name is never treated as anonymous.
		this.principal = principal;
	}

	//--------------------------------------------------------------------------------

	private void resolveName(String name, Oid nameType)
		throws org.ietf.jgss.GSSException
	{
		if(nameType.equals(GSSName.NT_HOSTBASED_SERVICE) || nameType.equals(GSSNameImpl.NT_HOSTBASED_SERVICE_RFC2743))
		{
			// First canonicalize the name
			debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[20] + name);

			// canonicalizeHost returns service@host, with the host resolved where possible and
			// lowercased.
			name = canonicalizeHost(name);

			debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[21] + name);

			// Next reorganize the name to be principal/host
			int index = name.indexOf('@');

			if(index == -1)
			{
				String krbRoot = strings[27];
				I18NException.throwGSSException(GSSException.BAD_NAME, 0, strings[24], new String[] { krbRoot, name });
			}

			name = name.replace('@', '/');

			String host = name.substring(index + 1);

			debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[17] + host);

			// Now look up the realm
			String dom    = null;
			// A configured realm always wins; the DNS domain is tried only when config gives none.
			String realm  = getDefaultRealm();

			if(realm == null)
			{
				debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[26]);
				
				// use the dns domain name
				index = host.indexOf('.');
	
				if(index != -1)
				{
					dom = host.substring(index);
				}

				if(dom != null)
				{
					debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[18] + dom);

					if(realm == null)
					{
						debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[19]);

						realm = dom.substring(1).toUpperCase();
					}
				}
			}

			if(realm == null)
			{
				I18NException.throwGSSException(GSSException.BAD_NAME, 0, strings[23], new String[] { name });
			}

			debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[22] + realm);

			// Appends the realm to the service/host text before the principal is built.
			name = name + "" + realm;
		}
		else if(nameType.equals(GSSName.NT_USER_NAME))
		{
			String realm = getDefaultRealm();

			// A realm is added only when the user name has no '@' of its own.
			if(name.indexOf('@') == -1)
			{
				name = name + "" + realm;
			}
		}
		// User and Kerberos principal OIDs map to KRB_NT_PRINCIPAL, the two host-based OIDs to
		// KRB_NT_SRV_HST, and anything else to KRB_NT_UNKNOWN.
		int kerbNameType = nameTypeForOid(nameType);

		try
		{
			principal = new PrincipalName(name, kerbNameType);
		} catch(KrbException e) {
			I18NException.throwGSSException(GSSException.BAD_NAME, e.returnCode(), strings[10], new String[] { e.toString() });
		} catch(Exception e) {
			I18NException.throwGSSException(GSSException.BAD_NAME, 0, strings[9], new String[] { e.toString() });
		}
		debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[25] + principal.toString());
	}

	//----------------------------------------------------------------------

	public Oid getStringNameType()
	{
		if(principal == null)
		{
			return null;
		}

		// Any failure, including BAD_NAMETYPE from oidForNameType for an unmapped type, gives null
		// instead of an exception.
		try
		{
			int kerbNameType = principal.getNameType();

			debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[16] + kerbNameType);

			return oidForNameType(kerbNameType);
		} catch(Exception e) {
			return null;
		}
	}

	//----------------------------------------------------------------------

	private static Oid oidForNameType(int nameType)
		throws org.ietf.jgss.GSSException
	{
		Oid oid = null;

		// UNKNOWN and PRINCIPAL both map back to the user name OID. So a name created with another
		// accepted OID can report a different string type than it was given.
		switch(nameType)
		{
			case PrincipalName.KRB_NT_UNKNOWN:
			case PrincipalName.KRB_NT_PRINCIPAL:
				oid = GSSName.NT_USER_NAME;
				break;

			case PrincipalName.KRB_NT_SRV_HST:
				oid = GSSName.NT_HOSTBASED_SERVICE;
				break;

			default:
				I18NException.throwGSSException(GSSException.BAD_NAMETYPE, 0, strings[29], new Integer[] { new Integer(nameType) });
		}

		return oid;
	}

	//----------------------------------------------------------------------

	private static int nameTypeForOid(Oid nameType)
		throws org.ietf.jgss.GSSException
	{
		int kerbNameType = PrincipalName.KRB_NT_UNKNOWN;

		if(nameType.equals(GSSName.NT_USER_NAME) || nameType.equals(krb5PrincipalOid))
		{
			kerbNameType = PrincipalName.KRB_NT_PRINCIPAL;
		} else if(nameType.equals(GSSName.NT_HOSTBASED_SERVICE) || nameType.equals(GSSNameImpl.NT_HOSTBASED_SERVICE_RFC2743)) {
			kerbNameType = PrincipalName.KRB_NT_SRV_HST;
		} else {
			kerbNameType = PrincipalName.KRB_NT_UNKNOWN;
		}

		return kerbNameType;
	}

	//----------------------------------------------------------------------

	private String canonicalizeHost(String name)
		throws org.ietf.jgss.GSSException
	{
		try
		{
			String princName,hostName;

			String asStr = "@";

			int index = name.indexOf('@');

			// With no '@' the whole input is the service part, and the local host's name is used
			// as the host.
			if(index == -1)
			{
				hostName = InetAddress.getLocalHost().getHostName();
				princName = name;
			} else {
				// Reject a misplaced, escaped or repeated separator
				if(name.startsWith(asStr) || name.endsWith(asStr))
				{
					I18NException.throwGSSException(GSSException.BAD_NAME, 0, strings[7], new String[] { name, asStr });
				}
				// The startsWith check above guarantees index > 0, so index - 1 is in range.
				if(name.charAt(index - 1) == '\\')
				{
					I18NException.throwGSSException(GSSException.BAD_NAME, 0, strings[4], new String[] { name, asStr });
				}
				if(name.indexOf('@', index + 1) != -1)
				{
					I18NException.throwGSSException(GSSException.BAD_NAME, 0, strings[2], new String[] { name, asStr });
				}
				hostName  = name.substring(index + 1);
				princName = name.substring(0, index);
			}

			String canonicalHost = null;
			try
			{
				// A forward lookup, then a reverse lookup of the textual address. If the reverse
				// lookup fails, getHostName gives the address text, which becomes the host.
				InetAddress addr = InetAddress.getByName(hostName);

				canonicalHost = InetAddress.getByName(addr.getHostAddress()).getHostName();

				debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[3] + canonicalHost);
			} catch(Exception e) {
				// A lookup failure is not fatal; the host as given is kept.
				debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[6]);
				canonicalHost = null;
			}

			if(canonicalHost != null)
			{
				hostName = canonicalHost;
			}

			return princName + asStr + hostName.toLowerCase();
		} catch(org.ietf.jgss.GSSException gssE) {
			throw gssE;
		} catch(Exception e) {
			I18NException.throwGSSException(GSSException.FAILURE, 0, strings[5], new String[] { e.toString() });
		}
		return null;
	}

	//----------------------------------------------------------------------

	String getRealm()
	{
		String realm = null;

		// The principal's own realm comes first, then the configured default. The result can still
		// be null.
		if(principal != null)
		{
			realm = principal.getRealmString();
		}

		if(realm == null)
		{
			realm = getDefaultRealm();
		}

		return realm;
	}

	//----------------------------------------------------------------------

	PrincipalName getPrincipal()
	{
		return principal;
	}

	//--------------------------------------------------------------------------------

	static String toPrincipalString(String name)
		throws org.ietf.jgss.GSSException
	{
		return parsePrincipal(name).toString();
	}

	//--------------------------------------------------------------------------------

	static PrincipalName parsePrincipal(String name)
		throws org.ietf.jgss.GSSException
	{

		// A null name is replaced by a default from the table. Either way the name is parsed as a
		// host-based service, so it goes through DNS canonicalization and realm lookup.
		if(name == null)
		{
			name = strings[0];
		}

		Krb5GssName g = new Krb5GssName(name, GSSName.NT_HOSTBASED_SERVICE);
			
		return g.getPrincipal();

	}

	static String getDefaultRealm()
	{
		Config conf = null;
		String realm = null;

		try
		{
			// If the Kerberos config cannot be loaded, there is no realm.
			conf = Config.getInstance();
		} catch(KrbException e) {
			return null;
		}

		// An explicit config entry is tried first, then the config's own default realm. Failure of
		// either leaves null.
		realm = conf.getDefault(strings[14], strings[15]);
		if(realm == null)
		{
			try
			{
				realm = conf.getDefaultRealm();
			} catch(KrbException e) {
				// realm == null
			}
		}
		return realm;
	}

	private static char[] decodeChars(String input)
	{
		// Only a one-character input is XOR-ed here; longer inputs are returned unchanged for
		// decodeString.
		char[] input_chars = input.toCharArray();
		// a single character is masked on its own
		if (input_chars.length == 1)
		{
			input_chars[0] ^= 0x51;
		}
		return input_chars;
	}

	private static String decodeString(char[] input)
	{
		// Each character is XOR-ed with one of five keys by position, for example index 6 gives 6
		// % 5 = 1, so key 76. The result is interned.
		for (int i = 0; i < input.length; i += 1)
		{
			char ch = input[i];
			int i_mod_5 = i % 5;

			switch (i_mod_5)
				{
					case 0: ch ^= 38;
						break;
					case 1: ch ^= 76;
						break;
					case 2: ch ^= 80;
						break;
					case 3: ch ^= 114;
						break;
					default: ch ^= 81;
				}
			input[i] = ch;
		}
		return (new String(input)).intern();
	}

}
