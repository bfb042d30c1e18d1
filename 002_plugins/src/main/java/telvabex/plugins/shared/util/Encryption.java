package telvabex.plugins.shared.util;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.RSAPublicKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * RSA encryption of the login password, and reversible obfuscation of secrets stored in service
 * params.
 */
public class Encryption {

	/**
	 * Values written by simpleEncrypt start with this marker, followed by
	 * Base64(12-byte IV + AES/GCM cipher text and tag).
	 */
	private static final String SIMPLE_MARKER = "enc1:";

	// Built-in key: this hides stored secrets from casual reading, it does not protect them.
	private static final SecretKeySpec SIMPLE_KEY = new SecretKeySpec(
			"tvx-plugin-key-1".getBytes(StandardCharsets.US_ASCII), "AES");

	private static final int IV_LENGTH = 12;
	private static final int TAG_BITS = 128;
	private static final SecureRandom random = new SecureRandom();

	/**
	 * A public key sent by the server packed as "modulus:exponent", both decimal numbers.
	 */
	public static final class RSAPublicKey {
		private final PublicKey key;

		/**
		 * Throws IllegalArgumentException when the text is not a packed key.
		 */
		public RSAPublicKey(String packedKey) {
			String[] parts = packedKey == null ? new String[0] : packedKey.trim().split(":");
			if (parts.length != 2)
				throw new IllegalArgumentException("RSA key must be 'modulus:exponent'");
			try {
				RSAPublicKeySpec spec = new RSAPublicKeySpec(new BigInteger(parts[0].trim()), new BigInteger(parts[1].trim()));
				key = KeyFactory.getInstance("RSA").generatePublic(spec);
			} catch (NumberFormatException | GeneralSecurityException ex) {
				throw new IllegalArgumentException("Invalid RSA key: " + ex.getMessage(), ex);
			}
		}
	}

	/**
	 * RSA/ECB/PKCS1Padding over the UTF-8 bytes, as Base64 text. Null or empty text gives "".
	 */
	public static String rsaEncrypt(String plainText, RSAPublicKey key) throws GeneralSecurityException {
		if (plainText == null || plainText.isEmpty())
			return "";
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.ENCRYPT_MODE, key.key);
		return Base64.getEncoder().encodeToString(cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8)));
	}

	/**
	 * The output carries everything simpleDecrypt needs, so paramName is not part of it. Null
	 * gives null.
	 */
	public static String simpleEncrypt(String value, String paramName) {
		if (value == null)
			return null;
		try {
			byte[] iv = new byte[IV_LENGTH];
			random.nextBytes(iv);
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, SIMPLE_KEY, new GCMParameterSpec(TAG_BITS, iv));
			byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
			byte[] packed = ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted).array();
			return SIMPLE_MARKER + Base64.getEncoder().encodeToString(packed);
		} catch (GeneralSecurityException ex) {
			throw new IllegalStateException("AES/GCM not available", ex);
		}
	}

	/**
	 * Reverses simpleEncrypt. Throws IllegalArgumentException for a value that simpleEncrypt did
	 * not produce (e.g. a plain value stored before encryption). Null gives null.
	 */
	public static String simpleDecrypt(String value) {
		if (value == null)
			return null;
		if (!value.startsWith(SIMPLE_MARKER))
			throw new IllegalArgumentException("Value is not encrypted");
		byte[] packed = Base64.getDecoder().decode(value.substring(SIMPLE_MARKER.length()));
		if (packed.length < IV_LENGTH)
			throw new IllegalArgumentException("Encrypted value is too short");
		try {
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, SIMPLE_KEY, new GCMParameterSpec(TAG_BITS, packed, 0, IV_LENGTH));
			return new String(cipher.doFinal(packed, IV_LENGTH, packed.length - IV_LENGTH), StandardCharsets.UTF_8);
		} catch (GeneralSecurityException ex) {
			throw new IllegalArgumentException("Value cannot be decrypted", ex);
		}
	}
}
