/*
 * Unit tests for IOHelp: locating input by file URL, jar URL or classpath path; stream, reader and
 * writer factories that take a File or a path; chunked reads with offset, size and per-chunk
 * callbacks; reads into a fixed array; wrapping of IOException in PRException; and writers fed by
 * suppliers or collections. Supplier-driven writers end at the first null or false tag. Writes to
 * a BufferedWriter add a line separator after each item, where a plain Writer adds none.
 */
package shz.core;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.function.Supplier;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import shz.core.model.tag.zxx.ZBTag;
import shz.core.model.tag.zxx.ZCTag;
import shz.core.model.tag.zxx.ZLTag;

public class IOHelpTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Platform line separator, expected after each item written to a BufferedWriter.
     */
    private static final String NL = System.lineSeparator();

    /**
     * Reads the whole stream and decodes it as UTF-8.
     */
    private static String str(InputStream is) {
        return new String(IOHelp.read(is), UTF_8);
    }

    /**
     * Hands out the list's items one by one, then null once exhausted, which is the end signal for
     * supplier-based writers; an item that is itself null ends them early too.
     */
    private static <T> Supplier<T> sup(List<T> items) {
        Iterator<T> it = items.iterator();
        return () -> it.hasNext() ? it.next() : null;
    }

    @Test
    public void getIsFromFileUrl() throws Exception {
        File folder = tmp.newFolder("r");
        // The a folder is not created beforehand; the test relies on writeChars to make it.
        File file = new File(folder, "a/b.txt");
        FileHelp.writeChars(file, "xy".toCharArray());
        // A folder URL plus a relative path resolves to the file.
        assertEquals("xy", str(IOHelp.getIsFromURL(folder.toURI().toURL(), "a/b.txt")));
        URL url = file.toURI().toURL();
        // The file's own URL with the relative path still finds it, and so does the absolute path
        // below.
        assertEquals("xy", str(IOHelp.getIsFromURL(url, "a/b.txt")));
        assertEquals("xy", str(IOHelp.getIsFromURL(url, file.getAbsolutePath())));
        // A missing file under a file URL gives null, while a missing jar entry below throws.
        assertNull(IOHelp.getIsFromURL(url, "a/c.txt"));
        // 不在该路径时按模式在目录下查找
        FileHelp.writeChars(new File(folder, "x/y/c.txt"), "z".toCharArray());
        // ** spans any folder depth and * any file name, so x/y/c.txt is expected to match.
        assertEquals("z", str(IOHelp.getIsFromURL(folder.toURI().toURL(), "**/y/*.txt")));
    }

    @Test
    public void getIsFromJarUrl() throws Exception {
        File jar = tmp.newFile("t.jar");
        // Builds a one-entry jar with the factory under test; close finishes the archive before it
        // is read.
        JarOutputStream jos = IOHelp.getJos(jar);
        jos.putNextEntry(new JarEntry("p/e.txt"));
        jos.write("in jar".getBytes(UTF_8));
        jos.close();
        // A jar URL ending in !/ points at the jar's root, and entry paths resolve from there.
        URL url = new URL("jar:" + jar.toURI() + "!/");
        assertEquals("in jar", str(IOHelp.getIsFromURL(url, "p/e.txt")));
        try {
            // A missing entry must throw PRException instead of returning null.
            IOHelp.getIsFromURL(url, "p/none.txt");
            fail();
        } catch (PRException expected) {
        }
    }

    @Test
    public void getIsFromClassPathRoot() {
        // The compiled test class, read through Class.getResourceAsStream relative to this
        // package, is the expected content.
        byte[] expected = IOHelp.read(IOHelpTest.class.getResourceAsStream("IOHelpTest.class"));
        assertTrue(expected.length > 0);
        // The one-argument overload takes a path from the classpath root.
        assertArrayEquals(expected, IOHelp.read(IOHelp.getIsFromURL("shz/core/IOHelpTest.class")));
    }

    @Test
    public void factoriesRoundTrip() throws Exception {
        // Each writer and reader pair uses the same file, alternating between File and String path
        // arguments.
        File f = tmp.newFile("f");
        String p = f.getPath();
        byte[] bytes = {1, 2, 3};
        BufferedOutputStream bos = IOHelp.getBos(f);
        bos.write(bytes);
        // Closing flushes the buffer; a read before it could find the file empty.
        bos.close();
        assertArrayEquals(bytes, IOHelp.read(IOHelp.getBis(p)));

        BufferedWriter bw = IOHelp.getBw(p);
        bw.write("a\nbc");
        bw.close();
        List<String> lines = new ArrayList<>();
        // The reader overload appends one string per line to the list, without line endings.
        IOHelp.read(IOHelp.getBr(f), lines);
        assertEquals(Arrays.asList("a", "bc"), lines);

        ZipOutputStream zos = IOHelp.getZos(f);
        zos.putNextEntry(new ZipEntry("z"));
        zos.write(bytes);
        zos.close();
        ZipInputStream zis = IOHelp.getZis(p);
        assertEquals("z", zis.getNextEntry().getName());
        // Reading a zip stream returns only the current entry's data.
        assertArrayEquals(bytes, IOHelp.read(zis));

        JarOutputStream jos = IOHelp.getJos(p);
        jos.putNextEntry(new JarEntry("j"));
        jos.write(bytes);
        jos.close();
        JarInputStream jis = IOHelp.getJis(f);
        assertEquals("j", jis.getNextJarEntry().getName());
        assertArrayEquals(bytes, IOHelp.read(jis));
    }

    @Test
    public void readStreamWithOffsetAndSize() {
        byte[] src = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // one full chunk of 4, then 1 byte of the next
        IOHelp.read(new ByteArrayInputStream(src), 2, 5, out, 4, null, null);
        // Skipping 2 starts at value 2, and 5 bytes end at value 6.
        assertArrayEquals(new byte[]{2, 3, 4, 5, 6}, out.toByteArray());
        // 回调只收到读到的字节
        ByteArrayOutputStream seen = new ByteArrayOutputStream();
        // Chunks of 4 over 10 bytes are 4, 4 and 2; seen matches src only if the last array holds
        // just the 2 bytes read, since the callback writes b.length.
        IOHelp.read(new ByteArrayInputStream(src), new ByteArrayOutputStream(), 4, b -> seen.write(b, 0, b.length), null);
        assertArrayEquals(src, seen.toByteArray());
        StringWriter chars = new StringWriter();
        // Same check for a Reader with char chunks.
        IOHelp.read(new StringReader("0123456789"), new StringWriter(), 4, b -> chars.write(b, 0, b.length), null);
        assertEquals("0123456789", chars.toString());
    }

    @Test
    public void readIntoArrayAtOffset() {
        byte[] src = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10};
        byte[] data = new byte[10];
        // skip 2, 8 bytes in chunks of 3 fill 2..9
        IOHelp.read(new ByteArrayInputStream(src), 2, 0, 3, data, 2, null);
        // The first two slots stay 0; src from index 2 on (values 3 to 10) fills indexes 2 to 9.
        assertArrayEquals(new byte[]{0, 0, 3, 4, 5, 6, 7, 8, 9, 10}, data);
        data = new byte[10];
        // 8 bytes from offset 2 fill the 10-byte array exactly.
        IOHelp.read(new ByteArrayInputStream(Arrays.copyOf(src, 8)), data, 2);
        assertArrayEquals(new byte[]{0, 0, 1, 2, 3, 4, 5, 6, 7, 8}, data);
        try {
            // 9 bytes from offset 2 would need 11 slots, so a PRException is expected.
            IOHelp.read(new ByteArrayInputStream(Arrays.copyOf(src, 9)), new byte[10], 2);
            fail();
        } catch (PRException e) {
            assertEquals("文件过大", e.getMessage());
        }
        try {
            // An empty stream is also rejected, with a different message.
            IOHelp.read(new ByteArrayInputStream(new byte[0]), new byte[10], 2);
            fail();
        } catch (PRException e) {
            assertEquals("无效文件", e.getMessage());
        }
    }

    @Test
    public void ioErrorsAreThrown() {
        // 读到1500字节后出错
        Supplier<InputStream> failing = () -> new InputStream() {
            int n;

            @Override
            public int read() throws IOException {
                // Returns 1 for the first 1500 calls and then throws, so the failure comes after
                // more than 1024 bytes.
                if (n++ < 1500) return 1;
                throw new IOException("drop");
            }
        };
        // An IOException from the stream is expected to surface as PRException, both from
        // IOHelp.read and from Coder.md5.
        assertThrows(PRException.class, () -> IOHelp.read(failing.get()));
        assertThrows(PRException.class, () -> Coder.md5(failing.get()));
        // read() reports end of stream at once and available() throws; reading into an array from
        // this stream must end in PRException.
        InputStream closed = new InputStream() {
            @Override
            public int read() {
                return -1;
            }

            @Override
            public int available() throws IOException {
                throw new IOException("closed");
            }
        };
        assertThrows(PRException.class, () -> IOHelp.read(closed, new byte[4], 0));
        // Accepts and drops every byte but fails on flush, the only place it can throw, so write
        // must flush and report the failure as PRException.
        OutputStream full = new OutputStream() {
            @Override
            public void write(int b) {
            }

            @Override
            public void flush() throws IOException {
                throw new IOException("full");
            }
        };
        assertThrows(PRException.class, () -> IOHelp.write(full, new byte[]{1}));
    }

    @Test
    public void writeBytesCharsStrings() {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        IOHelp.write(bo, new byte[]{1, 2});
        assertArrayEquals(new byte[]{1, 2}, bo.toByteArray());
        bo = new ByteArrayOutputStream();
        // writeNull stops at the first null
        IOHelp.writeNull(bo, sup(Arrays.asList(new byte[]{1}, new byte[]{2, 3}, null, new byte[]{4})));
        // The {4} after the null is never written.
        assertArrayEquals(new byte[]{1, 2, 3}, bo.toByteArray());

        StringWriter sw = new StringWriter();
        IOHelp.write(sw, "ab".toCharArray());
        assertEquals("ab", sw.toString());
        sw = new StringWriter();
        // The BufferedWriter form adds a line separator after the chars, where the plain Writer
        // above added none.
        IOHelp.write(new BufferedWriter(sw), "ab".toCharArray());
        assertEquals("ab" + NL, sw.toString());

        List<String> items = Arrays.asList("a", "b", null, "c");
        sw = new StringWriter();
        // Stops at the null as well, so c is never written.
        IOHelp.writeNonNull(sw, sup(items));
        assertEquals("ab", sw.toString());
        sw = new StringWriter();
        IOHelp.writeNonNull(new BufferedWriter(sw), sup(items));
        assertEquals("a" + NL + "b" + NL, sw.toString());
        // collections skip nulls
        sw = new StringWriter();
        // A collection goes on past its null, so a, b and c all appear.
        IOHelp.write(sw, items);
        assertEquals("abc", sw.toString());
        sw = new StringWriter();
        IOHelp.write(new BufferedWriter(sw), items);
        assertEquals("a" + NL + "b" + NL + "c" + NL, sw.toString());
    }

    @Test
    public void writeFromTagSuppliers() {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        Supplier<ZBTag> bs = sup(Arrays.asList(new ZBTag(true, (byte) 1), new ZBTag(true, (byte) 2),
                new ZBTag(false, (byte) 3), new ZBTag(true, (byte) 4)));
        // Writing stops at the first false tag: 1 and 2 go out, but neither 3 nor the later 4
        // does.
        IOHelp.write(bo, bs);
        assertArrayEquals(new byte[]{1, 2}, bo.toByteArray());

        String s = "0123456789";
        List<ZCTag> cs = new ArrayList<>();
        // Only x gets a false tag, so output stops before x and y.
        for (char c : (s + "xy").toCharArray()) cs.add(new ZCTag(c != 'x', c));
        StringWriter sw = new StringWriter();
        IOHelp.writeChars(sw, sup(cs), 4, null);
        assertEquals(s, sw.toString());

        List<ZLTag<String>> ls = Arrays.asList(new ZLTag<>(true, "ab"), new ZLTag<>(true, "c"),
                new ZLTag<>(false, "d"), new ZLTag<>(true, "e"));
        sw = new StringWriter();
        // The false tag on d ends output, so e is dropped too.
        IOHelp.writeString(sw, sup(ls));
        assertEquals("abc", sw.toString());
        sw = new StringWriter();
        Supplier<ZLTag<String>> zs = sup(ls);
        // The BufferedWriter form adds a line separator after each string that comes before the
        // false tag.
        IOHelp.write(new BufferedWriter(sw), zs);
        assertEquals("ab" + NL + "c" + NL, sw.toString());
    }
}
