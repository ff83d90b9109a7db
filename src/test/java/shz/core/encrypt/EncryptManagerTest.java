/*
 * Tests AbstractEncryptManager through Manager, whose key-pair folder is the static dir.
 * Constructing a manager writes the files rsa and rsa.pub there, or reads them if they already
 * exist. The tests cover public- and private-key encryption between managers, key reset, signing
 * beans under a sign key, and the combined encrypt, sign and decrypt path. Failures surface as
 * PRException.
 */
package shz.core.encrypt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Objects;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import shz.core.PRException;

public class EncryptManagerTest {
    @ClassRule
    public static final TemporaryFolder TMP = new TemporaryFolder();
    /**
     * Mixed ASCII and CJK text checks that encryption round-trips non-ASCII characters.
     */
    private static final String T = "text 文本";
    private static File dir;
    private static Manager a, b;

    static class Manager extends AbstractEncryptManager {
        @Override
        protected File keyPairFile() {
            return dir;
        }
    }

    public static class Bean implements Serializable {
        private static final long serialVersionUID = 1L;
        String name, sign;
        int age;

        Bean(String name, int age, String sign) {
            this.name = name;
            this.age = age;
            this.sign = sign;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Bean)) return false;
            Bean x = (Bean) o;
            return age == x.age && Objects.equals(name, x.name) && Objects.equals(sign, x.sign);
        }

        @Override
        public int hashCode() {
            return Objects.hash(name, age, sign);
        }
    }

    private static Manager manager(File folder) {
        // dir must be set before new Manager(), because the key files already exist once the
        // constructor returns.
        dir = folder;
        return new Manager();
    }

    private static File tmp() throws IOException {
        return TMP.newFolder();
    }

    private static EncryptDetail detail(String signKey) {
        EncryptDetail d = new EncryptDetail();
        d.signKey = signKey;
        return d;
    }

    // enc holds only dec's public key; dec uses its private key
    private static void assertPair(Manager enc, Manager dec) {
        String k = dec.getPublicKey();
        // Both directions use dec's public key k: enc encrypts with k for dec's private key, and
        // enc decrypts with k what dec's private key encrypted.
        assertEquals(T, dec.decryptByPrivateKey(enc.encryptByPublicKey(T, k)));
        assertEquals(T, enc.decryptByPublicKey(dec.encryptByPrivateKey(T), k));
    }

    private static void assertInvalidSign(Runnable r) {
        // The exact message is checked, so a PRException raised for another reason fails here.
        assertEquals("无效签名", assertThrows(PRException.class, r::run).getMessage());
    }

    @BeforeClass
    public static void setUp() throws IOException {
        a = manager(tmp());
        b = manager(tmp());
    }

    @Test
    public void keyPairIsCreatedReadAndReset() throws IOException {
        File folder = tmp();
        Manager m = manager(folder);
        File pub = new File(folder, "rsa.pub");
        assertTrue(new File(folder, "rsa").isFile());
        assertTrue(pub.isFile());
        Manager read = manager(folder);
        // A second manager on the same folder reads the stored pair instead of creating a new one.
        assertEquals(m.getPublicKey(), read.getPublicKey());
        assertPair(m, read);
        assertPair(read, m);
        // Each reset must change both the public key in memory and the rsa.pub bytes, and the new
        // pair must still work with itself.
        for (int i = 0; i < 6; i++) {
            String key = m.getPublicKey();
            byte[] file = Files.readAllBytes(pub.toPath());
            m.resetKeyPair();
            assertNotEquals(key, m.getPublicKey());
            assertFalse(Arrays.equals(file, Files.readAllBytes(pub.toPath())));
            assertPair(m, m);
        }
        // the saved files hold the last pair
        read = manager(folder);
        assertEquals(m.getPublicKey(), read.getPublicKey());
        assertPair(m, read);
    }

    @Test
    public void signAndCheckSign() {
        EncryptDetail d = detail("k1");
        Bean bean = new Bean("tom", 20, "x");
        String s = a.sign(d, bean);
        // These four comparisons show that the signature ignores the sign field but covers name,
        // age and the sign key.
        assertEquals(s, a.sign(d, new Bean("tom", 20, "other")));
        assertNotEquals(s, a.sign(d, new Bean("tom", 21, "x")));
        assertNotEquals(s, a.sign(d, new Bean("tim", 20, "x")));
        assertNotEquals(s, a.sign(detail("k2"), bean));
        a.checkSign(d, s, bean);
        assertInvalidSign(() -> a.checkSign(d, a.sign(d, new Bean("tim", 20, "x")), bean));
        // signature encrypted by the other party's private key
        d.publicKey = b.getPublicKey();
        // With publicKey set to b's key, checkSign accepts a signature that b encrypted with its
        // private key.
        a.checkSign(d, b.encryptByPrivateKey(b.sign(d, bean)), bean);
        assertInvalidSign(() -> a.checkSign(d, b.encryptByPrivateKey(s + "0"), bean));
    }

    @Test
    public void encryptAndDecrypt() {
        EncryptDetail d = detail("k1");
        Bean bean = new Bean("tom", 20, null);
        String cipher = a.encrypt(d, bean);
        String s = a.sign(d, bean);
        Bean back = a.decrypt(d, s, cipher);
        assertEquals(bean, back);
        assertInvalidSign(() -> a.decrypt(d, s + "0", cipher));
        // signature valid for k2, so only the decryption can fail
        EncryptDetail d2 = detail("k2");
        // Unlike assertInvalidSign, only the exception type is checked here, not its message.
        assertThrows(PRException.class, () -> a.decrypt(d2, a.sign(d2, bean), cipher));
    }
}
