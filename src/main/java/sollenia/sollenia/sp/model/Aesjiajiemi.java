/*
 * Encrypts and decrypts strings with AES in CBC mode with PKCS5 padding, using a key and IV built
 * from the fixed constants below, so text encrypted here decrypts only with those same two
 * constants. encrypt turns UTF-8 plaintext into single-line Base64, and decrypt undoes both steps
 * in reverse order. Each call builds a fresh Cipher, so calls share no state. Failures are logged
 * with a distinct suffix and rethrown.
 */
package sollenia.sollenia.sp.model;

import android.util.Base64;
import android.util.Log;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES加密解密工具类
 */
public class Aesjiajiemi {
    /**
     * Both methods must use this same transformation; changing the mode or padding makes existing
     * ciphertext unreadable.
     */
    private static final String ALGORITHM = "AES/CBC/PKCS5Padding";
    
    /**
     * Its UTF-8 bytes become the AES key, so their length must be a valid AES key size or init
     * throws.
     */
    private static final String KEY = "KEY_PLACEHOLDER_";

    /**
     * Its UTF-8 bytes become the CBC IV, which must be exactly one 16-byte AES block.
     */
    private static final String IV = "IV_PLACEHOLDER__";

    /**
     * 加密数据
     *
     * @param value 明文字符串
     * @return Base64编码的密文字符串
     * @throws Exception 加密异常
     */
    public static String encrypt(String value) throws Exception {
        try {
            Cipher cipher = Cipher.getInstance(ALGORITHM);
            
            SecretKeySpec keySpec = new SecretKeySpec(
                    KEY.getBytes("UTF-8"), 
                    "AES"
            );
            
            IvParameterSpec ivSpec = new IvParameterSpec(
                    IV.getBytes("UTF-8")
            );
            
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
            
            byte[] encryptedBytes = cipher.doFinal(
                    value.getBytes("UTF-8")
            );
            
            // NO_WRAP keeps the output on one line; decrypt decodes with the same flag.
            return Base64.encodeToString(encryptedBytes, Base64.NO_WRAP);
        } catch (Exception e) {
            Log.e("AESUtil", "加密错误: " + e.getMessage() + "  -012");
            // Rethrowing after logging keeps the original exception type for the caller.
            throw e;
        }
    }

    /**
     * 解密数据
     *
     * @param encryptedString Base64编码的密文字符串
     * @return 解密后的明文字符串
     * @throws Exception 解密异常
     */
    public static String decrypt(String encryptedString) throws Exception {
        try {
            Cipher cipher = Cipher.getInstance(ALGORITHM);
            
            SecretKeySpec keySpec = new SecretKeySpec(
                    KEY.getBytes("UTF-8"), 
                    "AES"
            );
            
            IvParameterSpec ivSpec = new IvParameterSpec(
                    IV.getBytes("UTF-8")
            );
            
            cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
            
            // Text that is not valid Base64 throws IllegalArgumentException here, which is logged
            // and rethrown like cipher errors.
            byte[] encryptedBytes = Base64.decode(
                    encryptedString, 
                    Base64.NO_WRAP
            );
            
            // A wrong key or IV, or altered data, typically fails here with a padding exception.
            byte[] decryptedBytes = cipher.doFinal(encryptedBytes);
            
            return new String(decryptedBytes, "UTF-8");
        } catch (Exception e) {
            Log.e("AESUtil", "解密错误: " + e.getMessage() + "  -013");
            throw e;
        }
    }

}
