/*
 * RSA operations on raw key bytes. Each call decodes a public key from X.509 bytes or a private
 * key from PKCS#8 bytes, then runs one Cipher pass through Encipher.doFinal. An instance can
 * generate and hold a key pair, but the four crypto methods take their key as an argument and
 * never read keyPair. getInstance returns a new object on every call.
 */
package shz.core.encrypt;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

import shz.core.PRException;

/**
 * RSA 加密, 公钥为 X.509 编码, 私钥为 PKCS#8 编码
 */
public final class RsaEncipher {
    /**
     * Null until initKeyPair runs; each later call replaces it with a new pair.
     */
    private KeyPair keyPair;

    private RsaEncipher() {
    }

    public static RsaEncipher getInstance() {
        return new RsaEncipher();
    }

    /** 生成新的2048位密钥对 */
    public void initKeyPair() {
        try {
            final KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            // With a 2048-bit key the modulus is 256 bytes, and one RSA pass can only take input
            // shorter than that. Under PKCS#1 v1.5 padding the limit is 245 bytes (256 - 11).
            generator.initialize(2048);
            keyPair = generator.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw PRException.of(e);
        }
    }

    public KeyPair getKeyPair() {
        return keyPair;
    }

    public byte[] encryptByPublicKey(byte[] data, byte[] encodedKey) {
        return Encipher.doFinal("RSA", Cipher.ENCRYPT_MODE, publicKey(encodedKey), data);
    }

    public byte[] decryptByPrivateKey(byte[] data, byte[] encodedKey) {
        return Encipher.doFinal("RSA", Cipher.DECRYPT_MODE, privateKey(encodedKey), data);
    }

    public byte[] encryptByPrivateKey(byte[] data, byte[] encodedKey) {
        // Pairs with decryptByPublicKey on the other side. The key bytes must be PKCS#8, such as
        // what keyPair.getPrivate().getEncoded() returns.
        return Encipher.doFinal("RSA", Cipher.ENCRYPT_MODE, privateKey(encodedKey), data);
    }

    public byte[] decryptByPublicKey(byte[] data, byte[] encodedKey) {
        return Encipher.doFinal("RSA", Cipher.DECRYPT_MODE, publicKey(encodedKey), data);
    }

    private static PublicKey publicKey(byte[] encodedKey) {
        try {
            // The bytes from keyPair.getPublic().getEncoded() are X.509 and decode here. Malformed
            // bytes raise InvalidKeySpecException, which is wrapped as PRException.
            return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(encodedKey));
        } catch (GeneralSecurityException e) {
            throw PRException.of(e);
        }
    }

    private static PrivateKey privateKey(byte[] encodedKey) {
        try {
            return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(encodedKey));
        } catch (GeneralSecurityException e) {
            throw PRException.of(e);
        }
    }
}
