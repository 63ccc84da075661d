/*
 * Loads an RSA public key and encrypts byte arrays of any length with it by splitting them into
 * PKCS#1 v1.5 blocks. Callers load the key, build a cipher with createCipherRSA, then pass that
 * cipher to cryptRsa. Failures of the first two steps are wrapped in the checked KeyIoException
 * and CipherCreateException.
 */
package com.midavel.android.crypto;

import org.apache.commons.io.IOUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.ShortBufferException;

/**
 * RSA helpers for encrypting log records with a bundled public key.
 */
public class CryptoUtils {
	private static final String RSA_TRANSFORMATION = "RSA/ECB/PKCS1Padding";
	/**
	 * PKCS#1 v1.5 padding takes 11 bytes of every RSA block.
	 */
	private static final int PKCS1_PADDING_LENGTH = 11;

	public enum CipherMode {
		/**
		 * Only encryption is offered; opmode is the matching javax.crypto.Cipher constant.
		 */
		ENCRYPT(Cipher.ENCRYPT_MODE);

		private final int opmode;

		CipherMode(int opmode) {
			this.opmode = opmode;
		}
	}

	public static class KeyIoException extends Exception {
		public KeyIoException(Throwable cause) {
			super(cause);
		}
	}

	public static class CipherCreateException extends Exception {
		public CipherCreateException(Throwable cause) {
			super(cause);
		}
	}

	/**
	 * Reads an RSA public key stored as DER-encoded X.509 SubjectPublicKeyInfo. The stream is
	 * closed.
	 */
	public static PublicKey loadRsaPublicKey(InputStream is) throws KeyIoException {
		try {
			byte[] encoded = IOUtils.toByteArray(is);
			return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(encoded));
		} catch (IOException | GeneralSecurityException e) {
			throw new KeyIoException(e);
		} finally {
			// The stream is closed on success and on failure alike.
			IOUtils.closeQuietly(is);
		}
	}

	public static Cipher createCipherRSA(CipherMode mode, Key key) throws CipherCreateException {
		try {
			Cipher cipher = Cipher.getInstance(RSA_TRANSFORMATION);
			cipher.init(mode.opmode, key);
			return cipher;
		} catch (GeneralSecurityException e) {
			throw new CipherCreateException(e);
		}
	}

	/**
	 * Encrypts data of any length with a cipher made by createCipherRSA: the data is cut into
	 * pieces that fit one RSA block each (key size in bytes minus the padding), and the encrypted
	 * blocks are joined. For example, 300 bytes under a 2048-bit key give two 256-byte blocks.
	 */
	public static byte[] cryptRsa(Cipher cipher, byte[] data)
			throws IOException, BadPaddingException, IllegalBlockSizeException, ShortBufferException {
		// For RSA the output size is the modulus length in bytes whatever the input, so 0 is
		// enough: it gives 256 for a 2048-bit key.
		final int blockSize = cipher.getOutputSize(0);
		// With a 2048-bit key, each chunk carries at most 245 bytes.
		final int chunkSize = blockSize - PKCS1_PADDING_LENGTH;
		ByteArrayOutputStream result = new ByteArrayOutputStream();
		byte[] block = new byte[blockSize];
		// Empty data skips the loop and gives an empty array. The last chunk may be shorter; for
		// example, 300 bytes are split as 245 and 55.
		for (int offset = 0; offset < data.length; offset += chunkSize) {
			int length = Math.min(chunkSize, data.length - offset);
			// Each doFinal encrypts one chunk into its own block and resets the cipher for the
			// next chunk.
			int written = cipher.doFinal(data, offset, length, block, 0);
			result.write(block, 0, written);
		}
		return result.toByteArray();
	}
}
