/*
 * AES with a 128-bit key derived once in the constructor from the detail's sign key. encrypt and
 * decrypt both go through the static doFinal. RsaEncipher also uses doFinal with RSA keys, and it
 * turns GeneralSecurityException into PRException.
 */
package shz.core.encrypt;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import shz.core.Coder;
import shz.core.PRException;

/**
 * AES 对称加密, 密钥为 {@link EncryptDetail#signKey} 的 SHA-256 的前16字节
 */
public class Encipher {
    private final Key key;

    public Encipher(EncryptDetail encryptDetail) {
        // SHA-256 yields 32 bytes and copyOf keeps the first 16, giving an AES-128 key. A null
        // signKey throws NullPointerException here.
        this.key = new SecretKeySpec(Arrays.copyOf(Coder.hash(encryptDetail.signKey.getBytes(StandardCharsets.UTF_8), "SHA-256"), 16), "AES");
    }

    public byte[] encrypt(byte[] data) {
        return doFinal("AES", Cipher.ENCRYPT_MODE, key, data);
    }

    public byte[] decrypt(byte[] data) {
        return doFinal("AES", Cipher.DECRYPT_MODE, key, data);
    }

    static byte[] doFinal(String transformation, int mode, Key key, byte[] data) {
        try {
            // A new Cipher is made on every call, so no cipher state is shared between calls or
            // threads. The bare "AES" name uses the provider's default mode and padding.
            final Cipher cipher = Cipher.getInstance(transformation);
            cipher.init(mode, key);
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw PRException.of(e);
        }
    }
}
