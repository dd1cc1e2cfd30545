/*
 * Turns an API token string back into its plain token. The input goes through Base64Codec.decode,
 * then AES decryption with a key read from the resources bundle, then Base64Codec.decode again.
 * The result is cut at the first "|". Each crypto failure is wrapped in ApiException, which
 * decryptApiToken logs and rethrows.
 */
package app.util;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ResourceBundle;

import app.exception.ApiException;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public abstract class AesCrypto {

    public static byte[] decryptBase64(byte[] data, byte[] key) throws ApiException {
        byte[] decoded = Base64Codec.decode(data);
        decoded = decryptAes(decoded, key);
        decoded = Base64Codec.decode(decoded);
        return decoded;
    }

    /**
     * The key length picks the AES variant when the cipher is initialized: 16, 24 or 32 bytes. Any
     * other length fails in cipher.init with InvalidKeyException, which comes out as ApiException
     * like every other cipher failure.
     */
    public static byte[] decryptAes(byte[] data, byte[] secretKey) throws ApiException {
        SecretKeySpec keySpecification = new SecretKeySpec(secretKey, "AES");
        byte[] decryptedData;
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS7Padding");
            cipher.init(Cipher.DECRYPT_MODE, keySpecification);
            decryptedData = cipher.doFinal(data);
        } catch (NoSuchAlgorithmException e) {
            throw new ApiException(e);
        } catch (NoSuchPaddingException e) {
            throw new ApiException(e);
        } catch (InvalidKeyException e) {
            throw new ApiException(e);
        } catch (IllegalBlockSizeException e) {
            throw new ApiException(e);
        } catch (BadPaddingException e) {
            throw new ApiException(e);
        }
        return decryptedData;
    }

    public static String decryptApiToken(String apiToken) throws ApiException {
        String token;
        // The key comes from the bundle entry APIAESKey and is trimmed before getBytes, so
        // whitespace around the resource value is not part of the key.
        ResourceBundle resources = ResourceBundle.getBundle("jp.telbevo.reader.resources.resources");
        try {
            byte[] temp = AesCrypto.decryptBase64(apiToken.getBytes(), resources.getString("APIAESKey").trim().getBytes());
            String shelfIdAndToken = (temp != null) ? new String(temp) : null;

            // デリミタを取り除いてトークンだけ取り出す
            int idx = (shelfIdAndToken != null) ? shelfIdAndToken.indexOf("|") : -1;
            // Example: the decrypted text "abc|123" gives "abc". Text with no "|" gives null, and
            // "|abc" gives an empty string.
            if (-1 != idx) {
                token = shelfIdAndToken.substring(0, idx);
            } else {
                token = null;
            }
            return token;
        } catch (ApiException e) {
            LogUtil2.logExceptionDetail(e);
            throw e;
        }
    }
}
