/*
 * Unit tests for Coder: digests and HMACs are checked against fixed lowercase hex strings, and
 * stream and file inputs against the byte-array result. Further tests cover hex round trips and
 * rejection of bad input, unicode escaping round trips, and URL form encoding.
 */
package shz.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CoderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    @Test
    public void hashes() throws Exception {
        // Digest methods return lowercase hex; HMAC methods take the message first and the key
        // second.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Coder.md5(bytes("abc")));
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", Coder.sha256(bytes("abc")));
        byte[] fox = bytes("The quick brown fox jumps over the lazy dog");
        assertEquals("de7c9b85b8b78aa6bc8a7a36f70a90701c9db4d9", Coder.hmacSha1(fox, bytes("key")));
        assertEquals("f7bc83f430538424b13298e6aa6fb143ef4d59a14946175997479dbc2d1a3cd8", Coder.hmacSha256(fox, bytes("key")));
        // 超过一个读取缓冲(1024字节)的输入流
        byte[] big = new byte[3000];
        // The cast wraps every 256 values, giving varied content across the 3000 bytes.
        for (int i = 0; i < big.length; i++) big[i] = (byte) i;
        // 3000 bytes are two full 1024-byte reads plus 952, so a partial last read is covered.
        assertEquals(Coder.md5(big), Coder.md5(new ByteArrayInputStream(big)));
        File file = tmp.newFile();
        Files.write(file.toPath(), big);
        assertEquals(Coder.md5(big), Coder.md5(file));
        // hash returns raw bytes for a named algorithm, so the results are compared array to
        // array.
        assertArrayEquals(Coder.hash(big, "SHA-256"), Coder.hash(file, "SHA-256"));
    }

    @Test
    public void hex() {
        byte[] all = {0, 1, 15, 16, 127, -128, -1};
        // Two lowercase digits per byte with leading zeros kept, and negative bytes as their
        // unsigned value: -128 is 80 and -1 is ff.
        assertEquals("00010f107f80ff", Coder.hexEncode(all));
        // Decoding accepts mixed case.
        assertArrayEquals(all, Coder.hexDecode("00010F107f80FF"));
        // An odd length and a non-hex digit must each throw IllegalArgumentException.
        for (String bad : new String[]{"abc", "0g"}) {
            try {
                Coder.hexDecode(bad);
                fail(bad);
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    @Test
    public void unicode() {
        // Contains a backslash-u followed by a space rather than hex digits, which the round trip
        // must restore literally.
        String s = "中文 ASCII\\u mix";
        // Four six-character escapes fill the first 24 characters, so ASCII characters are escaped
        // too.
        assertEquals("\\u4e2d\\u6587\\u0020\\u0041", Coder.unicodeEncode(s).substring(0, 24));
        assertEquals(s, Coder.unicodeDecode(Coder.unicodeEncode(s)));
        // 解码缓冲为1024个字符
        StringBuilder sb = new StringBuilder();
        // 2100 characters encode to 12600, and because 1024 is not a multiple of 6, some escape is
        // split between buffer reads.
        for (int i = 0; i < 700; i++) sb.append("编码a");
        assertEquals(sb.toString(), Coder.unicodeDecode(Coder.unicodeEncode(sb.toString())));
        // Java turns the escape in the expected literal into one character at compile time; plain
        // characters around the escape pass through.
        assertEquals("a\u4e2db", Coder.unicodeDecode("a\\u4e2db"));
    }

    @Test
    public void url() {
        // Space becomes +, & is percent-encoded, and the Chinese character becomes three
        // percent-encoded UTF-8 bytes.
        assertEquals("a+b%26%E4%B8%AD", Coder.urlEncode("a b&中"));
        assertEquals("a b&中", Coder.urlDecode("a+b%26%E4%B8%AD"));
    }
}
