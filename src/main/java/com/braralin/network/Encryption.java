/*
 * Encrypts and decrypts text with AES in ECB mode with PKCS5 padding through the standard Cipher
 * API. generateKey turns a password string into the key. encryptMsg turns UTF-8 text into cipher
 * bytes, and decryptMsg reverses it when given the same key.
 */
package com.braralin.network;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class Encryption {

    public static String decryptMsg(byte[] cipherText, SecretKey secret) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // A fresh Cipher is built on each call, so the methods share no state and can be called
        // from any thread.
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, secret);
        String decryptString = new String(cipher.doFinal(cipherText), "UTF-8");
        return decryptString;
    }

    public static byte[] encryptMsg(String message, SecretKey secret)
            throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Cipher cipher = null;


        cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, secret);

        // The result is raw binary cipher bytes rather than text; PKCS5 padding rounds it up to a
        // multiple of 16 bytes, so a 5-byte message gives 16 bytes.
        byte[] cipherString =  cipher.doFinal(message.getBytes("UTF-8"));

        return  cipherString;

    }
    public static SecretKey generateKey(String temppwd) {
        // The key bytes are the string's bytes in the platform default charset, with no hashing or
        // padding. AES accepts the key only if they come to 16, 24 or 32 bytes; any other length
        // fails at Cipher.init with InvalidKeyException.
        return new SecretKeySpec(temppwd.getBytes(), "AES");
    }
}
