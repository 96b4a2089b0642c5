/*
 * Static AES helpers for the billing code: random salts, IVs and 256-bit keys, password-based key
 * derivation, and AES/CBC/PKCS5 encryption with either a derived key or a raw key. The int
 * fallback value picks the derivation algorithm. A caller chooses it with detectPbeSupport when
 * encrypting, and must store it and pass the same value back when decrypting, because each
 * algorithm derives a different key from the same password and salt.
 */
package com.nordatia;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public abstract class AesCrypto {
    
    /**
     * Returns 1 when this runtime offers the SHA-1 256-bit AES PBE factory and 2 otherwise, which
     * makes deriveKey use the MD5 variant; 0 is never returned here.
     */
    public static int detectPbeSupport() {
        int useFallback = 2;
        try {
            SecretKeyFactory.getInstance("PBEWithSHA1And256BitAES-CBC-BC");
            useFallback = 1;
        } catch(Exception e) {
            // ignore
        }
        
        return useFallback;
    }
    
    private static byte[] randomBytes(int size) throws NoSuchAlgorithmException {
        SecureRandom rand = SecureRandom.getInstance("SHA1PRNG");
        byte[] b = new byte[size];
        rand.nextBytes(b);
        return b;
    }
    
    /**
     * Modes 1 and 2 are Cipher.ENCRYPT_MODE and DECRYPT_MODE; any failure, such as bad padding
     * from a wrong key, is rethrown as one generic Exception that keeps the cause.
     */
    private static byte[] crypt(int mode, byte[] key, byte[] iv, byte[] data) throws Exception {
        try {
            SecretKeySpec aesKey = new SecretKeySpec(key, "AES");
            IvParameterSpec iv2 = new IvParameterSpec(iv);
            Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
            aes.init(mode, aesKey, iv2);
            return aes.doFinal(data);
        } catch(Exception e) {
            throw new Exception("An error occurred during the encryption process", e);
        }
    }
    
    private static byte[] deriveKey(String password, byte[] salt, int fallback)
            throws NoSuchAlgorithmException, InvalidKeySpecException {
        // Fallback 0 selects PBKDF2, 1 the SHA-1 PBE factory, and any other value the MD5 one;
        // every derivation uses 500 iterations and asks for 256 key bits.
        String algo = fallback == 0? "PBKDF2WithHmacSHA1": fallback == 1?
                "PBEWithSHA1And256BitAES-CBC-BC": "PBEWithMD5And128BitAES-CBC-OpenSSL";
        SecretKeyFactory factory = SecretKeyFactory.getInstance(algo);
        KeySpec spec = new PBEKeySpec(password.toCharArray(), salt, 500, 256);
        return factory.generateSecret(spec).getEncoded();
    }
    
    public static byte[] encryptWithPassword(String password, byte[] salt, byte[] iv, byte[] data, int fallback)
            throws Exception {
        byte[] derivedKey = deriveKey(password, salt, fallback);
        return crypt(1, derivedKey, iv, data);
    }
    
    /**
     * Returns null instead of throwing when key, iv or data is null.
     */
    public static byte[] encryptWithKey(byte[] key, byte[] iv, byte[] data) throws Exception {
        if(key == null || data == null || iv == null) return null;
        
        return crypt(1, key, iv, data);
    }
    
    public static byte[] generateAesKey() throws NoSuchAlgorithmException {
        KeyGenerator kgen = KeyGenerator.getInstance("AES");
        kgen.init(256);
        SecretKey key = kgen.generateKey();
        return key.getEncoded();
    }
    
    public static byte[] decryptWithPassword(String password, byte[] salt, byte[] iv, byte[] data, int fallback)
            throws Exception {
        byte[] derivedKey = deriveKey(password, salt, fallback);
        return crypt(2, derivedKey, iv, data);
    }
    
    public static byte[] decryptWithKey(byte[] key, byte[] iv, byte[] data) throws Exception {
        if(key == null || data == null || iv == null) return null;
        
        return crypt(2, key, iv, data);
    }
    
    public static byte[] randomIv() throws NoSuchAlgorithmException {
        // 16 bytes, one AES block, the IV length CBC requires.
        return randomBytes(128 / 8);
    }
    
    public static byte[] randomSalt() throws NoSuchAlgorithmException {
        return randomBytes(64 / 8);
    }
    
}
