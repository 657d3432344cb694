/*
 * Represents a GSS-API name either as a string with a name type or, once a mechanism name element
 * is bound, as that element. When bound, the element's string and type replace the ones given.
 * Constructors that take a mechanism create the element at once through
 * GSSManagerImpl.createNameElement; the others leave the name unbound until elementOf or
 * canonicalize asks for one. export writes the exported-name token that the byte-array
 * constructors read back when given NT_EXPORT_NAME. Equality compares elements for names bound to
 * the same mechanism and otherwise falls back to string and type.
 */
package com.ibm.security.jgss;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.jgss.spi.GSSNameSpi;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Objects;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

/**
 * A GSS-API name: a string of a name type, and, once it names a principal of
 * one mechanism (a mechanism name), that mechanism's name element.
 */
public class GSSNameImpl implements GSSName {

    /**
     * The host-based service name type of RFC 2743 (4.1), 1.3.6.1.5.6.2.
     */
    public static final Oid NT_HOSTBASED_SERVICE_RFC2743 = oid("1.3.6.1.5.6.2");

    /**
     * The other OID of the host-based service name type, taken as NT_HOSTBASED_SERVICE.
     */
    public static final Oid HOSTBASED_SERVICE_ALIAS = NT_HOSTBASED_SERVICE_RFC2743;

    private final GSSManagerImpl manager;
    /**
     * Overwritten by setElement, so after binding nameStr and nameType describe the element rather
     * than the input.
     */
    private String nameStr;
    private Oid nameType;
    /**
     * Non-null exactly when this is a mechanism name; nothing here clears it once set.
     */
    private GSSNameSpi element;

    GSSNameImpl(GSSManagerImpl manager, String nameStr, Oid nameType) throws GSSException {
        this.manager = manager;
        // Only a null string is refused; a null name type is kept as it is.
        if (nameStr == null) {
            I18NException.throwGSSException(GSSException.BAD_NAME, 0, "no name is given");
        }
        this.nameStr = nameStr;
        this.nameType = nameType;
    }

    GSSNameImpl(GSSManagerImpl manager, byte[] name, Oid nameType) throws GSSException {
        this.manager = manager;
        if (name == null) {
            I18NException.throwGSSException(GSSException.BAD_NAME, 0, "no name is given");
        }
        // An export token carries its own mechanism, so the name is bound at once; any other bytes
        // are read as UTF-8 text and stay unbound.
        if (GSSName.NT_EXPORT_NAME.equals(nameType)) {
            importName(name);
        } else {
            this.nameStr = new String(name, StandardCharsets.UTF_8);
            this.nameType = nameType;
        }
    }

    GSSNameImpl(GSSManagerImpl manager, String nameStr, Oid nameType, Oid mech) throws GSSException {
        this(manager, nameStr, nameType);
        setElement(manager.createNameElement(nameStr, nameType, mechOrDefault(mech)));
    }

    GSSNameImpl(GSSManagerImpl manager, byte[] name, Oid nameType, Oid mech) throws GSSException {
        this(manager, name, nameType);
        // Skips a second binding when the bytes were an export token that importName has already
        // bound.
        if (element == null) {
            setElement(manager.createNameElement(name, nameType, mechOrDefault(mech)));
        }
    }

    /**
     * The element must be non-null, since setElement reads its string and type.
     */
    GSSNameImpl(GSSManagerImpl manager, GSSNameSpi element) {
        this.manager = manager;
        setElement(element);
    }

    /**
     * Wraps the checked GSSException so the OID can initialise a static field.
     */
    private static Oid oid(String oid) {
        try {
            return new Oid(oid);
        } catch (GSSException e) {
            throw new IllegalArgumentException(e.toString());
        }
    }

    /**
     * Binding replaces nameStr and nameType with the element's own, so toString, hashCode and
     * equals then follow the element.
     */
    private void setElement(GSSNameSpi element) {
        this.element = element;
        this.nameStr = element.toString();
        this.nameType = element.getStringNameType();
    }

    /**
     * Returns the mechanism, or the default mechanism when it is null.
     *
     * @exception GSSException BAD_MECH when there is no default mechanism
     */
    static Oid mechOrDefault(Oid mech) throws GSSException {
        if (mech == null) {
            // The default comes from GSSManagerImpl.getKrb5MechType(); when that is null too,
            // BAD_MECH follows.
            mech = GSSManagerImpl.getKrb5MechType();
        }
        if (mech == null) {
            I18NException.throwGSSException(GSSException.BAD_MECH, 0, "there is no default mechanism");
        }
        return mech;
    }

    /**
     * Returns the name element of a name for the mechanism.
     */
    static GSSNameSpi elementOf(GSSManagerImpl manager, GSSName name, Oid mech) throws GSSException {
        // A null name passes through as null.
        if (name == null) {
            return null;
        }
        // Reuses the element only when the name is already bound to this same mechanism. Any other
        // name, including one bound to a different mechanism, is rebuilt from its string and type.
        if (name instanceof GSSNameImpl && ((GSSNameImpl) name).element != null
                && mech.equals(((GSSNameImpl) name).element.getMechanism())) {
            return ((GSSNameImpl) name).element;
        }
        return manager.createNameElement(name.toString(), name.getStringNameType(), mech);
    }

    // RFC 2743, 3.2: 04 01, the length of the mechanism OID, its DER, then the mechanism's part
    private void importName(byte[] token) throws GSSException {
        // The header needs at least the two tag bytes and the two length bytes.
        if (token.length < 4 || token[0] != 0x04 || token[1] != 0x01) {
            I18NException.throwGSSException(GSSException.BAD_NAME, 0, "not an exported name");
        }
        // The length is 16 bits, high byte first: bytes 00 0B give an OID DER of 11 bytes.
        int oidLength = ((token[2] & 0xff) << 8) | (token[3] & 0xff);
        // Only a token too short for the declared OID is refused; whatever follows the OID,
        // possibly nothing, is the mechanism's part.
        if (token.length < 4 + oidLength) {
            I18NException.throwGSSException(GSSException.BAD_NAME, 0, "not an exported name");
        }
        // Oid parses the DER bytes and throws GSSException when they are malformed.
        Oid mech = new Oid(Arrays.copyOfRange(token, 4, 4 + oidLength));
        byte[] mechPart = Arrays.copyOfRange(token, 4 + oidLength, token.length);
        // The mechanism's part goes to that mechanism with NT_EXPORT_NAME so it can decode its own
        // format.
        setElement(manager.createNameElement(mechPart, GSSName.NT_EXPORT_NAME, mech));
    }

    public byte[] export() throws GSSException {
        if (element == null) {
            I18NException.throwGSSException(GSSException.NAME_NOT_MN, 0, "the name is not a mechanism name");
        }
        byte[] oid = element.getMechanism().getDER();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x04);
        out.write(0x01);
        // Writes two bytes, high then low, in the layout importName reads; write(int) keeps only
        // the low 8 bits of each value.
        out.write(oid.length >>> 8);
        out.write(oid.length);
        out.write(oid, 0, oid.length);
        byte[] mechPart = element.export();
        out.write(mechPart, 0, mechPart.length);
        return out.toByteArray();
    }

    public GSSName canonicalize(Oid mech) throws GSSException {
        // Always returns a new bound name, reusing this name's element when it is already of that
        // mechanism.
        return new GSSNameImpl(manager, elementOf(manager, this, mechOrDefault(mech)));
    }

    /**
     * Two names are equal when they name the same principal: by their elements of
     * one mechanism, else by string and name type. An anonymous name equals none.
     */
    public boolean equals(GSSName other) throws GSSException {
        if (other == null || isAnonymous() || other.isAnonymous()) {
            return false;
        }
        // Two names bound to the same mechanism compare by element. In every other case, including
        // names bound to different mechanisms, nameStr and the name type must both match.
        if (other instanceof GSSNameImpl) {
            GSSNameSpi otherElement = ((GSSNameImpl) other).element;
            if (element != null && otherElement != null
                    && Objects.equals(element.getMechanism(), otherElement.getMechanism())) {
                return element.equals(otherElement);
            }
        }
        return nameStr.equals(other.toString()) && Objects.equals(nameType, other.getStringNameType());
    }

    @Override
    public boolean equals(Object other) {
        // A GSSException from the typed equals becomes false, so Object.equals throws no checked
        // exception.
        try {
            return (other instanceof GSSName) && equals((GSSName) other);
        } catch (GSSException e) {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Uses nameStr only, matching the string comparison that the fallback in equals needs.
        return nameStr.hashCode();
    }

    @Override
    public String toString() {
        return nameStr;
    }

    public Oid getStringNameType() {
        return nameType;
    }

    public boolean isAnonymous() {
        return GSSName.NT_ANONYMOUS.equals(nameType);
    }

    public boolean isMN() {
        // True once bound, whether by a mechanism constructor, by importName or through
        // canonicalize.
        return element != null;
    }
}
