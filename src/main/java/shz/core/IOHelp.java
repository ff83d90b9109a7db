/*
 * Static helpers that open buffered, character, zip and jar streams over files, paths and URLs,
 * and move data between them in fixed-size chunks or line by line. The factories that open files
 * turn checked exceptions into unchecked ones through PRException.of. Each read and write helper
 * makes one pass to the end of the input or supplier and flushes any output it writes to. A
 * finally block then either closes the streams or hands them to a caller's callback, which takes
 * over closing, and any error thrown there is dropped. Short overloads fill in DEFAULT_DATA_SIZE
 * for chunk arrays, DEFAULT_BUFFER_SIZE for buffered wrappers, UTF-8 and a null callback.
 */
package shz.core;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.Flushable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.jar.JarFile;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import shz.core.cl.ClassLoaderHelp;
import shz.core.model.tag.zxx.ZBTag;
import shz.core.model.tag.zxx.ZCTag;
import shz.core.model.tag.zxx.ZLTag;
import shz.core.msg.ClientFailureMsg;

/**
 * {@link InputStream} {@link OutputStream} {@link Reader} {@link Writer} 操作助手类
 */
public final class IOHelp {
    /**
     * Throws so the class cannot be instantiated, even through reflection.
     */
    private IOHelp() {
        throw new IllegalStateException();
    }

    // 默认缓冲大小
    public static final int DEFAULT_BUFFER_SIZE = 8192;

    // 默认字节数组长度
    public static final int DEFAULT_DATA_SIZE = 1024;

    /**
     * Null is ignored. An IOException from flushing is rethrown through PRException.of rather than
     * swallowed, unlike close.
     */
    public static void flush(Flushable flushable) {
        if (flushable != null) try {
            flushable.flush();
        } catch (IOException e) {
            throw PRException.of(e);
        }
    }

    /**
     * Flushes f1 before f2. If f1's flush throws, f2 is not flushed.
     */
    public static void flush(Flushable f1, Flushable f2) {
        flush(f1);
        flush(f2);
    }

    /**
     * Null is ignored and any exception from close is silently discarded, so callers cannot tell
     * whether closing succeeded.
     */
    public static void close(AutoCloseable autoCloseable) {
        if (autoCloseable != null) try {
            autoCloseable.close();
        } catch (Exception e) {
        }
    }

    /**
     * Closes in argument order. Because close swallows failures, a failure on a1 never stops a2
     * from being closed.
     */
    public static void close(AutoCloseable a1, AutoCloseable a2) {
        close(a1);
        close(a2);
    }

    public static void close(AutoCloseable a1, AutoCloseable a2, AutoCloseable a3) {
        close(a1);
        close(a2);
        close(a3);
    }

    /**
     * Opens path relative to url and returns it as a buffered stream, choosing by protocol: file
     * URLs are resolved on disk, jar URLs inside the jar through ZipHelp, and anything else by
     * reading the connection itself. A null url falls back to the class loader's root resource.
     * The assert only fires when assertions are enabled.
     */
    public static InputStream getIsFromURL(URL url, String path, int dataSize) {
        url = url == null ? ClassLoaderHelp.get().getResource("") : url;
        assert url != null;
        final String protocol = url.getProtocol();
        try {
            final URLConnection conn = url.openConnection();
            // For a file URL that names a single file, a stream is returned only if
            // FileHelp.equalsPath matches path to it, otherwise null. For a directory, path is
            // tried as a direct child before a wider search.
            if ("file".equals(protocol)) {
                //文件路径
                File file = FileHelp.fromUrl(conn.getURL());
                if (file.isFile()) {
                    if (FileHelp.equalsPath(file, path)) //相同
                        return getBis(file);
                    else
                        return null;
                }
                // Here the URL is a directory, so path is resolved under it.
                file = new File(file, path); //获取path文件路径
                if (file.exists() && file.isFile() && file.canRead())
                    //当前文件为文件且可读
                    return getBis(file);
                // Falls back to FileHelp.findFile with the URL's directory as the only search
                // root, then wraps what it finds.
                return getBis(FileHelp.findFile (//查找文件
                        path
                        , Collections.singletonList(FileHelp.fromUrl(conn.getURL()).getAbsolutePath())
                        , null
                ));
            } else if ("jar".equals(protocol)) {
                // The cast holds because jar-protocol connections are JarURLConnection instances.
                // dataSize is passed on to ZipHelp for reading the entry.
                JarFile jarFile = ((JarURLConnection) conn).getJarFile();
                return getBis(ZipHelp.getIsFromJarFile(jarFile, path, dataSize));
            }
            // Other protocols return the connection's own stream, and path plays no part.
            return getBis(conn.getInputStream());
        } catch (IOException e) {
            throw PRException.of(e);
        }
    }

    public static InputStream getIsFromURL(URL url, String path) {
        return getIsFromURL(url, path, DEFAULT_DATA_SIZE);
    }

    public static InputStream getIsFromURL(String path) {
        return getIsFromURL(null, path);
    }

    /**
     * The caller owns the returned stream; closing it also closes is.
     */
    public static BufferedInputStream getBis(InputStream is, int size) {
        return new BufferedInputStream(is, size);
    }

    public static BufferedInputStream getBis(InputStream is) {
        return getBis(is, DEFAULT_BUFFER_SIZE);
    }

    public static BufferedInputStream getBis(File file, int size) {
        return getBis(getFis(file), size);
    }

    /**
     * Turns the checked FileNotFoundException into PRException.of, so the public factories need no
     * throws clause.
     */
    private static FileInputStream getFis(File file) {
        try {
            return new FileInputStream(file);
        } catch (FileNotFoundException e) {
            throw PRException.of(e);
        }
    }

    public static BufferedInputStream getBis(File file) {
        return getBis(getFis(file), DEFAULT_BUFFER_SIZE);
    }

    public static BufferedInputStream getBis(String path, int size) {
        return getBis(getFis(new File(path)), size);
    }

    public static BufferedInputStream getBis(String path) {
        return getBis(getFis(new File(path)), DEFAULT_BUFFER_SIZE);
    }

    public static BufferedOutputStream getBos(OutputStream os, int size) {
        return new BufferedOutputStream(os, size);
    }

    public static BufferedOutputStream getBos(OutputStream os) {
        return getBos(os, DEFAULT_BUFFER_SIZE);
    }

    public static BufferedOutputStream getBos(File file, boolean append, int size) {
        return getBos(getFos(file, append), size);
    }

    /**
     * append chooses between extending an existing file and truncating it. FileOutputStream
     * creates a missing file when its directory exists and fails otherwise.
     */
    private static FileOutputStream getFos(File file, boolean append) {
        try {
            return new FileOutputStream(file, append);
        } catch (FileNotFoundException e) {
            throw PRException.of(e);
        }
    }

    /**
     * Without an append flag the file is truncated.
     */
    public static BufferedOutputStream getBos(File file) {
        return getBos(getFos(file, false), DEFAULT_BUFFER_SIZE);
    }

    public static BufferedOutputStream getBos(String path, boolean append, int size) {
        return getBos(getFos(path, append), size);
    }

    private static FileOutputStream getFos(String path, boolean append) {
        try {
            return new FileOutputStream(path, append);
        } catch (FileNotFoundException e) {
            throw PRException.of(e);
        }
    }

    public static BufferedOutputStream getBos(String path) {
        return getBos(getFos(path, false), DEFAULT_BUFFER_SIZE);
    }

    /**
     * Decodes with the given charset; the overloads without a charset use UTF-8.
     */
    public static BufferedReader getBr(InputStream is, Charset charset, int size) {
        return new BufferedReader(new InputStreamReader(is, charset), size);
    }

    public static BufferedReader getBr(InputStream is, Charset charset) {
        return getBr(is, charset, DEFAULT_BUFFER_SIZE);
    }

    public static BufferedReader getBr(InputStream is) {
        return getBr(is, StandardCharsets.UTF_8, DEFAULT_BUFFER_SIZE);
    }

    public static BufferedReader getBr(Reader reader, int size) {
        return new BufferedReader(reader, size);
    }

    public static BufferedReader getBr(Reader reader) {
        return getBr(reader, DEFAULT_BUFFER_SIZE);
    }

    public static BufferedReader getBr(File file, int size) {
        return getBr(getFr(file), size);
    }

    /**
     * FileReader decodes with the platform default charset, unlike the InputStream overloads of
     * getBr, which default to UTF-8.
     */
    private static FileReader getFr(File file) {
        try {
            return new FileReader(file);
        } catch (FileNotFoundException e) {
            throw PRException.of(e);
        }
    }

    public static BufferedReader getBr(File file) {
        return getBr(getFr(file), DEFAULT_BUFFER_SIZE);
    }

    public static BufferedReader getBr(String path, int size) {
        return getBr(getFr(new File(path)), size);
    }

    public static BufferedReader getBr(String path) {
        return getBr(getFr(new File(path)), DEFAULT_BUFFER_SIZE);
    }

    public static BufferedWriter getBw(OutputStream os, Charset charset, int size) {
        return new BufferedWriter(new OutputStreamWriter(os, charset), size);
    }

    public static BufferedWriter getBw(OutputStream os, Charset charset) {
        return getBw(os, charset, DEFAULT_BUFFER_SIZE);
    }

    public static BufferedWriter getBw(OutputStream os) {
        return getBw(os, StandardCharsets.UTF_8, DEFAULT_BUFFER_SIZE);
    }

    public static BufferedWriter getBw(Writer writer, int size) {
        return new BufferedWriter(writer, size);
    }

    public static BufferedWriter getBw(Writer writer) {
        return getBw(writer, DEFAULT_BUFFER_SIZE);
    }

    public static BufferedWriter getBw(File file, boolean append, int size) {
        return getBw(getFw(file, append), size);
    }

    /**
     * FileWriter encodes with the platform default charset, while the OutputStream overloads of
     * getBw default to UTF-8.
     */
    private static FileWriter getFw(File file, boolean append) {
        try {
            return new FileWriter(file, append);
        } catch (IOException e) {
            throw PRException.of(e);
        }
    }

    public static BufferedWriter getBw(File file) {
        return getBw(getFw(file, false), DEFAULT_BUFFER_SIZE);
    }

    public static BufferedWriter getBw(String path, boolean append, int size) {
        return getBw(getFw(path, append), size);
    }

    private static FileWriter getFw(String path, boolean append) {
        try {
            return new FileWriter(path, append);
        } catch (IOException e) {
            throw PRException.of(e);
        }
    }

    public static BufferedWriter getBw(String path) {
        return getBw(getFw(path, false), DEFAULT_BUFFER_SIZE);
    }

    /**
     * charset decodes entry names and comments. The shorter overloads use UTF-8.
     */
    public static ZipInputStream getZis(InputStream is, Charset charset) {
        return new ZipInputStream(is, charset);
    }

    public static ZipInputStream getZis(InputStream is) {
        return getZis(is, StandardCharsets.UTF_8);
    }

    public static ZipInputStream getZis(File file, Charset charset) {
        return getZis(getFis(file), charset);
    }

    public static ZipInputStream getZis(File file) {
        return getZis(getFis(file), StandardCharsets.UTF_8);
    }

    public static ZipInputStream getZis(String path, Charset charset) {
        return getZis(getFis(new File(path)), charset);
    }

    public static ZipInputStream getZis(String path) {
        return getZis(getFis(new File(path)), StandardCharsets.UTF_8);
    }

    public static ZipOutputStream getZos(OutputStream os, Charset charset) {
        return new ZipOutputStream(os, charset);
    }

    public static ZipOutputStream getZos(OutputStream os) {
        return getZos(os, StandardCharsets.UTF_8);
    }

    public static ZipOutputStream getZos(File file, boolean append, Charset charset) {
        return getZos(getFos(file, append), charset);
    }

    public static ZipOutputStream getZos(File file) {
        return getZos(getFos(file, false), StandardCharsets.UTF_8);
    }

    public static ZipOutputStream getZos(String path, boolean append, Charset charset) {
        return getZos(getFos(path, append), charset);
    }

    public static ZipOutputStream getZos(String path) {
        return getZos(getFos(path, false), StandardCharsets.UTF_8);
    }

    /**
     * verify asks JarInputStream to check signatures when the jar is signed, and the shorter
     * overloads pass true. The constructor reads the manifest up front, which is why it can throw.
     */
    public static JarInputStream getJis(InputStream is, boolean verify) {
        try {
            return new JarInputStream(is, verify);
        } catch (IOException e) {
            throw PRException.of(e);
        }
    }

    public static JarInputStream getJis(InputStream is) {
        return getJis(is, true);
    }

    public static JarInputStream getJis(File file, boolean verify) {
        return getJis(getFis(file), verify);
    }

    public static JarInputStream getJis(File file) {
        return getJis(getFis(file), true);
    }

    public static JarInputStream getJis(String path, boolean verify) {
        return getJis(getFis(new File(path)), verify);
    }

    public static JarInputStream getJis(String path) {
        return getJis(getFis(new File(path)), true);
    }

    /**
     * With a null manifest no manifest entry is written, so getJos(os) yields a jar without one.
     */
    public static JarOutputStream getJos(OutputStream os, Manifest man) {
        try {
            return man != null ? new JarOutputStream(os, man) : new JarOutputStream(os);
        } catch (IOException e) {
            throw PRException.of(e);
        }
    }

    public static JarOutputStream getJos(OutputStream os) {
        return getJos(os, null);
    }

    public static JarOutputStream getJos(File file, boolean append, Manifest man) {
        return getJos(getFos(file, append), man);
    }

    public static JarOutputStream getJos(File file) {
        return getJos(getFos(file, false), null);
    }

    public static JarOutputStream getJos(String path, boolean append, Manifest man) {
        return getJos(getFos(path, append), man);
    }

    public static JarOutputStream getJos(String path) {
        return getJos(getFos(path, false), null);
    }

    // xxx 读写操作方法,相关封装

    public static <I extends InputStream, O extends OutputStream>
    long read(I i, long offset, long size, O o, int dataSize, Consumer<byte[]> update, BiConsumer<I, O> f) {
        // Copies from i to o after skipping offset bytes and returns the number of bytes moved. A
        // positive size caps the bytes moved; any other size copies to end of input. Each chunk
        // goes to update if present, then to o if o is not null, so with update null, o is
        // required. A negative offset counts as zero.
        offset = Math.max(offset, 0);
        // start records the skipped amount, because offset then grows by each chunk and offset -
        // start is the byte count.
        final long start = offset;
        int len = 0;
        try {
            if (offset > 0) {
                long skip = i.skip(offset);
                // Returning 0 here still runs the finally block, so the streams are closed or
                // handed to f.
                if (skip < offset) {
                    //跳过的字节数少于预计,说明剩余字节不足
                    return 0;
                }
            }
            byte[] buffer = new byte[dataSize];
            if (size > 0) {
                // size is split into n full chunks plus a remainder. For example, size 2500 with
                // dataSize 1024 gives n = 2 reads of up to 1024 bytes, then one read of up to 452.
                // Because n-- is tested first, no read happens once the full chunks are done.
                long n = size / dataSize;
                while (n-- > 0 && (len = i.read(buffer)) != -1) {
                    // update gets an exact-length copy when the chunk is short but the shared
                    // buffer itself when it is full. A callback that keeps the array must
                    // therefore copy it before the next read overwrites it.
                    final byte[] bytes = update == null || len == dataSize ? buffer : Arrays.copyOf(buffer, len);
                    if (update == null) o.write(buffer, 0, len);
                    else {
                        if (o == null) update.accept(bytes);
                        else {
                            update.accept(bytes);
                            o.write(bytes, 0, len);
                        }
                    }
                    offset += len;
                }
                // len is -1 only when end of input was hit in the loop, and then the remainder
                // read is skipped. When size is a multiple of dataSize the remainder length is 0,
                // the read returns 0, and an empty chunk is passed on.
                if (len >= 0 && (len = i.read(buffer, 0, (int) (size % dataSize))) != -1) {
                    final byte[] bytes = update == null || len == dataSize ? buffer : Arrays.copyOf(buffer, len);
                    if (update == null) o.write(buffer, 0, len);
                    else {
                        if (o == null) update.accept(bytes);
                        else {
                            update.accept(bytes);
                            o.write(bytes, 0, len);
                        }
                    }
                    offset += len;
                }
            } else while ((len = i.read(buffer)) != -1) {
                final byte[] bytes = update == null || len == dataSize ? buffer : Arrays.copyOf(buffer, len);
                if (update == null) o.write(buffer, 0, len);
                else {
                    if (o == null) update.accept(bytes);
                    else {
                        update.accept(bytes);
                        o.write(bytes, 0, len);
                    }
                }
                offset += len;
            }
            // Reached only on success; flush ignores a null o.
            flush(o);
        } catch (Exception e) {
            //读取数据量为0,说明内容为空,返回-1
            if (offset == 0) return -1;
            // Reached when bytes were skipped or moved before the failure, since offset counts
            // both. Only a failure with offset still 0 returns -1 instead.
            throw PRException.of(e);
        } finally {
            try {
                // With f null both streams are closed, output first. A non-null f takes over
                // closing, and anything it throws is discarded.
                if (f == null) close(o, i);
                else f.accept(i, o);
            } catch (Throwable e) {
            }
        }
        // For example, offset 100 followed by 2500 copied bytes leaves offset at 2600, so 2500 is
        // returned.
        return offset - start;
    }

    public static <I extends InputStream, O extends OutputStream>
    long read(I i, O o, int dataSize, Consumer<byte[]> update, BiConsumer<I, O> f) {
        // size 0 means no limit, so the whole input from its current position is copied.
        return read(i, 0, 0, o, dataSize, update, f);
    }

    public static <I extends InputStream, O extends OutputStream>
    long read(I i, O o) {
        // update is null here, so o must be non-null. Both streams are closed when done.
        return read(i, o, DEFAULT_DATA_SIZE, null, null);
    }

    public static <R extends Reader, W extends Writer>
    void read(R r, W w, int dataSize, Consumer<char[]> update, BiConsumer<R, W> f) {
        // Char counterpart of the byte copy, with no offset or limit. Each chunk goes to update,
        // then to w if w is not null, and with update null, w is required. Full chunks reach
        // update as the shared buffer, short ones as exact-length copies. Every failure is
        // rethrown; there is no -1 result.
        try {
            char[] buffer = new char[dataSize];
            int len;
            while ((len = r.read(buffer)) != -1) {
                final char[] chars = update == null || len == dataSize ? buffer : Arrays.copyOf(buffer, len);
                if (update == null) w.write(buffer, 0, len);
                else {
                    if (w == null) update.accept(chars);
                    else {
                        update.accept(chars);
                        w.write(chars, 0, len);
                    }
                }
            }
            flush(w);
        } catch (Exception e) {
            throw PRException.of(e);
        } finally {
            try {
                // Closes the writer before the reader unless f takes over.
                if (f == null) close(w, r);
                else f.accept(r, w);
            } catch (Throwable e) {
            }
        }
    }

    public static <R extends Reader, W extends Writer>
    void read(R reader, W writer) {
        // Copies all characters unchanged, line separators included, and closes both.
        read(reader, writer, DEFAULT_DATA_SIZE, null, null);
    }

    public static <BR extends BufferedReader, BW extends BufferedWriter>
    void read(BR br, BW bw, Function<String, String> update, BiConsumer<BR, BW> f) {
        // readLine strips each terminator and newLine writes the platform separator, so output
        // line endings may differ from the input, and the last line always ends with one. With
        // update set, each line is mapped before writing. If bw is null, update is called only for
        // its side effects and its result is discarded.
        try {
            for (String line; (line = br.readLine()) != null; ) {
                if (update == null) {
                    bw.write(line);
                    bw.newLine();
                } else {
                    if (bw == null) update.apply(line);
                    else {
                        bw.write(update.apply(line));
                        bw.newLine();
                    }
                }
            }
            flush(bw);
        } catch (Exception e) {
            throw PRException.of(e);
        } finally {
            try {
                if (f == null) close(bw, br);
                else f.accept(br, bw);
            } catch (Throwable e) {
            }
        }
    }

    public static <BR extends BufferedReader, BW extends BufferedWriter>
    void read(BR br, BW bw) {
        // The null is cast to Function so the call does not clash with the BiConsumer overload of
        // the same arity.
        read(br, bw, (Function<String, String>) null, null);
    }

    public static <BR extends BufferedReader, BW extends BufferedWriter>
    void read(BR br, BW bw, BiConsumer<String, BW> update, BiConsumer<BR, BW> f) {
        // update is required and does all writing itself, so it decides whether separators are
        // added. bw may be null only if update never uses it, since flush and close ignore null.
        try {
            for (String line; (line = br.readLine()) != null; ) update.accept(line, bw);
            flush(bw);
        } catch (Exception e) {
            throw PRException.of(e);
        } finally {
            try {
                if (f == null) close(bw, br);
                else f.accept(br, bw);
            } catch (Throwable e) {
            }
        }
    }

    public static <BR extends BufferedReader, BW extends BufferedWriter>
    void read(BR br, BW bw, BiConsumer<String, BW> update) {
        read(br, bw, update, null);
    }

    public static <I extends InputStream>
    long read(I i, long offset, long size, BiConsumer<byte[], Integer> consumer, int dataSize, Consumer<I> f) {
        // Reads with no output stream. The offset, size and skip handling and the -1, 0 or count
        // results match the copy method above. consumer gets the shared buffer and the valid
        // length, and must use only the first len bytes before the next read reuses it. Only i is
        // closed or handed to f, and nothing is flushed.
        offset = Math.max(offset, 0);
        final long start = offset;
        int len = 0;
        try {
            if (offset > 0) {
                long skip = i.skip(offset);
                if (skip < offset) {
                    //跳过的字节数少于预计,说明剩余字节不足
                    return 0;
                }
            }
            byte[] buffer = new byte[dataSize];
            if (size > 0) {
                long n = size / dataSize;
                while (n-- > 0 && (len = i.read(buffer)) != -1) {
                    consumer.accept(buffer, len);
                    offset += len;
                }
                // When size is a multiple of dataSize, this remainder read asks for 0 bytes and
                // consumer is called once with len 0.
                if (len >= 0 && (len = i.read(buffer, 0, (int) (size % dataSize))) != -1) {
                    consumer.accept(buffer, len);
                    offset += len;
                }
            } else while ((len = i.read(buffer)) != -1) {
                consumer.accept(buffer, len);
                offset += len;
            }
        } catch (Exception e) {
            // offset includes skipped bytes, so -1 is returned only when nothing was skipped or
            // read.
            if (offset == 0) return -1;
            throw PRException.of(e);
        } finally {
            try {
                if (f == null) close(i);
                else f.accept(i);
            } catch (Throwable e) {
            }
        }
        return offset - start;
    }

    public static <I extends InputStream>
    void read(I i, BiConsumer<byte[], Integer> consumer, int dataSize, Consumer<I> f) {
        read(i, 0, 0, consumer, dataSize, f);
    }

    public static <I extends InputStream>
    void read(I i, BiConsumer<byte[], Integer> consumer) {
        read(i, consumer, DEFAULT_DATA_SIZE, null);
    }

    public static <R extends Reader>
    void read(R r, BiConsumer<char[], Integer> consumer, int dataSize, Consumer<R> f) {
        try {
            // consumer gets the shared buffer and the count of valid chars; the array is
            // overwritten by the next read.
            char[] buffer = new char[dataSize];
            int len;
            while ((len = r.read(buffer)) != -1) consumer.accept(buffer, len);
        } catch (Exception e) {
            throw PRException.of(e);
        } finally {
            try {
                if (f == null) close(r);
                else f.accept(r);
            } catch (Throwable e) {
            }
        }
    }

    public static <R extends Reader>
    void read(R r, BiConsumer<char[], Integer> consumer) {
        read(r, consumer, DEFAULT_DATA_SIZE, null);
    }

    public static <BR extends BufferedReader>
    void read(BR br, Consumer<String> consumer, Consumer<BR> f) {
        // Passes each line without its terminator; br is closed unless f takes over.
        try {
            String line;
            while ((line = br.readLine()) != null) consumer.accept(line);
        } catch (Exception e) {
            throw PRException.of(e);
        } finally {
            try {
                if (f == null) close(br);
                else f.accept(br);
            } catch (Throwable e) {
            }
        }
    }

    public static <BR extends BufferedReader>
    void read(BR br, Consumer<String> consumer) {
        read(br, consumer, null);
    }

    public static <I extends InputStream>
    long read(I i, long offset, long size, int dataSize, final Collection<byte[]> bytes, Consumer<I> f) {
        // Each chunk is copied into a new array of exactly len bytes before it is added, because
        // the buffer passed in is reused. Empty chunks, such as the 0-byte remainder read, are
        // skipped.
        return read(i, offset, size, (buffer, len) -> {
            if (len == 0) return;
            final byte[] des = new byte[len];
            System.arraycopy(buffer, 0, des, 0, len);
            bytes.add(des);
        }, dataSize, f);
    }

    public static <I extends InputStream>
    void read(I i, int dataSize, final Collection<byte[]> bytes, Consumer<I> f) {
        read(i, 0, 0, dataSize, bytes, f);
    }

    public static <I extends InputStream>
    void read(I i, final Collection<byte[]> bytes) {
        read(i, DEFAULT_DATA_SIZE, bytes, null);
    }

    public static <I extends InputStream>
    long read(I i, long offset, long size, int dataSize, final byte[] data, int dataOffset, Consumer<I> f) {
        // The checks below treat available() as the remaining byte count, which InputStream does
        // not guarantee for every stream.
        int available;
        try {
            available = i.available();
        } catch (IOException e) {
            throw PRException.of(e);
        }
        ClientFailureMsg.requireNon(available <= 0, "无效文件");
        // The condition compares the bytes after offset with the room left after dataOffset. With
        // available 95, offset 10, data.length 100 and dataOffset 20, 85 > 80 holds.
        ClientFailureMsg.requireNon(available - offset > data.length - dataOffset, "文件过大");
        // A lambda cannot assign a captured local, so the write position lives in an
        // AtomicInteger. getAndAccumulate returns the old position and then adds len, so chunks of
        // 1024 and 300 bytes from dataOffset 20 land at 20 and 1044.
        final AtomicInteger atomic = new AtomicInteger(dataOffset);
        return read(i, offset, size, (buffer, len) -> {
            if (len == 0) return;
            System.arraycopy(buffer, 0, data, atomic.getAndAccumulate(len, Integer::sum), len);
        }, dataSize, f);
    }

    public static <I extends InputStream>
    long read(I i, int dataSize, byte[] data, int dataOffset, Consumer<I> f) {
        return read(i, 0, 0, dataSize, data, dataOffset, f);
    }

    public static <I extends InputStream>
    long read(I i, byte[] bytes, int dataOffset) {
        // Reads the whole stream into bytes from dataOffset on, closes it and returns the byte
        // count.
        return read(i, DEFAULT_DATA_SIZE, bytes, dataOffset, null);
    }

    public static <I extends InputStream>
    byte[] read(I i, long offset, long size, int dataSize, Consumer<I> f) {
        // Closing a ByteArrayOutputStream has no effect on its contents, so toByteArray still
        // works after the handler closes it.
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // This handler closes the byte sink itself and forwards only the input to the caller's f,
        // so that callback never sees the internal stream. A failure before any byte yields an
        // empty array rather than an error.
        read(i, offset, size, baos, dataSize, null, (ii, oo) -> {
            close(oo);
            if (f == null) close(ii);
            else f.accept(ii);
        });
        return baos.toByteArray();
    }

    public static <I extends InputStream>
    byte[] read(I i, int dataSize, Consumer<I> f) {
        return read(i, 0, 0, dataSize, f);
    }

    public static <I extends InputStream>
    byte[] read(I i) {
        return read(i, DEFAULT_DATA_SIZE, null);
    }

    public static <BR extends BufferedReader>
    void read(BR br, Collection<String> strings, Consumer<BR> f) {
        // Adds each line without its terminator; br is closed unless f takes over.
        read(br, strings::add, f);
    }

    public static <BR extends BufferedReader>
    void read(BR br, Collection<String> strings) {
        read(br, strings, null);
    }

    public static <BR extends BufferedReader>
    String read(BR br) {
        // A StringWriter is not a BufferedWriter, so this resolves to the char-copy overload. The
        // text keeps its original line separators, and br is closed afterwards.
        final StringWriter sw = new StringWriter();
        read(br, sw);
        return sw.toString();
    }

    public static <O extends OutputStream>
    void write(O o, byte[] bytes, Consumer<O> f) {
        // An empty array skips the write, but the stream is still flushed and then closed or
        // handed to f. A null array is caught and rethrown through PRException.of.
        try {
            if (bytes.length > 0)
                o.write(bytes);

            flush(o);
        } catch (Exception e) {
            throw PRException.of(e);
        } finally {
            try {
                if (f == null) close(o);
                else f.accept(o);
            } catch (Throwable e) {
            }
        }
    }

    public static <O extends OutputStream>
    void write(O o, byte[] bytes) {
        write(o, bytes, null);
    }

    public static <O extends OutputStream>
    void write(O o, Supplier<ZBTag> supplier, int dataSize, Consumer<O> f) {
        try {
            // Single bytes are buffered and the buffer is written each time it fills. With
            // dataSize 1024 and 2500 bytes, that gives two full writes of 1024 and then one of
            // 452.
            byte[] buffer = new byte[dataSize];
            ZBTag zbTag;
            int idx = 0;
            // Stops at the first null from supplier or the first element whose isTag() is false.
            while ((zbTag = supplier.get()) != null && zbTag.isTag()) {
                buffer[idx++] = zbTag.getData();
                if (idx == dataSize) {
                    idx = 0;
                    o.write(buffer);
                }
            }
            // Writes the partial tail. idx is 0 when the count is an exact multiple of dataSize,
            // so nothing extra is written then.
            if (idx > 0) o.write(buffer, 0, idx);
            flush(o);
        } catch (Exception e) {
            throw PRException.of(e);
        } finally {
            try {
                if (f == null) close(o);
                else f.accept(o);
            } catch (Throwable e) {
            }
        }
    }

    public static <O extends OutputStream>
    void write(O o, Supplier<ZBTag> supplier) {
        write(o, supplier, DEFAULT_DATA_SIZE, null);
    }

    public static <O extends OutputStream>
    void writeNull(O o, Supplier<byte[]> supplier, Consumer<O> f) {
        // Writes every array the supplier yields until it returns null, so a supplier that never
        // returns null never ends the loop. A null array is the end marker, not something to skip.
        try {
            byte[] bytes;
            while ((bytes = supplier.get()) != null) o.write(bytes);
            flush(o);
        } catch (Exception e) {
            throw PRException.of(e);
        } finally {
            try {
                if (f == null) close(o);
                else f.accept(o);
            } catch (Throwable e) {
            }
        }
    }

    public static <O extends OutputStream>
    void writeNull(O o, Supplier<byte[]> supplier) {
        writeNull(o, supplier, null);
    }

    public static <O extends OutputStream>
    void write(O o, Collection<byte[]> bytes, Consumer<O> f) {
        try {
            // Null elements are skipped rather than ending the write, unlike writeNull.
            for (byte[] bs : bytes) {
                if (bs == null) continue;
                o.write(bs);
            }
            flush(o);
        } catch (Exception e) {
            throw PRException.of(e);
        } finally {
            try {
                if (f == null) close(o);
                else f.accept(o);
            } catch (Throwable e) {
            }
        }
    }

    public static <O extends OutputStream>
    void write(O o, Collection<byte[]> bytes) {
        write(o, bytes, null);
    }

    public static <W extends Writer>
    void write(W w, char[] chars, Consumer<W> f) {
        // An empty array skips the write but still flushes and closes. With a BufferedWriter as
        // the static type, the overload further below is chosen instead and adds a line separator.
        try {
            if (chars.length > 0)
                w.write(chars);

            flush(w);
        } catch (Exception e) {
            throw PRException.of(e);
        } finally {
            try {
                if (f == null) close(w);
                else f.accept(w);
            } catch (Throwable e) {
            }
        }
    }

    public static <W extends Writer>
    void write(W w, char[] chars) {
        write(w, chars, null);
    }

    public static <W extends Writer>
    void writeChars(W w, Supplier<ZCTag> supplier, int bufferSize, Consumer<W> f) {
        try {
            // Char counterpart of the ZBTag byte writer. Its shorter overload uses
            // DEFAULT_BUFFER_SIZE, not DEFAULT_DATA_SIZE, as the chunk size.
            char[] buffer = new char[bufferSize];
            ZCTag zcTag;
            int idx = 0;
            while ((zcTag = supplier.get()) != null && zcTag.isTag()) {
                buffer[idx++] = zcTag.getData();
                if (idx == bufferSize) {
                    idx = 0;
                    w.write(buffer);
                }
            }
            if (idx > 0) w.write(buffer, 0, idx);
            flush(w);
        } catch (Exception e) {
            throw PRException.of(e);
        } finally {
            try {
                if (f == null) close(w);
                else f.accept(w);
            } catch (Throwable e) {
            }
        }
    }

    public static <W extends Writer>
    void writeChars(W w, Supplier<ZCTag> supplier) {
        writeChars(w, supplier, DEFAULT_BUFFER_SIZE, null);
    }

    public static <W extends Writer>
    void writeString(W w, Supplier<ZLTag<String>> supplier, Consumer<W> f) {
        try {
            ZLTag<String> zlTag;
            // Strings are written back to back with no separator, stopping at null or at an
            // element whose isTag() is false.
            while ((zlTag = supplier.get()) != null && zlTag.isTag())
                w.write(zlTag.getData());
            flush(w);
        } catch (Exception e) {
            throw PRException.of(e);
        } finally {
            try {
                if (f == null) close(w);
                else f.accept(w);
            } catch (Throwable e) {
            }
        }
    }

    public static <W extends Writer>
    void writeString(W w, Supplier<ZLTag<String>> supplier) {
        writeString(w, supplier, null);
    }

    public static <W extends Writer>
    void writeNonNull(W w, Supplier<String> supplier, Consumer<W> f) {
        // Writes strings with nothing between them until the supplier returns null.
        try {
            String str;
            while ((str = supplier.get()) != null) w.write(str);
            flush(w);
        } catch (Exception e) {
            throw PRException.of(e);
        } finally {
            try {
                if (f == null) close(w);
                else f.accept(w);
            } catch (Throwable e) {
            }
        }
    }

    public static <W extends Writer>
    void writeNonNull(W w, Supplier<String> supplier) {
        writeNonNull(w, supplier, null);
    }

    public static <W extends Writer>
    void write(W w, Collection<String> strings, Consumer<W> f) {
        try {
            // Nulls are skipped and no separators are added. Given a BufferedWriter, Java picks
            // the BufferedWriter overload below, which adds a line separator after each string.
            for (String str : strings) {
                if (str == null) continue;
                w.write(str);
            }
            flush(w);
        } catch (Exception e) {
            throw PRException.of(e);
        } finally {
            try {
                if (f == null) close(w);
                else f.accept(w);
            } catch (Throwable e) {
            }
        }
    }

    public static <W extends Writer>
    void write(W w, Collection<String> strings) {
        write(w, strings, null);
    }

    public static <BW extends BufferedWriter>
    void write(BW bw, char[] chars, Consumer<BW> f) {
        try {
            // Writes chars as one line followed by the platform separator. An empty array writes
            // nothing, not even the separator.
            if (chars.length > 0) {
                bw.write(chars);
                bw.newLine();
            }
            flush(bw);
        } catch (Exception e) {
            throw PRException.of(e);
        } finally {
            try {
                if (f == null) close(bw);
                else f.accept(bw);
            } catch (Throwable e) {
            }
        }
    }

    public static <BW extends BufferedWriter>
    void write(BW bw, char[] chars) {
        write(bw, chars, null);
    }

    public static <BW extends BufferedWriter>
    void write(BW bw, Supplier<ZLTag<String>> supplier, Consumer<BW> f) {
        try {
            ZLTag<String> zlTag;
            // Each string becomes one line ending in the platform separator, unlike writeString,
            // which takes any Writer and adds no separators.
            while ((zlTag = supplier.get()) != null && zlTag.isTag()) {
                bw.write(zlTag.getData());
                bw.newLine();
            }
            flush(bw);
        } catch (Exception e) {
            throw PRException.of(e);
        } finally {
            try {
                if (f == null) close(bw);
                else f.accept(bw);
            } catch (Throwable e) {
            }
        }
    }

    public static <BW extends BufferedWriter>
    void write(BW bw, Supplier<ZLTag<String>> supplier) {
        write(bw, supplier, null);
    }

    public static <BW extends BufferedWriter>
    void writeNonNull(BW bw, Supplier<String> supplier, Consumer<BW> f) {
        try {
            String str;
            // Like the Writer writeNonNull but with a line separator after each string. For
            // arguments whose static type is BufferedWriter, this overload is the one selected.
            while ((str = supplier.get()) != null) {
                bw.write(str);
                bw.newLine();
            }
            flush(bw);
        } catch (Exception e) {
            throw PRException.of(e);
        } finally {
            try {
                if (f == null) close(bw);
                else f.accept(bw);
            } catch (Throwable e) {
            }
        }
    }

    public static <BW extends BufferedWriter>
    void writeNonNull(BW bw, Supplier<String> supplier) {
        writeNonNull(bw, supplier, null);
    }

    public static <BW extends BufferedWriter>
    void write(BW bw, Collection<String> strings, Consumer<BW> f) {
        try {
            // Nulls are skipped, so they leave no empty line; every other string is followed by a
            // separator.
            for (String str : strings) {
                if (str == null) continue;
                bw.write(str);
                bw.newLine();
            }
            flush(bw);
        } catch (Exception e) {
            throw PRException.of(e);
        } finally {
            try {
                if (f == null) close(bw);
                else f.accept(bw);
            } catch (Throwable e) {
            }
        }
    }

    public static <BW extends BufferedWriter>
    void write(BW bw, Collection<String> strings) {
        write(bw, strings, null);
    }
}
