/*
 * Static helpers for the app: a timestamp string, the app's private preferences file, AES
 * encryption and decryption of strings to and from Base64 text, and readable file sizes. encrypt
 * and decrypt each rebuild the same key through genKey. Both return null instead of throwing when
 * any step fails.
 */
package com.telnodex.pdfreader.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.SecretKeySpec;

public class AIUtil {

    private static final String AIBOOK_SHAREPREFERENCES = "AIBook_data";
    private static final String AIBOOK_AES_KEY = "YOUR_AES_KEY";

    /**
     * Formats the current local time as fourteen digits, year through second, with no separators.
     */
    public static String getCreateTime(){
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        return dateFormat.format(new Date());
    }

    public static SharedPreferences getAIBookSharedPreferences(Context context){
        return context.getSharedPreferences(AIBOOK_SHAREPREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Wraps the UTF-8 bytes of the key constant as an AES key. It returns null if encoding,
     * algorithm lookup or key conversion fails, and the caller's cipher init then throws inside
     * its own catch.
     */
    public static SecretKey genKey() {

        try {
            byte[] key = AIBOOK_AES_KEY.getBytes("UTF-8");
            SecretKeySpec sks = new SecretKeySpec(key, "AES");
            SecretKeyFactory sf = SecretKeyFactory.getInstance("AES");
            SecretKey sk = sf.generateSecret(sks);
            return sk;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
        }

        return null;
    }

    public static String encrypt(String content) {

        SecretKey skey = genKey();
        String encode = null;
        try {
            // Plain "AES" takes the provider's default mode and padding, so decrypt must ask for
            // the same string for the two sides to match.
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.ENCRYPT_MODE, skey);
            byte[] ciphertext = cipher.doFinal(content.getBytes("UTF-8"));
            encode = Base64.encodeToString(ciphertext, Base64.DEFAULT);
            Log.i("ENCRYPT", "encrypt: " + encode);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return encode;
    }

    public static String decrypt(String content) {
        SecretKey skey = genKey();
        byte[] decrypted = null;
        String sourceStr = null;
        try {
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.DECRYPT_MODE, skey);
            // Input is the Base64 text produced by encrypt()
            decrypted = cipher.doFinal(Base64.decode(content, Base64.DEFAULT));

            sourceStr = new String(decrypted, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sourceStr;
    }

    /**
     * Example: 1536 bytes gives 1.5 KB, which is under 1 MB, so the result is "1.5 Kb"; 3145728
     * bytes gives 3 MB, so "3 Mb". The pattern keeps up to three decimals and drops trailing
     * zeros.
     */
    public static String convertFileSize(long fileSize) {

        DecimalFormat decimalFormat = new DecimalFormat("###.###");
        double kiloByte = fileSize / 1024.0;

        double megaByte = kiloByte / 1024;
        if (megaByte < 1) return decimalFormat.format(kiloByte) + " Kb";

        return decimalFormat.format(megaByte) + " Mb";
    }
}
