/*
 * Keeps an RSA key pair as Base64 text in the files rsa and rsa.pub under a directory, and builds
 * signing, symmetric encryption and RSA helpers on it. The constructor loads both keys or, if
 * either is missing or blank, generates and writes a new pair. sign computes an HMAC-SHA256 over
 * an object's field values; encrypt serializes and encrypts an object, and decrypt reverses that
 * and then checks the signature, first RSA-decrypting it with the sender's public key when one is
 * given. Subclasses can replace the key directory, Base64 coding, charset, serialization and the
 * Encipher.
 */
package shz.core.encrypt;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.text.Collator;
import java.util.Base64;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;

import shz.core.Coder;
import shz.core.FileHelp;
import shz.core.Help;
import shz.core.NullHelp;
import shz.core.PRException;
import shz.core.PropHelp;
import shz.core.RegexHelp;
import shz.core.Serializer;
import shz.core.ToList;
import shz.core.msg.ClientFailureMsg;
import shz.core.msg.ServerFailureMsg;

/**
 * keyPairFile is filled from keyPairFile() while this constructor runs, before any subclass field
 * is initialized, so an override must not rely on its own fields; returning null leaves the three
 * RSA fields null.
 */
public abstract class AbstractEncryptManager implements EncryptManager {
    /** 放RSA密钥对的目录 */
    protected final File keyPairFile = keyPairFile();
    protected final RsaEncipher rsaEncipher;
    /** RSA私钥 */
    protected byte[] privateKey;
    /** RSA公钥 */
    protected final byte[] publicKey;

    protected AbstractEncryptManager() {
        if (keyPairFile == null) {
            this.rsaEncipher = null;
            this.publicKey = null;
            this.privateKey = null;
        } else {
            if (!keyPairFile.exists() && !keyPairFile.mkdirs())
                throw PRException.of(ServerFailureMsg.fail("创建RSA密钥目录:%s失败", keyPairFile.getAbsolutePath()));

            this.rsaEncipher = RsaEncipher.getInstance();
            // 私钥
            File keyFile = new File(keyPairFile, "rsa");
            String privateKey = null;
            if (keyFile.exists() && keyFile.isFile()) {
                // All whitespace is stripped so line breaks in the file do not reach the Base64
                // decoder.
                privateKey = RegexHelp.strip(FileHelp.readString(keyFile), "\\s+");
            }

            // 公钥
            String publicKey = null;
            // The public key is read only when a private key was found, so a missing private key
            // also forces regeneration below, and both files are then rewritten.
            if (NullHelp.nonBlank(privateKey)) {
                keyFile = new File(keyPairFile, "rsa.pub");
                if (keyFile.exists() && keyFile.isFile()) {
                    publicKey = RegexHelp.strip(FileHelp.readString(keyFile), "\\s+");
                }
            }
            if (NullHelp.isBlank(publicKey)) {
                // 重新生成密钥对
                rsaEncipher.initKeyPair();
                this.privateKey = rsaEncipher.getKeyPair().getPrivate().getEncoded();
                this.publicKey = rsaEncipher.getKeyPair().getPublic().getEncoded();
                saveKeyPair(encodeBytes(this.privateKey), encodeBytes(this.publicKey));
            } else {
                // Base64.Decoder.decode throws IllegalArgumentException if either file holds text
                // that is not valid Base64.
                this.privateKey = decodeString(privateKey);
                this.publicKey = decodeString(publicKey);
            }
        }
    }

    /** 放RSA密钥对的目录 */
    protected File keyPairFile() {
        // The default directory is two levels above the location FileHelp.fromCls returns for the
        // runtime class.
        return FileHelp.fromCls(getClass()).getParentFile().getParentFile();
    }

    private void saveKeyPair(String privateKey, String publicKey) {
        FileHelp.writeChars(new File(keyPairFile, "rsa"), privateKey.toCharArray());
        FileHelp.writeChars(new File(keyPairFile, "rsa.pub"), publicKey.toCharArray());
    }

    protected String encodeBytes(byte[] srcs) {
        return Base64.getEncoder().encodeToString(srcs);
    }

    protected byte[] decodeString(String src) {
        return Base64.getDecoder().decode(src);
    }

    /** 初始化项目密钥对 */
    public final void resetKeyPair() {
        rsaEncipher.initKeyPair();
        privateKey = rsaEncipher.getKeyPair().getPrivate().getEncoded();
        // publicKey is final, so the new key is copied into the existing array; exactly the old
        // length is copied, and a new encoded key shorter than that makes arraycopy throw
        // IndexOutOfBoundsException.
        System.arraycopy(rsaEncipher.getKeyPair().getPublic().getEncoded(), 0, publicKey, 0, publicKey.length);
        saveKeyPair(encodeBytes(this.privateKey), encodeBytes(this.publicKey));
    }

    public final String getPublicKey() {
        return encodeBytes(publicKey);
    }

    @Override
    public String sign(EncryptDetail encryptDetail, Object anyObject) {
        // Field values, not names, are joined in key order, then signKey is appended and also used
        // as the HMAC key: for fields a=1, b=2, sign=x and signKey k, the signed text is 1,2k.
        Map<String, String> map = PropHelp.fieldValueMap(anyObject);
        // 签名字段本身不参与签名
        map.remove("sign");
        // 按字段名排序
        TreeSet<String> sortedSet = new TreeSet<>(Collator.getInstance(Locale.CHINA));
        // Keys that the collator treats as equal collapse into one entry of the TreeSet.
        sortedSet.addAll(map.keySet());
        String sortedToStr = String.join(",", ToList.explicitCollect(sortedSet.stream().map(map::get), sortedSet.size())) + encryptDetail.signKey;
        return Coder.hmacSha256(stringToBytes(sortedToStr), stringToBytes(encryptDetail.signKey));
    }

    /**
     * 字符串转为字节数组.<br>
     * 默认: {@code str.getBytes(StandardCharsets.UTF_8)}
     */
    protected byte[] stringToBytes(String str) {
        return str.getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public final void checkSign(EncryptDetail encryptDetail, String signature, Object anyObject) {
        // When the detail carries a public key, the signature arrives RSA-encrypted with the
        // sender's private key and is decrypted here before the comparison.
        if (NullHelp.nonBlank(encryptDetail.publicKey))
            signature = decryptByPublicKey(signature, encryptDetail.publicKey);
        // The expected value is recomputed from anyObject, so the object must hold the same field
        // values the sender signed.
        ClientFailureMsg.requireNon(Help.nonEquals(sign(encryptDetail, anyObject), signature), "无效签名");
    }

    @Override
    public final String encrypt(EncryptDetail encryptDetail, Object obj) {
        return encodeBytes(getEncipher(encryptDetail).encrypt(serialize(obj)));
    }

    @Override
    public final <T> T decrypt(EncryptDetail encryptDetail, String signature, String cipherText) {
        // The object is fully deserialized before its signature is checked, and is returned only
        // once checkSign completes.
        T obj = deserialize(getEncipher(encryptDetail).decrypt(decodeString(cipherText)));
        checkSign(encryptDetail, signature, obj);
        return obj;
    }

    protected Encipher getEncipher(EncryptDetail encryptDetail) {
        // A new Encipher is built from the detail on every call.
        return new Encipher(encryptDetail);
    }

    protected byte[] serialize(Object obj) {
        return Serializer.serialize(obj);
    }

    protected <T> T deserialize(byte[] bytes) {
        return Serializer.deserialize(bytes);
    }

    @Override
    public final String encryptByPublicKey(String src, String publicKey) {
        return encodeBytes(rsaEncipher.encryptByPublicKey(stringToBytes(src), decodeString(publicKey)));
    }

    @Override
    public final String decryptByPrivateKey(String src) {
        // Pairs with encryptByPublicKey on the sender side: the input is Base64-decoded and the
        // decrypted bytes are read as text through bytesToString.
        return bytesToString(rsaEncipher.decryptByPrivateKey(decodeString(src), privateKey));
    }

    @Override
    public final String encryptByPrivateKey(String src) {
        return encodeBytes(rsaEncipher.encryptByPrivateKey(stringToBytes(src), privateKey));
    }

    @Override
    public final String decryptByPublicKey(String src, String publicKey) {
        return bytesToString(rsaEncipher.decryptByPublicKey(decodeString(src), decodeString(publicKey)));
    }

    /**
     * 字节数组转为字符串.<br>
     * 默认: {@code new String(bytes, StandardCharsets.UTF_8)}
     */
    protected String bytesToString(byte[] bytes) {
        // An override should stay the inverse of stringToBytes, since RSA decryption results are
        // turned back into text here.
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
