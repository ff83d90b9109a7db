package shz.core.encrypt;

/**
 * 交换中一方的加密信息
 */
public class EncryptDetail {
    /** 签名(HMAC)密钥, 也用于派生对称加密密钥 */
    public String signKey;
    /** 该方的RSA公钥(Base64), 为空时其签名为明文 */
    public String publicKey;
}
