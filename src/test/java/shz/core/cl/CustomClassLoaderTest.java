/*
 * Compiles a one-method class gen.Hello into a temporary folder once for the class, then loads it
 * through CustomClassLoader. It loads either from raw bytes or from the folder, and the folder
 * path can take byte modifiers that rewrite the class file before the class is defined.
 */
package shz.core.cl;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.function.Function;

import javax.tools.ToolProvider;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CustomClassLoaderTest {
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static String dir;

    @BeforeClass
    public static void compile() throws Exception {
        dir = tmp.getRoot().getPath();
        File src = tmp.newFile("Hello.java");
        Files.write(src.toPath(), ("package gen; public class Hello {"
                + " public static String hi() { return \"hello\"; } }").getBytes(ISO_8859_1));
        // run returns 0 only on successful compilation; the output lands at dir/gen/Hello.class,
        // the path the byte test reads.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", dir, src.getPath()));
    }

    private static Object hi(Class<?> c) throws Exception {
        // hi is static, so invoke gets a null target.
        return c.getMethod("hi").invoke(null);
    }

    // replaces a string constant in the class file by one of the same length
    private static Function<byte[], byte[]> swap(String from, String to) {
        // ISO-8859-1 maps each byte to one char and back, so every byte outside the replaced text
        // survives the round trip.
        return b -> new String(b, ISO_8859_1).replace(from, to).getBytes(ISO_8859_1);
    }

    @Test
    public void loadClassFromBytes() throws Exception {
        Class<?> c = new CustomClassLoader().loadClass(Files.readAllBytes(new File(dir, "gen/Hello.class").toPath()));
        assertEquals("gen.Hello", c.getName());
        assertEquals("hello", hi(c));
    }

    @Test
    public void loadClassFromFolder() throws Exception {
        CustomClassLoader loader = CustomClassLoader.of(dir);
        Class<?> c = loader.loadClass("gen.Hello");
        // The loader itself defined the class, because gen.Hello exists only in the temporary
        // folder.
        assertSame(loader, c.getClassLoader());
        assertEquals("hello", hi(c));
        try {
            loader.loadClass("gen.Missing");
            fail();
        } catch (ClassNotFoundException expected) {
        }
    }

    @Test
    public void modifiersApplyInOrder() throws Exception {
        // hi() returns the rewritten constant, which shows the modifier ran on the bytes before
        // the class was defined.
        assertEquals("HELLO", hi(CustomClassLoader.of(dir, swap("hello", "HELLO")).loadClass("gen.Hello")));
        // the second modifier only matches the output of the first
        assertEquals("world", hi(CustomClassLoader.of(dir, swap("hello", "HeLLo"), swap("HeLLo", "world"))
                .loadClass("gen.Hello")));
    }
}
