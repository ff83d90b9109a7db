/*
 * File helpers built on java.nio: converting file URLs, comparing paths by their trailing
 * elements, glob search across folders, UTF-8 read and write, and finding where a class was loaded
 * from. findFile(String) collects the context class loader's file-protocol roots and hands them to
 * the general search. The general search compiles the glob with globToRegex and matches it against
 * each file's root-relative path written with forward slashes. IOException is rethrown as
 * PRException.
 */
package shz.core;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import shz.core.cl.ClassLoaderHelp;

/**
 * 文件辅助类
 */
public final class FileHelp {
    private FileHelp() {
        throw new IllegalStateException();
    }

    /** {@code file:} URL 所指的文件, 解码 %20 等转义 */
    public static File fromUrl(URL url) {
        try {
            // toURI decodes escapes. A URL whose scheme is not "file" makes the File constructor
            // throw IllegalArgumentException rather than PRException.
            return new File(url.toURI());
        } catch (URISyntaxException e) {
            throw PRException.of(e);
        }
    }

    /** 文件是否为该路径所指的文件(路径可为绝对路径, 或文件路径末尾的若干级) */
    public static boolean equalsPath(File file, String path) {
        // Path.endsWith compares whole name elements, so "/a/b/c.txt" matches "b/c.txt", but
        // "/a/b/bc.txt" does not match "c.txt".
        return path != null && file.getAbsoluteFile().toPath().normalize().endsWith(Paths.get(path).normalize());
    }

    /**
     * 在目录下查找第一个相对路径匹配该模式的文件
     *
     * @param pattern 模式, {@code **} 表示任意级目录, {@code *} 表示名称的任意部分
     * @param folders 目录
     * @param filter  文件过滤器, {@code null} 表示不过滤
     * @return 文件, 没有时为 {@code null}
     */
    public static File findFile(String pattern, List<String> folders, Predicate<File> filter) {
        final Pattern regex = globToRegex(pattern);
        for (String folder : folders) {
            final Path root = Paths.get(folder);
            // Folders that are missing or not directories are skipped. Folders are searched in
            // list order and the first hit returns, so an earlier folder shadows a later one.
            if (!Files.isDirectory(root)) continue;
            try (Stream<Path> paths = Files.walk(root)) {
                // Files.walk does not fix the order of entries inside a directory, so when one
                // folder has several matches the one returned is not fixed.
                final File file = paths.filter(Files::isRegularFile)
                        .filter(p -> regex.matcher(root.relativize(p).toString().replace(File.separatorChar, '/')).matches())
                        .map(Path::toFile).filter(f -> filter == null || filter.test(f)).findFirst().orElse(null);
                if (file != null) return file;
            } catch (IOException e) {
                throw PRException.of(e);
            }
        }
        return null;
    }

    /** 在类路径的目录下查找文件, 见 {@link #findFile(String, List, Predicate)} */
    public static File findFile(String pattern) {
        final List<String> folders = new ArrayList<>();
        try {
            // Only file: roots are kept, so entries inside jars on the class path are never
            // searched.
            for (URL url : Collections.list(ClassLoaderHelp.get().getResources("")))
                if ("file".equals(url.getProtocol())) folders.add(fromUrl(url).getPath());
        } catch (IOException e) {
            throw PRException.of(e);
        }
        return findFile(pattern, folders, null);
    }

    /** {@code **}/ 为任意级目录(可为零级), {@code **} 为任意字符, {@code *} 为名称的任意部分 */
    private static Pattern globToRegex(String glob) {
        final StringBuilder sb = new StringBuilder();
        final Matcher m = Pattern.compile("\\*\\*/|\\*\\*|\\*").matcher(glob);
        int last = 0;
        while (m.find()) {
            // Literal text between wildcards is quoted, so dots and brackets match themselves.
            if (m.start() > last) sb.append(Pattern.quote(glob.substring(last, m.start())));
            sb.append(m.group().equals("**/") ? "(.*/)?" : m.group().equals("**") ? ".*" : "[^/]*");
            last = m.end();
        }
        if (last < glob.length()) sb.append(Pattern.quote(glob.substring(last)));
        return Pattern.compile(sb.toString());
    }

    /** 按 UTF-8 读取文件全部内容 */
    public static String readString(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw PRException.of(e);
        }
    }

    /** 按 UTF-8 写入字符, 覆盖原文件, 并创建所需目录 */
    public static void writeChars(File file, char[] chars) {
        // Taking the absolute file first gives a bare name such as "out.txt" a parent directory,
        // the working directory, to create.
        final File parent = file.getAbsoluteFile().getParentFile();
        try {
            if (parent != null) Files.createDirectories(parent.toPath());
            // With no open options, newBufferedWriter creates the file or truncates an existing
            // one.
            try (Writer writer = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
                writer.write(chars);
            }
        } catch (IOException e) {
            throw PRException.of(e);
        }
    }

    /** 类的来源: 类目录或jar文件 */
    public static File fromCls(Class<?> cls) {
        // Classes from the bootstrap loader have no code source, so cls must come from a loader
        // that records one.
        return fromUrl(cls.getProtectionDomain().getCodeSource().getLocation());
    }
}
