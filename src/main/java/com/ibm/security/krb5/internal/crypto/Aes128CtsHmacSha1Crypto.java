package com.ibm.security.krb5.internal.crypto;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.Krb5Debug;
import com.ibm.security.krb5.internal.KrbApErrException;

import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class Aes128CtsHmacSha1Crypto extends EncryptionType {
	private byte[] plainData = null;

	private static String[] strings = { 
		decodeString(xorDecodeChars("")),					// 0
		decodeString(xorDecodeChars("")),					// 1
		decodeString(xorDecodeChars("")),					// 2
		decodeString(xorDecodeChars("")),					// 3
		decodeString(xorDecodeChars("")),					// 4
		decodeString(xorDecodeChars("")),					// 5
		decodeString(xorDecodeChars("")),					// 6
		decodeString(xorDecodeChars("")),					// 7
		decodeString(xorDecodeChars("")),					// 8
		decodeString(xorDecodeChars("")),					// 9
		decodeString(xorDecodeChars("")),					// 10
		decodeString(xorDecodeChars("")),					// 11
		decodeString(xorDecodeChars("")),					// 12
		decodeString(xorDecodeChars("")),					// 13
		decodeString(xorDecodeChars("")),					// 14
		decodeString(xorDecodeChars("")),					// 15
		decodeString(xorDecodeChars("")),					// 16
		decodeString(xorDecodeChars("")),					// 17
		decodeString(xorDecodeChars("")),					// 18
		decodeString(xorDecodeChars("")),					// 19
		decodeString(xorDecodeChars("")),					// 20
		decodeString(xorDecodeChars("")),					// 21
		decodeString(xorDecodeChars("")),					// 22
		decodeString(xorDecodeChars("")),					// 23
		decodeString(xorDecodeChars("")),					// 24
		decodeString(xorDecodeChars("")),					// 25
		decodeString(xorDecodeChars("")),					// 26
		decodeString(xorDecodeChars("")),					// 27
	};


	/**
	 * Tells what type of encryption algorithm is this instance of.
	 * 
	 * @return the type of encryption algorithm
	 */
	@Override
	public int eType() {
		return 17;
	}

	/**
	 * A getter method to return the decrypted data after decryption has
	 * been done.
	 * @param cipher the data that was encrypted.
	 * @return the decrypted data.
	 */
	@Override
	public final byte[] decryptedData(byte[] cipher) {
		return plainData;
	}

	/**
	 * Returns confounder size for this encryption class, 16 bytes.
	 * @return the confounder size.
	 */
	@Override
	public int confounderSize() {
		return 16;
	}

	/**
	 * Returns minimum pad size for this encryption class, which is 0.
	 * @return the minimum pad size.
	 */
	@Override
	public int minimumPadSize() {
		return 0;
	}

	/**
	 * The blocksize.
	 * @return the blocksize.
	 */
	@Override
	public int blockSize() {
		return blockSizeBytes;
	}

	/**
	 * Not supported; always returns null.
	 */
	@Override
	public byte[] calculateChecksum(byte[] cipher, int keyUsage)
			throws KrbCryptoException {
		return null;
	}

	/**
	 * Not supported; always returns -1.
	 */
	@Override
	public int checksumSize() {
		return -1;
	}

	/**
	 * Not supported; always returns -1.
	 */
	@Override
	public int checksumType() {
		return -1;
	}

	/**
	 * The key type.
	 * @return the key type.
	 */
	@Override
	public int keyType() {
		return 17;
	}

	/**
	 * The key size.
	 * @return the key size.
	 */
	@Override
	public int keySize() {
		return keyBytes;
	}

	/**
	 * Not supported without a key usage.
	 */
	@Override
	public final byte[] encrypt(byte[] cipher, byte[] key, byte[] iv)
	throws KrbCryptoException {
		I18NException.throwUnsupportedOperationException(strings[10]);
		return null;
	}

	/**
	 * Not supported without a key usage.
	 */
	@Override
	public final void decrypt(byte[] cipher, byte[] key, byte[] iv)
	throws KrbApErrException, KrbCryptoException {
		I18NException.throwUnsupportedOperationException(strings[10]);
	}

	/**
	 * Not supported without a key usage.
	 */
	@Override
	public final byte[] encrypt(byte[] cipher, byte[] key)
	throws KrbCryptoException {
		I18NException.throwUnsupportedOperationException(strings[10]);
		return null;
	}

	/**
	 * Not supported without a key usage.
	 */
	@Override
	public final void decrypt(byte[] cipher, byte[] key)
	throws KrbApErrException, KrbCryptoException {
		I18NException.throwUnsupportedOperationException(strings[10]);
	}


	/**
	 * Wrapper method to {@link #decrypt(byte[], byte[], byte[], int) decrypt} that does not take an iv.
	 *
	 * @param cipher
	 *            the ciphertext to be decrypted
	 * @param key
	 *            the AES secret key
	 * @param usage
	 *            the key usage
	 * @exception KrbApErrException
	 *                if the HMAC doesn't match
	 * @exception KrbCryptoException
	 *                if any other error occurs during the decryption process
	 */
	@Override
	public final void decrypt(byte[] cipher, byte[] key, int usage)
	throws KrbApErrException, KrbCryptoException {
		decrypt(cipher, key, null, usage);
	}


	/**
	 * Decrypts the ciphertext <code>cipher</code> with a key derived from the base key
	 * for the given usage, verifies the trailing HMAC and removes the confounder. The
	 * result is available through {@link #decryptedData(byte[])}.
	 *
	 * @param cipher
	 *            the ciphertext to be decrypted
	 * @param baseKey
	 *            the AES secret key
	 * @param iv
	 *            the initial vector, or null for a zero vector
	 * @param usage
	 *            the key usage
	 * @exception KrbApErrException
	 *                if the HMAC doesn't match
	 * @exception KrbCryptoException
	 *                if any other error occurs during the decryption process
	 */
	@Override
	public final void decrypt(byte[] cipher, byte[] baseKey, byte[] iv, int usage)
	throws KrbApErrException, KrbCryptoException {
		if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
			Krb5Debug debug = new Krb5Debug(strings[1] + Thread.currentThread().getName() + strings[3]);
			debug.out(Krb5Debug.CRYPTO, debugPrefix + strings[0] + usage);
		}

		checkArgs(cipher, baseKey, iv, usage);
		// decryption requires having at least the size of the checksum
		if (cipher.length < checksumBytes) {
			I18NException.throwIllegalArgumentException(strings[6]);
		}

		// fill with zeros in case no iv is specified
		if (iv == null) {
			iv = zeroIv;
		}
		byte[] decryptedData;
		byte[] encryptionKey = null;
		byte[] integrityKey = null;

		try {
			// The protocol key is a key usage number
			byte[] constant = new byte[5];
			writeIntBigEndian(usage, constant);

			int length = cipher.length - checksumBytes;
			byte[] rawcipher = new byte[length];
			System.arraycopy(cipher, 0, rawcipher, 0, length);

			// derive key that is used for encryption
			constant[4] = encryptionKeyUsage;
			encryptionKey = deriveKey(baseKey, constant);

			decryptedData = aesCipher(rawcipher, iv, encryptionKey, Cipher.DECRYPT_MODE);

			byte[] checksum = new byte[checksumBytes];
			System.arraycopy(cipher, length, checksum, 0, checksumBytes);
			constant[4] = integrityKeyUsage;
			integrityKey = deriveKey(baseKey, constant);

			byte[] calculatedHmac = truncatedHmac(decryptedData, integrityKey);

			if (!MessageDigest.isEqual(calculatedHmac, checksum)) {
				if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
					Krb5Debug debug = new Krb5Debug(strings[1] + Thread.currentThread().getName() + strings[3]);
					debug.out(Krb5Debug.CRYPTO, debugPrefix + strings[7]);
					debug.out(Krb5Debug.CRYPTO, debugPrefix + strings[5] + new HexDumpEncoder().encodeBuffer(checksum));
				}
				throw new KrbApErrException(31);
			}

			if (decryptedData.length < confounderSize()) {
				throw new KrbApErrException(31, strings[4], null);
			}

			int enclen = decryptedData.length - confounderSize();
			byte[] temp = new byte[enclen];
			System.arraycopy(decryptedData, confounderSize(), temp, 0, enclen);

			plainData = temp;

			if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
				Krb5Debug debug = new Krb5Debug(strings[1] + Thread.currentThread().getName() + strings[3]);
				String dump = new HexDumpEncoder().encodeBuffer(plainData);
				debug.out(Krb5Debug.CRYPTO, debugPrefix + strings[2] + dump);
			}
		} catch (KrbCryptoException | KrbApErrException kce) {
			throw kce;
		} catch (Exception ex) {
			throw new KrbCryptoException(ex.toString(), true);
		} finally {
			// Erase keys values
			if (encryptionKey != null) {
				Arrays.fill(encryptionKey, (byte) 0);
			}
			if (integrityKey != null) {
				Arrays.fill(integrityKey, (byte) 0);
			}
		}
	}

	/**
	 * Wrapper method to {@link #encrypt(byte[], byte[], byte[], int) encrypt} that does not take an iv.
	 * 
	 * @param message the plaintext to be encrypted
	 * @param key the AES secret key
	 * @param usage the key usage
	 * @return the encrypted message
	 * @throws KrbCryptoException if an error occurs during the encryption process
	 */
	@Override
	public final byte[] encrypt(byte[] message, byte[] key, int usage)
	throws KrbCryptoException {
		return encrypt(message, key, null, usage);
	}


	/**
	 * Encrypts the plaintext <code>message</code> with a key derived from the base key
	 * for the given usage. A random confounder is put at the beginning of the buffer
	 * before enciphering it, and the HMAC of the confounded plaintext is appended.
	 *
	 * @param message
	 *            the plaintext to be encrypted
	 * @param baseKey
	 *            the AES secret key
	 * @param iv
	 *            the initial vector
	 * @param usage
	 *            the key usage
	 * @return the encrypted message
	 * @exception KrbCryptoException
	 *                if an error occurs during the encryption process
	 */
	@Override
	public final byte[] encrypt(byte[] message, byte[] baseKey, byte[] iv, int usage)
	throws KrbCryptoException {
		if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
			Krb5Debug debug = new Krb5Debug(strings[1] + Thread.currentThread().getName() + strings[3]);
			debug.out(Krb5Debug.CRYPTO, debugPrefix + strings[12] + usage);
		}

		checkArgs(message, baseKey, iv, usage);
		byte[] iCipher;
		byte[] encryptionKey = null;
		byte[] integrityKey = null;
		if (iv == null) {
			iv = zeroIv;
		}
		try {
			// The protocol key is a key usage number
			byte[] constant = new byte[5];
			writeIntBigEndian(usage, constant);

			// derive key that is used for encryption
			constant[4] = encryptionKeyUsage;
			encryptionKey = deriveKey(baseKey, constant);

			// derive key that is used for intgrity 
			constant[4] = integrityKeyUsage;
			integrityKey = deriveKey(baseKey, constant);

			byte[] confounder = RandomBytes.generate(confounderSize());
			int length = confounder.length + message.length;

			byte[] plaintext = new byte[length];
			System.arraycopy(confounder, 0, plaintext, 0, confounder.length);
			System.arraycopy(message, 0, plaintext, confounder.length, message.length);

			byte[] rawcipher = aesCipher(plaintext, iv, encryptionKey, Cipher.ENCRYPT_MODE);
			byte[] calculatedHMac = truncatedHmac(plaintext, integrityKey);

			int totalLength = rawcipher.length + calculatedHMac.length;
			iCipher = new byte[totalLength];
			System.arraycopy(rawcipher, 0, iCipher, 0, rawcipher.length);
			System.arraycopy(calculatedHMac, 0, iCipher, rawcipher.length, calculatedHMac.length);

			if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
				Krb5Debug debug = new Krb5Debug(strings[1] + Thread.currentThread().getName() + strings[3]);
				String dump = new HexDumpEncoder().encodeBuffer(iCipher);
				debug.out(Krb5Debug.CRYPTO, debugPrefix + strings[11] + dump);
			}
			return iCipher;
		} catch (KrbCryptoException kce) {
			throw kce;
		} catch (Exception ex) {
			throw new KrbCryptoException(ex.toString(), true);
		} finally {
			// Erase keys values
			if (encryptionKey != null) {
				Arrays.fill(encryptionKey, (byte) 0);
			}
			if (integrityKey != null) {
				Arrays.fill(integrityKey, (byte) 0);
			}
		}
	}


	/**
	 * Checks the arguments for decryption or encryption.
	 *
	 * @param cipher the cipher message 
	 * @param key the base key
	 * @param iv the initial vector of the cipher
	 * @param usage the key usage
	 */
	private void checkArgs(byte[] cipher, byte[] key, byte[] iv, int usage) {
		if (cipher == null) {
			I18NException.throwIllegalArgumentException(strings[18]);
		}
		if (key == null) {
			I18NException.throwIllegalArgumentException(strings[20]);
		}
		if(key.length != keyBytes) {
			I18NException.throwIllegalArgumentException (
					strings[19],
					new Integer[] {
							new Integer(keyBytes),
							new Integer(key.length)
					});
		}
		if (iv != null && iv.length != ivSize) {
			I18NException.throwIllegalArgumentException (
					strings[17],
					new Integer[] {
							new Integer(ivSize),
							new Integer(iv.length)
					});
		}
	}

	/**
	 * Encrypts or decrypts with the key algorithm's own cipher transformation.
	 * Used to encipher single blocks during key derivation.
	 * 
	 * @param data the data to be encrypted or decrypted
	 * @param iv the initialization vector, or null for a zero vector
	 * @param key the key to be used
	 * @param encryptionMode the encryption mode: Cipher.ENCRYPT_MODE or Cipher.DECRYPT_MODE
	 * @return the output of the encryption or decryption.
	 * @throws KrbCryptoException if an error occurs
	 */
	public final static byte[] aesBlockCipher(byte[] data, byte[] iv, byte[] key, int encryptionMode)
	throws KrbCryptoException {
		try {
			Cipher cipher = Cipher.getInstance(strings[9]);
			SecretKeySpec secretKey = new SecretKeySpec(key, strings[9]);
			if (iv == null) {
				iv = zeroIv;
			}
			cipher.init(encryptionMode, secretKey, new IvParameterSpec(iv), new SecureRandom());
			return cipher.doFinal(data);
		} catch (Exception ex) {
			throw new KrbCryptoException(ex.toString(), true);
		}
	}


	/**
	 * Encrypts or decrypts the message data.
	 * 
	 * @param data the data to be encrypted or decrypted
	 * @param iv the initialization vector, or null for a zero vector
	 * @param key the key to be used
	 * @param encryptionMode the encryption mode: Cipher.ENCRYPT_MODE or Cipher.DECRYPT_MODE
	 * @return the output of the encryption or decryption.
	 * @throws KrbCryptoException if an error occurs
	 */
	public final static byte[] aesCipher(byte[] data, byte[] iv, byte[] key, int encryptionMode)
	throws KrbCryptoException {
		try {
			Cipher cipher = Cipher.getInstance(strings[13]);
			SecretKeySpec secretKey = new SecretKeySpec(key, strings[9]);
			if (iv == null) {
				iv = zeroIv;
			}
			cipher.init(encryptionMode, secretKey, new IvParameterSpec(iv), new SecureRandom());
			byte []result = cipher.doFinal(data);
			if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
				Krb5Debug debug = new Krb5Debug(strings[1] + Thread.currentThread().getName() + strings[3]);
				String dump = new HexDumpEncoder().encodeBuffer(result);
				debug.out(Krb5Debug.CRYPTO, debugPrefix + strings[8] + dump);
			}
			return result;
		} catch (Exception ex) {
			throw new KrbCryptoException(ex.toString(), true);
		}
	}


	/**
	 * Computes an HMAC checksum and keeps only its first 12 bytes.
	 * 
	 * @param data the data to be authenticated
	 * @param key the integrity key
	 * @return a byte array with the computed 12-byte checksum.
	 * @throws KrbCryptoException if the HMAC cannot be computed
	 */
	final static byte[] truncatedHmac(byte[] data,  byte[] key)
	throws KrbCryptoException {
		byte[] fullHmac = null;
		try {
			Mac mac = Mac.getInstance(strings[16]);
			mac.init(new SecretKeySpec(key, strings[15]));
			mac.update(data);		
			fullHmac = mac.doFinal();
		} catch (Exception ex) {
			throw new KrbCryptoException(ex.toString(), true);
		}

		byte[] checksum = new byte[truncatedMacLength];
		System.arraycopy(fullHmac, 0, checksum, 0, truncatedMacLength);
		Arrays.fill(fullHmac, (byte)0);

		if (checksum.length != truncatedMacLength) {
			throw new KrbCryptoException
			(strings[14],
					new Integer[] {
							new Integer(checksum.length),
							new Integer(truncatedMacLength)
					}
			);
		}

		return checksum;
	}



	/**
	 * Converts an integer into a series of 4 bytes, store in the
	 * out array. The order is big endian (or network order).
	 * 
	 * @param val an integer with the 4 bytes that are going to be stored in the output array.
	 * @param out the output array, which must be at least of size 4. 
	 */
	static final void writeIntBigEndian(int val, byte[] out) {
		out[0] = (byte)(val >>> 24);
		out[1] = (byte)(val >>> 16);
		out[2] = (byte)(val >>> 8);
		out[3] = (byte)(val);
	}


	/**
	 * Converts an integer into an array of 4 bytes elements in big endian
	 * notation.
	 * 
	 * @param val the integer value
	 * @return the array of 4 bytes
	 */
	private final static byte[] intToBytes(int val) {
		byte[] out = new byte[4];
		out[0] = (byte)(val >>> 24);
		out[1] = (byte)(val >>> 16);
		out[2] = (byte)(val >>> 8);
		out[3] = (byte)(val);
		return out;
	}


	public final static byte[] deriveKeyPbkdf2(String passWord, String salt, int iterations)
	throws KrbCryptoException {
		if (passWord == null ) {
			I18NException.throwIllegalArgumentException(strings[27]);
		}
		// Iteration counts at or above the limit fall back to the default
		if (iterations >= iterationLimit) {
			iterations = defaultIterations;
		}
		CharsetEncoder encoder = charset.newEncoder();
		encoder.onMalformedInput(CodingErrorAction.REPLACE);
		encoder.onUnmappableCharacter(CodingErrorAction.REPLACE);
		byte[] saltBytes = null;
		if (salt != null) {
			saltBytes = salt.getBytes(charset);
		}
		byte[] passwordBytes = passWord.getBytes(charset);

		Mac mac; 
		try {
			mac = Mac.getInstance(strings[16]);
		} catch (Exception ex) {
			throw new KrbCryptoException(ex.toString(), true);
		}

		// 128 bits coming from the string to key conversion 
		byte[] key = pbkdf2(mac, passwordBytes, saltBytes, iterations, 128); 
		return  deriveKey(key, kerberosBytes);
	}


	public final static byte[] stringToKey(String passWord)	throws KrbCryptoException {
		return deriveKeyPbkdf2(passWord, null, defaultIterations);
	}


	public final static byte[] stringToKeyWithSalt(String passWord, String salt) throws KrbCryptoException {
		return deriveKeyPbkdf2(passWord, salt, defaultIterations);
	}


	public final static byte[] deriveKeyFromString(byte[] baseKey, String constant)
	throws KrbCryptoException {
		if (constant == null) {
			I18NException.throwIllegalArgumentException(strings[24]);
		}
		byte[] constantBytes = null;
		try {
			constantBytes = constant.getBytes(strings[26]);
		} catch (Exception ex) {
			constantBytes = constant.getBytes();
		}
		return deriveKey(baseKey, constantBytes);
	}


	public final static byte[] deriveKeyFromInt(byte[] baseKey, int constant)
	throws KrbCryptoException {
		return deriveKey(baseKey, intToBytes(constant));
	}


	/**
	 * Computes a derived key by enciphering the (folded) constant with the base key.
	 * 
	 * @param baseKey an AES key as defined by the EncryptionKey class.
	 * @param constant either a "folded" hexadecimal string or a 4 bytes key usage number.
	 * 
	 * @return the derived key.
	 * @throws KrbCryptoException for any existing error condition.
	 */
	public final static byte[] deriveKey(byte[] baseKey, byte[] constant)
	throws KrbCryptoException {
		if (baseKey == null) {
			I18NException.throwIllegalArgumentException(strings[20]);
		}
		if (constant == null) {
			I18NException.throwIllegalArgumentException(strings[24]);
		}
		if (baseKey.length != keyBytes) {
			I18NException.throwIllegalArgumentException (
					strings[19],
					new Integer[] {
							new Integer(keyBytes),
							new Integer(baseKey.length)
					});
		}
		if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
			Krb5Debug debug = new Krb5Debug(strings[1] + Thread.currentThread().getName() + strings[3]);
			String dump = new HexDumpEncoder().encodeBuffer(constant);
			debug.out(Krb5Debug.CRYPTO, debugPrefix + strings[23] + dump);
		}

		byte[] derivedKey = new byte[keyBytes];
		byte[] constantChunk;
		byte[] output = null;

		// A constant of exactly one block is used as is,
		// otherwise it is folded into a block.
		if (constant.length == blockSizeBytes) {
			constantChunk = new byte [blockSizeBytes];
			System.arraycopy(constant, 0, constantChunk, 0, blockSizeBytes);
		} else {
			constantChunk = new NFold(constant).fold(blockSizeBytes);
		}

		int offSet = 0;
		while (true) {
			int len = keyBytes - offSet;
			output = aesBlockCipher(constantChunk, null, baseKey, Cipher.ENCRYPT_MODE);
			if (len <= blockSizeBytes) {
				System.arraycopy(output, 0, derivedKey, offSet, len);
				break;
			} else {
				System.arraycopy(output, 0, derivedKey, offSet, blockSizeBytes);
				System.arraycopy(output, 0, constantChunk, 0, blockSizeBytes);
				offSet += blockSizeBytes;
			}
		}

		Arrays.fill(constantChunk, (byte)0);
		Arrays.fill(output, (byte)0);

		byte[] key = new byte[keyBytes];
		System.arraycopy(derivedKey, 0, key, 0, keyBytes);

		return key;
	}


	/**
	 * PBKDF2 with the given HMAC as pseudo random function; returns dkLen bits.
	 */
	private static byte[] pbkdf2(Mac mac, byte[] password, byte[] salt, int iterations, int dkLen) {
		// determine number of blocks required to generate the derived key
		int blocks = ((dkLen / 8) + mac.getMacLength() - 1) / mac.getMacLength();

		// determine the size of the last chunk of generated bytes
		int lastLen = (dkLen / 8) - (blocks - 1) * mac.getMacLength();

		// value to store the generated keys 
		byte[] dk = new byte[dkLen / 8];

		try {
			// initialize the block and accumulator of intermediate values 
			byte[] u = new byte[mac.getMacLength()];  // u[0..k-1]
			byte[] t = new byte[mac.getMacLength()];  // t[0..k-1]

			// initialize the hmac with a key 
			mac.init(new SecretKeySpec(password, mac.getAlgorithm()));

			// declare the block counter map to a byte array 
			byte[] readBytes = new byte[4];

			// calculate the value for each non-truncated derived key 
			for (int i = 1; i <= blocks; i++) {
				// put the salt and the current block count into the HMAC 
				mac.update(salt);

				// write the block Count as a byte string 
				readBytes[3] = (byte) i;
				readBytes[2] = (byte)(i >> 8 & 0xFF);
				readBytes[1] = (byte)(i >> 16 & 0xFF);
				readBytes[0] = (byte)(i >> 24 & 0xFF);
				mac.update(readBytes);

				// initialize the U_0 for U_iteration
				mac.doFinal(u, 0);
				System.arraycopy(u, 0, t, 0, u.length);

				// calculate each of the iterations on the password returning the 
				// dkLen number of bits 
				for (int counter = 2; counter <= iterations; ++counter) {
					mac.update(u);
					mac.doFinal(u, 0);

					for (int k = 0; k < u.length; k++) {
						t[k] ^= u[k];
					}
				}

				// now place the bytes from t into dk 
				if (i == blocks) {
					System.arraycopy(t, 0, dk, (i - 1) * mac.getMacLength(), lastLen);
				} else {
					System.arraycopy(t, 0, dk, (i - 1) * mac.getMacLength(),  mac.getMacLength());
				}
			}

		} catch(GeneralSecurityException gse) {
			throw new RuntimeException(strings[25]);
		}

		return dk;
	}


	private static char[] xorDecodeChars(String s) {	
		char[] res = s.toCharArray();
		int length;

		do {
			length = res.length;
			if (length != 1) {
				return res;
			}
		} while (length == 0);
		res[0] = (char)(res[0] ^ 11);
		return res;
	}


	private static String decodeString(char[] c) {
		char[] n = c;
		int i = 0;
		int j = c.length;
		boolean loop = j != 1;
		
		while (true) {
			if (loop) {
				if (j <= i) {
					return new String(n).intern();
				}
				loop = false;
				continue;
			}
			int index = i;
			while (true) {
				n[index] = (char)(n[index] ^ maskAt(i));
				i++;
				if (j != 0) {
					loop = true;
					break;
				}
				index = j;
			}
		}
	}


	private static int maskAt(int index) {
		int r = 11;
		int x = index%5;
		switch (x) { 
			case 0: 
				r = 65;
				break;
			case 1: 
				r = 117;
				break;
			case 2: 
				r = 57;
				break;
			case 3: 
				r = 19;
				break;
		}
		return r;
	}


	public final static int value1 = 1;
	public final static int value2 = 2;
	public final static int value3 = 3;
	public final static int value4 = 4;
	public final static int value5 = 5;
	public final static int value6 = 6;
	public final static int value7 = 7;
	public final static int value8 = 8;
	public final static int value9 = 9;
	public final static int value10 = 10;
	public final static int value11 = 11;
	public final static int value12 = 12;
	public final static int value13 = 13;
	public final static int value14 = 14;
	public final static int value15 = 15;
	public final static int value16 = 16;
	public final static int value17 = 17;
	public final static int value18 = 18;
	public final static int value19 = 19;
	public final static int value20 = 20;
	public final static int value21 = 21;
	public final static int value22 = 22;
	public final static int value23 = 23;
	public final static int value24 = 24;	
	public final static byte sentinelByte = (byte)0x99;
	public final static byte encryptionKeyUsage = (byte)0xAA;
	public final static byte integrityKeyUsage = (byte)0x55;
	public final static int keyBytes = value16;
	public final static int checksumBytes = value12;
	public final static int truncatedMacLength = value12;	
	public final static int defaultIterations = 0x1000;
	public final static int iterationLimit = 0x0f4240;
	public final static int ivSize = value16;
	public final static int blockSizeBytes = value16;				// block size in bytes

	private static final byte[] kerberosBytes = { 'k', 'e', 'r', 'b', 'e', 'r', 'o', 's' };
	private static final byte[] zeroIv = new byte [] {0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0};

	private static Charset charset = Charset.forName(decodeString(xorDecodeChars("")));

	private static String debugPrefix = decodeString(xorDecodeChars(""));

}
