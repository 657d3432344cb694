/*
 * Message token whose body comes from an InputStream instead of a byte array. The constructor
 * passes the header fields to MessageToken and insists on a non-null stream. readToken accepts
 * only token type 2, reads the stream to its end, and hands the bytes to decodeToken. Error
 * messages come from a local table built with the same position-keyed XOR as the other helpers.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.IOException;
import java.io.InputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

class StreamWrapToken extends MessageToken
{
     
	private InputStream stream;
     
	protected StreamWrapToken(int token_id, 
		byte[] oid,
		InputStream stream, 
		MessageProp msgProp, 
		int version,
		boolean lsb,
		EncryptionKey acceptKey)
		throws GSSException
	{
		super(token_id, oid, msgProp, version, lsb, acceptKey);
		
		// A null stream is rejected at construction, so readToken can use the field without a
		// check.
		if (stream != null) {
			this.stream = stream;
		} else {
			I18NException.throwGSSException(
				GSSException.FAILURE, 
				0,
				strings[0]);
		}
	}
     
	@Override
	TokenMessage readToken()
		throws GSSException
	{
		// Any token type other than 2 is refused, and its value is put into the error message.
		if (tokenType != 2) {
			I18NException.throwGSSException(
				GSSException.FAILURE, 
				0,
				strings[2],
				new Integer[] {
				new Integer(tokenType)
				});
		}

		byte[] msgToken = null;

		try {
			// readAllBytes blocks until the end of the stream and consumes all of it. The stream
			// is not closed here.
			msgToken = stream.readAllBytes();
		} catch (IOException ioe) {
			I18NException.throwGSSException(
				GSSException.FAILURE, 
				0,
				strings[1]);
		}

		// decodeToken, inherited from MessageToken, parses the bytes just read.
		return decodeToken(msgToken);
	}
	/**
	 * Used by position: 0 for a null stream, 1 for a read failure, 2 for a wrong token type.
	 */
	private static String[] strings = {
		decodeString("".toCharArray()),
		decodeString("".toCharArray()),
		decodeString("".toCharArray())
	};

	private static String decodeString(char[] input) {
		// For example index 3 gives 3 % 5 = 3, so key 2.
		for (int i = 0; i < input.length; i += 1) {
			char ch = input[i];
			int i_mod_5 = i % 5;

			switch (i_mod_5) {
				case 0: ch ^= 5;
					break;
				case 1: ch ^= 53;
					break;
				case 2: ch ^= 103;
					break;
				case 3: ch ^= 2;
					break;
				default: ch ^= 8;
			}
			input[i] = ch;
		}
		return (new String(input)).intern();
	}

}
