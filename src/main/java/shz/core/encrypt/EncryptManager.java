package shz.core.encrypt;

/**
 * 加密管理: 签名, 对称加密及RSA加密
 */
public interface EncryptManager {
    /** 对象的签名 */
    String sign(EncryptDetail encryptDetail, Object anyObject);

    /** 校验签名, 无效时抛出异常 */
    void checkSign(EncryptDetail encryptDetail, String signature, Object anyObject);

    /** 加密对象 */
    String encrypt(EncryptDetail encryptDetail, Object obj);

    /** 解密对象并校验签名 */
    <T> T decrypt(EncryptDetail encryptDetail, String signature, String cipherText);

    /** 用对方的公钥加密 */
    String encryptByPublicKey(String src, String publicKey);

    /** 用本方的私钥解密 */
    String decryptByPrivateKey(String src);

    /** 用本方的私钥加密 */
    String encryptByPrivateKey(String src);

    /** 用对方的公钥解密 */
    String decryptByPublicKey(String src, String publicKey);
}
