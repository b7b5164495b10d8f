/*
 * Static helper that turns Base64 AES cipher text back into a UTF-8 string. DownloadManager
 * applies it to each address when it holds a key.
 */
package util;

import android.util.Base64;

import java.nio.charset.Charset;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class EncryptUtil {
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    /**
     * AES解密: content is Base64 of AES/ECB/PKCS5Padding cipher text, key's UTF-8 bytes the AES key.
     */
    public static String AESDecrypt(String content, String key) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        // The key's UTF-8 bytes must number 16, 24 or 32, or init throws InvalidKeyException.
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(UTF_8), "AES"));
        return new String(cipher.doFinal(Base64.decode(content, Base64.DEFAULT)), UTF_8);
    }
}
