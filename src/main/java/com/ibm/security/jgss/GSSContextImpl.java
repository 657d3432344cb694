/*
 * Implements a GSS-API context by sending every call to one mechanism context element chosen when
 * the object is built. The three constructors each pick the mechanism: the one given, the
 * credential's first, or the default from mechOrDefault. They then get the element from
 * GSSManagerImpl.createMechContext, passing the name and credential elements of that same
 * mechanism. After construction this class keeps no state of its own, so any rule on call order,
 * or on use after dispose, belongs to the element.
 */
package com.ibm.security.jgss;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.jgss.spi.GSSContextSpi;
import com.ibm.security.jgss.spi.GSSCredentialSpi;

import java.io.InputStream;
import java.io.OutputStream;

import org.ietf.jgss.ChannelBinding;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.MessageProp;
import org.ietf.jgss.Oid;

/**
 * A GSS-API security context over the context element of its mechanism.
 */
public class GSSContextImpl implements GSSContext {

    /**
     * Set once by a constructor; the methods below call it without a null check.
     */
    private final GSSContextSpi element;

    /**
     * An initiator's context with the peer, for the mechanism (the default when null).
     */
    GSSContextImpl(GSSManagerImpl manager, GSSName peer, Oid mech, GSSCredential cred, int lifetime)
            throws GSSException {
        // The mechanism is resolved first so that the peer name element and the credential element
        // are taken for the same mechanism; a null peer gives a null name element.
        mech = GSSNameImpl.mechOrDefault(mech);
        element = manager.createMechContext(GSSNameImpl.elementOf(manager, peer, mech),
                credentialElement(cred, mech), lifetime, mech);
    }

    /**
     * An acceptor's context, for the first mechanism of the credential (the default when null).
     */
    GSSContextImpl(GSSManagerImpl manager, GSSCredential cred) throws GSSException {
        // With no credential, the default mechanism is used and credentialElement yields null.
        // With a credential, its first mechanism in acquisition order is taken. A non-null
        // credential of another class fails in credentialElement with DEFECTIVE_CREDENTIAL.
        Oid mech = (cred == null) ? GSSNameImpl.mechOrDefault(null) : cred.getMechs()[0];
        element = manager.createMechContext(credentialElement(cred, mech), mech);
    }

    /**
     * A context of the default mechanism, imported from the token of export().
     */
    GSSContextImpl(GSSManagerImpl manager, byte[] interProcessToken) throws GSSException {
        // The token is always read with the default mechanism; the mechanism it was exported from
        // is not looked up here.
        element = manager.createMechContext(interProcessToken, GSSNameImpl.mechOrDefault(null));
    }

    /**
     * Maps a credential to its element for the mechanism: null stays null, a foreign credential is
     * DEFECTIVE_CREDENTIAL, and a credential without that mechanism is BAD_MECH from getElement.
     */
    private static GSSCredentialSpi credentialElement(GSSCredential cred, Oid mech) throws GSSException {
        if (cred == null) {
            return null;
        }
        if (!(cred instanceof GSSCredentialImpl)) {
            I18NException.throwGSSException(GSSException.DEFECTIVE_CREDENTIAL, 0,
                    "the credential is not one of this GSS framework");
        }
        return ((GSSCredentialImpl) cred).getElement(mech);
    }

    /**
     * Initiator step: each call takes the peer's latest token, or none on the first call, and
     * returns the next token to send; the element tracks how far establishment has got.
     */
    public byte[] initSecContext(byte[] inputBuf, int offset, int len) throws GSSException {
        return element.initSecContext(inputBuf, offset, len);
    }

    /**
     * Stream form: reads the peer token from inStream, writes any output token to outStream and
     * returns the number of bytes written.
     */
    public int initSecContext(InputStream inStream, OutputStream outStream) throws GSSException {
        return element.initSecContext(inStream, outStream);
    }

    /**
     * Acceptor counterpart: consumes the initiator's token and returns the reply token, if any,
     * from the element.
     */
    public byte[] acceptSecContext(byte[] inToken, int offset, int len) throws GSSException {
        return element.acceptSecContext(inToken, offset, len);
    }

    public void acceptSecContext(InputStream inStream, OutputStream outStream) throws GSSException {
        element.acceptSecContext(inStream, outStream);
    }

    public boolean isEstablished() {
        return element.isEstablished();
    }

    /**
     * Releases the element, but the reference is kept, so later calls still reach the disposed
     * element.
     */
    public void dispose() throws GSSException {
        element.dispose();
    }

    public int getWrapSizeLimit(int qop, boolean confReq, int maxTokenSize) throws GSSException {
        return element.getWrapSizeLimit(qop, confReq, maxTokenSize);
    }

    /**
     * msgProp carries the requested QOP and confidentiality in, and the values actually applied
     * come back out in it.
     */
    public byte[] wrap(byte[] inBuf, int offset, int len, MessageProp msgProp) throws GSSException {
        return element.wrap(inBuf, offset, len, msgProp);
    }

    public void wrap(InputStream inStream, OutputStream outStream, MessageProp msgProp) throws GSSException {
        element.wrap(inStream, outStream, msgProp);
    }

    /**
     * On return, msgProp reports whether the message was encrypted and any supplementary status
     * the element found.
     */
    public byte[] unwrap(byte[] inBuf, int offset, int len, MessageProp msgProp) throws GSSException {
        return element.unwrap(inBuf, offset, len, msgProp);
    }

    public void unwrap(InputStream inStream, OutputStream outStream, MessageProp msgProp) throws GSSException {
        element.unwrap(inStream, outStream, msgProp);
    }

    /**
     * Produces a token over the message bytes without wrapping them; verifyMIC on the peer side
     * checks it against the same bytes.
     */
    public byte[] getMIC(byte[] inMsg, int offset, int len, MessageProp msgProp) throws GSSException {
        return element.getMIC(inMsg, offset, len, msgProp);
    }

    public void getMIC(InputStream inStream, OutputStream outStream, MessageProp msgProp) throws GSSException {
        element.getMIC(inStream, outStream, msgProp);
    }

    public void verifyMIC(byte[] inToken, int tokOffset, int tokLen, byte[] inMsg, int msgOffset, int msgLen,
            MessageProp msgProp) throws GSSException {
        element.verifyMIC(inToken, tokOffset, tokLen, inMsg, msgOffset, msgLen, msgProp);
    }

    public void verifyMIC(InputStream tokStream, InputStream msgStream, MessageProp msgProp) throws GSSException {
        element.verifyMIC(tokStream, msgStream, msgProp);
    }

    /**
     * The token returned here is what the byte-array constructor accepts, provided the default
     * mechanism can read it.
     */
    public byte[] export() throws GSSException {
        return element.export();
    }

    /**
     * Requests only set options for context establishment; whether a request is allowed at the
     * current stage is the element's decision.
     */
    public void requestMutualAuth(boolean state) throws GSSException {
        element.requestMutualAuth(state);
    }

    public void requestReplayDet(boolean state) throws GSSException {
        element.requestReplayDet(state);
    }

    public void requestSequenceDet(boolean state) throws GSSException {
        element.requestSequenceDet(state);
    }

    public void requestCredDeleg(boolean state) throws GSSException {
        element.requestCredDeleg(state);
    }

    public void requestAnonymity(boolean state) throws GSSException {
        element.requestAnonymity(state);
    }

    public void requestConf(boolean state) throws GSSException {
        element.requestConf(state);
    }

    public void requestInteg(boolean state) throws GSSException {
        element.requestInteg(state);
    }

    public void requestLifetime(int lifetime) throws GSSException {
        element.requestLifetime(lifetime);
    }

    public void setChannelBinding(ChannelBinding cb) throws GSSException {
        element.setChannelBinding(cb);
    }

    /**
     * The getters report what was actually negotiated, which may differ from what was requested.
     */
    public boolean getCredDelegState() {
        return element.getCredDelegState();
    }

    public boolean getMutualAuthState() {
        return element.getMutualAuthState();
    }

    public boolean getReplayDetState() {
        return element.getReplayDetState();
    }

    public boolean getSequenceDetState() {
        return element.getSequenceDetState();
    }

    public boolean getAnonymityState() {
        return element.getAnonymityState();
    }

    public boolean isTransferable() throws GSSException {
        return element.isTransferable();
    }

    public boolean isProtReady() {
        return element.isProtReady();
    }

    public boolean getConfState() {
        return element.getConfState();
    }

    public boolean getIntegState() {
        return element.getIntegState();
    }

    public int getLifetime() {
        return element.getLifetime();
    }

    public GSSName getSrcName() throws GSSException {
        return element.getSrcName();
    }

    public GSSName getTargName() throws GSSException {
        return element.getTargName();
    }

    public Oid getMech() throws GSSException {
        return element.getMech();
    }

    public GSSCredential getDelegCred() throws GSSException {
        return element.getDelegCred();
    }

    public boolean isInitiator() throws GSSException {
        return element.isInitiator();
    }
}
