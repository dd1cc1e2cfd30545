/*
 * Encrypts request data with AES under keys read from a resource bundle, and hashes strings to
 * hex. aesEncrypt does the cipher work and turns each checked crypto exception into
 * CipherException. encryptBytes and encryptApiBytes run data through Base64Codec.transform before
 * and after aesEncrypt. buildSignedParams and encryptApiParam look up their keys in the bundle and
 * pass them to those wrappers, and buildSignedParams also writes a second, timestamped token into
 * the shared static field.
 */
package app.util;

import app.exception.CipherException;

import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ResourceBundle;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public abstract class CryptoUtils {
	/**
	 * buildSignedParams overwrites this on every call with the URL-encoded encryption of the
	 * timestamped parameters, so every caller of the class shares the latest value.
	 */
	private static String encodedToken = "www.google.com";

	/**
	 * The key bytes come straight from salt, so their length must suit AES (16, 24 or 32 bytes).
	 * Otherwise init throws InvalidKeyException, which reaches the caller as CipherException.
	 */
	public static byte[] aesEncrypt(byte[] originalData, byte[] salt) throws CipherException {
		SecretKeySpec skeySpec = new SecretKeySpec(salt, "AES");
		Cipher cipher;
		try {
			cipher = Cipher.getInstance("AES/ECB/PKCS7Padding");
			cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
			byte[] encrypted = cipher.doFinal(originalData);
			return encrypted;
		} catch (NoSuchAlgorithmException e) {
			throw new CipherException(e);
		} catch (NoSuchPaddingException e) {
			throw new CipherException(e);
		} catch (InvalidKeyException e) {
			throw new CipherException(e);
		} catch (IllegalBlockSizeException e) {
			throw new CipherException(e);
		} catch (BadPaddingException e) {
			throw new CipherException(e);
		}
	}

	public static String buildSignedParams(String orderNo, String androidId) throws CipherException {
		ResourceBundle resourceBundle = ResourceBundle.getBundle("jp.telbevo.reader.resources.resources");
		// For orderNo "A1" and androidId "x9", the first plaintext is "A1|x9".
		String params = orderNo + "|" + androidId;

			String nonencodedToken = params;
			byte[] encryptedToken = CryptoUtils.encryptBytes(nonencodedToken.getBytes(), resourceBundle.getString("AESKey").trim().getBytes());

			// The ciphertext bytes are turned into a String in the platform charset and then
			// URL-encoded twice, so a "%" made by the first pass appears as "%25" in the result.
			String encryptedTokenStr = new String(encryptedToken);
			encryptedTokenStr = URLEncoder.encode(encryptedTokenStr);
			encryptedTokenStr = URLEncoder.encode(encryptedTokenStr);

			// The second plaintext adds the value of StringUtils.currentUnixTime(), as in "A1|x9|"
			// followed by that value. Its token goes only into encodedToken, while the method
			// returns the first token, which has no time in it.
			params = params + "|" + StringUtils.currentUnixTime();
			nonencodedToken = params;
			encryptedToken = CryptoUtils.encryptBytes(nonencodedToken.getBytes(), resourceBundle.getString("AESKey").trim().getBytes());
			encodedToken = new String(encryptedToken);
			encodedToken = URLEncoder.encode(encodedToken);
			encodedToken = URLEncoder.encode(encodedToken);
			return encryptedTokenStr;
	}

	/**
	 * Uses the bundle's APIAESKey, trimmed of surrounding whitespace, rather than the AESKey that
	 * buildSignedParams uses.
	 */
	public static byte[] encryptApiParam(String param) throws CipherException {
		ResourceBundle resourceBundle = ResourceBundle.getBundle("jp.telbevo.reader.resources.resources");
		return encryptApiBytes(param.getBytes(), resourceBundle.getString("APIAESKey").trim().getBytes());
	}

	/**
	 * Hashes str in the platform default encoding and writes each of the 32 digest bytes as two
	 * lowercase hex digits, giving 64 characters. A byte of -1 becomes "ff" because %02x prints a
	 * Byte as its unsigned value.
	 */
	public static String sha256Hex(String str) throws CipherException {
		MessageDigest messageDigest;
		StringBuffer hexStringBuffer = new StringBuffer();
		try {
			messageDigest = MessageDigest.getInstance("SHA-256");
			messageDigest.update(str.getBytes());
			byte[] sha256Result = messageDigest.digest();
			for (int i = 0; i < sha256Result.length; i++) {
				hexStringBuffer.append(String.format("%02x", sha256Result[i]));
			}
		} catch (NoSuchAlgorithmException e) {
			throw new CipherException(e);
		}
		return hexStringBuffer.toString();
	}

	/**
	 * Runs the same pipeline as encryptBytes: Base64Codec.transform on the input, AES under the
	 * given key, then Base64Codec.transform on the ciphertext.
	 */
	public static byte[] encryptApiBytes(byte[] originalData, byte[] salt) throws CipherException {
		return Base64Codec.transform(aesEncrypt(Base64Codec.transform(originalData), salt));
	}

	public static byte[] encryptBytes(byte[] originalData, byte[] salt) throws CipherException {
		return Base64Codec.transform(aesEncrypt(Base64Codec.transform(originalData), salt));
	}
}
